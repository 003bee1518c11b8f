package com.talderia.fdm;

import com.talderia.mcframe.components.LDPro;
import com.talderia.mcframe.lib.Host;

/**
 * Singleton whose thread sends a one-byte 0x20 request every 2 seconds and leaves reply handling
 * to LDPro.
 */
public class LinkageLD {
    private static LinkageLD instance;
    private static Object object = new Object();
    private boolean finish = false;

    private LinkageLD() {
        ThrRead read = new ThrRead();
        read.start();
    }

    /**
     * The check is repeated inside the lock, so concurrent first calls, and the poller's own first
     * call while the constructor runs, share one instance and one poller.
     */
    public static LinkageLD getLinkageSerialPort() {
        if (instance == null) {
            synchronized (object) {
                if (instance == null)
                    instance = new LinkageLD();
            }
        }
        return instance;
    }

    public void Read() {
        byte[] data = {0x20};
        Host.Instance().Send(0, 0, data, 1, new LDPro());
    }

    private class ThrRead extends Thread {
        @Override
        public void run() {
            // finish is never set here, so polling runs for the life of the process.
            while (!finish) {
                LinkageLD.getLinkageSerialPort().Read();
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
