/*
 * Listens on the third USB port for short frames that switch linkage on or off, and drives loop
 * cards and the controller from stored rules. The constructor starts one reader thread. That
 * thread polls com3answer, gathers chunks into readBuf from a 0x66 start byte and acts once
 * exactly 10 bytes are held. Byte 3 picks fire-on (0x01) or fire-off (0x04), and bytes 2, 4 and 5
 * feed an alarm lookup whose linkage row gives the rule text. NotifyLinkageOn and NotifyLinkageOff
 * turn that text into 100 command slots per card and send them with Fire, all on the reader
 * thread.
 */
package com.talderia.fdm;

import android.database.Cursor;
import android.util.Log;

import com.talderia.fdm.entities.AlarmNode;
import com.talderia.fdm.entities.Linkage;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.lib.USBHost;

import java.util.ArrayList;
import java.util.List;

public class LinkageHY {
    private static LinkageHY instance;
    private static Object object = new Object();
    private boolean finish = false;
    /**
     * Holds the frame being assembled; fitsBuffer keeps every copy within these 20 bytes, though
     * frames are acted on at 10.
     */
    private byte[] readBuf = new byte[20];
    /**
     * Number of frame bytes held so far, which is also the next write position in readBuf.
     */
    private int offset = 0;
    private boolean hasData = false;
    private int index = 1;

    private LinkageHY() {
        // Port-3 reading is switched on before the reader thread starts polling com3answer.
        USBHost.Instance().readPort3 = true;
        ThrRead read = new ThrRead();
        read.start();
    }

    /**
     * The null check is repeated inside the lock, so two first callers build one instance and one
     * reader thread.
     */
    public static LinkageHY getLinkageSerialPort() {
        if (instance == null) {
            synchronized (object) {
                if (instance == null)
                    instance = new LinkageHY();
            }
        }
        return instance;
    }

