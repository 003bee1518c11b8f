/*
 * Shows stored exception events ten per page, filtered by controller (bus) number and address. The
 * filter starts from the address and busno intent extras, where 0 means all, and is replaced when
 * the select image is released. Each load asks eev for a total count to size the NewPage pager and
 * for one page of rows, which ReloadRecords turns into RecordListItem rows. Paging comes back
 * through Refresh, which reuses whatever filter eev last held. A header checkbox copies its state
 * onto every row of the current page.
 */
package com.talderia.fdmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.controls.IRefresh;
import com.talderia.controls.NewPage;
import com.talderia.controls.RecordListItem;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.entities.ExceptionEventsView;
import com.talderia.mcframe.MCFacade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "Registered", "SimpleDateFormat" })
public class RecordListActivity extends Activity implements IRefresh {
	private NewPage newPage;
	private LinearLayout linearlayout;
	// Rows of the page now shown; ReloadRecords rebuilds it and the header checkbox walks it.
	private List<RecordListItem> itemlist = new ArrayList<RecordListItem>();
	private Spinner spAddress,spBusNo;
	private int totalCount;
	private RecordListItem title;
	// Holds the active bus and address filter, shared by the initial load, the select button and
	// Refresh.
	private ExceptionEventsView eev ;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()) {
			setContentView(R.layout.activity_record_list_small_td_8);
		} else {
			setContentView(R.layout.activity_record_list_small);
		}
		newPage = (NewPage)findViewById(R.id.newpage1);
		linearlayout = (LinearLayout)findViewById(R.id.gridView1);
		spBusNo = (Spinner)findViewById(R.id.spinner1);
		spAddress = (Spinner)findViewById(R.id.spinner2);
		// Missing extras default to 0, matching the all entries at index 0 below.
		int address = getIntent().getIntExtra("address", 0);
		int busno = getIntent().getIntExtra("busno", 0); 
	    List<String> busNoList = new ArrayList<String>();  
	    //"所有控制器"为下表0
		busNoList.add("所有控制器");
	    // Entry i holds the text of i, so a spinner index equals the bus number, and the same
	    // holds for addresses.
	    for(int i = 1; i <= MCFacade.Instance().GetBusAmount(); i++){
	    	busNoList.add(String.valueOf(i));
	    }
	    List<String> addressList = new ArrayList<String>();
	    addressList.add("所有地址");
	    // Addresses are offered only up to 200.
	    for(int i = 1; i <= 200; i++){
	    	addressList.add(String.valueOf(i));
	    }
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
				android.R.layout.simple_spinner_item, busNoList);  
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		spBusNo.setPrompt("请选择控制器");
		spBusNo.setAdapter(adapter);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,  
				android.R.layout.simple_spinner_item, addressList);  
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		spAddress.setPrompt("请选择地址");
		// 将adapter添加到spinner中  
		spAddress.setAdapter(adapter1);
		// Preselects only when both extras are set. This relies on index equalling value, so
		// address must be 1 to 200 and busno at most GetBusAmount.
		if(address!=0&&busno!=0){
			spAddress.setSelection(address);
			spBusNo.setSelection(busno);
		}
		title = (RecordListItem)this.findViewById(R.id.recordlisttitle);
		String[] titStrings = new String[]{"控制器","地址","功能描述","安装位置","异常类型","异常内容","发生时间"};
		title.setTextViewTextAll(titStrings);
		// Toggling the header applies the same state to every row on the current page; rows of
		// other pages are not kept.
		title.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(itemlist.size()>0){
					for(int i = 0; i < itemlist.size(); i++){
						itemlist.get(i).getCheckBox().setChecked(isChecked);
					}
				}
			}
		});
		eev = new ExceptionEventsView();
		ImageView buttonselect = (ImageView)findViewById(R.id.buttonselect);
		buttonselect.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Cursor cursor;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(RecordListActivity.this.getResources().getDrawable(R.drawable.ok1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){			
					((ImageView)v).setImageDrawable(RecordListActivity.this.getResources().getDrawable(R.drawable.ok1w));
					// Reference equality holds because the selected item is the same interned
					// literal added to the list above, and String.toString returns the string
					// itself.
					if(spAddress.getSelectedItem().toString() == "所有地址"){
						eev.setAddress(0);
					}else{
						eev.setAddress(Integer.parseInt(spAddress.getSelectedItem().toString()));
					}
					if (spBusNo.getSelectedItem().toString() == "所有控制器"){
						eev.setBusNo(0);
					}else{
						eev.setBusNo(Integer.parseInt(spBusNo.getSelectedItem().toString()));
					}
					// The count comes first so the pager is reset to the new total; page one
					// (offset 0, at most 10 rows) is loaded next.
					totalCount = eev.GetCount();
					newPage.NewPageSetup(totalCount);
					cursor = eev.GetData(0, 10);
					ReloadRecords(cursor);
				}
				return false;
			}
		});
		TextView buttonexit = (TextView)findViewById(R.id.textViewexit);
		buttonexit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		// The initial load uses the extras directly, even when the spinners were not preselected.
		eev.setAddress(address);
		eev.setBusNo(busno);
		Cursor cursor = eev.GetData(0, 10);
		totalCount = eev.GetCount();
		newPage.NewPageSetup(totalCount);
		ReloadRecords(cursor);
	}
	@Override
	public void Refresh(int pagenow, int pagetotal) {
		// Pages are 1-based: page 3 asks for at most 10 rows from offset 20. Spinner changes not
		// yet confirmed with select have no effect here.
		Cursor cursor = eev.GetData((pagenow - 1)*10, 10);
		ReloadRecords(cursor);
		return;
	}
	// Consumes and closes the cursor, so callers must not use it afterwards.
	private void ReloadRecords(Cursor cursor) {
		// Clearing both the views and itemlist keeps the header checkbox limited to the rows
		// shown.
		linearlayout.removeAllViews();
		itemlist.clear();
		while(cursor.moveToNext()){
    		String[] value;
    		int busno = cursor.getInt(cursor.getColumnIndex("BusNo"));
    		int address = cursor.getInt(cursor.getColumnIndex("UIPosition"));
    		// UIPosition takes precedence; the Address column is used only when UIPosition is 0.
    		if(address == 0)address = cursor.getInt(cursor.getColumnIndex("Address"));
    		//判断描述是否存在
    		int typeid = cursor.getInt(cursor.getColumnIndex("TypeID"));
    		String fundesc = "";
    		if(typeid != 0){
    			// Only the low 4 bits of the type pick the description key: type 0x23 reads
    			// attribute m3.
    			fundesc = MCFacade.Instance().GetSysCfgAttr("m"+(typeid&0x000F),"desc");
    		}
    		// Type 100 would otherwise look up m4 (100 & 0xF = 4); the controller label replaces
    		// that result.
    		if(typeid == 100){
    			fundesc = "控制器";
    		}
    		// Group and device descriptions are joined with no separator.
    		String position = cursor.getString(cursor.getColumnIndex("GroupDesc")) + cursor.getString(cursor.getColumnIndex("DeviceDesc"));
    		String exceptionType = cursor.getString(cursor.getColumnIndex("ExceptionType"));
    		String exceptionContent = cursor.getString(cursor.getColumnIndex("ExceptionContent"));
    		String happenedTime = cursor.getString(cursor.getColumnIndex("HappenedTime"));
    		// When both position columns give 0 the address cell is left blank; otherwise both
    		// branches build and add the same kind of row.
    		if(address == 0){
        		value = new String[]{String.valueOf(busno),"",
    					fundesc,
    					position
    					,exceptionType
    					,exceptionContent, happenedTime};
        		RecordListItem rli = new RecordListItem(this,null);
        		rli.setTextViewTextAll(value);
        		linearlayout.addView(rli);
        		itemlist.add(rli);
    		}else{
	    		value = new String[]{String.valueOf(busno),String.valueOf(address),
						fundesc
						,position
						,exceptionType
						,exceptionContent, happenedTime};
	    		RecordListItem rli = new RecordListItem(this,null);
	    		rli.setTextViewTextAll(value);
	    		linearlayout.addView(rli);
	    		itemlist.add(rli);
    		}
    	}
		cursor.close();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		    // Reapplied on every focus gain so the bars are hidden again when the window returns
		    // to the front.
		    if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		       getWindow()
		          .getDecorView()
		          .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		          | View.SYSTEM_UI_FLAG_FULLSCREEN
		          | View.SYSTEM_UI_FLAG_IMMERSIVE);
		    }
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every finger-down in the window signals the light handler when one exists, then dispatch
		// continues.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(MCFacade.Instance().GetLightHandler() != null)MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}

}
