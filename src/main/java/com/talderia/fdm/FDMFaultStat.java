/*
 * Latch bits for Alarm and Fault, indexed by ordinal in FDM.fdmFaultStat.
 */
package com.talderia.fdm;

public enum FDMFaultStat {
	ALARM, FAULT
}
