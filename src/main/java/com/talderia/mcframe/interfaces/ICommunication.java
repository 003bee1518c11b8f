package com.talderia.mcframe.interfaces;

import java.util.Map;

/**
 * 字节流通讯端口
 */
public interface ICommunication
{
	/**
	 * Send and ReadBytes use streams that Open creates, so Open comes first.
	 */
	boolean Init(Map<String, String> initParms);
	boolean Open();
	void Send(byte[] data);
	/** 把已收到的字节(0..255)放入buffer[offset..],不阻塞,返回字节数 */
	int ReadBytes(int[] buffer, int offset);
}
