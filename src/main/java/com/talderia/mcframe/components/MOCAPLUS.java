/*
 * Builds and checks register request frames for bus devices. A Gen method fills a data block with
 * function code, 16-bit register, count and any words; CreateFrame puts the address in front,
 * merges bus 0x1F into the register high byte and leaves two bytes for the check value. GetBusNo
 * records the sent frame in lastStatus, TakeOneFrame finds the reply length, and UnPackFrame
 * validates the reply against lastStatus and stores the outcome GetUnPackResult returns, so for
 * each exchange the calls must run in that order.
 */
package com.talderia.mcframe.components;

import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.CRC;
import com.talderia.mcframe.support.RecvResult;

import java.util.List;

public class MOCAPLUS implements IProtocol
{
	private class LastStatus
	{
		public int startRegHi;	//保存第一个寄存器的新文件格式高位
		public int startRegLow;	//保存第一个寄存器的新文件格式低位
		public int fun;			//保存操作符

		public int busNo;		//总线
		public int address;		//地址

		public void SetLastStatus(byte[] frame)
		{
			address = frame[0]&0xFF;
			fun = frame[1]&0xFF;
			// Only a byte 2 of 0xF8 or above marks bus 0x1F: 0xFA gives 0xF8>>3 = 31, so busNo is
			// 0x1F and startRegHi is 2; any other value keeps the whole byte and takes the address
			// as bus.
			if((frame[2]&0xF8)>>3 == 0x1F)
				busNo = 0x1F;
			else
				busNo = address;
			if((frame[2]&0xF8)>>3 == 0x1F)
			{
				startRegHi = frame[2]&0x07;
			}else
			{
				startRegHi = frame[2]&0xFF;
			}
			startRegLow = frame[3]&0xFF;
		}
	}

	private LastStatus lastStatus = new LastStatus();

	private RecvResult result = RecvResult.Fault;

	@Override
	public int GetBusNo(byte[] frame)
	{
		lastStatus.SetLastStatus(frame);
		return lastStatus.busNo;
	}

	@Override
	public int GetAddress(byte[] frame)
	{
		return lastStatus.address;
	}

	@Override
	public int GenReadFrameData(String parmName, String cnt, String func,
			byte[] buf)
	{

		// Five bytes: function 0x03, register word, then count word, so buf needs at least 5
		// bytes.
		buf[0] = 0x03;

		int word = Algorithm.StringToWord(parmName, 2, 16);
		buf[1] = (byte) (word >> 8);
		buf[2] = (byte) (word & 0x00FF);

		word = Algorithm.StringToWord(cnt, 2, 16);

		buf[3] = (byte) (word >> 8);
		buf[4] = (byte) (word & 0x00FF);

		return 5;
	}

	@Override
	public int GenWriteFrameData(String parmName, List<String> listValue,
			String func, byte[] buf)
	{

		buf[0] = 0x10;

		int word = Algorithm.StringToWord(parmName, 2, 16);
		buf[1] = (byte) (word >> 8);
		buf[2] = (byte) (word & 0x00FF);

		// The list size is narrowed to a byte before conversion; byte 5 is a fixed 0 and words
		// follow from byte 6, so three values return 3*2+6 = 12.
		String data = Algorithm.IntToHexString((byte) listValue.size());
		word = Algorithm.StringToWord(data, 2, 16);
		buf[3] = (byte) (word >> 8);
		buf[4] = (byte) (word & 0x00FF);

		buf[5] = 0x00;

		int i=0;
		for (int j = 0; j < listValue.size(); j++)
		{
			word = Algorithm.StringToWord(listValue.get(j), 2, 16);
			buf[i + 6] = (byte) (word >> 8);
			buf[i + 7] = (byte) (word & 0x00FF);
			i += 2;
		}

		return (listValue.size() * 2 + 6);
	}

	@Override
	public int GenNotifyFrameData(String parmName, List<String> listValue,
			String func, byte[] buf)
	{
		// Same layout as GenWriteFrameData with function 0x09.
		buf[0] = 0x09;

		int word = Algorithm.StringToWord(parmName, 2, 16);
		buf[1] = (byte) (word >> 8);
		buf[2] = (byte) (word & 0x00FF);

		String data = Algorithm.IntToHexString((byte) listValue.size());

		word = Algorithm.StringToWord(data, 2, 16);
		buf[3] = (byte) (word >> 8);
		buf[4] = (byte) (word & 0x00FF);

		buf[5] = 0x00;

		int i=0;
		for (int j = 0; j < listValue.size(); j++)
		{
			word = Algorithm.StringToWord(listValue.get(j), 2, 16);
			buf[i + 6] = (byte) (word >> 8);
			buf[i + 7] = (byte) (word & 0x00FF);
			i += 2;
		}

		return (listValue.size() * 2 + 6);

	}

