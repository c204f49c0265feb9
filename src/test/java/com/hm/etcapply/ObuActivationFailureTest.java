/*
 * Runs failing platform_type "2" OBU activations one after another on one bench, so each starts
 * from the state the last one left. It checks the states each run reports.
 */
package com.hm.etcapply;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObuActivationFailureTest {

    @Test
    public void failingStepsReportTheirOwnCodes() throws Exception {
        ObuTestBench bench = new ObuTestBench();

        Map<String, Object> noAppId = Host.obuActivation(ObuTestBench.ADDRESS, "0");
        noAppId.remove("AppId");
        // Without AppId the run passes 304 and fails binding with 550.
        assertEquals(List.of("200", "300", "304", "550"), bench.host.activateObu(noAppId));
        assertEquals("OBU卡片绑定失败", bench.host.lastMessage());

        // an address that the scan did not find, after a connect to one that it did
        assertEquals(List.of("200", "250"), bench.host.activateObu(Host.obuActivation("99:99:99:99:99:99", "0")));

        // With "1" the run adds 301 and here stops at 354.
        assertEquals(List.of("200", "300", "301", "304", "354"),
                bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "1")));

        // A 503 from the server fails binding just as a missing AppId does; failWith(0) sets the
        // server back before the file removals.
        bench.server.failWith(503);
        assertEquals(List.of("200", "300", "304", "550"), bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "0")));
        assertEquals("OBU卡片绑定失败", bench.host.lastMessage());
        bench.server.failWith(0);

        // reads that fail after reads that succeeded
        bench.obu.remove(0, "1001", 0x15);
        assertEquals(List.of("200", "300", "304", "354"), bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "0")));
        bench.obu.remove(1, "3F00", 0x01);
        // Removals add up: with the OBU's 3F00 file 0x01 also gone, the run stops at 350, right
        // after 300.
        assertEquals(List.of("200", "300", "350"), bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "0")));
    }
}
