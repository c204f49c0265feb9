/*
 * Checks the scan started by init_ble. It covers which advertising devices are reported as
 * getConnectedDevices messages and in the list call, how a new init_ble or cancelDiscovery changes
 * that, and that destroying the activity stops the scan.
 */
package com.hm.etcapply;

import static com.hm.etcapply.Host.BLUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * The form of one found device: its name, and its address under "uuid".
     */
    private static Map<String, String> found(BluetoothDevice device) {
        return Map.of("name", device.getName(), "uuid", device.getAddress());
    }

    @Test
    public void recognisedDevicesAreSentOnceEach() throws Exception {
        Host host = new Host(null);
        host.ready();
        // The QZ, ETC and XZ names are the ones the app reports here.
        BluetoothDevice front = host.nearby("QZ-100", "00:00:00:00:00:01");
        BluetoothDevice afterMarket = host.nearby("ETC-200", "00:00:00:00:00:02");
        BluetoothDevice obu = host.nearby("XZ-300", "00:00:00:00:00:03");

        host.call(BLUE, "init_ble", null);
        // Headphones and a nameless device are not reported. front and obu, advertised twice, are
        // sent once each, in first-seen order.
        for (BluetoothDevice device : new BluetoothDevice[]{front, host.nearby("Headphones", "00:00:00:00:00:04"),
                afterMarket, host.nearby(null, "00:00:00:00:00:05"), obu, front, obu}) {
            host.advertise(device);
        }

        assertEquals(List.of(found(front), found(afterMarket), found(obu)), host.received("getConnectedDevices"));
    }

    @Test
    public void listHoldsTheDevicesFoundSinceTheLastInit() throws Exception {
        Host host = new Host(null);
        host.ready();
        BluetoothDevice first = host.nearby("XZ-1", "00:00:00:00:00:11");
        BluetoothDevice second = host.nearby("XZ-2", "00:00:00:00:00:12");

        host.call(BLUE, "init_ble", null);
        host.advertise(first);
        assertEquals(List.of(found(first)), host.call(BLUE, "getConnectedDevices", null));

        // A new init_ble empties the list, so only the second device remains.
        host.call(BLUE, "init_ble", null);
        host.advertise(second);
        assertEquals(List.of(found(second)), host.call(BLUE, "getConnectedDevices", null));
    }

    @Test
    public void noDeviceIsAddedAfterCancelDiscovery() throws Exception {
        Host host = new Host(null);
        host.ready();

        host.call(BLUE, "init_ble", null);
        // After cancelDiscovery, an advertisement is neither listed nor sent.
        host.call(BLUE, "cancelDiscovery", null);
        host.advertise(host.nearby("XZ-1", "00:00:00:00:00:21"));

        assertEquals(List.of(), host.call(BLUE, "getConnectedDevices", null));
        assertEquals(List.of(), host.received("getConnectedDevices"));
    }

    @Test
    public void theScanStopsWhenTheActivityIsDestroyed() throws Exception {
        Host host = new Host(null);
        host.ready();
        host.call(BLUE, "init_ble", null);

        host.activityController.pause().stop().destroy();

        // Destroying the activity leaves no LE scan callback registered with the adapter.
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
    }
}
