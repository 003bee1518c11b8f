/*
 * Shows a scrolling text report of device communication tests and colours each failure red.
 * onCreate reads the intent extras and calls TestAll, which runs one of three tests: stored
 * linkage rules when count is positive, one node on the base bus when address is 1 to 200, or
 * every controller when address and busno are both 0. Each result line is appended to the shared
 * StringBuffer sb, and the text of each failure is also kept in failedString. A SpannableString is
 * then rebuilt from sb with red spans over the failures, and fullScrollHandler shows it and
 * scrolls to the bottom. ReceiveData adds lines for incoming MCEvent replies the same way.
 */
package com.talderia.fdmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.Linkage;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SendMessageActivity extends Activity {

	private TextView tvExit;
	private TextView  tvtext;
	private int address;
	private int busno;
	private int count;
	private Timer timer;
	private ScrollView sv;
	/**
	 * Holds the whole report. Every test appends to it, and the displayed text is rebuilt from it,
	 * so it only grows while the activity lives.
	 */
	private StringBuffer sb=new StringBuffer();
	private int totalCount = 0;//总共查询设备总数
	private int id = 0;
	/**
	 * Latest coloured copy of sb. ReceiveData and TestAll write it, and fullScrollHandler reads it
	 * when it sets the text.
	 */
	private SpannableString sss=null; 
	/**
	 * Unpacks an MCEvent from msg.obj and feeds it to ReceiveData.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MCEvent me = (MCEvent) msg.obj;
			ReceiveData(me);
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		this.setTitleColor(Color.BLACK);
		if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()==true){
			setContentView(R.layout.activity_send_message_td_8);//小屏
		}else {
			setContentView(R.layout.activity_send_message);
		}
		Intent itdata = this.getIntent();
		String message= itdata.getStringExtra("message");
		sb.append(message+"\n");
		// When extras are absent, address and busno default to 1 and count to 0, so an intent with
		// no extras runs the single-node test for address 1.
		address = itdata.getIntExtra("address", 1);
		busno = itdata.getIntExtra("busno", 1);
		count = itdata.getIntExtra("count", 0);

		tvtext = (TextView) findViewById(R.id.textview);
		tvExit = (TextView) findViewById(R.id.textViewexit);
		sv=(ScrollView)findViewById(R.id.scrollview1);
		tvExit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		tvtext.setMovementMethod(ScrollingMovementMethod.getInstance());
		tvtext.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Runs after the views are bound, because TestAll ends by posting to fullScrollHandler,
		// which touches tvtext and sv.
		TestAll();
	}
	/**
	 * Holds each failed entry exactly as it appears in sb. The span placement uses indexOf on this
	 * text, so each entry must match the appended text character for character.
	 */
	private List<String> failedString = new ArrayList<String>();
	public void ReceiveData(MCEvent me){

		// Events with no frame, or with an address outside 1 to 200, are dropped before anything
		// is written.
		if (me == null
				|| me.frameData == null
				|| me.address <= 0||me.address > 200)
			return;
		sb.append("总线:"+String.format("%03d", me.busNo)
				+"地址:"+String.format("%03d", me.address)+" ");
		// Byte 6 of the reply frame decides the outcome: 1 is reported as success, and any other
		// value as failure.
		if(me.frameData[6] == 1){
			sb.append(" 测试成功" + "\n");
		}else{
			sb.append(" 测试失败" + "\n");
			failedString.add("总线:"+String.format("%03d", me.busNo)
					+"地址:"+String.format("%03d", me.address));
		}		
		 sss= new SpannableString(sb);  
		  for(int i=0;i<failedString.size();i++){
			sb.indexOf(failedString.get(i));
			// The span starts at the entry's first match in sb and runs for the entry's length
			// plus 6. That covers the space after the address, the space before the result and the
			// four-character failure word. For example, a 12-character entry at offset 40 is
			// coloured from 40 to 58.
			sss.setSpan(new ForegroundColorSpan(0xffff0000), 
					sb.indexOf(failedString.get(i))
					, sb.indexOf(failedString.get(i)) 
			         + failedString.get(i).length() +6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		  }
		  
		   //配置给TextView  
		fullScrollHandler.sendEmptyMessage(0);
	}
	/**
	 * Posting through this handler runs setText and fullScroll on the thread that created the
	 * activity, after the text has been rebuilt.
	 */
	private  Handler fullScrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tvtext.setText(sss);
			sv.fullScroll(ScrollView.FOCUS_DOWN);			
		}
	};

	/**
	 * Runs on the Timer thread. It clears the facade handler, finishes the activity, then cancels
	 * the timer so the task does not repeat.
	 */
	private class CloseThr extends TimerTask
	{

		@Override
		public void run() {
			MCFacade.Instance().ClearHandler();
			finish();
			SendMessageActivity.this.timer.cancel();	
		}
		
	}

	private void TestNode(int busNo, int address, boolean byAddress) {
		// The same bus number is passed as both arguments to GetDevice, and the result is cast
		// to LoopCard. The node map is keyed by grid place: a rule's door is found by its
		// address instead. Either lookup assumes a node exists.
		Device dev;
		LoopCard lc1 = (LoopCard)(dev = MCFacade.Instance().GetDevice(busNo, busNo));
		Map<Integer,DeviceNode> nodes = lc1.getDeviceNodes();
		DeviceNode dn = byAddress ? null : nodes.get(address);
		// When several nodes share the address, the last one iterated is kept.
		if (byAddress)
			for (DeviceNode n : nodes.values())
				if (n.getAddress() == address) dn = n;
		int typeid = dn.getTypeID();
		sb.append("总线:"+String.format("%03d", busNo)
				+"地址:"+String.format("%03d", address)+" ");
		// The model key is "t" plus bits 4 to 7 of the type ID, so type 0x35 gives key "t3". The
		// model text is its "desc" attribute.
		String model = MCFacade.Instance().GetSysCfgAttr("t"+((typeid>>4)&0x0f),"desc");
		sb.append("型号:"+model);
		// A node fails if it is marked disconnected, or if its loop card is not Online even when
		// the node itself looks connected.
		if(dn.isDisconnect() || dev.getDevStat() != DeviceStat.Online){
			sb.append(" 测试失败" + "\n");
			// The entry includes the model text, so the red span in TestAll starts at the bus
			// label and reaches through the failure word.
			failedString.add("总线:"+String.format("%03d", busNo)
					+"地址:"+String.format("%03d", address)
					+" 型号:"+model);				
		}else{
			sb.append(" 测试成功" + "\n");
		}
	}

	@SuppressLint("NewApi") 
	private void TestAll() {

		Device dev;
		// Each rule selected on the linkage screen tests its own door.
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				// Rule ids arrive as extras id0 to id(count-1). A missing extra gives id 0, and a
				// rule with no row is skipped.
				Cursor cursor = Linkage.lin.LinkageSelect(getIntent().getIntExtra("id" + i, 0));
				if (cursor.moveToNext())
					TestNode(cursor.getInt(cursor.getColumnIndex("BusNo")), cursor.getInt(cursor.getColumnIndex("Address")), true);
				cursor.close();
			}
		} else if (address > 0 && address <= 200) {
			// This branch always uses the base bus from MainActivity, not the busno extra.
			TestNode(MainActivity.basebusNo, address, false);
		} else if (address == 0 && busno == 0) {
			// With address and busno both 0, fixed guidance lines are written first, then one line
			// per controller.
			sb.append("请检查主机指示灯是否闪烁；" + "\n");
			sb.append("请检查蜂鸣器是否发声；" + "\n");
			sb.append("若蜂鸣器与指示灯都无响应" + "\n");
			sb.append("请检查通信线是否接错或其他通信故障" + "\n");
			sb.append("安卓屏是否能正常切换三种颜色" + "\n");

			// Controllers are numbered from 1 to the busAmount setting inclusive. A non-numeric
			// setting makes parseInt throw.
			for (int i = 1; i <= Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("busAmount","value")); i++) {
				dev = MCFacade.Instance().GetDevice(i, i);
				// Any state other than Offline counts as normal here, unlike TestNode, which needs
				// Online.
				if(dev.getDevStat() != DeviceStat.Offline){
					sb.append("控制器"+dev.getBusNo()+":" + "通信正常" + "\n");
				}else{
					sb.append("控制器"+dev.getBusNo()+":" + "通信失败" + "\n");
					failedString.add("控制器"+dev.getBusNo()+":");
				}
			}
		}
		//统计是否通信失败并添加红色字体
		sss= new SpannableString(sb);  
		  for(int i=0;i<failedString.size();i++){
		    sb.indexOf(failedString.get(i));
			// Length plus 5 covers the text after each entry. For a node, that is a space and the
			// four-character failure word. For a controller entry, it is the four-character
			// failure text and the newline.
			sss.setSpan(new ForegroundColorSpan(0xffff0000), 
			        sb.indexOf(failedString.get(i))
			         , sb.indexOf(failedString.get(i)) 
			         + failedString.get(i).length() +5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		  }
		  //配置给TextView  
		fullScrollHandler.sendEmptyMessage(0);
	}
	/**
	 * Loop card callback. Replies go straight into ReceiveData, and the outgoing frame is built
	 * from the ADD_ACK_START setting.
	 */
	private class Readdata implements ILoopCardInteraction{
		@Override
		public void Receiver(int busNo, int address, RecvResult result,
				int[] frameData) {
			MCEvent me = new MCEvent(busNo, address, result, frameData);
			ReceiveData(me);
		}
		@Override
		public int LoopCardTask(byte[] sendBuf) {
			int frLen = 0;
			LoopCard loopCard = null;
			try {
				// If the factory throws, the returned frame length is 0.
				loopCard = (LoopCard)MContext.Instance().GetFactory().Factory("LoopCard");
			} catch (Exception e1) {
				e1.printStackTrace();
				return 0;
			}
			frLen = MContext.Instance().getIProl().GenReadFrameData(
					loopCard.GetDeviceCfgNode("ADD_ACK_START", "hex"), "D", null, sendBuf);
			return frLen;
		}
		public boolean Profiler(int busNo, int address, RecvResult result,
				int[] frameData) {
			// Accepts only a successful reply with frame byte 2 equal to 3, a start register (from
			// bytes 0 and 1) of 1280, and a register count (from bytes 3 and 4) of 13.
			if (!(result == RecvResult.Success && frameData[2] == 3)){
				return false;
			}
			int startRegister = Algorithm.CombineTwoBytes(frameData[0],
					frameData[1]);
			int regCount = Algorithm.CombineTwoBytes(frameData[3],
					frameData[4]);
			if(!(startRegister == 1280 && regCount == 13)){
				return false;
			}
			return true;
		}
		/**
		 * Completion and timeout are ignored here.
		 */
		@Override
		public void Over(boolean timeOut,
				Map<Integer, Boolean> loopCardInterStat) {
			
		}
		
	}
	@SuppressLint("NewApi")
	@Override
	  public void onWindowFocusChanged(boolean hasFocus) {
	      super.onWindowFocusChanged(hasFocus);
	      // Immersive flags are reapplied on each focus gain, and only on API 19 and later.
	      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	          if(hasFocus){
	        	  getWindow().getDecorView().setSystemUiVisibility(
	        			  		 View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
	        			  		 |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
	        			  		 |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
	        			  		 |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide nav bar  
	        			  		 |View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar  
	        			  		 |View.SYSTEM_UI_FLAG_IMMERSIVE);
	          }
	      }
	  }
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch-down signals the facade's light handler, if one is set. The event is still
		// dispatched normally afterwards.
		if (ev.getAction()== MotionEvent.ACTION_DOWN) {
			if(MCFacade.Instance().GetLightHandler() != null){
		   MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);    
				}
		}
		return super.dispatchTouchEvent(ev);
	}
}
