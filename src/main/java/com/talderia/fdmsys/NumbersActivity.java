package com.talderia.fdmsys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmsys.R;

/**
 * 数字键盘: 编辑"text"(去掉末尾的"C"), 按"temp"指定的输入框返回结果码
 */
public class NumbersActivity extends Activity {
	/**
	 * Index k of this array is the digit its button types, so the order must stay 0 to 9.
	 */
	private static final int[] KEYS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
	private TextView tvNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleColor(Color.BLACK);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_numbers);
		tvNumber = (TextView) findViewById(R.id.editTextnumber);
		String text = getIntent().getStringExtra("text");
		// The incoming text ends with the "C" that OK adds, so the last character is dropped:
		// "300C" shows as "300".
		tvNumber.setText(text == null || text.equals("") ? "" : text.substring(0, text.length() - 1));
		for (int k = 0; k < KEYS.length; k++) {
			final String digit = "" + k;
			findViewById(KEYS[k]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tvNumber.append(digit);
				}
			});
		}
		findViewById(R.id.buttonclear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvNumber.setText("");
			}
		});
		findViewById(R.id.buttoncancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.buttonok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = tvNumber.getText().toString();
				// An empty field keeps the keypad open and sets no result.
				if (number.equals("")) {
					Toast.makeText(NumbersActivity.this, "请输入数字", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				// The "C" is added back so the caller gets the same form it sent: "300" returns as
				// "300C".
				intent.putExtra("text", number + "C");
				setResult(ResultCode(getIntent().getStringExtra("temp")), intent);
				finish();
			}
		});
	}

	/**
	 * 调用方用结果码区分输入框
	 */
	private static int ResultCode(String temp) {
		// A null or unknown "temp" gives 0, the value of RESULT_CANCELED, so the caller sees it as
		// a cancel.
		if ("tvPollingCycle".equals(temp))
			return 1;
		if ("tvAlarmCycle".equals(temp))
			return 2;
		if ("tvFaultAllowTimes".equals(temp))
			return 3;
		if ("tvStartTime".equals(temp))
			return 4;
		if ("tvAreaNum".equals(temp))
			return 7;
		return 0;
	}
}
