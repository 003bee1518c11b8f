package com.talderia.fdmsys;

import java.io.IOException;

import android.app.Application;
import android.content.Context;

import com.talderia.mcframe.device.SerialInterface;
import com.talderia.mcframe.interfaces.ICommunication;

public class MyApplication extends Application
{
	private static MyApplication instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set once at start so getContext works anywhere; it is null before this runs.
		instance = this;
	}

	public static Context getContext()
	{
		return instance;
	}

	/**
	 * 打开回路卡串口(9600波特)
	 */
	public ICommunication getSerialPort(String path) throws IOException
	{
		SerialInterface port = new SerialInterface(path, 9600);
		// A port that fails to open throws, so callers never receive an unopened port.
		if (!port.Open())
			throw new IOException("无法打开串口 " + path);
		return port;
	}
}
