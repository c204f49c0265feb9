/*
 * Checks that disconnectBle both disconnects and closes the GATT link that a successful first
 * activation opened.
 */
package com.hm.etcapply;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class ObuDisconnectTest {

    @Test
    public void disconnectBleDisconnectsAndClosesTheLink() throws Exception {
        ObuTestBench bench = new ObuTestBench();
        bench.host.activateObu(Host.obuActivation(ObuTestBench.ADDRESS, "0"));
        // The first GATT that the device recorded, opened during activation.
        ShadowBluetoothGatt link = shadowOf(shadowOf(bench.obu.device).getBluetoothGatts().get(0));
        assertTrue(link.isConnected());

        PridaVexConnect.getInstance(bench.host.app, null).disconnectBle();

        // Waits until the shadow reports the link closed before checking.
        bench.host.await(link::isClosed);
        assertTrue(link.isClosed());
        assertFalse(link.isConnected());
    }
}
