/*
 * Base driver for a door-monitoring bus device. It builds read and write frames from addresses
 * named in the shared FDM.xml configuration, sends them, and turns the replies into status. Each
 * outgoing request fills sendBuf through GenReadFrameData or GenWriteFrameData and passes the
 * returned length to SendFrame. Replies arrive in RecvFrame, which hands reads to the subclass
 * Recv and handles the other reply kinds itself. After storing readings in mapParms, subclasses
 * call NOAlertProcess or NCAlertProcess. Both set fdmStat and report through Alarm, which, like
 * Fault, latches a bit in fdmFaultStat so that it acts only once.
 */
package com.talderia.fdm;

import android.annotation.SuppressLint;

import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

public abstract class FDM extends Device {

    /**
     * Parsed form of FDM.xml. The constructor loads the stream, keeps the child names of the
     * readParms node, and then derives MapHexIndex from that list through DeviceSupport, so
     * listParms must be filled first.
     */
    protected class FDMCfg extends XmlMode {

        public List<String> listParms;
        @SuppressLint("UseSparseArrays")
        public Map<Integer, String> MapHexIndex;

        public FDMCfg(InputStream is) {
            LoadCfgFile(is);
            listParms = GetNodeChilds("readParms");
            MapHexIndex = DeviceSupport.ReloadMapHexIndex(listParms, this);
        }
    }

    /**
     * Static, so every FDM instance shares it. The first GetCfg call fills it and later calls
     * reuse it.
     */
    protected static IConfigure cfg;
    // 判断消防是否被触发过
    protected boolean isFireHappened = false;
    protected Object lockFaultStat = new Object();
    protected Object lockDoorStat = new Object();
    /**
     * Holds one bit per FDMDoorStat constant, indexed by ordinal. RecvFrame sets CLOSING on one
     * acknowledged value and clears every bit on another.
     */
    protected BitSet fdmDoorStat = new BitSet(FDMDoorStat.values().length);
    /**
     * The ALARM and FAULT bits, indexed by ordinal, latch Alarm and Fault. While a bit is set,
     * repeated calls do nothing.
     */
    protected BitSet fdmFaultStat = new BitSet(
            FDMFaultStat.values().length);
    protected FDMStat fdmStat = FDMStat.NORMAL;
    // 是否开启全动态监控状态
    protected boolean fullRealTimeMonitor;

    /**
     * Fills mapParms with one entry per name in readParms. It goes through GetCfg so the
     * configuration is loaded before the first device uses it.
     */
    public FDM() {
        if (GetCfg() != null) {
            initMapParms(DeviceSupport
                    .ListToMapParms(((FDMCfg) GetCfg()).listParms));
        }
    }

    protected abstract void Recv();

    public void SetFDMStat(FDMStat fdmStat) {
        this.fdmStat = fdmStat;
    }

