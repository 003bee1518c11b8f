package com.talderia.mcframe.support;

/**
 * Modbus CRC-16 (初值0xFFFF, 多项式0xA001)
 */
public class CRC
{
	private static int Calc(int[] buf, int len)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++)
			{
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}

	/**
	 * 计算frame[0..len)的CRC并按低字节在前附加到frame[len], frame[len+1]
	 */
	public static void ModbusCRC16AndAdd(byte[] frame, int len)
	{
		// frame must hold len + 2 bytes, because the CRC is written right after the data.
		int[] buf = new int[len];
		for (int i = 0; i < len; i++)
			buf[i] = frame[i] & 0xFF;
		int crc = Calc(buf, len);
		frame[len] = (byte) (crc & 0xFF);
		frame[len + 1] = (byte) (crc >> 8);
	}

	/**
	 * 返回按线上字节顺序组合的CRC(低字节在高位), 与CombineTwoBytes(crcLo, crcHi)比较
	 */
	public static int ModbusCRC16(int[] buf, int len)
	{
		int crc = Calc(buf, len);
		// Swaps the bytes: a CRC of 0x0A84 is sent as 0x84, 0x0A and returned as 0x840A.
		return ((crc & 0xFF) << 8) | (crc >> 8);
	}
}
