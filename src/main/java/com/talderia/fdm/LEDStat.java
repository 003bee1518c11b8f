package com.talderia.fdm;

/**
 * LED drive mode passed to the FDM controller.
 */
public enum LEDStat {
	// 常亮
	LIGHT,
	// 闪烁
	TWINKLE
}
