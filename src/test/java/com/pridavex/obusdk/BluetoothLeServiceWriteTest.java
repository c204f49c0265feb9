/*
 * Checks BluetoothLeService.write when the OBU stops answering. A second write during the first
 * one's wait is refused at once with -2, and the first ends with -5.
 */
package com.pridavex.obusdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ObuDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceWriteTest {

    @Test
    public void busyWhileAPacketIsInFlightAndEmptyWithoutAnAnswer() throws Exception {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ObuDevice obu = new ObuDevice(adapter, "XZ-1", "00:11:22:33:44:55", "0123456789ABCDEF", "0000000000001234");
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        service.initialize();
        assertEquals(0, service.connectDevice("00:11:22:33:44:55").getServiceCode());
        // While powered, a SELECT of 3F00 on channel 1 answers with status word 9000.
        assertEquals("9000", service.write(new Packet(1, "00A40000023F00")).getServiceInfo());
        obu.powerOff();

        ServiceStatus[] first = {null};
        Thread waiting = new Thread(() -> first[0] = service.write(new Packet(1, "0084000004")));
        waiting.start();
        // Spins until the first writer sits in a timed wait, so its packet is in flight when the
        // second write starts.
        while (waiting.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        ServiceStatus second = service.write(new Packet(1, "0084000004"));
        waiting.join();

        assertEquals(-2, second.getServiceCode());
        assertEquals("bluetooth is busy", second.getMessage());
        // The first write returns only after its timed wait ends without a reply.
        assertEquals(-5, first[0].getServiceCode());
    }
}
