/*
 * Singleton that finds a USB device by product ID, claims its first interface, picks bulk
 * endpoints and multiplexes up to five logical serial ports over that one link. Callers run
 * enumerateDevice, findInterface, openDevice and assignEndpoint in that order before any transfer.
 * SendQueue cuts each outgoing frame into 12-byte elements on a per-port queue, and a writer
 * thread started by the constructor packs one element from each queue into a 64-byte packet.
 * ReadBytes pulls incoming packets, tracks how long the link has been silent and reports state
 * changes through the handler given to SetShowErrorHandler.
 */
package com.talderia.mcframe.lib;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.talderia.mcframe.device.SerialInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("UseSparseArrays")
public class USBHost {
	private int failedcount = 0;
	private static Object singleton = new Object();
	private static USBHost instance;
	private Handler showErrorHandler;
	private Object lockSend = new Object();
	private SerialInterface[] ports = new SerialInterface[40];
	public int[] frameData = new int[1024];
	public StringBuffer stringBuffer = new StringBuffer();
	// 连接线程之间的队列
	private BlockingQueue<QueueElement> com1 = new ArrayBlockingQueue<QueueElement>(
			1024);
	public BlockingQueue<QueueElement> com2 = new ArrayBlockingQueue<QueueElement>(
			1024);
	private BlockingQueue<QueueElement> com3 = new ArrayBlockingQueue<QueueElement>(
			1024);
	private Queue<QueueElement> com4 = new ArrayBlockingQueue<QueueElement>(
			1024);
	public BlockingQueue<QueueElement> com5 = new ArrayBlockingQueue<QueueElement>(
			1024);
	/**
	 * Maps port numbers 1 to 5 to their outgoing queues; SendQueue looks up its queue here, while
	 * the writer thread reads the com fields directly.
	 */
	private Map<Integer, Queue<QueueElement>> queues = Collections
			.synchronizedMap(new HashMap<Integer, Queue<QueueElement>>());

	/**
	 * Reused by the writer thread for every packet, so it is zeroed before each fill to keep stale
	 * bytes out of empty slots.
	 */
	private byte[] senddata = new byte[64];
	private int[] receiveData = new int[512];

	private int frameCnt = 0;
	private int frameRemainder = 0;
	private Map<Integer, Boolean> isDeviceOpens = Collections
			.synchronizedMap(new HashMap<Integer, Boolean>());

	private int portNum = 0;
	private int portVID = 0;

	private byte[] standardFrame = new byte[12];
	private int[] com1RecvData = new int[1024];
	private int[] com2RecvData = new int[1024];
	private int[] com3RecvData = new int[1024];
	private int[] com4RecvData = new int[1024];
	private int[] com5RecvData = new int[1024];
	private Map<Integer, int[]> recvs = Collections
			.synchronizedMap(new HashMap<Integer, int[]>());
	/**
	 * One flag per port, index port minus one: SendQueue sets it to 1 and finishAnswer sets it
	 * back to 0.
	 */
	private byte[] readData = new byte[5];

	/**
	 * Holds one chunk of at most 12 bytes; length records how many bytes of buffer are meaningful,
	 * and the writer packs it into a 4-bit field, so it stays within 0 to 15.
	 */
	public class QueueElement {
		private byte length;
		private byte[] buffer = new byte[12];

		public byte getLength() {
			return length;
		}

		public void setLength(byte length) {
			this.length = length;
		}

		public byte[] getBuffer() {
			return buffer;
		}
	}

	private final int ProductID = 0x0088;
	public boolean isDeviceOpen;
	public UsbManager myUsbManager;
	// 存放设备
	public UsbDevice myUsbDevice;
	private UsbInterface myInterface;
	// 设备的读写端口
	private UsbEndpoint epIn;
	private UsbEndpoint epOut;
	private UsbDeviceConnection myDeviceConnection;
	public PendingIntent mPermissionIntent;
	private int curBusNo = 0;
	private int curAddress = 0;
	private int dataLen;

	private byte[] receiveBytes = new byte[64];
	private int ret = -100;
	private int offset = 0;
	private int offsetCom1;
	private int offsetCom2;
	private int offsetCom3;
	private int offsetCom4;
	private int offsetCom5;
	private int waitTime;
	private int TimeOut = 5000;
	private int sendTime;

	private boolean usbError = false;
	private long timeOutStart = 0;
	public boolean offline = false;
	public boolean readPort3 = false;
	public BlockingQueue<Integer> linkageAnswer = new ArrayBlockingQueue<Integer>(
			1024);
	public Queue<QueueElement> com3answer = new LinkedList<QueueElement>();

