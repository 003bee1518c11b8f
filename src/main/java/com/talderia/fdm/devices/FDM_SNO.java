/*
 * Maps bit 1 of ADD_DI_STATUS_STA onto the single-door open and closed flags, then hands off to
 * NOAlertProcess.
 */
package com.talderia.fdm.devices;

import com.talderia.fdm.FDM;
import com.talderia.fdm.FDMDoorStat;
import com.talderia.mcframe.MCFacade;

public class FDM_SNO extends FDM {

	@Override
	protected void Recv() {
		//** SNO门开关信息及其门状态处理 ***/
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
		
		if(MCFacade.Instance().GetSysCfgAttr("fullRealTimeMoniter", "value").equals("Y"));	
				
		NOAlertProcess();	
	}
}
