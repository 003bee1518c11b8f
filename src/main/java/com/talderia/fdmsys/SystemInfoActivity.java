/*
 * Shows system information and lets the user set the device clock. onCreate fills in the program
 * and loop card versions and shows MainActivity.date as the start time. It then starts ThrRender,
 * which posts to handlerRefresh so the loop card message counters are redrawn on the UI thread.
 * Touching the start time field opens a date and time picker, whose OK button stores the choice in
 * the year to minute fields. Releasing the OK image passes those fields to the controller's
 * SetSystemTime and writes them back to MainActivity.date. The exit flag is shared between the UI
 * thread and ThrRender and ends the refresh loop.
 */
package com.talderia.fdmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SystemInfoActivity extends Activity implements View.OnTouchListener {
	private ImageView buttonok;
	private TextView tvVersion, tvLoopcardVersion, tvLostMsgCnt, tvMsgCnt,
			tvExit;
	private TextView etStartTime;
	/**
	 * These hold Calendar-style values: month is 0-based (0 is January) and hour runs 0 to 23. The
	 * OK image handler converts them before calling SetSystemTime.
	 */
	private int year, month, day, hour, minute;
	/**
	 * Written on the UI thread and read by ThrRender, so it is volatile to make the change visible
	 * to the loop.
	 */
	private volatile boolean exit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);
		this.setTitleColor(android.graphics.Color.BLACK);

		// The controller picks which of the two layouts is used, and both must define every view
		// id looked up below.
		if ( ((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen() )
		{
			setContentView(R.layout.activity_system_info_td_8);
		}
		else {
			setContentView(R.layout.activity_system_info);
		}
		buttonok = (ImageView) findViewById(R.id.buttonok);
		tvVersion = (TextView) findViewById(R.id.editTextversion);
		tvLoopcardVersion = (TextView) findViewById(R.id.editTextversion2);
		tvLostMsgCnt = (TextView) findViewById(R.id.editTextlostmsgcnt);
		tvMsgCnt = (TextView) findViewById(R.id.editTextmsgcnt);
		tvExit = (TextView) findViewById(R.id.textViewexit);

		etStartTime = (TextView) findViewById(R.id.editTextstarttime);
		etStartTime.setOnTouchListener(this);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// For example, 5 March 2024 at 09:07 shows as 2024-03-05 09:07.
		etStartTime.setText(df.format(MainActivity.date));
		// Until a time is picked, OK writes the shown one.
		Calendar shown = Calendar.getInstance();
		shown.setTime(MainActivity.date);
		year = shown.get(Calendar.YEAR);
		month = shown.get(Calendar.MONTH);
		day = shown.get(Calendar.DAY_OF_MONTH);
		hour = shown.get(Calendar.HOUR_OF_DAY);
		minute = shown.get(Calendar.MINUTE);

		String version = "";
		// If reading the controller version fails, version stays empty and the field shows just
		// VA.
		try {
			version = ((FDMCTL) MCFacade.Instance().GetCTL()).GetVersion();
		} catch (Exception e) {

		}

		tvVersion.setText("VA" + version);
		// The integer parameter under key 1541 of the device at basebusNo is shown divided by 100,
		// so 215 appears as VA2.15 and 200 as VA2.0.
		tvLoopcardVersion.setText("VA"
				+ MCFacade.Instance().GetDevice(
						MainActivity.basebusNo, MainActivity.basebusNo)
						.getMapParms().get("1541").intValue() / 100.0f);

		buttonok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press and release swap the two images to show a pressed state; only the release
				// applies the time.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.ok1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(
							R.drawable.ok1w));
					((FDMCTL) MCFacade.Instance().GetCTL())
							.SetSystemTime(year - 2000, month + 1, day, hour,
									minute, 0);

					try {
						Calendar now = Calendar.getInstance();
						// set() keeps the milliseconds that getInstance put into now. Formatting
						// with this pattern and parsing back drops them, so MainActivity.date
						// lands on a whole minute.
						now.set(year, month, day, hour, minute, 0);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMdd.HHmmss");
						String datetime = sdf.format(now.getTime());
						Log.i("time", datetime);
						MainActivity.date = sdf.parse(datetime);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					AlertDialog alertDialog = new AlertDialog.Builder(
							SystemInfoActivity.this).setTitle("提示")
							.setMessage("设置完成")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
					alertDialog.show();
				}
				return false;
			}
		});

		tvExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting exit here stops ThrRender even before onDestroy runs.
				exit = true;
				SystemInfoActivity.this.finish();
			}
		});

		Thread thr = new ThrRender();
		thr.start();
	}

	/**
	 * Created as a field while the activity is built on the UI thread, so its messages are handled
	 * there and may touch the views. ThrRender only sends the empty message.
	 */
	public Handler handlerRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both totals are read again from the LoopCard at basebusNo on each message, so the
			// fields follow the card's running counts.
			tvLostMsgCnt
					.setText(((LoopCard) MCFacade.Instance().GetDevice(
							MainActivity.basebusNo, MainActivity.basebusNo)).totalLostMsgCnt
							+ "");
			tvMsgCnt
					.setText(((LoopCard) MCFacade.Instance().GetDevice(
							MainActivity.basebusNo, MainActivity.basebusNo)).totalMsgCnt
							+ "");
		}
	};

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN opens the picker. Returning true consumes every touch, so the field
		// gets the event only through the forwarded call below.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = View.inflate(this, R.layout.date_time_dialog, null);
			final DatePicker datePicker = (DatePicker) view
					.findViewById(R.id.date_picker);
			final TimePicker timePicker = (TimePicker) view
					.findViewById(R.id.time_picker);
			builder.setView(view);

			// The pickers start at the current clock time, not at the shown start time.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

			if (v.getId() == R.id.editTextstarttime) {
				// While the input type is briefly TYPE_NULL, the forwarded touch reaches the field
				// without it taking text input; the saved type is restored right after.
				final int inType = etStartTime.getInputType(); // 备份输入模式
				etStartTime.setInputType(InputType.TYPE_NULL);
				etStartTime.onTouchEvent(event);
				etStartTime.setInputType(inType);
				builder.setTitle("选取起始时间");

				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								StringBuffer sb = new StringBuffer();
								// Builds text such as 2024-03-05  9:07: the date parts are
								// zero-padded, followed by two spaces, the hour unpadded and the
								// minute padded to two digits.
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));
								sb.append("  ");
								sb.append(timePicker.getCurrentHour())
										.append(":");
								if (timePicker.getCurrentMinute() < 10) {
									sb.append("0").append(
											timePicker.getCurrentMinute());
								} else {
									sb.append(timePicker.getCurrentMinute());
								}
								etStartTime.setText(sb);
								dialog.cancel();
								// The OK image later sends these fields, not the text. Month stays
								// 0-based, as DatePicker returns it.
								year = datePicker.getYear();
								month = datePicker.getMonth();
								day = datePicker.getDayOfMonth();
								hour = timePicker.getCurrentHour();
								minute = timePicker.getCurrentMinute();
								Log.i("time", year + ", " + month + "," + day
										+ "," + hour + "," + minute);
							}
						});
			}
			Dialog dialog = builder.create();
			dialog.show();
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags are applied again each time focus returns, for example after a dialog closes.
		// This happens only from KitKat on, where the immersive flag exists.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	/**
	 * Leaving the screen by any way stops the refresh thread.
	 */
	@Override
	protected void onDestroy() {
		exit = true;
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each press anywhere in the window first sends message 0 to the light handler, when one
		// is registered, and is then dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 当前激对应的全局变量非空时，发送消息
			if (MCFacade.Instance().GetLightHandler() != null) {
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private class ThrRender extends Thread {
		@Override
		public void run() {
			// The refresh repeats every 3 s until exit is set, from tvExit or at destroy.
			while (!exit) {
				handlerRefresh.sendEmptyMessage(0);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
