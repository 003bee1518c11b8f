/*
 * Keeps the user on an unlock-code prompt. The OK image recomputes the expected code from the
 * first 8 characters of the configured guid and MainActivity.date formatted as yyyyMMdd, and
 * closes the screen only when the typed text matches. The only other way out is holding the exit
 * label for more than 15 seconds. Every finger-down also pings the light handler, and focus gain
 * hides the system bars again.
 */
package com.talderia.fdmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.CRC;

import java.text.SimpleDateFormat;

@SuppressLint("Registered")
public class PemissionTimeUpActivity extends Activity {
	/**
	 * Touch-down time of the exit label, kept across events so the matching release can measure
	 * how long it was held.
	 */
	private long pressdown = 0;
	private long pressup = 0;
	private EditText etPwd;
	private ImageView buttonok;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the window, if it is shown as a dialog, must not dismiss it.
		setFinishOnTouchOutside(false);
		setTitleColor(Color.BLACK);
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()) {
			setContentView(R.layout.activity_pemission_timeup_td_8);
		} else {
			setContentView(R.layout.activity_pemission_timeup_td_8);
		}
		TextView tvExit = (TextView) findViewById(R.id.textViewexit);
		buttonok = (ImageView) findViewById(R.id.buttonlogin);
		etPwd = (EditText) findViewById(R.id.editTextpassword);
		tvExit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					pressdown = System.currentTimeMillis();
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					pressup = System.currentTimeMillis();
					// The hold must exceed 15000 ms; a shorter press does nothing.
					if(pressup - pressdown > 15000){
						finish();
					}
				}
				return false;
			}
		});	
		
		buttonok.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(PemissionTimeUpActivity.this.getResources().getDrawable(R.drawable.ok1g));
				}else if(event.getAction() == MotionEvent.ACTION_UP){			
					((ImageView)v).setImageDrawable(PemissionTimeUpActivity.this.getResources().getDrawable(R.drawable.ok1w));
					// Throws if the stored guid is shorter than 8 characters, and Key later needs
					// these characters to be hex digits.
					String guid = MCFacade.Instance().GetSysCfgAttr("guid", "value").substring(0, 8);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");   
					// This ties the code to one calendar day: the same guid yields a different
					// code on another date.
					String date = sdf.format(MainActivity.date);
					// Both halves use the same 16 characters in opposite order, guid first and
					// then date first. The comparison is exact, so the code must be typed in the
					// lowercase hex that Integer.toHexString produces.
					String pwd = Key(guid+date)+Key(date+guid);
					if(pwd.equals(etPwd.getText().toString())){
						finish();
					}else{
						AlertDialog alertDialog = new AlertDialog.Builder(PemissionTimeUpActivity.this)
						.setTitle("提示")
						.setMessage("授权码错误！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
						alertDialog.show();
					}
				}
				return false;
			}
		});
	}	
	/**
	 * Parses the first 16 characters of key as 8 hex byte pairs, e.g. "1a2b..." gives bs[0]=0x1A
	 * and bs[1]=0x2B; non-hex text throws NumberFormatException.
	 */
	private static String Key(final String key){
		byte[] bs = new byte[10];
		for(int i = 0; i < 8; i++){
			bs[i] = (byte)Integer.parseInt(key.substring(i*2+0, i*2+2),16);	
		}
		// Only the first 8 bytes are passed in; bytes 8 and 9 start at zero and are read back as
		// the result.
		CRC.ModbusCRC16AndAdd(bs,bs.length - 2);
		// Each byte becomes unpadded hex, so the result is 2 to 4 characters: bytes 0x0A and 0x3F
		// give "a"+"3f" = "a3f".
		return Integer.toHexString((short)(bs[8]&0x00FF))+Integer.toHexString((short)(bs[9]&0x00FF));
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		    if (hasFocus && Build.VERSION.SDK_INT >= 19) {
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
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			// Every finger-down in the window signals the light handler when one exists, before
			// normal dispatch.
			if(MCFacade.Instance().GetLightHandler() != null)MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
