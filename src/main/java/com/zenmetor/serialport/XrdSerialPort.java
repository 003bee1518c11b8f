/*
 * Static native bindings from native-xrd-lib: open returns a FileDescriptor for a path and baud
 * rate, and each setter takes an on/off flag.
 */
package com.zenmetor.serialport;

import java.io.FileDescriptor;

public class XrdSerialPort {
	public static FileDescriptor mFd;
	public static native void setRS485ttyS3(int onoff);
	public static native void setRS485ttyS0(int onoff);
	public static native void setRS485ttyS4(int onoff);
	public static native void setRS485ttyS2(int onoff);
	public static native FileDescriptor open(String path, int baudrate);


	static {
		System.loadLibrary("native-xrd-lib");
	}
}
