/*
 * Maps bit 1 of ADD_DI_STATUS_STA to the single-door open and closed flags. When
 * fullRealTimeMoniter is not "Y", it clears events 1 and 3 while the door reads closed and
 * isFireHappened is false. NCAlertProcess then runs.
 */
package com.talderia.fdm.devices;

import com.talderia.fdm.FDM;
import com.talderia.fdm.FDMDoorStat;
import com.talderia.mcframe.MCFacade;

public class FDM_SNC extends FDM {

	@Override
	protected void Recv() 
	{
		//** SNC门开关信息及其门状态处理 ***/
		if((mapParms.get("ADD_DI_STATUS_STA") & 1)==0 )
		{
			fdmDoorStat.clear(FDMDoorStat.SINGLEDOOROPEN.ordinal());
			fdmDoorStat.set(FDMDoorStat.SINGLEDOORCLOSE.ordinal());			
		}
		else if ((mapParms.get("ADD_DI_STATUS_STA") & 1)==1 ) 
		{
			fdmDoorStat.clear(FDMDoorStat.SINGLEDOORCLOSE.ordinal());
			fdmDoorStat.set(FDMDoorStat.SINGLEDOOROPEN.ordinal());		
		}
		
		//配置是否显示门状态变化
		if(!MCFacade.Instance().GetSysCfgAttr("fullRealTimeMoniter", "value").equals("Y")){	
			// Here != 1 is the same test as == 0, so this means door closed.
			if( ((mapParms.get("ADD_DI_STATUS_STA") & 1)!=1 )&&!isFireHappened){
				//把门变化事件清除
				fullRealTimeMonitor=false;
				mapParms.put("ALERT_EVENT_1_ID", 0);
				mapParms.put("ALERT_EVENT_3_ID",0);
			}
			else fullRealTimeMonitor=true;
		}
				
		NCAlertProcess();	
}
}
