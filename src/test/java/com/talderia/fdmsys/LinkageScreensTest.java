package com.talderia.fdmsys;

import static com.talderia.AppRun.Open;
import static com.talderia.AppRun.OpenProtected;
import static com.talderia.AppRun.Tap;
import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.controls.LinkageItem;
import com.talderia.controls.LinkageTitle;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.stubs.LoopCardStandIn;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinkageScreensTest {
	/** Opens the screen started for a result, and hands its result back to the caller. */
	private static <T extends Activity> ActivityController<T> OpenForResult(Activity from, Class<T> screen) {
		// Takes the oldest start-for-result still queued on from, so calls must follow the order
		// the screens were started. The class check fails at once when they don't.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Built from the recorded intent so the screen sees the caller's extras. setup() runs it
		// through create, start and resume.
		return Robolectric.buildActivity(screen, started.intent).setup();
	}

	/**
	 * Delivers screen's result code and data to from as if screen had finished. The screen's own
	 * intent lets from's shadow match the request it started.
	 */
	private static void Return(Activity from, Activity screen) {
		Intent started = screen.getIntent();
		shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void anAreaNumberedOnThePadIsSavedAndListedInBothSizes() throws Exception {
		// Counts the areas saved so far. The second size expects the first pass's area to be
		// listed still, so a fresh AppRun.Start within one test keeps saved data.
		int n = 0;
		for (String size : new String[] { SettingsScreensTest.LARGE, SettingsScreensTest.SMALL }) {
			// Set before starting so the screens inflate the layouts for this size.
			RuntimeEnvironment.setQualifiers(size);
			LinkageActivity linkage = OpenProtected(AppRun.Start(null).get(), R.id.imgfire);
			Tap(linkage.findViewById(R.id.buttonareamanage));
			AreaManageActivity areas = Open(linkage);
			LinearLayout rows = areas.findViewById(R.id.linearlayout1);
			assertEquals(n, rows.getChildCount());
			Tap(areas.findViewById(R.id.buttonaddarea));
			AreaEditActivity edit = OpenForResult(areas, AreaEditActivity.class).get();
			edit.findViewById(R.id.editTextareanum).performClick();
			NumbersActivity pad = OpenForResult(edit, NumbersActivity.class).get();
			// A different digit per pass gives area number 6 and then 7, which the check below
			// expects as 6 + n.
			pad.findViewById(n == 0 ? R.id.button6 : R.id.button7).performClick();
			pad.findViewById(R.id.buttonok).performClick();
			Return(edit, pad);
			assertEquals("" + (6 + n), ((TextView) edit.findViewById(R.id.editTextareanum)).getText().toString());
			((EditText) edit.findViewById(R.id.editTextareadesc)).setText("东区" + n);
			Tap(edit.findViewById(R.id.buttonok));
			Return(areas, edit);
			n++;
			assertEquals(n, rows.getChildCount());
			// The newest area is expected as the last row.
			assertEquals("东区" + (n - 1), ((TextView) rows.getChildAt(n - 1).findViewById(R.id.TextViewareadesc)).getText().toString());
		}
	}

	@Test
	public void aRuleIsAddedListedEditedAndReloadedIntoItsDoorNode() throws Exception {
		ActivityController<MainActivity> app = AppRun.Start(null);
		// Added before the restart so the door is loaded into bus 1's loop card.
		AppRun.AddDoor(1, 1, 30001, 1, "一层", "东门");
		MainActivity main = AppRun.Restart(app).get();
		main.findViewById(R.id.imgfire).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		// Result code 1 is the login's accepted answer.
		shadowOf(main).receiveResult(login.intent, 1, new Intent());
		ActivityController<LinkageActivity> screen = OpenForResult(main, LinkageActivity.class);
		LinkageActivity linkage = screen.get();
		Tap(linkage.findViewById(R.id.buttonaddrule));
		LinkageEditActivity edit = OpenForResult(linkage, LinkageEditActivity.class).get();
		// With bus number and address empty, the prompt shows and the edit screen stays open.
		Tap(edit.findViewById(R.id.buttonok));
		assertEquals("请输入总线号和地址", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.editTextbusno)).setText("1");
		((EditText) edit.findViewById(R.id.editTextaddress)).setText("1");
		((EditText) edit.findViewById(R.id.editTextposition)).setText("东门");
		((EditText) edit.findViewById(R.id.editTextrules)).setText("30001,30002");
		assertEquals("0", ((Spinner) edit.findViewById(R.id.spinner1)).getSelectedItem());
		Tap(edit.findViewById(R.id.buttonok));
		Return(linkage, edit);
		LinearLayout rows = linkage.findViewById(R.id.linearlayout1);
		assertEquals(1, rows.getChildCount());
		// The list shows the rules with a trailing comma, while the edit field gets them back
		// without it.
		assertEquals("30001,30002,", ((TextView) rows.getChildAt(0).findViewById(R.id.TextViewrules)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.buttonedit).performClick();
		edit = OpenForResult(linkage, LinkageEditActivity.class).get();
		assertEquals("30001,30002", ((EditText) edit.findViewById(R.id.editTextrules)).getText().toString());
		((EditText) edit.findViewById(R.id.editTextrules)).setText("30003");
		Tap(edit.findViewById(R.id.buttonok));
		Return(linkage, edit);
		assertEquals(1, rows.getChildCount());
		assertEquals("30003,", ((TextView) rows.getChildAt(0).findViewById(R.id.TextViewrules)).getText().toString());
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		// The door's node gets the rule only when the linkage screen is left, not on OK.
		assertNull(card.getDeviceNodes().get(1).getLinkage());
		linkage.findViewById(R.id.textViewexit).performClick();
		Return(main, linkage);
		assertEquals("30003,", card.getDeviceNodes().get(1).getLinkage().getRules1());
		main.findViewById(R.id.imgfire).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 1, new Intent());
		linkage = OpenForResult(main, LinkageActivity.class).get();
		rows = linkage.findViewById(R.id.linearlayout1);
		((LinkageItem) rows.getChildAt(0)).getCheckBox().setChecked(true);
		Tap(linkage.findViewById(R.id.buttondisablerule));
		assertEquals("the door's own rule is disabled too", "禁用", card.getDeviceNodes().get(1).getLinkage().getState());
		((LinkageItem) rows.getChildAt(0)).getCheckBox().setChecked(true);
		// Checked again so the delete does not rely on the selection surviving the disable.
		Tap(linkage.findViewById(R.id.buttondeleterule));
		// Deleting clears the node at once, unlike adding, which waited for the exit.
		assertNull(card.getDeviceNodes().get(1).getLinkage());
	}

	@Test
	public void theRuleTestReportsTheDoorOfEachSelectedRuleOnItsOwnBus() throws Exception {
		LoopCardStandIn loopCards = new LoopCardStandIn(Files.createTempDirectory("fdmsys").toFile());
		loopCards.Serve(2);
		loopCards.Set(1, 0x6701, 0x80);
		try {
			ActivityController<MainActivity> app = AppRun.Start(loopCards);
			// Saved before the doors are added and the app restarted, so the restart builds two
			// buses.
			MCFacade.Instance().SetSysCfgAttr("busAmount", "2");
			MCFacade.Instance().SaveSysCfg("FDMSys.xml");
			AppRun.AddDoor(2, 1, 40001, 4, "二层", "东门");
			AppRun.AddDoor(1, 2, 40002, 1, "一层", "西门");
			AppRun.AddDoor(1, 1, 40003, 2, "一层", "北门");
			// Both rules name door 40001, but on different buses and addresses.
			AppRun.AddRule(2, 1, 0, "40001,");
			AppRun.AddRule(1, 2, 0, "40001,");
			MainActivity main = AppRun.Restart(app).get();
			// The report depends on polled card state, so the test waits up to 10 s for bus 2's
			// card to be online and bus 1's node 1 to read as disconnected.
			WaitFor(() -> MCFacade.Instance().GetDevice(2, 2).getDevStat() == DeviceStat.Online
					&& ((LoopCard) MCFacade.Instance().GetDevice(1, 1)).getDeviceNodes().get(1).isDisconnect(), 10000);
			LinkageActivity linkage = OpenProtected(main, R.id.imgfire);
			((LinkageTitle) linkage.findViewById(R.id.linkagetitle)).getCheckBox().setChecked(true);
			// With the title's box checked, every rule is tested.
			Tap(linkage.findViewById(R.id.buttontestrule));
			SendMessageActivity report = Open(linkage);
			String text = ((TextView) report.findViewById(R.id.textview)).getText().toString();
			// (?s) lets .* span lines. Each line names the rule's own bus and address padded to
			// three digits, and the two outcomes differ by bus.
			assertTrue(text, text.matches("(?s).*总线:002地址:001 型号:[^\\n]* 测试成功\n.*"));
			assertTrue(text, text.matches("(?s).*总线:001地址:002 型号:[^\\n]* 测试失败\n.*"));
		} finally {
			// Stops the loop-card process even when an assertion fails.
			AppRun.Stop(loopCards);
		}
	}
}
