package com.talderia.fdmsys;

import static com.talderia.AppRun.Open;
import static com.talderia.AppRun.OpenProtected;
import static com.talderia.AppRun.Tap;
import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Imports read CSV files from the USB disk mounted under /storage/, as the screen browses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ImportScreensTest {
	private File csv;

	@Before
	public void disk() {
		new File("/storage/").mkdirs();
		// The nanoTime in the name keeps files left by other runs from being picked.
		csv = new File("/storage/fdmsys-" + System.nanoTime() + ".csv");
	}

	@After
	public void remove() {
		csv.delete();
	}

	/** Browses /storage/ and picks the file, then imports it. */
	private void Import(ImportDeviceActivity screen) {
		Tap(screen.findViewById(R.id.buttonfileread));
		LinearLayout files = screen.findViewById(R.id.linearlayout1);
		// Taps every row whose text is the file name, after which the name field must show it.
		for (int i = 0; i < files.getChildCount(); i++) {
			View row = files.getChildAt(i);
			if (((TextView) row).getText().toString().equals(csv.getName()))
				Tap(row);
		}
		assertEquals(csv.getName(), ((TextView) screen.findViewById(R.id.editTextfile)).getText().toString());
		Tap(screen.findViewById(R.id.buttonimport));
	}

	@Test
	public void devicesFromACsvFileAreStoredAndPlacedOnTheirBus() throws Exception {
		// GBK text with a header row. The third device's 5000x is not a number, so two devices are
		// stored and a format toast is shown.
		Files.write(csv.toPath(), ("硬地址,总线,分组号,分组,门号,门,类型\n50001,1,1,一层,1,东门,常闭单门\n50002,1,1,一层,2,西门,常开双门\n5000x,1,1,一层,3,南门,常开双门\n")
				.getBytes(Charset.forName("GBK")));
		SeniorManageActivity senior = OpenProtected(AppRun.Start(null).get(), R.id.imgsetting);
		Tap(senior.findViewById(R.id.imgimport));
		ImportDeviceActivity screen = Open(senior);
		Import(screen);
		Open(screen);
		// the screen stays responsive while the completion dialog is pending
		long end = System.currentTimeMillis() + 15000, longest = 0;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			long start = System.currentTimeMillis();
			// idleFor runs main-looper tasks due within 50 ms. A slice lasting far longer means
			// one task held the thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			longest = Math.max(longest, System.currentTimeMillis() - start);
			Thread.sleep(50);
		}
		assertTrue("the main thread was held " + longest + " ms", longest < 2000);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("导入完成"));
		assertEquals("the unreadable third row is reported", "格式错误", ShadowToast.getTextOfLatestToast());
		assertEquals(2, AppRun.Count("select count(*) from UIPositions"));
		assertEquals(1, AppRun.Count("select count(*) from Positions where MacAddr = 50001 and GroupDesc = '一层' and DeviceDesc = '东门'"));
		assertEquals(2, AppRun.Count("select count(*) from PhyDevices where BusNo = 1"));
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		assertEquals(2, card.getDeviceNodes().size());
		// Count returns the first column, here TypeId & 3: a 常闭单门 device is stored with both low
		// bits set.
		assertEquals(3, AppRun.Count("select TypeId & 3 from PhyDevices where MacAddr = 50001"));
	}

	@Test
	public void linkageRulesFromACsvFileAreStoredAndAMatchingLineUpdatesItsRule() throws Exception {
		Files.write(csv.toPath(), "1,5,2,7,0,0,0\n3,9,2,7,0,0,0\n4,4,2,8,0,0,0\n".getBytes(Charset.forName("GBK")));
		ImportDeviceActivity screen = OpenProtected(AppRun.Start(null).get(), R.id.buttonimportpro);
		Import(screen);
		WaitFor(() -> AppRun.Count("select count(*) from AlarmNode") == 2, 10000);
		WaitFor(() -> AppRun.Count("select count(*) from AlarmNode where LinkageBusNo = 4") == 1, 5000);
		assertEquals(1, AppRun.Count("select count(*) from AlarmNode where BusNo = 2 and Address = 7 and LinkageBusNo = 3 and LinkageAddress = 9"));
	}

	@Test
	public void aRuleLineWithoutSevenFieldsStopsTheImportWithAFormatError() throws Exception {
		Files.write(csv.toPath(), "1,5,2,7,0,0,0\n3,9,2,8,0\n4,4,2,9,0,0,0\n".getBytes(Charset.forName("GBK")));
		ImportDeviceActivity screen = OpenProtected(AppRun.Start(null).get(), R.id.buttonimportpro);
		Import(screen);
		WaitFor(() -> "格式错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(1, AppRun.Count("select count(*) from AlarmNode"));
		assertEquals(1, AppRun.Count("select count(*) from AlarmNode where LinkageBusNo = 1"));
	}
}
