package com.pridavex.obusdk;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Frames the APDUs that travel over the BLE link, in both directions:
 * <pre>
 *   0x33 | channel | length (2 bytes, big-endian) | payload | XOR of every byte before it
 * </pre>
 * A request's payload is one command APDU; a reply's payload is the response APDU, its data
 * followed by the status word. A frame is sent in chunks of at most 20 bytes, one per BLE write
 * or notification. One packet is in flight at a time, from write until clear.
 */
public class DataOrgan {
	public static final int CHUNK_SIZE = 20;
	private static final byte HEAD = 0x33;

	private final LinkedList<byte[]> chunks = new LinkedList<>();
	private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
	private String[] replyApdus;
	private boolean inFlight;

	public static byte[] frame(int channel, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = HEAD;
		frame[1] = (byte) channel;
		frame[2] = (byte) (payload.length >> 8);
		frame[3] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		frame[frame.length - 1] = xor(frame, frame.length - 1);
		return frame;
	}

	private static byte xor(byte[] bytes, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++) {
			x ^= bytes[i];
		}
		return x;
	}

	/**
	 * Frames the packet and queues its chunks; false while another packet is in flight.
	 */
	public synchronized boolean write(Packet packet) {
		if (inFlight) {
			return false;
		}
		inFlight = true;
		replyApdus = null;
		reply.reset();
		byte[] frame = frame(packet.getChannel(), packet.getData());
		for (int i = 0; i < frame.length; i += CHUNK_SIZE) {
			chunks.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK_SIZE)));
		}
		return true;
	}

	/**
	 * The next chunk to send, or null when all are sent.
	 */
	public synchronized byte[] get() {
		return chunks.poll();
	}

	/**
	 * Ends the packet in flight: drops unsent chunks and a partial reply, keeps a complete reply.
	 */
	public synchronized void clear() {
		chunks.clear();
		reply.reset();
		inFlight = false;
	}

	/**
	 * Adds one received chunk; true once it completes a reply frame. A chunk that does not start
	 * or fit a frame, or a wrong checksum, throws IllegalArgumentException and drops the reply.
	 */
	public synchronized boolean parse(byte[] chunk) {
		reply.write(chunk, 0, chunk.length);
		byte[] bytes = reply.toByteArray();
		if (bytes[0] != HEAD) {
			reply.reset();
			throw new IllegalArgumentException("frame does not start with 0x33: " + Utils.bytes2String(bytes));
		}
		if (bytes.length < 4) {
			return false;
		}
		int length = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
		if (bytes.length < length + 5) {
			return false;
		}
		reply.reset();
		if (bytes.length > length + 5 || xor(bytes, length + 4) != bytes[length + 4]) {
			throw new IllegalArgumentException("malformed frame: " + Utils.bytes2String(bytes));
		}
		replyApdus = length == 0 ? new String[0]
				: new String[]{Utils.bytes2String(Arrays.copyOfRange(bytes, 4, length + 4))};
		return true;
	}

	/**
	 * The response APDUs of the last complete reply as hex, status word last; null when none came.
	 */
	public synchronized String[] getReturn() {
		return replyApdus;
	}
}
