/*
 * Polls the linkage board at bus 0, address 0 through Host, sending a 10-byte zeroed buffer with
 * one LinkageBoardPro. The lazily created single instance starts a thread that reads once straight
 * away and then every 10 seconds.
 */
package com.talderia.fdm;

import com.talderia.mcframe.components.LinkageBoardPro;
import com.talderia.mcframe.lib.Host;

public class LinkageBoard {

    private static LinkageBoard lb;
    private static Object object = new Object();
    private boolean finish = false;
    LinkageBoardPro lbp;

    private LinkageBoard() {
        lbp = new LinkageBoardPro();
        ThrRead read = new ThrRead();
        read.start();
    }

    public static LinkageBoard getLinkageSerialPort() {
        if (lb == null) {
            synchronized (LinkageBoard.object) {
                if (lb == null) {
                    lb = new LinkageBoard();
                }
            }
        }
        return lb;
    }

    public void Read() {
        byte[] buffer = new byte[10];
        Host.Instance().Send(0, 0, buffer, 10, lbp);
    }

    private class ThrRead extends Thread {

        @Override
        public void run() {
            while (!finish) {
                // This call can come before the constructor returns. In that case the accessor
                // waits on the lock until lb is assigned and returns the same instance.
                LinkageBoard.getLinkageSerialPort().Read();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
