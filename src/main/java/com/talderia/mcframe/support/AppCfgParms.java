package com.talderia.mcframe.support;

public enum AppCfgParms
{
	/**
	 * Each name is an AppConfigure field name in upper case.
	 */
	BUSMAX, BUSAMOUNT, SYNCALARM, DEMO, POOLINVL, FAULTTESTINVL, FAULTCNT
}
