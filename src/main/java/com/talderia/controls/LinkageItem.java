/*
 * A list row for one linkage record, showing its bus, address, area, position, rules and state,
 * with a selection check box and an edit button. SetText fills the labels and stores the record;
 * the edit click sends the shown text plus the record id to the linkage editor as an Activity
 * result request. GetBusNo and GetAddress parse numbers back from the labels, while GetState reads
 * the stored record.
 */
package com.talderia.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.entities.Linkage;
import com.talderia.fdmsys.ActivityJumpResult;
import com.talderia.fdmsys.LinkageEditActivity;

public class LinkageItem extends LinearLayout {
	
	private TextView tvBusNo;
	private TextView tvAddress;
	private TextView tvPosition;
	private TextView tvRules;
	private TextView tvState;
	private TextView tvArea;
	private Button buttonEdit;
	private CheckBox selectcb;
	
	private Linkage linkage;
	private boolean selected=false;
	Context context;
	
	public Linkage getLinkage() {
		return linkage;
	}
	public boolean getSelected(){
		return selected;
	}
	public LinkageItem(Context context) {
		// Passing null attributes still runs the full constructor, so rows made in code inflate
		// the same views.
		this(context, null);
	}
	public LinkageItem(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.linkageitem, this,true);
		
		tvBusNo=(TextView)findViewById(R.id.TextViewbusno);
		tvAddress=(TextView)findViewById(R.id.TextViewaddress);
		tvPosition=(TextView)findViewById(R.id.TextViewinstallposition);
		tvRules=(TextView)findViewById(R.id.TextViewrules);
		tvState=(TextView)findViewById(R.id.TextViewstate);
		tvArea=(TextView)findViewById(R.id.TextViewarea);
		
		buttonEdit=(Button)findViewById(R.id.buttonedit);
		buttonEdit.setOnClickListener(
				
				new OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent  intent = new Intent();
						intent.setClass(v.getContext(), LinkageEditActivity.class);
						intent.putExtra("busno", tvBusNo.getText().toString());
						intent.putExtra("address", tvAddress.getText().toString());
						intent.putExtra("areanum", tvArea.getText().toString());
						intent.putExtra("rules", tvRules.getText().toString());
						intent.putExtra("position", tvPosition.getText().toString());
						// Requires SetText to have stored a record first; linkage is null until
						// then.
						intent.putExtra("id", linkage.getId());
						((Activity)v.getContext()).startActivityForResult(intent, ActivityJumpResult.Setting.getValue());
					}
					
				}
				);
		
		selectcb=(CheckBox)findViewById(R.id.checkBox1);
		selectcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				selected=isChecked;
				
			}
		});
	}
	
	public void SetText(Linkage linkage){
		if(linkage==null)
			return;
		this.linkage = linkage;
		// A bus, address or area number of zero is shown as a blank label rather than "0".
		if(linkage.getBusNo()==0)tvBusNo.setText("");
		else tvBusNo.setText(linkage.getBusNo()+"");
		if(linkage.getAddress()==0)tvAddress.setText("");
		else tvAddress.setText(linkage.getAddress()+"");
		if(linkage.getAreaNum()==0)tvArea.setText("");
		else
			tvArea.setText(linkage.getAreaNum()+"");
		tvPosition.setText(linkage.getInstallPosition());
		// The "" after the first rule makes the three values join as text, so rules 1, 2 and 3
		// display as "123".
		tvRules.setText(linkage.getRules1()+""+linkage.getRules2()+linkage.getRules3());
		tvState.setText(linkage.getState());
	}
	
	public int GetBusNo(){
		// Parses the label, so a row whose bus number was 0 and is shown blank throws
		// NumberFormatException; GetAddress behaves the same way.
		return Integer.parseInt(tvBusNo.getText().toString());
	}
	public int GetAddress(){
		return Integer.parseInt(tvAddress.getText().toString());
	}
	public String GetState(){
		return linkage.getState();
	}
	
	/**
	 * Exposes the views so callers can change or listen to them directly; replacing the check box
	 * listener would stop the selected flag from updating.
	 */
	public CheckBox getCheckBox(){
		return selectcb;
	}
	
	public Button getEditButton(){
		return buttonEdit;
	}
}
