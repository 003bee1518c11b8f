/*
 * Builds and parses Modbus RTU frames for the framework's IProtocol interface. The Gen*FrameData
 * methods write the function code, register and values into a caller's buffer. CreateFrame then
 * prefixes the slave address and leaves room for the CRC. TakeOneFrame decides from the received
 * length alone whether a whole reply has arrived. GetBusNo records the outgoing frame's address,
 * function and start register in lastStatus, and UnPackFrame later checks the reply against them,
 * puts the start register and function at the head of its result and keeps the outcome for
 * GetUnPackResult.
 */
package com.talderia.mcframe.components;

import android.util.Log;

import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.CRC;
import com.talderia.mcframe.support.RecvResult;

import java.util.List;

public class Modbus implements IProtocol {
	/**
	 * Describes the last frame seen by GetBusNo. UnPackFrame compares replies with it, so it must
	 * be filled before a reply is unpacked.
	 */
	private LastStatus lastStatus = new LastStatus();
	/**
	 * Outcome of the latest UnPackFrame; it reads as Fault until the first call.
	 */
	private RecvResult result = RecvResult.Fault;

	public Modbus() {
	}

	private class LastStatus {
		public int address;
		public int fun;
		public int startRegHi;
		public int startRegLow;
		public int busNo;

		/**
		 * Reads a frame laid out as address, function, start register high, start register low.
		 * When the top five bits of byte 2 are all ones, bus 31 is taken and only the low three
		 * bits stay as register high: 0xF9 gives bus 31 and high 1, while 0x12 gives a bus equal
		 * to the address and high 0x12.
		 */
		public void SetLastStatus(byte[] LastFrame) {
			address = (LastFrame[0] & 0xff);
			fun = (LastFrame[1] & 0xff);

			if (((LastFrame[2] & 0xf8) >> 3) == 31) {
				busNo = 31;
			} else {
				busNo = address;
			}

			if (((LastFrame[2] & 0xf8) >> 3) == 31) {
				startRegHi = LastFrame[2] & 0x07;
			} else {
				startRegHi = LastFrame[2] & 0xff;
			}

			startRegLow = (LastFrame[3] & 0xff);
		}
	}

	/**
	 * Stores the frame in lastStatus as a side effect; GetAddress and UnPackFrame rely on it.
	 */
	public int GetBusNo(byte[] frame) {
		lastStatus.SetLastStatus(frame);
		return lastStatus.busNo;
	}

	/**
	 * Returns the address stored by the most recent GetBusNo call.
	 */
	public int GetAddress(byte[] frame) {
		return lastStatus.address;
	}

	/**
	 * Lays out a read-registers body: function 0x03, start register, then register count, each
	 * word big-endian, 5 bytes in all. A word of 0x0102 becomes 0x01 then 0x02.
	 */
	public int GenReadFrameData(String parmName, String cnt, String func, byte[] buf) {
		buf[0] = 0x03;
		int word = 0;
		word = Algorithm.StringToWord(parmName, 2, 16);
		buf[1] = (byte) (word >> 8);
		buf[2] = (byte) (word & 0xff);

		word = Algorithm.StringToWord(cnt, 2, 16);
		buf[3] = (byte) (word >> 8);
		buf[4] = (byte) (word & 0xff);
		return 5;
	}

	/**
	 * Lays out a write-multiple-registers body: function 0x10, start register, register count,
	 * byte count, then each value as a big-endian word. With three values the count is 3, the byte
	 * count 6 and the returned length 6 + 6 = 12.
	 */
	public int GenWriteFrameData(String parmName, List<String> listValue, String func, byte[] buf) {

		buf[0] = 0x10;
		int word = 0;
		word = Algorithm.StringToWord(parmName, 2, 16);
		buf[1] = (byte) (word >> 8);
		buf[2] = (byte) (word & 0xff);

		// The count is formed by turning the list size into a hex string and parsing it back with
		// the same helper used for the other words.
		String data = Algorithm.IntToHexString((byte) listValue.size());
		word = Algorithm.StringToWord(data, 2, 16);
		buf[3] = (byte) (word >> 8);
		buf[4] = (byte) (word & 0xff);

		buf[5] = (byte) (listValue.size() * 2);

		int j = 6;
		for (int i = 0; i < listValue.size(); i++) {
			String value = listValue.get(i);
			word = Algorithm.StringToWord(value, 2, 16);
			buf[j] = (byte) (word >> 8);
			buf[j + 1] = (byte) (word & 0xff);
			j = j + 2;

		}
		return 6 + listValue.size() * 2;
	}

