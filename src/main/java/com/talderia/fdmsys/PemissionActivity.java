/*
 * Lets the operator choose a licence term and records when it ends. On release of the OK image it
 * computes an end time from MainActivity.date plus the chosen number of months and writes it as
 * text to pemissionTime.txt at the external storage root. It then sets haskey=Y in the system
 * configuration and saves it to FDMSys.xml. Choosing the permanent option writes an empty file
 * instead of a time. Every finger-down in the window also signals the facade's light handler, and
 * regaining focus hides the system bars again.
 */
package com.talderia.fdmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.mcframe.MCFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "Registered" })
public class PemissionActivity extends Activity {
	// Term choices; every label except the permanent one starts with its month count, which the OK
	// handler parses back out.
	private Spinner spPemission;
	private ImageView buttonok;
	private TextView tvExit;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()) {
			setContentView(R.layout.activity_pemission_td_8);
		} else {
			setContentView(R.layout.activity_pemission_td_8);
		}
		spPemission = (Spinner) findViewById(R.id.spinner1);
		buttonok = (ImageView) findViewById(R.id.buttonlogin);
		tvExit = (TextView)findViewById(R.id.textViewexit);
	    // The OK handler reads the digits before the month character, so any new entry must keep
	    // that prefix form or be the permanent label.
	    List<String> busNoList = new ArrayList<String>();  
	    busNoList.add("1个月");
	    busNoList.add("2个月");
	    busNoList.add("3个月");
	    busNoList.add("6个月");
	    busNoList.add("12个月");
	    busNoList.add("永久");
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
	            android.R.layout.simple_spinner_item, busNoList);  
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		spPemission.setPrompt("请选择期限");
	    // 将adapter添加到spinner中  
		spPemission.setAdapter(adapter);
		tvExit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				finish();			
			}
		});
		buttonok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(PemissionActivity.this.getResources().getDrawable(R.drawable.ok1w));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// Stays empty for the permanent choice, so the file ends up with zero bytes.
					String pwd = "";
					((ImageView)v).setImageDrawable(PemissionActivity.this.getResources().getDrawable(R.drawable.ok1g));	
					String rootpathString = android.os.Environment.getExternalStorageDirectory().getPath();
			  	    String path = rootpathString + "/pemissionTime.txt"; 
				    File txt = new File(path);  
				    try {
						if(!txt.exists()){  
						    txt.createNewFile();  
						}
						// Opening without append truncates any earlier value, so the file holds
						// only the latest choice.
						FileOutputStream fout = new FileOutputStream(path);
			    		if(spPemission.getSelectedItem().toString().equals("永久")){
			    			pwd = "";
			    		}else{
				    		// Day, hour, minute and second come from the current clock; only year
				    		// and month come from MainActivity.date, whose year is stored as an
				    		// offset from 1900.
				    		Calendar c = Calendar.getInstance(); 
				    		System.out.println(""+(MainActivity.date.getYear()+1900));
				    		c.set(Calendar.YEAR, (MainActivity.date.getYear()+1900));
				    		String period = spPemission.getSelectedItem().toString();
				    		// The count is the text before the first month character, e.g. 12 from
				    		// the twelve-month label. The lenient Calendar carries overflow into
				    		// the year: month index 10 plus 3 gives 13, which becomes February of
				    		// the next year.
				    		c.set(Calendar.MONTH, (MainActivity.date.getMonth()+Integer.parseInt(period.substring(0,period.indexOf("个")))));
				    		pwd  = dateFormat.format(c.getTime()); 
			    		}
			    		byte [] bs = pwd.getBytes();
			    		fout.write(bs);//向外部文件写入数据
			    		fout.close();
			    		// The flag is set before SaveSysCfg so the saved file contains it. The
			    		// config changes only after the write succeeds, and any exception skips it
			    		// without notice.
			    		MCFacade.Instance().SetSysCfgAttr("haskey", "Y");
			    		MCFacade.Instance().SaveSysCfg("FDMSys.xml");
			    		MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
					} catch (Exception e) {
					}  	    
				}
				return false;
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
		    if (hasFocus && Build.VERSION.SDK_INT >= 19) {
		       // Reapplied on every focus gain so the bars are hidden again once the window is
		       // back in front; these immersive flags need API 19.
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
		// Runs for every finger-down anywhere in the window before any child view sees it; normal
		// dispatch then continues.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(MCFacade.Instance().GetLightHandler() != null)MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
