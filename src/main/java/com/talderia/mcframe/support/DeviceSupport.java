package com.talderia.mcframe.support;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talderia.mcframe.interfaces.IConfigure;

/**
 * 设备参数表支持
 */
public class DeviceSupport
{
	/**
	 * 参数名列表转为参数表, 初值都为0
	 */
	public static Map<String, Integer> ListToMapParms(List<String> names)
	{
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String name : names)
			map.put(name, 0);
		return map;
	}

	/**
	 * 寄存器号(节点hex属性) -> 参数名
	 */
	public static Map<Integer, String> ReloadMapHexIndex(List<String> names, IConfigure cfg)
	{
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (String name : names)
		{
			String hex = cfg.GetNodeAttr(name, "hex");
			// Names without a hex attribute are skipped. A duplicate register keeps the last name,
			// and non-hex text throws NumberFormatException.
			if (hex != null)
				map.put(Integer.parseInt(hex, 16), name);
		}
		return map;
	}

	/**
	 * 读应答[起始寄存器高,低,功能码,寄存器数高,低,数据...]按寄存器号存入参数表
	 */
	public static void DataToParmsNew(int[] frameData, Map<String, Integer> mapParms, Map<Integer, String> hexIndex)
	{
		int start = Algorithm.CombineTwoBytes(frameData[0], frameData[1]);
		int count = Algorithm.CombineTwoBytes(frameData[3], frameData[4]);
		// frameData[2] is skipped. Register i sits at 5+2i and 6+2i, and the bound stops at the
		// last complete pair. Start 0x6700, count 3 and length 11 fill 0x6700..0x6702.
		for (int i = 0; i < count && 6 + 2 * i < frameData.length; i++)
		{
			String name = hexIndex.get(start + i);
			if (name != null)
				mapParms.put(name, Algorithm.CombineTwoBytes(frameData[5 + 2 * i], frameData[6 + 2 * i]));
		}
	}
}
