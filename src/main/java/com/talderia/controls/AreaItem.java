/*
 * A list row that shows one area's number and description, tracks a selection check box, and opens
 * the area editor for that row. The two-argument constructor inflates the row layout, finds its
 * views and wires both listeners; SetText then fills the labels and keeps the Area. The edit click
 * sends the text currently shown rather than the stored Area, and the check box drives the
 * selected flag that getSelected returns.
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
import com.talderia.fdm.entities.Area;
import com.talderia.fdmsys.ActivityJumpResult;
import com.talderia.fdmsys.AreaEditActivity;

public class AreaItem extends LinearLayout {
	private TextView tvAreaNum;
	private TextView tvAreaDesc;
	private Button buttonEdit;
	private CheckBox selectcb;

	private Area area;
	/**
	 * Mirrors the check box; it starts false and changes only through the check box listener.
	 */
	private boolean selected=false;
	private Context context;

	public Area getArea() {
		return area;
	}
	public void setArea(Area area) {
		this.area = area;
	}
	public boolean getSelected(){
		return selected;
	}
	public AreaItem(Context context) {
		super(context);
	}
	public AreaItem(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.areaitem, this,true);

		tvAreaNum=(TextView)findViewById(R.id.TextViewareanum);
		tvAreaDesc=(TextView)findViewById(R.id.TextViewareadesc);

		buttonEdit=(Button)findViewById(R.id.buttonedit);
		buttonEdit.setOnClickListener(

				new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The view's context must be an Activity for the cast below, and the
						// editor's result comes back under the Setting request code.
						Intent  intent = new Intent();
						intent.setClass(v.getContext(), AreaEditActivity.class);
						intent.putExtra("areanum", tvAreaNum.getText().toString());
						intent.putExtra("areadesc", tvAreaDesc.getText().toString());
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

	public void SetText(Area area){
		// A null area is ignored, so the labels and the stored area keep their previous values.
		if(area==null)
			return;
		this.area= area;
		// Appending "" makes the value a String, so setText shows it as text rather than treating
		// a number as a string resource id.
		tvAreaNum.setText(area.getAreaNum()+"");
		tvAreaDesc.setText(area.getDesc());
	}
}
