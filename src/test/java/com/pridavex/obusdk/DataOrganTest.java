/*
 * Tests DataOrgan's framing and reassembly. A written packet comes out of get in chunks of at most
 * 20 bytes, and a reply fed to parse in pieces completes only with its last piece. Only one packet
 * may be in flight until clear, and a malformed reply throws and drops what parse had buffered.
 */
package com.pridavex.obusdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class DataOrganTest {
    /**
     * 30 bytes as hex (60 digits), so its 35-byte frame needs more than one 20-byte chunk from
     * get.
     */
    private static final String APDU = "00B400000A112233445566778848000102030405060708090A0B0C0D0E0F";

    @Test
    public void packetIsFramedAndSentInChunksOfAtMostTwentyBytes() {
        DataOrgan organ = new DataOrgan();
        assertTrue(organ.write(new Packet(1, APDU)));

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] chunk = organ.get(); chunk != null; chunk = organ.get()) {
            assertTrue(chunk.length <= 20);
            sent.write(chunk, 0, chunk.length);
        }
        byte[] frame = sent.toByteArray();
        // Four header bytes and one trailing byte surround the payload: 30 + 5 = 35.
        assertEquals(APDU.length() / 2 + 5, frame.length);
        // The header's last byte is the payload length, 0x1E = 30; the trailing byte is left out
        // here and is checked in the malformed-reply test.
        assertEquals("3301001E" + APDU, Utils.bytes2String(Arrays.copyOf(frame, frame.length - 1)));
        assertArrayEquals(DataOrgan.frame(1, new Packet(1, APDU).getData()), frame);
    }

    @Test
    public void replyInSeveralChunksCompletesOnTheLast() {
        DataOrgan organ = new DataOrgan();
        organ.write(new Packet(0, "00B095002B"));
        // The payload is 32 bytes, so the frame is 37 bytes, fed below as 3, 20 and 14 bytes.
        byte[] reply = DataOrgan.frame(0, new Packet(0, APDU + "9000").getData());

        assertFalse(organ.parse(Arrays.copyOfRange(reply, 0, 3)));
        assertFalse(organ.parse(Arrays.copyOfRange(reply, 3, 23)));
        assertNull(organ.getReturn());
        assertTrue(organ.parse(Arrays.copyOfRange(reply, 23, reply.length)));
        // clear does not drop the completed reply.
        organ.clear();

        assertArrayEquals(new String[]{APDU + "9000"}, organ.getReturn());
    }

    @Test
    public void busyUntilTheInFlightPacketIsCleared() {
        DataOrgan organ = new DataOrgan();
        assertTrue(organ.write(new Packet(1, "0084000004")));
        assertFalse(organ.write(new Packet(1, "0084000004")));

        organ.clear();

        assertNull(organ.get());
        assertTrue(organ.write(new Packet(1, "0084000004")));
    }

    @Test
    public void malformedRepliesThrowAndDropWhatCameBefore() {
        DataOrgan organ = new DataOrgan();
        organ.write(new Packet(1, "0084000004"));
        byte[] reply = DataOrgan.frame(1, new Packet(1, "112233449000").getData());
        byte[] wrongSum = reply.clone();
        wrongSum[wrongSum.length - 1] ^= 0x01;

        assertThrows(IllegalArgumentException.class, () -> organ.parse(new byte[]{0x55, 0x01}));
        assertThrows(IllegalArgumentException.class, () -> organ.parse(wrongSum));
        assertFalse(organ.parse(Arrays.copyOf(reply, 4)));
        assertThrows(IllegalArgumentException.class, () -> organ.parse(Arrays.copyOf(reply, reply.length + 1)));
        assertNull(organ.getReturn());

        // A clean frame now parses on its own, so the 4 bytes buffered earlier were dropped by the
        // throw.
        assertTrue(organ.parse(reply));
        assertArrayEquals(new String[]{"112233449000"}, organ.getReturn());
    }
}
