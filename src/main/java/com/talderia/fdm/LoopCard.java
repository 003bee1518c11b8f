/*
 * Drives one loop card on the bus by building register read and write frames, sending them, and
 * parsing replies into mapParms, keyed by the decimal string of each register address.
 * RealTimeMonitor polls the card block and the 0x6700 and 0x6800 status blocks. RecvFrame passes
 * each successful function-code-3 reply to DataAnalysis; a long 0x6700 reply then drives
 * DataToNodeState, which turns each registered DeviceNode's two status words into alarms, and the
 * 0x0601 block drives LoopCardStateCheck for wiring faults and message counters. The XML
 * configuration is loaded once into a static field shared by all instances. CloseDoor allows one
 * interaction at a time through writeComplete, which ReadAck sets back.
 */
package com.talderia.fdm;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.fdmsys.MainActivity;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoopCard extends Device implements IFDM
{
	/**
	 * Configuration that also builds the parameter name list: every name is the decimal string of
	 * one register address, so these ranges decide which keys the parameter map can hold.
	 */
	protected class FDMCfg extends XmlMode
	{
		public List<String> listParms;
		public @SuppressLint("UseSparseArrays")
		Map<Integer, String> MapHexIndex;

		public FDMCfg(InputStream is)
		{
			// The XML is loaded first, and the name list is then built independently of its
			// contents.
			LoadCfgFile(is);
			listParms = new ArrayList<String>();
			// 256 names, 0 through 255, one for each word DataAnalysis stores from a 0x0000 reply.
			for (int i = 0; i <= 0xFF; i++) {
				listParms.add(String.valueOf(i));
			}
			
			for (int i = 0x0100; i < 0x01C8; i++) {
				listParms.add(String.valueOf(i));
			}
			
			for (int i = 0x0200; i < 0x02C8; i++) {
				listParms.add(String.valueOf(i));
			}
			
			for (int i = 0x0500; i < 0x050D; i++) {
				listParms.add(String.valueOf(i));
			}
			
			// 0x0601 through 0x066B, the 0x6B words parsed from the 0x0601 block; these include
			// the 1547, 1548 and 1641 keys read by LoopCardStateCheck.
			for (int i = 0x0601; i < 0x066C; i++) {
				listParms.add(String.valueOf(i));
			}
			
			for (int i = 0x0800; i < 0x0900; i++) {
				listParms.add(String.valueOf(i));
			}
			for (int i = 0x0800; i < 0x0900; i++) {
				listParms.add(String.valueOf(i));
			}
			
			// 0x6700 through 0x677E; status word n of a node with address n+1 lives here, and the
			// 0x6800 range below holds the second status word.
			for (int i = 0x6700; i < 0x677F; i++) {
				listParms.add(String.valueOf(i));
			}
			
			for (int i = 0x6800; i < 0x687F; i++) {
				listParms.add(String.valueOf(i));
			}
			
		}
	}
	
	private int disconnectCount;
	public boolean disconnectFaultHappen;
	public boolean loopCardOfflineHappen;
	/**
	 * Static, so the first GetCfg call loads FDM.xml and every later LoopCard reuses the same
	 * object.
	 */
	protected static IConfigure cfg;	//配置文件
	@SuppressLint("UseSparseArrays")
	private Map<Integer, DeviceNode> deviceNodes=new HashMap<Integer, DeviceNode>();
	public List<Integer>  uiPositions=new ArrayList<Integer>();
	/**
	 * Indexed by node address minus one, so addresses run from 1 to 256; a value of 1 means an
	 * alarm was already raised and counted for that node.
	 */
	private int[] devicesState=new int[256];
	private DeviceNode deviceNode=null;
	/**
	 * Iteration cursors kept as fields and reused by DataToNodeState and NotifyResetFault.
	 */
	private Map.Entry<Integer, DeviceNode> entry=null;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, DeviceNode> linkageNodes=new HashMap<Integer, DeviceNode>();
	private ExceptionEvents ee;
	private Object lock=new Object(); 
	private boolean writeComplete=true;
	Iterator<Map.Entry<Integer, DeviceNode>> it;
	Thread run;
	public boolean isSJ=true;
	private int rightCount=0;
	public int devNum=0;
	private long offlineStart=0;
	public boolean firstRead=true;
	public long lastComuTime=0;
	public boolean readAll=true;
	public boolean isclosing;
	public boolean openLed;
	public boolean closeLed;
	public boolean tryRead=true;
	public boolean readVersion=true;
	public boolean autofind;
	public long totalMsgCnt=0;
	public long totalLostMsgCnt=0;
	
	/**
	 * GetCfg loads the shared configuration on first use, and its name list then seeds the
	 * parameter map that DataAnalysis fills.
	 */
	public LoopCard() {
		if (GetCfg() != null) {
			initMapParms(DeviceSupport.ListToMapParms(((FDMCfg) GetCfg()).listParms));
		}
	}
	/**
	 * Address i is 1-based; 0 or anything above 256 throws ArrayIndexOutOfBoundsException.
	 */
	public int GetDeviceState(int i)
	{
		return devicesState[i-1];
	}
	
	//清除设备状态
	public void ClearDeviceState(int i)
	{
		devicesState[i-1]=0;
	}
	
	public boolean getConnectFault() {
		return disconnectFaultHappen;
	}
	
	public boolean getLoopCardOffline() {
		return loopCardOfflineHappen;
	}

	public boolean CompareNodes(DeviceNode l,DeviceNode r)
	{
		return l.getMacAddr()==r.getMacAddr()&&l.getTypeID()==r.getTypeID();
	}

	/**
	 * A node arriving at an occupied UI position replaces the stored one only when its MAC or type
	 * differs; a match keeps the existing instance and its state.
	 */
	public  void AddDeviceNode(DeviceNode deviceNode)
	{
			if(deviceNodes.containsKey(deviceNode.getUiPosition()))
			{
				if(!CompareNodes(deviceNodes.get(deviceNode.getUiPosition()),deviceNode))
				{
					deviceNodes.put(deviceNode.getUiPosition(),deviceNode);
				}
	}
			else
			{
				deviceNodes.put(deviceNode.getUiPosition(),deviceNode);
			}
	}	

	public void RemoveDeviceNode(DeviceNode deviceNode)
	{
		if(deviceNodes.containsKey(deviceNode.getUiPosition()))
		{
			deviceNodes.remove(deviceNode.getUiPosition());
		}
	}

	public void ClearDeviceNode()
	{
		deviceNodes.clear();
	}
	
	/**
	 * Unlike AddDeviceNode, this overwrites any node already stored at the same UI position.
	 */
	public void AddLinkageNode(DeviceNode linkDeviceNode)
	{		
		linkageNodes.put(linkDeviceNode.getUiPosition(),linkDeviceNode);
	}
	
	public void ClearLinkageNode()
	{
		linkageNodes.clear();
	}

	/**
	 * Returns the live map, so callers share it with the status update loop.
	 */
	public Map<Integer, DeviceNode> getDeviceNodes()
	{
		return deviceNodes;
	}


	@Override
	public void Detection(boolean overLap) {
		// The start address comes from a config node; the count string C8 is passed unchanged to
		// the frame builder.
		int frameLen=GenReadFrameData(GetDeviceCfgNode("ADD_TPYE_START", "hex"), "C8", null);
		SendFrame(sendBuf,false,frameLen);
	   
	}

	/**
	 * Two MAC reads 20 ms apart; an interrupt skips the second read.
	 */
	public void ReadMacAddress(boolean overLap) {
		try {
			//读取MAC地址
			int frameLen=GenReadFrameData(GetDeviceCfgNode("ADD_MACADDR1", "hex"), "78", null);
			SendFrame(sendBuf,false,frameLen);
			Thread.sleep(20);
			frameLen=GenReadFrameData(GetDeviceCfgNode("ADD_MACADDR2", "hex"), "78", null);
			SendFrame(sendBuf,false,frameLen);
		} catch (InterruptedException e) {
			e.printStackTrace();
		  }
	}
	
	public void ReadLoopCardData(boolean overLap) {
		// The count 6B equals the 0x6B words DataAnalysis parses for the 0x0601 block.
		int frameLen=GenReadFrameData(GetDeviceCfgNode("ADD_LOOPCARD_START", "hex"), "6B", null);
		SendFrame(sendBuf,false,frameLen);
	}
	

	@Override
	public void Version(boolean overLap) {
		int frameLen=GenReadFrameData(GetDeviceCfgNode("ADD_VERSION_START", "hex"), "78", null);
		SendFrame(sendBuf,false,frameLen);
	}

	@Override
	public void ReadParms(String parmName, String addrType, boolean overLap)  {

	}
	
	@Override
	public void RealTimeMonitor(boolean overLap) {
		// Requests are spaced 20 ms apart; any exception, including an interrupt, silently ends
		// the cycle.
		try {
			ReadLoopCardData(false);
			Thread.sleep(20);
			int frameLen=GenReadFrameData("6700", "78",null);
			SendFrame(sendBuf,false,frameLen);
			Thread.sleep(20);
			frameLen=GenReadFrameData("6800", "78",null);
			SendFrame(sendBuf,false,frameLen);
			// The 0x0100 version block is requested only once, on the first cycle where the device
			// has not timed out, because readVersion is then cleared.
			if(getDevStat()!=DeviceStat.TimeOut&&readVersion)
			{
				readVersion=false;
				frameLen=GenReadFrameData("0100", "78",null);
				SendFrame(sendBuf,false,frameLen);
			}
		} catch (Exception e) {
		}
	}


	@Override
	protected void RecvFrame(RecvResult recvResult, int[] frameData) {

		// Only successful replies with function code 3 in byte 2 are parsed; bytes 0 and 1 carry
		// the start register.
		if (recvResult == RecvResult.Success) {
			if (3 == frameData[2])
			{
				DataAnalysis(frameData, mapParms);
				// 节点状态帧，更新各设备状态
				if (Algorithm.CombineTwoBytes(frameData[0],frameData[1])==0x6700&&frameData.length>100) {
					try {
						DataToNodeState();
					} catch (Exception e) {
					}
				}
				
			}
		} else {
			if (frameData != null) {
				int funcCode = frameData[2];
			} else {
				RecvResult result = RecvResult.Fault;
			}
		}
	}
	
	@Override
	public void Reset(int address, boolean overLap) {
		List<String> values = new ArrayList<String>();
		values.add(String.valueOf(0x2));
		int frameLen=GenWriteFrameData("0661", values, null);
		SendFrame(writeBuf,overLap,frameLen);
	}
	
	public void selfTest() {
		List<String> values = new ArrayList<String>();
		values.add(String.valueOf(1));
		int frameLen=GenWriteFrameData("0661", values, null);
		SendFrame(writeBuf,false,frameLen);
	}

	@Override
	public void SetParms(String parmName,List<String> values,boolean overLap) {
		
	}
	
	@Override
	protected IConfigure GetCfg() {
		if (cfg == null) {
			InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");//读取配置文件
			cfg = new FDMCfg(isCfgStream);
		}
		return cfg;
	}

	@Override
	public boolean GetFDMDoorStat(FDMDoorStat fdmDoorStat) {
		return false;
	}

	@Override
	public FDMStat GetFDMStat() {
		return null;
	}

	/**
	 * The address is used as the key into deviceNodes, so a node must be stored under that key or
	 * the first line throws NullPointerException.
	 */
	@Override
	public void ResetFault(int address, boolean overLap) {
			deviceNodes.get(address).hasfault=false;
			deviceNodes.get(address).setFdmStat(FDMStat.NORMAL);
			List<String> values = new ArrayList<String>();
			// Two nodes share one register: odd addresses send 8, even addresses send 800.
			if(address%2==0)
				values.add("800");
			else
				values.add(String.valueOf(0x8));
			// Integer division pairs addresses: 1 and 2 give 0x300, 3 and 4 give 0x301, 5 gives
			// 0x302.
			int busAddr=(address-1)/2+0x300;
			String hexIndex = Algorithm.WordToHexString(busAddr);
			int frameLen=GenWriteFrameData(hexIndex, values, null);
			SendFrame(writeBuf,overLap,frameLen);
	}

	@Override
	public void CloseDoor(int address, boolean overLap) {
		List<String> values = new ArrayList<String>();
		if(address%2==0)
			values.add("100");
		else
			values.add(String.valueOf(0x1));
		// Same pairing as ResetFault: address 6 gives (6-1)/2 = 2, so register 0x302, with value
		// 100 because 6 is even.
		int busAddr=(address-1)/2+0x300;
		String hexIndex = Algorithm.WordToHexString(busAddr);
		int frameLen=GenWriteFrameData(hexIndex, values, null);
		// The frame and the interaction reset are sent only while writeComplete is true; it is
		// cleared here and ReadAck.Over sets it back to true when the interaction finishes or
		// times out after 30 s.
		if(writeComplete)
		{	
			writeComplete=false;
			SendFrame(writeBuf,overLap,frameLen);
			List<Integer> loopCards = new ArrayList<Integer>();
			loopCards.add(this.getBusNo());
			// The interaction host then reads the ack block for this bus until ReadAck.Profiler
			// accepts a reply or 30 s pass, and ReadAck.Over reopens CloseDoor.
			MCFacade.Instance().GetLoopCardInterHost().Reset(loopCards, new ReadAck(), 30*1000, 666);
			MCFacade.Instance().GetLoopCardInterHost().Exec();
		}
	}
	
	/**
	 * Broadcasts value 8 to register 0x300 as a notify frame, then clears the fault flag, status
	 * and alarm-raised marker of every registered node locally.
	 */
	public void NotifyResetFault(boolean overLap)
	{
		List<String> values = new ArrayList<String>();
		values.add(String.valueOf(0x8));
		int frameLen=GenNotifyFrameData(Algorithm.WordToHexString(0x300), values, null);
		SendFrame(sendBuf,overLap,frameLen);
		Iterator<Map.Entry<Integer, DeviceNode>> it= deviceNodes.entrySet().iterator();
		while(it.hasNext())
		{
			entry=it.next();
			deviceNode=entry.getValue();
			deviceNode.hasfault=false;
			deviceNode.setFdmStat(FDMStat.NORMAL);
			devicesState[deviceNode.getAddress()-1]=0;
		}
	}

	@Override
	public void Fire(int address, boolean overLap) {
		
	}

	/**
	 * Writes 1 to register 0x0606 with no overlap.
	 */
	public void AutoSetAddress() {
		List<String> values = new ArrayList<String>();
		values.add(String.valueOf(0x01));
		int frameLen=GenWriteFrameData("0606", values, null);
		SendFrame(writeBuf,false,frameLen);
	}
	
	/**
	 * Writes 2 to register 0x061C when b is true and 1 otherwise.
	 */
	public void VersionSet(boolean b) {
		List<String> values = new ArrayList<String>();
		if(b)
			values.add(String.valueOf(0x02));
		else
			values.add(String.valueOf(0x01));
		int frameLen=GenWriteFrameData("061C", values, null);
		SendFrame(writeBuf,false,frameLen);
	}
	
	public void AutoFind(boolean b) {
		List<String> values = new ArrayList<String>();
		if(b)
		values.add(String.valueOf(0x01));
		else
		values.add(String.valueOf(0x00));
		int frameLen=GenWriteFrameData("061A", values, null);
		// The write is skipped entirely while the device is Offline, so the request is not queued
		// for later.
		if(getDevStat()!=DeviceStat.Offline)SendFrame(writeBuf,false,frameLen);
	}
	
	/**
	 * The caller supplies the whole value list written from register 0x300 onward.
	 */
	public void Fire(List<String> values,boolean overLap) {
		int busAddr=0x300;
		String hexIndex = Algorithm.WordToHexString(busAddr);
		int frameLen=GenWriteFrameData(hexIndex, values, null);
		SendFrame(writeBuf,overLap,frameLen);
	}
	
	public void SetType(List<String> values,boolean overLap) {
		int busAddr=0x200;
		String hexIndex = Algorithm.WordToHexString(busAddr);
		int frameLen=GenWriteFrameData(hexIndex, values, null);
		SendFrame(writeBuf,overLap,frameLen);
	}
	
	public void CloseAlarm(String value,int index,boolean overLap) {
		List<String> values = new ArrayList<String>();
			values.add(value);
		// Index is 1-based: index 1 writes register 0x400 and index 3 writes 0x402.
		int busAddr=0x400+index-1;
		String hexIndex = Algorithm.WordToHexString(busAddr);
		int frameLen=GenWriteFrameData(hexIndex, values, null);
		SendFrame(writeBuf,overLap,frameLen);
	}
	
	public void CloseAlarm(List<String> values,int startIndex,boolean overLap) {
		// Here startIndex is added without subtracting one, so startIndex 0 writes from 0x200.
		int busAddr=0x200+startIndex;
		String hexIndex = Algorithm.WordToHexString(busAddr);
		int frameLen=GenWriteFrameData(hexIndex, values, null);
		SendFrame(writeBuf,overLap,frameLen);
	}
	public void SetNodeType(String value,int index,boolean overLap) {
		List<String> values = new ArrayList<String>();
		// The value is parsed as a decimal integer before being turned into a hex word, so a
		// non-numeric string throws NumberFormatException; index 1 targets 0x200.
		values.add(Algorithm.WordToHexString(Integer.parseInt(value)));
		int busAddr=0x200+index-1;
		String hexIndex = Algorithm.WordToHexString(busAddr);
		int frameLen=GenWriteFrameData(hexIndex, values, null);
		SendFrame(writeBuf,overLap,frameLen);
	}
	
	public void SetNodeType(List<String> values) {
		int frameLen=GenWriteFrameData("0200", values, null);
		SendFrame(writeBuf,false,frameLen);
	}
	
	/**
	 * Writes 1 to register 0x0603; SetComplementCodeOff writes 0 to the same register.
	 */
	public void SetComplementCodeOn(boolean overLap) {
		List<String> values = new ArrayList<String>();
		values.add(String.valueOf(1));
		int framelen=GenWriteFrameData("0603", values, null);
		SendFrame(writeBuf,overLap,framelen);
	}
	
	public void SetComplementCodeOff(boolean overLap) {
		List<String> values = new ArrayList<String>();
		values.add(String.valueOf(0));
		int framelen=GenWriteFrameData("0603", values, null);
		SendFrame(writeBuf,overLap,framelen);
	}
	
	/**
	 * Picks the block by its start register; payload words begin at byte 4, and register start+i
	 * is stored under the decimal string of that sum. Any exception, such as a frame too short for
	 * its block, is printed, and the values stored before it stay in the map.
	 */
	private void DataAnalysis(int[] frameData, Map<String, Integer> destParms) {
		try {
			int startAddr = Algorithm.CombineTwoBytes(frameData[0], frameData[1]);//解析数据
			String dataString = "";
			// The whole frame is logged in hex on every parse, before any block is matched.
			for (int i = 0; i < frameData.length; i++) {
				dataString += Integer.toHexString(frameData[i] & 0xff) + " ";
			}
			Log.i("DataAnalysis", dataString);
		if(startAddr == 0x00) {
				int listIndex = startAddr;
				for (int i = 0; i < 256; i++) {
					// Word i is built from bytes 4+2i and 5+2i, so a 256-word reply needs at least
					// 516 ints.
					destParms.put(String.valueOf(i + listIndex), Algorithm.CombineTwoBytes(frameData[4 + i * 2], frameData[4 + i * 2 + 1]));
				}
			} else if (startAddr == 0x0100) {

				int listIndex = startAddr;
				for (int i = 0; i < 0x78; i++) {
					destParms.put(String.valueOf(i + listIndex), Algorithm.CombineTwoBytes(frameData[4 + i * 2], frameData[4 + i * 2 + 1]));
				}

			}else if (startAddr == 0x0601) {

				int listIndex = startAddr;
				for (int i = 0; i < 0x6b; i++) {
					destParms.put(String.valueOf(i + listIndex), Algorithm.CombineTwoBytes(frameData[4 + i * 2], frameData[4 + i * 2 + 1]));
				}
				
				LoopCardStateCheck(); //自检
			} else if (startAddr == 0x0800) {
				int listIndex = startAddr;
				for (int i = 0; i < 0x3c; i++) {
					// This block uses four-byte values: value i is built from bytes 4+4i through
					// 7+4i, for 60 values.
					destParms.put(String.valueOf(i + listIndex), Algorithm.CombineFourBytes(frameData[4 + i * 4], frameData[4 + i * 4 + 1], frameData[4 + i * 4 + 2], frameData[4 + i * 4 + 3]));
				}
			}else if (startAddr == 0x0878) {
				// The 0x0878 reply is stored as the next 60 values, keys 0x83C to 0x877, following
				// the 60 stored from the 0x0800 reply.
				for (int i = 0; i < 0x3c; i++) {
					destParms.put(String.valueOf(i + 0x83c), Algorithm.CombineFourBytes(frameData[4 + i * 4], frameData[4 + i * 4 + 1], frameData[4 + i * 4 + 2], frameData[4 + i * 4 + 3]));
				}
				
			} else if (startAddr == 0x6700) {
				int listIndex = startAddr;
				for (int i = 0; i < 0x78; i++) {
					destParms.put(String.valueOf(i + listIndex), Algorithm.CombineTwoBytes(frameData[4 + i * 2], frameData[4 + i * 2 + 1]));
				}
				
			} else if (startAddr == 0x6800) {
				int listIndex = startAddr;
				for (int i = 0; i < 0x78; i++) {
					destParms.put(String.valueOf(i + listIndex), Algorithm.CombineTwoBytes(frameData[4 + i * 2], frameData[4 + i * 2 + 1]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after a 0x6700 parse. For each node, address+0x66FF and address+0x67FF select its words
	 * in the 0x6700 and 0x6800 blocks; for address 5 these are keys 26372 and 26628.
	 */
	private void DataToNodeState() throws InterruptedException 
	{
		disconnectCount=0;
		it= deviceNodes.entrySet().iterator();
		while(it.hasNext())
		{
			entry=it.next();
			deviceNode=entry.getValue();
			if(deviceNode==null)Log.i("deviceNode","null");
			// Nodes whose first status word has not been read yet are skipped.
			if(mapParms.get(String.valueOf(deviceNode.getAddress()+0x66FF))==null)continue;
			deviceNode.SetStateAnalysis(mapParms.get(String.valueOf(deviceNode.getAddress()+0x66FF)).intValue(),mapParms.get(String.valueOf(deviceNode.getAddress()+0x67FF)).intValue());
			// Events fire only when the first word changes from the last one seen, so an unchanged
			// state is not reported again.
			if(mapParms.get(String.valueOf(deviceNode.getAddress()+0x66FF)).intValue()!=deviceNode.getLastStatus())
			{
				deviceNode.setLastStatus(mapParms.get(String.valueOf(deviceNode.getAddress()+0x66FF)).intValue());
				if(deviceNode.isLeftDoorClose())
				{
					ee=new ExceptionEvents();
					ee.setExceptionType("报警");
					ee.setInstallPosition(deviceNode.getPosition());
					ee.setTypeID(1);
					ee.setHappenTime(MainActivity.date);
					ee.setExceptionContent("余压报警");
					ee.setBusNo(deviceNode.getBusNo());
					ee.setAddress(deviceNode.getAddress());
					// The marker ensures the fault count, alarm output, DO, fire LED and saved
					// event happen once per node until it is cleared by ClearDeviceState or
					// NotifyResetFault.
					if(devicesState[deviceNode.getAddress()-1]==0) {
						devicesState[deviceNode.getAddress()-1]=1;
						IncFaultNum(deviceNode.getBusNo(),deviceNode.getAddress());
						MCFacade.Instance().GetCTL().CTLAlarm(true, false);
						FDMCTL ctl = (FDMCTL) MCFacade.Instance().GetCTL();
						ctl.OpenDO(false);
						ctl.FireLedCtl(LEDStat.LIGHT, true, false);
						ee.SaveException();
					}
					
				}
			}
		}
	}
		
	
	/**
	 * Key 1641 is register 0x0669 in the 0x0601 block; bit 0x08 set means a wiring fault. A
	 * missing key throws NullPointerException, which DataAnalysis catches.
	 */
	private void LoopCardStateCheck() {
		if((mapParms.get("1641").intValue()&0x08)==0x08)
		{
			// disconnectFaultHappen limits the LED, alarm and saved event to once per fault; it is
			// cleared as soon as a reply shows the bit off.
			if (!disconnectFaultHappen) {
				ee=new ExceptionEvents();
				MContext.Instance().GetCTL().CTLFaultLed(true, false);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				MCFacade.Instance().GetCTL().CTLAlarm(true, false);
				ee.setBusNo(this.getBusNo());
				ee.setExceptionType("故障");
				ee.setInstallPosition("");
				ee.setTypeID(100);
				ee.setHappenTime(MainActivity.date);
				ee.setExceptionContent("控制器接线故障");
				disconnectFaultHappen=true;
				ee.SaveException();
			}
		} else disconnectFaultHappen = false;
		// The reported values for registers 1547 and 1548 are added on every 0x0601 reply, so
		// these totals grow with each poll.
		totalLostMsgCnt +=mapParms.get("1547");
		totalMsgCnt +=mapParms.get("1548");
	}

	/**
	 * Callback for the interaction that CloseDoor starts; Over is what lets another CloseDoor send
	 * again.
	 */
	private class ReadAck implements ILoopCardInteraction 
	{

		@Override
		public int LoopCardTask(byte[] sendBuf) 
		{
			// Builds a read of 0xD words from the configured ack start directly into the buffer
			// supplied by the interaction host.
			int frameLen=MContext.Instance().getIProl().GenReadFrameData(GetDeviceCfgNode("ADD_ACK_START", "hex"), "d",null,sendBuf);
			return frameLen;
		}

		@Override
		public void Over(boolean timeOut,  Map<Integer, Boolean> loopCardInterStat) {
			writeComplete=true;
		}

		@Override
		public boolean Profiler(int busNo, int addr, RecvResult recvResult, int[] frameData) {
			// A reply counts as the ack only if it succeeded, carries function code 3 and starts
			// at register 0x500.
			return recvResult==RecvResult.Success
					&&frameData[2]==3&&Algorithm.CombineTwoBytes(frameData[0], frameData[1])==0x500;
		}
		
		@Override
		public void Receiver(int busNo, int addr, RecvResult recvResult, int[] frameData) {
		}
	}
}
