/*
 * Sets the left and right door flags from bits 1 and 2 of ADD_DI_STATUS_STA, where a clear bit
 * means closed, then hands off to NOAlertProcess, with no open timer or event clearing.
 */
package com.talderia.fdm.devices;

import com.talderia.fdm.FDM;
import com.talderia.fdm.FDMDoorStat;

public class FDM_DNO extends FDM {

	@Override
	protected void Recv() {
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
		NOAlertProcess();
	}

}
