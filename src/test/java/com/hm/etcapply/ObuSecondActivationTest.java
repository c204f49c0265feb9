package com.hm.etcapply;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObuSecondActivationTest {

    @Test
    public void secondActivationFindsTheOrderByThePlateOnTheCard() throws Exception {
        ObuTestBench bench = new ObuTestBench();
        bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "0"));

        List<String> states = bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "1"));

        assertEquals(List.of("200", "300", "301", "304", "402", "500"), states);
    }
}