	@Override
	public byte[] CreateFrame(int busNo, int address, byte[] data, int dataLen)
	{
		// One address byte, dataLen data bytes and two check bytes: a 5-byte read block gives
		// address, 03, register, count and 2 check bytes, 8 in all.
		byte[] frame = new byte[dataLen + 3];
		
		frame[0] = (byte)address;

		frame[1] = data[0];

		if (busNo == 0x1F)
		{
			// 0x1F<<3 is 0xF8, so only a register high byte of 0 to 7 comes back intact through
			// SetLastStatus.
			frame[2] = (byte) ((busNo << 3) | data[1]);
		} else
		{
			frame[2] = data[1];
		}

		System.arraycopy(data, 2, frame, 3, dataLen-2);

		// Covers the address and data, dataLen+1 bytes.
		CRC.ModbusCRC16AndAdd(frame, dataLen + 1);

		return frame;
	}
	
	//返回值-帧长度
	@Override
	public int TakeOneFrame(int[] recvBuf, int size)
	{
		if (size > 2)
		{
			// Write replies and replies with the top bit of unit 1 set arrive padded to 10 units
			// and are taken as 8-unit frames.
			if(((recvBuf[1]==0x10)&&(size==10))||
					(((recvBuf[1]&0x80)==0x80)&&(size==10))||
					(((recvBuf[1]&0x83)==0x83)&&(size==10)))
			{
				return 8;
			}
			else if(recvBuf[0] == 0xFE&&(size==(6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2) ))
			{
				// Units 2 and 3 give the word count: a count of 5 gives 6+10 = 16 units, accepted
				// unpadded when unit 0 is 0xFE.
				return (6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2);
			}
			//当总的长度等于帧头6+数据区+10的整数倍
			else if(size == (6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2+
					(10-(6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2)%10)))
			{
				// Padded replies round up to the next multiple of 10, so length 16 is accepted at
				// size 20; a length already a multiple of 10 would need 10 more here, so the next
				// branch takes it at its own size, as count 2 at size 10.
				return (6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2);
			}
			else if(((6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2)%10) == 0&&
					(size == (6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2)))
			{
				return (6+Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3])*2);
			}
			else
			{
				return 0;
			}
		}

		return 0;
	}

	@Override
	public int[] UnPackFrame(int[] buf, int frameSize)
	{
		int[] frameData;
		// frameSize 0 is a timeout; the header of the recorded request is still returned.
		if (frameSize == 0)
		{
			frameData = new int[3];
			frameData[0] = lastStatus.startRegHi;
			frameData[1] = lastStatus.startRegLow;
			frameData[2] = lastStatus.fun;
			result = RecvResult.TimeOut;
		} else
		{
			// The last two units hold the received check value, compared with one computed over
			// all units before them.
			int crc = Algorithm.CombineTwoBytes(buf[frameSize - 2],buf[frameSize - 1]);
			int crc1 = CRC.ModbusCRC16(buf, frameSize - 2);
			MContext.Instance().GetDebugTools().Log("MOCAPLUS","UnPackFrame","crc:"+crc,1);
			MContext.Instance().GetDebugTools().Log("MOCAPLUS","UnPackFrame","crc1:"+crc1,1);
			if ( crc != crc1)
			{
				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Exception;
			} else if (buf[1] == 0x83)
			{
				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Error;
			}else if (buf[1] == 0x90)
			{
				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Error;
			}else if (buf[0] != lastStatus.address ||buf[1] != lastStatus.fun)
			{
				frameData = new int[3];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				result = RecvResult.Error;
			} else
			{
				// Success returns the three recorded header values then units 2 to frameSize-3,
				// dropping address, function and check bytes: frameSize 9 gives 8 ints, 3 header
				// plus 5 copied.
				frameData = new int[frameSize-1];
				frameData[0] = lastStatus.startRegHi;
				frameData[1] = lastStatus.startRegLow;
				frameData[2] = lastStatus.fun;
				System.arraycopy(buf, 2, frameData, 3, frameSize - 4);
				result = RecvResult.Success;
			}
		}
		return frameData;
	}

	@Override
	public RecvResult GetUnPackResult()
	{

		return result;
	}

}
