/*
 * Decodes a hex string, two digits per byte, into text using the GBK charset.
 */
package com.hm.etcapply;

public class PublicUtils {

    public static String stringToGbk(String str) throws Exception{
        byte[] asciiByte = new byte[str.length() / 2];
        for (int i = 0; i < asciiByte.length; i++) {
            Byte high = Byte.valueOf(str.substring(i * 2, (i * 2) + 1), 16);
            Byte low = Byte.valueOf(str.substring((i * 2) + 1, (i * 2) + 2), 16);
            // For example, "4F" gives high 4 and low 15, so the byte is 0x4F. An odd trailing
            // digit is ignored, and a non-hex digit throws NumberFormatException.
            asciiByte[i] = (byte) (low | (high << 4));
        }
        return new String(asciiByte, "gbk");

    }

}
