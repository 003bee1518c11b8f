/*
 * A row with one toggle button for a loop card's complement-code setting. SetLoopcard must run
 * first to record the card number the click handler uses; SetButtonText sets the label from a
 * value of 0 or 1.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;

public class ComplementCodeItem extends LinearLayout {
	private int LoopcardNo;
	private TextView tvLoopCard;
	private Button buttonon;

	public ComplementCodeItem(Context context) {
		super(context);
	}

	public ComplementCodeItem(final Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.complementcodeitem, this,true);
		tvLoopCard=(TextView)findViewById(R.id.TextViewloopcard);
		buttonon=(Button)findViewById(R.id.buttoncomplementcodeon);
		buttonon.setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The current label decides the action: when it reads "开启" the label
						// becomes "关闭" and SetComplementCodeOff(true) is sent, otherwise the
						// reverse, so label and device call alternate on each click.
						if(buttonon.getText().toString().equals("开启")){
							buttonon.setText("关闭");
							((LoopCard)MCFacade.Instance().GetDevice(LoopcardNo, LoopcardNo)).SetComplementCodeOff(true);
						}
						else{
							buttonon.setText("开启");
							((LoopCard)MCFacade.Instance().GetDevice(LoopcardNo, LoopcardNo)).SetComplementCodeOn(true);
						}
					}

				}
				);
	}
	public void SetLoopcard(int loopcardno){
		this.LoopcardNo=loopcardno;
		tvLoopCard.setText("回路卡"+loopcardno+"当前状态：");
	}
	public void SetButtonText(int value){
		// Values other than 0 or 1 leave the label unchanged.
		if(value==0)buttonon.setText("关闭");
		else if(value==1)buttonon.setText("开启");
	}
}
