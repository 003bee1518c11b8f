/*
 * Polls every stored alarm node over Host the same way LiDaLinkage does, but with an HWPro
 * protocol object, a multiplier of 242 in the node key, and 200 ms between nodes. The lazily
 * created single instance loads nodes from the database, and its thread then waits 10 s before
 * each pass until StopRead sets finish.
 */
package com.talderia.fdm;

import android.database.Cursor;

import com.talderia.fdm.entities.AlarmNode;
import com.talderia.mcframe.components.HWPro;
import com.talderia.mcframe.lib.Host;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LinkageHW {

    private static volatile LinkageHW lsp;
    private static Object object = new Object();
    /**
     * Keyed by busNo * 242 + address, so bus 1, address 3 gives 245. Keys stay distinct for
     * addresses 0 to 241, and when a key repeats, the last row loaded wins.
     */
    public Map<Integer, AlarmNode> alarmNodes = new HashMap<Integer, AlarmNode>();
    private Iterator<Map.Entry<Integer, AlarmNode>> it;
    private volatile boolean finish = false;
    private Map.Entry<Integer, AlarmNode> entry;
    private HWPro hwPro;

    private LinkageHW() {
        hwPro = new HWPro();
        LoadDevice();
        ThrRead read = new ThrRead();
        read.start();
    }

    public static LinkageHW getLinkageSerialPort() {
        if (lsp == null) {
            synchronized (LinkageHW.object) {
                if (lsp == null) {
                    lsp = new LinkageHW();
                }
            }
        }
        return lsp;
    }

    public void StopRead() {
        finish = true;
    }

    public void Read() {
        it = this.alarmNodes.entrySet().iterator();
        while (it.hasNext()) {
            entry = it.next();
            AlarmNode an = entry.getValue();
            // Set before each Send so that the shared HWPro carries this node's Reserve1.
            hwPro.host = an.getReserve1();
            Host.Instance().Send(an.getBusNo(), an.getAddress(),
                    new byte[23], 23, hwPro);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void LoadDevice() {
        // Reads every row returned by AlarmNode.an, then closes the cursor.
        Cursor cursor = AlarmNode.an.LoadAllAlarmNode();
        while (cursor.moveToNext()) {
            AlarmNode an = new AlarmNode();
            an.setLinkageAddress(cursor.getInt(cursor
                    .getColumnIndex("LinkageAddress")));
            an.setLinkageBusNo(cursor.getInt(cursor
                    .getColumnIndex("LinkageBusNo")));
            an.setAddress(cursor.getInt(cursor.getColumnIndex("Address")));
            an.setBusNo(cursor.getInt(cursor.getColumnIndex("BusNo")));
            an.setReserve1(cursor.getInt(cursor.getColumnIndex("Reserve1")));
            this.alarmNodes.put(an.getBusNo() * 242
                    + an.getAddress(), an);
        }
        cursor.close();
    }

    private class ThrRead extends Thread {

        @Override
        public void run() {
            while (!finish) {
                try {
                    // Sleep and Read share one try block, so an interrupted sleep skips that
                    // pass's Read, and the loop then tests finish again.
                    Thread.sleep(10000);
                    LinkageHW.getLinkageSerialPort().Read();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
