package com.talderia.fdmsys;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.PhyDevices;
import com.talderia.fdm.entities.Positions;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParmsActivity extends Activity {
	private EditText tvinstallposition;
	private ImageView buttonexit;
	private Button buttonclose2;
	private Button buttonclose1;
	private Button buttonopen2;
	private Button buttonopen1;
	private Button buttondoor;
	private Button buttondoorclose;
	private Button buttonkeep;
	private Button buttonpulse;
	private ImageView buttonok;
	private TextView tvExit;
	private TextView tvtypedesc;
	private RelativeLayout ll;
	private DeviceNode node;
	private int num;
	private int address;
	private Device device;
	private int baseBusNo = MainActivity.basebusNo;
	private int setBusNo = 1;
	private boolean allowwarming = false;
	private boolean basewarming = false;
	private int data = 0;
	public Handler handler = new Handler(){  
	    @Override  
	    public void handleMessage(Message msg) {  
	        //此处可以更新UI  
	        MCEvent me = (MCEvent) msg.obj;
	        ReceiveData(me);  
	    }  
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {  
	     super.onCreate(savedInstanceState);  
	     setFinishOnTouchOutside(false);
	     setTitleColor(Color.BLACK);
	     if(((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen())
	    	 setContentView(R.layout.activity_parms_td_8);
	     else
	    	 setContentView(R.layout.activity_parms);
	     num = getIntent().getIntExtra("address", 0);
	     node = ((LoopCard) MCFacade.Instance().GetDevice(baseBusNo, baseBusNo)).getDeviceNodes().get(num);
	     address = node.getAddress();
	     device = MCFacade.Instance().GetDevice(baseBusNo, baseBusNo);
	     tvExit = (TextView) findViewById(R.id.textViewexit);
	     buttonclose2 = (Button) findViewById(R.id.buttonclose2);
	     buttonclose1 = (Button) findViewById(R.id.buttonclose1);
	     buttonopen2 = (Button) findViewById(R.id.buttonopen2);
	     buttonopen1 = (Button) findViewById(R.id.buttonopen1);
	     buttondoor = (Button) findViewById(R.id.buttondoor);
	     buttondoorclose = (Button) findViewById(R.id.buttondoorclose);
	     buttonkeep = (Button) findViewById(R.id.buttonkeep);
	     buttonpulse = (Button) findViewById(R.id.buttonpulse);
	     buttonok = (ImageView) findViewById(R.id.buttonok);
	     tvinstallposition = (EditText) findViewById(R.id.editTextinstallposition);
	     tvtypedesc = (TextView) findViewById(R.id.textViewtypedesc);
	     ll = (RelativeLayout) findViewById(R.id.linearlayout4);
	     tvinstallposition.setText(node.getDeviceDesc());
	     data = node.getTypeID() & 15;
	     if((data & 1) != 0)
	     {
		     if((data & 2) != 0)
		    	 buttonclose1.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
		     else
		    	 buttonopen1.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
	     }
	     else
	     {
	    	 if((data & 2) != 0)
		    	 buttonclose2.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
		     else
		    	 buttonopen2.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
	     }
	     ll.setVisibility(View.INVISIBLE);
	     if((data & 8) == 8)
	    	 buttonpulse.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
	     else
	    	 buttonkeep.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
	     if((data & 4) == 4)
	     {
	    	 buttondoorclose.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
	    	 tvtypedesc.setText("注：合并断开，分开导通");
	     }
	     else
	     {
	    	 buttondoor.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
	    	 tvtypedesc.setText("注：合并导通，分开断开");
	     }
	     buttonclose2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonclose2.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttonclose1.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonopen1.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonopen2.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				data = data | 2;
				data = data & 14;
			}
	     });
	     buttonclose1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonclose1.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttonclose2.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonopen1.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonopen2.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				data = data | 3;
			}
	     });
	     buttonopen2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonopen2.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttonclose2.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonopen1.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonclose1.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				data = data & 12;
			}
	     });
	     buttonopen1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonopen1.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttonclose2.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonclose1.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				buttonopen2.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				data = data & 13;
				data = data | 1;
			}
	     });
	     buttondoor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttondoor.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttondoorclose.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				tvtypedesc.setText("注：合并导通，分开断开");
				data = data & 11;
			}
	     });
	     buttondoorclose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttondoorclose.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttondoor.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				tvtypedesc.setText("注：合并断开，分开导通");
				data = data | 4;
			}
	     });
	     buttonkeep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonkeep.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttonpulse.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				data = data & 7;
			}
	     });
	     buttonpulse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonpulse.setBackground(getResources().getDrawable(R.drawable.layoutblue_border));
				buttonkeep.setBackground(getResources().getDrawable(R.drawable.layoutgray_border));
				data = data | 8;
			}
	     });
	     buttonok.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
					
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));
					MCFacade.Instance().SetHandler(handler);
					List<Map<String, Object>> temps = new ArrayList<Map<String, Object>>();
					if(basewarming != allowwarming || data != (node.getTypeID()&15) || !(node.getGroupDesc() + tvinstallposition.getText().toString()).equals(node.getPosition()))
					{
						data = data | (node.getTypeID() & 65520);
						node.setTypeID(data);
						((LoopCard) device).SetNodeType(new StringBuilder(String.valueOf(data)).toString(), address, false);
						node.setLastStatus(-1);
						node.setPosition(node.getGroupDesc() + tvinstallposition.getText().toString());
						Positions p = new Positions();
						p.setDeviceDesc(tvinstallposition.getText().toString());
			    		p.setMacAddr(node.getMacAddr());
			    		Cursor c = Positions.p.ResearchPosition(node.getMacAddr());
			    		if(c.moveToNext())
			    			p.UpdatePosition();
			    		else
			    			p.SavePosition();
			    		c.close();
						PhyDevices pd = new PhyDevices();
						pd.setMacAddr(node.getMacAddr());
						pd.setTypeId(data);
						pd.UpdateType();
					}
				}
				return false;
			}
		});
		 tvExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MCFacade.Instance().ClearHandler();
				finish();
			}
		});
   }
	public void ReceiveData(MCEvent me)
	{
		if(me == null)
		{
			Log.i("fasdfaf","me is null");
			return;
		}
		if(me.frameData != null && Algorithm.CombineTwoBytes(me.frameData[0], me.frameData[1]) == 266 && me.frameData[2] == 16 && me.recvResult == RecvResult.Success)
    	{
			int typeId = MCFacade.Instance().GetDevice(baseBusNo, baseBusNo).getTypeId();
			String type = MCFacade.Instance().GetSysCfgNode("m" + typeId);
			MCFacade.Instance().DelDevice(baseBusNo, 1);
			MCFacade.Instance().AddDevice(setBusNo, 1, type);
			MCFacade.Instance().GetDevice(setBusNo, 1).setTypeId(typeId);
			MCFacade.Instance().RefreshDevPool();
			PhyDevices phyDevices = new PhyDevices();
	   		phyDevices.BusNo = baseBusNo;
	   		phyDevices.Address = address;
	   		phyDevices.MacAddr = node.getMacAddr();
	   		phyDevices.DeleteDevice();
	   		phyDevices.BusNo = setBusNo;
	   		phyDevices.TypeId = typeId;
	   		phyDevices.Position = "";
	   		phyDevices.SaveDevice();
    	}
	}
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data){  
	    super.onActivityResult(requestCode, resultCode, data);  
		switch (ActivityJumpResult.GetActivityJumpResult(requestCode)) {
		   case Setting:
			  if(resultCode == 1)
			  {
				  node.setTypeID(this.data);
				  PhyDevices pd = new PhyDevices();
				  pd.Position = tvinstallposition.getText().toString();
				  pd.Address = address;
				  pd.MacAddr = node.getMacAddr();
				  pd.BusNo = baseBusNo;
				  pd.TypeId = this.data;
				  pd.UpdateDevice();
				  DeviceNode node1 = ((LoopCard) MCFacade.Instance().GetDevice(baseBusNo, baseBusNo)).getDeviceNodes().get(address);
				  node1.setPosition(pd.Position);
			  }
			  break;
		    default:
			  break;
		}
	}
	/**
	 * Leaving the screen by any way hands the facade's handler back.
	 */
	@Override
	protected void onDestroy() {
		MCFacade.Instance().ClearHandler();
		super.onDestroy();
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
		if( ev.getAction() == MotionEvent.ACTION_DOWN )
		{
			if(MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
