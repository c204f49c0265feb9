/*
 * Checks how get_ble_state reports the phone's readiness through ble_state messages. Each call
 * reports exactly one state, the first check that fails, and starts the matching system screen;
 * state 9 means every check passed.
 */
package com.hm.etcapply;

import static com.hm.etcapply.Host.BLUE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BleStateTest {

    /**
     * Returns the state of the newest ble_state message; throws IndexOutOfBoundsException when
     * none has arrived.
     */
    private static String lastState(Host host) {
        List<Map<?, ?>> states = host.received("ble_state");
        return (String) states.get(states.size() - 1).get("state");
    }

    @Test
    public void readyPhoneReportsNine() throws Exception {
        Host host = new Host(null);
        host.ready();

        host.call(BLUE, "get_ble_state", null);

        assertEquals(1, host.received("ble_state").size());
        assertEquals("9", lastState(host));
        // A ready phone starts no screen.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void onlyTheFirstFailingCheckIsReported() throws Exception {
        Host host = new Host(null);
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are off and host.ready() has not run, yet only the permission
        // failure, state 15, is reported.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowActivity activity = shadowOf(host.activity);

        host.call(BLUE, "get_ble_state", null);
        assertEquals("15", lastState(host));
        // The request asks for fine and coarse location and external storage under request code
        // 0x7D1. Robolectric records it as a started REQUEST_PERMISSIONS activity, and nothing
        // else is started.
        assertEquals(0x7D1, activity.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, activity.getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", activity.getNextStartedActivity().getAction());
        assertNull(activity.getNextStartedActivity());

        host.ready();
        // Once ready, Bluetooth off is reported as 8 with an enable request, ahead of the still
        // disabled location.
        shadowOf(host.adapter).setEnabled(false);
        host.call(BLUE, "get_ble_state", null);
        assertEquals("8", lastState(host));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, activity.getNextStartedActivity().getAction());
        assertNull(activity.getNextStartedActivity());

        shadowOf(host.adapter).setEnabled(true);
        host.call(BLUE, "get_ble_state", null);
        // With Bluetooth on, the location check fails last as 16 and opens the location settings.
        // Three calls gave three messages.
        assertEquals("16", lastState(host));
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", activity.getNextStartedActivity().getAction());
        assertEquals(3, host.received("ble_state").size());
    }
}