    /**
     * For each card in the pool, builds 100 slots of "0000", marks matching nodes with "02" and
     * sends the slots with Fire(r, false), even when nothing matched. After all cards, the
     * controller is told linkage is on, the LEDs are lit and FireAlarm(false) is called.
     */
    private void NotifyLinkageOn(String rule) {
        for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
            LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
            List<String> r = new ArrayList<String>();
            // 100 slots of two nodes each cover node addresses 1 to 200.
            for (int j = 0; j < 100; j++) {
                r.add("0000");
            }
            // rules end with a trailing separator
            String[] ruleBits = Linkage.SplitRules(rule);
            for (int j = 0; j < ruleBits.length; j++) {
                // The inner scan does work only when GetDevice(valueDeviceNode, valueDeviceNode)
                // is the card of the outer loop.
                for (int valueDeviceNode = 1; valueDeviceNode <= MCFacade
                        .Instance().GetDevPoolNum(); valueDeviceNode++) {

                    // Scans node keys 1 to 200 of this card only. The break below stops at the
                    // first node whose MAC matches.
                    for (int v = 1; v <= 200; v++) {
                        if (MCFacade.Instance().GetDevice(valueDeviceNode, valueDeviceNode) == dev && ((LoopCard) MCFacade.Instance().GetDevice(valueDeviceNode, valueDeviceNode)).getDeviceNodes()
                                .get(v) != null
                                && ((LoopCard) MCFacade.Instance().GetDevice(valueDeviceNode, valueDeviceNode))
                                .getDeviceNodes().get(v).getMacAddr() == Integer.parseInt(ruleBits[j])) {
                            // A node whose type ID has low nibble 5 or 6 is matched but left
                            // alone. For example type 0x15 is skipped, while 0x17 is set closing
                            // and marked.
                            if ((((LoopCard) MCFacade.Instance()
                                    .GetDevice(valueDeviceNode, valueDeviceNode))
                                    .getDeviceNodes().get(v).getTypeID() & 0x0f) != 5
                                    && (((LoopCard) MCFacade.Instance()
                                    .GetDevice(valueDeviceNode, valueDeviceNode))
                                    .getDeviceNodes().get(v).getTypeID() & 0x0f) != 6) {
                                ((LoopCard) MCFacade.Instance()
                                        .GetDevice(valueDeviceNode, valueDeviceNode))
                                        .getDeviceNodes().get(v).setClosing(true);
                                // two nodes share one 4-character slot
                                index = (((LoopCard) MCFacade.Instance()
                                        .GetDevice(valueDeviceNode, valueDeviceNode))
                                        .getDeviceNodes().get(v).getAddress() - 1) / 2;
                                // Even addresses fill the first two characters and odd ones the
                                // last two. Address 7 gives index 3 and "0002", and address 8 also
                                // gives index 3 and "0200"; if both are marked the slot becomes
                                // "0202".
                                if (((LoopCard) MCFacade.Instance()
                                        .GetDevice(valueDeviceNode, valueDeviceNode))
                                        .getDeviceNodes().get(v).getAddress() % 2 == 0) {
                                    r.set(index, "02" + r.get(index).substring(2, 4));
                                } else {
                                    r.set(index, r.get(index).substring(0, 2) + "02");
                                }
                            }
                            // This exit happens even for the excluded types 5 and 6.
                            break;
                        }
                    }
                }
            }
            dev.Fire(r, false);
        }
        ((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOn();
        ((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(LEDStat.LIGHT,
                true, false);
        ((FDMCTL) MCFacade.Instance().GetCTL()).FireAlarm(false);
    }

    /**
     * Each rule entry is split on "-" into a bus number, compared with the card's getBusNo(), and
     * a node key looked up directly in that card's map. Matching nodes outside type low nibble 5
     * and 6 are set not closing and get "08". Here the slot index and half come from the node key,
     * not from getAddress(). Every card still receives its 100 slots, and then LinkageOff and
     * CloseLinkage run on the controller.
     */
    private void NotifyLinkageOff(String rule) {
        for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
            LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
            List<String> r = new ArrayList<String>();
            for (int j = 0; j < 100; j++) {
                r.add("0000");
            }
            String[] ruleBits = Linkage.SplitRules(rule);
            for (int j = 0; j < ruleBits.length; j++) {
                String[] busNoAndAddress = ruleBits[j].split("-");
                if (Integer.parseInt(busNoAndAddress[0]) == dev.getBusNo()) {
                    java.util.Map<Integer, DeviceNode> m = dev.getDeviceNodes();
                    if (m.containsKey(Integer.parseInt(busNoAndAddress[1]))) {
                        if ((dev.getDeviceNodes().get(Integer.parseInt(busNoAndAddress[1])).getTypeID() & 0x0f) != 5
                                && (dev.getDeviceNodes().get(Integer.parseInt(busNoAndAddress[1])).getTypeID() & 0x0f) != 6) {
                            dev.getDeviceNodes().get(Integer.parseInt(busNoAndAddress[1])).setClosing(false);
                            index = (Integer.parseInt(busNoAndAddress[1]) - 1) / 2;
                            // Entry "2-8" on a card with bus 2 gives index 3 and slot "0800", and
                            // "2-7" gives "0008".
                            if (Integer.parseInt(busNoAndAddress[1]) %2 ==0) {
                                r.set(index, "08" + r.get(index).substring(2, 4));
                            } else {
                                r.set(index, r.get(index).substring(0, 2) + "08");
                            }
                        }
                    }
                }
            }
            dev.Fire(r, false);
        }
        Log.i("board", "1");
        ((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOff();
        ((FDMCTL) MCFacade.Instance().GetCTL()).CloseLinkage();
    }

    /**
     * True only when src holds length bytes from srcPos and readBuf has room for them at the
     * current offset, so the arraycopy calls stay in range. With offset 6 and a 4-byte chunk, 6 +
     * 4 = 10 fits within 20.
     */
    private boolean fitsBuffer(byte[] src, int srcPos, int length) {
        return src != null && srcPos >= 0 && length >= 0
                && srcPos + length <= src.length
                && offset >= 0 && offset + length <= readBuf.length;
    }

    /**
     * Polls with no pause and handles one chunk per pass. Each pass reads the head with peek and
     * then drops it with remove, ignoring any exception from remove.
     */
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
                        // Bytes before the first 0x66 are dropped, and a chunk with no 0x66 is
                        // dropped whole.
                        if (!hasData) {
                            // look for the frame start byte
                            for (int i = 0; i < temp.getLength(); i++) {
                                if (temp.getBuffer()[i] == 0x66) {
                                    // If the tail from the start byte cannot fit, the rest of the
                                    // chunk is not searched.
                                    if (!fitsBuffer(temp.getBuffer(), i, temp.getLength() - i)) {
                                        offset = 0;
                                        hasData = false;
                                        break;
                                    }
                                    hasData = true;
                                    System.arraycopy(temp.getBuffer(), i,
                                            readBuf, offset, temp.getLength() - i);
                                    // offset advances by the bytes copied, and the search stops at
                                    // the first start byte.
                                    offset = offset + temp.getLength() - i;
                                    // The 10-byte test runs only in the append branch, so a first
                                    // chunk that already reaches 10 bytes is checked only after a
                                    // further chunk is appended.
                                    break;
                                }
                            }
                        } else {
                            // An oversize chunk discards the partial frame, and continue moves on
                            // to the next poll.
                            if (!fitsBuffer(temp.getBuffer(), 0, temp.getLength())) {
                                offset = 0;
                                hasData = false;
                                continue;
                            }
                            System.arraycopy(temp.getBuffer(), 0, readBuf, offset,
                                    temp.getLength());
                            offset += temp.getLength();
                            // A frame must land on exactly 10 bytes: 4 + 6 is processed, while 4 +
                            // 7 = 11 is discarded below without being read.
                            if (offset == 10) {
                                if (readBuf[3] == 0x01) {
                                    // Java bytes are signed, so values above 0x7F become negative
                                    // here.
                                    int controlNum = readBuf[2];
                                    int onBusNo = readBuf[4];
                                    int onAddress = readBuf[5];
                                    // Only the first alarm row is used. Its LinkageBusNo and
                                    // LinkageAddress pick the linkage record, and that record's
                                    // first row supplies the rules.
                                    Cursor cursor = AlarmNode.an.Research(onBusNo, onAddress,
                                            controlNum, 0, 0);
                                    if (cursor.moveToNext()) {
                                        Log.i("hypro","fireon");
                                        Cursor cursor1 = Linkage.lin.linkageSelectCursor(
                                                cursor.getInt(cursor.getColumnIndex("LinkageBusNo")),
                                                cursor.getInt(cursor.getColumnIndex("LinkageAddress"))
                                        );
                                        if (cursor1.moveToNext()) {
                                            String rules = cursor1.getString(cursor1.getColumnIndex("Rules1"));
                                            rules = rules + cursor1.getString(cursor1.getColumnIndex("Rules2"));
                                            rules = rules + cursor1.getString(cursor1.getColumnIndex("Rules3"));
                                            NotifyLinkageOn(rules);
                                        }
                                        cursor1.close();
                                    }
                                    cursor.close();
                                } else if (readBuf[3] == 0x04) {
                                    int controlNum = readBuf[2];
                                    int onBusNo = readBuf[4];
                                    int onAddress = readBuf[5];
                                    Cursor cursor = AlarmNode.an.Research(onBusNo, onAddress,
                                            controlNum, 0, 0);
                                    if (cursor.moveToNext()) {
                                        Log.i("hypro","fireoff");
                                        Cursor cursor1 = Linkage.lin.linkageSelectCursor(
                                                cursor.getInt(cursor.getColumnIndex("LinkageBusNo")),
                                                cursor.getInt(cursor.getColumnIndex("LinkageAddress"))
                                        );
                                        if (cursor1.moveToNext()) {
                                            String rules = cursor1.getString(cursor1.getColumnIndex("Rules1"));
                                            rules = rules + cursor1.getString(cursor1.getColumnIndex("Rules2"));
                                            rules = rules + cursor1.getString(cursor1.getColumnIndex("Rules3"));
                                            NotifyLinkageOff(rules);
                                        }
                                        cursor1.close();
                                    }
                                    cursor.close();
                                }
                                // the next chunk starts a new frame
                                offset = 0;
                                hasData = false;
                            }else if (offset > 10) {
                                offset = 0;
                                hasData = false;
                            }
                        }
                    }
                }
            }
        }
    }
}
