/*
 * Polls every stored alarm node through Host. The single instance is created lazily by
 * getLinkageSerialPort. Its constructor loads the nodes from the database into alarmNodes and
 * starts a thread that repeatedly sleeps 10 s and then calls Read, until StopRead sets finish.
 * Read reuses one LiDaPro object: before sending each node a 23-byte zeroed buffer, it points the
 * object at that node's Reserve1, and it waits 50 ms between nodes.
 */
package com.talderia.fdm;

import android.database.Cursor;

import com.talderia.fdm.entities.AlarmNode;
import com.talderia.mcframe.components.LiDaPro;
import com.talderia.mcframe.lib.Host;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LiDaLinkage {

    private static volatile LiDaLinkage lsp;
    private static Object object = new Object();
    /**
     * Keyed by busNo * 256 + address, so bus 2, address 5 gives 517. Keys stay distinct for
     * addresses 0 to 255, and when a key repeats, the last row loaded wins.
     */
    public Map<Integer, AlarmNode> alarmNodes = new HashMap<Integer, AlarmNode>();
    private Iterator<Map.Entry<Integer, AlarmNode>> it;
    private volatile boolean finish = false;
    private Map.Entry<Integer, AlarmNode> entry;
    private LiDaPro liDaPro;

    private LiDaLinkage() {
        liDaPro = new LiDaPro();
        LoadDevice();
        ThrRead read = new ThrRead();
        read.start();
    }

    /**
     * Double-checked locking on the volatile field yields only one instance, and with it only one
     * polling thread.
     */
    public static LiDaLinkage getLinkageSerialPort() {
        if (lsp == null) {
            synchronized (LiDaLinkage.object) {
                if (lsp == null) {
                    lsp = new LiDaLinkage();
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
            // Set before each Send so that the shared protocol object carries this node's
            // Reserve1.
            liDaPro.host = an.getReserve1();
            Host.Instance()
                    .Send(an.getBusNo(), an.getAddress(), new byte[23], 23,
                            liDaPro);
            try {
                Thread.sleep(50);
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
            this.alarmNodes.put(
                    an.getBusNo() * 256
                            + an.getAddress(), an);
        }
        cursor.close();
    }

    private class ThrRead extends Thread {

        @Override
        public void run() {
            while (!finish) {
                try {
                    // The 10 s wait comes first, so the first pass starts 10 s after construction.
                    // An interrupted sleep is logged, and Read still runs.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LiDaLinkage.getLinkageSerialPort().Read();
            }
        }
    }

}
