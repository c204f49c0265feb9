// Stand-in for the vendor OBU SDK of platform_type "1", which drives an OBU and the vendor's server
// and is not here. It keeps the connected device, the server URL and the uploaded orders, and
// answers from them: the OBU serial number is the device's address without colons, the card number
// "5401" followed by it. Every answer comes through the listener, on the calling thread.
package com.egaosu.h5activeaar.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.xinlian.cardsdk.OnActiveCheckListener;
import com.xinlian.cardsdk.OnActiveSuccessListener;
import com.xinlian.cardsdk.OnConnectDeviceListener;
import com.xinlian.cardsdk.OnReadCardInfoListener;

import java.util.HashMap;
import java.util.Map;

public class EgaosuUtils {
    private static EgaosuUtils instance;

    private Context context;
    private String serverUrl;
    private BluetoothDevice connected;
    /** order id -> serial number of the OBU it was uploaded for */
    private final Map<String, String> uploadedOrders = new HashMap<>();

    public static synchronized EgaosuUtils getInstance() {
        if (instance == null) {
            instance = new EgaosuUtils();
        }
        return instance;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    private static String serialNumber(BluetoothDevice device) {
        return device.getAddress().replace(":", "");
    }

    public void connectBluetooth(BluetoothDevice device, OnConnectDeviceListener listener) {
        if (device == null) {
            listener.onFail("未找到设备");
            return;
        }
        connected = device;
        listener.onReadSnSuccess(serialNumber(device));
    }

    public void deviceAuthAndReadCard(OnReadCardInfoListener listener) {
        if (connected == null) {
            listener.onFail("设备未连接");
            return;
        }
        listener.a("5401" + serialNumber(connected));
    }

    public void uploadCache(String orderId, OnActiveCheckListener listener) {
        if (StringUtils.isEmpty(serverUrl)) {
            listener.a(1, "服务器地址为空");
        } else if (StringUtils.isEmpty(orderId)) {
            listener.a(2, "订单号为空");
        } else if (connected == null) {
            listener.a(3, "设备未连接");
        } else {
            uploadedOrders.put(orderId, serialNumber(connected));
            listener.a(0, "上传成功");
        }
    }

    public void obuPreActive(String orderId, String plateNo, String obuSn, OnActiveSuccessListener listener) {
        if (connected == null || !serialNumber(connected).equals(obuSn)) {
            listener.onFail("OBU未连接");
        } else if (!obuSn.equals(uploadedOrders.get(orderId))) {
            listener.onFail("订单未上传");
        } else if (StringUtils.isEmpty(plateNo)) {
            listener.onFail("车牌号为空");
        } else {
            listener.a();
        }
    }

    public void obuSecondActive(String requestId, String obuSn, OnActiveSuccessListener listener) {
        if (connected == null || !serialNumber(connected).equals(obuSn)) {
            listener.onFail("OBU未连接");
        } else if (StringUtils.isEmpty(requestId)) {
            listener.onFail("请求号为空");
        } else {
            listener.a();
        }
    }

    /** Ends the link to the connected device of that name. */
    public void disconnectBle(String name) {
        if (connected != null && connected.getName().equals(name)) {
            connected = null;
        }
    }
}
