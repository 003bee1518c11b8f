/*
 * Drives LEDs through the native "led" library: the constructor or led_open opens a device, led_on
 * and led_off send an index with 1 or 0 to ioctl, and led_close closes it.
 */
package com.talderia.mcframe.support;

import android.util.Log;

import java.io.IOException;

public class Led {
    private static final String TAG = "Led";

    private int ret;

    static {
        System.loadLibrary("led");
    }

    public Led(String path) throws SecurityException, IOException {
        ret = open(path);
        // Only results below -1 count as failure; here it throws, while led_open only logs.
        if (ret < -1) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
    }
    public void led_open(){
        ret = open("/dev/led");
        if (ret < -1) {
            Log.e(TAG, "native open returns null");
        }
    }
    public void led_on(int Index){
        ioctl(Index,1);
    }

    public void led_off(int Index){
        ioctl(Index,0);
    }
    public void led_close(){
        close();
    }

    private native static int open(String path);
    private native void ioctl(int Index, int wr);
    private native void close();
}