	/**
	 * Registers the five queues and receive arrays under keys 1 to 5, then starts the writer
	 * thread, so the thread exists from the first Instance() call onward.
	 */
	private USBHost() {
		queues.put(1, com1);
		queues.put(2, com2);
		queues.put(3, com3);
		queues.put(4, com4);
		queues.put(5, com5);
		recvs.put(1, com1RecvData);
		recvs.put(2, com2RecvData);
		recvs.put(3, com3RecvData);
		recvs.put(4, com4RecvData);
		recvs.put(5, com5RecvData);
		Send();
	}

	public static USBHost Instance() {
		if (instance == null) {
			synchronized (singleton) {
				if (instance == null) {
					instance = new USBHost();
				}
			}
		}
		return instance;
	}

	public void SetShowErrorHandler(Handler handler) {
		this.showErrorHandler = handler;
	}

	/**
	 * Matches on product ID alone; if several attached devices share it, the last one the
	 * iteration reaches becomes myUsbDevice.
	 */
	public void enumerateDevice() {
		if (myUsbManager == null)
			return;

		// 获取设备列表
		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
		if (!(deviceList.isEmpty())) {
			StringBuffer sb = new StringBuffer();
			for (UsbDevice device : deviceList.values()) {
				// 输出设备信息
				sb.append(device.toString());
				sb.append("\n");
				Log.d("a", "DeviceInfo: " + device.getVendorId() + " , "
						+ device.getProductId());
				// 判断设备是否是目标设备
				if (device.getProductId() == ProductID) {
					// 获取到设备后赋值给myUsbDevice
					myUsbDevice = device;
					Log.d("a", "枚举设备成功");
				}
			}
		}
	}

	public void findInterface() {
		if (myUsbDevice != null) {
			Log.d("a", "interfaceCounts : " + myUsbDevice.getInterfaceCount());
			// 只取第一个接口
			if (myUsbDevice.getInterfaceCount() > 0) {
				myInterface = myUsbDevice.getInterface(0);
				Log.d("a", "找到我的设备接口");
			}
		}
	}

	/**
	 * Does nothing without USB permission; claimInterface with force true detaches any kernel
	 * driver, and isDeviceOpen is set only once the claim succeeds.
	 */
	public void openDevice() {
		if (myInterface != null) {
			UsbDeviceConnection connection = null;
			// 判断是否有权限
			if (myUsbManager.hasPermission(myUsbDevice)) {
				// 打开设备，获取 UsbDeviceConnection 对象，连接设备，用于后面的通讯
				connection = myUsbManager.openDevice(myUsbDevice);
			}
			if (connection == null) {
				return;
			}
			if (connection.claimInterface(myInterface, true)) {
				myDeviceConnection = connection;
				isDeviceOpen = true;
				Log.d("a", "打开设备成功");
			} else {
				// 不能使用此接口，关闭连接
				connection.close();
			}
		}
	}

