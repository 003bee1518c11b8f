/*
 * Shows a settings screen that loads system configuration attributes through the MCFacade
 * singleton, shows them as on/off images, spinners and text fields, and writes changes back. The
 * battery, printer, autofind and baud images each flip a cached "Y"/"N" field, set the matching
 * attribute, then call SaveSysCfg and SetSysCfgStream on "FDMSys.xml". The OK image instead
 * applies the spinners and text fields in one batch when the finger lifts. Every touch-down
 * anywhere in the activity also messages the facade's light handler before normal dispatch.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;

import java.util.ArrayList;
import java.util.List;

public class Function_Activity extends Activity {

	private ImageView buttonbat ;
	private ImageView buttonok;
	private ImageView buttonbaud;
	private ImageView buttonprinter;
	private ImageView buttonautofind;
	
	/**
	 * Cached copies of configuration values, read once in onCreate; the toggle handlers decide the
	 * next state from these fields, not by rereading the configuration.
	 */
	private String batstate;
	private String baud;
	private String bustype;
	private String storage;
	private String protocol;
	private String printer;
	private String ip;
	private String autofind;
	private String id;
	private String lppro;
	
	private Spinner spPro;
	private Spinner spLPPro;
	private EditText etip;
	private EditText etid;
	private TextView tvExit;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the activity open when the user touches outside its window.
		setFinishOnTouchOutside(false);
		// Both layouts must define every id looked up below, otherwise findViewById returns null
		// and the later setText or setImageDrawable calls throw.
		if(((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()){
			this.setContentView(R.layout.activity_function_td_8);
		}else{
			this.setContentView(R.layout.activity_function);
		}
		setTitleColor(Color.BLACK);
		buttonbat = (ImageView) this.findViewById(R.id.buttonbat);
		buttonok = (ImageView) this.findViewById(R.id.buttonok);
		buttonbaud = (ImageView) this.findViewById(R.id.buttonbaud);
		buttonprinter = (ImageView) this.findViewById(R.id.buttonprinter);
		spPro = (Spinner) this.findViewById(R.id.spinner1);
		spLPPro = (Spinner) this.findViewById(R.id.lpspinner1);
		etip = (EditText) this.findViewById(R.id.editTextip);
		etid = (EditText) this.findViewById(R.id.editTextid);
		tvExit = (TextView) this.findViewById(R.id.textViewexit);
		buttonautofind = (ImageView) this.findViewById(R.id.buttonautofind);
		
		// Each value comes from the "value" attribute of the named configuration element; the code
		// below calls equals and parseInt on these results directly, so it relies on every lookup
		// returning a non-null string.
		batstate = MCFacade.Instance().GetSysCfgAttr("batState", "value");
		storage = MCFacade.Instance().GetSysCfgAttr("fullRealTimeMoniter", "value");
		bustype = MCFacade.Instance().GetSysCfgAttr("busType", "value");
		baud = MCFacade.Instance().GetSysCfgAttr("baud", "value");
		protocol = MCFacade.Instance().GetSysCfgAttr("protocol", "value");
		printer = MCFacade.Instance().GetSysCfgAttr("printer", "value");
		ip = MCFacade.Instance().GetSysCfgAttr("ip", "value");
		autofind = MCFacade.Instance().GetSysCfgAttr("autofind", "value");
		id = MCFacade.Instance().GetSysCfgAttr("hostid", "value");
		lppro = MCFacade.Instance().GetSysCfgAttr("loopcardpro", "value");
		
		etip.setText(ip);
		// The literal "NULL" marks an unset host id, and the id field is then left empty.
		if(!id.equals("NULL"))
		{
			etid.setText(id);
		}
		
		if(batstate.equals("Y"))
		{
			buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}
		else
		{
			buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}
		if(baud.equals("Y"))
		{
			buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}
		else
		{
			buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}
		if(printer.equals("Y"))
		{
			buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}
		else
		{
			buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}
		if(autofind.equals("Y"))
		{
			buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}
		else
		{
			buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}
		List<String> protocols = new ArrayList<String>();

		protocols.add("默认");
		protocols.add("青鸟");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Function_Activity.this, android.R.layout.simple_spinner_item, protocols);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPro.setAdapter(adapter);
		// The stored protocol is matched against the entry text itself, and OK saves the selected
		// entry text, so a saved choice finds its own entry again on the next open.
		spPro.setSelection(protocols.indexOf(protocol));
		
		List<String> lpprotocols = new ArrayList<String>();
		lpprotocols.add("默认");
		lpprotocols.add("V2.5");
		lpprotocols.add("V3.0");
		
		ArrayAdapter<String> lpadapter = new ArrayAdapter<String>(Function_Activity.this, android.R.layout.simple_spinner_item, lpprotocols);
		lpadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLPPro.setAdapter(lpadapter);
		// loopcardpro holds a list index: 0 for the first entry, 1 for V2.5 and 2 for V3.0, the
		// same numbers the OK handler writes. A non-numeric value makes parseInt throw out of
		// onCreate.
		spLPPro.setSelection(Integer.parseInt(lppro));
		
		// A touch listener is used instead of a click listener so the image can switch between
		// pressed and released states. Returning false leaves the event unconsumed.
		buttonok.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The save runs on any ACTION_UP that reaches this view, including one where the
				// finger slid off the image after pressing it.
				if(event.getAction() ==MotionEvent.ACTION_DOWN)
				{
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
					
				}
				else if(event.getAction() ==MotionEvent.ACTION_UP)
				{
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));
					
					// A failure in any step skips the remaining writes and the save, and shows
					// 设置失败 instead of the completion dialog below.
					try
					{	
						String value = spPro.getSelectedItem().toString();		
						String lpversion = spLPPro.getSelectedItem().toString();
						// Only V2.5 or V3.0 sends a version to the devices and rewrites
						// loopcardpro; keeping the first entry leaves both unchanged. Every pool
						// entry is cast to LoopCard, so any other device type throws
						// ClassCastException, which the catch below handles.
						if(lpversion.equals("V2.5"))
						{
							for(int i = 0;i < MCFacade.Instance().GetDevPoolNum(); i++)
							{
								((LoopCard)MCFacade.Instance().GetDevByList(i)).VersionSet(false);
								// The pause spaces out the commands to the devices. It runs on the
								// UI thread, so with 3 devices the screen stalls for about 150 ms.
								Thread.sleep(50);
							}
							MCFacade.Instance().SetSysCfgAttr("loopcardpro", "1");
						}
						else if(lpversion.equals("V3.0"))
						{
							for(int i = 0;i < MCFacade.Instance().GetDevPoolNum(); i++)
							{
								((LoopCard)MCFacade.Instance().GetDevByList(i)).VersionSet(true);
								Thread.sleep(50);
							}
							MCFacade.Instance().SetSysCfgAttr("loopcardpro", "2");
						}
						// These locals shadow the ip and id fields, which keep the values loaded
						// in onCreate.
						String ip = etip.getText().toString();
						String id = etid.getText().toString();
						MCFacade.Instance().SetSysCfgAttr("ip", ip);
						MCFacade.Instance().SetSysCfgAttr("hostid", id);
						MCFacade.Instance().SetSysCfgAttr("protocol", value);
						// As in every handler here, the attributes are set first, then the
						// configuration is saved to "FDMSys.xml" and passed on through
						// SetSysCfgStream.
						MCFacade.Instance().SaveSysCfg("FDMSys.xml");
						MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
					}
					catch(Exception e)
					{
						Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
						// Returning here skips the completion dialog.
						return false;
					}
					
					// The dialog's button listener is empty, so pressing it only dismisses the
					// dialog.
					AlertDialog alertDialog = new AlertDialog.Builder(Function_Activity.this)
							.setTitle("提示")
							.setMessage("设置完成,若配置了ip地址或者联动协议或者id，请重启主机")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
		
								}
							}).create();
					alertDialog.show();					
				}
				return false;
			}
		});
			
		// The battery handler rereads busType on every click instead of using the cached bustype
		// field, so it sees the current stored value.
		buttonbat.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try 
				{
					// The code sent to BatAndType combines the new battery state with busType: on
					// with bus "Y" sends "2", on otherwise sends "0", off with bus "Y" sends "3",
					// and off otherwise sends "1".
					if(batstate.equals("N"))
					{
						batstate = "Y";
						if(MCFacade.Instance().GetSysCfgAttr("busType", "value").equals("Y"))
						{
							((FDMCTL)MCFacade.Instance().GetCTL()).BatAndType("2");
						}
						else
						{
							((FDMCTL)MCFacade.Instance().GetCTL()).BatAndType("0");
						}
						MCFacade.Instance().SetSysCfgAttr("batState", "Y");
						buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
						
						MCFacade.Instance().SaveSysCfg("FDMSys.xml");
						MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
					}
					else
					{
						batstate = "N";
						if(MCFacade.Instance().GetSysCfgAttr("busType", "value").equals("Y"))
						{
							((FDMCTL)MCFacade.Instance().GetCTL()).BatAndType("3");
						}
						else
						{
							((FDMCTL)MCFacade.Instance().GetCTL()).BatAndType("1");
						}
						MCFacade.Instance().SetSysCfgAttr("batState", "N");
						buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
						
						MCFacade.Instance().SaveSysCfg("FDMSys.xml");
						MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});

		// The baud row and its image are hidden, so the listener below stays attached but cannot
		// be reached by tapping.
		TextView textViewbaud = (TextView) this.findViewById(R.id.textViewbaud);
		textViewbaud.setVisibility(View.INVISIBLE);
		buttonbaud.setVisibility(View.INVISIBLE);
		buttonbaud.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				
				// A failure in SetSysCfgAttr is only printed, and the save below still runs with
				// whatever the configuration holds.
				if(baud.equals("Y"))
				{
					baud = "N";
					((FDMCTL)MCFacade.Instance().GetCTL()).ChangeBaud(false);
					try {
						MCFacade.Instance().SetSysCfgAttr("baud", "N");
					} catch (Exception e) {
						e.printStackTrace();
					}
					buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
				}
				else
				{
					baud = "Y";
					((FDMCTL)MCFacade.Instance().GetCTL()).ChangeBaud(true);
					try {
						MCFacade.Instance().SetSysCfgAttr("baud", "Y");
					} catch (Exception e) {
						e.printStackTrace();
					}
					buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
				}
				
				MCFacade.Instance().SaveSysCfg("FDMSys.xml");
				MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
				
			}
		});
		
		buttonprinter.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				
				// The image changes before the attribute is written, so the screen shows the new
				// state even when the write fails.
				if(printer.equals("Y"))
				{
					printer = "N";
					buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
					try {
						MCFacade.Instance().SetSysCfgAttr("printer", "N");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					printer = "Y";
					buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
					try {
						MCFacade.Instance().SetSysCfgAttr("printer", "Y");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The configuration is saved on both branches, once per click.
				MCFacade.Instance().SaveSysCfg("FDMSys.xml");
				MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
				
			}
		});
		
		buttonautofind.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				
				// Follows the same toggle-then-save steps as the printer handler, using the
				// autofind attribute.
				if(autofind.equals("Y"))
				{
					autofind = "N";
					buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
					try {
						MCFacade.Instance().SetSysCfgAttr("autofind", "N");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					autofind = "Y";
					buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
					try {
						MCFacade.Instance().SetSysCfgAttr("autofind", "Y");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				MCFacade.Instance().SaveSysCfg("FDMSys.xml");
				MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
				
			}
		});
		
		tvExit.setOnClickListener(new TextView.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Closing discards unsaved edits to the spinners and text fields; toggle changes
				// were already saved by their own handlers.
				finish();
			}
		});
	}


	 //使隐藏有效
    @Override
	public void onWindowFocusChanged(boolean hasFocus)    {
		super.onWindowFocusChanged(hasFocus);
		// The flags are reapplied each time the window regains focus, because the system bars can
		// reappear while focus is away, for example behind a dialog. SYSTEM_UI_FLAG_IMMERSIVE
		// needs API 19, which explains the KITKAT check.
		if(hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)    
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN   
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE); 
		}
	}
	
	/**
	 * Intercepts every touch before it reaches the views. On each ACTION_DOWN it sends an empty
	 * message with code 0 to the facade's light handler, if one is set. It then always hands the
	 * event to the normal dispatch, so the buttons still receive it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null) {
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
