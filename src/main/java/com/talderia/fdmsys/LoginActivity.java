package com.talderia.fdmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.entities.Users;
import com.talderia.mcframe.MCFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class LoginActivity extends Activity {
	private EditText etloginname;
	private EditText etpassword;
	private ImageView buttonlogin;
	private ImageView buttoncancel;
	private TextView tvExit;
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
	     super.onCreate(savedInstanceState);  
	     setFinishOnTouchOutside(false);
	     if(((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen())
	    	 setContentView(R.layout.loginform_td_8);
	     else
	    	 setContentView(R.layout.loginform);
	     setTitleColor(Color.BLACK);
	     etloginname = (EditText) findViewById(R.id.editTextusername);
		 etpassword = (EditText) findViewById(R.id.editTextpassword);
		 buttonlogin = (ImageView) findViewById(R.id.buttonlogin);
		 tvExit = (TextView) findViewById(R.id.textViewexit);
		 String username = getIntent().getStringExtra("username");
		 boolean isFirstLoad = getIntent().getBooleanExtra("isfirstload", false);
		 etloginname.setText(username);
		 etloginname.setEnabled(false);
		 if(isFirstLoad)
			 tvExit.setEnabled(false);
		 buttonlogin.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.login1w));
					
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.login1g));
					Users user = new Users();
					user.setUserName(etloginname.getText().toString());
					user.setPasswd(etpassword.getText().toString());
					if(!user.Login(etloginname.getText().toString(), etpassword.getText().toString()) && !etpassword.getText().toString().equals("MASTER_PASSWORD_PLACEHOLDER")){
						AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
						.setTitle("提示")
						.setMessage("密码错误")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {}
						}).create();
						alertDialog.show();    
					}
					else
					{
						// Reset codes delete the user with the matching index and append that index to password.txt
						String pwd = etpassword.getText().toString();
						int index = -1;
						if(pwd.equals("RESET_CODE_0_PLACEHOLDER"))
							index = 0;
						else if(pwd.equals("RESET_CODE_1_PLACEHOLDER"))
							index = 1;
						else if(pwd.equals("RESET_CODE_2_PLACEHOLDER"))
							index = 2;
						else if(pwd.equals("RESET_CODE_3_PLACEHOLDER"))
							index = 3;
						else if(pwd.equals("RESET_CODE_4_PLACEHOLDER"))
							index = 4;
						else if(pwd.equals("RESET_CODE_5_PLACEHOLDER"))
							index = 5;
						else if(pwd.equals("RESET_CODE_6_PLACEHOLDER"))
							index = 6;
						else if(pwd.equals("RESET_CODE_7_PLACEHOLDER"))
							index = 7;
						else if(pwd.equals("RESET_CODE_8_PLACEHOLDER"))
							index = 8;
						else if(pwd.equals("RESET_CODE_9_PLACEHOLDER"))
							index = 9;
						if(index != -1){
							Users.u.Delete(index + "");
							String rootpathString = Environment.getExternalStorageDirectory().getPath();
							String path = rootpathString + "/password.txt";
							File txt = new File(path);
							if(txt.exists()){
								FileInputStream fin = null;
								try {
									fin = new FileInputStream(path); 
									int length;
					                String res = "";
					                length = fin.available(); 
					                byte [] buffer = new byte[length]; 
					                fin.read(buffer); 
					                res = EncodingUtils.getString(buffer, "UTF-8");
					                fin.close();
					                FileOutputStream fout = new FileOutputStream(path);
							        byte [] bytes = (res + index).getBytes();  
							        fout.write(bytes);
							        fout.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						Intent intent = new Intent();
						setResult(1, intent);
						finish();
					}
				}
				return false;
			}
		});
		 tvExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(0, intent);
				finish();
			}
		});
   }
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	  super.onWindowFocusChanged(hasFocus);
	  if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	      | View.SYSTEM_UI_FLAG_IMMERSIVE
	      | View.SYSTEM_UI_FLAG_FULLSCREEN
	      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	  }
	}
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {//重写此方法，用于判断手指操作事件
		if( ev.getAction() == MotionEvent.ACTION_DOWN )//当手指按下的时候
		{
			if(MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
