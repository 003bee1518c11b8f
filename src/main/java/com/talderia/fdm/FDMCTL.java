/*
 * Drives one controller board on bus 31 at address 0xFE. Each command builds a read or write frame
 * for a named parameter with the frame builders, sends it with SendFrame, and the replies come
 * back through RecvFrame into mapParms. Most LED, buzzer and door outputs are guarded by boolean
 * flags such as islighting, isdooropening and isfaulting, so a repeated request sends nothing
 * until the opposite request clears the flag. Fault checks read mapParms, while Exception and
 * DescFaultCnt keep the mainBoard latches and the monitorfault counter in step so each power fault
 * is logged once per occurrence. Several operations run on their own thread with short sleeps
 * between frames, and the state queries walk every LoopCard in the MCFacade pool and test each
 * DeviceNode's type bits and door flags.
 */
package com.talderia.fdm;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.fdmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FDMCTL extends CTL {

	/**
	 * Static and shared by every instance; GetCfg loads it lazily on its first call.
	 */
	protected static IConfigure cfg;
	protected static List<String> listParms;
	/**
	 * Built from listParms by ReloadMapHexIndex and passed to DataToParmsNew so a read reply can
	 * be stored under parameter names.
	 */
	@SuppressLint("UseSparseArrays") protected static Map<Integer, String> MapHexIndex;

	/**
	 * Only SetFireAllowed("N") makes this false; any other string, including null, sets it back to
	 * true.
	 */
	private boolean fireAllowed = true;
	 // 联动间隔
	 private int fireInvl = 10;

	/**
	 * Counts active power faults: Exception adds one per newly latched main or battery fault
	 * outside demo mode, and DescFaultCnt removes one but never goes below zero.
	 */
	private int monitorfault = 0;
	private boolean isSmallScreen = false;

	public boolean infoSend = true;

	/**
	 * 控制器从正常转向故障时刻的初始化状态
	 */
	public int[] mainBoard = new int[3];
	public boolean isSmallScreen() {
		return isSmallScreen;
	}
	private Handler resetHandler;
	private Handler handlerFire;
	/**
	 * islighting and istwinkling record the last fire LED command sent by FireLedCtl, so an
	 * identical request sends no frame.
	 */
	private boolean istwinkling;
	private boolean islighting;
	/**
	 * isdooropening guards OpenDO and CloseDO; isdooropen and isdoorclose guard DoorOpenLed and
	 * DoorCloseLed in the same way.
	 */
	private boolean isdooropening;
	private boolean isdooropen;
	private boolean isdoorclose;

	/**
	 * isfaulting guards FaultLed and isalarming guards the "on" branch of Alarm; ResetAllFaults
	 * clears both at the end of its thread.
	 */
	private boolean isfaulting;
	private boolean isalarming;
	private long alarmOffTime = 0;
	/**
	 * Set by FireAlarm and cleared by CloseLinkage and ResetAllFaults; while set, a TWINKLE
	 * request uses a fixed first value instead of the configured one.
	 */
	private boolean isfirehappening;
	private boolean fireHappened;
	public int ctlState;
	private int fireCtlCnt;

	public void SetResetHandler(Handler resetHandler) {
		this.resetHandler = resetHandler;
	}

	 // 通过su执行命令,需要root
	 private void execCommand(String command) {
	     try {
	         // Starts a su shell and writes the command and then "exit" to its standard input. The
	         // method returns after flushing without waiting for the process, and any exception is
	         // only printed.
	         Process process = Runtime.getRuntime().exec("su");
	         DataOutputStream os = new DataOutputStream(process.getOutputStream());
	         os.writeBytes(command + "\n");
	         os.writeBytes("exit\n");
	         os.flush();
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	 }

	 public void setSmallScreen(boolean isSmallScreen) {
		this.isSmallScreen = isSmallScreen;
	}

	public boolean GetFireAllowed() {
		return fireAllowed;
	}
	public void SetFireHandler(Handler handlerFire){
		this.handlerFire = handlerFire;
	}
	public int getMonitorfault() {
		return monitorfault;
	}

	public void resetMonitorfault() {
		this.monitorfault = 0;
	}

	public String GetVersion(){
		// The low byte of DEV_VERSION_H is the first field, and the high and low bytes of
		// DEV_VERSION_L are the other two; for example H=0x0001 and L=0x0203 give "1.2.3".
		return (mapParms.get("DEV_VERSION_H") & 0xFF) + "." + (mapParms.get("DEV_VERSION_L") >> 8) + "." + (mapParms.get("DEV_VERSION_L") & 0xFF);
	}

	public String GetSystemTime(){
		// A zero first word means the time has not been read yet, so "error" is returned instead
		// of a date.
		if (mapParms.get("SYSTIME1") == 0) return "error";
		// Each of the three words packs two fields, high byte first; for example SYSTIME1=0x1803
		// gives year 24 and month 3.
		int year = mapParms.get("SYSTIME1") >> 8;
		int month = mapParms.get("SYSTIME1") & 0xFF;
		int day = mapParms.get("SYSTIME2") >> 8;
		int hour = mapParms.get("SYSTIME2") & 0xFF;
		int minute = mapParms.get("SYSTIME3") >> 8;
		int second = mapParms.get("SYSTIME3") & 0xFF;
		Calendar cal = Calendar.getInstance();
		// The year is stored as an offset from 2000, and Calendar months are zero-based, hence
		// month-1. Stored words 0x1803, 0x0F09 and 0x1E05 format as "20240315.093005".
		cal.set(year+2000,month-1,day,hour,minute,second);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");
		return dateFormat.format(cal.getTime());
	}

	public void SetFireAllowed(String strFlag) {
		// Comparing against the literal keeps a null argument from throwing; null falls through to
		// the final branch and enables firing.
		if("Y".equals(strFlag)) {
			fireAllowed = true;
		} else if ("N".equals(strFlag)) {
			fireAllowed = false;
		} else {
			fireAllowed = true;
		}
	}
	// 设置间隔时间
	public void setFireInvl(int Invl) {
		this.fireInvl = Invl;
	}


	@Override
	public IConfigure GetCfg() {
		// The configuration is static and loaded once. Every FDMCTL instance shares cfg,
		// listParms and MapHexIndex; each instance fills its own mapParms from them.
		if (cfg == null) {
			cfg = new XmlMode();
			// load CTL config file.
			InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");
			cfg.LoadCfgFile(isCfgStream);
			// Get CTL read param name list.

			listParms = cfg.GetNodeChilds("ctlReadParms");
			// Get CTL read param hex number list.
			MapHexIndex = DeviceSupport.ReloadMapHexIndex(listParms, cfg);
		}
		// Load data into mapParms
		if (mapParms.isEmpty())
			initMapParms(DeviceSupport.ListToMapParms(listParms));

		return cfg;
	}

	@Override
	public void RecvFrame(int busNo, int address, RecvResult recvResult,
						  int[] dataRecv) {
		// Only successful frames from the board address are decoded; replies from other addresses
		// are left to other handlers.
		if (recvResult == RecvResult.Success && 0xFE == address) {
			try {
				Algorithm.CombineTwoBytes(dataRecv[0],
						dataRecv[1]);
				// Byte 2 is the command code, and only 0x03 replies are unpacked into mapParms.
				// Any exception while decoding is swallowed, so a malformed reply is dropped
				// without being reported.
				int command = dataRecv[2];
				if (0x03 == command) {
					DeviceSupport.DataToParmsNew(dataRecv, mapParms, MapHexIndex);
				}
			} catch (Exception e) {

			}
		}
	}


	public void BatOn() {
		String parmName = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add("0");
		// GenWriteFrameData fills sendBuf and returns the frame length that SendFrame needs, so
		// each frame must be sent before the next builder call reuses sendBuf. Writing "0" here
		// and "1" in BatOFF is the only difference between the two methods.
		int frameLen = GenWriteFrameData(parmName, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	public void BatOFF(){
		String parmName = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		int frameLen = GenWriteFrameData(parmName, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	/**
	 * Sends the caller's string unchanged as the value of the same register that BatOn and BatOFF
	 * write.
	 */
	public void BatAndType(String on){
		String parmName = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add(on);
		int frameLen = GenWriteFrameData(parmName, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	public void AddBoardType(){
		String parmName = "00F8";
		List<String> listValue = new ArrayList<String>();
		// Writes 2 to the register at 00F8, which SetCTLType writes with 1.
		listValue.add("2");
		int frameLen = GenWriteFrameData(parmName, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}
	public void ReadSystemTime(boolean newThread) {
		// Requests three consecutive words starting at SYSTIME1, which the reply handler stores as
		// the SYSTIME1 to SYSTIME3 words that GetSystemTime reads.
		int frameLen = GenReadFrameData(GetDeviceCfgNode("SYSTIME1", "hex"), "3", null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	public void SetSystemTime(int year,int month,int day,int hour,int minute,int second){
		String parmName = "00FC";
		List<String> listValue = new ArrayList<String>();
		// Uses the same high and low byte layout that GetSystemTime reads, so the year must be
		// passed as years after 2000 for the value to read back correctly; for example year 24 and
		// month 3 give 0x1803.
		listValue.add(Algorithm.WordToHexString((year << 8) | month));
		listValue.add(Algorithm.WordToHexString((day << 8) | hour));
		listValue.add(Algorithm.WordToHexString((minute << 8) | second));
		int len = GenWriteFrameData(parmName, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, len);
	}

	@Override
	public void ReadCTLStat(boolean newThread) {
		int frameLen;
		// Reads four words from CAN_STA and then one word from ADD_SYS_FLAG, with a 50 ms gap so
		// the second request does not follow the first too closely.
		frameLen = GenReadFrameData(GetDeviceCfgNode("CAN_STA", "hex"), "4", null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		frameLen = GenReadFrameData(GetDeviceCfgNode("ADD_SYS_FLAG", "hex"), "1", null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	public void ChangeBaud(boolean high){
		String parmName = "00F2";
		List<String> listValue = new ArrayList<String>();
		// true selects "0" and false selects "1".
		if (high) {
			listValue.add("0");
		} else
			listValue.add("1");
		int frameLen = GenWriteFrameData(parmName, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}


	// 复位故障
	public void ResetAllFaults() 
	{
		// Runs on its own thread because the sequence includes sleeps totalling more than two
		// seconds. Device polling is suspended for the whole sequence and resumed once the devices
		// have been reset.
		Thread run = new Thread() {
			DeviceNode dn;

			@Override
			public void run() {
				MCFacade.Instance().MonitorSuspend();
				// Each output is switched off with a 20 ms gap between frames, followed by a 2 s
				// pause before the loop cards are reset.
				CTLFaultLed(false, false);
				//延时确保远程控制器故障指示灯关闭
				try {
					Thread.sleep(20);
					CTLAlarm(false, false);
					Thread.sleep(20);
					CloseFaultLed(false, false);
					Thread.sleep(20);
					CloseFireLedCtl(LEDStat.LIGHT, false,false);
					// CloseDO sends a frame only if isdooropening is set. Otherwise this call does
					// nothing.
					CloseDO(false);
					Thread.sleep(2000);
					for (int i = 0; i < MCFacade.Instance().GetDevPoolNum();
						 i++) {
					// Null pool entries are skipped; each other entry is reset, its disconnect
					// flag is cleared and it is marked Online.
					IFDM fdm = (IFDM) MCFacade.Instance().GetDevByList(i);
						if (fdm != null) {
							((LoopCard) MCFacade.Instance().GetDevByList(i)).Reset(0,false);
							((LoopCard) MCFacade.Instance().GetDevByList(i)).disconnectFaultHappen = false;
							MCFacade.Instance().GetDevByList(i).setDevStat(DeviceStat.Online);
						}
					}
					MCFacade.Instance().MonitorResume();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The flags are cleared only after the thread finishes, so until then FaultLed,
				// Alarm and the door methods still treat their outputs as already on.
				isfirehappening = false;
				isalarming = false;
				isdoorclose = false;
				isdooropen = false;
				isfaulting = false;
				isdooropening = false;

			}
		};
		run.start();
	}
	
	/**
	* 开启DO
	* 
	* @param newThread
	*            在新线程中执行为true
	*/
	public void OpenDO(boolean newThread) {
		// In demo mode the method returns before touching isdooropening, so no frame is sent.
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))return;
		// isdooropening suppresses repeated open commands. The demo check comes first, so in demo
		// mode the flag never changes.
		if (isdooropening) return;
		isdooropening = true;
		// Across the class, D_DO_MASK1_STA is used for every on or open request and D_DO_MASK0_STA
		// for the matching off or close request.
		String strD = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
		String selfValue = "80";
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(selfValue);
		int frameLen = GenWriteFrameData(strD, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}
	/**
	 * 关闭DO
	 *
	 * @param newThread
	 *            在新线程中执行则为true
	 */
	public void CloseDO(boolean newThread) {
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))return;
		if (!isdooropening) return;
		isdooropening = false;
		String strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
		String selfValue = "80";
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(selfValue);
		int frameLen = GenWriteFrameData(strD, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);

	}

		// 打开消防联动设备

		public void FireCtl(boolean linkage) {

			// Runs on a new thread so that the sleeps do not block the caller.
			Thread run = new Thread() {

			@Override
			public void run() {

				// The fire LED is lit steadily in both branches before the linkage choice is made.
				FireLedCtl(LEDStat.LIGHT, true, false);
				if (linkage) {
					//延时确保消防广播开启
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NotifyFireOn();
					for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
						LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
						Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = it.next();
							DeviceNode deviceNode = entry.getValue();
							// Every node whose type lacks bit value 2 is marked as closing.
							// GetStartTwinkle and the door checks later read this flag.
							if ((deviceNode.getTypeID() & 2) != 2) {
								deviceNode.setClosing(true);
							}
						}
					}

					//延时确保消放联动关闭
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// FireAlarm also sets isfirehappening, which changes later TWINKLE requests.
					FireAlarm(false);
				} else {
					// 手动解除火警时写入事件记录
					if (!fireHappened) {
						// Without linkage, and only when fireHappened is false, a release event is
						// logged. ResetAllFaults then starts its own thread and returns at once,
						// so CTLAlarm runs before that reset sequence has finished.
						ExceptionEvents exception = new ExceptionEvents();
						exception.setBusNo(31);
						exception.setAddress(0xFE);
						exception.setExceptionType("事件");
						exception.setExceptionContent("消防联动解除");
						exception.setHappenTime(MainActivity.date);
						exception.SaveException();

						ResetAllFaults();

						CTLAlarm(false, false);
					}
				}
			}

		};
		run.start();
	}

	/**
	 * 取消联动动作
	 */
	public void CloseLinkage() {
		// The off frame for the closing output is sent only when every node's door flags match
		// what GetClosingState expects.
		if (GetClosingState()) {
			CloseLedCtl(false, false);
		}
		// 延时确保消防广播，门禁ON OFF command send finished
		try {
			// Runs on the caller's thread, so these sleeps block it for about 50 to 100 ms.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		CTLAlarm(false, false);

		// The fire LED is turned off and isfirehappening cleared only when GetLinkageState finds
		// no type-5 node with its left door closed.
		if (GetLinkageState()) {
			//延时确保消防广播停止
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			FireLedCtl(LEDStat.LIGHT, false, false);
			isfirehappening = false;

		}

	}

	 /**
	 * 通知打开消防广播
	 */
	public void NotifyFireOn() {
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add("2");
		// Sent to bus 1 at address 255 rather than to the board. NotifyResetFault uses the same
		// index 0x0300 and differs only in the value.
		int frameLen = GenNotifyFrameData(Algorithm.WordToHexString(0x0300),listValue, null);
		SendFrame(1, 255, sendBuf, false, frameLen);
	}

	public void NotifyResetFault() {
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add("8");
		int frameLen = GenNotifyFrameData(Algorithm.WordToHexString(0x0300), listValue, null);
		SendFrame(1, 255, sendBuf, false, frameLen);
	}


	// 自检 
	public void SelfTest() 
	{

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{

					// Both the register and the value written come from the SYS_CONTROL
					// configuration node.
					String strD = GetDeviceCfgNode("SYS_CONTROL", "hex");
					List<String> listValue = new java.util.ArrayList<String>();
					listValue.add(GetDeviceCfgNode("SYS_CONTROL", "selfTest"));
					int frameLen = GenWriteFrameData(strD, listValue, null);
					SendFrame(31, 0xFE, sendBuf, false, frameLen);
					//延时20毫秒，模块接收指令
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After the board command, each non-null loop card runs its own self-test with
					// a 20 ms gap between cards. Any exception ends the loop silently.
					for (int i = 0; i < MCFacade.Instance().GetDevPoolNum();i++) 
					{
						LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
						if (dev != null) {
							dev.selfTest();
							//延时20毫秒，模块接收指令
							try {Thread.sleep(20); } catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				catch(Exception ex)
				{
				}
			}
		};
		thread.start();
	}

	public void ResetBoard()
	{
		String strD = GetDeviceCfgNode("SYS_CONTROL", "hex");
		List<String> listValue = new java.util.ArrayList<String>();
		// Writes a fixed value to the same SYS_CONTROL register that SelfTest uses.
		listValue.add("5");
		int frameLen = GenWriteFrameData(strD, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	/**
	 * 读取控制器版本
	 */
	public void Version() 
	{
		// Reads two words starting at DEV_VERSION_H, which fills both words that GetVersion
		// formats.
		int frameLen = GenReadFrameData(GetDeviceCfgNode("DEV_VERSION_H", "hex"), "2", null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	/**
	 * 设置控制器类型
	 */
	public void SetCTLType()
	{
		String strD = "00F8";
		String selfValue = "1";
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(selfValue);
		int frameLen = GenWriteFrameData(strD, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	/**
	 * 触发火警声光
	 */
	public void FireAlarm(boolean newThread) 
	{
		// The flag is set before the frame is sent, so a TWINKLE request arriving right after
		// FireAlarm already uses the fixed first value.
		isfirehappening = true;
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(GetDeviceCfgNode("DO_NOT_STA", "buzzer"));
		int frameLen = GenWriteFrameData(GetDeviceCfgNode("DO_NOT_STA", "hex"), listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	/**
	 * 关闭 门禁或气灭LedCtl
	 * 
	 * @param Ctll
	 *            门禁 气灭 远程控制器默认气灭 门禁为false
	 * @param newThread
	 *            在新线程中执行为true
	 */
	public void CloseLedCtl(boolean Ctll, boolean newThread) 
	{
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return; 
		String strDO;
		// true selects the MASK1 register and false the MASK0 register; the closeLed value is read
		// from whichever node is chosen.
		if (Ctll)
			strDO = "D_DO_MASK1_STA";
		else
			strDO = "D_DO_MASK0_STA";
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(GetDeviceCfgNode(strDO, "closeLed"));
		int frameLen = GenWriteFrameData(GetDeviceCfgNode(strDO, "hex"), listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	 /**
	 * 关闭气灭indicator LED.
	 *
	 * @param ledStat
	 *            LIGHT,TWINKLE
	 * @param newThread
	 *            在新线程中执行为true
	 */
	 public void CloseFireLedCtl(LEDStat ledStat, boolean Ctll, boolean newThread) {
		 // Clears both LED flags and always sends the MASK0 fireLed frame, with no demo check and
		 // no test of the current flags.
		 islighting = false;
		 istwinkling = false;
		 String selfValue = "fireLed";
		 String strD = "D_DO_MASK0_STA";
		 List<String> listValue = new java.util.ArrayList<String>();
		 listValue.add(GetDeviceCfgNode(strD, selfValue));
		 int frameLen = GenWriteFrameData(GetDeviceCfgNode(strD, "hex"), listValue, null);
		 SendFrame(31, 0xFE, sendBuf, false, frameLen);
	 }

	 /**
	 * 设置气灭indicator灯闪亮或常亮.
	 *
	 * @param ledStat
	 *            LIGHT,TWINKLE
	 * @param newThread
	 *            在新线程中执行为true
	 */
	public void FireLedCtl(LEDStat ledStat, boolean lighting, boolean newThread) {
		String selfValue = null;
		String strD;
		// Demo mode returns before any flag changes, so the flags keep their previous values.
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;
		if (ledStat == LEDStat.LIGHT) {
			// islighting and istwinkling are mutually exclusive. A LIGHT request that matches the
			// current state sends nothing.
			if (lighting && !islighting) {
				islighting = true;
				istwinkling = false;
				strD = "D_DO_MASK1_STA";
				selfValue = "fireLed";
				List<String> listValue = new java.util.ArrayList<String>();
				listValue.add(GetDeviceCfgNode(strD, selfValue));
				int frameLen = GenWriteFrameData(GetDeviceCfgNode(strD, "hex"),listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
			} else if (!lighting && (islighting || istwinkling)) {
				islighting = false;
				istwinkling = false;
				strD = "D_DO_MASK0_STA";
				selfValue = "fireLed";
				List<String> listValue = new java.util.ArrayList<String>();
				listValue.add(GetDeviceCfgNode(strD, selfValue));
				int frameLen = GenWriteFrameData(GetDeviceCfgNode(strD, "hex"),
					listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
			}
		} else if (ledStat == LEDStat.TWINKLE) {
			// A TWINKLE request with lighting=false does nothing. Otherwise two values are written
			// to DO_NOT_STA: the first is fixed during a fire and configured otherwise, and the
			// second is always the same fixed value.
			if (lighting && !istwinkling) {
				istwinkling = true;
				islighting = false;
				strD = "DO_NOT_STA";
				if(lighting) selfValue = "fireLedTwinkle";
				List<String> listValue = new java.util.ArrayList<String>();

				// 火警发生时使用固定的闪烁值
				if(isfirehappening){
					listValue.add("50");
				}else {
					listValue.add(GetDeviceCfgNode(strD, selfValue));
				}
				listValue.add("50");
				int frameLen = GenWriteFrameData(GetDeviceCfgNode(strD, "hex"),
					listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
			}
		}
	}




	/**
	 * 交流电故障
	 */
	@Override
	public boolean MainPWRFault() {
		// Returns true only when POWER_STA has been received and equals 0; a missing key counts as
		// no fault.
		if (mapParms.containsKey("POWER_STA"))
			return (mapParms.get("POWER_STA") == 0);
		return false;
	}

	/**
	 * 电源板复位
	 */
	public void PWRReset() {
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add("1");
		// The same single-value list is reused for the POWER_STA and BAT_STA writes.
		int frameLen = GenWriteFrameData(GetDeviceCfgNode("POWER_STA", "hex"),listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
		frameLen = GenWriteFrameData(GetDeviceCfgNode("BAT_STA", "hex"),listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);

		// Clearing the latches lets the next Exception call for a power fault log and count it
		// again; monitorfault is not changed here.
		for (int i = 0; i < mainBoard.length; i++)
			mainBoard[i] = 0;
	}

	/**
	 * 备用电故障
	 */
	@Override
	public boolean BatPWRFault() {
		// Returns true only when BAT_STA is present and equals 0.
		if (mapParms.containsKey("BAT_STA"))
			return (mapParms.get("BAT_STA") == 0);
		return false;
	}


	/**
	 * 总线故障
	 */
	@Override
	public boolean BusFault() {
		if (mapParms.containsKey("CAN_STA")) {
			// Any nonzero CAN_STA counts as a bus fault; equals(0) compares the boxed value with
			// Integer 0.
			return !mapParms.get("CAN_STA").equals(0);
		}
		return false;
	}

	public int GetCtlState(){
		// The battery fault is tested first, so the result is 3 when both hold, 2 for a main power
		// fault alone and 1 otherwise.
		return BatPWRFault ? 3 : MainPWRFault ? 2 : 1;

	}


	/**
	 * 远程控制器异常
	 *
	 * @param f
	 *            TypeOfFault
	 */
	@Override
	protected void Exception(FaultType f) {
		ExceptionEvents exception = new ExceptionEvents();
		exception.setBusNo(31);
		exception.setAddress(0xFE);
		exception.setExceptionType("故障");
		exception.setHappenTime(MainActivity.date);
		// mainBoard[0] and mainBoard[1] latch the main and battery faults. While a latch is 1,
		// repeated calls neither save an event nor count it. Other fault types build the event but
		// do not save it.
		switch (f) {
			case MAINPWRFAULT:
				exception.setExceptionContent("主电故障");
				if(mainBoard[0] != 1){
					mainBoard[0] = 1;
					// Demo mode still saves the event but does not increase monitorfault.
					if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
						monitorfault += 1;
					}
					exception.SaveException();
				}
				break;
			case BATPWRFAULT:
				exception.setExceptionContent("备电故障");
				if(mainBoard[1] != 1){
					mainBoard[1] = 1;
					exception.SaveException();
					if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
						monitorfault += 1;
					}
				}
				break;
			default:
				break;
		}

	}
	/**
	 * 开门禁时设备门开Led
	 *
	 * @param newThread
	 *            在新线程中执行为true
	 * @param open
	 *            true,开启
	 */
	public void DoorOpenLed(boolean open, boolean newThread) 
	{
		String strD;
		// Each direction is guarded by isdooropen, so only a change of state sends a frame.
		if (open) {
			if (isdooropen)
				return;
			isdooropen = true;
			strD = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "doorOpen"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		} else {
			if (!isdooropen)
				return;
			isdooropen = false;
			strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorOpen"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		}
	}

	/**
	 * 关设备门开Led
	 */
	private void CloseOpenLed()
	{
		// Unlike DoorOpenLed(false), this sends every time and leaves isdooropen unchanged.
		String strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorOpen"));
		int frameLen = GenWriteFrameData(strD, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	/**
	 * 闭门禁时设备门关Led
	 *
	 * @param newThread
	 *            在新线程中执行为true
	 * @param close
	 *            true,开启
	 */
	public void DoorCloseLed(boolean close, boolean newThread) 
	{
		String strD;
		if (close) {
			if (isdoorclose)
				return;
			isdoorclose = true;
			strD = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "doorClose"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		} else {
			if (!isdoorclose)
				return;
			isdoorclose = false;
			strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorClose"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		}
	}

	/**
	 * 关门禁时设备门关Led
	 */
	private void CloseCloseLed()
	{
		// Sends every time and leaves isdoorclose unchanged, unlike DoorCloseLed(false).
		String strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorClose"));
		int frameLen = GenWriteFrameData(strD, listValue, null);
		SendFrame(31, 0xFE, sendBuf, false, frameLen);
	}

	/**
	 * 关闭故障Led
	 * 
	 * @param on
	 *            未使用
	 * @param newThread
	 *            在新线程中执行为true
	 */
	private void CloseFaultLed(boolean on, boolean newThread)
	{
		// Sends the off frame every time without clearing isfaulting; ResetAllFaults clears that
		// flag later on its own thread.
		String strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
		List<String> listValue = new java.util.ArrayList<String>();
		listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "faultLed"));
		int frameLen = GenWriteFrameData(strD, listValue, null);
		SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
	}

	/**
	 * 故障时故障Led
	 * 
	 * @param on
	 *            true,开启
	 * @param newThread
	 *            在新线程中执行为true
	 */
	@Override
	protected void FaultLed(boolean on, boolean newThread) 
	{
		String strD;
		// Guarded by isfaulting in both directions, so only a change of state is sent.
		if (on) {
			if (isfaulting)
				return;
			isfaulting = true;
			strD = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "faultLed"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		} else {
			if (!isfaulting)
				return;
			isfaulting = false;
			strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "faultLed"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		}
	}

	/**
	 * 故障时蜂鸣器响
	 *
	 * @param on
	 *            true,开启
	 * @param newThread
	 *            在新线程中执行为true
	 */
	@Override
	protected void Alarm(boolean on, boolean newThread) {
		String strD;
		if (on) {
			// Only the "on" branch is guarded. The light handler, when set, receives message 0
			// before the buzzer frame is sent.
			if (isalarming)
				return;
			if (MCFacade.Instance().GetLightHandler() != null) {
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
			isalarming = true;
			strD = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "buzzer"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		} else {
			// The off frame is sent on every call, even when the buzzer is already off.
			isalarming = false;
			strD = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new java.util.ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "buzzer"));
			int frameLen = GenWriteFrameData(strD, listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread, frameLen);
		}
	}

	@Override
	protected void CTLOtherCheck() {
		// Bit 0x10 of the input status resets the board and then reboots the device through
		// execCommand.
		int Dio = mapParms.get("DI_STATUS_STA");
		if ((Dio & 0x10) == 0x10) {
			ResetBoard();
			execCommand("reboot");
		}
		int ctl = mapParms.get("ADD_SYS_FLAG");

		// Bit 0x02 notifies resetHandler, but only on a small screen with a handler set. Bit 0x04
		// turns the alarm off. For example, ctl=0x06 triggers both.
		if ((ctl & 0x02) != 0) {
			if(resetHandler != null)
				if(isSmallScreen)
					resetHandler.sendEmptyMessage(0);
		}
		if ((ctl & 0x04) != 0){
			CTLAlarm(false, false);
		}
	}

	public void LinkageOn() {
		// handlerFire must already be set through SetFireHandler. arg1 is 1 for on and 2 for off,
		// and only LinkageOn also triggers FireAlarm.
		Message m=new Message();
		m.arg1=1;
		handlerFire.sendMessage(m);
		FireAlarm(false);
	}
	public void LinkageOff() {
		Message m=new Message();
		m.arg1=2;
		handlerFire.sendMessage(m);
	}

	public boolean GetStartTwinkle() {
		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
			LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
			Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, DeviceNode> entry = it.next();
				DeviceNode deviceNode = entry.getValue();
				// The low four bits of the type select the check. Types 1 and 2 block twinkling
				// when a closing node has neither door flag set, types 3 and 4 test only the left
				// flag, and other types are ignored. An empty pool gives true.
				if ((deviceNode.getTypeID() & 15) == 1 || (deviceNode.getTypeID() & 15) == 2) {
					if (deviceNode.isClosing() == true && deviceNode.isLeftDoorClose() == false && deviceNode.isRightDoorClose()
						== false)
						return false;
				} else if ((deviceNode.getTypeID() & 15) == 3 || (deviceNode.getTypeID() & 15) == 4) {
					if (deviceNode.isClosing() == true && deviceNode.isLeftDoorClose() == false)
						return false;
				}
			}
		}

		return true;
	}



	@Override
	protected void DescFaultCnt(FaultType f)
	{
		// Clears the latch for the given type so Exception can record it again.
		switch (f) {
			case MAINPWRFAULT:
				mainBoard[0] = 0;
				break;
			case BATPWRFAULT:
				mainBoard[1] = 0;
				break;
			case BUSFAULT:
				mainBoard[2] = 0;
				break;
			default:
				break;
		}
		// Decreases the counter once for any fault type, including bus faults that never increased
		// it, and never goes below zero.
		if (monitorfault > 0) monitorfault -= 1;

	}


	@Override
	public boolean GetConnectionState(){

		// Returns true as soon as one node is not disconnected; false when every node is
		// disconnected or there are no nodes.
		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
				Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					// 任一设备在线即返回true
					if(deviceNode.isDisconnect()==false)
						return true;
			}
		}
		return false;
	}
	
	private Object lockstate = new Object();
	@Override
	public boolean GetDevicesState() {
		// Each query locks its own object, so this only serializes calls to this method. It
		// returns false on the first node whose left-door-closed flag is set.
		synchronized (lockstate) 
		{
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) 
			{
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
				Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					// 有设备门处于关状态
					if (deviceNode.isLeftDoorClose() == true)
						return false;
				}
			}
		}
		return true;
	}
	
	private Object lockclosing = new Object();
	public boolean GetClosingState() {
		
		synchronized (lockclosing) 
		{
			
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) 
			{
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
				Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					// Nodes whose type has high byte 5 are skipped here and checked only by
					// GetLinkageState.
					if ((deviceNode.getTypeID() >> 8) != 5) 
					{
						// Bit value 2 requires the door flags to be closed, and bit value 1 limits
						// the check to the left door. For example, type 0x0003 needs only the left
						// flag true, while type 0x0000 needs both flags false.
						if ((deviceNode.getTypeID() & 2) == 2) 
						{
							if ((deviceNode.getTypeID() & 1) == 1) 
							{
								// 设备门关 还没开
								if (deviceNode.isLeftDoorClose() == false)
									return false;
							} 
							else 
							{
								// 设备门关,左右手门未都到位
								if (deviceNode.isLeftDoorClose() == false
										|| deviceNode.isRightDoorClose() == false)
									return false;
							}
						} else 
						{
							if ((deviceNode.getTypeID() & 1) == 1) 
							{
								// 设备门关,没打开,防止之前打开了门，然后门一直没合上
								if (deviceNode.isLeftDoorClose() == true)
									return false;
							} 
							else 
							{
								// 设备门关,左右手门没打开
								if (deviceNode.isLeftDoorClose() == true
										|| deviceNode.isRightDoorClose() == true)
									return false;
							}
						}
					}
				}
			}
			return true;
		}
	}

	private Object lockopen = new Object();
	public boolean GetOpenLedState() {
		
		synchronized (lockopen) 
		{
			
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) 
			{
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
				Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					if ((deviceNode.getTypeID() >> 8) != 5) 
					{
						// Applies only the bit-2 half of the GetClosingState test, so
						// GetClosingState is true exactly when both this method and
						// GetCloseLedState are.
						if ((deviceNode.getTypeID() & 2) == 2) 
						{
							if ((deviceNode.getTypeID() & 1) == 1) 
							{
								// 设备门开，没打开
								if (deviceNode.isLeftDoorClose() == false)
									return false;
							} 
							else 
							{
								// 设备门开,左右手门未都到位
								if (deviceNode.isLeftDoorClose() == false
										|| deviceNode.isRightDoorClose() == false)
									return false;
							}
						}
					}
				}
			}
			return true;
		}
	}

	private Object lockclose = new Object();
	public boolean GetCloseLedState() {
		
		synchronized (lockclose) 
		{
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) 
			{
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
				Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					if ((deviceNode.getTypeID() >> 8) != 5) 
					{
						// Applies only the half of the GetClosingState test for nodes without bit
						// value 2: their flags must all be open.
						if ((deviceNode.getTypeID() & 2) != 2) 
						{
							if ((deviceNode.getTypeID() & 1) == 1) 
							{
								// 设备门关,没打开,防止之前打开了门，然后门一直没合上
								if (deviceNode.isLeftDoorClose() == true)
									return false;
							} 
							else 
							{
								// 设备门关,左右手门没打开
								if (deviceNode.isLeftDoorClose() == true
										|| deviceNode.isRightDoorClose() == true)
									return false;
							}
						}
					}
				}
			}
			return true;
		}
	}
	public boolean GetLinkageState() {

		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++)
		{
			LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
			Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, DeviceNode> entry = it.next();
				DeviceNode deviceNode = entry.getValue();
				// Only type-5 nodes are checked; any of them with the left-door-closed flag set
				// makes the result false.
				if ((deviceNode.getTypeID() >> 8) == 5) 
				{
					if (deviceNode.isLeftDoorClose() == true)
						return false;
				} 
			}
		}

		return true;
	}

}
