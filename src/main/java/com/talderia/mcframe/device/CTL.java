/*
 * Base class for a controller that is polled through CTLCheck and talks over the second protocol
 * held by MContext. CTLCheck debounces main power, battery and bus faults with counters and
 * latches each into a flag. It raises the alarm and fault LED through CTLAlarm and CTLFaultLed,
 * and clears them only when the subclass reports the other conditions healthy. Frames are built
 * into the shared sendBuf by the Gen*FrameData methods and sent through Host by SendFrame.
 * Incoming frames enter by OnRecvFrame, which passes them to the subclass before raising an event.
 */
package com.talderia.mcframe.device;

import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.Host;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.RecvResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CTL {
	/**
	 * Consecutive faulty checks for each condition; a healthy check resets the count to 0.
	 */
	protected int busFaultCnt, mainPowerFaultCnt, batPowerFaultCnt;
	/**
	 * Latched state of each fault, set once its count passes the threshold.
	 */
	protected boolean busFault, MainPWRFault, BatPWRFault;
	/**
	 * False while a bus fault is latched, and set back to true once the bus reports healthy again.
	 */
	protected boolean isreset = true;
	protected Map<String, Integer> mapParms = Collections.synchronizedMap(new HashMap<String, Integer>());
	protected byte[] sendBuf = new byte[256];

	/**
	 * Copies entries into the synchronized map, replacing the values of equal keys; a null value
	 * fails when unboxed to int.
	 */
	public void initMapParms(Map<String, Integer> parms) {
		Iterator<Map.Entry<String, Integer>> it = parms.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> ey = it.next();
			String key = ey.getKey();
			int value = ey.getValue();
			mapParms.put(key, value);
		}
	}

	public String GetDeviceCfgNode(String nodeName, String attrName) {
		return GetCfg().GetNodeAttr(nodeName, attrName);
	}

	/**
	 * The subclass always sees the frame, even null, but an event is raised only for non-null
	 * data.
	 */
	public void OnRecvFrame(int busNo, int address, RecvResult result, int[] frameData) {
		RecvFrame(busNo, address, result, frameData);
		if (frameData != null) {
			MCEvent me = new MCEvent(busNo, address, result, frameData);
			TrigEvent(me);
		}
	}

	public void CTLCheck(int tolerance) {
		try {
			// With a tolerance of 3, checks one to three only raise the count to 3. The fourth
			// reports the fault and lifts the count to 4, so later checks report nothing more. In
			// demo mode the count stays at the tolerance and nothing is reported.
			if (MainPWRFault()) {
				if (mainPowerFaultCnt < tolerance) {
					mainPowerFaultCnt++;
				} else if (mainPowerFaultCnt == tolerance) {
					if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
						mainPowerFaultCnt++;
						CTLAlarm(true, false);
						CTLFaultLed(true, false);
						Exception(FaultType.MAINPWRFAULT);
						this.MainPWRFault = true;
					}
				}
			} else {
				// The alarm and LED are shared by all three conditions, so they are silenced only
				// when devices are fine and no other fault is live.
				this.mainPowerFaultCnt = 0;
				if (this.MainPWRFault == true) {
					DescFaultCnt(FaultType.MAINPWRFAULT);
					if (GetDevicesState() && !BatPWRFault() && !BusFault()) {
						CTLAlarm(false, false);
						CTLFaultLed(false, false);
					}
					this.MainPWRFault = false;
				}
			}

			if (BatPWRFault()) {
				if (batPowerFaultCnt < tolerance) {
					batPowerFaultCnt++;
				} else if (batPowerFaultCnt == tolerance) {
					if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
						batPowerFaultCnt++;
						CTLAlarm(true, false);
						CTLFaultLed(true, false);
						Exception(FaultType.BATPWRFAULT);
						this.BatPWRFault = true;
					}
				}
			} else {
				if (this.BatPWRFault == true) {
					this.BatPWRFault = false;
					DescFaultCnt(FaultType.BATPWRFAULT);
					if (GetDevicesState() && !MainPWRFault() && !BusFault()) {
						CTLAlarm(false, false);
						CTLFaultLed(false, false);
					}
				}
				batPowerFaultCnt = 0;
			}

			// The bus fault latches on the third consecutive faulty check, but Exception is called
			// on each faulty check up to and including that one. In demo mode it latches without
			// sounding.
			if (BusFault()) {
				if (!busFault) {
					busFaultCnt++;
					if (busFaultCnt > 2) {
						isreset = false;
						busFault = true;
						if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
							CTLAlarm(true, false);
							CTLFaultLed(true, false);
						}
					}
					Exception(FaultType.BUSFAULT);
				}
			} else {
				busFaultCnt = 0;
				// A latched bus fault clears only when the connection is up and neither power
				// fault is present; until then each check tries again.
				if (busFault) {
					this.isreset = true;
					if (GetConnectionState() && !MainPWRFault() && !BatPWRFault()) {
						busFault = false;
						DescFaultCnt(FaultType.BUSFAULT);
						if (GetDevicesState()) {
							CTLAlarm(false, false);
							CTLFaultLed(false, false);
						}
					}
				}
			}
			CTLOtherCheck();
		} catch (Exception e) {
		}
	}

	/**
	 * Turning the alarm on needs demo mode off and sync alarm enabled; turning it off is always
	 * passed on.
	 */
	public void CTLAlarm(Boolean hoot, boolean newThread) {
		if (!MContext.Instance().GetAppCfg().GetDemo() && MContext.Instance().GetAppCfg().GetSyncAlarm() && hoot) {
			Alarm(hoot, newThread);
		} else if (!hoot) {
			Alarm(hoot, newThread);
		}
	}

	protected abstract void Alarm(boolean hoot, boolean newThread);

	/**
	 * Turning the LED on is blocked in demo mode; turning it off is always passed on.
	 */
	public void CTLFaultLed(boolean act, boolean newThread) {
		if (!MContext.Instance().GetAppCfg().GetDemo() && act) {
			FaultLed(act, newThread);
		} else if (!act) {
			FaultLed(act, newThread);
		}
	}

	protected abstract void CTLOtherCheck();

	protected abstract void DescFaultCnt(FaultType faultType);

	protected abstract void Exception(FaultType faultType);

	protected abstract void FaultLed(boolean act, boolean newThread);

	protected abstract IConfigure GetCfg();

	public abstract boolean GetConnectionState();

	public abstract boolean GetDevicesState();

	public abstract boolean MainPWRFault();

	public abstract boolean BatPWRFault();

	public abstract boolean BusFault();

	public abstract void ReadCTLStat(boolean readState);

	protected abstract void RecvFrame(int busNo, int address, RecvResult result, int[] frameData);

	/**
	 * The Gen methods fill sendBuf and return the used length to pass to SendFrame.
	 */
	protected int GenReadFrameData(String parmName, String cnt, String func) {
		return MContext.Instance().getIProl1().GenReadFrameData(parmName, cnt, func, sendBuf);

	}

	protected int GenWriteFrameData(String parmName, List<String> listValue, String func) {
		return MContext.Instance().getIProl1().GenWriteFrameData(parmName, listValue, func, sendBuf);

	}

	protected int GenNotifyFrameData(String parmName, List<String> listValue, String func) {
		return MContext.Instance().getIProl1().GenNotifyFrameData(parmName, listValue, func, sendBuf);
	}

	protected void SendFrame(final int busNo, final int address, final byte[] buf, boolean newThread,
			final int dataLen) {
		// sendBuf is shared by every thread that drives the controller; the frame is copied at once
		// so that one built by another thread while this one waits for the host is not sent instead.
		final byte[] frameData = buf.clone();
		// With newThread the send runs on its own thread and this returns at once; otherwise the
		// caller waits until Host.Send returns.
		if (newThread) {
			Thread run = new Thread() {
				public void run() {
					MContext.Instance().GetDebugTools().Log("CTL", "SendFrame", "Start", 10);
					Host.Instance().Send(busNo, address, frameData, dataLen, MContext.Instance().getIProl1());
					MContext.Instance().GetDebugTools().Log("CTL", "SendFrame", "end", 10);
				}
			};
			run.start();
		} else {
			Host.Instance().Send(busNo, address, frameData, dataLen, MContext.Instance().getIProl1());
		}
	}

	protected void TrigEvent(MCEvent me) {
		MContext.Instance().TrigEvent(me);
	}

	public enum FaultType {
		MAINPWRFAULT, BATPWRFAULT, BUSFAULT
	}
}
