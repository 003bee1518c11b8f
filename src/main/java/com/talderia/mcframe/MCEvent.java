package com.talderia.mcframe;

import com.talderia.mcframe.support.RecvResult;

/**
 * 收到一帧数据的事件
 */
public class MCEvent
{
	public int busNo;
	public int address;
	public RecvResult recvResult;
	public int[] frameData;

	/**
	 * Fields are public, and frameData is kept as passed, not copied.
	 */
	public MCEvent(int busNo, int address, RecvResult recvResult, int[] frameData)
	{
		this.busNo = busNo;
		this.address = address;
		this.recvResult = recvResult;
		this.frameData = frameData;
	}
}
