/*
 * Small Bluetooth LE helpers that build full UUIDs from 16-bit numbers, log at debug level, and
 * turn GATT service types and bit masks into readable text.
 */
package com.pridavex.obusdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class BLEUtils {

	/**
	 * A 16-bit assigned number in the Bluetooth base UUID, e.g. 0xFEE7 gives
	 * 0000fee7-0000-1000-8000-00805f9b34fb.
	 */
	public static UUID toUUID(int shortUuid) {
		// %08x pads the number to eight hex digits for the first group.
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	public static void MyLog(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static String getServiceType(int type) {
		// Any value other than primary is reported as secondary.
		return type == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "SERVICE_TYPE_PRIMARY" : "SERVICE_TYPE_SECONDARY";
	}

	public static String getCharPermission(int permission) {
		return flags(permission, new int[]{BluetoothGattCharacteristic.PERMISSION_READ,
				BluetoothGattCharacteristic.PERMISSION_WRITE}, "READ", "WRITE");
	}

	public static String getCharPropertie(int property) {
		return flags(property, new int[]{BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE},
				"READ", "WRITE", "WRITE_NO_RESPONSE", "NOTIFY", "INDICATE");
	}

	public static String getDescPermission(int permission) {
		return flags(permission, new int[]{BluetoothGattDescriptor.PERMISSION_READ,
				BluetoothGattDescriptor.PERMISSION_WRITE}, "READ", "WRITE");
	}

	/**
	 * Tests each mask against value and joins the names of the set bits with "|", in mask order;
	 * names[i] belongs to masks[i]. For example, property 0x1A = READ 0x02 | WRITE 0x08 | NOTIFY
	 * 0x10 gives "READ|WRITE|NOTIFY". Bits with no mask are ignored, and 0 gives "".
	 */
	private static String flags(int value, int[] masks, String... names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < masks.length; i++) {
			if ((value & masks[i]) != 0) {
				sb.append(sb.length() == 0 ? "" : "|").append(names[i]);
			}
		}
		return sb.toString();
	}
}
