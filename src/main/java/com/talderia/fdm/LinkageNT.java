/*
 * Takes linkageAnswer one value at a time, buffering from the first 0xAA onward, and judges a
 * frame only when the next 0xAA 0x55 header arrives. A frame whose length matches byte 5 and whose
 * byte 2 is 0xDF is dispatched on byte 6. For 0x01, alarms are looked up by bytes 7, 8 and 9 and
 * NotifyLinkageOn runs for each linked row; for 0x18, NotifyLinkageOff runs. Every judged frame,
 * valid or not, is answered with one 0x66 through send.
 */
package com.talderia.fdm;

import android.database.Cursor;
import android.util.Log;

import com.talderia.fdm.entities.AlarmNode;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.USBHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that assembles 0xAA 0x55 framed bytes from linkageAnswer and sets fire-on on nodes
 * linked to reported alarms.
 */
public class LinkageNT {

    private static LinkageNT instance;
    private static Object object = new Object();
    private boolean finish = false;
    private boolean hasData = false;
    private Iterator<Map.Entry<Integer, DeviceNode>> it;
    private Map.Entry<Integer, DeviceNode> entry;

    private LinkageNT() {
        ThrRead read = new ThrRead();
        read.start();
    }

    /**
     * The lock is held while the constructor starts the reader, so a thread arriving meanwhile
     * waits and then sees the built instance at the inner check.
     */
    public static LinkageNT getLinkageSerialPort() {
        if (instance == null) {
            synchronized (object) {
                if (instance == null)
                    instance = new LinkageNT();
            }
        }
        return instance;
    }

    /**
     * On each pool device from 1 to GetDevPoolNum(), finds among node keys 1 to 200 the first node
     * whose MAC equals busno. It sets that node fire-on and calls LinkageOn(true) only if the node
     * was off, so a repeated alarm does not call LinkageOn again.
     */
    private void NotifyLinkageOn(int busno, int add) {
        for (int i = 1; i <= MCFacade.Instance().GetDevPoolNum(); i++) {

            for (int j = 1; j <= 200; j++) {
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

    private class ThrRead extends Thread {
        @Override
        public void run() {
            int num = 0;
            int onBusNo = 0;
            int onAddress = 0;
            byte[] status = new byte[]{0x66};
            List<Integer> readBuf = new ArrayList<Integer>();
            boolean start = false;
            // Holds the previous value so that the 0xAA 0x55 pair can be seen across two reads.
            int befor = 0;
            // An error in one frame's handling is logged and the reader goes on with the next byte.
            while (!finish) {
                try {
                    if (!USBHost.Instance().linkageAnswer.isEmpty()) {
                        int byteRead = USBHost.Instance().linkageAnswer.peek();
                        try {
                            USBHost.Instance().linkageAnswer.remove();
                        } catch (Exception e) {

                        }
                        // start is not reset in this loop, so values before the first 0xAA are
                        // dropped and all later values are buffered.
                        if (byteRead == 0xAA) {
                            start = true;
                        }
                        // 0xAA 0x55 marks the start of the next frame
                        if (byteRead == 0x55 && befor == 0xAA
                                && readBuf.size() > 5) {
                            // Here the buffer ends with the next header's 0xAA, which counts
                            // toward the length. With byte 5 equal to 4, the six header values,
                            // four values (bytes 6 to 9) and the trailing 0xAA give 7 + 4 = 11
                            // entries.
                            if (readBuf.size() == 7 + readBuf.get(5)) {
                                String str = "";
                                for (int i = 0; i < readBuf.size(); i++) {
                                    str += readBuf.get(i) + " ";
                                }
                                Log.i("success", str);
                                Log.i("undone",USBHost.Instance().linkageAnswer.size()+"");
                                if (readBuf.get(0) == 0xAA
                                        && readBuf.get(1) == 0x55
                                        && readBuf.get(2) == 0xDF
                                        && readBuf.get(6) == 0x01) {
                                    Log.i("success", "success2");
                                    onBusNo = readBuf.get(8);
                                    onAddress = readBuf.get(9);
                                    num = readBuf.get(7);
                                    Cursor cursor = AlarmNode.an.Research(onBusNo,
                                            onAddress, num, 0, 0);
                                    // Every alarm row found, not just the first, triggers
                                    // NotifyLinkageOn.
                                    while (cursor.moveToNext()) {
                                        NotifyLinkageOn(
                                                cursor.getInt(cursor
                                                        .getColumnIndex("LinkageBusNo")),
                                                cursor.getInt(cursor
                                                        .getColumnIndex("LinkageAddress")));
                                    }
                                } else if (readBuf.get(0) == 0xAA
                                        && readBuf.get(1) == 0x55
                                        && readBuf.get(2) == 0xDF
                                        && readBuf.get(6) == 0x18) {
                                    NotifyLinkageOff();
                                }
                                send(status);
                                readBuf.clear();
                            } else {
                                // A length mismatch still gets the 0x66 reply, and the buffered
                                // values are dropped.
                                Log.i("success", "success3");
                                send(status);
                                readBuf.clear();
                            }
                            // Restores the header's 0xAA as the first value of the new frame; the
                            // 0x55 is appended just below.
                            readBuf.add(0xAA);
                        }
                        if (start) {
                            readBuf.add(byteRead);
                        }
                        befor = byteRead;
                    }
                } catch (Exception e) {
                    Log.i("linkagent", e.getMessage());
                }
            }
        }
    }

    public void send(byte[] status) {
        USBHost.Instance().SendQueue(status, 3);
    }

    /**
     * Clears fire-on for every node with address above 200 on each pool card, whatever node the
     * frame named. Nodes at 200 or below keep their state.
     */
    private void NotifyLinkageOff() {
        for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
            LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
            it = dev.getDeviceNodes().entrySet().iterator();
            while (it.hasNext()) {
                entry = it.next();
                DeviceNode node = entry.getValue();
                if (node.getAddress() > 200)
                    node.setFireOn(false);
            }

        }
    }

}
