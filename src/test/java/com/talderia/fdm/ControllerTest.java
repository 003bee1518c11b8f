package com.talderia.fdm;

import static com.talderia.AppRun.Count;
import static com.talderia.AppRun.Open;
import static com.talderia.AppRun.OpenProtected;
import static com.talderia.AppRun.Tap;
import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.fdmsys.FaultNowActivity;
import com.talderia.fdmsys.Function_Activity;
import com.talderia.fdmsys.MainActivity;
import com.talderia.fdmsys.SeniorManageActivity;
import com.talderia.fdmsys.SystemInfoActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.UsbBridgeStandIn;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The controller board behind the USB bridge, through FDMCTL, MOCAPLUS, Host and USBHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ControllerTest {
	private UsbBridgeStandIn usb;

	@Before
	public void attach() {
		usb = AppRun.AttachUsb();
		// With 0x01 = 2 and 0x02 = 0x0305 the board reports version 2.3.5, shown on the info
		// screen as VA2.3.5.
		usb.Set(0x01, 0x0002);
		usb.Set(0x02, 0x0305);
		// The clock packs two fields per register, high byte first: 26/12, 13/8 and 30/5 read as
		// 2026-12-13 08:30, the time the version test waits for. The low byte of 0xFE is outside
		// that yyyyMMdd.HHmm check.
		usb.Set(0xFC, (26 << 8) | 12);
		usb.Set(0xFD, (13 << 8) | 8);
		usb.Set(0xFE, (30 << 8) | 5);
	}

	@After
	public void detach() {
		// Detach is static and runs after every test, including a failed one, so no attachment
		// carries into the next test.
		UsbBridgeStandIn.Detach();
	}

	/**
	 * Collects the text of each fault row, one per line, for substring checks. Every child of the
	 * list must be a TextView.
	 */
	private static String Faults(FaultNowActivity now) {
		LinearLayout rows = now.findViewById(R.id.gridView1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			sb.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
		return sb.toString();
	}

	@Test
	public void aMainsFaultIsStoredOnceShownAndSoundedThenResetAndSilenced() throws Exception {
		// A 0 in register 0x11 is read as a mains fault.
		usb.Set(0x11, 0);
		MainActivity main = AppRun.Start(null).get();
		WaitFor(() -> Count("select count(*) from ExceptionEvents where ExceptionContent = '主电故障'") == 1, 15000);
		assertTrue("buzzer and fault LED written", (usb.Get(0x20) & 0x000C) != 0);
		// Further polls of the same fault must not add a second row.
		Thread.sleep(2500);
		assertEquals(1, Count("select count(*) from ExceptionEvents where ExceptionContent = '主电故障'"));
		main.findViewById(R.id.imgnow).performClick();
		FaultNowActivity now = Open(main);
		WaitFor(() -> Faults(now).contains("主电故障"), 5000);
		now.findViewById(R.id.textViewexit).performClick();
		// Each button writes to the board: silencing leaves 0x21 at 0x0008, fault reset puts 0x11
		// back to 1, and self-test sets 0x23 to 0x0001.
		main.findViewById(R.id.imgsoundoff).performClick();
		WaitFor(() -> usb.Get(0x21) == 0x0008, 5000);
		main.findViewById(R.id.imgfaultrest).performClick();
		WaitFor(() -> usb.Get(0x11) == 1, 5000);
		main.findViewById(R.id.imgselftest).performClick();
		WaitFor(() -> usb.Get(0x23) == 0x0001, 5000);
	}

	@Test
	public void aBusFaultFromTheBoardSoundsTheAlarmWithoutARecord() throws Exception {
		// A lasting bus fault sounds the alarm but, unlike the mains fault, stores no
		// ExceptionEvents row.
		usb.Set(0x10, 1);
		AppRun.Start(null);
		WaitFor(() -> (usb.Get(0x20) & 0x0C) != 0, 15000);
		assertEquals(0, Count("select count(*) from ExceptionEvents"));
	}

	@Test
	public void busFaultsSeparatedByGoodPollsDoNotSoundTheAlarm() throws Exception {
		AppRun.Start(null);
		boolean sounded = false;
		// Four rounds, each with one bad poll and the flag seen clear again. The alarm must stay
		// off in every round, hence the OR.
		for (int i = 0; i < 4; i++) {
			usb.Set(0x10, 1);
			WaitFor(() -> MCFacade.Instance().GetCTL().BusFault(), 15000);
			usb.Set(0x10, 0);
			WaitFor(() -> !MCFacade.Instance().GetCTL().BusFault(), 15000);
			Thread.sleep(300);
			sounded |= (usb.Get(0x20) & 0x0C) != 0;
		}
		assertFalse(sounded);
	}

	@Test
	public void aBatteryFaultShowsOnlyWhileTheBatterySwitchIsOnAndTheSwitchReachesTheBoard() throws Exception {
		// The battery fault is stored first, so its later absence from the list comes from the
		// switch and not from an empty table.
		usb.Set(0x12, 0);
		MainActivity main = AppRun.Start(null).get();
		WaitFor(() -> Count("select count(*) from ExceptionEvents where ExceptionContent = '备电故障'") == 1, 15000);
		SeniorManageActivity senior = OpenProtected(main, R.id.imgsetting);
		Tap(senior.findViewById(R.id.imgfunction));
		Function_Activity function = Open(senior);
		// Turning the battery switch off saves batState N and writes 0x0001 to 0xF6.
		function.findViewById(R.id.buttonbat).performClick();
		assertEquals("N", MCFacade.Instance().GetSysCfgNode("batState"));
		WaitFor(() -> usb.Get(0xF6) == 0x0001, 5000);
		main.findViewById(R.id.imgnow).performClick();
		FaultNowActivity now = Open(main);
		// An absence cannot be waited for, so the list gets a fixed second to refresh.
		Thread.sleep(1000);
		AppRun.WaitFor(() -> true, 0);
		assertTrue(!Faults(now).contains("备电故障"));
		now.findViewById(R.id.textViewexit).performClick();
		// A second press turns the switch back on, and the stored fault shows again.
		function.findViewById(R.id.buttonbat).performClick();
		main.findViewById(R.id.imgnow).performClick();
		FaultNowActivity again = Open(main);
		WaitFor(() -> Faults(again).contains("备电故障"), 5000);
		again.findViewById(R.id.textViewexit).performClick();
	}

	@Test
	public void versionAndTimeComeFromTheBoardAndANewTimeIsWrittenToIt() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		WaitFor(() -> new SimpleDateFormat("yyyyMMdd.HHmm").format(MainActivity.date).equals("20261213.0830"), 10000);
		SeniorManageActivity senior = OpenProtected(main, R.id.imgsetting);
		Tap(senior.findViewById(R.id.imginfo));
		WaitFor(() -> "2.3.5".equals(((FDMCTL) MCFacade.Instance().GetCTL()).GetVersion()), 10000);
		SystemInfoActivity info = Open(senior);
		assertEquals("VA2.3.5", ((TextView) info.findViewById(R.id.editTextversion)).getText().toString());
		// OK before any pick writes the shown time
		usb.Set(0xFC, 0);
		Tap(info.findViewById(R.id.buttonok));
		// Clearing 0xFC first proves the value came from this write. The seconds byte of 0xFE
		// comes back as 0.
		WaitFor(() -> usb.Get(0xFC) == ((26 << 8) | 12) && usb.Get(0xFD) == ((13 << 8) | 8) && usb.Get(0xFE) == 30 << 8, 5000);
		Tap(info.findViewById(R.id.editTextstarttime));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2027, 0, 15);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(9);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(45);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.WaitFor(() -> true, 0);
		Tap(info.findViewById(R.id.buttonok));
		// DatePicker months start at 0, so 2027-01-15 09:45 reaches the board as 27/1, 15/9 and
		// 45/0.
		WaitFor(() -> usb.Get(0xFC) == ((27 << 8) | 1) && usb.Get(0xFD) == ((15 << 8) | 9) && usb.Get(0xFE) == 45 << 8, 5000);
		info.findViewById(R.id.textViewexit).performClick();
	}
}
