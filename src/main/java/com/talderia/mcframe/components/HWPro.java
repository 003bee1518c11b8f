/*
 * Implements IProtocol as a Modbus-style poller that reads the 16-bit status word holding one node
 * and turns that node's alarm bit into linkage actions. CreateFrame records the polled bus and
 * address in lastStatus, which TakeOneFrame's caller, UnPackFrame, GetBusNo and GetAddress then
 * read, so each reply must be handled before the next request is built. A set bit switches on the
 * linked LoopCard node and logs events once per alarm; a clear bit switches the linked node off
 * and rearms that logging.
 */
package com.talderia.mcframe.components;

import android.util.Log;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LinkageHW;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.AlarmNode;
import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.CRC;
import com.talderia.mcframe.support.RecvResult;

import java.util.List;

public class HWPro implements IProtocol {
	
	public int host=0;
	private LastStatus lastStatus=new LastStatus();
	@Override
	public int GetBusNo(byte[] frame) {
		return lastStatus.busNo;
	}

	@Override
	public int GetAddress(byte[] frame) {
		return lastStatus.address;
	}

	@Override
	public int GenReadFrameData(String parmName, String cnt, String func,byte[] buf) {
		return 0;
	}

	@Override
	public int GenWriteFrameData(String parmName, List<String> value,String func, byte[] buf) {
		return 0;
	}

	@Override
	public int GenNotifyFrameData(String cnt, List<String> listValue,String func, byte[] Buf) {
		return 0;
	}

	@Override
	public byte[] CreateFrame(int busNo, int address, byte[] data,int framesize) {
		// Eight bytes: host id, function 0x03, register high and low, a count of one register,
		// then the two CRC bytes that ModbusCRC16AndAdd computes over the first six.
		byte[] ret = new byte[8];
		ret[0] = (byte)host;
		
		/* 03读寄存器:起始寄存器为该节点所在的16位状态字,读1个寄存器 */
		ret[1] = 0x03;
		// Nodes are numbered 242 per bus and packed 16 to a register, so bus 1, address 5 gives
		// index 242+4=246 and register 246/16=15.
		int reg = (busNo * 242 + address - 1) / 16;
		ret[2] = (byte)(reg >> 8);
		ret[3] = (byte)(reg & 0x00FF);
		ret[4] = 0x00;
		ret[5] = 0x01;
		
		CRC.ModbusCRC16AndAdd(ret, 6);
		
		lastStatus.SetLastStatus(busNo, address);
		return ret;
	}

	@Override
	public int TakeOneFrame(int[] recvBuf, int size) {
		/* 没有校验 */
		if(size != 7)return 0; 	/* 返回0:没准备好,下次确定可以过来时都按7个数据长度验证,可能时序出现错误 */
		// A 7-byte reply is slave id, function, byte count, two data bytes and CRC; only the
		// function byte is checked here.
		if(recvBuf[1] == 0x03)	/* 03命令保正 */
			return 7;
		return 0;
	}

