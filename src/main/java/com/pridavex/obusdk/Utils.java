package com.pridavex.obusdk;

public class Utils {

	/**
	 * Upper-case hex of the bytes, two digits each; "" for null.
	 */
	public static String bytes2String(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}
}
