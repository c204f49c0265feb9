/*
 * Checks that a second activation, run after a first one has written the card, succeeds with 301
 * and 402 in place of the first run's write states. It also holds after the activity is destroyed
 * and a new Host starts in the same process.
 */
package com.hm.etcapply;

import static com.hm.etcapply.Host.BLUE;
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

        // the user leaves the app and opens it again, in the same process
        bench.host.activityController.pause().stop().destroy();
        Host reopened = new Host(null);
        // The new Host has to start scanning and see the OBU advertise again before activating.
        reopened.call(BLUE, "init_ble", null);
        reopened.advertise(bench.obu.device);
        assertEquals(List.of("200", "300", "301", "304", "402", "500"),
                reopened.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "1")));
    }
}
