/*
 * Lists every stored area as a selectable AreaItem row and lets the user add or delete areas.
 * LoadArea rebuilds both the on-screen rows and the areas list from Area.area.LoadAllArea, keeping
 * the two in the same order. It runs on creation, after a delete, and whenever AreaEditActivity
 * returns under the Setting request code. Adding opens AreaEditActivity with no extras, which that
 * screen treats as a new area, and deleting removes each selected row's area and then reloads.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.controls.AreaItem;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.entities.Area;
import com.talderia.mcframe.MCFacade;

import java.util.ArrayList;
import java.util.List;

public class AreaManageActivity extends Activity{
	private TextView buttonExit;
	private ImageView buttonAdd;
	private ImageView buttonDelete;
	private LinearLayout linearLayout;
	private ScrollView sv;
	/**
	 * Mirrors the children of linearLayout one to one; only LoadArea clears and refills it.
	 */
	private List<AreaItem> areas=new ArrayList<AreaItem>();
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setTitleColor(Color.BLACK);
        setFinishOnTouchOutside(false);
        FDMCTL ctl=(FDMCTL)MCFacade.Instance().GetCTL();
        if(ctl.isSmallScreen()){
        	setContentView(R.layout.activity_area_manage_small_td_8);
        }else{
        	setContentView(R.layout.activity_area_manage_small);
        }
        linearLayout=(LinearLayout)findViewById(R.id.linearlayout1);
        buttonExit=(TextView)findViewById(R.id.textViewexit);
        buttonAdd=(ImageView)findViewById(R.id.buttonaddarea);
        buttonDelete=(ImageView)findViewById(R.id.buttondeletearea);
        sv=(ScrollView)findViewById(R.id.scrollview1);
        //定义“添加”按钮事件
        buttonAdd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.addarea1g));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.addarea1w));
					// No extras are put on the Intent, so the edit screen starts with a null
					// number and saves a new area.
					Intent intent=new Intent();
					intent.setClass(AreaManageActivity.this, AreaEditActivity.class);
					// The Setting request code is what makes onActivityResult reload the list when
					// the edit screen closes.
					AreaManageActivity.this
					.startActivityForResult(intent, ActivityJumpResult.Setting.getValue());
				}
					
				return false;
			}
		});
        //定义“删除”按钮事件
        buttonDelete.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Press shows the pressed image; release restores the normal image and deletes.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.deletearea1g));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.deletearea1w));
					if(areas.size()>0){
						for(int i=0;i<areas.size();i++){
							// The loop only reads areas and never removes from it, so indexes stay
							// valid while each selected area is deleted from storage.
							if(areas.get(i).getSelected()){
								areas.get(i).getArea().DeleteArea();
							}
						}
					}
					// Reloading drops the deleted rows and resets every selection.
					LoadArea();
				}
				return false;
			}
		});
        //定义“退出”按钮事件
        buttonExit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AreaManageActivity.this.finish();
			}
        	
        });
        LoadArea();
    }
	public void LoadArea(){
		// Both the views and the list are cleared first so that repeated calls do not duplicate
		// rows.
		linearLayout.removeAllViews();
		areas.clear();
		Cursor cursor=Area.area.LoadAllArea();
		// The cursor starts before the first row, so moveToNext visits every row; an empty result
		// leaves the screen with no rows.
		while(cursor.moveToNext()){
			
			AreaItem item=new AreaItem(this,null);
			Area area=new Area();
			// Reads the "AreaNum" and "Desc" columns by name into a fresh Area that the row item
			// displays.
			area.setAreaNum(cursor.getInt(cursor.getColumnIndex("AreaNum")));
			area.setDesc(cursor.getString(cursor.getColumnIndex("Desc")));
			item.SetText(area);
			areas.add(item);
			linearLayout.addView(item);

		}
		// Closed once all rows are copied into AreaItem views.
		cursor.close();
	}
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
         //处理返回值  
        switch (ActivityJumpResult.GetActivityJumpResult(requestCode)  ) {  
        // Any return under Setting reloads, whatever the resultCode, so closing the edit screen
        // without saving also refreshes the list.
        case Setting: 
        	LoadArea();
            break;  
        default:  
            break;  
    
        }  
         
    }
	//隐藏状态栏和导航栏
	@Override  
    public void onWindowFocusChanged(boolean hasFocus){  
        super.onWindowFocusChanged(hasFocus);  
        // Hides the status and navigation bars each time the window regains focus, only on API 19
        // (KITKAT) and later.
        if(hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){  
            View decorview = getWindow().getDecorView();  
            decorview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  
                    | View.SYSTEM_UI_FLAG_FULLSCREEN  
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);  
        }  
    }
}
