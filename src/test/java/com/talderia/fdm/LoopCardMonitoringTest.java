package com.talderia.fdm;

import static com.talderia.AppRun.Count;
import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.controls.MainView;
import com.talderia.fdmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.stubs.LoopCardStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoopCardMonitoringTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private LoopCardStandIn loopCards;
	private ActivityController<MainActivity> app;

	@Before
	public void start() throws Exception {
		loopCards = new LoopCardStandIn(dir.getRoot());
		// Address 1's door registers are 0x6700 and 0x6800, and address 2's are one higher. 0x10
		// in 0x6701 closes address 2's left door.
		loopCards.Set(1, 1642, 30);
		loopCards.Set(1, 0x6700, 0x00);
		loopCards.Set(1, 0x6800, 250);
		loopCards.Set(1, 0x6701, 0x10);
		loopCards.Set(1, 0x6801, 65526);
		app = AppRun.Start(loopCards);
		AppRun.AddDoor(1, 1, 10001, 1, "一楼", "东门");
		AppRun.AddDoor(1, 2, 10002, 2, "一楼", "西门");
		// a door in the second-last cell, so that the last cell's header follows a drawn door
		AppRun.AddDoor(1, 3, 10003, 189, "一楼", "北门");
		// The doors are added after the first start, and the restart builds the card with them.
		app = AppRun.Restart(app);
	}

	@After
	public void stop() {
		AppRun.Stop(loopCards);
	}

	private LoopCard card() {
		return (LoopCard) MCFacade.Instance().GetDevice(1, 1);
	}

	/**
	 * Cells run ten to a row, 86 by 36 pixels, below a header row. Position 2 samples pixel (164,
	 * 53) and position 189 samples (766, 701).
	 */
	private int cellColour(int uiPosition) {
		int i = (uiPosition - 1) % 10, j = (uiPosition - 1) / 10 + 1;
		return pixel(i * 86 + 78, j * 36 + 17);
	}

	/**
	 * Draws the whole view into a new bitmap on each call, so the colour follows the latest state.
	 */
	private int pixel(int x, int y) {
		MainView view = app.get().findViewById(R.id.mainview);
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	@Test
	public void doorsAreDrawnFromRegistersAndAClosedDoorRaisesOneAlarm() throws Exception {
		// Only address 2 is closed, so exactly one residual pressure alarm is stored, for it
		// alone.
		WaitFor(() -> Count("select count(*) from ExceptionEvents where BusNo = 1 and Address = 2 and ExceptionContent = '余压报警'") == 1, 10000);
		WaitFor(() -> cellColour(2) == Color.RED, 5000);
		assertEquals(Color.GREEN, cellColour(1));
		assertEquals("the status header stays light gray under its blue text", Color.rgb(235, 235, 235), pixel(840, 17));
		// The parameter map is keyed by the register number as decimal text.
		WaitFor(() -> (int) card().getMapParms().get("" + (0x6800 + 1)) == 65526, 5000);
		assertEquals(1, MCFacade.Instance().GetFaultNum(1));
		// the alarm latches: more polls of the same closed door store nothing more
		Thread.sleep(1500);
		assertEquals(1, Count("select count(*) from ExceptionEvents where ExceptionContent = '余压报警'"));
	}

	@Test
	public void aDoorAlarmStaysLatchedUntilTheFaultResetAndThenAlarmsAgain() throws Exception {
		String alarms = "select count(*) from ExceptionEvents where ExceptionContent = '余压报警'";
		WaitFor(() -> Count(alarms) == 1, 10000);
		// Opening and closing the door again before any reset must not store a second alarm.
		loopCards.Set(1, 0x6701, 0x00);
		WaitFor(() -> !card().getDeviceNodes().get(2).isLeftDoorClose(), 5000);
		loopCards.Set(1, 0x6701, 0x10);
		WaitFor(() -> card().getDeviceNodes().get(2).isLeftDoorClose(), 5000);
		assertEquals(1, Count(alarms));
		// Once the reset clears the fault count and address 2's state, the next close is stored as
		// a new alarm.
		app.get().findViewById(R.id.imgfaultrest).performClick();
		WaitFor(() -> MCFacade.Instance().GetFaultNum(1) == 0 && card().GetDeviceState(2) == 0, 10000);
		loopCards.Set(1, 0x6701, 0x00);
		WaitFor(() -> !card().getDeviceNodes().get(2).isLeftDoorClose(), 10000);
		loopCards.Set(1, 0x6701, 0x10);
		WaitFor(() -> Count(alarms) == 2, 10000);
	}

	@Test
	public void repliesWithABadCrcAreIgnored() throws Exception {
		// Waits for a first good read, so the later value has a known one to differ from.
		WaitFor(() -> (int) card().getMapParms().get("1642") == 30, 10000);
		loopCards.BadCrc(true);
		loopCards.Set(1, 1642, 77);
		// While replies carry a bad CRC, the old 30 must survive two seconds of polls.
		Thread.sleep(2000);
		assertEquals(30, (int) card().getMapParms().get("1642"));
		loopCards.BadCrc(false);
		WaitFor(() -> (int) card().getMapParms().get("1642") == 77, 10000);
	}

	@Test
	public void aWiringFaultIsRecordedOnce() throws Exception {
		// 0x08 in register 1641 is read as a wiring fault. The extra polls must not store it
		// twice.
		loopCards.Set(1, 1641, 0x08);
		WaitFor(() -> card().getConnectFault(), 10000);
		Thread.sleep(1500);
		assertEquals(1, Count("select count(*) from ExceptionEvents where ExceptionContent = '控制器接线故障'"));
	}

	@Test
	public void aCardThatStopsAnsweringGoesOffline() throws Exception {
		// The card must be online with a real read first, so that going offline is caused by the
		// silence.
		WaitFor(() -> card().getDevStat() == DeviceStat.Online && (int) card().getMapParms().get("1642") == 30, 10000);
		loopCards.Silence(1);
		WaitFor(() -> card().getDevStat() == DeviceStat.Offline, 15000);
		WaitFor(() -> cellColour(1) == Color.RED, 5000);
	}
}
