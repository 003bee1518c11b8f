package com.talderia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.os.Looper;

import com.talderia.fdm.entities.Linkage;
import com.talderia.fdm.entities.PhyDevices;
import com.talderia.fdm.entities.Positions;
import com.talderia.fdm.entities.UIPositions;
import com.talderia.fdmsys.MainActivity;
import com.talderia.fdmsys.MyApplication;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.MContext;
import com.talderia.stubs.LoopCardStandIn;
import com.talderia.stubs.UsbBridgeStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as its users do, with the loop-card stand-in on the serial port.
 */
public final class AppRun {
	private AppRun() {
	}

	public static ActivityController<MainActivity> Start(LoopCardStandIn loopCards) throws Exception {
		// The serial port is swapped before setup so MainActivity talks to LoopCardStandIn; null
		// leaves the port as it was.
		if (loopCards != null)
			MContext.Instance().SetCommu1(((MyApplication) MyApplication.getContext()).getSerialPort(loopCards.appSide));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Plugs in the USB stand-in with a controller board whose mains and battery are fine. */
	public static UsbBridgeStandIn AttachUsb() {
		UsbBridgeStandIn usb = UsbBridgeStandIn.Attach((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
		usb.Set(0x11, 1);
		usb.Set(0x12, 1);
		return usb;
	}

	/** Suspends the monitor before the stand-in goes, so the next test starts quiet. */
	public static void Stop(LoopCardStandIn loopCards) {
		// Order matters: the monitor stops using the port before the port is cleared and
		// LoopCardStandIn closes.
		MCFacade.Instance().MonitorSuspend();
		MContext.Instance().SetCommu1(null);
		loopCards.close();
	}

	public static ActivityController<MainActivity> Restart(ActivityController<MainActivity> app) {
		// The old activity is fully destroyed, so the new one reloads from the database.
		app.pause().stop().destroy();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Presses and releases a view, as a finger does. */
	public static void Tap(View v) {
		Tap(v, 1, 1);
	}

	public static void Tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Real touch events are needed because some buttons, such as the password OK image, react
		// in onTouch rather than onClick.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the touch posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that the activity started last, with the intent it sent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T Open(Activity from) throws ClassNotFoundException {
		// Fails with NullPointerException if the activity started nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Presses a protected button on the main screen and logs in; returns the screen it opens. */
	public static <T extends Activity> T OpenProtected(MainActivity main, int button) throws ClassNotFoundException {
		main.findViewById(button).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).clearNextStartedActivities();
		// Answers the login screen with result 1 and an empty intent instead of typing a password.
		shadowOf(main).receiveResult(login.intent, 1, new Intent());
		return Open(main);
	}

	/** The image view shows this drawable. */
	public static boolean Shows(ImageView v, int drawable) {
		// Compares pixels; both drawables must be BitmapDrawable, or the casts throw.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(((BitmapDrawable) v.getResources().getDrawable(drawable)).getBitmap());
	}

	/** Stores a door as a scan and an import do, so that the next start loads it. */
	public static void AddDoor(int busNo, int address, int mac, int uiPosition, String group, String door) {
		// The three rows share mac, which links them.
		PhyDevices pd = new PhyDevices();
		pd.setBusNo(busNo);
		pd.setAddress(address);
		pd.setMacAddr(mac);
		pd.setTypeId(1);
		pd.SaveDevice();
		UIPositions ui = new UIPositions();
		ui.setBusNo(busNo);
		ui.setMacAddr(mac);
		ui.setUiPosition(uiPosition);
		ui.SavePosition();
		Positions p = new Positions();
		p.setMacAddr(mac);
		p.setGroupDesc(group);
		p.setDeviceDesc(door);
		p.SavePosition();
	}

	/** Saves an enabled linkage rule for a door (bus and address) or an area, closing the doors in rules. */
	public static void AddRule(int busNo, int address, int areaNum, String rules) {
		Linkage rule = new Linkage();
		rule.setBusNo(busNo);
		rule.setAddress(address);
		rule.setAreaNum(areaNum);
		rule.setRules1(rules);
		rule.setState(1);
		rule.SaveLinkage();
	}

	public static int Count(String sql, String... args) {
		Cursor c = MContext.Instance().getIData().GetDB().rawQuery(sql, args);
		// Assumes the query returns at least one row.
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Runs the main looper, its clock in step, until the condition holds, failing after timeoutMs. */
	public static void WaitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round advances the looper clock 50 ms and sleeps 50 ms of real time so
			// background threads keep up; the timeout counts real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// A final idle runs what the last round posted; if the condition is already true, only
		// this runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
