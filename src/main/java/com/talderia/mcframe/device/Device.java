/*
 * Base class for a field device at a bus number and address, talking over the protocol returned by
 * MContext.getIProl. OnRecvFrame moves DevStat between Online and TimeOut according to each
 * receive result and flags a return to Online in Recover. It then hands the data to the subclass
 * and raises an event. Requests are built into sendBuf (read and notify) or writeBuf (write) by
 * the Gen*FrameData methods and sent through Host by SendFrame with this device's bus and address.
 */
package com.talderia.mcframe.device;

import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.Host;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.RecvResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Device {
	private int BusNo, Address, TypeId;
	private String Position = "";
	protected Map<String, Integer> mapParms = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Starts Online; only OnRecvFrame and setDevStat change it.
	 */
	private DeviceStat DevStat = DeviceStat.Online;
	private long faultHappendTime;
	protected byte[] sendBuf = new byte[512];
	protected byte[] writeBuf = new byte[512];// 写报文
	/**
	 * Set to true by OnRecvFrame when a Success follows TimeOut or Offline; only setRecover sets
	 * it back.
	 */
	private boolean Recover;

	public Map<String, Integer> getMapParms() {
		return mapParms;
	}

	/**
	 * Copies entries into the synchronized map, replacing equal keys. A null map is ignored, but a
	 * null value fails when unboxed.
	 */
	public void initMapParms(Map<String, Integer> parms) {
		if (parms != null) {
			Iterator<Map.Entry<String, Integer>> it = parms.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> ey = it.next();
				String key = ey.getKey();
				int value = ey.getValue();
				mapParms.put(key, value);
			}
		}
	}

	// 获取设备配置文件的属性值
	public String GetCfgAttr(String nodeName, String attrName) {
		return GetCfg().GetNodeAttr(nodeName, attrName);
	}

	/**
	 * Same lookup as GetCfgAttr.
	 */
	public String GetDeviceCfgNode(String nodeName, String attrName) {
		return GetCfg().GetNodeAttr(nodeName, attrName);
	}

	public void OnRecvFrame(RecvResult result, int[] data) {

		// Success after TimeOut or Offline brings the device back Online and marks the recovery.
		if (result == RecvResult.Success) {
			if (DevStat == DeviceStat.TimeOut || DevStat == DeviceStat.Offline) {
				Recover = true;
				DevStat = DeviceStat.Online;
			}
		} else if (result == RecvResult.Fault) {
			// a fault result leaves the device state unchanged
		} else if (result == RecvResult.TimeOut) {
			// A timeout never overrides Offline, so an Offline device stays Offline through
			// timeouts.
			if (DevStat != DeviceStat.Offline) {
				DevStat = DeviceStat.TimeOut;
			}
		} else {
			// Any other result, such as Error or Exception, still counts as a reply and sets
			// Online, even from Offline.
			DevStat = DeviceStat.Online;
		}
		// The subclass sees every result, with null data too, but events are raised only for
		// non-null data.
		RecvFrame(result, data);

		if (data != null) {
			MCEvent me = new MCEvent(this.getBusNo(), this.getAddress(), result, data);
			TrigEvent(me);
		}
	}

	public int getBusNo() {
		return BusNo;
	}

	public void setBusNo(int busNo) {
		BusNo = busNo;
	}

	public int getAddress() {
		return Address;
	}

	public void setAddress(int address) {
		Address = address;
	}

	public int getTypeId() {
		return TypeId;
	}

	public void setTypeId(int typeId) {
		TypeId = typeId;
	}

	public String getPosition() {
		return Position;
	}

	public void setPosition(String position) {
		Position = position;
	}

	public DeviceStat getDevStat() {
		return DevStat;
	}

	public void setDevStat(DeviceStat devStat) {
		DevStat = devStat;
	}

	public long getFaultHappendTime() {
		return faultHappendTime;
	}

	public void setFaultHappendTime(long faultHappendTime) {
		this.faultHappendTime = faultHappendTime;
	}

	/**
	 * Boxes the flag; calling setRecover with null fails on unboxing.
	 */
	public Boolean getRecover() {
		return Recover;
	}

	public void setRecover(Boolean recover) {
		Recover = recover;
	}

	public abstract void RealTimeMonitor(boolean newThread);

	public abstract void Detection(boolean newThread);

	public abstract void Reset(int type, boolean newThread);

	public abstract void Version(boolean newThread);

	public abstract void SetParms(String parmName, List<String> listValue, boolean newThread);

	public abstract void ReadParms(String parmName, String cnt, boolean newThread);

	protected abstract void RecvFrame(RecvResult result, int[] data);

	protected abstract IConfigure GetCfg();

	protected void SendFrame(final byte[] buf, boolean newThread, final int dataLen) {
		// sendBuf is shared by every request to this device; the frame is copied at once so that
		// one built by the next request while this one waits for the bus is not sent instead.
		final byte[] frameData = buf.clone();
		// With newThread the send runs on a new thread and this returns at once; otherwise the
		// caller blocks until Host.Send returns.
		if (newThread) {
			Thread run = new Thread() {
				public void run() {
					Host.Instance().Send(BusNo, Address, frameData, dataLen, MContext.Instance().getIProl());
				}
			};
			run.start();
		} else {
			Host.Instance().Send(BusNo, Address, frameData, dataLen, MContext.Instance().getIProl());
		}
	}

	protected int GenReadFrameData(String parmName, String cnt, String func) {
		return MContext.Instance().getIProl().GenReadFrameData(parmName, cnt, func, sendBuf);

	}

	/**
	 * Write frames go into writeBuf, apart from the read and notify frames built in sendBuf.
	 */
	protected int GenWriteFrameData(String parmName, List<String> listValue, String func) {
		return MContext.Instance().getIProl().GenWriteFrameData(parmName, listValue, func, writeBuf);
	}

	protected int GenNotifyFrameData(String parmName, List<String> listValue, String func) {
		return MContext.Instance().getIProl().GenNotifyFrameData(parmName, listValue, func, sendBuf);
	}

	protected void TrigEvent(MCEvent me) {
		MContext.Instance().TrigEvent(me);
	}

	/**
	 * Counts against the given bus and address, which need not be this device's.
	 */
	public void IncFaultNum(int busNo, int address) {

		MContext.Instance().IncFaultNum(busNo, address);
	}
}
