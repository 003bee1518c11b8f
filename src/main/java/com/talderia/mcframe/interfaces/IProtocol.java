package com.talderia.mcframe.interfaces;

import java.util.List;

import com.talderia.mcframe.support.RecvResult;

/**
 * 总线协议: 组帧与解帧
 */
public interface IProtocol
{
	int GetBusNo(byte[] frame);
	int GetAddress(byte[] frame);
	int GenReadFrameData(String parmName, String cnt, String func, byte[] buf);
	int GenWriteFrameData(String parmName, List<String> listValue, String func, byte[] buf);
	int GenNotifyFrameData(String parmName, List<String> listValue, String func, byte[] buf);
	byte[] CreateFrame(int busNo, int address, byte[] data, int dataLen);
	/** 收到的字节正好是一帧时返回帧长,否则返回0 */
	int TakeOneFrame(int[] recvBuf, int size);
	/**
	 * frameSize is the nonzero length TakeOneFrame returned; when it returns 0 there is no frame
	 * to unpack yet.
	 */
	int[] UnPackFrame(int[] buf, int frameSize);
	RecvResult GetUnPackResult();
}
