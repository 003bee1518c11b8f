/*
 * Shows a progress screen for an import, or for a sync when the launching intent's "State" extra
 * is true, and closes it once told the work is done. onCreate registers handlerfinish in
 * APPHandler.handler and starts ThrGetFinished, which posts a tick to handlerUpdateText each
 * second to cycle one to five trailing dots. A message to handlerfinish sets the shared volatile
 * isFinish flag, which ends the ticks. Five seconds later it shows a dialog whose button closes
 * the screen.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.mcframe.MCFacade;

public class InputingActivity extends Activity{
	private TextView tvMessage;
	/**
	 * Written on the UI thread and read by the polling thread; once true it stays true for the
	 * life of the screen.
	 */
	private volatile boolean isFinish = false;
	/**
	 * False for import, true for sync; it picks both the progress text and the closing dialog.
	 */
	private boolean syn = false;
	/**
	 * Any message whose what is not 1 is a completion signal; message 1 is the delayed follow-up
	 * this handler posts to itself.
	 */
	private Handler handlerfinish = new Handler() {
	public void handleMessage(Message msg) {
		// Set at once so the polling thread stops queuing ticks. The dialog follows 5 s later, as
		// message 1, so the screen keeps redrawing and taking input meanwhile.
		isFinish = true;
		if (msg.what != 1) {
			sendEmptyMessageDelayed(1, 5000);
			return;
		}
		// Sync gets a short done message; import asks the user to rescan devices and points to the
		// debug report under device management. Either button finishes the activity.
		if(!syn){
        	AlertDialog alertDialog = new AlertDialog.Builder(
 		 			InputingActivity.this).setTitle("提示")
 		 			.setMessage("导入完成,请重新扫描设备，可在设备管理->调试报告中查看报告")
 		 			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
 		 				@Override
 		 				public void onClick(DialogInterface dialog, int which) {		
 		 					finish();
 		 				}
 		 			}).create();
 		 			alertDialog.show();
        }else{
        	AlertDialog alertDialog = new AlertDialog.Builder(
		 			InputingActivity.this).setTitle("提示")
		 			.setMessage("同步完成")
		 			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
		 				@Override
		 				public void onClick(DialogInterface dialog, int which) {		
		 					finish();
		 				}
		 			}).create();
		 			alertDialog.show();
        }
		};
	};
	
	/**
	 * Dot count for the next tick, kept in 1..5: after 5 it wraps to 1, so ticks show 1, 2, 3, 4,
	 * 5, 1, ... dots.
	 */
	private int count = 1;
	private Handler handlerUpdateText = new Handler() {
	    public void handleMessage(Message msg) {
	        // The finished text shows only if a tick queued before isFinish was set is handled
	        // after it.
	        if (isFinish) {
	        	isFinish = true;
	        	if(syn){
	        		tvMessage.setText("同步完成");
	        	}else{
	        		tvMessage.setText("导入完成");
	        	}
	        } else {
	        	if(syn){
		        	if(count == 1){
		        		tvMessage.setText("同步中.");
		        	}else if(count == 2){
		        		tvMessage.setText("同步中..");
		        	}else if(count == 3){
		        		tvMessage.setText("同步中...");
		        	}else if(count == 4){
		        		tvMessage.setText("同步中....");
		        	}else if(count == 5){
		        		tvMessage.setText("同步中.....");
		        	}
	        	}else{
	        		if(count == 1){
		        		tvMessage.setText("导入中.");
		        	}else if(count == 2){
		        		tvMessage.setText("导入中..");
		        	}else if(count == 3){
		        		tvMessage.setText("导入中...");
		        	}else if(count == 4){
		        		tvMessage.setText("导入中....");
		        	}else if(count == 5){
		        		tvMessage.setText("导入中.....");
		        	}
	        	}
	        	count ++;
	        	if(count > 5){
	        		count = 1;
	        	}
	        }	
	    };
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the window do not close it.
		this.setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_save_message);
		tvMessage = (TextView) findViewById(R.id.textViewmessage);
		syn = getIntent().getBooleanExtra("State", false);
		Thread thd = new ThrGetFinished();
		// Registered before the thread starts; whatever posts to APPHandler.handler reaches this
		// screen's handlerfinish.
		APPHandler.handler = this.handlerfinish;		
		thd.start();			

	}
	/**
	 * Leaving the screen stops the polling thread, drops a pending dialog and unregisters the
	 * completion handler.
	 */
	@Override
	protected void onDestroy() {
		isFinish = true;
		handlerfinish.removeMessages(1);
		if (APPHandler.handler == handlerfinish)
			APPHandler.handler = null;
		super.onDestroy();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On Android 4.4 and later, each regain of focus reapplies immersive full-screen flags,
		// hiding the status and navigation bars again.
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
		// Every finger-down, before normal dispatch, sends message 0 to the handler MCFacade
		// returns from GetLightHandler, when there is one.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
	// Refreshes the progress text once a second until the work is finished
	private class ThrGetFinished extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			// isFinish is volatile, so this loop sees the change set on the UI thread.
			while (!isFinish) {
				handlerUpdateText.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
