/*
 * Drives a linkage device over a serial link: requests are fixed 8-byte frames carrying bus and
 * address, and each 7-unit reply switches linkage on or off for the device nodes tied to that
 * alarm point. GetBusNo must run on the outgoing frame before UnPackFrame, because the reply is
 * matched only through the bus and address stored in lastStatus.
 */
package com.talderia.mcframe.components;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LiDaLinkage;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.AlarmNode;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.CRC;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 外部联动设备串口协议
 */
public class LiDaPro implements IProtocol
{
	private List<String> onfire = new ArrayList<String>();

	public int host = 0x00;
	
	private LastStatus lastStatus = new LastStatus();

	private class LastStatus
	{
		public int startRegHi;
		public int startRegLow;
		public int fun;

		public int busNo;
		public int address;

		/**
		 * Reads bus from byte 2 and address from byte 3, the order CreateFrame writes them in.
		 */
		public void SetLastStatus(byte[] frame)
		{
			address = frame[3] & 0xFF;
			busNo = frame[2] & 0xFF;
		}
	}

	@Override
	public int GetBusNo(byte[] frame)
	{
		lastStatus.SetLastStatus(frame);
		return lastStatus.busNo;
	}

	/**
	 * Returns the address stored by the last GetBusNo call rather than reading this frame.
	 */
	@Override
	public int GetAddress(byte[] frame)
	{
		return lastStatus.address;
	}

	@Override
	public int GenReadFrameData(String parmName, String cnt, String func,
			byte[] buf)
	{
		return 0;
	}

	@Override
	public int GenWriteFrameData(String parmName, List<String> listValue,
			String func, byte[] buf)
	{
		return 0;
	}

	@Override
	public int GenNotifyFrameData(String parmName, List<String> listValue,
			String func, byte[] buf)
	{
		return 0;
	}

	@Override
	public byte[] CreateFrame(int busNo, int address, byte[] data, int dataLen)
	{
		byte[] frame = new byte[8];
		frame[0] = (byte)host;
		frame[1] = (byte)0x04;
		// Bus goes in the high byte and address in the low: bus 2, address 5 gives 517, so bytes 2
		// and 3 become 2 and 5.
		int word = busNo*256+address;
		frame[2] = (byte)(word>>8);
		frame[3] = (byte)(word&0x00FF);
		frame[4] = (byte)0x00;
		frame[5] = (byte)0x01;
		// Bytes 6 and 7 are left for this call, which is given the 6-byte length.
		CRC.ModbusCRC16AndAdd(frame, 6);
		
		return frame;
	}

	@Override
	public int TakeOneFrame(int[] recvBuf, int framesize)
	{
		if((framesize == 7))
		{
				return 7;
			
		}
		return 0;
	}

	@Override
	public int[] UnPackFrame(int[] recvBuf, int frameSize)
	{
		// Byte 4 equal to 0x01 means on and any other value means off; the alarm node key is
		// bus*256+address, built the same way CreateFrame packs them.
		if(recvBuf[4] != 0x01)//off
		{
			AlarmNode an = LiDaLinkage.getLinkageSerialPort().
					alarmNodes.get(lastStatus.busNo*256+lastStatus.address);
			NotifyLinkageOff(an.getLinkageBusNo(),an.getLinkageAddress());
			//取得编号和地址

		}else if(recvBuf[4] == 0x01)//on
		{
			AlarmNode an = LiDaLinkage.getLinkageSerialPort().
					alarmNodes.get(lastStatus.busNo*256+lastStatus.address);
			NotifyLinkageOn(an.getLinkageBusNo(),an.getLinkageAddress());
			//取得编号和地址
		}
		return null;
	}

	@Override
	public RecvResult GetUnPackResult()
	{
		return null;
	}
	
	/*
	 * 联动开启	
	 */
	private void NotifyLinkageOn(int busNo,int address)
	{
		// Nodes are matched by MAC address against busNo over keys 1 to 500; the break keeps it to
		// one match per pool, and a node already on is not switched again.
		for (int i = 1; i <= MCFacade.Instance().GetDevPoolNum(); i++)
		{
			for(int j = 1; j <= 500 ; j++)
				if(((LoopCard) MCFacade.Instance().GetDevice(i, i)).getDeviceNodes().get(j) != null && 
						
						((LoopCard) MCFacade.Instance().GetDevice(i, i)).getDeviceNodes().get(j).getMacAddr() == busNo)
				{
					DeviceNode dn =	((LoopCard) MCFacade.Instance().GetDevice(i, i)).getDeviceNodes().get(j);
					if(!dn.isFireOn())
					{
						dn.setFireOn(true);
						dn.LinkageOn(true);
					}
					
					break;
				}
		}		
	}

	/*
	 * 联动关闭
	 */
	private void NotifyLinkageOff(int busNo,int address)
	{		
		// Only the node at key address in pool busNo is checked, only for addresses above 200, and
		// a node already off is skipped.
		if(((LoopCard) MCFacade.Instance().GetDevice(busNo, busNo)).getDeviceNodes().containsKey(address) &&
				address > 200 ) 
		{
			DeviceNode dn = ((LoopCard) MCFacade.Instance().GetDevice(busNo, busNo)).getDeviceNodes().get(address);
			if(dn.isFireOn())
			{
				dn.setFireOn(false);
				dn.LinkageOn(false);
			}
		}
	}
}
