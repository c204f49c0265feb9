// Stand-in for an OBU of platform_type "2" with a card in it, a device that is not here. Robolectric's
// ShadowBluetoothDevice and ShadowBluetoothGatt play the radio: the OBU accepts the GATT connection,
// offers service FEE7 with FEC7 (write) and FEC8 (notify, with its CCCD), reads the DataOrgan frames
// written to FEC7 and runs each APDU on its files: channel 1 the OBU (MF 3F00 with the system info
// file, DF01 with the vehicle file), channel 0 the card (ADF 1001 with file 0015, MF with 0016).
// It answers on FEC8 from its own thread once the app waits for the answer, as a real OBU answers
// after the write has returned. Writes (04D6) need the MAC of IssuingServer over the last challenge.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.pridavex.obusdk.BLEUtils;
import com.pridavex.obusdk.DataOrgan;
import com.pridavex.obusdk.Packet;
import com.pridavex.obusdk.Utils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class ObuDevice {
    public final BluetoothDevice device;

    /** "channel/DF/short file id" -> content */
    private final Map<String, byte[]> files = new HashMap<>();
    private final String[] currentDf = {"3F00", "3F00"};
    private final byte[][] challenge = new byte[2][];
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "obu-radio");
        t.setDaemon(true);
        return t;
    });
    private final DataOrgan received = new DataOrgan();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private volatile boolean poweredOn = true;

    /**
     * serialNumber and cardNumber: 16 hex digits each. Contract type 01, version 10; card type 16,
     * version 40; no plate yet, dates zero until the issuing server writes them.
     */
    public ObuDevice(BluetoothAdapter adapter, String name, String address, String serialNumber, String cardNumber) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        files.put("1/3F00/01", bytes("CEF7B2D854010001" + "01" + "10" + serialNumber, 27));
        files.put("1/DF01/01", new byte[59]);
        files.put("0/1001/15", bytes("CEF7B2D854010001" + "16" + "40" + "5401" + cardNumber, 43));
        files.put("0/3F00/16", new byte[55]);
    }

    private static byte[] bytes(String hex, int size) {
        return Arrays.copyOf(new Packet(0, hex).getData(), size);
    }

    public byte[] file(int channel, String df, int shortFileId) {
        return files.get(channel + "/" + df + "/" + String.format("%02X", shortFileId));
    }

    /** Takes the file away, as on an OBU or card that was never issued: selecting or reading it fails. */
    public void remove(int channel, String df, int shortFileId) {
        files.remove(channel + "/" + df + "/" + String.format("%02X", shortFileId));
    }

    /** A powered-off OBU keeps its link but hears and answers nothing. */
    public void powerOff() {
        poweredOn = false;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BLEUtils.toUUID(0xFEE7), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BLEUtils.toUUID(0xFEC7),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEUtils.toUUID(0xFEC8),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BLEUtils.toUUID(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), notify));
        shadow.notifyConnection(device.getAddress());
    }

    /** Sits between Robolectric's GATT and the app's callback, as the OBU's end of the link. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                later(() -> app.onConnectionStateChange(gatt, status, newState));
            } else {
                app.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = characteristic.getValue();
            if (poweredOn) {
                frame.write(chunk, 0, chunk.length);
                if (received.parse(chunk)) {
                    int channel = frame.toByteArray()[1];
                    frame.reset();
                    String response = run(channel, received.getReturn()[0]);
                    later(() -> answer(gatt, channel, response));
                }
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        /** Runs the task on the radio thread once the calling thread waits for it. */
        private void later(Runnable task) {
            Thread caller = Thread.currentThread();
            radio.execute(() -> {
                long end = System.currentTimeMillis() + 5000;
                while (caller.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
                    LockSupport.parkNanos(100_000);
                }
                task.run();
            });
        }

        private void answer(BluetoothGatt gatt, int channel, String response) {
            DataOrgan reply = new DataOrgan();
            reply.write(new Packet(channel, response));
            for (byte[] chunk = reply.get(); chunk != null; chunk = reply.get()) {
                notify.setValue(chunk);
                app.onCharacteristicChanged(gatt, notify);
            }
        }
    }

    /** Runs one command APDU on the channel's files; the response is hex, status word last. */
    private String run(int channel, String apdu) {
        byte[] a = new Packet(channel, apdu).getData();
        int p1 = a[2] & 0xFF;
        int p2 = a[3] & 0xFF;
        byte[] file = file(channel, currentDf[channel], p1 & 0x1F);
        switch (apdu.substring(0, 4)) {
            case "00A4": // SELECT by file id
                String id = apdu.substring(10, 14);
                if (files.keySet().stream().noneMatch(k -> k.startsWith(channel + "/" + id + "/"))) {
                    return "6A82";
                }
                currentDf[channel] = id;
                return "9000";
            case "00B0": // READ BINARY by short file id
                int length = a[4] & 0xFF;
                if (file == null || (p1 & 0x80) == 0) {
                    return "6A82";
                }
                return p2 + length > file.length ? "6B00" : Utils.bytes2String(Arrays.copyOfRange(file, p2, p2 + length)) + "9000";
            case "0084": // GET CHALLENGE
                challenge[channel] = new byte[4];
                random.nextBytes(challenge[channel]);
                return Utils.bytes2String(challenge[channel]) + "9000";
            case "00B4": // read the vehicle file as the OBU hands it out
                return channel == 1 && currentDf[1].equals("DF01") ? Utils.bytes2String(file(1, "DF01", 0x01)) + "9000" : "6D00";
            case "04D6": // UPDATE BINARY with MAC
                byte[] command = Arrays.copyOf(a, a.length - 4);
                byte[] mac = Arrays.copyOfRange(a, a.length - 4, a.length);
                if (file == null || challenge[channel] == null
                        || !Arrays.equals(mac, IssuingServer.mac(challenge[channel], command))) {
                    return "6988";
                }
                challenge[channel] = null;
                System.arraycopy(command, 5, file, p2, command.length - 5);
                return "9000";
            default:
                return "6D00";
        }
    }
}
