/*
 * Activity that shows how many devices each loop-card bus holds, rescans one bus or all buses, and
 * merges the scan result into the in-memory LoopCard nodes when the user exits. On start, a
 * ThrReload thread loads the stored PhyDevices rows and posts to handlerOnload, which rebuilds the
 * status text on the main thread. The scan button deletes the stored rows for the chosen buses and
 * records their devices in oldnodes and macsold. It then starts ThrProcess, a one-per-second
 * progress counter, and ThrWaitingForScan, which starts auto-addressing and polls each LoopCard
 * until parameter "1543" reads 65535. MAC frames reach ReceiveData through handlerReceiveData;
 * ReceiveData saves each new device, gives it a UI position and records it in newnodes and
 * macsnew. On exit the two MAC lists decide which LoopCard nodes are added, updated or removed,
 * and a result code is returned.
 */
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.controls.ManageDeviceItem;
import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.PhyDevices;
import com.talderia.fdm.entities.Positions;
import com.talderia.fdm.entities.UIPositions;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManageDevices2 extends Activity  {
	private ImageView buttonscan;
	private ImageView buttondelete;
	private ImageView buttonstop;
	private ImageView buttonSynResult;
	private TextView tvExit;
	/**
	 * Per-bus device counts indexed by busNo-1 and sized to GetBusAmount(); LoadDevices counts
	 * only rows with a type id above 127, while ReceiveData counts every device it finds.
	 */
	private int[] devCountOfBus;
	private TextView tvInfo;
	private Spinner sp;
	/**
	 * Devices currently shown: filled from the database by LoadDevices and from scan frames by
	 * ReceiveData.
	 */
	private List<PhyDevices> itemlist=new ArrayList<PhyDevices>();
	/**
	 * Scratch list of devices to drop; the scan button fills it, removes those devices from
	 * itemlist and keys, and turns each into an old node.
	 */
	private List<PhyDevices> itemlistdelete=new ArrayList<PhyDevices>();
	private int count=0;
	private int deletecount=0;
	private String module="ManageDevices";
	private Cursor uiPositionCursor;
	private Cursor positionCursor;
	// key: (busNo-1)*200 + address
	private Map<Integer, Integer> keys=new HashMap<Integer,Integer>();
	/**
	 * Set by the stop button or by handlerOnload once every polled bus has finished; it ends the
	 * ThrProcess and ThrWaitingForScan loops.
	 */
	private boolean isFinish;
	/**
	 * Set when a scan starts; on exit it selects result code 2 if nothing was saved.
	 */
	private boolean isThreadStop;
	/**
	 * True for a single-bus scan; handlerReadAgain then restarts the interaction host on the
	 * spinner's bus only.
	 */
	private boolean isScanByBus;
	private int[] indexs=new int[50];
	/**
	 * Set by the stop button so handlerOnload reports the scan as interrupted instead of complete.
	 */
	private boolean stopRead=false;
	/**
	 * Lets the spinner's initial selection callback pass without reposting items.
	 */
	private boolean firstload=true;
	/**
	 * Set on exit; it ends LoadDevices' cursor loop and the ThrWaitingForScan polling loop early.
	 */
	private boolean exit=false;
	/**
	 * Chooses result code 1 on exit; set when a scan deletes devices, when any frame reaches
	 * ReceiveData, or when the settings screen returns a device.
	 */
	private boolean saved;
	/**
	 * Devices removed by a scan, keyed by MAC; on exit, those whose MAC was not found again are
	 * removed from their LoopCard.
	 */
	private Map<Integer,DeviceNode> oldnodes=new HashMap<Integer,DeviceNode>();
	/**
	 * Devices found by ReceiveData during this screen's life, keyed by MAC.
	 */
	private Map<Integer,DeviceNode> newnodes=new HashMap<Integer,DeviceNode>();
	private boolean isnew=true;
	private boolean isold=true;
	private List<Integer> macsnew=new ArrayList<Integer>();
	private List<Integer> macsold=new ArrayList<Integer>();
	private String text="";
	/**
	 * Switches handlerOnload from load wording to scan wording with type-mismatch counts and
	 * progress.
	 */
	private boolean isscan=false;
	/**
	 * Type-mismatch count per bus, indexed busNo-1; only the all-buses scan resets it.
	 */
	private int[] NMatchCount=new int[50];
	/**
	 * Seconds-based progress from 0 to 100 written by ThrProcess and shown by handlerOnload.
	 */
	private int process=0;
	/**
	 * handlerOnload treats the scan as complete when finishcount, the number of buses that have
	 * reported completion, equals buscount.
	 */
	private int buscount=0;
	private int finishcount=0;
	private LoopCard lp;
	private Iterator<Map.Entry<Integer, Integer>> it;
	private Map.Entry<Integer, Integer> entry;
	int count1=1;
	/**
	 * UI positions already taken on the bus of the current frame; ReceiveData reloads it from the
	 * database for each frame and appends positions as it assigns them.
	 */
	private List<Integer> poIndexs=new ArrayList<>();
	/**
	 * Builds the screen, starts the background load and wires the spinner and the scan, delete,
	 * stop, report and exit controls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setFinishOnTouchOutside(false);
		setTitleColor(Color.BLACK);
		if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()){
			setContentView(R.layout.activity_manage_devices_small2_td_8);
		}else{
			setContentView(R.layout.activity_manage_devices_small2);
		}
		tvInfo=(TextView) findViewById(R.id.linearlayout1);
		// One text line per bus plus one for the progress line added during a scan.
		tvInfo.setLines(MCFacade.Instance().GetBusAmount()+1);
		tvExit=(TextView) findViewById(R.id.textViewexit);	
		sp=(Spinner) findViewById(R.id.spinner1);
		buttonSynResult=(ImageView) findViewById(R.id.buttonsynresult);
		List<String> busNoList=new ArrayList<String>();
		// Entry 0 means all buses; entries 1..N are bus numbers as strings, which the scan branch
		// parses back with Integer.parseInt.
		busNoList.add("全部控制器");
		for(int i=1;i<=MCFacade.Instance().GetBusAmount();i++){
			busNoList.add(i+"");	
			text+="控制器"+ i +"：共加载到000个设备； \n";
		}
		devCountOfBus=new int[MCFacade.Instance().GetBusAmount()];
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, busNoList);			
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);		
		// The database load runs off the main thread and hands its result back through
		// handlerOnload.
		Thread thr=new ThrReload();
		thr.start();		
		sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner fires once for its initial selection of entry 0; firstload absorbs
				// that call, so only a later return to entry 0 posts each item to handlerReload.
				if(position==0){					
					if(!firstload){
						for(int i=0;i<indexs.length;i++){
							indexs[i]=0;
						}
						for(int i=0;i<itemlist.size();i++){
							Message msg=new Message();
							msg.obj=itemlist.get(i);
							msg.what=count;
							handlerReload.sendMessage(msg);
						}
					}else{
						firstload=false;
					}
				}else{
					indexs[position-1]=0;									
					for(int i=0;i<itemlist.size();i++){
						if(itemlist.get(i).getBusNo()!=position){
							itemlistdelete.add(itemlist.get(i));
						}
					}
					for(int i=0; i<itemlistdelete.size(); i++){
					}
					itemlistdelete.clear();
					}
				}

			

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});

		// Pressing swaps in the pressed image; releasing restores it and opens SynResultActivity.
		buttonSynResult.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.report1g));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.report1w));	
					Intent intent=new Intent();
					intent.setClass(ManageDevices2.this,  SynResultActivity.class);
					startActivity(intent);
				}
				return false;
			}			
			
		});
		buttonscan=(ImageView) findViewById(R.id.buttonscan);
		buttonscan.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction()==MotionEvent.ACTION_DOWN){
							((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.scan1g));
						}else if(event.getAction()==MotionEvent.ACTION_UP){
							((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.scan1w));
							// A release starts a scan: it resets the text and progress state and
							// leaves only the stop button visible.
							text="";
							isscan=true;
							setProgress(MCFacade.Instance().GetBusAmount()*MCFacade.Instance().GetDevAmount());							
							isThreadStop=true;
							process=0;
							stopRead=false;
							buttonstop.setVisibility(View.VISIBLE);
							buttondelete.setVisibility(View.INVISIBLE);
							buttonscan.setVisibility(View.INVISIBLE);
							// Routes facade events to handlerReceiveData so scan frames reach
							// ReceiveData; the stop button and exit clear the handler again.
							MCFacade.Instance().SetHandler(handlerReceiveData);
							if(sp.getSelectedItem().toString().equals("全部控制器")){
								for(int i=0;i<devCountOfBus.length;i++){		
									devCountOfBus[i]=0;								
								}		
								for(int i=1; i<=MCFacade.Instance().GetBusAmount();i++){
									// The version shown is LoopCard parameter "1541" divided by
									// 100, so 215 shows as VA2.15.
									text+="控制器"+i +",版本号： "+"VA"+MCFacade.Instance().GetDevice(i, i).getMapParms().get("1541")/100.0f+",共扫描到0个设备, \n"; 
									
								}
								
								text+="扫描进度：扫描完成0%,共扫描到0个设备";								
								tvInfo.setText(text);
								// Every stored device row is deleted up front, and every known
								// device is queued so the loop after this branch turns it into an
								// old node.
								PhyDevices.pd.DeleteAll();								
								for(int i=0;i<itemlist.size();i++){
									itemlistdelete.add(itemlist.get(i));
								}
								keys.clear();
								itemlist.clear();
								count=0;								
								process=0;
								for(int i=0;i<indexs.length;i++){
									indexs[i]=0;
									NMatchCount[i]=0;
								}
								MCFacade.Instance().MonitorSuspend();								
								buttonscan.setEnabled(false);
								isFinish=false;									
								isScanByBus=false;
								Thread process=new ThrProcess();
								process.start();
								// Bus 0 tells ThrWaitingForScan to address and poll every bus that
								// has a LoopCard.
								Thread thrscan=new ThrWaitingForScan(0);
								thrscan.start();

							}else{						
								// Only the chosen bus restarts from zero; other buses keep their
								// earlier counts in the text.
								for(int i=1; i<=MCFacade.Instance().GetBusAmount();i++){
									if(i==Integer.parseInt(sp.getSelectedItem().toString())){
											devCountOfBus[i-1]=0;
											text+="控制器"+i +",版本号： "+"VA"+MCFacade.Instance().GetDevice(i, i).getMapParms().get("1541")/100.0f+",共扫描到0个设备, \n"; 
									}else{
										
										text+="控制器"+i +",版本号："+"VA"+MCFacade.Instance().GetDevice(i, i).getMapParms().get("1541")/100.0f+",共扫描到"+devCountOfBus[i-1]+"个设备； \n"; 
									}
								}								
								text+="扫描进度：扫描完成0%,共扫描到0个设备";
								tvInfo.setText(text);
								// Deletes only the chosen bus's rows and queues only that bus's
								// devices for removal.
								PhyDevices.pd.DeleteByBus(Integer.parseInt(sp.getSelectedItem().toString()));
								for(int j=0;j<itemlist.size();j++){
									if(itemlist.get(j).getBusNo()==Integer.parseInt(sp.getSelectedItem().toString())){
										itemlistdelete.add(itemlist.get(j));
									}
								}								
								count=0;
								process=0;
								for(int i=0;i<indexs.length;i++){
									indexs[i]=0;
								}
								buttonscan.setEnabled(false);
								isScanByBus=true;
								isFinish=false;
								Thread thrprocess=new ThrProcess();
								thrprocess.start();	
								MCFacade.Instance().MonitorSuspend();
								Thread thrscan=new ThrWaitingForScan(Integer.parseInt(sp.getSelectedItem().toString()));
								thrscan.start();

							}
							// Removing the address keys lets ReceiveData accept those addresses
							// again during this scan.
							for(int i=0;i<itemlistdelete.size();i++){
								itemlist.remove(itemlistdelete.get(i));
								keys.remove(itemlistdelete.get(i).getAddress()+(itemlistdelete.get(i).getBusNo()-1)*200);
							}
							// Each removed device becomes an old node keyed by MAC; exit drops it
							// from its LoopCard unless the scan reports the same MAC again.
							for(int i=0;i<itemlistdelete.size();i++){
								PhyDevices pd=itemlistdelete.get(i);
								pd.DeleteDevice();
								DeviceNode dn=new DeviceNode();
								dn.setUiPosition(itemlistdelete.get(i).getUiPosition());
								dn.setMacAddr(pd.MacAddr);
								dn.setAddress(itemlistdelete.get(i).getAddress());
								dn.setBusNo(itemlistdelete.get(i).getBusNo());
								dn.setTypeID(itemlistdelete.get(i).getTypeId());
								oldnodes.put(dn.getMacAddr(),dn);
								Log.i("fsadf", String.valueOf(dn.getMacAddr()));
								macsold.add(dn.getMacAddr());
								saved=true;
							}
							
						}
						return false;
					}		
					});
		
		buttondelete=(ImageView) findViewById(R.id.buttondelete);
		buttondelete.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.deleteall1g));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.deleteall1w));
					deletecount=0;	
							itemlistdelete.clear();							
							// Clears the nodes and UI positions of each LoopCard in the device
							// pool, then empties the UI-position and device tables.
							for(int j=0;j<MCFacade.Instance().GetDevPoolNum();j++){
								((LoopCard)MCFacade.Instance().GetDevByList(j)).getDeviceNodes().clear();
								((LoopCard)MCFacade.Instance().GetDevByList(j)).uiPositions.clear();
							}
							itemlist.clear();
							itemlistdelete.clear();
							keys.clear();
							UIPositions.p.DeleteAll();
							PhyDevices.pd.DeleteAll();
							oldnodes.clear();
							count=count-deletecount;
				
				}
				return false;
			}
		});
		
		buttonstop=(ImageView) findViewById(R.id.buttonstop);
		buttonstop.setVisibility(View.INVISIBLE);
		buttonstop.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.stop1g));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.stop1w));
					// Stops the interaction host and detaches the facade handler so no further
					// frames reach ReceiveData.
					MCFacade.Instance().GetLoopCardInterHost().Stop();
					buttonstop.setVisibility(View.INVISIBLE);
					buttondelete.setVisibility(View.INVISIBLE);				
					// isFinish ends both worker loops, and stopRead makes handlerOnload show the
					// current percentage with an interrupted note.
					isFinish=true;
					stopRead=true;
					buttonscan.setVisibility(View.VISIBLE);
					MCFacade.Instance().ClearHandler();				
				}
				return false;
			}
		});
		tvExit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				MCFacade.Instance().ClearHandler();
				Intent intent=new Intent();
				// Nothing is merged when no scan removed or found any device.
				if(macsold.size()>0||macsnew.size()>0){
					// A MAC in macsnew but not in macsold is a device unknown before the scan; a
					// MAC in both was removed and found again. For old [A,B] and new [B,C], C is
					// added, B is updated in place, and the next loop removes A.
					for(int i=0;i<macsnew.size();i++){
						isnew=true;
						for(int j=0;j<macsold.size();j++){
							if(macsnew.get(i).equals(macsold.get(j))){
								isnew=false;
								break;
							}
						}
						// The node's own bus selects the LoopCard; as elsewhere in this class,
						// GetDevice gets the bus number for both arguments.
						int busno=newnodes.get(macsnew.get(i)).getBusNo();
						LoopCard lc=(LoopCard) MCFacade.Instance().GetDevice(busno, busno);
						DeviceNode dn=newnodes.get(macsnew.get(i));
						if(isnew){
							lc.AddDeviceNode(newnodes.get(macsnew.get(i)));
							lc.ClearDeviceState(dn.getAddress());
						}else{
							// A re-found device is matched by UI position: an empty slot gets the
							// node, otherwise only the address changes, and the type changes only
							// while typeMatch is true, so a node ReceiveData marked as mismatched
							// keeps its type.
							if(lc.getDeviceNodes().get(dn.getUiPosition())==null){
								lc.AddDeviceNode(dn);
								lc.ClearDeviceState(dn.getAddress());
							}else{
								lc.getDeviceNodes().get(dn.getUiPosition()).setAddress(dn.getAddress());
								if(lc.getDeviceNodes().get(dn.getUiPosition()).typeMatch){
									lc.getDeviceNodes().get(dn.getUiPosition()).setTypeID(dn.getTypeID());
								}
							}
						}
						
					}
					// Old MACs not seen again are removed from their LoopCard, their fault count
					// is decremented and their device state is cleared.
					for(int i=0;i<macsold.size();i++){
						isold=true;
						
						for(int j=0;j<macsnew.size();j++){
							if(macsold.get(i).equals(macsnew.get(j))){
								isold=false;
								break;
							}
						}
						if(isold){
							((LoopCard) MCFacade.Instance().GetDevice(oldnodes.get(macsold.get(i)).getBusNo(), oldnodes.get(macsold.get(i)).getBusNo())).RemoveDeviceNode(oldnodes.get(macsold.get(i)));
							MCFacade.Instance().DescFaultNum(oldnodes.get(macsold.get(i)).getBusNo(), oldnodes.get(macsold.get(i)).getAddress());
							((LoopCard) MCFacade.Instance().GetDevice(oldnodes.get(macsold.get(i)).getBusNo(), oldnodes.get(macsold.get(i)).getBusNo())).ClearDeviceState(oldnodes.get(macsold.get(i)).getAddress());
						}
					}
					oldnodes.clear();
					newnodes.clear();
					macsnew.clear();
					macsold.clear();
				}	
				exit=true;
				
				// Result 1 when anything was saved or received, 2 when a scan ran without that,
				// and 0 otherwise.
				if(saved){
					setResult(1,intent);
				}else if(isThreadStop){
					setResult(2,intent);
				}else{
					setResult(0,intent);
				}
				finish();
			}
		});
	}	

	/**
	 * Runs on ThrReload's thread: it reads every stored device row into itemlist and keys, skips
	 * rows whose bus number is above the configured bus count, and stops early once exit is set.
	 */
	public void LoadDevices(){
		count=0;
		Cursor cursor=PhyDevices.pd.LoadAllDevices();
		while(cursor.moveToNext()&&!exit){
			PhyDevices pd =new PhyDevices();
			pd.UnPackRow(cursor);
			if(pd.BusNo<=devCountOfBus.length){
				itemlist.add(pd);
				if(pd.getTypeId()>127){
					devCountOfBus[pd.BusNo-1]++;
				}
				keys.put(pd.Address+(pd.BusNo-1)*200,0);
			}
		}
		// The text view is changed only from the main-thread handler.
		handlerOnload.sendEmptyMessage(0);		
	}
	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity, the
	 * main thread; each call rebuilds text from scratch.
	 */
	public Handler handlerOnload = new Handler() {
		public void handleMessage(Message msg) {
			text = "";
			int totalcount =  0;
			if (isscan) {
				for (int i = 1; i <= MCFacade.Instance().GetBusAmount(); i++) {
					text +=  "控制器" + i +  ",版本号："
							+ "VA"
							+ MCFacade.Instance()
									.GetDevice(i, i).getMapParms()
									.get("1541") / 100.0f + ",共扫描到"
							+ devCountOfBus[i - 1]
							+ "个设备； "
							+NMatchCount[i-1]+"个类型异常；\n";
					totalcount += devCountOfBus[i - 1];			

				}
				// If no bus has a LoopCard, buscount stays 0 and the first refresh already counts
				// as complete.
				if ((buscount == finishcount) || stopRead) {
					if (stopRead) {
						text += "扫描进度：扫描完成" + process + "%,共扫描到"
								+ totalcount + "个设备,扫描被中断";
					} else {
						text += "扫描进度：扫描完成100%,共扫描到"
								+ totalcount + "个设备";					
						// Setting isFinish here is what ends ThrProcess and ThrWaitingForScan
						// after a normal finish.
						isFinish = true;
					}
					buttonstop.setVisibility(View.INVISIBLE);
					buttonscan.setVisibility(View.VISIBLE);
					buttonscan.setEnabled(true);

				} else {
					// ThrProcess can reach 100 before the buses report done, so the shown value is
					// capped at 99% until completion; process 100 displays 99%.
					if (process > 98) {
						text += "扫描进度：扫描完成99%," + "共扫描到"
								+ totalcount + "个设备";
					} else {
						text += "扫描进度：扫描完成" + process + "%,"
								+ "共扫描到" + totalcount + "个设备";
					}
				}
			} else {
				for (int i = 1; i <= MCFacade.Instance().GetBusAmount(); i++) {
					text +=  "控制器" + i +  ",版本号： "
							+ "VA"
							+ MCFacade.Instance()
									.GetDevice(i, i).getMapParms()
									.get("1541") / 100.0f + ",共加载到"
							+ devCountOfBus[i - 1] + "个设备； \n";


				}

			}
			tvInfo.setText(text);	
		}
	};
	private class ThrReload extends Thread{
		@Override
		public void run() {
			LoadDevices();
		}
	}
	public Handler handlerReload = new Handler(){
		public void handleMessage(Message msg) {

			int arg = msg.arg1;
		} 
	};
	/**
	 * msg.obj carries an MCEvent; LoopCardInter.Receiver posts events here, and the scan button
	 * registers this handler with MCFacade.
	 */
	public Handler handlerReceiveData=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			MCEvent me = (MCEvent) msg.obj;
			ReceiveData(me);	
		}
	};
	/**
	 * Every event marks the session as saved, but only frames whose first two values combine to
	 * 2048 or 2168 and that hold more than 64 values are processed.
	 */
	public void ReceiveData(MCEvent me){
		saved=true;
		this.poIndexs.clear();	
		if(Algorithm.CombineTwoBytes(me.frameData[0], me.frameData[1])==2048||Algorithm.CombineTwoBytes(me.frameData[0], me.frameData[1])==2168){
			if(me.frameData.length>64){
				// Taken UI positions are reloaded from the database for each frame, so positions
				// saved by earlier frames count as used.
				Cursor cursor=UIPositions.p.getBusUIPosition(me.busNo);	
				while(cursor.moveToNext()){
					this.poIndexs.add(cursor.getInt(cursor.getColumnIndex("UIPosition")));
				}
				cursor.close();
				// LoopCard keeps both MAC frames as one table from key 2048, so slot i is address
				// i+1 whichever frame arrived. Duplicate check: slot i is looked up by key
				// (busNo-1)*200+i+1. On bus 2, slot 4 gives key 205.
				for(int i=0;i<128;i++){
					if(keys.containsKey((me.busNo-1)*200+i+1)){
						
						
					}else{						
						// Slots whose MAC parameter is 0 are skipped.
						if(((LoopCard)MCFacade.Instance().GetDevice(me.busNo, me.busNo)).getMapParms().get(""+(i+2048))!=0){
									PhyDevices pd=new PhyDevices();
									pd.setAddress(i+1);
									pd.setBusNo(me.busNo);
									pd.setMacAddr(((LoopCard)MCFacade.Instance().GetDevice(me.busNo, me.busNo)).getMapParms().get(""+(2048+i)));
									// Scanned devices are stored with type id 1.
									pd.setTypeId(1);
									pd.SaveDevice();
									DeviceNode dn=new DeviceNode();
									dn.setBusNo(pd.BusNo);
									dn.setAddress(i+1);
									dn.setMacAddr(pd.getMacAddr());
									dn.setTypeID(pd.getTypeId());
									newnodes.put(dn.getMacAddr(),dn);
									macsnew.add(dn.getMacAddr());
									// A MAC without a UIPositions row has never been placed, so it
									// gets a new position.
									uiPositionCursor=UIPositions.p.ResearchPosition(pd.MacAddr);
									if(!uiPositionCursor.moveToNext()){						
											// Takes the lowest position from 1 to 200 not in
											// poIndexs; with 1, 2 and 4 taken it picks 3. If all
											// 200 are taken, no position is saved.
											for(int k=1;k<=200;k++){
												if(!poIndexs.contains(k)){
												((LoopCard)MCFacade.Instance().GetDevice(me.busNo, me.busNo)).uiPositions.add(k);		
												this.poIndexs.add(k);
												UIPositions p=new UIPositions();														
												p.setUiPosition(k);
												p.setBusNo(pd.BusNo);
												p.setMacAddr(pd.MacAddr);
												p.SavePosition();
												pd.setUiPosition(k);
												dn.setUiPosition(k);
												break;
												}
											}							
										// Group and device descriptions for a newly placed MAC
										// come from the Positions table when a row exists.
										positionCursor = Positions.p.ResearchPosition(pd.MacAddr);
										if (positionCursor.moveToNext()) {
											dn.setGroupNo(positionCursor.getInt(
													positionCursor.getColumnIndex("GroupNo")));
											dn.setGroupDesc(positionCursor.getString((positionCursor
													.getColumnIndex("GroupDesc"))));
											dn.setDeviceNo(positionCursor.getInt(positionCursor
													.getColumnIndex("DeviceNo")));
											dn.setDeviceDesc(positionCursor.getString((positionCursor
													.getColumnIndex("DeviceDesc"))));
											dn.setPosition(dn.getGroupDesc() + dn.getDeviceDesc());
										}
										positionCursor.close();
									}else{
 										// A known MAC reuses the group and device descriptions
 										// stored with its UI position.
 										dn.setGroupNo(uiPositionCursor.getInt(
												uiPositionCursor.getColumnIndex("GroupNo")));
										dn.setGroupDesc(uiPositionCursor.getString((uiPositionCursor
												.getColumnIndex("GroupDesc"))));
										dn.setDeviceNo(uiPositionCursor.getInt(uiPositionCursor
												.getColumnIndex("DeviceNo")));
										dn.setDeviceDesc(uiPositionCursor.getString((uiPositionCursor
												.getColumnIndex("DeviceDesc"))));
										dn.setPosition(dn.getGroupDesc()
												+ dn.getDeviceDesc());
										// The type check runs only when the stored bus's LoopCard
										// already has a node at the stored UI position.
										if(((LoopCard) MCFacade.Instance().GetDevice(
												uiPositionCursor.getInt(uiPositionCursor
														.getColumnIndex("BusNo")), uiPositionCursor
														.getInt(uiPositionCursor
																.getColumnIndex("BusNo")))).getDeviceNodes()
														.containsKey(uiPositionCursor.getInt(uiPositionCursor
																.getColumnIndex("UIPosition")))){
 										// Compares the low two bits of the types. The new type is
 										// 1, so an existing node whose type ends in binary 00, 10
 										// or 11 mismatches unless the new type shifted right by 8
 										// equals 5. A mismatch increments this bus's count and
 										// clears typeMatch on the existing node.
 										if ((dn.getTypeID()&3) !=(((LoopCard) MCFacade.Instance().GetDevice(
 												uiPositionCursor.getInt(uiPositionCursor
														.getColumnIndex("BusNo")), uiPositionCursor
														.getInt(uiPositionCursor
																.getColumnIndex("BusNo")))).getDeviceNodes()
														.get(uiPositionCursor.getInt(uiPositionCursor
																.getColumnIndex("UIPosition"))).getTypeID()&3)) {
											if(dn.getTypeID()>>8!=5){
											NMatchCount[me.busNo - 1]++;
											((LoopCard) MCFacade
													.Instance().GetDevice(
															uiPositionCursor.getInt(uiPositionCursor
																	.getColumnIndex("BusNo")),
															uiPositionCursor.getInt(uiPositionCursor
																	.getColumnIndex("BusNo"))))
													.getDeviceNodes().get(uiPositionCursor.getInt(uiPositionCursor
															.getColumnIndex("UIPosition"))).typeMatch=false;											
											}
										}
									}
										// A MAC stored on another bus gets the lowest free
										// position on its new bus, and its position row is
										// replaced; on the same bus the stored position is kept.
										if(uiPositionCursor.getInt(uiPositionCursor.getColumnIndex("BusNo"))!=pd.BusNo){
											UIPositions	position=new UIPositions();	
											position.setUiPosition(uiPositionCursor.getInt(uiPositionCursor.getColumnIndex("UIPosition")));
											position.setBusNo(pd.BusNo);
											position.setMacAddr(pd.MacAddr);
											for(int k=1;k<=200;k++){
												if(!poIndexs.contains(k)){
													poIndexs.add(k);
													((LoopCard)MCFacade.Instance().GetDevice(me.busNo, me.busNo)).uiPositions.add(k);
													position.setUiPosition(k);
													position.Delete();
													position.SavePosition();
													pd.setUiPosition(k);
													dn.setUiPosition(k);

													break;
												}
											}
										}else{
											dn.setUiPosition(uiPositionCursor.getInt(uiPositionCursor.getColumnIndex("UIPosition")));
										}

									}
									uiPositionCursor.close();
									// Registering the key stops later frames from adding the same
									// address again during this scan.
									itemlist.add(pd);
									// The type name is system config node "m" plus the low four
									// bits of the type id, so type 1 gives "m1".
									String type = MCFacade.Instance().GetSysCfgNode("m"+(pd.TypeId&15));
									dn.setType(type);	
									keys.put((me.busNo-1)*200+i+1, 0);
									devCountOfBus[me.busNo-1]++;
									handlerOnload.sendEmptyMessage(0);
								}
							}
						}
					}
				}
		
	}

	/**
	 * Restarts the loop-card interaction host with a fresh LoopCardInter, on all buses or, when
	 * isScanByBus is set, on the spinner's bus only.
	 */
	public Handler handlerReadAgain = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			 if(!isScanByBus){
				List<Integer> loopCardNo = new ArrayList<Integer>();
					for(int i=1;i<=MCFacade.Instance().GetBusAmount();i++){
						loopCardNo.add(i);
					}
				MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, new LoopCardInter(), 60000, 6000);
				MCFacade.Instance().GetLoopCardInterHost().Exec();
			}else{
				List<Integer> loopCardNo = new ArrayList<Integer>();
				loopCardNo.add(Integer.parseInt(sp.getSelectedItem().toString()));
				MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, new LoopCardInter(), 60000, 6000);
				MCFacade.Instance().GetLoopCardInterHost().Exec();		
			}
		}
	};

	private class LoopCardInter implements ILoopCardInteraction{
		@Override
		public int LoopCardTask(byte[] sendBuf) {
			LoopCard lc;
			try {
				lc = (LoopCard) MContext.Instance().GetFactory().Factory("LoopCard");
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return MContext.Instance().getIProl().GenReadFrameData(lc.GetDeviceCfgNode("ADD_TPYE_START", "hex"), "100", null, sendBuf);
		}

		@Override
		public void Over(boolean timeOut, Map<Integer, Boolean> loopCardInterStat) {
			MCFacade.Instance().Log(module, "Over", "Run", 1);
		}

		@Override
		public boolean Profiler(int busNo, int address, RecvResult result, int[] frameData) {
			boolean matched=true;
			MCFacade.Instance().Log(module, "Profiler", "Run", 1);
			if(result==RecvResult.Success){
				if(frameData[2]==3){
					int startReg=Algorithm.CombineTwoBytes(frameData[0],frameData[1]);
					int regCnt=Algorithm.CombineTwoBytes(frameData[3],frameData[4]);
					if(startReg==512&&regCnt==256){
						return matched;
					}else{
						return false;
					}
				}else{
					return false;
				}
			}
			return false;
		}

		@Override
		public void Receiver(int busNo, int address, RecvResult result, int[] frameData) {
			MCFacade.Instance().Log(module, "Receiver", "Run", 1);
			MCEvent me = new MCEvent(busNo,address,result,frameData);
			Message msg = new Message();
			msg.obj = me;
			handlerReceiveData.sendMessage(msg);
		}	
	}

	/**
	 * Adds one to process per second until isFinish is set or process reaches 100, so a full run
	 * takes about 100 seconds.
	 */
	private class ThrProcess extends Thread{
		@Override
		public void run() {
			while(!isFinish){
				process++;
				try {
					sleep(1000);	
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(process==100){
					break;
				}
			}
		}
	}
	private class ThrWaitingForScan extends Thread{
		private int busNo;
		public ThrWaitingForScan(int busNo) {
			this.busNo=busNo;
		}		
		public void run() {
			// bus number -> 0 while scanning, 1 once the loop card reports completion
			Map<Integer,Integer> stateMap=new HashMap<Integer,Integer>();
			// Reset for each run; each bus that has a LoopCard adds one to buscount below.
			buscount=0;
			finishcount=0;
			if(busNo==0){
				for(int i=1;i<=MCFacade.Instance().GetBusAmount();i++){
					if(MCFacade.Instance().GetDevice(i, i)!=null){
						stateMap.put(i, 0);
						buscount++;
						LoopCard lp=(LoopCard) MCFacade.Instance().GetDevice(i, i);
						// Clearing "1543" to 0 before AutoSetAddress keeps a 65535 left from an
						// earlier scan from counting this bus as finished at once.
						lp.getMapParms().put("1543", 0);
						lp.AutoSetAddress();
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}					
				}				
			}else{
				if(MCFacade.Instance().GetDevice(busNo, busNo)!=null){
					stateMap.put(busNo, 0);
					buscount++;
					LoopCard lp=(LoopCard)MCFacade.Instance().GetDevice(busNo, busNo);
					lp.getMapParms().put("1543", 0);
					lp.AutoSetAddress();
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}		
			}
			while(!isFinish&&!exit){
				it=stateMap.entrySet().iterator();						
				while(it.hasNext()){	
					entry=it.next();

					if(entry.getValue()==0){
						if(MCFacade.Instance().GetDevice(entry.getKey(), entry.getKey())!=null){						
							lp=(LoopCard) MCFacade.Instance().GetDevice(entry.getKey(), entry.getKey());	
							// 65535 in parameter "1543" marks the bus finished; one last MAC read
							// is issued and the bus is not polled again.
							if((int)lp.getMapParms().get("1543")==65535){
								finishcount++;
								stateMap.put(entry.getKey(), 1);

								try {
									lp.ReadMacAddress(false);
									sleep(20);
								} catch (Exception e) {
								}
							}else{

								// While the bus is still scanning, each pass reads the MAC table
								// and the loop-card data, with pauses between requests.
								try {
									lp.ReadMacAddress(false);
									sleep(20);
									lp.ReadLoopCardData(false);	
									sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					
					}
				}
				// One UI refresh per pass over the buses, then a 200 ms pause.
				handlerOnload.sendEmptyMessage(0);
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

				}
			}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(ActivityJumpResult.GetActivityJumpResult(requestCode)){
		case Setting:
			// A device returned by the settings screen advances the row counter and marks the
			// session saved.
			if(resultCode==1){
				if(data!=null){
					Bundle bd=data.getExtras();
					if(bd!=null){
						int address=bd.getInt("address");
						int busno=bd.getInt("busno");
						int typeId=bd.getInt("type");		
						String type =MCFacade.Instance().GetSysCfgAttr("m"+typeId, "value");
						String desc=MCFacade.Instance().GetSysCfgAttr("m"+typeId, "desc");
						ManageDeviceItem item = new ManageDeviceItem(this, null);
						String[] itemstring=new String[]{count+"",type,desc,busno+"",address+"",""};
						item.setTypeId(typeId);
						item.setTextViewTextAll(itemstring);
						count++;
						saved=true;
					}
				}
			}
			break;
		// Reloads the device rows from the database on a new ThrReload thread.
		case ParmsSet:
				Message msg = new Message();
				msg.arg1 = 1;
				handlerReload.sendMessage(msg);
				Thread thr=new ThrReload();
				thr.start();

	}
	
}

	/**
	 * Each time the window regains focus, immersive full screen is reapplied to hide the status
	 * and navigation bars; these flags need KitKat (API 19) or later.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						|View.SYSTEM_UI_FLAG_FULLSCREEN
						|View.SYSTEM_UI_FLAG_IMMERSIVE);

			}
		}
	}
	/**
	 * Each ACTION_DOWN anywhere on the screen first sends message 0 to the facade's light handler,
	 * if one is set, and then dispatches normally.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			if(MCFacade.Instance().GetLightHandler()!=null){
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
		}
		
		
		return super.dispatchTouchEvent(ev);
	}
}
