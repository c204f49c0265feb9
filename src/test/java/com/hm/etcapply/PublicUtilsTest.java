/*
 * Checks that stringToGbk decodes hex pairs as GBK text.
 */
package com.hm.etcapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PublicUtilsTest {

    @Test
    public void hexPairsDecodeAsGbk() throws Exception {
        assertEquals("藏A12345", PublicUtils.stringToGbk("B2D8413132333435"));
        // A trailing odd digit is dropped, and a non-hex pair throws NumberFormatException.
        assertEquals("AB", PublicUtils.stringToGbk("41423"));
        assertEquals("", PublicUtils.stringToGbk(""));
        assertThrows(NumberFormatException.class, () -> PublicUtils.stringToGbk("4G"));
    }
}
