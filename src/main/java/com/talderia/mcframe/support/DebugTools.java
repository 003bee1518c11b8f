package com.talderia.mcframe.support;


/**
 * 调试信息输出
 */
public class DebugTools
{
	private boolean debugEN = false;
	private int debugLevel = 0;

	/**
	 * @param debugEN 总开关
	 * @param debugLevel 小于等于这个等级时,不打印任何信息
	 */
	public void SetDebug(boolean debugEN, int debugLevel)
	{
		this.debugEN = debugEN;
		this.debugLevel = debugLevel;
	}

	public boolean DebugEN()
	{
		return debugEN;
	}

	public void Log(String module, String func, String info, int level)
	{
		// The level must be strictly above debugLevel; with a debugLevel of 2, only levels 3 and
		// up print.
		if (debugEN && level > debugLevel)
			android.util.Log.d(module, func + ":" + info);
	}

	public void Log(String module, String func, String info, int cnt, int level)
	{
		// The count is appended directly, so "sent" and 5 log as "sent5".
		Log(module, func, info + cnt, level);
	}
}
