/*
 * Shows one record as a list row. The two-argument constructor inflates seven text views and a
 * check box, and setTextViewTextAll fills the texts from a seven-element array. A check-change
 * listener copies the box's state into selected.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;

public class RecordListItem extends LinearLayout {
	private TextView tvFaultDesc;
	private TextView tvhappenedtime;
	private TextView tvAddress;
	private TextView tvBusNo ;
	private TextView tvInstallPosition;
	private TextView tvFunction;
	private TextView tvType;
	private CheckBox selectcb;
	private boolean selected = false;
	/**
	 * Inflates nothing, so the view fields stay null: setTextViewTextAll throws
	 * NullPointerException and getCheckBox returns null.
	 */
	public RecordListItem(Context context) {
		super(context);
	}
	public RecordListItem(Context context, AttributeSet attr){
		super(context,attr);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.recordlistitem, this);
		this.tvFaultDesc = (TextView)findViewById(R.id.TextViewfaultdesc);
		this.tvType = (TextView)findViewById(R.id.TextViewtype);
		this.tvFunction= (TextView)findViewById(R.id.TextViewfunction);
		this.tvBusNo =(TextView)findViewById(R.id.TextViewzongxian);
		this.tvAddress = (TextView)findViewById(R.id.TextViewaddress);
		this.tvInstallPosition =(TextView)findViewById(R.id.TextViewinstallposition);
		this.tvhappenedtime =(TextView)findViewById(R.id.TextViewhappenedtime);
		this.selectcb = (CheckBox)findViewById(R.id.checkBox1);
		selectcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				RecordListItem.this.selected = isChecked;
			}
			
		});
		
	}
	public boolean getSelected(){
		return this.selected;
	}
	/**
	 * Overrides View.setSelected without calling super and without touching the check box, so only
	 * this flag changes and it can differ from the box until the box is toggled again.
	 */
	@Override
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	//更改TextView文本内容
	public boolean setTextViewTextAll(String[] info){
		// Any other length returns false with no text changed. The order is bus number, address,
		// function, install position, type, fault description, happened time.
		if(info.length != 7)
			return false;
		tvBusNo.setText(info[0]);
		tvAddress.setText(info[1]);
		tvFunction.setText(info[2]);
		tvInstallPosition.setText(info[3]);
		tvType.setText(info[4]);
		tvFaultDesc.setText(info[5]);
		tvhappenedtime.setText(info[6]);
		return true;
	}
	public CheckBox getCheckBox(){
		return selectcb;
	}

}
