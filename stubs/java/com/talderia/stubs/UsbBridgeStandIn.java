package com.talderia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB bridge board (product id 0x0088) and what hangs on it: the controller board
 * on port 5, the fire-panel linkage boards on port 3 and the printer on port 4. It takes the
 * host's 64-byte OUT packets apart by port slot, answers the controller's MOCAPLUS reads from a
 * register table and stores its writes, keeps the bytes that reach the printer, and answers a
 * linkage-board poll with the reply a test gives it. A read with nothing to send waits for its
 * timeout and returns -1, as a device does. It computes nothing the app computes.
 */
public class UsbBridgeStandIn {
	/** The attached device; UsbConnectionStandIn hands the app's transfers to it. */
	public static volatile UsbBridgeStandIn current;
	private final Map<Integer, Integer> controller = new ConcurrentHashMap<>();
	private final ByteArrayOutputStream printer = new ByteArrayOutputStream();
	private final ByteArrayOutputStream controllerRequest = new ByteArrayOutputStream();
	private final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
	private volatile byte[] linkageReply;
	private volatile boolean answering = true;

	/** Plugs the device in: the UsbManager lists it with permission granted. */
	public static UsbBridgeStandIn Attach(UsbManager manager) {
		UsbInterface iface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
		iface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
		config.setInterfaces(new UsbInterface[] { iface });
		IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
				new Class<?>[] { IUsbSerialReader.class }, (proxy, method, args) -> null);
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x0088, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { config }, null, false, false, false, false, false).build(serial);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		current = new UsbBridgeStandIn();
		return current;
	}

	public static void Detach() {
		current = null;
	}

	public void Set(int register, int value) {
		controller.put(register, value & 0xFFFF);
	}

	public int Get(int register) {
		return controller.getOrDefault(register, 0);
	}

	/** The controller board stops answering, or answers again. */
	public void Answering(boolean answering) {
		this.answering = answering;
	}

	/** The reply the linkage board gives to the next polls on port 3. */
	public void LinkageReply(byte[] reply) {
		linkageReply = reply;
	}

	/** What reached the printer, as GB2312 text. */
	public String Printed() {
		synchronized (printer) {
			return new String(printer.toByteArray(), Charset.forName("GB2312"));
		}
	}

	/** An OUT packet: byte 2 holds the port 3 (low) and port 4 (high) lengths, byte 3 port 5's. */
	synchronized int Out(byte[] packet, int length) {
		int len3 = packet[2] & 0xF, len4 = (packet[2] >> 4) & 0xF, len5 = packet[3] & 0xF;
		synchronized (printer) {
			printer.write(packet, 40, len4);
		}
		// a linkage-board poll ends with a piece shorter than the 12-byte slot
		if (len3 > 0 && len3 < 12 && linkageReply != null)
			Send(linkageReply, 28, 2);
		controllerRequest.write(packet, 52, len5);
		if (len5 > 0)
			AnswerController();
		return length;
	}

	/** An IN read: the next packet for the host, or -1 after the timeout. */
	int In(byte[] buffer, int length, int timeout) {
		try {
			byte[] packet = toHost.poll(timeout, TimeUnit.MILLISECONDS);
			if (packet == null)
				return -1;
			System.arraycopy(packet, 0, buffer, 0, Math.min(length, 64));
			// Reports 64 bytes even when length is smaller, unlike Android's bulkTransfer, which
			// never returns more than the length asked for.
			return 64;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	/** Answers a whole MOCAPLUS request: read [FE 03 reg cnt crc], write [FE 10 reg cnt 00 data crc]. */
	private void AnswerController() {
		byte[] f = controllerRequest.toByteArray();
		if (f.length < 8)
			return;
		int func = f[1] & 0xFF, count = (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
		int size = func == 0x10 ? 9 + 2 * count : 8;
		if (f.length < size)
			return;
		controllerRequest.reset();
		if (!answering || LoopCardStandIn.Crc(f, size - 2) != ((f[size - 2] & 0xFF) | (f[size - 1] & 0xFF) << 8))
			return;
		int register = (f[2] & 0x07) << 8 | (f[3] & 0xFF);
		byte[] reply;
		if (func == 0x03) {
			reply = new byte[6 + 2 * count];
			reply[2] = f[4];
			reply[3] = f[5];
			for (int i = 0; i < count; i++) {
				int v = Get(register + i);
				reply[4 + 2 * i] = (byte) (v >> 8);
				reply[5 + 2 * i] = (byte) v;
			}
		} else if (func == 0x10) {
			for (int i = 0; i < count; i++)
				Set(register + i, (f[7 + 2 * i] & 0xFF) << 8 | (f[8 + 2 * i] & 0xFF));
			reply = Arrays.copyOf(f, 8);
		} else {
			return;
		}
		reply[0] = f[0];
		reply[1] = f[1];
		int crcAt = func == 0x10 ? 6 : reply.length - 2;
		int crc = LoopCardStandIn.Crc(reply, crcAt);
		reply[crcAt] = (byte) crc;
		reply[crcAt + 1] = (byte) (crc >> 8);
		// a write acknowledgement travels padded to 10 bytes
		Send(func == 0x10 ? Arrays.copyOf(reply, 10) : reply, 52, 3);
	}

	/** Cuts a reply into IN packets of at most 12 bytes in the port's slot. */
	private void Send(byte[] reply, int slot, int lengthByte) {
		for (int at = 0; at < reply.length; at += 12) {
			byte[] packet = new byte[64];
			packet[0] = 0x55;
			int n = Math.min(12, reply.length - at);
			packet[lengthByte] = (byte) n;
			System.arraycopy(reply, at, packet, slot, n);
			toHost.add(packet);
		}
	}
}
