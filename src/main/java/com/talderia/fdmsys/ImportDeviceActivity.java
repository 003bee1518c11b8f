/*
 * Lets the operator browse a storage folder, pick a CSV file and import its rows as linkage rules
 * or as device records, and can push node types out to the loop cards. ListFiles rebuilds a list
 * of tappable names from the folder in path, and backpath keeps the folders visited so Back can
 * return. The import button opens InputingActivity and starts a worker thread that reads the file
 * as GBK and writes AlarmNode, or Positions, UIPositions and PhyDevices records. In device mode it
 * also updates or adds DeviceNode objects in each LoopCard's map, then sends message 0 to
 * APPHandler. The sync button suspends monitoring, shows a dialog and runs ThrSetType, which
 * resumes monitoring and reports back through setOverHandler.
 */
package com.talderia.fdmsys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmsys.R;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.AlarmNode;
import com.talderia.fdm.entities.PhyDevices;
import com.talderia.fdm.entities.Positions;
import com.talderia.fdm.entities.UIPositions;
import com.talderia.mcframe.MCFacade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The suppressed lint covers setOverHandler, an anonymous Handler subclass that, as an inner
 * class, holds a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class ImportDeviceActivity extends Activity {
	private ImageView buttonRead;
	private ImageView buttonImport;
	private ImageView buttonSynDevice;
	private ImageView buttonBack;
	private LinearLayout ll;
	private TextView tvFile;
	private TextView tvExit;
	/**
	 * Read from the "addlinkage" extra in onCreate. When true, the import reads seven-field rule
	 * rows with no header. Otherwise it reads device rows after skipping one header line.
	 */
	private boolean isAddRule = false;
	/**
	 * Built once in onCreate and reused for every sync run. It stays up until setOverHandler
	 * cancels it.
	 */
	private AlertDialog dialogSynchronizing;

	private Iterator<Map.Entry<Integer, DeviceNode>> it;
	private Map.Entry<Integer, DeviceNode> entry;

	/**
	 * Shows the format error from the import thread.
	 */
	private void FormatError() {
		// FormatError is called from the import worker thread, so the Toast is posted to the UI
		// thread instead of being made directly.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), "\u683c\u5f0f\u9519\u8bef", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the activity open when a touch lands outside its window, if it is shown as a
		// dialog.
		setFinishOnTouchOutside(false);
		setTitleColor(Color.BLACK);

		// Both layouts must contain every view id looked up below, or findViewById returns null
		// and the listener setup fails.
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()) {
			setContentView(R.layout.activity_files_td_8);
		} else {
			setContentView(R.layout.activity_files);
		}

		// Seeding backpath with the root keeps Back working at the top level. With one entry, Back
		// sets path to "/storage/" and leaves the list as it is.
		backpath.add("/storage/");
		tvFile = (TextView) findViewById(R.id.editTextfile);

		buttonRead = (ImageView) findViewById(R.id.buttonfileread);
		buttonImport = (ImageView) findViewById(R.id.buttonimport);
		buttonSynDevice = (ImageView) findViewById(R.id.buttonsyndevice);
		buttonBack = (ImageView) findViewById(R.id.buttonback);
		dialogSynchronizing = new AlertDialog.Builder(this).setTitle("\u63d0\u793a").setMessage("\u6b63\u5728\u8fdb\u884c\u540c\u6b65").create();
		dialogSynchronizing.setCanceledOnTouchOutside(false);
		ll = (LinearLayout) findViewById(R.id.linearlayout1);
		tvExit = (TextView) findViewById(R.id.textViewexit);
		Intent intent = getIntent();
		// Defaults to false, so an intent without the extra imports devices.
		isAddRule = intent.getBooleanExtra("addlinkage", false);

		buttonSynDevice.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the pressed image is shown on ACTION_DOWN. The sync itself starts on
				// ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.syndevice1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.syndevice1w));
					// Monitoring is suspended before the worker starts. ThrSetType calls
					// MonitorResume only after its whole loop ends.
					MCFacade.Instance().MonitorSuspend();
					dialogSynchronizing.show();
					Thread thrSet = new ThrSetType();
					thrSet.start();
				}
				return false;

			}
		});

		buttonBack.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.back1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.back1w));
					// Example: with backpath ["/storage/", "/storage/usb/"], Back sets path to
					// "/storage/usb/" and removes it, leaving ["/storage/"]. The next Back sets
					// path to "/storage/" and keeps that entry.
					path = backpath.get(backpath.size() - 1);
					if (backpath.size() > 1) {
						backpath.remove(path);
					}
					ListFiles();
				}
				return false;

			}
		});

		buttonRead.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.import11g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.import1w));
					// Relists the current path, which may be a subfolder reached earlier rather
					// than the root.
					ListFiles();
				}
				return false;

			}
		});

		buttonImport.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.ok1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.ok1w));
					// indexOf > 0 needs at least one character before ".csv". A name that starts
					// with ".csv" is rejected, but a name with ".csv" anywhere later passes.
					if (tvFile.getText().toString().indexOf(".csv") > 0) {
						Intent intent = new Intent();
						intent.setClass(ImportDeviceActivity.this,
								InputingActivity.class);
						startActivity(intent);
						Thread run = new Thread() {
							@Override
							public void run() {
								File destPath;
								try {
									// path always ends with "/", and tvFile holds a bare entry
									// name set in ListFiles, so joining them gives the full path
									// of the chosen file.
									destPath = new File(path + tvFile.getText().toString());
									if (destPath.exists()) {
										if (isAddRule) {
											// Each rule line must split into exactly seven fields:
											// linkage bus and linkage address, then five values
											// used to look up the rule. Any other count shows the
											// format error and stops. Lines handled before that
											// stay written.
											InputStreamReader isr = new InputStreamReader(new FileInputStream(destPath), "GBK");
											BufferedReader br = new BufferedReader(isr);
											String line = "";

											for (; (line = br.readLine()) != null;) {
												String[] s = line.split(",");
												if (s.length != 7) {
													FormatError();
													break;
												}
												Cursor rule = AlarmNode.an.Research(Integer.parseInt(s[2]), Integer.parseInt(s[3]), Integer.parseInt(s[4]),
														Integer.parseInt(s[5]), Integer.parseInt(s[6]));
												// A matching rule is updated and a missing one is
												// saved. The same seven values are written either
												// way.
												if (rule.moveToNext()) {
													AlarmNode an = new AlarmNode();
													an.setLinkageBusNo(Integer.parseInt(s[0]));
													an.setLinkageAddress(Integer.parseInt(s[1]));
													an.setBusNo(Integer.parseInt(s[2]));
													an.setAddress(Integer.parseInt(s[3]));
													an.setReserve1(Integer.parseInt(s[4]));
													an.setReserve2(Integer.parseInt(s[5]));
													an.setReserve3(Integer.parseInt(s[6]));
													an.Update();
												} else {
													AlarmNode an = new AlarmNode();
													an.setLinkageBusNo(Integer.parseInt(s[0]));
													an.setLinkageAddress(Integer.parseInt(s[1]));
													an.setBusNo(Integer.parseInt(s[2]));
													an.setAddress(Integer.parseInt(s[3]));
													an.setReserve1(Integer.parseInt(s[4]));
													an.setReserve2(Integer.parseInt(s[5]));
													an.setReserve3(Integer.parseInt(s[6]));
													an.SaveAlarmNode();
												}
												rule.close();
											}
											br.close();
										} else {
											// indexs is reused, first for taken UI positions and
											// then for taken addresses, and is cleared before each
											// use.
											List<Integer> indexs = new ArrayList<Integer>();
											InputStreamReader isr = new InputStreamReader(new FileInputStream(destPath), "GBK");
											// These hold the current row's values for building the
											// DeviceNode below. The UI position and address
											// branches assign them for each row.
											int inAddress = 0, inUIPosition = 0, inTypeID = 0, inBusNo = 0;
											BufferedReader br = new BufferedReader(isr);
											String line = "";
											// The first line is treated as a header and skipped.
											boolean FirstLine = true;
											for (; (line = br.readLine()) != null;) {
												if (FirstLine) {
													FirstLine = false;
													Thread.sleep(100);
													continue;
												}
												// Device columns: 0 MAC, 1 bus, 2 group number, 3
												// group text, 4 device number, 5 device text, 6 type
												// text. A non-numeric field throws and ends the
												// import in the catch below.
												String[] devStrings = line.split(",");

												Cursor cursor = Positions.p.ResearchPosition(Integer.parseInt(devStrings[0]));

												inBusNo = Integer.parseInt(devStrings[1]);
												// An existing position gets its info updated,
												// including the type text. A new one at 284 is saved
												// without a device type.
												if (cursor.moveToNext()) {
													Positions p = new Positions();
													p.setMacAddr(Integer.parseInt(devStrings[0]));
													p.setGroupNo(Integer.parseInt(devStrings[2]));
													p.setGroupDesc(devStrings[3]);
													p.setDeviceNo(Integer.parseInt(devStrings[4]));
													p.setDeviceDesc(devStrings[5]);
													p.setDeviceType(devStrings[6]);
													p.UpdateInfo();

													Cursor c = UIPositions.p.ResearchPosition(p.getMacAddr());
													if (c.moveToNext()) {
														int address = c.getInt(c.getColumnIndex("UIPosition"));
														int busno = c.getInt(c.getColumnIndex("BusNo"));
														// GetDevice takes the bus number as both arguments
														// throughout. Each card's node map is keyed by UI
														// position, not by physical address.
														if (((LoopCard) MCFacade.Instance().GetDevice(
																busno, busno)).getDeviceNodes()
																.containsKey(address)) {

															int typeid = ((LoopCard) MCFacade.Instance()
																	.GetDevice(busno, busno)).getDeviceNodes().get(
																	address).getTypeID();

															// Each marker substring toggles one bit: the first
															// pair clears or sets bit 1, the second pair bit 0,
															// and the masks also drop bits above 15. Example:
															// 0x1A5, with text holding the second and third
															// markers, becomes 0x1A7, then 0x1A6. If both
															// markers of a pair appear, the later step wins.
															if (p.getDeviceType().indexOf("\u5e38\u5f00") >= 0) {
																typeid = typeid & 0xfffd;
															}
															if (p.getDeviceType().indexOf("\u5e38\u95ed") >= 0) {
																typeid = typeid | (1 << 1);
															}
															if (p.getDeviceType().indexOf("\u53cc\u95e8") >= 0) {
																typeid = typeid & 0xfffe;
															}
															if (p.getDeviceType().indexOf("\u5355\u95e8") >= 0) {
																typeid = typeid | (1 << 0);
															}

															PhyDevices pd = new PhyDevices();
															pd.setMacAddr(p.getMacAddr());
															pd.setTypeId(typeid);
															// The new type is stored in PhyDevices first, then
															// copied into the in-memory node through pd.TypeId.
															// The node's position string uses the same
															// "group-device" form as new nodes.
															pd.UpdateType();

															((LoopCard) MCFacade.Instance().GetDevice(busno,
																	busno)).getDeviceNodes().get(address)
																	.setTypeID(pd.TypeId);
															((LoopCard) MCFacade.Instance().GetDevice(busno,
																	busno)).getDeviceNodes().get(address)
																	.setPosition(p.getGroupDesc() + "-"
																			+ p.getDeviceDesc());
															((LoopCard) MCFacade.Instance().GetDevice(busno,
																	busno)).getDeviceNodes().get(address)
																	.setGroupNo(p.getGroupNo());
															((LoopCard) MCFacade.Instance().GetDevice(busno,
																	busno)).getDeviceNodes().get(address)
																	.setGroupDesc(p.getGroupDesc());
															((LoopCard) MCFacade.Instance().GetDevice(busno,
																	busno)).getDeviceNodes().get(address)
																	.setDeviceDesc(p.getDeviceDesc());
															((LoopCard) MCFacade.Instance().GetDevice(busno,
																	busno)).getDeviceNodes().get(address)
																	.setDeviceNo(p.getDeviceNo());
														}
													}
													c.close();
												} else {
													Positions p = new Positions();
													p.setMacAddr(Integer.parseInt(devStrings[0]));
													p.setGroupNo(Integer.parseInt(devStrings[2]));
													p.setGroupDesc(devStrings[3]);
													p.setDeviceNo(Integer.parseInt(devStrings[4]));
													p.setDeviceDesc(devStrings[5]);
													p.SavePosition();
												}

												// Next comes the UI position. A MAC without one gets
												// the lowest free value from 1 to 200 on its bus.
												// Example: with 1, 2 and 4 taken, it gets 3, which
												// is saved for that MAC.
												cursor.close();
												Cursor c = UIPositions.p.ResearchPosition(Integer
														.parseInt(devStrings[0]));
												indexs.clear();
												if (!c.moveToNext()) {
													Cursor positionIndexs = UIPositions.p.getBusUIPosition(Integer
															.parseInt(devStrings[1]));
													while (positionIndexs.moveToNext()) {
														indexs.add(positionIndexs.getInt(positionIndexs.getColumnIndex("UIPosition")));
													}
													positionIndexs.close();
													for (int i = 1; i <= 200; i++) {
														if (!indexs.contains(i)) {
															inUIPosition = i;

															UIPositions uip = new UIPositions();
															uip.setBusNo(Integer.parseInt(devStrings[1]));
															uip.setMacAddr(Integer.parseInt(devStrings[0]));
															uip.setUiPosition(i);
															uip.SavePosition();
															break;
														}
													}
												} else {

													inUIPosition = c.getInt(c.getColumnIndex("UIPosition"));
												}
												c.close();

												// The physical address works the same way against
												// PhyDevices. An existing device keeps its stored
												// address and type id, and a new one gets the lowest
												// free address from 1 to 200.
												Cursor checkPD = PhyDevices.pd.ResearchDev(Integer
														.parseInt(devStrings[0]));
												indexs.clear();
												if (!checkPD.moveToNext()) {

													Cursor pdIndexs = PhyDevices.pd.getBusDev(Integer
															.parseInt(devStrings[1]));
													while (pdIndexs.moveToNext()) {
														indexs.add(pdIndexs.getInt(pdIndexs.getColumnIndex("Address")));
													}
													pdIndexs.close();
													for (int i = 1; i <= 200; i++) {
														if (!indexs.contains(i)) {
															inAddress = i;
															PhyDevices pd = new PhyDevices();

															// Starting from 0, the clearing steps change
															// nothing, so only bits 0 and 1 can end up set.
															// Example: text with the second and fourth markers
															// gives 3, and text with only the first gives 0.
															int typeid = 0;
															if (devStrings[6].indexOf("\u5e38\u5f00") >= 0) {
																typeid = typeid & ~(1 << 1);
															}
															if (devStrings[6].indexOf("\u5e38\u95ed") >= 0) {
																typeid = typeid | (1 << 1);
															}
															if (devStrings[6].indexOf("\u53cc\u95e8") >= 0) {
																typeid = typeid & ~(1 << 0);
															}
															if (devStrings[6].indexOf("\u5355\u95e8") >= 0) {
																typeid = typeid | (1 << 0);
															}

															inTypeID = typeid;
															pd.setTypeId(typeid);
															pd.setBusNo(Integer.parseInt(devStrings[1]));
															pd.setMacAddr(Integer.parseInt(devStrings[0]));
															pd.setAddress(i);
															pd.SaveDevice();
															break;
														}
													}
												} else {
													inAddress = checkPD.getInt(checkPD.getColumnIndex("Address"));
													inTypeID = checkPD.getInt(checkPD.getColumnIndex("TypeId"));
												}
												checkPD.close();

												// A node is added only if the card has none at this
												// UI position. An existing node changes only through
												// the update branch above. The new node goes into
												// AddDeviceNode, uiPositions and the map keyed by UI
												// position.
												if (!(((LoopCard) MCFacade.Instance().GetDevice(inBusNo, inBusNo))
														.getDeviceNodes()).containsKey(inUIPosition)) {
													DeviceNode deviceNode = new DeviceNode();
													// The config key is "m" plus the low four bits of
													// the type id. For example, type id 3 gives "m3" and
													// 0x12 gives "m2".
													String type = MCFacade.Instance().GetSysCfgNode(
															"m" + (inTypeID & 0xf));

													deviceNode.setType(type);
													deviceNode.setTypeID(inTypeID);

													deviceNode.setAddress(inAddress);
													deviceNode.setBusNo(inBusNo);
													deviceNode.setPosition(devStrings[3] + "-" + devStrings[5]);
													deviceNode.setMacAddr(Integer.parseInt(devStrings[0]));
													deviceNode.setDeviceDesc(devStrings[5]);
													deviceNode.setDeviceNo(Integer.parseInt(devStrings[4]));
													deviceNode.setUiPosition(inUIPosition);
													deviceNode.setGroupDesc(devStrings[3]);
													deviceNode.setGroupNo(Integer.parseInt(devStrings[2]));
													((LoopCard) MCFacade.Instance().GetDevice(deviceNode.getBusNo(),
															deviceNode.getBusNo())).AddDeviceNode(deviceNode);
													((LoopCard) MCFacade.Instance().GetDevice(deviceNode.getBusNo(),
															deviceNode.getBusNo())).uiPositions.add(inUIPosition);
													((LoopCard) MCFacade.Instance().GetDevice(inBusNo, inBusNo))
															.getDeviceNodes().put(inUIPosition, deviceNode);
												}
												// Waits 100 ms after each device row before reading
												// the next.
												Thread.sleep(100);
											}
											br.close();
										}
										// Message 0 to the app handler marks the end of the
										// import. It is sent on both success and exception (after
										// the format error), but not when the file does not exist.
										if (APPHandler.handler != null) {
											APPHandler.handler.sendEmptyMessage(0);
										}
									}
								} catch (Exception e) {
									// A line that can't be read ends the import with the format error shown.
									FormatError();
									if (APPHandler.handler != null) {
										APPHandler.handler.sendEmptyMessage(0);
									}
								}

							}
						};
						run.start();
					} else {
						Toast.makeText(getApplicationContext(), "\u6587\u4ef6\u7c7b\u578b\u9519\u8bef", Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});

		tvExit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				finish();
			}
		});
	}

	/**
	 * Waits 2 s, then checks map keys 1 to 200 on every pool device and sends the type id of each
	 * node found there, as a decimal string, with the node's address. There is a 50 ms pause per
	 * device and a 2 s pause per key. With four devices the run takes about 2 s + 200 × 2.2 s =
	 * 442 s.
	 */
	private class ThrSetType extends Thread {
		public void run() {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			List<String> listValue = new ArrayList<String>();
			for (int j = 0; j < 200; j++) {
				listValue.add("0000");
			}
			for (int i = 1; i <= 200; i++) {
				for (int j = 0; j < MCFacade.Instance().GetDevPoolNum(); j++) {
					LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(j);
					if (dev.getDeviceNodes().get(i) != null) {
						DeviceNode deviceNode = dev.getDeviceNodes().get(i);
						dev.SetNodeType(new StringBuilder(String.valueOf(deviceNode.getTypeID())).toString(),
								deviceNode.getAddress(), false);
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Monitoring resumes before the handler is told the sync is over.
			MCFacade.Instance().MonitorResume();

			setOverHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * the dialogs. The OK button's listener is empty, so pressing it only closes the notice.
	 */
	public Handler setOverHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialogSynchronizing.cancel();
			AlertDialog alertDialog = new AlertDialog.Builder(ImportDeviceActivity.this).setTitle("\u63d0\u793a").setMessage("\u540c\u6b65\u7ed3\u675f!").setPositiveButton(
					"\u786e\u5b9a", new AlertDialog.OnClickListener() {
						@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			alertDialog.show();
		}
	};

	/**
	 * Always ends with "/". It names the folder ListFiles shows and grows by one entry name each
	 * time the user goes into a folder.
	 */
	private String path = "/storage/";
	private List<String> backpath = new ArrayList<String>();
	private long pressdown = 0, pressup = 0;

	/**
	 * Clears and refills ll only when listFiles returns an array. A missing folder and any
	 * exception show the same toast, and a null listing shows a different one.
	 */
	private void ListFiles() {
		File usb = new File(path);
		try {
			if (usb.exists()) {
				File[] files = usb.listFiles();
				if (files != null) {
					ll.removeAllViews();
					for (int i = 0; i < files.length; i++) {
						TextView tv = new TextView(this, null);
						tv.setOnTouchListener(new OnTouchListener() {
							@SuppressLint("ClickableViewAccessibility")
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									pressdown = System.currentTimeMillis();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									pressup = System.currentTimeMillis();

									// A tapped entry is treated as a file when listFiles on it
									// returns null, and as a folder otherwise. Example: at
									// "/storage/usb/", tapping folder "data" adds "/storage/usb/"
									// to backpath and sets path to "/storage/usb/data/".
									String temppath = path + ((TextView) v).getText() + "/";
									File tempfile = new File(temppath);
									if (tempfile.listFiles() == null) {
										tvFile.setText(((TextView) v).getText());
									} else {
										// The contains check keeps each folder in backpath once,
										// so the single remove in the Back handler really takes it
										// off the list.
										if (!backpath.contains(path)) {
											backpath.add(path);
										}
										path += ((TextView) v).getText() + "/";
										ListFiles();
									}
								}
								// Consuming ACTION_DOWN makes the row receive the matching
								// ACTION_UP, where the tap is acted on.
								return true;
							}
						});

						tv.setText(files[i].getName());
						tv.setTextSize(25); // 设置字体大小
						tv.setTextColor(Color.BLACK); // 设置字体颜色
						tv.setBackgroundColor(Color.WHITE); // 设置背景颜色
						ll.addView(tv);
					}
				} else {
					Toast.makeText(getApplicationContext(), "\u8be5\u6587\u4ef6\u5939\u4e0b\u6ca1\u6709\u6587\u4ef6", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "\u672a\u627e\u5230u\u76d8", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "\u672a\u627e\u5230u\u76d8", Toast.LENGTH_SHORT).show();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The immersive flags are reapplied each time the window regains focus. They need API 19,
		// hence the version check.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(uiFlags);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every first touch anywhere in the activity sends message 0 to the light handler, if one
		// is set, before normal dispatch. Moves and releases do not.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null) {
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