	/**
	 * Takes endpoint 1 as the bulk output and endpoint 0 as the input; any exception is swallowed,
	 * leaving the earlier endpoints in place.
	 */
	public void assignEndpoint() {
		try {
			if (myInterface.getEndpoint(1) != null) {
				// 端点1为输出端点
				epOut = myInterface.getEndpoint(1);
			}
			if (myInterface.getEndpoint(0) != null) {
				epIn = myInterface.getEndpoint(0);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The frame must be non-null and port positive, since a negative port gives a negative array
	 * index.
	 */
	public void SendQueue(byte[] frame, int port) {
		// Ports map onto five channels: port 7 gives portNum 2 and portVID 1, and port 10 gives
		// remainder 0, corrected to portNum 5 and portVID 1.
		portNum = (port) % 5;
		portVID = (port) / 5;
		if (portNum == 0) {
			portNum = 5;
			portVID -= 1;
		}

		readData[portNum - 1] = 1;

		// A 30-byte frame gives frameCnt 2 and frameRemainder 6, so three elements of length 12,
		// 12 and 6 are queued; offer drops an element silently when the 1024-slot queue is full.
		frameCnt = frame.length / 12;
		frameRemainder = frame.length % 12;

		if (frameCnt > 0) {
			for (int i = 1; i <= frameCnt; i++) {
				QueueElement temp = new QueueElement();
				System.arraycopy(frame, (i - 1) * 12,
						temp.getBuffer(), 0, 12);
				temp.setLength((byte) 12);
				queues.get(portNum).offer(temp);
				if (readData[portNum - 1] == 0)
					readData[portNum - 1] = 1;
			}

			if (frameRemainder > 0) {
				QueueElement temp = new QueueElement();
				System.arraycopy(frame, frameCnt * 12,
						temp.getBuffer(), 0, frameRemainder);
				temp.setLength((byte) frameRemainder);
				queues.get(portNum).offer(temp);
				if (readData[portNum - 1] == 0)
					readData[portNum - 1] = 1;
			}
		} else {
			// A frame shorter than 12 bytes becomes a single element; an empty frame still queues
			// one element of length 0.
			QueueElement temp = new QueueElement();
			System.arraycopy(frame, frameCnt * 12,
					temp.getBuffer(), 0, frameRemainder);
			temp.setLength((byte) frameRemainder);
			queues.get(portNum).offer(temp);
			if (readData[portNum - 1] == 0)
				readData[portNum - 1] = 1;
		}
	}

	/**
	 * Uses the same port-to-channel mapping as SendQueue, so ports 5 and 10 both return the
	 * channel 5 array.
	 */
	public int[] getAnswer(int port) {
		if (port % 5 == 0) {
			return recvs.get(5);
		} else {
			return recvs.get(port % 5);
		}
	}

	/**
	 * A negative port gives a negative remainder and falls through to the channel 5 offset.
	 */
	public int getOffset(int port) {
		if (port % 5 == 1)
			return offsetCom1;
		else if (port % 5 == 2)
			return offsetCom2;
		else if (port % 5 == 3)
			return offsetCom3;
		else if (port % 5 == 4)
			return offsetCom4;
		else
			return offsetCom5;
	}

	public void finishAnswer(int port) {
		if (port % 5 == 0) {
			readData[4] = 0;
		} else {
			readData[port % 5 - 1] = 0;
		}
	}

	/**
	 * Returns the byte count written or a negative value on failure, with a 1500 ms timeout;
	 * unlike the writer thread it does not catch exceptions.
	 */
	public int SendTest(byte[] buffer) {
		ret = myDeviceConnection.bulkTransfer(epOut, buffer, buffer.length,
				1500);

		return ret;
	}

	/**
	 * Returns 0 if the transfer throws; the bytes land in receiveBytes, the same buffer ReadBytes
	 * uses.
	 */
	public int ReadTest() {
		int i = 0;
		try {
			i = myDeviceConnection.bulkTransfer(epIn, receiveBytes,
					receiveBytes.length, 1500);
		} catch (Exception e) {

		}

		return i;
	}

	/**
	 * The loop sends only while com3 or com5 holds data, because && binds tighter than ||: with
	 * com1 alone non-empty the packet waits until com3 or com5 receives an element.
	 */
	public void Send() {
		// 写线程
		Thread run = new Thread() {
			@Override
			public void run() {
				// 死循环，一直写
				while (true) {
					// 判断是否有数据待写（仅在com3或com5有数据时发送）
					if (!(com1.isEmpty() && com2.isEmpty()
							&& com3.isEmpty() && com4.isEmpty()
							&& com5.isEmpty() || com5.isEmpty()
							&& com3.isEmpty())) {
						QueueElement temp = null;
						for (int i = 0; i < senddata.length; i++) {
							senddata[i] = 0;
						}
						// Layout: byte 0 marker, byte 1 lengths of com1 (low nibble) and com2
						// (high nibble), byte 2 com3 and com4, byte 3 com5, then 12-byte slots at
						// 4, 16, 28, 40 and 52, ending exactly at 64.
						senddata[0] = (byte) 0x55;

						if (!com1.isEmpty()) {
							temp = com1.peek();
							try {
								com1.remove();
							} catch (Exception e) {

							}
							if (temp != null) {
								System.arraycopy(temp.getBuffer(), 0,
										senddata, 4, temp.getBuffer().length);
								senddata[1] = (byte) (0 | temp.getLength());
							}
						}

						if (!com2.isEmpty()) {
							temp = com2.peek();
							try {
								com2.remove();
							} catch (Exception e) {

							}
							if (temp != null) {
								System.arraycopy(temp.getBuffer(), 0,
										senddata, 16,
										temp.getBuffer().length);
								// For example, com1 length 12 and com2 length 6 give byte 1 equal
								// to 0x0C | 0x60 = 0x6C.
								senddata[1] = (byte) (senddata[1] | ((temp
										.getLength()) << 4));
							}
						}

						if (!com3.isEmpty()) {
							temp = com3.peek();
							try {
								com3.remove();
							} catch (Exception e) {

							}
							if (temp != null) {
								System.arraycopy(temp.getBuffer(), 0,
										senddata, 28, temp.getBuffer().length);
								senddata[2] = (byte) (0 | temp.getLength());
							}
						}

						if (!com4.isEmpty()) {
							temp = com4.peek();
							try {
								com4.remove();
							} catch (Exception e) {

							}
							if (temp != null) {
								System.arraycopy(temp.getBuffer(), 0,
										senddata, 40, temp.getBuffer().length);
								senddata[2] = (byte) (senddata[2] | ((temp
										.getLength()) << 4));
							}
						}

						if (!com5.isEmpty()) {
							temp = com5.peek();
							try {
								com5.remove();
							} catch (Exception e) {

							}
							if (temp != null) {
								System.arraycopy(temp.getBuffer(), 0,
										senddata, 52, temp.getBuffer().length);
								senddata[3] = (byte) (0 | temp.getLength());
							}
						}

						// Only the first failure posts message 0; usbError stays set until
						// ReadBytes sees data after an offline period, and the handler must
						// already be set or posting throws.
						try {
							ret = myDeviceConnection
									.bulkTransfer(epOut, senddata,
											senddata.length, 1500);
						} catch (Exception e) {
							if (!usbError) {
								usbError = true;
								showErrorHandler.sendEmptyMessage(0);
							}
						}
					}
				}
			}
		};
		// 启动写线程
		run.start();
	}

	/**
	 * Writes a fixed eight-byte command and reports a failed transfer through message 0 in the
	 * same way as the writer thread.
	 */
	public void SetBaud() {
		byte[] Ordenes = new byte[8];
		Ordenes[0] = (byte) 0xaa;
		Ordenes[1] = (byte) 0x10;
		Ordenes[2] = (byte) 0x00;
		Ordenes[3] = (byte) 0x31;
		Ordenes[4] = (byte) 0x31;
		Ordenes[5] = (byte) 0x31;
		Ordenes[6] = (byte) 0x71;
		Ordenes[7] = (byte) 0xaa;
		try {
			ret = myDeviceConnection.bulkTransfer(epOut, Ordenes,
					Ordenes.length, 1500);
		} catch (Exception e) {
			if (!usbError) {
				usbError = true;
				showErrorHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Returns the number of bytes copied into buffer as unsigned values 0 to 255, or 0 when the
	 * read fails or would overflow the buffer.
	 */
	public int ReadBytes(int[] buffer, int offset) {
		int i = 0;
		try {
			i = myDeviceConnection.bulkTransfer(epIn, receiveBytes,
					receiveBytes.length, 1500);
		} catch (Exception e) {
		}

		// Any data restarts the silence timer and, if offline was set, posts message 1; because
		// timeOutStart starts at 0, a failed read before any data posts message 3 at once, and
		// each later failed read after 5000 ms of silence posts it again.
		if (i > 0) {
			timeOutStart = System.currentTimeMillis();
			if (offline) {
				offline = false;
				usbError = false;
				showErrorHandler.sendEmptyMessage(1);
			}
		} else if ((System.currentTimeMillis() - timeOutStart) > 5000L) {
			showErrorHandler.sendEmptyMessage(3);
		}

		// With a 1024-entry buffer, offset 1020 and 5 bytes read, 1025 exceeds the length, so
		// nothing is copied and the packet is lost.
		if ((i > 0) && (i + offset <= buffer.length)) {
			for (int j = 0; j < i; j++) {
				buffer[offset + j] = receiveBytes[j] & 0x000000ff;
			}
			return i;
		} else {
			return 0;
		}
	}


	/**
	 * Writes each of the first length bytes as two uppercase hex digits plus a space, so {0x05,
	 * 0xAB} gives "05 AB "; a null array or non-positive length gives null.
	 */
	public String bytesToHexString(byte[] src, int length) {
		String stringBuilder = "";
		if (src == null || length <= 0) {
			return null;
		}
		int i = 0;
		while (i < length) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder = stringBuilder + "0";
			}
			stringBuilder = stringBuilder + hv + " ";
			i++;
		}
		return stringBuilder.toUpperCase();
	}

	/**
	 * Same format as bytesToHexString, but only the low 8 bits of each int are shown, so 0x1FF
	 * prints as "FF".
	 */
	public String intsToHexString(int[] src, int length) {
		String stringBuilder = "";
		if (src == null || length <= 0) {
			return null;
		}
		int i = 0;
		while (i < length) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder = stringBuilder + "0";
			}
			stringBuilder = stringBuilder + hv + " ";
			i++;
		}
		return stringBuilder.toUpperCase();
	}
}
