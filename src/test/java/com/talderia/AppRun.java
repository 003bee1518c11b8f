package com.talderia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.talderia.fdm.entities.PhyDevices;
import com.talderia.fdm.entities.Positions;
import com.talderia.fdm.entities.UIPositions;
import com.talderia.fdmsys.MainActivity;
import com.talderia.fdmsys.MyApplication;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.MContext;
import com.talderia.stubs.LoopCardStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its users do, with the loop-card stand-in on the serial port.
 */
public final class AppRun {
	private AppRun() {
	}

	public static ActivityController<MainActivity> Start(LoopCardStandIn loopCards) throws Exception {
		if (loopCards != null)
			MContext.Instance().SetCommu1(((MyApplication) MyApplication.getContext()).getSerialPort(loopCards.appSide));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Suspends the monitor before the stand-in goes, so the next test starts quiet. */
	public static void Stop(LoopCardStandIn loopCards) {
		MCFacade.Instance().MonitorSuspend();
		loopCards.close();
	}

	public static ActivityController<MainActivity> Restart(ActivityController<MainActivity> app) {
		app.pause().stop().destroy();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Stores a door as a scan and an import do, so that the next start loads it. */
	public static void AddDoor(int busNo, int address, int mac, int uiPosition, String group, String door) {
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
		ui.SavePostion();
		Positions p = new Positions();
		p.setMacAddr(mac);
		p.setGroupDesc(group);
		p.setDeviceDesc(door);
		p.SavePostion();
	}

	public static int Count(String sql, String... args) {
		Cursor c = MContext.Instance().getIData().GetDB().rawQuery(sql, args);
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Runs the main looper until the condition holds, failing after timeoutMs. */
	public static void WaitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
