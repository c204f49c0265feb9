package com.pridavex.obusdk;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Entry point of the OBU SDK: binds BluetoothLeService once and sends each command through it.
 * connectDevice and postCommand block: call them from a worker thread.
 */
public class OBUManager {
	private static final String TAG = "OBUManager";
	private static final int BIND_WAIT_SECONDS = 10;
	private static final String NOT_BOUND = "BluetoothLeService is not bound";

	private static OBUManager instance;

	private final CountDownLatch bound = new CountDownLatch(1);
	private volatile BluetoothLeService mService;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof BluetoothLeService.LocalBinder) {
				mService = ((BluetoothLeService.LocalBinder) binder).getService();
				bound.countDown();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private OBUManager(Context context) {
		Context app = context.getApplicationContext();
		app.bindService(new Intent(app, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public static synchronized OBUManager getInstance(Context context) {
		if (instance == null) {
			instance = new OBUManager(context);
		}
		return instance;
	}

	/**
	 * 0 once the OBU is connected and its reply channel subscribed; -1 for no device, -7 when the
	 * service is not bound, -8 while Bluetooth is off, else the service's code.
	 */
	public ServiceStatus connectDevice(BluetoothDevice device) {
		if (device == null) {
			return failure(-1, "device is null");
		}
		try {
			bound.await(BIND_WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		BluetoothLeService service = mService;
		if (service == null) {
			return failure(-7, NOT_BOUND);
		}
		if (!service.initialize()) {
			return failure(-8, "bluetooth is off");
		}
		BLEUtils.MyLog(TAG, "connectDevice " + device.getAddress());
		return service.connectDevice(device.getAddress());
	}

	/**
	 * Sends a hex APDU on channel 0 (card) or 1 (OBU); serviceInfo holds the hex response.
	 */
	public ServiceStatus postCommand(int channel, String hexApdu) {
		BluetoothLeService service = mService;
		if (service == null) {
			return failure(-7, NOT_BOUND);
		}
		return service.write(new Packet(channel, hexApdu));
	}

	private static ServiceStatus failure(int code, String message) {
		ServiceStatus status = new ServiceStatus();
		status.setServiceCode(code);
		status.setMessage(message);
		return status;
	}

	public void disconnectDevice() {
		BluetoothLeService service = mService;
		if (service != null) {
			service.gattDisconnect();
			service.gattClose();
		}
	}
}
