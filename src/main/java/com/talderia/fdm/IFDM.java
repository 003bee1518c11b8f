/*
 * Commands sent to a device by address, plus queries of its door bits and its FDMStat.
 */
package com.talderia.fdm;

public interface IFDM {
	// 关门
	void CloseDoor(int address, boolean newThread);

	// 消防联动
	void Fire(int address, boolean newThread);

	// 消除故障
	void ResetFault(int address, boolean newThread);

	// 获取门状态
	boolean GetFDMDoorStat(FDMDoorStat doorStat);

	FDMStat GetFDMStat();
}
