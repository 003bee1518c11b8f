package com.talderia.mcframe;

import java.util.Map;

import com.talderia.mcframe.support.RecvResult;

/**
 * 与回路卡的一次请求/应答交互
 */
public interface ILoopCardInteraction
{
	/** 生成要发送的数据,返回数据长度 */
	int LoopCardTask(byte[] sendBuf);
	/** 交互结束(全部应答或超时) */
	void Over(boolean timeOut, Map<Integer, Boolean> loopCardInterStat);
	/** 判断应答是否是要的 */
	boolean Profiler(int busNo, int address, RecvResult result, int[] frameData);
	/**
	 * LoopCardInterHost calls this only after Profiler returned true, and then ignores that bus
	 * until the next Reset.
	 */
	void Receiver(int busNo, int address, RecvResult result, int[] frameData);
}
