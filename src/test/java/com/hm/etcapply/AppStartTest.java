/*
 * Checks that launching from the manifest creates MyApplication and MainActivity, logs the install
 * line first, and leaves both call channels answering.
 */
package com.hm.etcapply;

import static com.hm.etcapply.Host.BLUE;
import static com.hm.etcapply.Host.ETC;
import static com.hm.etcapply.Host.NOT_IMPLEMENTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifestWithBothChannels() throws Exception {
        Host host = new Host(null);

        assertTrue(host.app instanceof MyApplication);
        assertTrue(host.activity instanceof MainActivity);
        assertEquals("install com.hm.etcapply.MyApplication", ShadowLog.getLogsForTag("SecNeoHelper").get(0).msg);
        // Before any scan, BLUE's device list is empty.
        assertEquals(List.of(), host.call(BLUE, "getConnectedDevices", null));
        // An unknown method on ETC answers with Host.NOT_IMPLEMENTED instead of throwing.
        assertEquals(NOT_IMPLEMENTED, host.call(ETC, "no_such_method", null));
    }
}
