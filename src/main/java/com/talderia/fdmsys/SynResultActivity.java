/*
 * Shows three counts and a list area that three image buttons refill. On press, a button swaps to
 * its pressed image. On release, it restores the normal image, clears the LinearLayout ll and adds
 * one green line per item. The items are getNSyn rows from UIPositions, getNSyn rows from
 * Positions with group and device text, or every pooled device node whose typeMatch is false. The
 * exit text finishes the activity, and each touch-down anywhere pings the facade's light handler.
 */
package com.talderia.fdmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.Positions;
import com.talderia.fdm.entities.UIPositions;
import com.talderia.mcframe.MCFacade;

import java.util.Iterator;
import java.util.Map;

public class SynResultActivity extends Activity {
	private TextView tvExit;
	private TextView tvAndroidNum,tvUdiskNum,tvSynNum;
	private ImageView buttonhnm,buttonnMatch,buttonmnh,buttonhm;
	private LinearLayout ll;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		this.setTitleColor(Color.BLACK);
		if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()==true){
			setContentView(R.layout.activity_synresult_td_8);//小屏
		}else {
			setContentView(R.layout.activity_synresult);
		}
		tvExit = (TextView) findViewById(R.id.textViewexit);
		tvAndroidNum = (TextView) findViewById(R.id.textviewandroidnum);
		tvSynNum = (TextView)findViewById(R.id.textviewsynnum);
		tvUdiskNum = (TextView) findViewById(R.id.textviewudisknum);
		ll = (LinearLayout) findViewById(R.id.linearlayout1);
		// tvAndroidNum shows UIPositions.p.NSynCount, tvUdiskNum shows Positions.p.NSynCount and
		// tvSynNum shows Positions.p.SynCount. Each is read once, at creation.
		tvAndroidNum.setText(UIPositions.p.NSynCount()+"");
		tvUdiskNum.setText(Positions.p.NSynCount()+"");
		tvSynNum.setText(Positions.p.SynCount()+"");
		buttonhnm = (ImageView)findViewById(R.id.buttonhnm);
		buttonhm = (ImageView)findViewById(R.id.buttonhm);
		buttonmnh = (ImageView)findViewById(R.id.buttonmnh);
		buttonnMatch = (ImageView)findViewById(R.id.buttonnmatch);
		//关闭按钮
		tvExit.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		/**
		 * 安卓有未匹配U盘无
		 */
		buttonhnm.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.hnm1g));	
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.hnm1w));
					// Clearing first means each release replaces the list instead of appending to
					// another button's output.
					ll.removeAllViews();
					Cursor cursor = UIPositions.p.getNSyn();
					while (cursor.moveToNext()){
						TextView t = new TextView(SynResultActivity.this);
						t.setTextColor(Color.argb(255, 22, 127, 59));
						t.setTextSize(25);
						// Only the MacAddr column is shown, read as an int.
						t.setText(cursor.getInt(cursor
								.getColumnIndex("MacAddr")) + "");
						ll.addView(t);
					};
					// Closed only after the loop has read every row.
					cursor.close();
				}return false;
			}
		});
		/**
		 * U盘有未匹配安卓无
		 */
		buttonmnh.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.mnh1g));	
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.mnh1w));
					ll.removeAllViews();
					Cursor cursor = Positions.p.getNSyn();
					while (cursor.moveToNext()){
						TextView t = new TextView(SynResultActivity.this);
						t.setTextColor(Color.argb(255, 22, 127, 59));
						t.setTextSize(25);
						// Each line reads MacAddr:GroupDesc-DeviceDesc. For example, MacAddr 12
						// with descriptions A and B gives "12:A-B".
						t.setText(cursor.getInt(cursor
								.getColumnIndex("MacAddr")) + ":" + cursor.getString(cursor
								.getColumnIndex("GroupDesc")) + "-" + cursor.getString(cursor
								.getColumnIndex("DeviceDesc")));
						ll.addView(t);
					}
					cursor.close();
				}return false;
			}
		});
		/**
		 * 类型不匹配
		 */
		buttonnMatch.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.nmatch1g));	
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.nmatch1w));
					ll.removeAllViews();
				    // Walks device indexes 0 to GetDevPoolNum()-1 and casts each device to
				    // LoopCard, so every pooled device must be a LoopCard.
				    for(int i=0;i<MCFacade.Instance().GetDevPoolNum();i++){
				    	LoopCard dev = ((LoopCard)MCFacade.Instance().GetDevByList(i));
							Map<Integer,DeviceNode> dns = dev.getDeviceNodes();
					        // The iterator and current entry are activity fields and are reset on
					        // each release.
					        it = dns.entrySet().iterator();				        
					        	while (it.hasNext()) {
					          	    entry = (Map.Entry)it.next();
					    		    DeviceNode deviceNode = entry.getValue();
					    		    // Only nodes whose typeMatch flag is false are listed.
					    		    if(deviceNode.typeMatch == false ){
					    		    	TextView t = new TextView(SynResultActivity.this);
											t.setTextColor(Color.argb(255, 22, 127, 59));
											t.setTextSize(25);
											t.setText(
													 deviceNode.getMacAddr()+ ":" + deviceNode.getGroupDesc()+ "-" + deviceNode.getDeviceDesc());
											ll.addView(t);	
					    		    }
					        	}
				    }
				}return false;
			}
		});
	}
	/**
	 * Shared by the type-mismatch listener's loop.
	 */
	private Map.Entry<Integer,DeviceNode> entry;
	private Iterator<Map.Entry<Integer, DeviceNode>> it;
	@SuppressLint("NewApi")
	@Override
	  public void onWindowFocusChanged(boolean hasFocus) {
	      super.onWindowFocusChanged(hasFocus);
	      // Immersive flags are reapplied on each focus gain, and only on API 19 and later.
	      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	          if(hasFocus){
	        	  getWindow().getDecorView().setSystemUiVisibility(
	        			  		 View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
	        			  		 |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
	        			  		 |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
	        			  		 |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide nav bar  
	        			  		 |View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar  
	        			  		 |View.SYSTEM_UI_FLAG_IMMERSIVE);
		          
	          }
	      }
	  }
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch-down signals the facade's light handler, if one is set, before normal
		// dispatch continues.
		if (ev.getAction()== MotionEvent.ACTION_DOWN) {
			if(MCFacade.Instance().GetLightHandler() != null){
		   MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);    
				}
		}
		return super.dispatchTouchEvent(ev);
	}
}
