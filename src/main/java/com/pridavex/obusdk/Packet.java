package com.pridavex.obusdk;

/**
 * One command APDU for one channel of the OBU: 0 the card in it, 1 the OBU itself.
 */
public class Packet {
	private final int channel;
	private final byte[] data;

	public Packet(int channel, String hexApdu) {
		this.channel = channel;
		data = new byte[hexApdu.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hexApdu.substring(i * 2, i * 2 + 2), 16);
		}
	}

	public int getChannel() {
		return channel;
	}

	public byte[] getData() {
		return data;
	}
}
