/*
 * A compound view inflated from the newbutton layout. Its one text view holds a bus number label
 * that callers set, read back, and switch between red and white text.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;

public class NewBusNoButton extends LinearLayout {
	private TextView tvNum;

	public NewBusNoButton(Context context) {
		super(context);
	}

	public NewBusNoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.newbutton, this);
		tvNum = (TextView) findViewById(R.id.tvText);
	}

	public void SetTextNum(String text) {
		tvNum.setText(text);
	}

	/**
	 * The colour stays until the other setter is called, so callers toggle it to mark a bus.
	 */
	public void SetTextNumRed() {
		tvNum.setTextColor(Color.RED);
	}

	public void SetTextNumWhite() {
		tvNum.setTextColor(Color.WHITE);
	}

	public String GetTextNum() {
		return tvNum.getText().toString();
	}
}
