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

        assertEquals(List.of("200", "250"), bench.host.activateObu(Host.obuActivation("99:99:99:99:99:99", "0")));

        Map<String, Object> noAppId = Host.obuActivation(ObuTestBench.ADDRESS, "0");
        noAppId.remove("AppId");
        assertEquals(List.of("200", "300", "304", "550"), bench.host.activateObu(noAppId));
        List<Map<?, ?>> states = bench.host.received("connect_state");
        assertEquals("OBU卡片绑定失败", states.get(states.size() - 1).get("msg"));

        assertEquals(List.of("200", "300", "301", "304", "354"),
                bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "1")));
    }
}