	/**
	 * Same layout as the write body, but with function 0x09 and a zero byte-count byte.
	 */
	public int GenNotifyFrameData(String parmName, List<String> listValue, String func, byte[] buf) {

		buf[0] = 0x09;
		int word = 0;
		word = Algorithm.StringToWord(parmName, 2, 16);
		buf[1] = (byte) (word >> 8);
		buf[2] = (byte) (word & 0xff);

		String data = Algorithm.IntToHexString((byte) listValue.size());
		word = Algorithm.StringToWord(data, 2, 16);
		buf[3] = (byte) (word >> 8);
		buf[4] = (byte) (word & 0xff);

		buf[5] = (byte) (0x00);

		int j = 6;
		for (int i = 0; i < listValue.size(); i++) {
			String value = listValue.get(i);
			word = Algorithm.StringToWord(value, 2, 16);
			buf[j] = (byte) (word >> 8);
			buf[j + 1] = (byte) (word & 0xff);
			j = j + 2;

		}
		return 6 + listValue.size() * 2;
	}

	/**
	 * The result holds the address, the dataLen data bytes and two more bytes. The CRC helper is
	 * given the first dataLen + 1 bytes, address included.
	 */
	public byte[] CreateFrame(int busNo, int address, byte[] data, int dataLen) {
		byte[] frame = new byte[dataLen + 3];
		frame[0] = (byte) address;
		frame[1] = data[0];
		frame[2] = data[1];
		System.arraycopy(data, 2, frame, 3, dataLen - 2);
		CRC.ModbusCRC16AndAdd(frame, dataLen + 1);
		return frame;
	}

	public int TakeOneFrame(int[] recvBuf, int size) {

		// Decides only from the total received size whether it is exactly one complete reply.
		// Returns 0 when the length does not match yet. The shortest reply, an exception, is 5
		// bytes.
		if (size >= 5) {
			String result = "";
			for (int i = 0; i < size; i++) {
				result += Integer.toHexString(recvBuf[i] & 0xFF) + " ";
			}
			Log.i("frame", result);

			if ((recvBuf[1] == 0x10 || recvBuf[1] == 0x06) && size == 8) {
				return 8;
			}

			if (((recvBuf[1] & 0x80) == 0x80) && size == 10) {
				return 8;
			}

			if (((recvBuf[1] & 0x83) == 0x83) && size == 5) {
				return 5;
			}

			// A read reply is address, function, byte count, data and two CRC bytes, so a count of
			// 4 means 9 bytes in all.
			if (recvBuf[1] == 0x03 && size == (5 + recvBuf[2])) {
				return 5 + recvBuf[2];
			}
		}

		return 0;
	}

	public int[] UnPackFrame(int[] buf, int frameSize) {
		// the first three values are always start register high/low and the function code
		int[] frameData;
		// A zero size means nothing arrived and is reported as TimeOut. Every outcome other than
		// Success returns only the three header values.
		if (frameSize == 0) {
			frameData = new int[3];
			frameData[0] = lastStatus.startRegHi;
			frameData[1] = lastStatus.startRegLow;
			frameData[2] = lastStatus.fun;
			result = RecvResult.TimeOut;
			return frameData;
		} else {
			// The last two bytes are the received CRC, which is compared with one computed over
			// the rest; a mismatch is reported as Exception.
			int crc = Algorithm.CombineTwoBytes(buf[frameSize - 2], buf[frameSize - 1]);
			int crc1 = CRC.ModbusCRC16(buf, frameSize - 2);
			MContext.Instance().GetDebugTools().Log("MOCAPLUS", "UnPackFrame", "crc:" + crc, 1);
			MContext.Instance().GetDebugTools().Log("MOCAPLUS", "UnPackFrame", "crc1:" + crc1, 1);
			if (crc != crc1) {
				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Exception;
				return frameData;
			}

			// Function values 0x83 and 0x90 are reported as Error before the address and function
			// check is made.
			if ((buf[1] == 0x83)) {
				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Error;
				return frameData;
			}

			if ((buf[1] == 0x90)) {

				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Error;
				return frameData;

			}

			// A reply for a different address or function than the one stored in lastStatus is
			// also an Error.
			if ((buf[0] != lastStatus.address) || (buf[1] != lastStatus.fun)) {

				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Error;
				return frameData;

			}

			// Copies from the byte after the function code up to the CRC. A 9-byte read reply
			// gives 3 + 5 = 8 values: the header, the byte count and 4 data bytes.
			frameData = new int[frameSize - 1];
			frameData[0] = lastStatus.startRegHi;
			frameData[1] = lastStatus.startRegLow;
			frameData[2] = lastStatus.fun;

			System.arraycopy(buf, 2, frameData, 3, frameSize - 4);

			result = RecvResult.Success;
			return frameData;
		}

	}

	public RecvResult GetUnPackResult() {
		return result;
	}

}
