/*
 * Turns the door bits of ADD_DI_STATUS_STA into left and right door flags, then optionally clears
 * door-change events when full real-time monitoring is off. It times how long the left door reads
 * open while the right reads closed, and after 30 seconds forces DOOROPENED and raises event 1.
 * NCAlertProcess runs last, so it sees every flag and event set here.
 */
package com.talderia.fdm.devices;

import com.talderia.fdm.FDM;
import com.talderia.fdm.FDMDoorStat;
import com.talderia.fdm.FDMStat;
import com.talderia.mcframe.MCFacade;

public class FDM_DNC extends FDM {
	/**
	 * Zero means no timer is running; it is stamped only on the first call that sees the
	 * left-open, right-closed pattern.
	 */
	long startTime;
	boolean isStart = false;

	@Override
	protected void Recv() {
		// Bit value 1 is the left door and bit value 2 the right; a clear bit means closed.
		if((mapParms.get("ADD_DI_STATUS_STA") & 1)==0 ){
			fdmDoorStat.clear(FDMDoorStat.LEFTDOOROPEN.ordinal());
			fdmDoorStat.set(FDMDoorStat.LEFTDOORCLOSE.ordinal());
		}
		else{
			fdmDoorStat.clear(FDMDoorStat.LEFTDOORCLOSE.ordinal());
			fdmDoorStat.set(FDMDoorStat.LEFTDOOROPEN.ordinal());
		}
		
		if((mapParms.get("ADD_DI_STATUS_STA") & 2)==0){
			fdmDoorStat.clear(FDMDoorStat.RIGHTDOOROPEN.ordinal());
			fdmDoorStat.set(FDMDoorStat.RIGHTDOORCLOSE.ordinal());
		}
		else{
			fdmDoorStat.clear(FDMDoorStat.RIGHTDOORCLOSE.ordinal());
			fdmDoorStat.set(FDMDoorStat.RIGHTDOOROPEN.ordinal());
		}
		
		//配置是否显示门状态变化
		if(!MCFacade.Instance().GetSysCfgAttr("fullRealTimeMoniter", "value").equals("Y")){	
			// Events 1 and 3 are cleared only when both doors read closed and isFireHappened is
			// false.
			if( ((mapParms.get("ADD_DI_STATUS_STA") & 1)==0 )&& ((mapParms.get("ADD_DI_STATUS_STA") & 2)==0 )&&!isFireHappened){
				//把门变化事件清除
				fullRealTimeMonitor=false;
				mapParms.put("ALERT_EVENT_1_ID", 0);
				mapParms.put("ALERT_EVENT_3_ID",0);
			}
			else fullRealTimeMonitor=true;
		}
		
		// Any reading other than left open with right closed resets the timer, so the 30 seconds
		// must be continuous.
		if(((mapParms.get("ADD_DI_STATUS_STA") & 1)!=0 )&&((mapParms.get("ADD_DI_STATUS_STA") & 2)==0 )){
			if(!isStart){
				isStart=true;
				startTime = System.currentTimeMillis();
			}
		}
		else {
			isStart=false;
			startTime=0;
		}
		
		if(startTime!=0){
			long errorTime = System.currentTimeMillis();
			
			// Started at 1000 ms, a call at 31001 ms gives 30001 > 30000 and forces the state; a
			// call at 31000 ms does not.
			if(errorTime-startTime>30000){	
				fdmStat=FDMStat.DOOROPENED;
				//如果被打开时间超过了30s,认为门被破坏，强制状态为门开打
				mapParms.put("ALERT_EVENT_1_ID", 1);
			}
		}
		NCAlertProcess();		
	}

}
