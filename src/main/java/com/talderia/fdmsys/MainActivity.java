package com.talderia.fdmsys;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.controls.MainView;
import com.talderia.controls.NewBusNoItem;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.FDMFactory;
import com.talderia.fdm.LinkageBoard;
import com.talderia.fdm.LinkageQN;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.AlarmNode;
import com.talderia.fdm.entities.Area;
import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.fdm.entities.ExceptionEventsView;
import com.talderia.fdm.entities.Linkage;
import com.talderia.fdm.entities.PhyDevices;
import com.talderia.fdm.entities.Positions;
import com.talderia.fdm.entities.UIPositions;
import com.talderia.fdm.entities.WebClient;
import com.talderia.fdm.entities.WebServer;
import com.talderia.fdm.entities.Users;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.USBHost;
import com.talderia.mcframe.support.AppCfgParms;

/**
 * 主界面: 启动系统, 显示当前总线的门和各总线的故障数
 */
public class MainActivity extends Activity {
	/** 当前显示的总线 */
	public static int basebusNo = 1;
	/** 系统时间, 由控制器时间更新 */
	public static Date date = new Date();
	/** 登录用户名 */
	public static final String USER_NAME = "admin";
	/** 新数据库中该用户的初始密码 */
	public static final String INITIAL_PASSWORD = "888888";
	/** 一条总线上的最大设备数 */
	private static final String DEV_AMOUNT = "200";
	/** 设备位置同步服务的端口 */
	public static final int WEB_PORT = 8887;
	/** 亮度等级2..7对应的屏幕亮度 */
	private static final int[] BRIGHTNESS = { 40, 80, 120, 160, 200, 255 };

