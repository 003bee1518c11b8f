package com.talderia.mcframe.device;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import com.talderia.mcframe.interfaces.ICommunication;
import com.zenmetor.serialport.XrdSerialPort;

/**
 * 串口: 通过XrdSerialPort打开
 */
public class SerialInterface implements ICommunication
{
	private String path;
	private int baudrate;
	private FileInputStream in;
	private FileOutputStream out;

	public SerialInterface(String path, int baudrate)
	{
		this.path = path;
		this.baudrate = baudrate;
	}

	@Override
	public boolean Init(Map<String, String> initParms)
	{
		// A "baudrate" entry overrides the constructor value only if Init runs before Open.
		// Non-numeric text throws NumberFormatException.
		if (initParms != null && initParms.containsKey("baudrate"))
			baudrate = Integer.parseInt(initParms.get("baudrate"));
		return true;
	}

	@Override
	public synchronized boolean Open()
	{
		// Opening twice does nothing while the streams exist.
		if (in != null)
			return true;
		FileDescriptor fd = XrdSerialPort.open(path, baudrate);
		if (fd == null)
			return false;
		XrdSerialPort.mFd = fd;
		in = new FileInputStream(fd);
		out = new FileOutputStream(fd);
		return true;
	}

	@Override
	public void Send(byte[] data)
	{
		try
		{
			// The line is set to 1 only for the write and set back to 0 after flush.
			XrdSerialPort.setRS485ttyS2(1);
			out.write(data);
			out.flush();
			XrdSerialPort.setRS485ttyS2(0);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int ReadBytes(int[] buffer, int offset)
	{
		try
		{
			// Reading no more than is available keeps the call from blocking, and the cap keeps
			// writes inside buffer.
			int n = Math.min(in.available(), buffer.length - offset);
			if (n <= 0)
				return 0;
			byte[] b = new byte[n];
			n = in.read(b);
			// & 0xFF turns signed bytes into 0..255, so byte -1 becomes 255.
			for (int i = 0; i < n; i++)
				buffer[offset + i] = b[i] & 0xFF;
			return n;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return 0;
		}
	}
}
