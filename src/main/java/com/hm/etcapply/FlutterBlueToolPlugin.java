/*
 * Bridges the Dart MethodChannel "FlutterBlueToolPlugin/methods" to Android Bluetooth LE scanning
 * and to OBU connection and activation flows. The channel and adapter are built in setup when an
 * activity attaches, and dropped in tearDown when it detaches. Dart starts a scan with init_ble.
 * Each new matching device is kept in mDeviceList, mirrored as a name/uuid map in mDeviceMapList,
 * and pushed back as getConnectedDevices. A later ble_connect stops the scan, finds the device by
 * address and hands it to either the EgaosuUtils chain or PridaVexConnect. Apart from the
 * getConnectedDevices reply, results return as ble_state and connect_state calls.
 */
package com.hm.etcapply;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.egaosu.h5activeaar.utils.EgaosuUtils;
import com.egaosu.h5activeaar.utils.ListUtil;
import com.egaosu.h5activeaar.utils.StringUtils;
import com.xinlian.cardsdk.BluetoothUtil;
import com.xinlian.cardsdk.OnActiveCheckListener;
import com.xinlian.cardsdk.OnActiveSuccessListener;
import com.xinlian.cardsdk.OnConnectDeviceListener;
import com.xinlian.cardsdk.OnReadCardInfoListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterBlueToolPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {
    private static final String NAMESPACE = "FlutterBlueToolPlugin";

    private static final String TAG = "FlutterBlueToolPlugin";

    private static final int REQUEST_FINE_LOCATION_PERMISSIONS = 1452;
    //定位权限
    private static final int ACCESS_LOCATION = 0X7D1;

    private FlutterPluginBinding pluginBinding;
    private ActivityPluginBinding activityBinding;
    private Application application;
    private Context context;
    private Activity activity;
    private MethodChannel channel;

    /**
     * Method names shared with Dart. Because they are final and have constant initialisers, they
     * can serve as switch labels in onMethodCall. getConnectedDevices is used both as an incoming
     * request and as the outgoing per-device push.
     */
    private final String getBleState = "get_ble_state";
    private final String init_ble = "init_ble";
    private final String ble_state = "ble_state";
    private final String canceldiscovery = "cancelDiscovery";
    private final String connect = "ble_connect";
    private final String getConnectedDevices = "getConnectedDevices";
    private final String connectState = "connect_state";
    private final String disconnect = "disconnect";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Device picked by the last connect. It stays null when the given address was not found, and
     * disconnect uses its name.
     */
    private BluetoothDevice mBluetoothDevice;

    /**
     * Parallel lists: mDeviceList keeps the BluetoothDevice objects for address lookup, and
     * mDeviceMapList keeps the matching name/uuid maps that are returned to Dart.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private List<Map> mDeviceMapList = new ArrayList<>();

    private final String methods = "/methods";
    /**
     * Set to the OBU serial number once the EgaosuUtils connection reports it. The activation
     * calls later read it back from this field.
     */
    private String obuSn = "";
    private String cardNo = "";
    /**
     * Guards only the body of setup.
     */
    private Object initializationLock = new Object();

    public FlutterBlueToolPlugin() {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        pluginBinding = binding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        pluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Dereferences pluginBinding, so onAttachedToEngine must already have run; the application
        // context is cast to Application.
        activityBinding = binding;
        setup(
                pluginBinding.getBinaryMessenger(),
                (Application) pluginBinding.getApplicationContext(),
                activityBinding.getActivity(),
                activityBinding
        );
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change fully tears down and rebuilds the channel and adapter, and stops
        // any scan. The device lists are not cleared, so they survive the change.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        tearDown();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning false leaves the permission result unhandled by this plugin.
        return false;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // EgaosuUtils is given the current activity before every call, so it sees the activity
        // from the latest attach.
        EgaosuUtils.getInstance().initContext(activity);
        Log.d(TAG, "onMethodCall: " + call.method);
        switch (call.method) {
            case getBleState:// 判断蓝牙是否可用
                checkBleState();
                break;
            case init_ble:
                initBle();
                break;
            case connect:
                bleConnect((Map) call.arguments);
                break;
            case canceldiscovery:
                cancelDiscovery();
                break;
            case getConnectedDevices:
                // Returns the accumulated name/uuid maps from the current scan session. The list
                // is emptied only by init_ble.
                result.success(mDeviceMapList);
                break;
            case disconnect:
                // Disconnects by device name. Nothing happens if no connect has picked a device.
                if (mBluetoothDevice != null) {
                    EgaosuUtils.getInstance().disconnectBle(mBluetoothDevice.getName());
                }
                break;
        }
    }

    /**
     * Creates a new channel on each attach and registers this instance as its handler.
     * BluetoothManager.getAdapter returns null on hardware without Bluetooth; checkBleDevice
     * treats a null adapter as Bluetooth being unavailable.
     */
    private void setup(final BinaryMessenger messenger, final Application application, final Activity activity, final ActivityPluginBinding activityBinding) {
        synchronized (initializationLock) {
            Log.d(TAG, "setup: ");
            this.activity = activity;
            Log.d(TAG, "setup: " + application);
            this.application = application;
            this.context = application;
            this.channel = new MethodChannel(messenger, NAMESPACE + methods);
            this.channel.setMethodCallHandler(this);

            mBluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            activityBinding.addRequestPermissionsResultListener(this);
        }
    }

    private void tearDown() {
        Log.d(TAG, "tearDown: ");
        // The scan reports to the channel, so it stops while the adapter is still at hand.
        cancelDiscovery();
        context = null;
        activityBinding.removeRequestPermissionsResultListener(this);
        activityBinding = null;
        // The handler is cleared before the channel is dropped, so later Dart calls no longer
        // reach this instance.
        channel.setMethodCallHandler(null);
        channel = null;
        mBluetoothAdapter = null;
        mBluetoothManager = null;
        application = null;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: permission missing gives
     * 15, Bluetooth off or absent gives 8, location services off gives 16, and all passing gives
     * 9. For example, with permissions granted but Bluetooth disabled, state 8 is sent with the
     * enable prompt and location is never checked.
     */
    private void checkBleState() {
        if (!getLocationPermission()) {
            configBleState(15);
            return;
        }
        if (!checkBleDevice()) {
            configBleState(8);
            return;
        }

        if (!isLocationOpen(context)) {
            configBleState(16);
            try {
                Intent gpsIntent = new Intent();
                // State 16 is already sent if this launch throws.
                gpsIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(gpsIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        configBleState(9);
    }

    /**
     * Every init_ble starts from empty lists, so devices found by an earlier scan are reported to
     * Dart again.
     */
    private void initBle() {
        // Both lists are cleared together so mDeviceMapList keeps mirroring mDeviceList.
        mDeviceList.clear();
        mDeviceMapList.clear();
        beginDiscovery();
    }

    private void bleConnect(Map map) {
        // Stopping the scan first means mDeviceList stops growing before the device lookup runs.
        cancelDiscovery();
        Log.d(TAG, "bleConnect: " + map);
        String platformType = (String) map.get("platform_type");
        // "1" is the EgaosuUtils path and "2" is PridaVexConnect. Other values get no response.
        // A missing platform_type throws in the string switch.
        switch (platformType) {
            case "1":
                eGaoSuConnect(map);
                break;
            case "2":
                pridaVexConnect(map);
        }
    }

    /**
     * Runs the EgaosuUtils chain: connect, read the serial number, authenticate and read the card,
     * upload the order, then activate. Progress states are 11, 12 and 13. Success is 6. Upload and
     * activation failures are 7, connect or card-read failures are 1, and missing parameters give
     * 10.
     */
    private void eGaoSuConnect(Map arg) {
        String uuid = (String) arg.get("uuid");
        String baseUrl = (String) arg.get("baseUrl");
        String plateNo = (String) arg.get("plateNo");
        String orderId = (String) arg.get("orderId");
        String plateColor = (String) arg.get("plateColor");
        String mobile = (String) arg.get("mobile");
        String request_id = (String) arg.get("request_id");
        String sactive = (String)arg.get("sactive");
        // Only these six values are required. request_id and sactive may be null; a null sactive
        // selects the pre-activation branch because "1".equals(null) is false.
        if (uuid == null || baseUrl == null || plateColor == null || plateNo == null || orderId == null || mobile == null) {
            Log.d(TAG, "bleConnect:是大叔大叔大叔打 ");
            configConnectState(10, "参数错误");
        } else {
            // Points EgaosuUtils at the server URL passed from Dart before any of its network
            // steps run.
            EgaosuUtils.getInstance().setServerUrl(baseUrl);
            // "uuid" holds the device address. If nothing matches, mBluetoothDevice is null.
            mBluetoothDevice = null;
            for (int i = 0; i < mDeviceList.size(); i++) {
                BluetoothDevice device = mDeviceList.get(i);
                if (device.getAddress().equals(uuid)) {
                    mBluetoothDevice = device;
                    break;
                }
            }
            Log.d(TAG, "bleConnect: " + mBluetoothDevice);
            // State 11 is sent before the lookup result is used, even when no device matched.
            configConnectState(11, "连接设备...");
            EgaosuUtils.getInstance().connectBluetooth(mBluetoothDevice, new OnConnectDeviceListener() {
                @Override
                public void onReadSnSuccess(String serialNumber) {
                    //连接设备成功后回调
                    Log.d(TAG, "onReadSnSuccess: OBU镭雕号" + serialNumber);
                    obuSn = serialNumber;
                    configConnectState(12, "获取设备信息...");
                    //设备认证及读卡信息获取
                    EgaosuUtils.getInstance().deviceAuthAndReadCard(new OnReadCardInfoListener() {
                        @Override
                        public void a(String cardNumber) {
                            Log.d(TAG, "onReadSnSuccess: CardInfo" + cardNumber);
                            cardNo = cardNumber;
                            //调用上传订单接口
                            EgaosuUtils.getInstance().uploadCache(orderId, new OnActiveCheckListener() {
                                @Override
                                public void a(int code, String msg) {
                                    // 0 means the upload succeeded. Any other code forwards msg with
                                    // state 7.
                                    if (code == 0) {
                                        //判断是否二次激活
                                        if("1".equals(sactive)){
                                            // Second activation uses request_id with the stored
                                            // obuSn and sends no state 13 before it.
                                            EgaosuUtils.getInstance().obuSecondActive(request_id, obuSn, new OnActiveSuccessListener() {
                                                @Override
                                                public void a() {
                                                    configConnectState(6, "激活成功");
                                                }

                                                @Override
                                                public void onFail(String msg) {
                                                    configConnectState(7, msg);
                                                }
                                            });
                                        }else {
                                            // State 13 is sent only on the pre-activation branch.
                                            configConnectState(13, "写入数据...");
                                            //调用预激活接口
                                            EgaosuUtils.getInstance().obuPreActive(orderId, plateNo, obuSn, new OnActiveSuccessListener() {
                                                @Override
                                                public void a() {
                                                    configConnectState(6, "激活成功");
                                                }

                                                @Override
                                                public void onFail(String msg) {
                                                    configConnectState(7, msg);
                                                }
                                            });
                                        }
                                    } else {
                                        configConnectState(7, msg);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(String msg) {
                            // A card-read failure reuses state 1, the same code as a connect
                            // failure, so Dart can tell the two apart only by msg.
                            configConnectState(1, msg);
                        }
                    });
                }

                @Override
                public void onFail(String msg) {
                    Log.d(TAG, "onFail: " + msg);
                    configConnectState(1, msg);
                }
            });
        }
    }

    /**
     * Reads only "uuid" here and does no parameter check. A missing or unknown address passes a
     * null device on, and the whole arg map is forwarded to PridaVexConnect.
     */
    private void pridaVexConnect(Map arg) {
        Log.d(TAG, "pridaVexConnect: " + arg);
        String uuid = (String) arg.get("uuid");
        mBluetoothDevice = null;
        for (int i = 0; i < mDeviceList.size(); i++) {
            BluetoothDevice device = mDeviceList.get(i);
            if (device.getAddress().equals(uuid)) {
                mBluetoothDevice = device;
                break;
            }
        }
        Log.d(TAG, "bleConnect: " + mBluetoothDevice);
        // PridaVexConnect gets the channel and reports its own states.
        PridaVexConnect.getInstance(context, channel).connectBle(mBluetoothDevice, arg);
    }

    /**
     * The state is sent as a String, unlike the int sent by BleToolConfig. invokeMethod runs on
     * the calling thread here rather than being posted to the main looper.
     */
    void configConnectState(int state, String msg) {
        Log.d(TAG, "configConnectState: msg" + msg);
        Map parms = new HashMap();
        parms.put("state", String.valueOf(state));
        parms.put("msg", msg);
        Log.d(TAG, "configConnectState: " + parms);
        channel.invokeMethod(connectState, parms);
    }

    /**
     * Values come from checkBleState: 8, 9, 15 or 16.
     */
    void configBleState(int state) {
        Map parms = new HashMap();
        // For example, state 16 is sent as {"state": "16"}.
        parms.put("state", String.valueOf(state));
        channel.invokeMethod(ble_state, parms);
    }

    /**
     * The scan reuses the single mLeScanCallback instance, which lets stopLeScan in
     * cancelDiscovery match and stop it.
     */
    private void beginDiscovery() {
        // 开始扫描
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private void cancelDiscovery() {
        // 停止扫描
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public boolean getLocationPermission() {
        // Runtime permissions came with API 23 (M). Anything lower returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the
            // sum is 0 only when all three are granted. For example, one denied permission gives
            // -1, and then all three are requested again and false is returned.
            int hasPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) + activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) + activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission != 0) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_LOCATION);
                return false;
            }
        }
        return true;
    }

    /**
     * Devices with an empty name are dropped. A named device is kept when either BluetoothUtil
     * check accepts it or its name starts with "XZ"; all three branches record it the same way.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if (!StringUtils.isEmpty(bluetoothDevice.getName())) {
                if (BluetoothUtil.isFrontBlueTooth(bluetoothDevice)) {
                    configDeviceList(bluetoothDevice);
                } else if (BluetoothUtil.isBlueTooth(bluetoothDevice)) {
                    configDeviceList(bluetoothDevice);
                } else if (bluetoothDevice.getName().startsWith("XZ")) {
                    configDeviceList(bluetoothDevice);
                }
            }
        }

        private void configDeviceList(BluetoothDevice device) {
            // BluetoothDevice.equals compares addresses, so a device reported many times during
            // one scan is added and pushed only once.
            if (ListUtil.isEmpty(mDeviceList) || !mDeviceList.contains(device)) {
                Log.d(TAG, "查到到设备:        " + device.getName() + "     " + device.getAddress());
                mDeviceList.add(device);
                Map parms = new HashMap();

                parms.put("name", device.getName());
                // The "uuid" key carries the MAC address, and eGaoSuConnect and pridaVexConnect
                // match it against getAddress.
                parms.put("uuid", device.getAddress());
                mDeviceMapList.add(parms);
                // Each new device is pushed to Dart immediately as well as kept in mDeviceMapList.
                channel.invokeMethod(getConnectedDevices, parms);
                Log.d(TAG, "设备数组名字: " + mDeviceMapList);
            }
        }
    };

    /**
     * A null or disabled adapter opens the system enable prompt and returns false. The prompt's
     * result is not observed, so Dart has to call get_ble_state again.
     */
    private boolean checkBleDevice() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableBtIntent);
            return false;
        }
        return true;
    }

    /**
     * 判断定位是否开启，GPS或者网络定位开启一个就认为是开启的
     */
    public static boolean isLocationOpen(final Context context) {
        // Called with the application context stored in setup.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }
}
