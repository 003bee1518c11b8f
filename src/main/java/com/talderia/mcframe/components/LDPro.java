/*
 * Implements IProtocol for a device polled with a fixed one-byte request, whose 3-byte reports
 * name a bus and address to look up in the stored alarm linkage rows. Each linked node found among
 * the LoopCard devices is switched on through NotifyLinkageOn. No per-request state links
 * CreateFrame to UnPackFrame, so the bus and address come only from the reply bytes.
 */
package com.talderia.mcframe.components;

import android.database.Cursor;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.AlarmNode;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.List;

public class LDPro implements IProtocol {

	public int host=0;
	private LastStatus lastStatus=new LastStatus();
	private List<String> onfire = new ArrayList<String>();
	
	@Override
	public int GetBusNo(byte[] frame) {
		return 0;
	}

	@Override
	public int GetAddress(byte[] frame) {
		return 0;
	}

	@Override
	public int GenReadFrameData(String parmName, String cnt, String func, byte[] buf) {
		return 0;
	}

	@Override
	public int GenWriteFrameData(String cnt, List<String> value, String func, byte[] buf) {
		return 0;
	}

	@Override
	public int GenNotifyFrameData(String cnt, List<String> listValue, String func, byte[] Buf) {
		return 0;
	}

	@Override
	public byte[] CreateFrame(int busNo, int address, byte[] data, int framesize) {
		// The request is the single byte 0x20 whatever bus, address or data is passed.
		byte[] ret = new byte[1];
		ret[0] = 0x20;
		return ret;
	}

	@Override
	public int TakeOneFrame(int[] buffer, int framesize) {
		// A 3-byte buffer is taken as one frame; otherwise a lead byte 0x7F is consumed as a
		// 1-byte frame and anything else returns 0 to wait for more data.
		if(framesize != 3){
			if (buffer[0] == 0x7F) {
				return 1;
			}
			else{
				return 0;
			}
		}
		else{
			return 3;
		}
	}

	@Override
	public int[] UnPackFrame(int[] recvBuf, int frameSize) {
		// Lead byte 0x01 marks a report whose second and third bytes are the bus and address
		// searched for; other frames change nothing.
		if(recvBuf[0] == 0x01){
			// Every linkage row stored for the reported bus and address is notified.
			Cursor c = AlarmNode.an.Research(recvBuf[1], recvBuf[2], 0, 0, 0);
			while(c.moveToNext()){
				NotifyLinkageOn(c.getInt(c.getColumnIndex("LinkageBusNo")), c.getInt(c.getColumnIndex("LinkageAddress")));
			}
			// The cursor is closed once all rows are read.
			c.close();
		}
		return null;
	}

	@Override
	public RecvResult GetUnPackResult() {
		return null;
	}
	
	private class LastStatus{
		public int fun;
		public int startRegHi;
		public int startRegLow;
		public int address;
		public int busNo;
		
		public void SetLastStatus(byte[] frame){
			address = frame[3];
			busNo = frame[2];
		}
	}
	
	/**
	 * 通知联动模块事件响应
	 * @param busNo 联动节点的MAC地址
	 * @param address 联动节点地址
	 */
	private void NotifyLinkageOn(int busNo, int address){
		
		// For each pool index the device at (index, index) is taken as a LoopCard and node keys 1
		// to 500 are checked; the first node whose MAC address equals busNo is switched on only if
		// not already on.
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
		// off, and only while its fire flag is still set.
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
