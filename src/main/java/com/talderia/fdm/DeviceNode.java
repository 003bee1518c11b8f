/*
 * Holds the state of one device on a loop: bus, address, MAC, type ID, group and device numbers,
 * descriptions, door and fault flags, and an optional linkage. SetStateAnalysis takes each polled
 * status and value and sets dataChange, leftDoorState and a disconnect flag debounced against the
 * nodeFaultTestCnt setting. getState folds the fault flags into one code by priority. LinkageOn
 * turns the linkage rules into per-loop command lists for MAC-matched devices and sends them
 * through every LoopCard in the device pool. It then switches relays, LEDs and alarm through
 * FDMCTL.
 */
package com.talderia.fdm;

import com.talderia.fdm.entities.Linkage;
import com.talderia.mcframe.MCFacade;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttTopic;

public class DeviceNode {

	private int busNo; // 总线号
	private int address; // 站址
	/**
	 * LinkageOn also uses this as scratch for the command slot, so after a linkage call it holds
	 * the last slot written.
	 */
	private int index = 1; // 设备索引
	private int state = 0;
	private String type; // 设备型号
	private String position = ""; // 安装位置
	private boolean linkageOn = false;
	private boolean disconnect;
	private boolean doorfault;
	private boolean closeFailed;
	private boolean fireOnDoorOpen;
	private boolean leftDoorState;
	private boolean rightDoorState;
	private boolean leftDoorDCOut;
	private boolean rightDoorDCOut;
	private boolean closing;
	private boolean magnetometerbreak;
	private boolean magnetometershort;
	private boolean doorclosershort;
	private boolean doorcloserbreak;

	/**
	 * Counts consecutive polls with status bit 0x80 set; any poll without it resets the count to
	 * 0.
	 */
	private int faultcount = 0;
	private int typeID;
	private long faultHappenTime = 0l;
	public boolean hasfault = false;
	private FDMStat fdmStat = FDMStat.NORMAL;
	private boolean fireon = false;
	public int doorState;
	public int version;
	public MqttTopic mtUpdate;

	public int fireCount = 0;
	private int macAddr = 0; // MAC地址
	/**
	 * Within this class only setLastStatus stores a real status here; SetStateAnalysis compares
	 * against it and only ever resets it to -1.
	 */
	private int lastStatus = -1; // 恢复后状态检测用--之前的状态
	private Linkage linkage;
	private String groupDesc = "";
	private String deviceDesc = "";
	private int groupNo; // 组号
	private int deviceNo; // 设备号
	private int errorCount; // 故障次数

	public boolean disconnectDraw = false;
	public boolean typeMatch = true;
	public boolean dataChange = true;
	public boolean sendType = true;
	private List<ThrLinkage> thrLinkages = new ArrayList<ThrLinkage>();

	public int getUiPosition() {
		return uiPosition;
	}

	public void setUiPosition(int uiPosition) {
		this.uiPosition = uiPosition;
	}

	private int uiPosition;
	public String shadowname = "";

	/**
	 * 得到组号
	 * 
	 * @return 组号
	 */
	public int getGroupNo() {
		return groupNo;
	}

	/**
	 * 设置组号
	 * 
	 * @param index
	 */
	public void setGroupNo(int index) {
		this.groupNo = index;
	}

	/**
	 * 得到设备号
	 * 
	 * @return 设备号
	 */
	public int getDeviceNo() {
		return deviceNo;
	}

	/**
	 * 设置设备号
	 * 
	 * @param index
	 *            设备号
	 */
	public void setDeviceNo(int index) {
		this.deviceNo = index;
	}

	/**
	 * 得到故障次数
	 * 
	 * @return 故障次数
	 */
	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * 设置故障次数
	 * 
	 * @param errorCount
	 */
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	/**
	 * 得到组描述
	 * 
	 * @return 组描述
	 */
	public String getGroupDesc() {
		return groupDesc;
	}

	/**
	 * 设置组描述
	 * 
	 * @param groupDesc
	 */
	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	/**
	 * 得到设备描述
	 * 
	 * @return 描述
	 */
	public String getDeviceDesc() {
		return deviceDesc;
	}

	/**
	 * 设置设备描述
	 * 
	 * @param deviceDesc
	 */
	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	/**
	 * 得到恢复前状态
	 * 
	 * @return 恢复前状态
	 */
	public int getLastStatus() {
		return lastStatus;
	}

	/**
	 * 设置恢复前状态
	 * 
	 * @param status
	 *            状态
	 */
	public void setLastStatus(int status) {
		this.lastStatus = status;
	}

	/**
	 * 得到MAC地址
	 * 
	 * @return MAC地址
	 */
	public int getMacAddr() {
		return macAddr;
	}

	/**
	 * 设置MAC地址
	 * 
	 * @param mac
	 */
	public void setMacAddr(int mac) {
		macAddr = mac;
	}

	/**
	 * 得到联动设置
	 * 
	 * @return 联动设置
	 */
	public Linkage getLinkage() {
		return linkage;
	}

