package com.talderia.fdm;

/**
 * Status last set by the receive and alert handlers.
 */
public enum FDMStat {
	// 正常
	NORMAL,
	// 关门失败
	DOORCLOSEFAIL,
	// 消防联动中被打开
	DOORFIREOPEN,
	// 常闭门被打开
	DOOROPENED,
	// 常开门被关闭
	DOORCLOSED,
	// 现场设备离线
	OFFLINE,
	// 磁力机短路
	MAGNETOMETERSHORT,
	// 磁力机断路
	MAGNETOMETERBREAK,
	// 关门按钮短路
	DOORCLOSERSHORT,
	// 关门按钮断路
	DOORCLOSERBREAK
}
