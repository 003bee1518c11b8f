package com.talderia.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the loop cards, which are devices: a plain Modbus RTU slave on the far end of a
 * socat pseudo-terminal pair. Function 03 reads are served from a register table that the test or
 * the start command fills; 06 and 10 writes are stored into it and acknowledged. A frame with a bad
 * CRC, or for an address it does not serve, gets no answer. It computes nothing the app computes.
 */
public class LoopCardStandIn implements Closeable {
	/** The near end of the pair, for the app's serial port. */
	public final String appSide;
	private final Process socat;
	private final FileInputStream in;
	private final FileOutputStream out;
	private final Map<Integer, Map<Integer, Integer>> tables = new ConcurrentHashMap<>();
	private final Thread reader;
	private volatile boolean running = true;
	private volatile boolean badCrc = false;

	public LoopCardStandIn(File dir) throws IOException, InterruptedException {
		File near = new File(dir, "ttyApp"), far = new File(dir, "ttyLoopCards");
		appSide = near.getPath();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !(near.exists() && far.exists()); i++)
			Thread.sleep(50);
		in = new FileInputStream(far);
		out = new FileOutputStream(far);
		reader = new Thread(this::Serve, "loop-card stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	/** Answers for the loop card at this Modbus address (loop card n is at address n). */
	public void Serve(int address) {
		tables.putIfAbsent(address, new ConcurrentHashMap<>());
	}

	/** Stops answering for this address, as a card that is switched off. */
	public void Silence(int address) {
		tables.remove(address);
	}

	/** Replies go out with a wrong CRC, as on a noisy line. */
	public void BadCrc(boolean badCrc) {
		this.badCrc = badCrc;
	}

	public void Set(int address, int register, int value) {
		Serve(address);
		tables.get(address).put(register, value & 0xFFFF);
	}

	public int Get(int address, int register) {
		Map<Integer, Integer> table = tables.get(address);
		return table == null ? 0 : table.getOrDefault(register, 0);
	}

	/** Each request is sent alone and waits for its reply, so a burst of bytes is one frame. */
	private void Serve() {
		byte[] buf = new byte[2048];
		while (running) {
			try {
				int n = 0;
				if (in.available() == 0) {
					Thread.sleep(5);
					continue;
				}
				do {
					n += in.read(buf, n, Math.min(in.available(), buf.length - n));
					Thread.sleep(15);
				} while (in.available() > 0 && n < buf.length);
				Answer(Arrays.copyOf(buf, n));
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
				return;
			}
		}
	}

	private void Answer(byte[] f) throws IOException {
		if (f.length < 8 || Crc(f, f.length - 2) != ((f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8))
			return;
		int address = f[0] & 0xFF, func = f[1] & 0xFF;
		Map<Integer, Integer> table = tables.get(address);
		if (table == null)
			return;
		int reg = Word(f, 2), count = Word(f, 4);
		byte[] reply;
		if (func == 0x03) {
			reply = new byte[5 + count * 2];
			reply[2] = (byte) (count * 2);
			for (int i = 0; i < count; i++) {
				// Any register reads back as 0 here until set, where a Modbus slave answers an
				// address it lacks with an illegal-data-address exception.
				int v = table.getOrDefault(reg + i, 0);
				reply[3 + 2 * i] = (byte) (v >> 8);
				reply[4 + 2 * i] = (byte) v;
			}
		} else if (func == 0x06) {
			table.put(reg, count);
			reply = Arrays.copyOf(f, 8);
		} else if (func == 0x10) {
			for (int i = 0; i < count; i++)
				table.put(reg + i, Word(f, 7 + 2 * i));
			reply = Arrays.copyOf(f, 8);
		} else {
			// An unsupported function gets no reply here, where a Modbus slave answers with an
			// illegal-function exception.
			return;
		}
		reply[0] = (byte) address;
		reply[1] = (byte) func;
		int crc = Crc(reply, reply.length - 2) ^ (badCrc ? 0xFFFF : 0);
		reply[reply.length - 2] = (byte) crc;
		reply[reply.length - 1] = (byte) (crc >> 8);
		out.write(reply);
		out.flush();
	}

	private static int Word(byte[] f, int i) {
		return (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
	}

	/** Modbus CRC-16, as a Modbus slave computes it. */
	static int Crc(byte[] f, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= f[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	@Override
	public void close() {
		running = false;
		socat.destroy();
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
