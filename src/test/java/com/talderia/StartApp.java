package com.talderia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.controls.NewBusNoItem;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LoopCard;
import com.talderia.fdmsys.FaultNowActivity;
import com.talderia.fdmsys.MainActivity;
import com.talderia.fdmsys.SeniorManageActivity;
import com.talderia.fdmsys.SystemInfoActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.LoopCardStandIn;
import com.talderia.stubs.UsbBridgeStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): runs MainActivity with the loop-card stand-in holding three doors
 * in different states and the USB stand-in's controller board reporting a mains fault, lets it
 * poll, prints what the main screen, the current faults and the system information show and
 * writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		LoopCardStandIn loopCards = new LoopCardStandIn(Files.createTempDirectory("fdmsys").toFile());
		loopCards.Set(1, 1642, 45);
		loopCards.Set(1, 1541, 110);
		// The first value of each pair goes to 0x6700 + i and the second to 0x6800 + i, for the
		// doors at addresses 1 to 3.
		int[][] doors = { { 0x00, 215 }, { 0x10, 65526 }, { 0x80, 120 } };
		for (int i = 0; i < doors.length; i++) {
			loopCards.Set(1, 0x6700 + i, doors[i][0]);
			loopCards.Set(1, 0x6800 + i, doors[i][1]);
		}
		UsbBridgeStandIn usb = AppRun.AttachUsb();
		usb.Set(0x01, 0x0001);
		usb.Set(0x02, 0x0204);
		// Clears 0x11, which AttachUsb set to 1 for a fine board, giving the mains fault described
		// above.
		usb.Set(0x11, 0);
		ActivityController<MainActivity> app = AppRun.Start(loopCards);
		// Doors are stored after the first start and picked up by the restart below.
		AppRun.AddDoor(1, 1, 20230001, 1, "一层", "东门");
		AppRun.AddDoor(1, 2, 20230002, 2, "一层", "西门");
		AppRun.AddDoor(1, 3, 20230003, 3, "二层", "楼梯门");
		app = AppRun.Restart(app);
		MainActivity main = app.get();
		// WaitFor with a true condition only idles the main looper, so this spins for 8 s of real
		// time while polling threads run, without advancing the looper clock.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end)
			AppRun.WaitFor(() -> true, 0);
		System.out.println("== main screen ==");
		System.out.println(((TextView) main.findViewById(R.id.textviewdate)).getText() + "  "
				+ ((TextView) main.findViewById(R.id.fault)).getText() + "  "
				+ ((TextView) main.findViewById(R.id.textviewusbstate)).getText());
		LinearLayout buses = main.findViewById(R.id.ll1);
		for (int i = 0; i < buses.getChildCount(); i++) {
			NewBusNoItem item = (NewBusNoItem) buses.getChildAt(i);
			System.out.println("bus " + ((TextView) item.findViewById(R.id.textviewbusno)).getText()
					+ " faults " + ((TextView) item.findViewById(R.id.textviewfault)).getText());
		}
		// The loop card sits at bus basebusNo and address basebusNo.
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(MainActivity.basebusNo, MainActivity.basebusNo);
		System.out.println("bus " + MainActivity.basebusNo + " loop card " + card.getDevStat() + ", angle "
				+ card.getMapParms().get("1642") + "°");
		// A door at address a reads its pressure from 0x6800 + a - 1 as signed tenths: 65526 is
		// -10, shown as -1.0Pa, and 215 shows as 21.5Pa.
		for (DeviceNode node : card.getDeviceNodes().values())
			System.out.println("  door " + node.getUiPosition() + " " + node.getPosition() + " MAC "
					+ String.format("%08d", node.getMacAddr()) + " pressure "
					+ String.format("%.1fPa", (short) (int) card.getMapParms().get("" + (node.getAddress() + 0x6800 - 1)) * 0.1f)
					+ (node.isLeftDoorClose() ? " closed (alarm)" : node.isDisconnect() ? " disconnected" : " open"));
		main.findViewById(R.id.imgnow).performClick();
		FaultNowActivity now = AppRun.Open(main);
		AppRun.WaitFor(() -> ((LinearLayout) now.findViewById(R.id.gridView1)).getChildCount() > 0, 5000);
		System.out.println("== current faults ==");
		LinearLayout faults = now.findViewById(R.id.gridView1);
		for (int i = 0; i < faults.getChildCount(); i++)
			System.out.println(((TextView) faults.getChildAt(i)).getText().toString().trim().replaceAll(" +", " "));
		now.findViewById(R.id.textViewexit).performClick();
		// Settings is a protected screen, so OpenProtected fakes the login.
		SeniorManageActivity senior = AppRun.OpenProtected(main, R.id.imgsetting);
		AppRun.Tap(senior.findViewById(R.id.imginfo));
		SystemInfoActivity info = AppRun.Open(senior);
		System.out.println("== system info == controller " + ((TextView) info.findViewById(R.id.editTextversion)).getText()
				+ ", loop card " + ((TextView) info.findViewById(R.id.editTextversion2)).getText());
		info.findViewById(R.id.textViewexit).performClick();
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		// Stopping the monitor and detaching UsbBridgeStandIn keep the next test quiet.
		AppRun.Stop(loopCards);
		UsbBridgeStandIn.Detach();
	}
}
