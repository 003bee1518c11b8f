/*
 * Door conditions, used by ordinal as bit indexes in FDM.fdmDoorStat.
 */
package com.talderia.fdm;

public enum FDMDoorStat {
	LEFTDOOROPEN, LEFTDOORCLOSE, RIGHTDOOROPEN, RIGHTDOORCLOSE, SINGLEDOOROPEN, SINGLEDOORCLOSE, CLOSING

}
