package com.talderia.fdm;

import static com.talderia.AppRun.Count;
import static com.talderia.AppRun.OpenProtected;
import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.fdm.entities.AlarmNode;
import com.talderia.fdmsys.MainActivity;
import com.talderia.fdmsys.TestActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.LoopCardStandIn;
import com.talderia.stubs.UsbBridgeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Printing, fire-panel linkage and the port test through the USB bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UsbJobsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private UsbBridgeStandIn usb;

	@Before
	public void attach() {
		usb = AppRun.AttachUsb();
	}

	@After
	public void detach() {
		UsbBridgeStandIn.Detach();
	}

	@Test
	public void recordsArePrintedOnlyWhileThePrinterIsOn() throws Exception {
		// The battery fault is stored while the printer is off, so only the mains fault that
		// follows may be printed.
		usb.Set(0x12, 0);
		AppRun.Start(null);
		WaitFor(() -> Count("select count(*) from ExceptionEvents where ExceptionContent = '备电故障'") == 1, 15000);
		MCFacade.Instance().SetSysCfgAttr("printer", "Y");
		usb.Set(0x11, 0);
		WaitFor(() -> usb.Printed().contains("主电故障"), 15000);
		assertFalse(usb.Printed().contains("备电故障"));
	}

	@Test
	public void aFireAlarmFromThePanelClosesTheDoorsOfItsAreasRule() throws Exception {
		LoopCardStandIn loopCards = new LoopCardStandIn(dir.getRoot());
		loopCards.Serve(1);
		loopCards.Serve(2);
		try {
			ActivityController<MainActivity> app = AppRun.Start(loopCards);
			// The bus amount of 2 is saved before the restart so that the second card is polled.
			MCFacade.Instance().SetSysCfgAttr("busAmount", "2");
			MCFacade.Instance().SaveSysCfg("FDMSys.xml");
			AppRun.AddDoor(1, 1, 30001, 1, "一层", "东门");
			AppRun.AddDoor(1, 2, 30002, 2, "一层", "西门");
			AppRun.AddDoor(2, 1, 30003, 1, "二层", "东门");
			// Area 1 gets a rule with no doors, and area 3 gets bus 1's two doors by their hard
			// addresses.
			AppRun.AddRule(0, 0, 1, "");
			AppRun.AddRule(0, 0, 3, "30001,30002,");
			MainActivity main = AppRun.Restart(app).get();
			// area 1 is bit 0 of the panel's status word: its rule names no door, yet the linkage starts
			usb.LinkageReply(new byte[] { 1, 3, 4, 0, 0, 1, 0, 0, 0, 0 });
			WaitFor(() -> ((TextView) main.findViewById(R.id.textviewlinkage)).getText().toString().equals("消防联动中"), 20000);
			// area 3 is bit 2
			usb.LinkageReply(new byte[] { 1, 3, 4, 0, 0, 5, 0, 0, 0, 0 });
			// addresses 2 (high byte) and 1 (low byte) share the first word: close code 02 in each half
			WaitFor(() -> loopCards.Get(1, 0x300) == 0x0202, 20000);
			// There is no door at address 3 or 4, so the second word stays 0.
			assertEquals(0, loopCards.Get(1, 0x301));
			Thread.sleep(1500);
			assertEquals("bus 2's card closes none of bus 1's doors", 0, loopCards.Get(2, 0x300));
			assertTrue(Door(1).isClosing() && Door(2).isClosing());
			assertEquals(1, Count("select count(*) from ExceptionEvents where ExceptionContent = '联动盘信号触发' and Address = 3"));
			// A status of 0 ends the linkage: 0x0808 puts 08 in both halves, and both doors stop
			// closing.
			usb.LinkageReply(new byte[] { 1, 3, 4, 0, 0, 0, 0, 0, 0, 0 });
			WaitFor(() -> loopCards.Get(1, 0x300) == 0x0808, 20000);
			assertFalse(Door(1).isClosing() || Door(2).isClosing());
		} finally {
			AppRun.Stop(loopCards);
		}
	}

	/**
	 * Reads only bus 1's card, where both doors under test sit.
	 */
	private static DeviceNode Door(int address) {
		return ((LoopCard) MCFacade.Instance().GetDevice(1, 1)).getDeviceNodes().get(address);
	}

	@Test
	public void withTheQingniaoProtocolAPanelFireClosesTheDoorsOfTheLinkageNodesRule() throws Exception {
		LoopCardStandIn loopCards = new LoopCardStandIn(dir.getRoot());
		loopCards.Serve(1);
		try {
			ActivityController<MainActivity> app = AppRun.Start(loopCards);
			AppRun.AddDoor(1, 1, 80001, 1, "一层", "联动");
			AppRun.AddDoor(1, 2, 80002, 2, "一层", "西门");
			AppRun.AddRule(1, 1, 0, "80002,");
			// The panel point has controller 3 in Reserve1, loop 5 as BusNo and point 10 as
			// Address. It links to door 80001 at address 1, whose rule closes door 80002.
			AlarmNode panelPoint = new AlarmNode();
			panelPoint.setLinkageBusNo(80001);
			panelPoint.setLinkageAddress(1);
			panelPoint.setBusNo(5);
			panelPoint.setAddress(10);
			panelPoint.setReserve1(3);
			panelPoint.SaveAlarmNode();
			MCFacade.Instance().SetSysCfgAttr("protocol", "青鸟");
			MCFacade.Instance().SaveSysCfg("FDMSys.xml");
			AppRun.Restart(app);
			// fire (80) from controller 03, loop 05, point 0A, in the panel's ASCII hex digits
			usb.LinkageReply(("\u0082" + "8003050A" + "0000000000000000" + "\u0083").getBytes("ISO-8859-1"));
			// 0x0200 is close code 02 for address 2 in the high byte and nothing for address 1 in
			// the low byte.
			WaitFor(() -> loopCards.Get(1, 0x300) == 0x0200, 25000);
		} finally {
			AppRun.Stop(loopCards);
		}
	}

	@Test
	public void thePortTestSendsToEveryPort() throws Exception {
		// A run at a 50 ms timeout that is stopped at once must send nothing and show no result,
		// even after four seconds.
		TestActivity test = OpenProtected(AppRun.Start(null).get(), R.id.buttontest);
		((EditText) test.findViewById(R.id.editTextsleep)).setText("50");
		test.findViewById(R.id.buttonstarttest).performClick();
		test.findViewById(R.id.buttonstop).performClick();
		Thread.sleep(4000);
		WaitFor(() -> true, 0);
		assertEquals("a stopped run sends no more", "0", ((TextView) test.findViewById(R.id.editTextsendcom2)).getText().toString());
		assertNull("a stopped run shows no result", ShadowAlertDialog.getLatestAlertDialog());
		((EditText) test.findViewById(R.id.editTextsleep)).setText("200");
		// At 200 ms, ports 1, 3 and 5 each send three times, the run fails, and three 0x01 bytes
		// reach the printer output.
		test.findViewById(R.id.buttonstarttest).performClick();
		// a second start during the run and a cleared timeout field leave the run as it began
		test.findViewById(R.id.buttonstarttest).performClick();
		((EditText) test.findViewById(R.id.editTextsleep)).setText("");
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		for (int id : new int[] { R.id.editTextsendcom1, R.id.editTextsendcom3, R.id.editTextsendcom5 })
			assertEquals("3", ((TextView) test.findViewById(id)).getText().toString());
		assertEquals("测试不合格!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		WaitFor(() -> usb.Printed().equals("\1\1\1"), 5000);
	}
}