    @Override
    public void Version(boolean newThread) {
        // Reads a count of "1" from the ADD_DEV_VERSION address. The returned length tells
        // SendFrame how much of sendBuf to send.
        int dataLen = GenReadFrameData(
                GetDeviceCfgNode("ADD_DEV_VERSION", "hex"), "1", null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    @Override
    public void RealTimeMonitor(boolean newThread) {
    }

    public void ReadAllowAlarmState(boolean newThread) {
        int dataLen = GenReadFrameData(
                GetDeviceCfgNode("ADD_DEV_EN", "hex"), "1", null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    public void WriteAllowAlarmState(String state, boolean newThread) {
        List<String> listValue = new ArrayList<String>();
        listValue.add(state);
        int dataLen = GenWriteFrameData(
                GetDeviceCfgNode("ADD_DEV_EN", "hex"), listValue, null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    /**
     * Reads nine consecutive items starting at ALERT_EVENT_1_DATA_H, all in one frame.
     */
    public void ReadDoorFault(boolean newThread) {
        int dataLen = GenReadFrameData(
                GetDeviceCfgNode("ALERT_EVENT_1_DATA_H", "hex"), "9",
                null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    @Override
    public void Detection(boolean newThread) {
        int dataLen = GenReadFrameData(
                GetDeviceCfgNode("ADD_DEV_CLASS", "hex"), "1", null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    @Override
    public void Reset(int address, boolean newThread) {
        List<String> listValue = new ArrayList<String>();
        // The value written is the code held in the reset attribute of the ADD_SYS_CONTROL node.
        listValue.add(GetDeviceCfgNode("ADD_SYS_CONTROL", "reset"));
        int dataLen = GenWriteFrameData(
                GetDeviceCfgNode("ADD_SYS_CONTROL", "hex"), listValue,
                null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    @Override
    public void ReadParms(String parmName, String parmCnt, boolean newThread) {
        int dataLen = GenReadFrameData(parmName, parmCnt, null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    @Override
    public void SetParms(String parmName, List<String> listValue,
                         boolean newThread) {
        int dataLen = GenWriteFrameData(parmName, listValue, null);
        SendFrame(sendBuf, newThread, dataLen);
    }

    @Override
    protected void RecvFrame(RecvResult result, int[] data) {
        if (result == RecvResult.Success) {
            if (3 == data[2]) {
                Recv();
            } else if (16 == data[2]) {
                if (245 == Algorithm.CombineTwoBytes(data[0], data[1])) {
                    this.fdmStat = FDMStat.NORMAL;
                    this.fdmDoorStat.clear();
                } else if (232 == Algorithm.CombineTwoBytes(data[0],
                        data[1])) {
                    this.fdmDoorStat.set(FDMDoorStat.CLOSING.ordinal());
                    ((FDMCTL) MCFacade.Instance().GetCTL()).CloseLedCtl(
                            true, true);
                }
            }
        } else if (data != null) { // 表示错误帧
            int tmp = data[2];
        } else if (result == RecvResult.Fault) {
            // This branch is reached only when data is null, because any failed reply that carries
            // data stops at the branch above. Devices at address 200 or higher are not reported.
            if (getAddress() < 200) {
                ExceptionEvents e = new ExceptionEvents();
                e.setBusNo(getBusNo());
                e.setAddress(getAddress());
                e.setTypeID(getTypeId());
                e.setInstallPosition(getPosition());
                e.setExceptionType("故障");
                e.setExceptionContent("断路故障");
                // In demo mode (system attribute demo equal to "Y"), the event is built but
                // neither counted nor passed to Fault.
                if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals(
                        "Y")) {
                    IncFaultNum(getBusNo(), getAddress());
                    Fault(e);
                }
            }

        }
    }

    @Override
    protected IConfigure GetCfg() {
        // Lazy load: the first call on any FDM opens FDM.xml, and later calls return the same
        // object.
        if (cfg == null) {
            InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");
            cfg = new FDMCfg(isCfgStream);
        }
        return cfg;
    }

    /**
     * Once per latch, raises the controller alarm and waits 10 ms. Outside demo mode it then
     * lights the fault LED, saves the event and increments the fault count for this bus and
     * address.
     */
    protected void Alarm(ExceptionEvents e) {
        if (!this.fdmFaultStat.get(FDMFaultStat.ALARM.ordinal())) {
            this.fdmFaultStat.set(FDMFaultStat.ALARM.ordinal());
            MCFacade.Instance().GetCTL().CTLAlarm(true, true);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (!MCFacade.Instance().GetSysCfgAttr("demo", "value")
                    .equals("Y")) {
                MContext.Instance().GetCTL().CTLFaultLed(true, false);
                e.SaveException();
                IncFaultNum(getBusNo(), getAddress());
            }
        }
    }

    /**
     * Follows the same sequence as Alarm, but latches on the FAULT bit and passes false as the
     * second CTLAlarm argument.
     */
    protected void Fault(ExceptionEvents e) {
        if (!this.fdmFaultStat.get(FDMFaultStat.FAULT.ordinal())) {
            this.fdmFaultStat.set(FDMFaultStat.FAULT.ordinal());
            MCFacade.Instance().GetCTL().CTLAlarm(true, false);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (!MCFacade.Instance().GetSysCfgAttr("demo", "value")
                    .equals("Y")) {
                MContext.Instance().GetCTL().CTLFaultLed(true, false);
                e.SaveException();
                IncFaultNum(getBusNo(), getAddress());
            }
        }
    }

    /**
     * Checks the three event IDs in order, and only the first match counts. For example,
     * ALERT_EVENT_1_ID 0 with ALERT_EVENT_2_ID 2 sets DOORCLOSEFAIL, sets the fire LED twinkling
     * and reports "关门失败". If nothing matches, fdmStat stays unchanged and nothing is reported.
     */
    protected void NOAlertProcess() {
        boolean alarm = false;
        String exceptionContent = null;
        if (mapParms.get("ALERT_EVENT_1_ID")
                .intValue() == 1) {
            this.fdmStat = FDMStat.DOORCLOSED;
            exceptionContent = "常开门被关闭";
            alarm = true;
        } else if (mapParms.get("ALERT_EVENT_2_ID")
                .intValue() == 2) {
            this.fdmStat = FDMStat.DOORCLOSEFAIL;
            exceptionContent = "关门失败";
            alarm = true;
            ((FDMCTL) MCFacade
                    .Instance()
                    .GetCTL())
                    .FireLedCtl(LEDStat.TWINKLE, true, true);
        } else if (mapParms.get("ALERT_EVENT_3_ID")
                .intValue() == 3) {
            this.fdmStat = FDMStat.DOORFIREOPEN;
            exceptionContent = "消防联动中被打开";
            alarm = true;
        }

        // Every alert is filed with exception type "故障" and goes through Alarm, so only the first
        // one signals while ALARM is latched.
        if (alarm) {
            ExceptionEvents e = new ExceptionEvents();
            e.setBusNo(getBusNo());
            e.setAddress(getAddress());
            e.setTypeID(getTypeId());
            e.setInstallPosition(getPosition());
            e.setExceptionType("故障");
            e.setExceptionContent(exceptionContent);
            Alarm(e);
        }
    }

    /**
     * Works like NOAlertProcess but has no event 2 check: event 1 gives DOOROPENED and event 3
     * gives DOORFIREOPEN.
     */
    protected void NCAlertProcess() {
        boolean alarm = false;
        String exceptionContent = null;
        if (mapParms.get("ALERT_EVENT_1_ID")
                .intValue() == 1) {
            this.fdmStat = FDMStat.DOOROPENED;
            exceptionContent = "常闭门被打开";
            alarm = true;
        } else if (mapParms.get("ALERT_EVENT_3_ID")
                .intValue() == 3) {
            this.fdmStat = FDMStat.DOORFIREOPEN;
            exceptionContent = "消防联动中被打开";
            alarm = true;
        }

        if (alarm) {
            ExceptionEvents e = new ExceptionEvents();
            e.setBusNo(getBusNo());
            e.setAddress(getAddress());
            e.setTypeID(getTypeId());
            e.setInstallPosition(getPosition());
            e.setExceptionType("故障");
            e.setExceptionContent(exceptionContent);
            Alarm(e);
        }
    }
}
