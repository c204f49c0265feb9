package com.hm.etcapply;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pridavex.obusdk.BluetoothLeService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part and the Dart side, for the start and the tests, inside a Robolectric run:
 * launches the app from its manifest, binds BluetoothLeService as the system would, carries nearby
 * devices' advertisements to the app's scan, calls the app's channels as Dart does and keeps (and
 * prints, given a stream) every call that the app makes back.
 */
public class Host {
    public static final String BLUE = "FlutterBlueToolPlugin/methods";
    public static final String ETC = "com.hm.etc_method_channel";
    public static final String NOT_IMPLEMENTED = "notImplemented";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    public final BluetoothLeService obuService = Robolectric.setupService(BluetoothLeService.class);
    public final ActivityController<? extends Activity> activityController;
    public final Activity activity;
    /** Every call of the app to the Dart side, in order. */
    public final List<MethodCall> received = new CopyOnWriteArrayList<>();
    private final DartExecutor dart;
    private final PrintStream out;

    public Host(PrintStream out) throws ClassNotFoundException {
        this.out = out;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), obuService.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activityController = Robolectric.buildActivity(launcher, launch).setup();
        activity = activityController.get();
        dart = ((FlutterActivity) activity).getFlutterEngine().getDartExecutor();
        dart.setDartReceiver((channel, call) -> {
            received.add(call);
            print("app -> dart  " + channel + "  " + call.method + " " + call.arguments);
        });
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** Calls the channel as Dart does; the answer given to result: NOT_IMPLEMENTED, or null for none. */
    public Object call(String channel, String method, Object arguments) {
        print("dart -> app  " + channel + "  " + method + " " + arguments);
        Object[] answer = {null};
        dart.callPlatform(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                print("  answered " + result);
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
                print("  answered " + NOT_IMPLEMENTED);
            }
        });
        return answer[0];
    }

    /** Location and storage permissions granted and Bluetooth on. */
    public void ready() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(adapter).setEnabled(true);
    }

    public BluetoothDevice nearby(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** One advertisement of the device, heard by every scan running. */
    public void advertise(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Runs the main looper until done holds, for at most 30 s. */
    public void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The arguments of each received call of that method, in order. */
    public List<Map<?, ?>> received(String method) {
        List<Map<?, ?>> calls = new ArrayList<>();
        for (MethodCall call : received) {
            if (call.method.equals(method)) {
                calls.add((Map<?, ?>) call.arguments);
            }
        }
        return calls;
    }

    /** The connect_state states received so far, as text. */
    public List<String> states() {
        List<String> states = new ArrayList<>();
        for (Map<?, ?> state : received("connect_state")) {
            states.add(String.valueOf(state.get("state")));
        }
        return states;
    }

    /** The msg of the last connect_state received. */
    public String lastMessage() {
        List<Map<?, ?>> states = received("connect_state");
        return (String) states.get(states.size() - 1).get("msg");
    }

    /** Sends ble_connect for platform_type "2" and waits for its 500 or its failure code. */
    public List<String> activateObu(Map<String, Object> arguments) throws InterruptedException {
        int before = states().size();
        call(BLUE, "ble_connect", arguments);
        await(() -> {
            List<String> states = states();
            int last = states.size() > before ? Integer.parseInt(states.get(states.size() - 1)) : 0;
            return last == 500 || last % 100 >= 50;
        });
        List<String> states = states();
        return states.subList(before, states.size());
    }

    /** The arguments of ble_connect for platform_type "2": first activation with isSecond "0", second with "1". */
    public static Map<String, Object> obuActivation(String uuid, String isSecond) {
        return args("platform_type", "2", "is_second", isSecond, "uuid", uuid, "AppId", "app-1", "OpenId", "open-1",
                "vehiclePlate", "藏A12345", "vehiclePlateColor", 0, "bussType", "1",
                "obuOrderNo", "OBU-ORDER-1", "cardOrderNo", "CARD-ORDER-1");
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
