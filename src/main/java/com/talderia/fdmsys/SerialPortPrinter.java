/*
 * Singleton that sends text out over USB: Write encodes the string as GB2312 bytes and queues them
 * on USBHost with the fixed argument 4.
 */
package com.talderia.fdmsys;

import com.talderia.mcframe.lib.USBHost;

import java.io.UnsupportedEncodingException;

public class SerialPortPrinter {
	/**
	 * Marked volatile so callers that skip the lock see a fully built instance.
	 */
	private static volatile SerialPortPrinter spp;
	private static Object object = new Object();
	public static SerialPortPrinter getSerialPortPrinter(){
		// The null check is repeated inside the lock, so two callers racing share one instance.
		if(spp==null){
			synchronized (object) {
				if(spp==null)
					spp = new SerialPortPrinter();
			}
		}
		return spp;
	}
	private SerialPortPrinter(){}
	public void Write(String hex){
		SendMsg(hex);
	}
	private void SendMsg(String hex) {
		byte[] temp = null;
		try {
			temp = hex.getBytes("GB2312");
			USBHost.Instance().SendQueue(temp, 4);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public static boolean Rule(String str){
		boolean flag = false;
		// Matches only hex digits and spaces. The star also lets an empty string pass.
		String regex = "[a-fA-F0-9 ]*";
		if(str.matches(regex))
			flag=true;
		return flag;
	}
	
}
