/*
 * Checks a complete first activation: the full state sequence, and the plate written to the card
 * and to the OBU.
 */
package com.hm.etcapply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObuFirstActivationTest {

    @Test
    public void firstActivationWritesTheObuAndTheCard() throws Exception {
        ObuTestBench bench = new ObuTestBench();

        List<String> states = bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "0"));

        assertEquals(List.of("200", "300", "304", "400", "401", "403", "404", "500"), states);
        // The GBK plate padded with zeros to 12 bytes; "藏A12345" takes 8 bytes, so 4 zeros follow.
        byte[] plate = Arrays.copyOf("藏A12345".getBytes(Charset.forName("GBK")), 12);
        byte[] card0015 = bench.obu.file(0, "1001", 0x15);
        // The card's file 0x15 under 1001 holds the plate at bytes 28 to 39, and byte 41 is 0.
        assertArrayEquals(plate, Arrays.copyOfRange(card0015, 28, 40));
        assertEquals(0, card0015[41]);
        // The OBU's DF01 file 0x01 starts with the plate, and byte 26 of its 3F00 file 0x01
        // becomes 1.
        assertArrayEquals(plate, Arrays.copyOf(bench.obu.file(1, "DF01", 0x01), 12));
        assertEquals(1, bench.obu.file(1, "3F00", 0x01)[26]);
    }
}
