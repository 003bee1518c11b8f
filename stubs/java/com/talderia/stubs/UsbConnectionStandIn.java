package com.talderia.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Robolectric shadow of UsbDeviceConnection's bulk transfers that hands them to the USB device
 * stand-in (the shipped shadow never delivers IN data). With no device attached, transfers fail.
 */
@Implements(UsbDeviceConnection.class)
public class UsbConnectionStandIn extends ShadowUsbDeviceConnection {
	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		UsbBridgeStandIn device = UsbBridgeStandIn.current;
		if (device == null)
			return -1;
		// An OUT transfer ignores the timeout and always reports the full length sent.
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			return device.Out(buffer, length);
		return device.In(buffer, length, timeout);
	}
}
