/*
 * Polls a device every 10 seconds. The singleton's constructor starts a thread that calls Read,
 * and Read hands a fresh 26-byte buffer and a QNPro to Host.Send with 0, 0 as the first arguments.
 */
package com.talderia.fdm;

import com.talderia.mcframe.components.QNPro;
import com.talderia.mcframe.lib.Host;

public class LinkageQN {
    private static LinkageQN instance;
    private static Object object = new Object();
    private boolean finish = false;

    private LinkageQN() {
        ThrRead read = new ThrRead();
        read.start();
    }

    public static LinkageQN getLinkageSerialPort() {
        if (instance == null) {
            synchronized (object) {
                if (instance == null)
                    instance = new LinkageQN();
            }
        }
        return instance;
    }

    public void Read() {
        byte[] data = new byte[26];
        Host.Instance().Send(0, 0, data, 26, new QNPro());
    }

    private class ThrRead extends Thread {
        @Override
        public void run() {
            while (!finish) {
                // getLinkageSerialPort blocks here until the constructor that started this thread
                // has stored the instance.
                LinkageQN.getLinkageSerialPort().Read();
                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
