package com.talderia.mcframe.device;

public enum DeviceStat
{
	/**
	 * Constant names are also their name() strings, so renaming one changes that text.
	 */
	Online, Offline, TimeOut
}
