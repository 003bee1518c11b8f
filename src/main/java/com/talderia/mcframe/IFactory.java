package com.talderia.mcframe;

import com.talderia.mcframe.device.Device;

/**
 * 设备工厂
 */
public interface IFactory
{
	/**
	 * Builds a Device from a class name; any failure reaches the caller as an Exception.
	 */
	Device Factory(String className) throws Exception;
}
