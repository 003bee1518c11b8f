/*
 * Screen that edits an existing area or creates a new one from a number and a description. The
 * starting values arrive as the Intent extras "areanum" and "areadesc". The number field is not
 * typed into: tapping it opens NumbersActivity for a result under the ParmsSet request code, and
 * onActivityResult writes the returned text back. On save, an unchanged number updates the record,
 * a changed number deletes the old record and saves a new one, and a missing starting number saves
 * a new area.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.entities.Area;
import com.talderia.mcframe.MCFacade;

public class AreaEditActivity extends Activity{
	private EditText etDesc;
	private ImageView buttonok;
	private TextView tvAreaNum;
	/**
	 * Number the screen was opened with; stays null when no "areanum" extra is given, which the
	 * save handler treats as creating a new area.
	 */
	private String areaNum="";
	private String areaDesc="";
	/**
	 * Set when the keypad screen is launched and cleared in onActivityResult, so repeated taps
	 * open at most one keypad until a result comes back.
	 */
	private boolean isActivityOpen=false;
	private TextView tvExit;
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setTitleColor(Color.BLACK);
        setFinishOnTouchOutside(false);
        FDMCTL ctl=(FDMCTL)MCFacade.Instance().GetCTL();
        // Small screens get their own layout; both layouts must define the same view ids used
        // below.
        if(ctl.isSmallScreen()){
        	setContentView(R.layout.activity_area_edit_td_8);
        }else{
        	setContentView(R.layout.activity_area_edit);
        }
        Intent intent=getIntent();
    	// getStringExtra returns null for a missing extra, as when AreaManageActivity's add button
    	// starts this screen with a bare Intent.
    	areaNum=intent.getStringExtra("areanum");
    	areaDesc=intent.getStringExtra("areadesc");
    	buttonok=(ImageView)findViewById(R.id.buttonok);
    	tvAreaNum=(TextView)findViewById(R.id.editTextareanum);
    	etDesc=(EditText)findViewById(R.id.editTextareadesc);
    	tvExit=(TextView)findViewById(R.id.textViewexit);
    	tvAreaNum.setText(areaNum);
    	etDesc.setText(areaDesc);
    	//定义点击输入区域编号输入框事件
    	tvAreaNum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isActivityOpen){
					isActivityOpen=true;
					Intent intent=new Intent();
					intent.setClass(AreaEditActivity.this, NumbersActivity.class);
					String areanum=tvAreaNum.getText().toString();
					// Sends the current number with a "C" appended and names the target field in
					// "temp"; onActivityResult later drops the last character of the returned
					// text.
					intent.putExtra("text",areanum+"C");
					intent.putExtra("temp","tvAreaNum");
					AreaEditActivity.this
					.startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());					
				}
			}
    		
    	});
    	//定义“保存”按钮事件
    	buttonok.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press shows the pressed image; release restores the normal image and then tries
				// to save.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));
					// An empty or blank number, or an empty description, ends the save silently
					// with nothing written.
					if(tvAreaNum.getText().toString().trim().equals("")||
							etDesc.getText().toString().equals(""))return false;
					// The numbers go through Integer.parseInt, so text that is not a valid int
					// throws NumberFormatException here.
					if(areaNum!=null){
						// Same number as on entry: only the description is updated in place.
						if(areaNum.equals(tvAreaNum.getText().toString())){
			        		Area area=new Area();
			        		area.setAreaNum(Integer.parseInt(areaNum));
			        		area.setDesc(etDesc.getText().toString());
			        		area.UpdateArea();
						}
						else{
							// Number changed: the record under the old number is deleted, then the
							// same object takes the new number and is saved, e.g. renaming area 3
							// to 5 deletes 3 and saves 5.
							Area area=new Area();
			        		area.setAreaNum(Integer.parseInt(areaNum));
							area.DeleteArea();
							area.setAreaNum(Integer.parseInt(tvAreaNum.getText().toString()));
			        		area.setDesc(etDesc.getText().toString());
			        		area.SaveArea();
						}
		        		Toast.makeText(getApplicationContext(), "更新完成", Toast.LENGTH_SHORT).show();
	        		
					}else{
						// Opened without a number, so this is a new area.
						Area area=new Area();
						area.setAreaNum(Integer.parseInt(tvAreaNum.getText().toString()));
		        		area.setDesc(etDesc.getText().toString());
		        		area.SaveArea();
		        		Toast.makeText(getApplicationContext(), "保存完成", Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
    	});
    	//定义“退出”按钮事件
    	tvExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AreaEditActivity.this.finish();
			}
    	});
    }
	//处理返回结果
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Only ParmsSet results are handled here; any other code, including one that maps to null,
        // is left alone.
        super.onActivityResult(requestCode, resultCode, data);  
         //处理返回值  
        switch (ActivityJumpResult.GetActivityJumpResult(requestCode)  ) {  
        case ParmsSet:  
            if (data != null) {  
                Bundle bundle = data.getExtras();  
                if (bundle != null) {  
                    String text = bundle.getString("text");
                    // The field changes only when resultCode is 7; e.g. returned text "15C"
                    // becomes "15". Any other result keeps the old number.
                    if(resultCode==7){
	                    tvAreaNum.setText(text.substring(0, text.length() - 1));
                    }
                }
            }
            // Cleared whatever the outcome, so the number field can open the keypad again.
            isActivityOpen=false;
            break;  
        default:  
        	
            break;  
    
        }  
         
    }
	//隐藏状态栏和导航栏
	@Override  
    public void onWindowFocusChanged(boolean hasFocus){  
        super.onWindowFocusChanged(hasFocus);  
        // Hides the status and navigation bars each time the window regains focus; the immersive
        // flags exist only from API 19 (KITKAT) on.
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
	//屏幕触摸事件
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger-down anywhere on this screen sends empty message 0 to the facade's light
        // handler when one exists, before normal touch dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 当手指按下的时候
        	if(MCFacade.Instance().GetLightHandler()!=null)
        		MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
        }

        return super.dispatchTouchEvent(ev);
    }
}
