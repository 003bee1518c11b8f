package com.talderia.fdmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.controls.MainView;
import com.talderia.mcframe.MCFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every test here runs on the large landscape screen unless it sets its own qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityTest {
	@Test
	public void opensOnBusOneWithItsFaultCount() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		LinearLayout busList = main.findViewById(R.id.ll1);
		// The default configuration has one bus.
		assertEquals(1, busList.getChildCount());
		assertEquals("0", ((TextView) busList.getChildAt(0).findViewById(R.id.textviewfault)).getText().toString());
		assertEquals(1, MainActivity.basebusNo);
		assertTrue(((TextView) main.findViewById(R.id.textviewdate)).getText().length() > 0);
	}

	@Test
	public void eachButtonStartsItsScreenAndProtectedOnesNeedTheLogin() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		ShadowActivity shadow = shadowOf(main);
		Object[][] open = { { R.id.imgnow, FaultNowActivity.class }, { R.id.imghistiry, RecordListActivity.class },
				{ R.id.imgselftest, SendMessageActivity.class } };
		for (Object[] o : open) {
			// Unguarded buttons start their screen directly, with no login.
			main.findViewById((Integer) o[0]).performClick();
			assertEquals(((Class<?>) o[1]).getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
		Object[][] guarded = { { R.id.imgsetting, SeniorManageActivity.class }, { R.id.imgmanage, ManageDevices2.class },
				{ R.id.imgfire, LinkageActivity.class }, { R.id.buttonpemission, PemissionActivity.class },
				{ R.id.buttontest, TestActivity.class } };
		for (Object[] o : guarded) {
			main.findViewById((Integer) o[0]).performClick();
			ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
			// A start for result is also queued as a plain start. Clearing it leaves only what
			// follows the login result for the plain-start checks.
			shadow.clearNextStartedActivities();
			assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
			assertEquals(MainActivity.USER_NAME, login.intent.getStringExtra("username"));
			// Result 0 is a refused login and must start nothing. Result 1 is accepted and starts
			// the target.
			shadow.receiveResult(login.intent, 0, new Intent());
			assertNull(shadow.getNextStartedActivity());
			main.findViewById((Integer) o[0]).performClick();
			login = shadow.getNextStartedActivityForResult();
			shadow.clearNextStartedActivities();
			shadow.receiveResult(login.intent, 1, new Intent());
			assertEquals(((Class<?>) o[1]).getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aBusCountChangeFromSeniorSettingsRebuildsThePoolAndABusCanBeChosen() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		MCFacade.Instance().SetSysCfgAttr("busAmount", "3");
		// Saved before the settings screen returns, so the rebuild reads three buses.
		MCFacade.Instance().SaveSysCfg("FDMSys.xml");
		main.findViewById(R.id.imgsetting).performClick();
		// The first result answers the login.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 1, new Intent());
		// The settings screen's result carries the bus count plus 8: 11 for three buses.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 8 + 3, new Intent());
		assertEquals(3, MCFacade.Instance().GetDevPoolNum());
		assertTrue(MCFacade.Instance().GetDevice(3, 3) != null);
		LinearLayout busList = main.findViewById(R.id.ll1);
		assertEquals(3, busList.getChildCount());
		// The second row selects bus 2.
		busList.getChildAt(1).performClick();
		assertEquals(2, MainActivity.basebusNo);
	}

	/**
	 * Turns the licence check on and writes the expiry time the app reads at start.
	 */
	private void writePermission(String time) throws Exception {
		MCFacade.Instance().SetSysCfgAttr("haskey", "Y");
		MCFacade.Instance().SaveSysCfg("FDMSys.xml");
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "pemissionTime.txt"))) {
			out.write(time.getBytes());
		}
	}

	@Test
	public void aLicencePeriodIsWrittenAndTheLockRefusesAWrongCode() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		PemissionActivity period = AppRun.OpenProtected(main, R.id.buttonpemission);
		// Fixes the app's current date so the one-month period lands in a known month. Only the
		// month is checked, not the day.
		MainActivity.date = new SimpleDateFormat("yyyy-MM-dd").parse("2030-06-30");
		AppRun.Tap(period.findViewById(R.id.buttonlogin));
		assertEquals("Y", MCFacade.Instance().GetSysCfgNode("haskey"));
		String until = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "pemissionTime.txt").toPath()));
		assertTrue("1个月 from June ends in July: " + until, until.startsWith("2030-07-"));
		// Built directly, since MainActivity starts the lock only at start-up.
		PemissionTimeUpActivity lock = Robolectric.buildActivity(PemissionTimeUpActivity.class).setup().get();
		((EditText) lock.findViewById(R.id.editTextpassword)).setText("0000");
		AppRun.Tap(lock.findViewById(R.id.buttonlogin));
		assertEquals("授权码错误！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(lock.isFinishing());
		AppRun.Tap(lock.findViewById(R.id.textViewexit));
		assertFalse("a short press does not pass the lock", lock.isFinishing());
	}

	@Test
	public void theExpiryLockShowsForAPastDateOnly() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		// An empty expiry time must not lock the app.
		writePermission("");
		// A fresh start followed by a restart, so the app rereads the written time.
		main = AppRun.Restart(AppRun.Start(null)).get();
		assertNull(shadowOf(main).getNextStartedActivity());
		// A time in the past locks the app at start.
		writePermission("2020-01-01 00:00:00");
		main = AppRun.Restart(AppRun.Start(null)).get();
		assertEquals(PemissionTimeUpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void onTheSmallScreenEveryButtonReadsAndDownScrollsToRow19WhoseDoorsOpen() throws Exception {
		ActivityController<MainActivity> app = AppRun.Start(null);
		for (int address = 1; address <= 190; address++)
			AppRun.AddDoor(1, address, 60000 + address, address, "一层", "门" + address);
		// The restart loads the 190 doors added above: 19 full rows of 10, addresses 1 to 190 on
		// bus 1.
		MainActivity main = AppRun.Restart(app).get();
		for (View v : main.findViewById(R.id.imgsetting).getRootView().getTouchables())
			if (v instanceof Button) {
				Button b = (Button) v;
				// Each button's text must fit between its left and right padding.
				assertTrue(b.getText().toString(), b.getPaint().measureText(b.getText().toString()) <= b.getWidth() - b.getPaddingLeft() - b.getPaddingRight());
			}
		MainView grid = main.findViewById(R.id.mainview);
		// Rows are 36 px high, and this is the index of the bottom row on screen. For example, 600
		// px gives 16 rows and index 15.
		int lastRowShown = grid.getHeight() / 36 - 1;
		assertTrue("the small screen shows fewer than 20 rows", lastRowShown < 19);
		// Twenty presses are more than the rows to scroll, so the grid should stop with its last
		// row, grid row 18, at the bottom.
		for (int i = 0; i < 20; i++)
			main.findViewById(R.id.imgdown).performClick();
		// Cells are 86 px wide, so this taps column 3 of the bottom row.
		AppRun.Tap(grid, 3 * 86 + 40, lastRowShown * 36 + 17);
		// Row 18, column 3 is address 18 × 10 + 3 + 1 = 184.
		assertEquals(18 * 10 + 4, shadowOf(main).getNextStartedActivity().getIntExtra("address", 0));
		// one row up, the top row on screen is grid row 18 - lastRowShown
		main.findViewById(R.id.imgup).performClick();
		AppRun.Tap(grid, 3 * 86 + 40, 17);
		// For example, with index 15 the top row is grid row 2 and the tap gives address 24.
		assertEquals((17 - lastRowShown) * 10 + 4, shadowOf(main).getNextStartedActivity().getIntExtra("address", 0));
	}
}
