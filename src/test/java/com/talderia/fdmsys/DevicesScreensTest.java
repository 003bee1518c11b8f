package com.talderia.fdmsys;

import static com.talderia.AppRun.Open;
import static com.talderia.AppRun.Tap;
import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.LoopCardStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device management screens, run against loop card 1 served from files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DevicesScreensTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private LoopCardStandIn loopCards;

	@Before
	public void start() throws Exception {
		loopCards = new LoopCardStandIn(dir.getRoot());
		// Every test sets register 1541. A read of 250 shows that the card has been polled.
		loopCards.Set(1, 1541, 250);
	}

	@After
	public void stop() {
		AppRun.Stop(loopCards);
	}

	@Test
	public void aScanListsAndSavesTheCardsDevicesAndTheReportCountsThem() throws Exception {
		// Scan registers hold hard addresses two apart from 0x0801: address 1 is at 0x0801, 2 at
		// 0x0803 and 70 at 0x088B, as the check on 40070 expects.
		loopCards.Set(1, 0x0801, 40001);
		loopCards.Set(1, 0x0803, 40002);
		loopCards.Set(1, 0x088B, 40070);
		loopCards.Set(1, 1543, 65535);
		MainActivity main = AppRun.Start(loopCards).get();
		WaitFor(() -> (int) MCFacade.Instance().GetDevice(1, 1).getMapParms().get("1541") == 250, 10000);
		main.findViewById(R.id.imgmanage).performClick();
		// The manage button first asks for a login. Result code 1 passes it, and the manage screen
		// is then started for result.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(login.intent, 1, new Intent());
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Robolectric only records started activities, so the manage screen is built by hand from
		// the recorded intent.
		ManageDevices2 manage = Robolectric.buildActivity(ManageDevices2.class, started.intent).setup().get();
		TextView info = manage.findViewById(R.id.linearlayout1);
		assertTrue(info.getText().toString(), info.getText().toString().contains("VA2.5"));
		Tap(manage.findViewById(R.id.buttonscan));
		WaitFor(() -> AppRun.Count("select count(*) from PhyDevices") == 3, 10000);
		assertEquals(1, AppRun.Count("select count(*) from UIPositions where MacAddr = 40002 and BusNo = 1"));
		assertEquals(1, AppRun.Count("select count(*) from PhyDevices where MacAddr = 40070 and Address = 70"));
		WaitFor(() -> info.getText().toString().contains("共扫描到3个设备"), 5000);
		Tap(manage.findViewById(R.id.buttonsynresult));
		SynResultActivity report = Open(manage);
		assertEquals("3", ((TextView) report.findViewById(R.id.textviewandroidnum)).getText().toString());
		assertEquals("0", ((TextView) report.findViewById(R.id.textviewsynnum)).getText().toString());
		// Exit returns result 1. Handing it to the main screen reloads bus 1's card with the three
		// scanned nodes.
		manage.findViewById(R.id.textViewexit).performClick();
		assertEquals(1, shadowOf(manage).getResultCode());
		shadowOf(main).receiveResult(started.intent, 1, shadowOf(manage).getResultIntent());
		assertEquals(3, ((LoopCard) MCFacade.Instance().GetDevice(1, 1)).getDeviceNodes().size());
	}
}
