/*
 * Polls a linkage board and turns its 32 input signals into linkage actions. CreateFrame sends a
 * fixed request, TakeOneFrame accepts a 10-unit reply, and UnPackFrame turns that reply into a
 * 32-bit mask; for each area whose bit changes against the sign flags and that has a linkage row,
 * it reads the rule text and passes it to NotifyLinkageOn or NotifyLinkageOff. Those walk every
 * device pool, mark matched nodes as closing or not, send each pool a word list through Fire, then
 * set the controller state. The sign flags persist between frames, so an area with a row acts once
 * per rise and once per fall.
 */
package com.talderia.mcframe.components;

import android.database.Cursor;
import android.util.Log;

import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.LEDStat;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.ExceptionEvents;
import com.talderia.fdm.entities.Linkage;
import com.talderia.fdmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.List;

public class LinkageBoardPro implements IProtocol
{

	@Override
	public int GetBusNo(byte[] frame)
	{
		return 0;
	}

	@Override
	public int GetAddress(byte[] frame)
	{
		return 0;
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
	public byte[] CreateFrame(int busNo, int addr, byte[] buf, int len)
	{
		// Returns the same 8 bytes on every call; bytes 2 and 4 stay 0.
		byte[] frame = new byte[8];
		frame[0] = 1;
		frame[1] = 3;
		frame[3] = 1;
		frame[5] = 2;
		frame[6] = -107;
		frame[7] = -53;
		return frame;
	}

	@Override
	public int TakeOneFrame(int[] recvBuf, int size)
	{
		// Only a 10-unit reply whose second unit is 3, the function value of the request, is
		// accepted.
		if ((recvBuf[1] != 3) || (size != 10))
			return 0;
		return 10;
	}

	/**
	 * Scratch word index shared by both notify methods; its value matters only within one match.
	 */
	private int index = 1;

	@Override
	public int[] UnPackFrame(int[] buf, int frameSize) {
		int[] result = new int[10];
		int i, data;
		if(frameSize > 0)
		{
			// Units 6 and 7 fill the upper 16 bits and units 4 and 5 the lower: units 4 to 7 of 0,
			// 1, 0, 2 give 0x00020001, so bits 0 and 17 are set and areas 1 and 18 are active.
			data = (buf[6]<<24)+(buf[7]<<16)+(buf[4]<<8)+(buf[5]);
			for( i=0;i<32;i++)
			{
				int temp = 0x01;
				temp = temp<<i;
				if((data&temp) == temp)
				{
					// Bit i maps to area i+1; the area is acted on only when it has a linkage row
					// and its flag was clear.
					Cursor cursor = Linkage.lin.linkageSelectByArea(i+1);
					if(cursor.moveToNext() && sign[i]==(byte)0)
					{
						ExceptionEvents ee = new ExceptionEvents();
						ee.setExceptionType("事件");
						ee.setExceptionContent("联动盘信号触发");
						ee.setBusNo(0);
						ee.setAddress(i+1);
						ee.setHappenTime(MainActivity.date);
						ee.SaveException();
						
						// The flag is set before notifying, so later frames with the bit still set
						// do nothing until it clears.
						sign[i]=(byte)1;
						String rules;
						rules = cursor.getString(cursor.getColumnIndex("Rules1"))+
								cursor.getString(cursor.getColumnIndex("Rules2"))+
								cursor.getString(cursor.getColumnIndex("Rules3"));
						NotifyLinkageOn(rules);
					}
					cursor.close();
					
				}
				else
				{		
					Cursor cursor = Linkage.lin.linkageSelectByArea(i+1);
					if(cursor.moveToNext() && sign[i]==(byte)1)
					{
						// Clearing the flag first matters: NotifyLinkageOff calls onFire, which
						// must already see this area as off for the board-wide switch-off to
						// happen.
						sign[i]=(byte)0;
						String rules;						
						rules = cursor.getString(cursor.getColumnIndex("Rules1"))+
								cursor.getString(cursor.getColumnIndex("Rules2"))+
								cursor.getString(cursor.getColumnIndex("Rules3"));
						NotifyLinkageOff(rules);
					}
					cursor.close();
				}
				
				
			}
		}
		
		// Returns ten zeros in every case; the effects come through the notify calls.
		return result;
	}

	@Override
	public RecvResult GetUnPackResult() {
		return null;
	}
	
	private void NotifyLinkageOn(String rules) {
		
		int i, j, k, l;
		for (i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++)
			{
				
				LoopCard device = (LoopCard) MCFacade.Instance().GetDevByList(i);
				List<String> listValue = new ArrayList<String>();
				
				// 100 words of four hex digits cover addresses 1 to 200, two per word, all
				// starting at 0000.
				for (j = 0; j < 100; j++) {
					listValue.add("0000");
				}
				
				String[] rule =Linkage.SplitRules(rules);
				
				for ( j= 0 ; j < rule.length; j++) {
					for (k = 1; k <= MCFacade.Instance().GetDevPoolNum(); k++) {
						// The inner break leaves only the address scan of the current pool, so the
						// first matching node in each pool is handled; only the nodes of the pool
						// this list is for go into it.
						for (l = 1; l <= 200; l++) {
							// Only nodes of the pool being built are matched, by MAC address
							// against each rule entry; an entry Integer.parseInt cannot read
							// throws NumberFormatException out of the method.
							if (MCFacade.Instance().GetDevice(k, k) == device && ((LoopCard) MCFacade.Instance().GetDevice(k, k))
									.getDeviceNodes().get(l) != null
									&& ((LoopCard) MCFacade
											.Instance().GetDevice(k, k))
											.getDeviceNodes().get(l)
											.getMacAddr() == Integer
											.parseInt(rule[j])) {
								// A node whose type ID has low nibble 5 or 6 ends the address scan
								// for this pool without being marked or written.
								if ((((LoopCard) MCFacade.Instance()
										.GetDevice(k, k)).getDeviceNodes().get(l)
										.getTypeID() & 0x0F) == 5
										|| (((LoopCard) MCFacade
												.Instance().GetDevice(k, k))
												.getDeviceNodes().get(l).getTypeID() & 0x0F) == 6) {
									break;
									

								}
								((LoopCard) MCFacade.Instance()
										.GetDevice(k, k)).getDeviceNodes().get(l).setClosing(true);
								// Each 4-hex-digit word holds two addresses: address 5 maps to
								// index 2, low byte, giving "0002"; address 6 maps to index 2,
								// high byte, giving "0200".
								index = (((LoopCard) MCFacade.Instance()
										.GetDevice(k, k)).getDeviceNodes().get(l)
										.getAddress() - 1) / 2;
								if (((LoopCard)MCFacade.Instance().GetDevice(k, k)).getDeviceNodes().get(l).getAddress()%2 == 0) {
									
										listValue.set(index, "02"
										+ listValue.get(index).substring(2, 4));
								
								} else {
									
										listValue.set(
												index,
												listValue.get(index).substring(0, 2)
													+ "02");
									
								}
								break;
							}

						}
					}
				}
				// Fire is called for every pool, even one with no match, which then gets only 0000
				// words; after all pools the controller gets linkage on, the fire LED lit and
				// FireAlarm(false).
				device.Fire(listValue, false);
			   
			}
			((FDMCTL)MCFacade.Instance().GetCTL()).LinkageOn();
			((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(
					LEDStat.LIGHT, true, false);

			((FDMCTL) MCFacade.Instance().GetCTL()).FireAlarm(false);
			
			
	}
	
	/**
	 * One flag per area bit: 1 while that area's signal is active and has been acted on, else 0.
	 */
	byte[] sign = new byte[32];
	
/*
 * 联动关闭
 */
	private void NotifyLinkageOff(String rules) {
		
		int i, j, k, l;
		// Mirrors NotifyLinkageOn, but clears closing and writes 08 instead of 02 into each
		// matched address slot.
		for (i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++)
			{
				
				LoopCard device = (LoopCard) MCFacade.Instance().GetDevByList(i);
				List<String> listValue = new ArrayList<String>();
				
				for (j = 0; j < 100; j++) {
					listValue.add("0000");
				}
				
				String[] rule =Linkage.SplitRules(rules);
				
				for ( j= 0 ; j < rule.length; j++) {
					for (k = 1; k <= MCFacade.Instance().GetDevPoolNum(); k++) {
						for (l = 1; l <= 200; l++) {
							if (MCFacade.Instance().GetDevice(k, k) == device && ((LoopCard) MCFacade.Instance().GetDevice(k, k))
									.getDeviceNodes().get(l) != null
									&& ((LoopCard) MCFacade
											.Instance().GetDevice(k, k))
											.getDeviceNodes().get(l)
											.getMacAddr() == Integer
											.parseInt(rule[j])) {
								if ((((LoopCard) MCFacade.Instance()
										.GetDevice(k, k)).getDeviceNodes().get(l)
										.getTypeID() & 0x0F) == 5
										|| (((LoopCard) MCFacade
												.Instance().GetDevice(k, k))
												.getDeviceNodes().get(l).getTypeID() & 0x0F) == 6) {
									break;

								}
								((LoopCard) MCFacade.Instance()
										.GetDevice(k, k)).getDeviceNodes().get(l).setClosing(false);
								index = (((LoopCard) MCFacade.Instance()
										.GetDevice(k, k)).getDeviceNodes().get(l)
										.getAddress() - 1) / 2;
								if (((LoopCard)MCFacade.Instance().GetDevice(k, k)).getDeviceNodes().get(l).getAddress()%2 == 0) {
									
										listValue.set(index, "08"
										+ listValue.get(index).substring(2, 4));
								
								} else {
									
										listValue.set(
												index,
												listValue.get(index).substring(0, 2)
													+ "08");
									
								}
								break;
							}

						}
					}
				}
				device.Fire(listValue, false);
			   
			}
				// The controller is switched off only once no area flag is set, so while another
				// area stays active its state is kept.
				if (!onFire()) {
					/**
					 * 联动板盘所有信号消失状态
					 */
					Log.i("board","1");
							((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOff();
						((FDMCTL) MCFacade.Instance().GetCTL()).CloseLinkage();


					}
			
	}
	

	
	/**
	 * Returns true when any of the 32 area flags is non-zero.
	 */
	private boolean onFire()
	{
		Log.i("board","3");
		
		for(int i=0;i<sign.length;i++)
		{
			if(sign[i]!=0)
			{
				return true;
			}
				
		}
		
		return false;
	}
}
