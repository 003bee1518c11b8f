/*
 * Reads 72-byte status frames from com3answer and marks nodes linked to a reported fire. A single
 * reader thread, started by the singleton's constructor, finds a 0x40 start byte and gathers
 * chunks into readBuf. At exactly 72 bytes it looks up the first alarm row and passes its linkage
 * bus number to NotifyLinkageOn. send uses the same readBuf: it rewrites byte 26 and the checksum
 * at byte 69, then queues all 72 bytes on channel 3.
 */
package com.talderia.fdm;

import android.database.Cursor;
import android.util.Log;

import com.talderia.fdm.entities.AlarmNode;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.USBHost;

public class LinkageZH {
    private static LinkageZH instance;
    private static Object object = new Object();
    private boolean finish = false;
    /**
     * Sized to one frame; it is also the packet that send transmits.
     */
    private byte[] readBuf = new byte[72];
    private int offset = 0;
    private boolean hasData = false;

    private LinkageZH() {
        ThrRead read = new ThrRead();
        read.start();
    }

    public static LinkageZH getLinkageSerialPort() {
        if (instance == null) {
            synchronized (object) {
                if (instance == null)
                    instance = new LinkageZH();
            }
        }
        return instance;
    }

    /**
     * Scans node keys 1 to 500 on each pool device and takes the first node whose MAC equals
     * busno. That node is set fire-on, and LinkageOn(true) runs only when it was off.
     */
    private void NotifyLinkageOn(int busno, int add) {
        for (int i = 1; i <= MCFacade.Instance().GetDevPoolNum(); i++) {

            for (int j = 1; j <= 500; j++) {
                if (((LoopCard) MCFacade.Instance().GetDevice(i, i)).getDeviceNodes()
                        .get(j) != null
                        && ((LoopCard) MCFacade.Instance()
                        .GetDevice(i, i)).getDeviceNodes().get(j)
                        .getMacAddr() == busno) {
                    DeviceNode deviceNode = ((LoopCard) MCFacade.Instance()
                            .GetDevice(i, i)).getDeviceNodes().get(j);
                    if (!deviceNode.isFireOn()) {
                        deviceNode.setFireOn(true);
                        deviceNode.LinkageOn(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * With offset 60, a 12-byte chunk ends at 72 and fits, while a 13-byte chunk fails and resets
     * the frame.
     */
    private boolean fitsBuffer(byte[] src, int srcPos, int length) {
        return src != null && srcPos >= 0 && length >= 0
                && srcPos + length <= src.length
                && offset >= 0 && offset + length <= readBuf.length;
    }

    private class ThrRead extends Thread {
        @Override
        public void run() {
            while (!finish) {
                if (!USBHost.Instance().com3answer.isEmpty()) {
                    USBHost.QueueElement temp = USBHost.Instance().com3answer
                            .peek();
                    try {
                        USBHost.Instance().com3answer.remove();
                    } catch (Exception e) {
                    }
                    if (temp != null) {
                        // Bytes before the first 0x40 are dropped, and a chunk without 0x40 is
                        // dropped whole.
                        if (!hasData) {
                            // look for the frame start byte
                            for (int i = 0; i < temp.getLength(); i++) {
                                if (temp.getBuffer()[i] == 0x40) {
                                    if (!fitsBuffer(temp.getBuffer(), i, temp.getLength() - i)) {
                                        offset = 0;
                                        hasData = false;
                                        break;
                                    }
                                    hasData = true;
                                    System.arraycopy(temp.getBuffer(), i,
                                            readBuf, offset, temp.getLength() - i);
                                    // As in LinkageHY, offset moves by the bytes copied and the
                                    // search stops at the first start byte.
                                    offset = offset + temp.getLength() - i;
                                    break;
                                }
                            }
                        } else {
                            // A chunk that would pass 72 bytes discards the partial frame.
                            if (!fitsBuffer(temp.getBuffer(), 0, temp.getLength())) {
                                offset = 0;
                                hasData = false;
                                continue;
                            }
                            System.arraycopy(temp.getBuffer(), 0, readBuf, offset,
                                    temp.getLength());
                            offset += temp.getLength();
                            // At exactly 72 bytes, bit 0 of byte 34 marks fire. Bytes 30, 31 and
                            // 32 are the control number, bus and address. Only the first alarm row
                            // is used.
                            if (offset == 72) {
                                // Masking with 0x01 reads bit 0 whatever the sign of the byte.
                                // Bytes 30 to 32 are signed, so values above 0x7F reach Research
                                // as negative numbers.
                                if ((readBuf[34] & 0x01) ==1) {
                                    int controlNum = readBuf[30];
                                    int onBusNo = readBuf[31];
                                    int onAddress = readBuf[32];
                                    Cursor cursor = AlarmNode.an.Research(onBusNo, onAddress, controlNum, 0, 0);
                                    if (cursor.moveToNext()) {
                                        Log.i("qnpro","fireon");
                                        NotifyLinkageOn(cursor.getInt(cursor
                                                .getColumnIndex("LinkageBusNo")),cursor.getInt(cursor
                                                .getColumnIndex("LinkageAddress")));
                                    }
                                    cursor.close();
                                }
                                // the next chunk starts a new frame
                                offset = 0;
                                hasData = false;
                            }else if (offset > 72) {
                                offset = 0;
                                hasData = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Byte 26 is changed in the receive buffer itself, so the packet is the last frame's bytes
     * with that change and a new checksum.
     */
    public void send() {
        readBuf[26] = 0x03;
        // checksum over the bytes before it
        int pro = 0;
        // The sum uses signed bytes, but keeping the low 8 bits matches an unsigned sum: 0x40 plus
        // 0xC0 is 64 + (-64) = 0 here and 0x100 unsigned, and both give 0x00. Bytes 70 and 71 are
        // neither summed nor changed.
        for (int i = 0; i < 69; i++) {
            pro += readBuf[i];
        }
        readBuf[69] = (byte) (pro & 0x00ff);
        USBHost.Instance().SendQueue(readBuf, 3);
    }
}
