/*
 * Lists the stored linkage rules as checkable rows and lets the user add, delete, enable, disable
 * and test the selected ones, or open area management. LoadLinkage rebuilds both the linkages list
 * and the on-screen rows from the database, so index i in the list is the i-th row. Each change
 * updates the stored rule, mirrors it onto the device node at the rule's bus and address, sets
 * edit and reloads. On exit, edit decides the result code: 2 after any change, 3 otherwise.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.controls.LinkageItem;
import com.talderia.controls.LinkageTitle;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.Linkage;
import com.talderia.mcframe.MCFacade;

import java.util.ArrayList;
import java.util.List;

/*
 * 联动编辑
 */
public class LinkageActivity extends Activity {

	private ImageView buttonAddRule;//添加按钮
	private ImageView buttonDeleteRule;//删除按钮
	private ImageView buttonEnableRule;//启用按钮
	private ImageView buttonDisableRule;//禁用按钮
	private ImageView buttonTestRule;//测试按钮
	private TextView buttonExit;//退出按钮
	private ImageView buttonAreaManage;//区域管理	
	private LinkageTitle lt;

	private LinearLayout linearLayout;
	/**
	 * Rows in display order; refilled only by LoadLinkage, together with linearLayout.
	 */
	private List<LinkageItem> linkages = new ArrayList<LinkageItem>();
	
