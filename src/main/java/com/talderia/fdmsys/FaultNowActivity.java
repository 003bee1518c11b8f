/*
 * Shows a live list of current faults and keeps it in step with the controller. A background
 * thread polls every five seconds. It checks the main board flags, the system config, and each
 * loop card with its device nodes. Each newly seen fault gets a text row, which is stored in a
 * shared map under a key and posted to the UI handler; the handler puts the row at the top of the
 * list. Each cleared fault posts its key, and the handler removes the row and its map entry. The
 * volatile exit flag, set by the exit label or onDestroy, ends the polling loop.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.FDMStat;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FaultNowActivity extends Activity {

	private TextView tvText;
	private LinearLayout ll;
	private boolean test;
	private boolean loadfinish = false;
	private String text = "";
	/**
	 * Written on the UI thread and read by the polling thread, hence volatile. It is only ever set
	 * to true, so once the loop has stopped it does not start again within this instance.
	 */
	private volatile boolean exit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the window do not close the activity.
		setFinishOnTouchOutside(false);
		// The layout is chosen from the controller's screen size. Both layouts must provide
		// textViewtitle, gridView1 and textViewexit, which are looked up below.
		if(((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()){
			setContentView(R.layout.activity_faultnow_td_8);
		}else{
			setContentView(R.layout.activity_faultnow);
		}
		tvText = (TextView) findViewById(R.id.textViewtitle);
		ll = (LinearLayout) findViewById(R.id.gridView1);
		
		// Column header for bus, address, fault type, fault content and install location. Its
		// spacing is lined up by hand with the padded row strings built in LoadFault.
		tvText.setText("      总线   地址   异常类型         异常内容                     安装位置                        ");

		TextView buttonexit = (TextView) findViewById(R.id.textViewexit);
		buttonexit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting exit before finish lets the polling thread stop at its next check
				// instead of posting more rows to a closing screen.
				exit = true;
				finish();
			}
		});
		// Started last so that ll already exists when the first row reaches the handler.
		ThrLoadFault tlf = new ThrLoadFault();
		tlf.start();
	}

	/**
	 * Runs the polling loop off the UI thread, since each round ends with a five-second sleep.
	 */
	private class ThrLoadFault extends Thread {

		public void run() {
			LoadFault();
		}
	}

	/**
	 * Keys rows by fault: 250 to 252 for main board faults, negative numbers for loop card faults
	 * and the node MAC address for node faults. The polling thread checks and puts entries while
	 * the handler on the UI thread removes them, hence the synchronized wrapper. Every key must be
	 * nonzero, because a message whose what is 0 is taken as an add.
	 */
	private Map<Integer, TextView> errors = Collections
			.synchronizedMap(new HashMap<Integer, TextView>());

	/**
	 * A row is added only when a fault's key is absent. Removal is asked for only when the key is
	 * present and the fault has cleared, so a lasting fault yields one row. The map entry is put
	 * before the message is sent, so the next pass does not build a second row while the add is
	 * still queued.
	 */
	private void LoadFault() {
		// 设备故障检查
		while (true) {
			// Exit is checked only here and once per loop card. After it is set, the thread may
			// still finish the current card, the rest of the pass and one sleep before it ends.
			if (exit)
				break;
			// In demo mode the main board checks are skipped entirely, so rows already held under
			// keys 250 to 252 stay until demo mode ends and the flag clears.
			if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[0] == 1) {
					if (!errors.containsKey(250)) {
						String strtype = "主电故障";
						TextView tvtemp = new TextView(this, null);
						tvtemp.setTextSize(20);
						tvtemp.setTextColor(Color.BLACK);
						// Main board rows carry fixed numbers rather than a device's own: %02d of
						// 31 gives 31 and %03d of 254 gives 254.
						tvtemp.setText("        " + String.format("%02d", 31) + "     " + String.format("%03d", 254) + "       故障             " + strtype+"                  ");
						errors.put(250, tvtemp);
						Message msg = new Message();
						msg.obj = tvtemp;
						handlerReload.sendMessage(msg);
					}
				} else {
					if (errors.containsKey(250)) {
						Message msg = new Message();
						msg.what = 250;
						handlerReload.sendMessage(msg);
					}
				}
				// The backup power row also needs batState set to Y. If batState is not Y, the
				// else branch removes any existing row even while the flag is still 1.
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[1] == 1 && MCFacade.Instance().GetSysCfgAttr("batState", "value").equals("Y")) {
					if (!errors.containsKey(251)) {
						String strtype = "备电故障";
						TextView tvtemp = new TextView(this, null);
						tvtemp.setTextSize(20);
						tvtemp.setTextColor(Color.BLACK);
						tvtemp.setText("        " + String.format("%02d", 31) + "     " + String.format("%03d", 254) + "       故障             " + strtype+"                  ");
						errors.put(251, tvtemp);
						Message msg = new Message();
						msg.obj = tvtemp;
						handlerReload.sendMessage(msg);
					}
				} else {
					if (errors.containsKey(251)) {
						Message msg = new Message();
						msg.what = 251;
						handlerReload.sendMessage(msg);
					}
				}
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[2] == 1) {
					if (!errors.containsKey(252)) {
						String strtype = "通信短路故障";
						TextView tvtemp = new TextView(this, null);
						tvtemp.setTextSize(20);
						tvtemp.setTextColor(Color.BLACK);
						tvtemp.setText("        " + String.format("%02d", 31) + "     " + String.format("%03d", 254) + "       故障             " + strtype+"                ");
						errors.put(252, tvtemp);
						Message msg = new Message();
						msg.obj = tvtemp;
						handlerReload.sendMessage(msg);
					}
				} else {
					if (errors.containsKey(252)) {
						Message msg = new Message();
						msg.what = 252;
						handlerReload.sendMessage(msg);
					}
				}
			}

			// The pool size is read again on each iteration, and each pooled device is cast to
			// LoopCard, so the pool must hold only loop cards.
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
				if (exit)
					break;
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
				// Each card's short and open faults have their own keys, below 0 so that they meet
				// no MAC address.
				int shortKey = -(dev.getBusNo() * 1000 + 253), openKey = -(dev.getBusNo() * 1000 + 254);
				Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes()
						.entrySet().iterator();
				// An offline card is skipped before any of its checks, so rows already shown for
				// the card and its nodes stay until it is online again.
				if (dev.getDevStat() == DeviceStat.Offline)
					continue;
				// Short and open faults on one card are tracked under separate keys, so both may
				// be shown at once. For bus 2 the keys are -2253 and -2254.
				if (dev.getConnectFault()) {
					if (!errors.containsKey(shortKey)) {
						String strtype = "回路卡短路故障";
						TextView tvtemp = new TextView(this, null);
						tvtemp.setTextSize(20);
						tvtemp.setTextColor(Color.BLACK);
						// Bus 3 with address 7 prints as 03 and 007, matching the widths of the
						// header columns.
						tvtemp.setText("        " + String.format("%02d", dev.getBusNo()) + "     " + String.format("%03d", dev.getAddress()) + "       故障             " + strtype+"              ");
						Message msg = new Message();
						msg.obj = tvtemp;
						errors.put(shortKey, tvtemp);
						handlerReload.sendMessage(msg);
					}
				} else {
					if (errors.containsKey(shortKey)) {
						Message msg = new Message();
						msg.what = shortKey;
						handlerReload.sendMessage(msg);
					}
				}
				if (dev.getLoopCardOffline()) {
					if (!errors.containsKey(openKey)) {
						String strtype = "回路卡断路故障";
						TextView tvtemp = new TextView(this, null);
						tvtemp.setTextSize(20);
						tvtemp.setTextColor(Color.BLACK);
						tvtemp.setText("        " + String.format("%02d", dev.getBusNo()) + "     " + String.format("%03d", dev.getAddress()) + "       故障             " + strtype+"              ");
						Message msg = new Message();
						msg.obj = tvtemp;
						errors.put(openKey, tvtemp);
						handlerReload.sendMessage(msg);
					}
				} else {
					if (errors.containsKey(openKey)) {
						Message msg = new Message();
						msg.what = openKey;
						handlerReload.sendMessage(msg);
					}
				}
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					// Nodes with an address above 200 are never reported here.
					if (deviceNode.getAddress() > 200)
						continue;
					// Each listed fault state builds the same row shape from bus, UI position, a
					// type label and the node position, keyed by MAC address. Since only the key
					// decides, a node that moves from one listed state to another keeps the row
					// first written. The row goes only when the state leaves every listed case.
					if (deviceNode.getFdmStat() == FDMStat.DOORCLOSED) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "常开门被关闭       ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d",deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else if (deviceNode.getFdmStat() == FDMStat.DOORCLOSEFAIL) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "关门失败                ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}

					} else if (deviceNode.getFdmStat() == FDMStat.DOORFIREOPEN) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "消防联动中被打开";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else if (deviceNode.getFdmStat() == FDMStat.DOOROPENED) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "常闭门被打开        ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else if (deviceNode.getFdmStat() == FDMStat.OFFLINE) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "断路故障               ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else if (deviceNode.getFdmStat() == FDMStat.DOORCLOSERBREAK) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "闭门器接线断路  ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else if (deviceNode.getFdmStat() == FDMStat.DOORCLOSERSHORT) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "闭门器接线短路  ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else if (deviceNode.getFdmStat() == FDMStat.MAGNETOMETERBREAK) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "释放器反馈线断路       ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else if (deviceNode.getFdmStat() == FDMStat.MAGNETOMETERSHORT) {
						if (!errors.containsKey(deviceNode.getMacAddr())) {
							String strtype = "释放器反馈线短路      ";
							TextView tvtemp = new TextView(this, null);
							tvtemp.setTextSize(20);
							tvtemp.setTextColor(Color.BLACK);
							String desc = MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()&0x0f),"desc");
							tvtemp.setText("        " + String.format("%02d", deviceNode.getBusNo()) + "     " + String.format("%03d", deviceNode.getUiPosition()) + "       故障             " + strtype + "       "+deviceNode.getPosition());
							errors.put(deviceNode.getMacAddr(), tvtemp);
							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					} else {
						// Any state not listed above counts as cleared.
						if (errors.containsKey(deviceNode.getMacAddr())) {
							Message msg = new Message();
							msg.what = deviceNode.getMacAddr();
							handlerReload.sendMessage(msg);
						}
					}
					
				}
			}
			// An interrupt is only printed and the loop carries on; only exit ends it.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Reached only after exit has broken the loop.
		loadfinish = true;
	}

	// what == 0 adds the view in obj; any other what removes the view stored under that key
	/**
	 * Leaving the screen by any way stops the fault thread.
	 */
	@Override
	protected void onDestroy() {
		exit = true;
		super.onDestroy();
	}

	/**
	 * Created while the activity is built, so it is bound to the main thread's looper and its
	 * handleMessage may touch ll. The rows themselves are built on the polling thread and only
	 * attached here.
	 */
	public Handler handlerReload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 0) {
				ll.removeView(errors.get(msg.what));
				errors.remove(msg.what);
			} else {
				TextView temp = (TextView) msg.obj;
				// Index 0 puts the newest fault at the top of the list.
				ll.addView(temp, 0);
			}
		}
	};


	int count = 1;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive full screen is applied again on every focus gain, since the system bars can
		// reappear after focus is lost. These flags need API 19 (KITKAT) or later.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Each finger-down anywhere on this screen sends message 0 to the light handler when one
		// is set. Passing the event on to super afterwards leaves normal touch handling unchanged.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(MCFacade.Instance().GetLightHandler()!=null){
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
		} 
		return super.dispatchTouchEvent(ev);
	}
}
