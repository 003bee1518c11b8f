package com.talderia.mcframe.lib;

import java.util.ArrayList;
import java.util.List;

import com.talderia.mcframe.device.Device;

/**
 * 设备池: 按(总线, 地址)存放设备, 并按添加顺序排列
 */
public class DevPool
{
	private Device[][] devs;
	private List<Device> list = new ArrayList<Device>();

	public DevPool(int busAmount, int devAmount)
	{
		// One extra row and column let numbers 1..busAmount and 1..devAmount index directly, so
		// (1, 200) gives a 2 x 201 grid.
		devs = new Device[busAmount + 1][devAmount + 1];
	}

	public synchronized void AddDev(int busNo, int address, Device dev)
	{
		dev.setBusNo(busNo);
		dev.setAddress(address);
		// Removing first keeps a replaced device out of the list, and the new one goes to the end.
		// A position outside the grid throws ArrayIndexOutOfBoundsException on the store below.
		RemoveDev(busNo, address);
		devs[busNo][address] = dev;
		list.add(dev);
	}

	/**
	 * 位置为空或超出范围时返回null
	 */
	public synchronized Device GetDev(int busNo, int address)
	{
		if (busNo < 0 || busNo >= devs.length || address < 0 || address >= devs[busNo].length)
			return null;
		return devs[busNo][address];
	}

	public synchronized Device GetDevByList(int index)
	{
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public synchronized int DevNum()
	{
		return list.size();
	}

	public synchronized void RemoveDev(int busNo, int address)
	{
		Device dev = GetDev(busNo, address);
		if (dev != null)
		{
			list.remove(dev);
			devs[busNo][address] = null;
		}
	}

	public synchronized void RemoveAll()
	{
		list.clear();
		for (Device[] bus : devs)
			java.util.Arrays.fill(bus, null);
	}

	/**
	 * 按总线, 地址重新排列设备列表
	 */
	public synchronized void RefreshDevPool()
	{
		// Rebuilt bus by bus, then by address, which drops the insertion order.
		list.clear();
		for (Device[] bus : devs)
			for (Device dev : bus)
				if (dev != null)
					list.add(dev);
	}
}