	/**
	 * Set by delete, enable, disable and by a return from the add screen; never cleared, so one
	 * change makes exit report 2.
	 */
	private boolean edit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);
		setTitleColor(Color.BLACK);
		// The small-screen check picks one of two layouts; both must provide every view ID looked
		// up below.
		if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen())
			setContentView(R.layout.activity_linkage_small_td_8);
		else
			setContentView(R.layout.activity_linkage_small);	
		buttonAddRule = (ImageView) findViewById(R.id.buttonaddrule);
		buttonDeleteRule = (ImageView) findViewById(R.id.buttondeleterule);
		buttonEnableRule = (ImageView) findViewById(R.id.buttonenablerule);
		buttonDisableRule = (ImageView) findViewById(R.id.buttondisablerule);
		buttonTestRule = (ImageView) findViewById(R.id.buttontestrule);
		buttonExit = (TextView) findViewById(R.id.textViewexit);	
		buttonAreaManage = (ImageView) findViewById(R.id.buttonareamanage);
		lt = (LinkageTitle) findViewById(R.id.linkagetitle);
		linearLayout = (LinearLayout) findViewById(R.id.linearlayout1);
		// The header checkbox copies its state to every row's checkbox; with no rows it does
		// nothing.
		lt.getCheckBox().setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
				if(linkages.size() > 0){
					for(int i = 0;i < linkages.size();i ++){
						linkages.get(i).getCheckBox().setChecked(isChecked);
					}
				}
			}
		});
		// Each image button swaps to its pressed drawable on finger-down and back on finger-up,
		// and acts only on finger-up; returning false leaves the event to the view's normal
		// handling.
		buttonAddRule.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.addrule1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.addrule1w));
					Intent intent = new Intent();
					intent.setClass(LinkageActivity.this, LinkageEditActivity.class);
					// The request code maps back to Setting in onActivityResult, which reloads the
					// list.
					startActivityForResult(intent,ActivityJumpResult.Setting.getValue());
				}
				return false;
			}});
		buttonDeleteRule.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.deleterule1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.deleterule1w));
					if(linkages.size() > 0){
						// For each selected row the stored rule is deleted first; then the device
						// node on that bus whose address matches the rule loses its linkage
						// object. GetDevice is passed the bus number for both arguments.
						for(int i = 0;i < linkages.size();i ++){
							if(linkages.get(i).getSelected()){
								linkages.get(i).getLinkage().DeleteLinkage();
								// Any exception while reaching the device, such as the result not
								// being a LoopCard, is swallowed, so the stored change stands even
								// if the node is not updated.
								try{
									LoopCard lp = (LoopCard)MCFacade.Instance().GetDevice(linkages.get(i).GetBusNo(), linkages.get(i).GetBusNo());
									// The rule's node is the one on that bus with the rule's address.
									for (DeviceNode dn : lp.getDeviceNodes().values())
										if (dn.getAddress() == linkages.get(i).GetAddress())
											dn.setLinkage(null);
								}catch(Exception e){									
								}
							}
						}	
					}
					// Reloading rebuilds every row from the database, so deleted rules disappear
					// and selections made on the old rows are not carried over.
					edit = true;
					LoadLinkage();
				}
				return false;
			}});
		buttonEnableRule.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.enablerule1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.enablerule1w));
					if(linkages.size() > 0){
						for(int i = 0;i < linkages.size();i ++){
							if(linkages.get(i).getSelected()){
								// State 1 is written to the stored record and then copied to the
								// linkage held by the matching node; a node without a linkage
								// throws, which the catch below ignores.
								linkages.get(i).getLinkage().setState(1);
								linkages.get(i).getLinkage().UpdateLinkage();
								try{
									LoopCard lp = (LoopCard)MCFacade.Instance().GetDevice(linkages.get(i).GetBusNo(), linkages.get(i).GetBusNo());
									for (DeviceNode dn : lp.getDeviceNodes().values())
										if (dn.getAddress() == linkages.get(i).GetAddress())
											dn.getLinkage().setState(1);
								}catch(Exception e){									
								}
							}
						}	
					}
					edit = true;
					LoadLinkage();

				}
				return false;
			}});
		buttonDisableRule.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.disablerule1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.disablerule1w));
					if(linkages.size() > 0){
						for(int i = 0;i < linkages.size();i ++){
							if(linkages.get(i).getSelected()){
								// Same as enabling, with state 0.
								linkages.get(i).getLinkage().setState(0);
								linkages.get(i).getLinkage().UpdateLinkage();
								try{
									LoopCard lp = (LoopCard)MCFacade.Instance().GetDevice(linkages.get(i).GetBusNo(), linkages.get(i).GetBusNo());
									for (DeviceNode dn : lp.getDeviceNodes().values())
										if (dn.getAddress() == linkages.get(i).GetAddress())
											dn.getLinkage().setState(0);
								}catch(Exception e){									
								}
							}
						}	
					}
					edit = true;
					LoadLinkage();
				}
				return false;
			}});
		buttonTestRule.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.testrule1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.testrule1w));
					// With no rows nothing happens; otherwise the test screen opens even if no
					// selected row is enabled, with count 0.
					if(linkages.size() > 0){
						int count = 0;
						Intent intent = new Intent();
						intent.setClass(LinkageActivity.this, SendMessageActivity.class);
						for(int i = 0;i < linkages.size();i ++){
							if(linkages.get(i).getSelected()){
								// Only selected rows whose state text is 启用 are sent. Their ids go
								// in extras id0, id1, ... in row order; for example, selecting
								// rows 1, 2 and 4 with row 2 disabled gives id0 = row 1, id1 = row
								// 4 and count 2.
								if(linkages.get(i).GetState().equals("启用")){
									intent.putExtra("id"+count, linkages.get(i).getLinkage().getId());
									count ++;
								}
							}
						}
						intent.putExtra("message", "测试中......");
						intent.putExtra("count", count);
						startActivity(intent);
					}
				}
				return false;
			}});
		buttonAreaManage.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.areamanage1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.areamanage1w));
					Intent intent = new Intent();
					intent.setClass(LinkageActivity.this, AreaManageActivity.class);
					startActivity(intent);
				}
				return false;
			}});

		buttonExit.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// Result 2 when any change was made on this screen, 3 otherwise; the intent
				// carries no extras.
				if(edit){
					Intent intent = new Intent();
					setResult(2, intent);
				}else{
					Intent intent = new Intent();
					setResult(3, intent);
				}
				finish();
			}});
		LoadLinkage();
	}
	

	/**
	 * Clears the rows and the list first so repeated calls do not duplicate entries, then makes
	 * one Linkage and one LinkageItem per cursor row, copying the ID, BusNo, AreaNum, Address,
	 * Rules1-3, Position and State columns. An empty table leaves the screen empty.
	 */
	public void LoadLinkage(){
		linearLayout.removeAllViews();
		linkages.clear();
		Cursor cursor = Linkage.lin.LoadAllLinkage();		
	    while (cursor.moveToNext()) { 
	    	 LinkageItem linkageitem = new LinkageItem(LinkageActivity.this, null);
	    	 Linkage linkage = new Linkage();    
	    	 linkage.setId(cursor.getInt(cursor.getColumnIndex("ID")));
	    	 linkage.setBusNo(cursor.getInt(cursor.getColumnIndex("BusNo")));
	    	 linkage.setAreaNum(cursor.getInt(cursor.getColumnIndex("AreaNum")));
	    	 linkage.setAddress(cursor.getInt(cursor.getColumnIndex("Address")));
	    	 linkage.setRules1(cursor.getString(cursor.getColumnIndex("Rules1")));
	    	 linkage.setRules2(cursor.getString(cursor.getColumnIndex("Rules2")));
	    	 linkage.setRules3(cursor.getString(cursor.getColumnIndex("Rules3")));
	    	 linkage.setInstallPosition(cursor.getString(cursor.getColumnIndex("Position")));
	    	 linkage.setState(cursor.getInt(cursor.getColumnIndex("State")));
	    	 linkageitem.SetText(linkage);
	         linkages.add(linkageitem);
	         linearLayout.addView(linkageitem);
	    }		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is checked, so returning from the add screen reloads the list and
		// marks edit whatever the result code was.
		ActivityJumpResult resultcode = ActivityJumpResult.GetActivityJumpResult(requestCode);
		switch (resultcode) {
		case Setting:
			edit = true;
			LoadLinkage();
		   	break;
		default:
		    break;
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Same immersive full-screen flags as in InputingActivity, reapplied whenever the window
		// regains focus.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if(hasFocus){
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                                                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                                                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                                                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		                                                |View.SYSTEM_UI_FLAG_FULLSCREEN
		                                                |View.SYSTEM_UI_FLAG_IMMERSIVE);	
			}			
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {		
		// Each finger-down pings the handler from MCFacade's GetLightHandler with message 0, if it
		// exists, and then dispatches as usual.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
