// Stand-in for the vendor card SDK's device recognition (platform_type "1"), by name alone:
// a front-mounted OBU advertises a name starting "QZ", an after-market one a name starting "ETC".
package com.xinlian.cardsdk;

import android.bluetooth.BluetoothDevice;

public class BluetoothUtil {
    public static boolean isFrontBlueTooth(BluetoothDevice device) {
        return device.getName() != null && device.getName().startsWith("QZ");
    }

    public static boolean isBlueTooth(BluetoothDevice device) {
        return device.getName() != null && device.getName().startsWith("ETC");
    }
}
