/*
 * Handles a fixed 26-byte poll frame and 26-byte replies whose fields are pairs of digit
 * characters. UnPackFrame reads a status value from bytes 1 and 2. On the first reply where it
 * equals 128, it looks up the alarm node by control number, bus and address and switches linkage
 * on for the matching device node. When the value leaves 128, it clears the fire flag on nodes
 * above address 200. isfire makes each action happen once per change rather than on every reply;
 * the remaining protocol methods return 0 or null.
 */
package com.talderia.mcframe.components;

import android.database.Cursor;
import android.util.Log;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.AlarmNode;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.RecvResult;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QNPro implements IProtocol {
	/**
	 * True from a reply with status 128 until the next reply without it.
	 */
	private boolean isfire = false;
	private Iterator<Map.Entry<Integer, DeviceNode>> it;
	private Map.Entry<Integer, DeviceNode> entry;

	public int GetAddress(byte[] frame) {
		return 0;
	}

	public int GetBusNo(byte[] frame) {

		return 0;
	}

	/**
	 * Always the same 26 bytes, whatever the arguments.
	 */
	public byte[] CreateFrame(int busNo, int address, byte[] data, int dataLen) {
		return new byte[] { (byte) 0x82, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
				0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, (byte) 0x83 };
	}

	public int GenNotifyFrameData(String parmName, List<String> listValue, String func, byte[] buf) {
		return 0;
	}

	public int GenReadFrameData(String parmName, String cnt, String func, byte[] buf) {
		return 0;
	}

	public int GenWriteFrameData(String parmName, List<String> listValue, String func, byte[] buf) {
		return 0;
	}

	public RecvResult GetUnPackResult() {
		return null;
	}

	public int TakeOneFrame(int[] recvBuf, int size) {
		// Accepts a frame only when exactly 26 values have arrived and the first is 0x82.
		if (recvBuf[0] == 0x82 && size == 26) {
			return 26;
		} else {
			return 0;
		}
	}

	public int[] UnPackFrame(int[] buf, int frameSize) {
		if (frameSize != 0) {
			// Each byte minus 48 is one digit, so bytes 56 and 48 give (8 << 4) + 0 = 128.
			if (((buf[1] - 48) << 4) + (buf[2] - 48) == 128) {

				if (isfire == false) {
					isfire = true;
					// Each field is two hex digit characters.
					int controlNum = (Character.digit(buf[3], 16) << 4) + Character.digit(buf[4], 16);
					int bus = (Character.digit(buf[5], 16) << 4) + Character.digit(buf[6], 16);
					int address = (Character.digit(buf[7], 16) << 4) + Character.digit(buf[8], 16);
					// Only the first row of the lookup is used; its linkage bus and address are
					// passed to NotifyLinkageOn.
					Cursor cursor = AlarmNode.an.Research(bus, address, controlNum, 0, 0);
					Log.i("qnpro", controlNum + "," + bus + "," + address);
					if (cursor.moveToNext()) {
						Log.i("qnpro", "fireon");
						NotifyLinkageOn(cursor.getInt(cursor.getColumnIndex("LinkageBusNo")), cursor.getInt(cursor.getColumnIndex("LinkageAddress")));
					}
					cursor.close();
				}

			} else {
				if (((buf[1] - 48) << 4) + (buf[2] - 48) != 128 && isfire == true) {
					isfire = false;

					NotifyLinkageOff();
				}
			}
		} else {
			// A zero size yields null instead of the buffer.
			buf = null;
		}
		return buf;
	}

	/**
	 * Walks pools 1 to GetDevPoolNum and node keys 1 to 500, stopping in each pool at the first
	 * node whose MAC address equals busNo. That node is set fire-on, and its linkage is started
	 * only if it was not already on.
	 */
	private void NotifyLinkageOn(int busNo, int address) {
		for (int i = 1; i <= MCFacade.Instance().GetDevPoolNum(); i++) {

			for (int j = 1; j <= 500; j++) {
				if (((LoopCard) MCFacade.Instance().GetDevice(i, i)).getDeviceNodes().get(j) != null

						&& ((((LoopCard) MCFacade.Instance().GetDevice(i, i)).getDeviceNodes().get(j)
								.getMacAddr() == busNo))) {
					DeviceNode dn = ((LoopCard) MCFacade.Instance().GetDevice(i, i)).getDeviceNodes()
							.get(j);
					if (!dn.isFireOn()) {
						dn.setFireOn(true);

						dn.LinkageOn(true);
					}
					break;
				}
			}
		}
	}

	/**
	 * Visits every device in the list and clears the fire flag on each node whose address is above
	 * 200; other nodes keep their state.
	 */
	private void NotifyLinkageOff() {
		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {

			LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);

			it = dev.getDeviceNodes().entrySet().iterator();

			while (it.hasNext()) {
				entry = it.next();
				DeviceNode deviceNode = entry.getValue();
				if (deviceNode.getAddress() > 200) {
					deviceNode.setFireOn(false);
				}

			}
		}
	}

}
