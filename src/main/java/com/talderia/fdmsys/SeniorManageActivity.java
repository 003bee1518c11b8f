/*
 * Runs the advanced settings screen: it loads polling, alarm, fault-retry and fire-interval
 * values, three Y/N flags and a bus count from the system config held by MCFacade. The user edits
 * them, and the OK button writes them back, saves FDMSys.xml and passes them to the controller and
 * the app config. Numeric fields are edited in NumbersActivity, and their values return through
 * onActivityResult keyed by result code. Six brightness buttons set the window brightness and
 * choose the code this screen returns; exit adds 8 when the bus count changed. Other buttons clear
 * or fill the record table, copy the database to a USB path, or open further screens, each with a
 * small-screen and a large-screen branch.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmsys.R;
import com.talderia.controls.NewButton;
import com.talderia.controls.NewButton8c;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.AppCfgParms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen state lives in fields shared by all the listeners: the number-pad lock, the brightness
 * level flags, the pending result code, the bus count at open and the clear button's press times.
 */
public class SeniorManageActivity extends Activity {
	/**
	 * Text fields show config values; tapping one opens the number pad for that value.
	 */
	private TextView tvPollingCycle;
	private TextView tvStartTime;
	private TextView tvAlarmCycle;
	private TextView tvFaultAllowTimes;
	private TextView tvExit;
	private Spinner spBusNoCount;
	private CheckBox cbAlarmSameTime;
	private CheckBox cbShowTime;
	private CheckBox cbFireAllow;
	/**
	 * Set while a number pad is open so a second tap cannot start another; cleared only when a
	 * ParmsSet result comes back.
	 */
	private boolean isActivityOpen=false;
	/**
	 * After any brightness button is pressed, exactly one of level1 to level6 is true; all are
	 * false until then. OK maps the true one to result codes 2 to 7.
	 */
	private boolean level1=false;
	private boolean level2=false;
	private boolean level3=false;
	private boolean level4=false;
	private boolean level5=false;
	private boolean level6=false;
	/**
	 * Result code handed to the caller on exit. OK overwrites it with 2 to 7 from the chosen
	 * level, and exit adds 8 when the bus count changed, so level 3 plus a changed count gives 4 +
	 * 8 = 12. It stays 0 when neither applies.
	 */
	private int resultCode=0;
	private ImageView buttonok;
	private ImageView buttonfinish;
	private Button buttonlevel1;
	private Button buttonlevel2;
	private Button buttonlevel3;
	private Button buttonlevel4;
	private Button buttonlevel5;
	private Button buttonlevel6;
	/**
	 * Set when a FireOn result arrives in onActivityResult.
	 */
	private boolean isLinkageSet=false;
	/**
	 * Bus count as loaded at open, compared as text with the spinner on exit to detect a change.
	 */
	private String busCount="";
	/**
	 * Touch-down and touch-up times of the clear button, shared by both screen-size branches;
	 * their difference decides between filling and clearing.
	 */
	private long pressdown=0;
	private long pressup=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        setTitleColor(Color.BLACK);
        // The controller decides which layout is inflated, and so which button class the later
        // casts to NewButton8c or NewButton must match.
        FDMCTL fc = (FDMCTL)MCFacade.Instance().GetCTL(); 
        if(fc.isSmallScreen()){
        	setContentView(R.layout.activity_senior_manage_td_8);
        }else{
        	setContentView(R.layout.activity_senior_manage);
        }
        tvPollingCycle = (TextView) findViewById(R.id.editTextpollingcycle);
        tvStartTime = (TextView) findViewById(R.id.editTextfirecycle);
        tvAlarmCycle = (TextView) findViewById(R.id.editTextalarmcycle);
        tvFaultAllowTimes = (TextView) findViewById(R.id.editTextfaultallowtime);
        tvExit = (TextView)findViewById(R.id.textViewexit);
        spBusNoCount=(Spinner) findViewById(R.id.spinner1);
        cbAlarmSameTime=(CheckBox) findViewById(R.id.checkBox1);
        cbShowTime=(CheckBox) findViewById(R.id.checkBox2);
        cbFireAllow=(CheckBox) findViewById(R.id.checkBox3);
        buttonok = (ImageView)findViewById(R.id.buttonok);
        buttonfinish = (ImageView)findViewById(R.id.buttonfinish);
        buttonlevel1=(Button) findViewById(R.id.buttonlevel1);
        buttonlevel2=(Button) findViewById(R.id.buttonlevel2);
        buttonlevel3=(Button) findViewById(R.id.buttonlevel3);
        buttonlevel4=(Button) findViewById(R.id.buttonlevel4);
        buttonlevel5=(Button) findViewById(R.id.buttonlevel5);
        buttonlevel6=(Button) findViewById(R.id.buttonlevel6);
        // Each field shows the "value" attribute of its config node; OK writes the same keys back
        // from the field text.
        tvPollingCycle.setText(MCFacade.Instance().GetSysCfgAttr("poolInvl", "value"));
        tvAlarmCycle.setText(MCFacade.Instance().GetSysCfgAttr("faultTestInvl", "value"));
        tvFaultAllowTimes.setText(MCFacade.Instance().GetSysCfgAttr("faultTestCnt", "value"));
        tvStartTime.setText(MCFacade.Instance().GetSysCfgAttr("fireInvl", "value"));
        String syncAlarm=MCFacade.Instance().GetSysCfgAttr("syncAlarm", "value");
        String demo=MCFacade.Instance().GetSysCfgAttr("demo", "value");
        String fireAllow=MCFacade.Instance().GetSysCfgAttr("fireAllow", "value");
        // Only an exact "Y" or "N" changes a box; any other stored value leaves the layout's
        // default check state.
        if(syncAlarm.equals("Y")){
    		cbAlarmSameTime.setChecked(true);
    	  }else if(syncAlarm.equals("N")){
    		cbAlarmSameTime.setChecked(false);
    	}
        if(demo.equals("Y")){
    		cbShowTime.setChecked(true);
    	  }else if(demo.equals("N")){
    		cbShowTime.setChecked(false);
    	}
        if(fireAllow.equals("Y")){
    		cbFireAllow.setChecked(true);
    	  }else if(fireAllow.equals("N")){
    		cbFireAllow.setChecked(false);
    	}
        // Spinner items are the strings "1" to "64", so an item's index is its count minus one.
        List<String> bc=new ArrayList<String>();
        for (int i = 1; i <= 64; i++) {
			bc.add(""+i);
		}
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,bc);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBusNoCount.setAdapter(adapter);
        // busAmount must parse as an integer: a stored "8" selects index 7, which shows "8". A
        // non-numeric value throws NumberFormatException here and onCreate stops.
        spBusNoCount.setSelection(Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("busAmount", "value"))-1);
        // Kept as text so the exit check compares strings with the spinner item directly.
        busCount=(MCFacade.Instance().GetSysCfgAttr("busAmount", "value"));
        // Exit writes no config; it only returns resultCode, adding 8 first when the spinner no
        // longer matches the count read at open, even if OK already saved the new count.
        tvExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				String chooseBusCount=spBusNoCount.getSelectedItem()
						.toString();
				if(!chooseBusCount.equals(busCount)){
					resultCode+=8;
				}
				// The intent carries no extras; the caller receives only the code.
				setResult(resultCode, intent);
				finish();
			}
		});		
        tvPollingCycle.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// The lock stops repeated taps from stacking several number pads.
				if(!isActivityOpen){
                   isActivityOpen=true;
				   Intent intent=new Intent();
				   intent.setClass(SeniorManageActivity.this, NumbersActivity.class);
				   // A trailing 'C' is appended to the value sent to the pad, e.g. "30" becomes
				   // "30C"; onActivityResult strips the last character of the returned text. The
				   // "temp" extra names the field being edited.
				   intent.putExtra("text", tvPollingCycle.getText().toString()+'C');
				   intent.putExtra("temp","tvPollingCycle");
				   // Request code ParmsSet is what onActivityResult switches on to route the
				   // returned value.
				   startActivityForResult(intent,ActivityJumpResult.ParmsSet.getValue());
				}				
			}
		});
        // Same pattern as the polling field; onActivityResult writes into this field when the pad
        // returns result code 2.
        tvAlarmCycle.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(!isActivityOpen){
                    isActivityOpen=true;
					Intent intent=new Intent();
					intent.setClass(SeniorManageActivity.this, NumbersActivity.class);
					intent.putExtra("text", tvAlarmCycle.getText().toString()+'C');	
					intent.putExtra("temp","tvAlarmCycle");
					startActivityForResult(intent,ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
        // Same pattern; the fault-retry field is filled on result code 3.
        tvFaultAllowTimes.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(!isActivityOpen){
                    isActivityOpen=true;
					Intent intent=new Intent();
					intent.setClass(SeniorManageActivity.this, NumbersActivity.class);
					intent.putExtra("text", tvFaultAllowTimes.getText().toString()+'C');
					intent.putExtra("temp","tvFaultAllowTimes");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}				
			}
		});
        // Same pattern; the start-time field is filled on result code 4 and is the only one later
        // parsed as an integer.
        tvStartTime.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(!isActivityOpen){
                    isActivityOpen=true;
				    Intent intent=new Intent();
				    intent.setClass(SeniorManageActivity.this, NumbersActivity.class);
				    intent.putExtra("text", tvStartTime.getText().toString()+'C');
					intent.putExtra("temp","tvStartTime");
				    startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}				
			}
		});       
        // OK swaps its image on down and up and applies every setting on up. Returning false
        // leaves the event unconsumed.
        buttonok.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));	
					// All writes run in one try; a throw at any step shows the failure toast, and
					// keys already set or saved before it are not rolled back.
					try {
						if(cbAlarmSameTime.isChecked()){
							MCFacade.Instance().SetSysCfgAttr("syncAlarm", "Y");
						}
						else{
							MCFacade.Instance().SetSysCfgAttr("syncAlarm", "N");							
						}
						if(cbShowTime.isChecked()){
							MCFacade.Instance().SetSysCfgAttr("demo", "Y");
						}
						else{
							MCFacade.Instance().SetSysCfgAttr("demo", "N");
						}
						// Kept as a Y/N string so the controller gets the same value as the
						// config.
						String fireAllowed="N";
						if(cbFireAllow.isChecked()){
							MCFacade.Instance().SetSysCfgAttr("fireAllow", "Y");
							fireAllowed="Y";
						}
						else{
							MCFacade.Instance().SetSysCfgAttr("fireAllow", "N");
						}
						
						// The first true flag wins; with no level chosen, resultCode keeps its
						// previous value.
						if(level1){
							resultCode=2;
						}
						else if(level2){
							resultCode=3;
						}
						else if(level3){
							resultCode=4;
						}
						else if(level4){
							resultCode=5;
						}
						else if(level5){
							resultCode=6;
						}
						else if(level6){
							resultCode=7;
						}	
						
						// Values are stored as the displayed text with no range check.
						MCFacade.Instance().SetSysCfgAttr("busAmount", spBusNoCount.getSelectedItem()
								.toString());
						MCFacade.Instance().SetSysCfgAttr("faultTestInvl", tvAlarmCycle.getText().toString());
						MCFacade.Instance().SetSysCfgAttr("faultTestCnt", tvFaultAllowTimes.getText().toString());
						MCFacade.Instance().SetSysCfgAttr("poolInvl", tvPollingCycle.getText().toString());
						MCFacade.Instance().SetSysCfgAttr("fireInvl", tvStartTime.getText().toString());
					    // Persists to FDMSys.xml, then calls SetSysCfgStream with the same name,
					    // before the controller and app config pick up the new values.
					    MCFacade.Instance().SaveSysCfg("FDMSys.xml");
					    MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
						((FDMCTL)MCFacade.Instance().GetCTL()).SetFireAllowed(fireAllowed);
						((FDMCTL)MCFacade.Instance().GetCTL()).setFireInvl(Integer.parseInt(tvStartTime.getText().toString()));
						// App config receives the saved nodes for five keys; fire-allow and fire
						// interval go to the controller instead, and busAmount goes only to the
						// config file.
						MCFacade.Instance().SetAppCfg(AppCfgParms.FAULTTESTINVL , MCFacade.Instance().GetSysCfgNode("faultTestInvl"));
						MCFacade.Instance().SetAppCfg(AppCfgParms.SYNCALARM,MCFacade.Instance().GetSysCfgNode("syncAlarm"));
						MCFacade.Instance().SetAppCfg(AppCfgParms.POOLINVL, MCFacade.Instance().GetSysCfgNode("poolInvl"));
						MCFacade.Instance().SetAppCfg(AppCfgParms.FAULTCNT, MCFacade.Instance().GetSysCfgNode("faultTestCnt"));	
						MCFacade.Instance().SetAppCfg(AppCfgParms.DEMO, MCFacade.Instance().GetSysCfgNode("demo"));
			            // Shown only when every step above completed without throwing.
			            Toast.makeText(getApplicationContext(),
									"设置完成", Toast.LENGTH_SHORT).show();						
					} catch (Exception ex) {
			             Toast.makeText(getApplicationContext(),
								"设置失败", Toast.LENGTH_SHORT).show();
					}					
				}
				return false;
			}
		});
      		 
        // Finish returns result code 1 whatever level or bus count was chosen, and saves nothing.
        buttonfinish.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.finish1g));	
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.finish1w));
					Intent intent=new Intent();
					// Result 1 is distinct from the exit codes, which are 0 or 2 to 15.
					setResult(1, intent);
					finish();
				}				 
				return false;
			}
		});       
               
       // Both branches wire the same clear-history behaviour; only the widget class differs.
       if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()){
        	NewButton8c buttondeleterecord = (NewButton8c)findViewById(R.id.imgclear);
	        buttondeleterecord.setImg(getResources().getDrawable(R.drawable.clear1g));
	        buttondeleterecord.setText("清除历史");
	        buttondeleterecord.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {					
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.argb(255, 22, 127, 59));
							// Press start; the hold length is measured on release.
							pressdown=System.currentTimeMillis();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.WHITE);
							// Release time; compared against pressdown just below.
							pressup=System.currentTimeMillis();
							// holding longer than 10 seconds fills the record table with test entries
							if(pressup-pressdown>10000){
								// A hold over 10 000 ms saves 10 000 identical records one by one
								// on the UI thread, then shows a done dialog; a 12 000 ms hold
								// qualifies, exactly 10 000 ms does not.
								for(int i=0;i<10000;i++){
									 ExceptionEvents ee = new ExceptionEvents();
					                 ee.setBusNo(1);
					                 ee.setExceptionType("故障");
					                 ee.setInstallPosition("");
					                 ee.setTypeID(256);
					                 ee.setUiposition(1);
					                 ee.setAddress(1);
					                 ee.setExceptionContent("关门失败");
					                 // SaveException runs once per record, so 10 000 calls.
					                 ee.SaveException();
								}
								AlertDialog alertDialog = new AlertDialog.Builder(
										SeniorManageActivity.this)
										.setTitle("提示")
										.setMessage("数据生成结束")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int which) { 						
											}
										})
										.create();
								alertDialog.show();
								// Returns early so a long hold does not also open the clear
								// dialog.
								return false;
							}
							// Short hold: asks for confirmation; only the positive button calls
							// DeleteAll, the negative one just logs.
							AlertDialog alertDialog = new AlertDialog.Builder(
									SeniorManageActivity.this)
									.setTitle("提示")
									.setMessage("是否清除记录")
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) { 						
										Log.i("no","no");
										}
									})
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog, int which) { 						
											Log.i("ok","ok");
               								ExceptionEvents.ee.DeleteAll();
										}
									})
									.create();
							alertDialog.show();
						}					 
						return false;
					}
			});
        }
 else{
	        // Large-screen copy of the handler above, with the same 10 second rule and the same
	        // shared press-time fields.
	        NewButton buttondeleterecord = (NewButton)findViewById(R.id.imgclear);
	        buttondeleterecord.setImg(getResources().getDrawable(R.drawable.clear1g));
	        buttondeleterecord.setText("清除历史");
	        buttondeleterecord.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {					
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.argb(255, 22, 127, 59));
							pressdown=System.currentTimeMillis();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.WHITE);
							pressup=System.currentTimeMillis();
							// holding longer than 10 seconds fills the record table with test entries
							if(pressup-pressdown>10000){
								for(int i=0;i<10000;i++){
									 ExceptionEvents ee = new ExceptionEvents();
					                 ee.setBusNo(1);
					                 ee.setExceptionType("故障");
					                 ee.setInstallPosition("");
					                 ee.setTypeID(256);
					                 ee.setUiposition(1);
					                 ee.setAddress(1);
					                 ee.setExceptionContent("关门失败");
					                 ee.SaveException();
								}
								AlertDialog alertDialog = new AlertDialog.Builder(
										SeniorManageActivity.this)
										.setTitle("提示")
										.setMessage("数据生成结束")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int which) { 						
											}
										})
										.create();
								alertDialog.show();
								return false;
							}
							AlertDialog alertDialog = new AlertDialog.Builder(
									SeniorManageActivity.this)
									.setTitle("提示")
									.setMessage("是否清除记录")
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) { 						
										Log.i("no","no");
										}
									})
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog, int which) { 						
											Log.i("ok","ok");
               								ExceptionEvents.ee.DeleteAll();
										}
									})
									.create();
							alertDialog.show();
						}					 
						return false;
					}
			});
        }
        
        // Opens the function screen on release; no result is expected.
        if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()){
	        NewButton8c buttonfunction = (NewButton8c)findViewById(R.id.imgfunction);
	        buttonfunction.setImg(getResources().getDrawable(R.drawable.function1g));
	        buttonfunction.setText("功能使能");
	        buttonfunction.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {					
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);							
						Intent intent=new Intent();
						intent.setClass(SeniorManageActivity.this, Function_Activity.class);
						startActivity(intent);
					}					 
					return false;
				}
			});
        }else{
        	NewButton buttonfunction = (NewButton)findViewById(R.id.imgfunction);
	        buttonfunction.setImg(getResources().getDrawable(R.drawable.function1g));
	        buttonfunction.setText("功能使能");
	        buttonfunction.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {					
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);							
						Intent intent=new Intent();
						intent.setClass(SeniorManageActivity.this, Function_Activity.class);
						startActivity(intent);
					}					 
					return false;
				}
			});
        }
        // Backup copies the app database file to a USB mount path; the small-screen branch targets
        // a different mount than the large one.
        if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()){
			NewButton8c buttonCopyDB=(NewButton8c)findViewById(R.id.imgcopy);
			buttonCopyDB.setImg(getResources().getDrawable(R.drawable.copy1g));
			buttonCopyDB.setText("数据备份");
			buttonCopyDB.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {						
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						File db = new File("data/data/com.example.fmsys/databases/mc.db");
						// With no database file the press does nothing and shows no toast.
						if(db.exists()){
							// Both streams are closed however the copy ends.
							try (InputStream inStream = new FileInputStream("data/data/com.example.fmsys/databases/mc.db")) {
								// An existing copy is deleted and recreated so the new file starts
								// empty.
								File destPath=new File("/storage/usbotg/mc.db");
						        if (destPath.exists()) {
						            destPath.delete();
						        }
						        // createNewFile throws when the mount directory is absent, which
						        // routes to the insert-USB prompt below.
						        destPath.createNewFile();			             
						        try (FileOutputStream out = new FileOutputStream(destPath)) {
						        // Copies in 1024-byte chunks; read returns -1 at end of stream,
						        // which ends the loop.
						        byte[] buffer=new byte[1024]; 
						        int length; 
						        while ( (length = inStream.read(buffer)) > 0){ 
						        out.write(buffer, 0, length); 
						        } 
						        }
								// Reached only after the inner output stream has closed.
								Toast.makeText(getApplicationContext(),
										"备份完成", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {								
								// Any failure while opening, creating or copying shows the
								// insert-USB prompt.
								Toast.makeText(getApplicationContext(),
										"请插入U盘", Toast.LENGTH_SHORT).show();
							}
						}
					}					 
					return false;
				}
			});
       
        }else{
        	NewButton buttonCopyDB=(NewButton)findViewById(R.id.imgcopy);
			buttonCopyDB.setImg(getResources().getDrawable(R.drawable.copy1g));
			buttonCopyDB.setText("数据备份");
			buttonCopyDB.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {						
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						File db = new File("data/data/com.example.fmsys/databases/mc.db");
						if(db.exists()){
							// Both streams are closed however the copy ends.
							try (InputStream inStream = new FileInputStream("data/data/com.example.fmsys/databases/mc.db")) {
								// Large-screen target mount; otherwise identical to the branch
								// above.
								File destPath=new File("/storage/udisk1/disk-1/mc.db");
						        if (destPath.exists()) {
						            destPath.delete();
						        }
						        destPath.createNewFile();			             
						        try (FileOutputStream out = new FileOutputStream(destPath)) {
						        byte[] buffer=new byte[1024]; 
						        int length; 
						        while ( (length = inStream.read(buffer)) > 0){ 
						        out.write(buffer, 0, length); 
						        } 
						        }
								Toast.makeText(getApplicationContext(),
										"备份完成", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {								
								Toast.makeText(getApplicationContext(),
										"请插入U盘", Toast.LENGTH_SHORT).show();
							}
						}
					}					 
					return false;
				}
			});
        }
        // Opens the device import screen on release.
        if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()){
	        NewButton8c buttonImport = (NewButton8c)findViewById(R.id.imgimport);
	        buttonImport.setImg(getResources().getDrawable(R.drawable.import1g));
	        buttonImport.setText("导入设备");
	        buttonImport.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {					
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.WHITE);
							Intent intent=new Intent();
							intent.setClass(SeniorManageActivity.this, ImportDeviceActivity.class);
							startActivity(intent);
						}					 
						return false;
					}
	        });
        }else{
        	NewButton buttonImport = (NewButton)findViewById(R.id.imgimport);
	        buttonImport.setImg(getResources().getDrawable(R.drawable.import1g));
	        buttonImport.setText("导入设备");
	        buttonImport.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {					
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.WHITE);
							Intent intent=new Intent();
							intent.setClass(SeniorManageActivity.this, ImportDeviceActivity.class);
							startActivity(intent);
						}					 
						return false;
					}
	        });
        }
        if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()){
	        // Calls Version on the controller before opening the system info screen.
	        NewButton8c buttonInfo = (NewButton8c)findViewById(R.id.imginfo);
	        buttonInfo.setImg(getResources().getDrawable(R.drawable.info1g));
	        buttonInfo.setText("系统信息");
	        buttonInfo.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {					
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						((FDMCTL)MCFacade.Instance().GetCTL()).Version();
						Intent intent=new Intent();
						intent.setClass(SeniorManageActivity.this, SystemInfoActivity.class);
						startActivity(intent);
					}					 
					return false;
				}
			});
        }else{
        	NewButton buttonInfo = (NewButton)findViewById(R.id.imginfo);
	        buttonInfo.setImg(getResources().getDrawable(R.drawable.info1g));
	        buttonInfo.setText("系统信息");
	        buttonInfo.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {					
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						((FDMCTL)MCFacade.Instance().GetCTL()).Version();
						Intent intent=new Intent();
						intent.setClass(SeniorManageActivity.this, SystemInfoActivity.class);
						startActivity(intent);
					}					 
					return false;
				}
			});
        }
        // Opens the password change screen on release.
        if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()){
	        NewButton8c buttonpw = (NewButton8c)findViewById(R.id.imgpw);
	        buttonpw.setImg(getResources().getDrawable(R.drawable.update1g));
	        buttonpw.setText("修改密码");
	        buttonpw.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {					
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.WHITE);
							Intent intent=new Intent(); 
				              intent.setClass(SeniorManageActivity.this, UpdatePasswordActivity.class); 
				              startActivity(intent);	
						}					 
						return false;
					}
			});
        }else{
        	NewButton buttonpw = (NewButton)findViewById(R.id.imgpw);
	        buttonpw.setImg(getResources().getDrawable(R.drawable.update1g));
	        buttonpw.setText("修改密码");
	        buttonpw.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {					
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.argb(255, 22, 127, 59));				
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.WHITE);
							Intent intent=new Intent(); 
				              intent.setClass(SeniorManageActivity.this, UpdatePasswordActivity.class); 
				              startActivity(intent);	
						}					 
						return false;
					}
			});
        }        
        // Each brightness button sets its own flag and clears the other five, sets window
        // brightness to n/255 and highlights itself. Levels 1 to 6 use 40, 80, 120, 160, 200 and
        // 255, so level 1 gives about 0.157 and level 6 gives 1.0.
        buttonlevel1.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				level1=true;
				level2=false;
				level3=false;
				level4=false;
				level5=false;
				level6=false;
				Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // Changes only this window's brightness through its layout params; nothing here
                // writes it to config.
                lp.screenBrightness=40/255.0f;
                window.setAttributes(lp);
                buttonlevel1.setBackgroundColor(Color.argb(255, 22, 127, 59));
                buttonlevel2.setBackgroundColor(Color.WHITE);
                buttonlevel3.setBackgroundColor(Color.WHITE);
                buttonlevel4.setBackgroundColor(Color.WHITE);
                buttonlevel5.setBackgroundColor(Color.WHITE);
                buttonlevel6.setBackgroundColor(Color.WHITE);
			}
		});
        // Level 2: brightness 80/255, about 0.314.
        buttonlevel2.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				level2=true;
				level1=false;
				level3=false;
				level4=false;
				level5=false;
				level6=false;
				Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness=80/255.0f;
                window.setAttributes(lp);
                buttonlevel2.setBackgroundColor(Color.argb(255, 22, 127, 59));
                buttonlevel1.setBackgroundColor(Color.WHITE);
                buttonlevel3.setBackgroundColor(Color.WHITE);
                buttonlevel4.setBackgroundColor(Color.WHITE);
                buttonlevel5.setBackgroundColor(Color.WHITE);
                buttonlevel6.setBackgroundColor(Color.WHITE);
			}
		});
        // Level 3: brightness 120/255, about 0.471.
        buttonlevel3.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				level3=true;
				level2=false;
				level1=false;
				level4=false;
				level5=false;
				level6=false;
				Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness=120/255.0f;
                window.setAttributes(lp);
                buttonlevel3.setBackgroundColor(Color.argb(255, 22, 127, 59));
                buttonlevel1.setBackgroundColor(Color.WHITE);
                buttonlevel2.setBackgroundColor(Color.WHITE);
                buttonlevel4.setBackgroundColor(Color.WHITE);
                buttonlevel5.setBackgroundColor(Color.WHITE);
                buttonlevel6.setBackgroundColor(Color.WHITE);
			}
		});
        // Level 4: brightness 160/255, about 0.627.
        buttonlevel4.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				level4=true;
				level2=false;
				level3=false;
				level1=false;
				level5=false;
				level6=false;
				Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness=160/255.0f;
                window.setAttributes(lp);
                buttonlevel4.setBackgroundColor(Color.argb(255, 22, 127, 59));
                buttonlevel1.setBackgroundColor(Color.WHITE);
                buttonlevel2.setBackgroundColor(Color.WHITE);
                buttonlevel3.setBackgroundColor(Color.WHITE);
                buttonlevel5.setBackgroundColor(Color.WHITE);
                buttonlevel6.setBackgroundColor(Color.WHITE);
			}
		});
        // Level 5: brightness 200/255, about 0.784.
        buttonlevel5.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				level5=true;
				level2=false;
				level3=false;
				level1=false;
				level4=false;
				level6=false;
				Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness=200/255.0f;
                window.setAttributes(lp);
                // The highlight order differs from the other handlers, but only button 5 ends up
                // green.
                buttonlevel4.setBackgroundColor(Color.WHITE);
                buttonlevel1.setBackgroundColor(Color.WHITE);
                buttonlevel2.setBackgroundColor(Color.WHITE);
                buttonlevel3.setBackgroundColor(Color.WHITE);
                buttonlevel5.setBackgroundColor(Color.argb(255, 22, 127, 59));
                buttonlevel6.setBackgroundColor(Color.WHITE);
			}
		});
        // Level 6: brightness 255/255, the maximum 1.0.
        buttonlevel6.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				level6=true;
				level2=false;
				level3=false;
				level1=false;
				level5=false;
				level4=false;
				Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness=255/255.0f;
                window.setAttributes(lp);
                buttonlevel4.setBackgroundColor(Color.WHITE);
                buttonlevel1.setBackgroundColor(Color.WHITE);
                buttonlevel2.setBackgroundColor(Color.WHITE);
                buttonlevel3.setBackgroundColor(Color.WHITE);
                buttonlevel5.setBackgroundColor(Color.WHITE);
                buttonlevel6.setBackgroundColor(Color.argb(255, 22, 127, 59));
			}
		});
    }	
	
	 /**
	  * Handles results from the number pad and other started screens. The resultCode parameter
	  * hides the field of the same name, so this method never changes the code this activity
	  * returns.
	  */
	 @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	      super.onActivityResult(requestCode, resultCode, data);
	      // Maps the request code back to the enum; ParmsSet is the code used by all four
	      // number-pad launches.
	      switch (ActivityJumpResult.GetActivityJumpResult(requestCode)){
		  case ParmsSet:
			  if(data!=null){					 
				   Bundle bundle=data.getExtras();				   
				   if(bundle!=null){
					   // The returned text carries one trailing character that is stripped, e.g.
					   // "45C" becomes "45"; it needs at least one character or substring(0, -1)
					   // throws.
					   String begintext=bundle.getString("text");					 
					   // Result codes 1 to 4 pick the polling, alarm, fault-retry and start-time
					   // fields; any other code leaves all four unchanged.
					   if(resultCode==1){						  
						   tvPollingCycle.setText(begintext.substring(0,begintext.length()-1));
					   }
					   else if(resultCode==2){						   
						  tvAlarmCycle.setText(begintext.substring(0,begintext.length()-1));
					   }
					   else if(resultCode==3){  
						   tvFaultAllowTimes.setText(begintext.substring(0,begintext.length()-1));
					   }
					   else if(resultCode==4){
						   tvStartTime.setText(begintext.substring(0,begintext.length()-1));
					   }				   
				   }				   
			   }
			   // Reset even when data is null, so a cancelled pad unlocks the fields again.
			   isActivityOpen=false;
			   break;
		  // Only records that a FireOn result arrived.
		  case FireOn:
			  isLinkageSet=true;
			  break;
		  default:
			  break;
	      }
     }	  
	 
	 /**
	  * Reapplies immersive full screen each time the window regains focus, since dialogs and other
	  * screens can bring the system bars back.
	  */
	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
	  super.onWindowFocusChanged(hasFocus);
	    // The flags need KitKat or later; older versions keep the system bars.
	    if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        View decorView = getWindow().getDecorView();
	        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_IMMERSIVE;
	        decorView.setSystemUiVisibility(uiOptions);
	    }
	 }
	 
	 /**
	  * On each touch-down anywhere in this activity, sends empty message 0 to the light handler
	  * when one is set, before the views see the event.
	  */
	 @Override  
	public boolean dispatchTouchEvent(MotionEvent ev) {  
		if( ev.getAction() == MotionEvent.ACTION_DOWN){
			if(MCFacade.Instance().GetLightHandler() != null)  
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);	  
		   }
    		// Dispatch proceeds normally; this override never consumes the event.
    		return super.dispatchTouchEvent(ev);  
	}
	
}
