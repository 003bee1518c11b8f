/*
 * A row showing a bus number and its fault count, inflated from busnoitem. SetTextBusNo must run
 * first, because SetTextFault rereads the bus text and recolours both views together.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;

public class NewBusNoItem extends LinearLayout {
	TextView tvBusNo;
	TextView tvFault;
	TextView tvTotal;

	public NewBusNoItem(Context context) {
		super(context);
	}

	public NewBusNoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mInflater.inflate(R.layout.busnoitem, this);

		tvBusNo = (TextView) findViewById(R.id.textviewbusno);
		tvFault = (TextView) findViewById(R.id.textviewfault);
	}

	public void SetTextBusNo(String text) {
		tvBusNo.setText(text);
	}

	public void SetTextFault(String text) {
		String busno = tvBusNo.getText().toString();
		// The count must be an integer string; any count above zero turns both count and bus
		// number red, e.g. "3", while "0" restores plain text.
		if (Integer.parseInt(text) > 0) {
			SpannableString redText = new SpannableString(text);
			redText.setSpan(new ForegroundColorSpan(Color.RED), 0, redText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(redText);
			// Rebuilding the bus number from its plain string replaces any earlier colour span.
			redText = new SpannableString(busno);
			redText.setSpan(new ForegroundColorSpan(Color.RED), 0, redText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvBusNo.setText(redText);
		} else {
			tvFault.setText(text);
			tvBusNo.setText(busno);
		}
	}
}
