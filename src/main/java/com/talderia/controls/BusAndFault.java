/*
 * A row that shows a bus number with two counts and colours all three labels red when the count
 * passed in is above zero. Callers set the bus label with SetBusNo(String) and the stored total
 * with SetTotal before calling SetTextFault, which rebuilds all three labels from the current bus
 * text, the stored total and its argument. SetBusNo(int) and GetBusNo only store and return a
 * number and never touch the views.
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

public class BusAndFault extends LinearLayout {
	private Context context;
	private TextView tvBusNo;
	private TextView tvFault;
	private TextView tvTotal;

	/**
	 * Shown in the fault label by SetTextFault; it stays "0" until SetTotal is called, and
	 * changing it redraws nothing until the next SetTextFault.
	 */
	private String total="0";
	private int busNo;

	public BusAndFault(Context context) {
		super(context);
	}

	public BusAndFault(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.busandfault, this,true);
		this.context=context;

		tvBusNo=(TextView)findViewById(R.id.TextViewbusno);
		tvFault=(TextView)findViewById(R.id.TextViewfault);
		tvTotal=(TextView)findViewById(R.id.TextViewtotal);
	}

	public void SetBusNo(String str){
		tvBusNo.setText(str);
	}
	public void SetBusNo(int busno){
		this.busNo=busno;
	}
	public void SetTotal(String total){
		this.total=total;	
	}
	/**
	 * Picks the colour from str: "-" gives black without parsing, a number above zero gives red,
	 * and zero or a negative gives black, so "3" is red and "0" is black. Any other text makes
	 * Integer.parseInt throw NumberFormatException, and a null str throws on equals.
	 */
	public void SetTextFault(String str){
		// The bus text is read back from the view so the new colour is applied to whatever
		// SetBusNo(String) last set.
		String busno=tvBusNo.getText().toString();
		if(str.equals("-")){
			// Each label gets a fresh SpannableString with one span over its whole length, so an
			// earlier colour is replaced rather than layered.
			SpannableString faultText = new SpannableString(total);
			faultText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, faultText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(faultText);
			SpannableString busText = new SpannableString(busno);
			busText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, busText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvBusNo.setText(busText);
			SpannableString totalText = new SpannableString(str);
			totalText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, totalText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTotal.setText(totalText);
		}
		else if (Integer.parseInt(str)>0) {
			SpannableString faultText = new SpannableString(total);
			faultText.setSpan(new ForegroundColorSpan(Color.RED), 0, faultText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(faultText);
			SpannableString busText = new SpannableString(busno);
			busText.setSpan(new ForegroundColorSpan(Color.RED), 0, busText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvBusNo.setText(busText);
			SpannableString totalText = new SpannableString(str);
			totalText.setSpan(new ForegroundColorSpan(Color.RED), 0, totalText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTotal.setText(totalText);
		}else {
			SpannableString faultText = new SpannableString(total);
			faultText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, faultText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(faultText);
			SpannableString busText = new SpannableString(busno);
			busText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, busText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvBusNo.setText(busText);
			SpannableString totalText = new SpannableString(str);
			totalText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, totalText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTotal.setText(totalText);
		}

	}
	public int GetBusNo(){	
		return busNo;
	}
}