	@Override
	public int[] UnPackFrame(int[] buf, int frameSize) {
		Log.i("UnPackFrame",((buf[3] << 8) + buf[4]) + "," + lastStatus.index2 + "," + lastStatus.busNo + "," + lastStatus.address);
		// The status word is buf[3..4], high byte first, and + binds before &; the node's bit
		// counts from the most significant end, so index 246 gives bit 6 and mask 0x0200.
		if(((buf[3] << 8) + buf[4] & (0x8000 >> lastStatus.index2)) != 0){	
			
			//通知联动模块的设备响应,并写事件表
			AlarmNode an = LinkageHW.getLinkageSerialPort().alarmNodes.get(lastStatus.busNo * 242 + lastStatus.address);
			// The alarm node is looked up by busNo*242+address, and its linkage bus number is what
			// NotifyLinkageOn matches against node MAC addresses.
			NotifyLinkageOn(an.getLinkageBusNo(), an.getLinkageAddress());
			
			// The events are written on the first poll of an alarm only.
			if (an.fireCount++ == 0) {
				//写事件表
				ExceptionEvents ee = new ExceptionEvents();
				ee.setBusNo(lastStatus.busNo);
				ee.setAddress(lastStatus.address);
				ee.setExceptionType("事件");
				ee.setExceptionContent("协议联动触发" + (((buf[3] << 8) + buf[4]) + "," + lastStatus.index2));
				ee.SaveException();
				
				//记录虚拟联动模块事件
				ExceptionEvents ee1 = new ExceptionEvents();
				ee1.setBusNo(an.getLinkageBusNo());
				ee1.setAddress(an.getLinkageAddress());
				ee1.setExceptionType("事件");
				ee1.setExceptionContent("虚拟联动模块触发");
				ee1.SaveException();
			}
		}else{
			
			AlarmNode an = LinkageHW.getLinkageSerialPort().alarmNodes.get(lastStatus.busNo * 242 + lastStatus.address);
			NotifyLinkageOff(an.getLinkageBusNo(), an.getLinkageAddress());
			// Clearing the counter lets the next alarm on this node write its events again.
			an.fireCount = 0;
		}
		return null;
	}

	@Override
	public RecvResult GetUnPackResult() {
		return null;
	}
	
	private class LastStatus{
		public int address;
		public int busNo;
		public int index1;
		public int index2;
		public void SetLastStatus(int _busNo, int _address){
			address = _address; /* address从1开始!!! */
			busNo = _busNo;
			index1 = (busNo * 242 + address - 1) / 16;
			index2 = (busNo * 242 + address - 1) % 16; 
		}
	}
	
	/**
	 * 通知联动模块事件响应
	 * @param busNo 联动节点的MAC地址
	 * @param address 联动节点地址
	 */
	private void NotifyLinkageOn(int busNo, int address){
		
		// Each pool index is scanned, taking the device at (index, index) as a LoopCard and
		// checking node keys 1 to 500; the first node whose MAC address equals busNo is switched
		// on only if not already on, then break moves to the next card.
		for(int index = 0; index < MCFacade.Instance().GetDevPoolNum(); ++index)
		{
			for(int i = 1; i<= 500; ++i){
				if(((LoopCard)MCFacade.Instance().GetDevice(index,index)).getDeviceNodes().get(i) != null){
					if (((LoopCard)MCFacade.Instance().GetDevice(index,index)).getDeviceNodes().get(i).getMacAddr() == busNo) {
						DeviceNode dn = ((LoopCard)MCFacade.Instance().GetDevice(index,index)).getDeviceNodes().get(i);
						if (!dn.isFireOn()) {	/* 报警未发生过时 */
							dn.setFireOn(true);
							dn.LinkageOn(true); /* 写事件,写更新生效(反馈阀) */
						}
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * 报警取消时,通知联动节点取消,联动节点目前
	 * 只有手动spb反馈和反馈阀(超级终端)才有取消的可能
	 * @param busNo 联动节点总线号
	 * @param address 联动节点地址
	 */
	private void NotifyLinkageOff(int busNo,int address){
		// Only a node present on the LoopCard at (busNo, busNo) with address above 200 is switched
		// off, and only while its fire flag is set, so repeated clear readings call
		// LinkageOn(false) once.
		if( ((LoopCard)MCFacade.Instance().GetDevice(busNo,busNo)).getDeviceNodes().containsKey(address)){
			 if (address > 200)
			 {    /* 联动节点地址大于200,2B,其它类型的联动节点起始地址不会过200 */
		            /* 反馈阀(超级终端)/手动返回SD,二总线等设备取消报警都是主动型,故都不用处理 */
		            /* TODO: 赶SPB控制方式还要作进一步了解 */
				DeviceNode node = ((LoopCard)MCFacade
						.Instance().GetDevice(busNo, busNo)).getDeviceNodes().get(address);
				if (node.isFireOn()) {	/* 无取消指令正常报警不清除的,此标识一直存在 */
					node.setFireOn(false);
					node.LinkageOn(false); /* 写事件,写更新生效(取消反馈) */
				}
	        }
		}
    }
}
