package com.talderia.fdmsys;

import static com.talderia.AppRun.Open;
import static com.talderia.AppRun.OpenProtected;
import static com.talderia.AppRun.Shows;
import static com.talderia.AppRun.Tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.controls.NewButton;
import com.talderia.controls.NewButton8c;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.MContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Compared with == below, so only these constants select a size, not equal strings built
	 * elsewhere.
	 */
	static final String LARGE = "w1280dp-h800dp-land-mdpi", SMALL = "w1024dp-h600dp-land-mdpi";

	/**
	 * Message of the most recent alert dialog, so a dialog must have been shown.
	 */
	private static String Dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loginOpensOnTheRightPasswordAndSaysWhenItIsWrong() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		main.findViewById(R.id.imgsetting).performClick();
		LoginActivity login = Open(main);
		// The login arrives with MainActivity's user name filled in.
		assertEquals(MainActivity.USER_NAME, ((EditText) login.findViewById(R.id.editTextusername)).getText().toString());
		((EditText) login.findViewById(R.id.editTextpassword)).setText("123");
		Tap(login.findViewById(R.id.buttonlogin));
		assertEquals("密码错误", Dialog());
		assertFalse(login.isFinishing());
		((EditText) login.findViewById(R.id.editTextpassword)).setText(MainActivity.INITIAL_PASSWORD);
		Tap(login.findViewById(R.id.buttonlogin));
		// 1 is the accepted result that MainActivity waits for.
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}

	@Test
	public void seniorSettingsShowTheCyclesAndSaveOneEditedOnThePadInBothSizes() throws Exception {
		// The default polling cycle at first, then the value saved by the previous pass, since
		// each pass starts the app again over the same saved settings.
		String saved = "200";
		for (String size : new String[] { LARGE, SMALL }) {
			RuntimeEnvironment.setQualifiers(size);
			SeniorManageActivity senior = OpenProtected(AppRun.Start(null).get(), R.id.imgsetting);
			// The small layout uses NewButton8c for the same button.
			assertTrue(size == SMALL ? senior.findViewById(R.id.imgclear) instanceof NewButton8c : senior.findViewById(R.id.imgclear) instanceof NewButton);
			TextView polling = senior.findViewById(R.id.editTextpollingcycle);
			assertEquals(saved, polling.getText().toString());
			assertTrue(((CheckBox) senior.findViewById(R.id.checkBox1)).isChecked());
			polling.performClick();
			ShadowActivity.IntentForResult pad = shadowOf(senior).getNextStartedActivityForResult();
			// The pad gets the current value with "C" appended, for example "200C".
			assertEquals(saved + "C", pad.intent.getStringExtra("text"));
			NumbersActivity numbers = Robolectric.buildActivity(NumbersActivity.class, pad.intent).setup().get();
			numbers.findViewById(R.id.buttonclear).performClick();
			numbers.findViewById(R.id.buttonok).performClick();
			// When cleared to nothing, OK is refused.
			assertFalse("an empty entry is refused", numbers.isFinishing());
			numbers.findViewById(R.id.button3).performClick();
			// A different middle digit per size, 350 then 360, so the second pass cannot pass on
			// the first pass's value.
			numbers.findViewById(size == LARGE ? R.id.button5 : R.id.button6).performClick();
			numbers.findViewById(R.id.button0).performClick();
			saved = size == LARGE ? "350" : "360";
			numbers.findViewById(R.id.buttonok).performClick();
			assertEquals(1, shadowOf(numbers).getResultCode());
			// Handed back by hand, as the pad was built outside senior's shadow.
			shadowOf(senior).receiveResult(pad.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
			assertEquals(saved, polling.getText().toString());
			Tap(senior.findViewById(R.id.buttonok));
			assertEquals(saved, MCFacade.Instance().GetSysCfgNode("poolInvl"));
			// The new cycle reaches the running app config as a number, not only the saved file.
			assertEquals(Integer.parseInt(saved), MContext.Instance().GetAppCfg().getPoolInvl());
		}
	}

	@Test
	public void functionSwitchesShowTheSettingsAndTheirChangeIsSaved() throws Exception {
		for (String size : new String[] { LARGE, SMALL }) {
			RuntimeEnvironment.setQualifiers(size);
			SeniorManageActivity senior = OpenProtected(AppRun.Start(null).get(), R.id.imgsetting);
			Tap(senior.findViewById(R.id.imgfunction));
			Function_Activity function = Open(senior);
			ImageView printer = function.findViewById(R.id.buttonprinter);
			// The battery switch starts on and the printer off.
			assertTrue(Shows(function.findViewById(R.id.buttonbat), R.drawable.open1g));
			assertTrue(Shows(printer, R.drawable.close1g));
			printer.performClick();
			assertTrue(Shows(printer, R.drawable.open1g));
			assertEquals("Y", MCFacade.Instance().GetSysCfgNode("printer"));
			// Switched back so the next size starts with the printer off again.
			printer.performClick();
		}
	}

	@Test
	public void aChangedPasswordIsAcceptedByTheLoginAndAWrongOldOneIsRefused() throws Exception {
		SeniorManageActivity senior = OpenProtected(AppRun.Start(null).get(), R.id.imgsetting);
		Tap(senior.findViewById(R.id.imgpw));
		UpdatePasswordActivity update = Open(senior);
		((EditText) update.findViewById(R.id.editTextpassword)).setText("000000");
		((EditText) update.findViewById(R.id.editTextnewpassword)).setText("4321");
		((EditText) update.findViewById(R.id.editTextpasswordag)).setText("4321");
		// A wrong old password is refused even with matching new ones.
		Tap(update.findViewById(R.id.buttonok));
		assertEquals("原密码错误", Dialog());
		((EditText) update.findViewById(R.id.editTextpassword)).setText(MainActivity.INITIAL_PASSWORD);
		((EditText) update.findViewById(R.id.editTextpasswordag)).setText("4322");
		// With the right old password, a mismatched repeat is refused.
		Tap(update.findViewById(R.id.buttonok));
		assertEquals("两次输入的新密码不一致", Dialog());
		((EditText) update.findViewById(R.id.editTextpasswordag)).setText("4321");
		Tap(update.findViewById(R.id.buttonok));
		assertEquals("密码已修改", Dialog());
		// Built as MainActivity starts it, with the user name extra.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("username", MainActivity.USER_NAME)).setup().get();
		((EditText) login.findViewById(R.id.editTextpassword)).setText("4321");
		Tap(login.findViewById(R.id.buttonlogin));
		assertEquals(1, shadowOf(login).getResultCode());
	}
}