	private MainView mainView;
	private LinearLayout busList;
	private TextView tvDate, tvFault, tvUsbState, tvLinkage;
	private Class<?> guarded;
	private int guardedCode;
	private int brightness = 255;
	private int topRow = 0;
	private boolean small;
	private Handler handler = new Handler(Looper.getMainLooper());
	private static WebServer webServer;
	private static WebClient webClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below 1200 dp wide the small layout is used; the controller is told the same below.
		small = getResources().getConfiguration().screenWidthDp < 1200;
		setContentView(small ? R.layout.activity_main_td_8 : R.layout.activity_main);
		mainView = (MainView) findViewById(R.id.mainview);
		busList = (LinearLayout) findViewById(R.id.ll1);
		tvDate = (TextView) findViewById(R.id.textviewdate);
		tvFault = (TextView) findViewById(R.id.fault);
		tvUsbState = (TextView) findViewById(R.id.textviewusbstate);
		tvLinkage = (TextView) findViewById(R.id.textviewlinkage);
		// Must run before BuildBusList, which reads the bus count set during start-up.
		StartSystem();
		BuildBusList();
		OnClick(R.id.imgsetting, new Runnable() { public void run() { Guard(SeniorManageActivity.class, ActivityJumpResult.Setting.getValue()); } });
		OnClick(R.id.imgmanage, new Runnable() { public void run() { Guard(ManageDevices2.class, ActivityJumpResult.DeviceManage.getValue()); } });
		OnClick(R.id.imgfire, new Runnable() { public void run() { Guard(LinkageActivity.class, ActivityJumpResult.FireOn.getValue()); } });
		OnClick(R.id.buttonimportpro, new Runnable() { public void run() { Guard(ImportDeviceActivity.class, 0); } });
		OnClick(R.id.buttonpemission, new Runnable() { public void run() { Guard(PemissionActivity.class, 0); } });
		OnClick(R.id.buttontest, new Runnable() { public void run() { Guard(TestActivity.class, 0); } });
		OnClick(R.id.imgnow, new Runnable() { public void run() { startActivity(new Intent(MainActivity.this, FaultNowActivity.class)); } });
		OnClick(R.id.imghistiry, new Runnable() { public void run() { startActivity(new Intent(MainActivity.this, RecordListActivity.class)); } });
		OnClick(R.id.imgselftest, new Runnable() { public void run() {
			((FDMCTL) MCFacade.Instance().GetCTL()).SelfTest();
			Intent intent = new Intent(MainActivity.this, SendMessageActivity.class);
			intent.putExtra("message", "自检");
			intent.putExtra("address", 0);
			intent.putExtra("busno", 0);
			startActivity(intent);
		} });
		OnClick(R.id.imgfaultrest, new Runnable() { public void run() { ResetFaults(); } });
		OnClick(R.id.imgsoundoff, new Runnable() { public void run() { MCFacade.Instance().GetCTL().CTLAlarm(false, false); } });
		OnClick(R.id.imgshowstate, new Runnable() { public void run() { mainView.useState = !mainView.useState; mainView.invalidate(); } });
		if (small) {
			OnClick(R.id.imgup, new Runnable() { public void run() { Scroll(-1); } });
			OnClick(R.id.imgdown, new Runnable() { public void run() { Scroll(1); } });
		}
		// Starts the once-a-second clock; it posts itself again until onDestroy removes it.
		handler.post(clock);
	}

	/**
	 * 小屏: 门格上下翻一行, 最后一行(第19行)露出后不再下翻
	 */
	private void Scroll(int rows) {
		// Rows are 36 px high. For example, a 360 px view shows 10 rows, so topRow stays within
		// 0..10.
		topRow = Math.max(0, Math.min(topRow + rows, 20 - mainView.getHeight() / 36));
		mainView.SetBitmap(topRow, topRow * 36);
		mainView.invalidate();
	}

	private void OnClick(int id, final Runnable action) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.run();
			}
		});
	}

	/**
	 * 按代码的启动顺序: 配置, 数据库, 控制器, 回路卡, USB, 监控线程
	 */
	private void StartSystem() {
		MCFacade f = MCFacade.Instance();
		f.Init(getApplication(), new FDMFactory(), "FDMSys.xml");
		// Fixed bus limit; the other values come from the config file.
		f.SetAppCfg(AppCfgParms.BUSMAX, "64");
		f.SetAppCfg(AppCfgParms.BUSAMOUNT, f.GetSysCfgNode("busAmount"));
		f.SetAppCfg(AppCfgParms.SYNCALARM, f.GetSysCfgNode("syncAlarm"));
		f.SetAppCfg(AppCfgParms.DEMO, f.GetSysCfgNode("demo"));
		f.SetAppCfg(AppCfgParms.POOLINVL, f.GetSysCfgNode("poolInvl"));
		f.SetAppCfg(AppCfgParms.FAULTTESTINVL, f.GetSysCfgNode("faultTestInvl"));
		f.SetAppCfg(AppCfgParms.FAULTCNT, f.GetSysCfgNode("faultTestCnt"));
		try {
			// False means a new database, which then gets its tables and first user.
			if (!f.OpenDataBase("mc.db"))
				CreateTables();
		} catch (Exception e) {
			e.printStackTrace();
		}
		FDMCTL ctl = new FDMCTL();
		ctl.GetCfg();
		ctl.setSmallScreen(small);
		// fireInvl must be an integer; otherwise parseInt throws here and start-up stops.
		ctl.setFireInvl(Integer.parseInt(f.GetSysCfgNode("fireInvl")));
		ctl.SetFireAllowed(f.GetSysCfgNode("fireAllow"));
		ctl.SetFireHandler(fireHandler);
		ctl.SetResetHandler(resetHandler);
		f.SetCTL(ctl);
		f.SetLightHandler(lightHandler);
		// Needs the controller and the open database above, as it reads devices and linkages.
		LoadLoopCards();
		USBHost usb = USBHost.Instance();
		usb.SetShowErrorHandler(usbHandler);
		usb.myUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		usb.enumerateDevice();
		usb.findInterface();
		usb.openDevice();
		usb.assignEndpoint();
		tvUsbState.setText(usb.isDeviceOpen ? "USB正常" : "USB断开");
		f.MonitorRun();
		StartWeb();
		// 按设置的协议轮询消防联动盘
		if ("青鸟".equals(f.GetSysCfgNode("protocol")))
			LinkageQN.getLinkageSerialPort();
		else
			LinkageBoard.getLinkageSerialPort();
	}

	/**
	 * 设备位置同步服务(每个进程一个), 设置了ip时向服务器上报门的状态
	 */
	private void StartWeb() {
		try {
			// Static, so one server per process survives a recreated activity; only its handler is
			// replaced.
			if (webServer == null) {
				webServer = new WebServer(WEB_PORT);
				webServer.start();
			}
			webServer.setHandler(webHandler);
			// An earlier client is stopped and closed first, so only one client runs at a time.
			if (webClient != null) {
				webClient.StopCommit();
				webClient.close();
				webClient = null;
			}
			String ip = MCFacade.Instance().GetSysCfgNode("ip");
			// An empty ip turns reporting off.
			if (!ip.equals("")) {
				webClient = new WebClient(new URI("ws://" + ip));
				webClient.connect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 新数据库: 建表, 建视图, 加入登录用户
	 */
	private void CreateTables() {
		Area.area.CreateTable();
		Linkage.lin.CreateTable();
		AlarmNode.an.CreateTable();
		ExceptionEvents.ee.CreateTable();
		PhyDevices.pd.CreateTable();
		Positions.p.CreateTable();
		UIPositions.p.CreateTable();
		Users.u.CreateTable();
		ExceptionEventsView.eev.CreateView();
		Users user = new Users();
		user.setUserName(USER_NAME);
		user.setPasswd(INITIAL_PASSWORD);
		// Only a new database gets this user, so a changed password survives restarts.
		user.SaveUser();
	}

	/**
	 * 按配置的总线数重建设备池: 总线n的回路卡在(n, n), 再从数据库加入各门节点; 新的设备没有故障
	 */
	private void LoadLoopCards() {
		MCFacade f = MCFacade.Instance();
		f.SetDevPool(DEV_AMOUNT);
		f.ResetFaultNum();
		int busAmount = f.GetBusAmount();
		boolean autofind = "Y".equals(f.GetSysCfgNode("autofind"));
		for (int n = 1; n <= busAmount; n++) {
			// The loop card of bus n sits at bus n, address n, which the lookups below rely on.
			f.AddDevice(n, n, "LoopCard");
			// 自动查找设置交给回路卡
			((LoopCard) f.GetDevice(n, n)).AutoFind(autofind);
		}
		// A bus count lowered in settings can leave the shown bus out of range; fall back to bus
		// 1.
		if (basebusNo > busAmount)
			basebusNo = 1;
		Cursor c = PhyDevices.pd.LoadAllDevices();
		while (c.moveToNext()) {
			PhyDevices pd = new PhyDevices();
			pd.UnPackRow(c);
			LoopCard lc = (LoopCard) f.GetDevice(pd.BusNo, pd.BusNo);
			// Devices on buses beyond the configured count are skipped.
			if (lc == null)
				continue;
			DeviceNode dn = new DeviceNode();
			// The low four bits of the type id pick the config key; for example, TypeId 0x23 reads
			// m3.
			dn.setType(f.GetSysCfgNode("m" + (pd.TypeId & 0xf)));
			dn.setTypeID(pd.TypeId);
			dn.setAddress(pd.Address);
			dn.setBusNo(pd.BusNo);
			dn.setMacAddr(pd.MacAddr);
			dn.setUiPosition(pd.getUiPosition());
			dn.setGroupNo(pd.getGroupNo());
			dn.setGroupDesc(pd.getGroupDesc());
			dn.setDeviceNo(pd.getDeviceNo());
			dn.setDeviceDesc(pd.getDeviceDesc());
			dn.setPosition(pd.getGroupDesc() + "-" + pd.getDeviceDesc());
			lc.AddDeviceNode(dn);
			lc.uiPositions.add(pd.getUiPosition());
		}
		c.close();
		// Linkages are attached after all nodes exist.
		LoadLinkages();
	}

	/**
	 * 把启用的联动规则交给规则所在的节点
	 */
	private void LoadLinkages() {
		MCFacade f = MCFacade.Instance();
		// Every pool entry is cast to LoopCard; LoadLoopCards adds only loop cards.
		for (int i = 0; i < f.GetDevPoolNum(); i++) {
			for (DeviceNode dn : ((LoopCard) f.GetDevByList(i)).getDeviceNodes().values()) {
				Linkage lin = null;
				Cursor c = Linkage.lin.linkageSelectCursor(dn.getBusNo(), dn.getAddress());
				// Only the first row for the address counts, and only when State is 1; otherwise
				// the node gets null and loses any earlier rule.
				if (c.moveToNext() && c.getInt(c.getColumnIndex("State")) == 1) {
					lin = new Linkage();
					lin.setId(c.getInt(c.getColumnIndex("ID")));
					lin.setBusNo(dn.getBusNo());
					lin.setAddress(dn.getAddress());
					lin.setAreaNum(c.getInt(c.getColumnIndex("AreaNum")));
					lin.setRules1(c.getString(c.getColumnIndex("Rules1")));
					lin.setRules2(c.getString(c.getColumnIndex("Rules2")));
					lin.setRules3(c.getString(c.getColumnIndex("Rules3")));
					lin.setInstallPosition(c.getString(c.getColumnIndex("Position")));
					lin.setState(1);
				}
				c.close();
				dn.setLinkage(lin);
			}
		}
	}

	private void BuildBusList() {
		busList.removeAllViews();
		for (int n = 1; n <= MCFacade.Instance().GetBusAmount(); n++) {
			// Copy for the listener, which needs a final value.
			final int busNo = n;
			NewBusNoItem item = new NewBusNoItem(this, null);
			item.SetTextBusNo("" + n);
			item.SetTextFault("" + MCFacade.Instance().GetFaultNum(n));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					basebusNo = busNo;
					mainView.ClearLastStatue(busNo);
					Refresh();
				}
			});
			busList.addView(item);
		}
	}

	/**
	 * 重绘门的网格, 各总线故障数和总故障数
	 */
	private void Refresh() {
		int total = 0;
		// Bus n is child n-1 of the list built by BuildBusList.
		for (int n = 1; n <= busList.getChildCount(); n++) {
			int faults = MCFacade.Instance().GetFaultNum(n);
			((NewBusNoItem) busList.getChildAt(n - 1)).SetTextFault("" + faults);
			total += faults;
		}
		tvFault.setText("故障:" + total);
		mainView.Refresh();
		mainView.invalidate();
	}

	private void ResetFaults() {
		FDMCTL ctl = (FDMCTL) MCFacade.Instance().GetCTL();
		ctl.ResetAllFaults();
		// 回路卡的门报警也复位
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++)
					((LoopCard) MCFacade.Instance().GetDevByList(i)).NotifyResetFault(false);
			}
		}.start();
		MCFacade.Instance().ResetFaultNum();
		ctl.PWRReset();
		mainView.ClearStatue();
		Refresh();
	}

	/**
	 * 受保护的界面先要登录
	 */
	private void Guard(Class<?> screen, int requestCode) {
		// Kept until login returns in onActivityResult.
		guarded = screen;
		guardedCode = requestCode;
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("username", USER_NAME);
		intent.putExtra("isfirstload", false);
		startActivityForResult(intent, ActivityJumpResult.Login.getValue());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MCFacade f = MCFacade.Instance();
		if (requestCode == ActivityJumpResult.Login.getValue()) {
			// 1 means the login succeeded.
			if (resultCode == 1) {
				Intent intent = new Intent(this, guarded);
				// 导入联动规则的文件
				intent.putExtra("addlinkage", guarded == ImportDeviceActivity.class);
				// Code 0 means the screen returns nothing to handle.
				if (guardedCode == 0)
					startActivity(intent);
				else
					startActivityForResult(intent, guardedCode);
			}
		} else if (requestCode == ActivityJumpResult.Setting.getValue()) {
			// The low three bits hold the level. For example, result 13 is 8 + 5: level 5 gives
			// BRIGHTNESS[3] = 160, and bit 8 reloads the buses.
			int level = resultCode & 7;
			// Levels 0 and 1, and result 1, leave brightness unchanged.
			if (resultCode != 1 && level >= 2) {
				brightness = BRIGHTNESS[level - 2];
				ApplyBrightness();
			}
			if (resultCode >= 8) {
				f.SetAppCfg(AppCfgParms.BUSAMOUNT, f.GetSysCfgNode("busAmount"));
				LoadLoopCards();
				BuildBusList();
				mainView.ClearStatue();
			}
		} else if (requestCode == ActivityJumpResult.DeviceManage.getValue()) {
			// 1 and 2 both resume monitoring; only 1 reloads linkages and clears the grid.
			if (resultCode == 1 || resultCode == 2)
				f.MonitorResume();
			if (resultCode == 1) {
				LoadLinkages();
				mainView.ClearStatue();
			}
		} else if (requestCode == ActivityJumpResult.FireOn.getValue()) {
			if (resultCode == 2)
				LoadLinkages();
		}
		// Any returning screen redraws the grid.
		Refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on each resume so that device events redraw this screen.
		MCFacade.Instance().SetHandler(eventHandler);
		CheckExpiry();
	}

	/**
	 * 授权到期(haskey为Y且pemissionTime.txt的时间已过)时显示到期界面
	 */
	private void CheckExpiry() {
		if (!"Y".equals(MCFacade.Instance().GetSysCfgNode("haskey")))
			return;
		File txt = new File(Environment.getExternalStorageDirectory(), "pemissionTime.txt");
		try {
			FileInputStream fin = new FileInputStream(txt);
			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			fin.close();
			String time = new String(buffer, "UTF-8").trim();
			// The file holds one time as yyyy-MM-dd HH:mm:ss; empty means no limit. It is compared
			// with date, which follows the controller clock.
			if (!time.equals("") && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).before(date))
				startActivity(new Intent(this, PemissionTimeUpActivity.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ApplyBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Maps 0..255 to the 0..1 range the window expects; 255 is full brightness.
		lp.screenBrightness = brightness / 255.0f;
		getWindow().setAttributes(lp);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			lightHandler.sendEmptyMessage(0);
		return super.dispatchTouchEvent(ev);
	}

	private int ticks = 0;
	private String lastTime = "";
	/** 每秒: date走一秒, 读到新的控制器时间时按它校准(每分钟读一次), 重绘 */
	private Runnable clock = new Runnable() {
		@Override
		public void run() {
			final FDMCTL ctl = (FDMCTL) MCFacade.Instance().GetCTL();
			String time = ctl.GetSystemTime();
			try {
				// No new controller time, so advance one second locally.
				if (time.equals("error") || time.equals(lastTime))
					date = new Date(date.getTime() + 1000);
				else
					date = new SimpleDateFormat("yyyyMMdd.HHmmss").parse(time);
				// Kept so the same reading is not applied twice.
				lastTime = time;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On the first tick and every 60th after it, a new thread asks the controller for a
			// fresh time.
			if (ticks++ % 60 == 0) {
				new Thread() {
					@Override
					public void run() {
						ctl.ReadSystemTime(false);
					}
				}.start();
			}
			tvDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
			Refresh();
			// Posts itself again; onDestroy removes it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onDestroy() {
		// Stops the clock so it does not run after the activity is gone.
		handler.removeCallbacks(clock);
		super.onDestroy();
	}

	/** 收到设备数据时重绘 */
	private Handler eventHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Refresh();
		}
	};

	/** 触摸或报警时恢复亮度 */
	private Handler lightHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ApplyBrightness();
		}
	};

	/** 联动开始(1)或结束(2) */
	private Handler fireHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			tvLinkage.setText(msg.arg1 == 1 ? "消防联动中" : "");
		}
	};

	/** 同步客户端连上(0): 显示同步中并开始同步; 同步完成(1): 关闭同步界面 */
	private Handler webHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent intent = new Intent(MainActivity.this, InputingActivity.class);
				intent.putExtra("State", true);
				startActivity(intent);
				// Sync starts after the progress screen is opened.
				webServer.synchronize();
			} else if (APPHandler.handler != null) {
				APPHandler.handler.sendEmptyMessage(0);
			}
		}
	};

	/** 控制器复位键 */
	private Handler resetHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ResetFaults();
		}
	};

	/** USB状态: 0 写失败, 1 恢复, 3 超过5秒没有数据 */
	private Handler usbHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 3 and 1 set the offline flag; 0 leaves it unchanged but still shows disconnected.
			if (msg.what == 3)
				USBHost.Instance().offline = true;
			else if (msg.what == 1)
				USBHost.Instance().offline = false;
			tvUsbState.setText(msg.what == 1 ? "USB正常" : "USB断开");
		}
	};
}