	/**
	 * 设置联动设置
	 * 
	 * @param r
	 */
	public void setLinkage(Linkage r) {
		linkage = r;
	}

	/**
	 * 设置fireon
	 */
	public void setFireOn(boolean fireon) {
		this.fireon = fireon;
	}

	public boolean isFireOn() {
		return fireon;
	}

	public boolean isClosing() {
		return closing;
	}

	public boolean isLinkageOn() {
		return linkageOn;
	}

	public void SetLinkageOn(boolean ison) {
		linkageOn = ison;
	}

	public void setClosing(boolean closing) {
		this.closing = closing;
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public boolean isLeftDoorClose() {
		return leftDoorState;
	}

	public boolean isRightDoorClose() {
		return rightDoorState;
	}

	public boolean isLeftDoorDCOut() {
		return leftDoorDCOut;
	}

	public boolean isRightDoorDCOut() {
		return rightDoorDCOut;
	}

	public boolean isDoorfault() {
		return doorfault;
	}

	public boolean isCloseFailed() {
		return closeFailed;
	}

	public boolean isFireOnDoorOpen() {
		return fireOnDoorOpen;
	}

	public boolean isDisconnect() {
		return disconnect;
	}

	public boolean isMagnetometershort() {
		return magnetometershort;
	}

	public boolean isMagnetometerbreak() {
		return magnetometerbreak;
	}

	public boolean isDoorclosershort() {
		return doorclosershort;
	}

	public boolean isDoorcloserbreak() {
		return doorcloserbreak;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getBusNo() {
		return busNo;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public FDMStat getFdmStat() {
		return fdmStat;
	}

	public void setFdmStat(FDMStat fdmStat) {
		this.fdmStat = fdmStat;
	}

	private int lastValue = 0; // 上次的值，用于判断数据是否变化

	public int getState() {
		// When flags overlap, the first one in the chain wins; e.g. disconnect with doorfault
		// gives 9, doorfault with closeFailed gives 2, and no flag gives 1.
		return disconnect ? 9 : doorfault ? 2 : closeFailed ? 3
				: fireOnDoorOpen ? 4 : magnetometerbreak ? 5
						: magnetometershort ? 6 : doorclosershort ? 7
								: doorcloserbreak ? 8 : 1;
	}

	/**
	 * Bit 0x80 of status marks a missed poll. A repeat of the same status and value while
	 * connected, or any repeat while disconnected, only clears dataChange and keeps every flag.
	 */
	public void SetStateAnalysis(int status, int value) {
		if (lastStatus == status
				&& (((status & 0x80) != 0x80 && lastValue == value) || disconnect)) {
			dataChange = false;
		} else {
			// With unchanged status and value, the first test is passed only when bit 0x80 is set
			// and disconnect is false. This test then fails and dataChange keeps its previous
			// value.
			if ((lastStatus != status) || disconnect
					|| (lastValue != value)) {
				dataChange = true;
			}
			lastValue = value;
			// Only bits 0x10 and 0x80 are decoded here; the other door and fault flags are not set
			// by this method.
			leftDoorState = (status & 0x10) == 0x10;

			disconnect = (status & 0x80) == 0x80;
			if (disconnect) {
				faultcount++;
			} else {
				faultcount = 0;
			}
			// 连续断开次数达到设定值时判定为断开
			if (faultcount == Integer.parseInt(MCFacade.Instance().GetSysCfgAttr(
					"nodeFaultTestCnt", "value"))) {
				// With a threshold of 3, polls with bit 0x80 give counts 1 and 2, which stay
				// connected. Count 3 disconnects and resets lastStatus to -1, so the next poll is
				// not taken as a repeat, and counts from 4 stay disconnected. The setting must
				// parse as an int and be at least 1: with 0, a poll without the bit makes the
				// count 0, equal to it, and marks the node disconnected.
				disconnect = true;
				lastStatus = -1;
			} else if (faultcount > Integer.parseInt(MCFacade.Instance()
					.GetSysCfgAttr("nodeFaultTestCnt", "value"))) {
				disconnect = true;
			} else {
				disconnect = false;
			}
		}
	}

	// 使用灭火或复位灭火发送
	public void LinkageOn(boolean ison) {
		// With no linkage set, the call does nothing, not even the relay and LED calls.
		if (linkage != null) {
			// Cancel path: it runs whatever the linkage state is, sends a cancel list through each
			// loop card, switches off relay linkage and returns.
			if (!ison) {
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
					LoopCard lp = (LoopCard) MCFacade.Instance().GetDevByList(
							i); // 找到此车辆所在的回路
					List<String> listValue = new ArrayList<String>(); // 发送命令
					// Two addresses share a slot of four hex characters, at index (address-1)/2:
					// an even address fills the first two characters and an odd one the last two.
					// E.g. address 5 gives slot 2 as 0008, address 6 gives 0800, and both give
					// 0808. An address above 200 would index past the 100 slots and throw
					// IndexOutOfBoundsException.
					for (int k = 0; k < 100; k++) {
						listValue.add("0000");
					}
					String rules = linkage.getRules1() + linkage.getRules2()
							+ linkage.getRules3(); // 获得联动对应的mac地址
					// The joined rules string must end with one separator character, which is cut
					// off. An empty string names no door, and every item must parse as an int.
					String[] str = Linkage.SplitRules(rules);
					for (int n = 0; n < str.length; n++) {
						// Checks device slots 1 through 200 of the loop and skips empty ones.
						for (int j = 1; j <= 200; j++) { // deviceNumber =
															// 200
							if (lp.getDeviceNodes().get(j) != null) {
								// Matches by MAC address and skips devices whose type ID low
								// nibble is 5 or 6, e.g. 0x25 or 0x16.
								if (lp.getDeviceNodes().get(j).getMacAddr() == Integer
										.parseInt(str[n])
										&& (lp.getDeviceNodes().get(j)
												.getTypeID() & 0x0f) != 5
										&& (lp.getDeviceNodes().get(j).getTypeID() & 0x0f) != 6) {
									lp.getDeviceNodes().get(j)
											.setClosing(false);
									// linkage取消
									index = (lp.getDeviceNodes().get(j)
											.getAddress() - 1) / 2; // 每两个设备共用一条命令
									if (lp.getDeviceNodes().get(j).getAddress() % 2 == 0) { // 作为第二车的设备
										listValue.set(index, "08"
												+ listValue.get(index).substring(
														2, 4));
									} else { // 作为第一车的设备
										listValue
												.set(index,
														listValue.get(index)
																.substring(0, 2)
																+ "08");
									}
								}
							}
						}
					}
					// Sent even when no device matched, in which case every slot stays 0000.
					lp.Fire(listValue, false);
				}
				((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOff(); // 关闭联动，初始化继电器控制线--关闭继电器联动
				((FDMCTL) MCFacade.Instance().GetCTL()).CloseLinkage();
				return;
			}
			// Commands go out only when the state text equals 启用; otherwise the loop cards are
			// skipped, but the relay, LED and alarm calls below still run.
			if (linkage.getState().equals("启用")) {
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
					LoopCard lp = (LoopCard) MCFacade.Instance().GetDevByList(
							i); // 找到此车辆所在的回路
					List<String> listValue = new ArrayList<String>(); // 发送命令
					for (int k = 0; k < 100; k++) {
						listValue.add("0000");
					}
					String rules = linkage.getRules1() + linkage.getRules2()
							+ linkage.getRules3(); // 获得联动对应的mac地址
					String[] str = Linkage.SplitRules(rules);
					for (int n = 0; n < str.length; n++) {
						for (int j = 1; j <= 200; j++) { // deviceNumber =
															// 200
							if (lp.getDeviceNodes().get(j) != null) {
								if (lp.getDeviceNodes().get(j).getMacAddr() == Integer
										.parseInt(str[n])
										&& (lp.getDeviceNodes().get(j)
												.getTypeID() & 0x0f) != 5
										&& (lp.getDeviceNodes().get(j)
												.getTypeID() & 0x0f) != 6) {
									lp.getDeviceNodes().get(j)
											.setClosing(true);
									index = (lp.getDeviceNodes().get(j)
											.getAddress() - 1) / 2; // 每两个设备共用一条命令
									if (lp.getDeviceNodes().get(j).getAddress() % 2 == 0) { // 作为第二车的设备
										// Same slot layout as the cancel path, with 02 instead of
										// 08; the matched node is marked closing.
										listValue.set(index, "02"
												+ listValue.get(index).substring(
														2, 4));
									} else { // 作为第一车的设备
										listValue
												.set(index,
														listValue.get(index)
																.substring(0, 2)
																+ "02");
									}
								}
							}
						}
					}
					lp.Fire(listValue, false);
					try {
						// Pauses 50 ms after each loop card's send on this path only; an interrupt
						// is printed and the loop goes on.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOn(); // 开启时进行开启继电器输出
			((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(LEDStat.LIGHT,
					true, false);
			((FDMCTL) MCFacade.Instance().GetCTL()).FireAlarm(false);
		}
	}

	/**
	 * Resends one fixed command list through one loop card every 90 seconds, starting after the
	 * first sleep. stopLinkage only sets the flag, so a call during a sleep still lets that
	 * round's Fire run. An interrupt during the sleep is printed and triggers an immediate send
	 * without ending the thread.
	 */
	private class ThrLinkage extends Thread {
		public boolean stop = false;
		public LoopCard lp;
		public List<String> listValue;

		public ThrLinkage(List<String> listValue, LoopCard lp) {
			this.lp = lp;
			this.listValue = listValue;
		}

		@Override
		public void run() {
			while (!stop) {
				try {
					Thread.sleep(90000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.lp.Fire(listValue, false);
			}
		}

		public void stopLinkage() {
			this.stop = true;
		}
	}
}
