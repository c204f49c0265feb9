/*
 * Runs a bound Android service that owns one Bluetooth LE GATT connection to a device and offers
 * connect, read, write and notification or indication setup on it. write(Packet) hands a packet to
 * dataOrgan and writes the first chunk to UUID_CHAR2. Each later chunk is written from
 * onCharacteristicWrite, and the caller blocks on the shared monitor syn until
 * onCharacteristicChanged parses a full reply or 10 seconds pass. connectDevice likewise blocks on
 * syn until onDescriptorWrite confirms the configuration of every characteristic in charUUID.
 * Read, notify and indicate requests are kept in pending collections that InnerHandler retries
 * every 300 ms until the matching callback confirms them, and link events and read data go out as
 * broadcasts.
 */
package com.pridavex.obusdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Clients get the instance through LocalBinder. All GATT state sits in instance fields shared by
 * caller threads, the GATT callback thread and the main-looper handlers.
 */
public class BluetoothLeService extends Service {

	private static final String TAG = "OBUManager";

	/**
	 * The service UUID_SERVICE must be found for a connection to count as connected. UUID_CHAR2
	 * receives outgoing packet chunks, and UUID_CHAR3 is the characteristic whose notify or
	 * indicate is switched on after discovery.
	 */
	public final static UUID UUID_SERVICE = BLEUtils
			.toUUID(0xFEE7);
	public final static UUID UUID_CHAR2 = BLEUtils
			.toUUID(0xFEC7);
	public final static UUID UUID_CHAR3 = BLEUtils
			.toUUID(0xFEC8);

	/**
	 * Data broadcasts carry one of the ORDER_* values under this key; the code here only ever
	 * sends ORDER_READ.
	 */
	public final static String EXTRA_ORDER = "com.sdjictec.jtobu.EXTRA_ORDER";

	public final static String ACTION_GATT_CONNECTED = "com.sdjictec.jtobu.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.sdjictec.jtobu.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.sdjictec.jtobu.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.sdjictec.jtobu.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.sdjictec.jtobu.EXTRA_DATA";
	public final static String EXTRA_UUID = "com.sdjictec.bleheat.EXTRA_UUID";
	public final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = BLEUtils
			.toUUID(0x2902);

	public final static int ORDER_READ = 0;
	public final static int ORDER_WRITE = 1;
	public final static int ORDER_CHANGED = 2;
	public final static int ORDER_NOTIFY = 3;
	public final static int ORDER_INDICATE = 4;

	/**
	 * Message codes for InnerHandler, one per kind of pending request, so removeMessages for one
	 * kind leaves the other kinds' retries scheduled.
	 */
	private final static int readFlag = 2;
	private final static int writeFlag = 1;
	private final static int notifyFlag = 0;
	private final static int indicateFlag = 4;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattService mGattService;

	private BluetoothLeScanner mBluetoothLescanner;

	private ScanCallback mLeScanCallback;
	/**
	 * Pending requests keyed by characteristic UUID: the wanted on/off state, or the bytes last
	 * requested for writing. An entry stays until its confirming callback removes it.
	 */
	private ArrayMap<UUID, Boolean> mNotifyArrayMap;
	private ArrayMap<UUID, Boolean> mIndicateArrayMap;
	private ArrayMap<UUID, byte[]> mWriteArrayMap;
	/**
	 * True only after discovery found UUID_SERVICE. A link that is up but still discovering counts
	 * as not connected, so writes are refused until then.
	 */
	public boolean isConnected() {
		return mConnectionState == STATE_CONNECTED;
	}

	/**
	 * UUIDs with a read still unconfirmed; onCharacteristicRead removes each one on success.
	 */
	private ArrayList<UUID> mReadArray;
	/**
	 * Set when connectGatt starts and cleared once the link reports connected. A disconnect that
	 * arrives while it is still true makes onConnectionStateChange call connect again for the same
	 * address.
	 */
	private boolean isConnecting;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Address passed to the last successful connect; a repeat call with the same address reuses
	 * mBluetoothGatt instead of opening a new one.
	 */
	private String mBluetoothDeviceAddress;


	/**
	 * Characteristics whose notify or indicate must be enabled after discovery. onDescriptorWrite
	 * removes each one as its enable is confirmed, and the map becoming empty wakes connectDevice.
	 */
	private ArrayMap<UUID, String> charUUID = new ArrayMap<UUID, String>();

	/**
	 * Holds the outgoing packet chunks and the parsed reply for write(Packet), shared between the
	 * calling thread and the GATT callback thread.
	 */
	private DataOrgan dataOrgan;

	/**
	 * Zero-length array used only as a monitor. write and connectDevice wait on it;
	 * onCharacteristicChanged and onDescriptorWrite notify it, so any notifyAll wakes whichever
	 * caller is waiting.
	 */
	private final byte[] syn = new byte[0];

	/**
	 * If no write confirmation arrives within this many milliseconds, runnable clears dataOrgan so
	 * the remaining chunks are not sent.
	 */
	private static final int WRITE_WAIT_TIME = 3000;
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			dataOrgan.clear();
		}
	};

	/**
	 * Restarts the 3000 ms timeout. The earlier callback is removed first, so only one clear is
	 * ever pending and each confirmed chunk pushes the deadline back.
	 */
	private void setWriteTimeOver() {
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, WRITE_WAIT_TIME);
	}

	/**
	 * Main-looper handler used only for the write timeout, kept apart from mHandler; gattClose
	 * clears both.
	 */
	private Handler handler;

	/**
	 * The pending collections and dataOrgan are built here, so none of the request methods may run
	 * before onCreate.
	 */
	@Override
	public void onCreate() {

		mNotifyArrayMap = new ArrayMap<UUID, Boolean>();
		mIndicateArrayMap = new ArrayMap<UUID, Boolean>();
		mWriteArrayMap = new ArrayMap<UUID, byte[]>();
		mReadArray = new ArrayList<UUID>();

		dataOrgan = new DataOrgan();
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Sends one packet and waits for its reply. It returns -2 when dataOrgan refuses the packet,
	 * -3 when the first write throws (for example, not connected), -5 when no reply string came
	 * back, and 0 with the first reply string otherwise.
	 */
	ServiceStatus write(Packet packet) {
		ServiceStatus result = new ServiceStatus();
		if (!dataOrgan.write(packet)) {
			result.setServiceCode(-2);
			result.setMessage("bluetooth is busy");
			return result;
		}

		try {
			// Only the first chunk is written here; onCharacteristicWrite sends each following
			// chunk after the previous one is confirmed.
			writeCharacteristic(UUID_CHAR2, dataOrgan.get());
		} catch (RuntimeException e) {
			result.setServiceCode(-3);
			result.setMessage(e.getMessage());
			dataOrgan.clear();
			return result;
		}
		setWriteTimeOver();

		// Wakes on a parsed reply, a parse exception or any other notifyAll on syn, such as a
		// descriptor confirmation, or after 10 seconds, whichever comes first.
		synchronized (syn) {
			try {
				syn.wait(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The reply is read after clear(), so getReturn() must not rely on anything that clear()
		// throws away.
		dataOrgan.clear();

		String[] strings = dataOrgan.getReturn();
		// A null or empty reply array, such as after a timeout, is reported as -5 rather than as
		// an exception.
		if (strings != null && strings.length > 0) {
			result.setServiceCode(0);
			result.setServiceInfo(strings[0]);
		} else {
			result.setServiceCode(-5);
			result.setMessage("data return is empty or error");
		}

		return result;
	}

	/**
	 * Must be set before startLeScan. Both scan methods do nothing until initialize has obtained a
	 * scanner.
	 */
	public void setLeScanCallback(ScanCallback mLeScanCallback) {
		this.mLeScanCallback = mLeScanCallback;
	}

	public void startLeScan() {
			if(mBluetoothLescanner != null){
				mBluetoothLescanner.startScan(mLeScanCallback);
		}
	}

	public void stopLeScan() {
			if(mBluetoothLescanner != null){
				mBluetoothLescanner.stopScan(mLeScanCallback);
		}
	}

	/**
	 * Lazily fetches the manager, adapter and scanner only once each. It throws
	 * ExceptionInInitializerError when either system object is missing, and returns false merely
	 * when Bluetooth is switched off.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				BLEUtils.MyLog(TAG, "Unable to initialize BluetoothManager.");
				throw (new ExceptionInInitializerError(
						"Unable to initialize BluetoothManager."));
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				BLEUtils.MyLog(TAG, "Unable to initialize BluetoothAdapter.");
				throw (new ExceptionInInitializerError(
						"Unable to initialize BluetoothAdapter."));
			}
				// The scanner is fetched only when the adapter is first created.
				// getBluetoothLeScanner returns null while Bluetooth is off, and then it is not
				// fetched again until mBluetoothAdapter is reset to null.
				mBluetoothLescanner = mBluetoothAdapter.getBluetoothLeScanner();
		}

		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * Retry handler holding the service only weakly, so delayed messages do not keep a destroyed
	 * service alive.
	 */
	private Handler mHandler = new InnerHandler(this);

	private static class InnerHandler extends Handler {

		private WeakReference<BluetoothLeService> bluetoothLeServiceWeakReference;

		InnerHandler(BluetoothLeService bluetoothLeService) {
			bluetoothLeServiceWeakReference = new WeakReference<>(
					bluetoothLeService);
		}

		@Override
		public void handleMessage(Message msg) {
			final BluetoothLeService bluetoothLeService = bluetoothLeServiceWeakReference
					.get();
			if (bluetoothLeService == null) {
				return;
			}
			switch (msg.what) {
			case readFlag:
				if (bluetoothLeService.mConnectionState != STATE_CONNECTED) {
					bluetoothLeService.mReadArray.clear();
					removeMessages(readFlag);
					break;
				}
				if (bluetoothLeService.mBluetoothGatt != null
						&& bluetoothLeService.mGattService != null
						&& !bluetoothLeService.mReadArray.isEmpty()) {
					// Moves the head to the tail so several reads take turns. For example, [A, B]
					// reads A and becomes [B, A], and the next tick reads B.
					UUID c = bluetoothLeService.mReadArray.get(0);
					bluetoothLeService.mReadArray.add(bluetoothLeService.mReadArray
							.remove(0));
					bluetoothLeService.readCharacteristic(c);
					BLEUtils.MyLog(TAG, "continueRead");
				}
				break;
			case writeFlag:
				if (bluetoothLeService.mConnectionState != STATE_CONNECTED) {
					bluetoothLeService.mWriteArrayMap.clear();
					removeMessages(writeFlag);
					break;
				}
				if (bluetoothLeService.mBluetoothGatt != null
						&& bluetoothLeService.mGattService != null
						&& !bluetoothLeService.mWriteArrayMap.isEmpty()) {
					UUID c = bluetoothLeService.mWriteArrayMap.keyAt(0);
					byte[] b = bluetoothLeService.mWriteArrayMap.valueAt(0);
					bluetoothLeService.mWriteArrayMap.removeAt(0);
					bluetoothLeService.mWriteArrayMap.put(c, b);
					try {
						bluetoothLeService.writeCharacteristic(c, b);
					} catch (RuntimeException e) {
					}
					BLEUtils.MyLog(TAG, "continueWrite");
				}
				break;
			case notifyFlag:
				BLEUtils.MyLog(
						TAG,
						"handle notifyFlag "
								+ bluetoothLeService.mBluetoothDeviceAddress
								+ "----->isConnected:"
								+ bluetoothLeService.mConnectionState
								+ " notifying:"
								+ (bluetoothLeService.mBluetoothGatt != null
										&& bluetoothLeService.mGattService != null && !bluetoothLeService.mNotifyArrayMap
											.isEmpty()));
				if (bluetoothLeService.mConnectionState != STATE_CONNECTED) {
					bluetoothLeService.mNotifyArrayMap.clear();
					removeMessages(notifyFlag);
					break;
				}
				if (bluetoothLeService.mBluetoothGatt != null
						&& bluetoothLeService.mGattService != null
						&& !bluetoothLeService.mNotifyArrayMap.isEmpty()) {
					// The first entry in the map's own order is retried with its recorded state.
					// setCharacteristicNotification puts it again and reschedules notifyFlag.
					UUID c = bluetoothLeService.mNotifyArrayMap.keyAt(0);
					boolean b = bluetoothLeService.mNotifyArrayMap.valueAt(0);
					bluetoothLeService.mNotifyArrayMap.removeAt(0);
					bluetoothLeService.mNotifyArrayMap.put(c, b);
					bluetoothLeService
							.setCharacteristicNotification(c, b);
					BLEUtils.MyLog(TAG, "continueNotify");
				}
				break;
			case indicateFlag:
				BLEUtils.MyLog(
						TAG,
						"handle indicateFlag "
								+ bluetoothLeService.mBluetoothDeviceAddress
								+ "----->isConnected:"
								+ bluetoothLeService.mConnectionState
								+ " indicating:"
								+ (bluetoothLeService.mBluetoothGatt != null
										&& bluetoothLeService.mGattService != null && !bluetoothLeService.mIndicateArrayMap
											.isEmpty()));
				if (bluetoothLeService.mConnectionState != STATE_CONNECTED) {
					bluetoothLeService.mIndicateArrayMap.clear();
					removeMessages(indicateFlag);
					break;
				}
				if (bluetoothLeService.mBluetoothGatt != null
						&& bluetoothLeService.mGattService != null
						&& !bluetoothLeService.mIndicateArrayMap.isEmpty()) {
					// Same retry for indications; setCharacteristicIndication reschedules
					// indicateFlag itself.
					UUID c = bluetoothLeService.mIndicateArrayMap.keyAt(0);
					boolean b = bluetoothLeService.mIndicateArrayMap.valueAt(0);
					bluetoothLeService.mIndicateArrayMap.removeAt(0);
					bluetoothLeService.mIndicateArrayMap.put(c, b);
					bluetoothLeService
							.setCharacteristicIndication(c, b);
					BLEUtils.MyLog(TAG, "continueNotify");
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			// The link is up, but mConnectionState stays CONNECTING until onServicesDiscovered
			// finds UUID_SERVICE. Clearing isConnecting stops later disconnects from triggering an
			// automatic reconnect.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				isConnecting = false;
				intentAction = ACTION_GATT_CONNECTED;
				BLEUtils.MyLog(TAG, "Connected to GATT server.");
				broadcastUpdate(intentAction);
				BLEUtils.MyLog(TAG, "Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				BLEUtils.MyLog(TAG, "Disconnected from GATT server. ");
				mConnectionState = STATE_DISCONNECTED;
				broadcastUpdate(intentAction);
				// Closed and nulled so the next connect builds a fresh GATT object instead of
				// reusing this one.
				if (mBluetoothGatt != null) {
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
				if (isConnecting) {
					connect(mBluetoothDeviceAddress);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// A device without UUID_SERVICE is treated as disconnected, so isConnected stays
				// false and writes throw.
				mGattService = gatt.getService(UUID_SERVICE);
				if (mGattService != null) {
					mConnectionState = STATE_CONNECTED;
				} else {
					mConnectionState = STATE_DISCONNECTED;
				}
				// Each entry gets notify if it supports it, else indicate. An entry that is
				// missing or supports neither stays in charUUID, so connectDevice is not woken
				// early and waits out its 10 seconds.
				charUUID.put(UUID_CHAR3, "UUID_CHAR3");
				for (int j = 0; j < charUUID.size(); j++) {
					UUID s = charUUID.keyAt(j);
					BluetoothGattCharacteristic tem_cha = getCharacteristic(s);
					if (tem_cha == null) {
						continue;
					}
					int chaProperty = tem_cha.getProperties();
					if ((chaProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						setCharacteristicNotification(s, true);
					} else if ((chaProperty & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
						setCharacteristicIndication(s, true);
					}
				}
			} else {
				// 129 (0x81): GATT internal error, the adapter is switched off
				if (status == 129) {
					broadcastUpdate(ACTION_GATT_DISCONNECTED);
					mConnectionState = STATE_DISCONNECTED;
					if (mBluetoothGatt != null) {
						mBluetoothGatt.disconnect();
					}
					// After a one-second delay the adapter is switched off and the field is
					// nulled, so the next initialize fetches the adapter and scanner again.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBluetoothAdapter.disable();
							mBluetoothAdapter = null;
						}
					}, 1000);
				}
				BLEUtils.MyLog(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			 BLEUtils.MyLog(TAG, "onCharacteristicRead "
			 + gatt.getDevice().getName() + " read "
			 + characteristic.getUuid().toString() + " -> " + Utils.bytes2String(characteristic.getValue()));
			// Success removes the UUID so its retry stops. A failed read stays queued and is
			// retried by readFlag.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mReadArray.contains(characteristic.getUuid())) {
					mReadArray.remove(characteristic.getUuid());
				}
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,
						ORDER_READ);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			BLEUtils.MyLog(TAG, "onCharacteristicChanged "
					+ gatt.getDevice().getName() + " changed "
					+ characteristic.getUuid().toString() + " -> "
					+ Utils.bytes2String(characteristic.getValue()) + "("
					+ characteristic.getValue().length + ")");

			// Each notification is fed to dataOrgan, and parse returning true means a whole reply
			// has been collected. A parse exception also wakes the waiter, so write returns at
			// once instead of after 10 seconds.
			byte[] data = characteristic.getValue();
			try {
				if (dataOrgan.parse(data)) {
					synchronized (syn) {
						syn.notifyAll();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				synchronized (syn) {
					syn.notifyAll();
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			BLEUtils.MyLog(TAG, "onCharacteristicWrite "
					+ gatt.getDevice().getName() + " write "
					+ characteristic.getUuid().toString() + " -> "
					+ Utils.bytes2String(characteristic.getValue()) + "("
					+ characteristic.getValue().length + ")");
			// When the confirmed bytes differ from the value last requested for this UUID, that
			// newer value is written again; otherwise the entry is done and removed.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mWriteArrayMap.containsKey(characteristic.getUuid())) {
					if (!Arrays.equals(
							mWriteArrayMap.get(characteristic.getUuid()),
							characteristic.getValue())) {
						try {
							writeCharacteristic(characteristic.getUuid(),
									mWriteArrayMap.get(characteristic.getUuid()));
						} catch (RuntimeException e) {
						}
					} else {
						mWriteArrayMap.remove(characteristic.getUuid());
					}
				}

				// send the next pending chunk, if any
				byte[] bs = dataOrgan.get();
				// Each confirmed write sends the next chunk and restarts the timeout. When
				// dataOrgan has nothing left, the timeout is cancelled so it cannot clear the
				// state during the wait for the reply.
				if (bs != null) {
					try {
						writeCharacteristic(UUID_CHAR2, bs);
						setWriteTimeOver();
					} catch (RuntimeException e) {
					}
					return;
				}
				else {
					handler.removeCallbacks(runnable);
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Handles only the client configuration descriptor. A confirmed enable removes the
			// UUID from charUUID and from the pending map, and wakes connectDevice once charUUID
			// is empty. A mismatched value issues the request again.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final UUID uuid = descriptor.getCharacteristic().getUuid();
				if (CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.equals(descriptor
						.getUuid())) {

					if (mNotifyArrayMap.containsKey(uuid)) {
						if (mNotifyArrayMap.get(uuid)) {
							if (Arrays.equals(descriptor.getValue(),
									BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
								charUUID.remove(uuid);
								synchronized (syn) {
									if (charUUID.isEmpty()) {
										syn.notifyAll();
									}
								}
								mNotifyArrayMap.remove(uuid);
							} else {
								setCharacteristicNotification(uuid, true);
							}
						} else {
							if (Arrays.equals(descriptor.getValue(),
									BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
								synchronized (syn) {
									if (charUUID.isEmpty()) {
										syn.notifyAll();
									}
								}
								mNotifyArrayMap.remove(uuid);
							} else {
								setCharacteristicNotification(uuid, false);
							}
						}
					}
					if (mIndicateArrayMap.containsKey(uuid)) {
						if (mIndicateArrayMap.get(uuid)) {
							if (Arrays.equals(descriptor.getValue(),
									BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
								charUUID.remove(uuid);
								synchronized (syn) {
									if (charUUID.isEmpty()) {
										syn.notifyAll();
									}
								}
								mIndicateArrayMap.remove(uuid);
							} else {
								setCharacteristicIndication(uuid, true);
							}
						} else {
							if (Arrays.equals(descriptor.getValue(),
									BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
								synchronized (syn) {
									if (charUUID.isEmpty()) {
										syn.notifyAll();
									}
								}
								mIndicateArrayMap.remove(uuid);
							} else {
								setCharacteristicIndication(uuid, false);
							}
						}
					}
				}
			}
			// Logged for every descriptor write, including failed ones, after any handling above.
			BLEUtils.MyLog(TAG, "readnotify " + status);
			BLEUtils.MyLog(TAG,
					"readnotify " + descriptor.getCharacteristic().getUuid());
			BLEUtils.MyLog(TAG, "" + Utils.bytes2String(descriptor.getValue()));
		}
	}; 

	/**
	 * Returns true once an attempt has started, not when the link is up; completion arrives
	 * through mGattCallback. Returns false when initialize has not set the adapter, the address is
	 * null, or reusing the existing GATT fails.
	 */
	public boolean connect(final String address) {
		BLEUtils.MyLog(TAG, "connect");
		if (mBluetoothAdapter == null || address == null) {
			BLEUtils.MyLog(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			BLEUtils.MyLog(TAG,
					"Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			BLEUtils.MyLog(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		if (mBluetoothGatt != null) {
			// The old connection is held in a local, so the delayed close acts on it while the
			// field takes the new connection. The close waits 300 ms after disconnect.
			final BluetoothGatt tempGatt = mBluetoothGatt;
			mBluetoothGatt = null;
			tempGatt.disconnect();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tempGatt.close();
				}
			}, 300);
		}
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		isConnecting = true;
		BLEUtils.MyLog(TAG,
				"Trying to create a new connection."
						+ (mBluetoothGatt != null));
		mBluetoothDeviceAddress = address;
		// The state becomes STATE_CONNECTED only later, in onServicesDiscovered.
		mConnectionState = STATE_CONNECTING;
		return true;

	}

	/**
	 * Returns -1 when connect refuses, 0 when discovery finished with UUID_SERVICE present, and -6
	 * otherwise. The wait ends when charUUID empties, on any other notifyAll on syn, or after 10
	 * seconds.
	 */
	public ServiceStatus connectDevice(final String address) {
		ServiceStatus result = new ServiceStatus();
		result.setServiceCode(-1);

		if (!connect(address)) {
			result.setMessage("connect failed!!");
			return result;
		}
		synchronized (syn) {
			try {
				syn.wait(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (isConnected()) {
			result.setServiceCode(0);
		} else {
			result.setServiceCode(-6);
			result.setMessage("connect failed");
		}

		return result;
	}

	/**
	 * Only requests the disconnect. The disconnect callback then broadcasts, closes and nulls
	 * mBluetoothGatt.
	 */
	public void gattDisconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Cancels the write timeout and every pending retry before closing, so no scheduled message
	 * touches the closed GATT object.
	 */
	public void gattClose() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		handler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * Silently returns when there is no GATT, service or characteristic. Otherwise it queues the
	 * UUID once and replaces any scheduled read retry with one 300 ms away, so a failed read is
	 * repeated.
	 */
	public void readCharacteristic(UUID c) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			BLEUtils.MyLog(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (mGattService == null) {
			BLEUtils.MyLog(TAG, "BluetoothService not initialized");
			return;
		}

		BluetoothGattCharacteristic characteristic = mGattService
				.getCharacteristic(c);

		if (characteristic == null) {
			BLEUtils.MyLog(TAG, "BluetoothCharacteristic not initialized");
			return;
		}
		if (!mReadArray.contains(c)) {
			mReadArray.add(c);
		}
		mHandler.removeMessages(readFlag);
		mHandler.sendEmptyMessageDelayed(readFlag, 300);
		boolean result = mBluetoothGatt.readCharacteristic(characteristic);
		BLEUtils.MyLog(TAG, "read" + c + " " + result);
	}

	/**
	 * Precondition: mGattService is set and holds c with a client configuration descriptor,
	 * because both are used without a null check. The wanted state is recorded first, so
	 * onDescriptorWrite can confirm it and notifyFlag can retry it.
	 */
	public void setCharacteristicNotification(UUID c, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			BLEUtils.MyLog(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mNotifyArrayMap.put(c, enabled);
		mHandler.removeMessages(notifyFlag);
		mHandler.sendEmptyMessageDelayed(notifyFlag, 300);

		BluetoothGattCharacteristic characteristic = mGattService
				.getCharacteristic(c);
		if (enabled) {
			BLEUtils.MyLog(TAG, "Enable Notification");

			mBluetoothGatt.setCharacteristicNotification(characteristic, true);

			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		} else {
			BLEUtils.MyLog(TAG, "Disable Notification");
			mBluetoothGatt.setCharacteristicNotification(characteristic, false);

			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			BLEUtils.MyLog(TAG, Utils.bytes2String(descriptor.getValue()));

			descriptor
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Same flow as notifications, but it writes ENABLE_INDICATION_VALUE. Android turns on local
	 * delivery of both notifications and indications through setCharacteristicNotification.
	 */
	public void setCharacteristicIndication(UUID c, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			BLEUtils.MyLog(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mIndicateArrayMap.put(c, enabled);
		mHandler.removeMessages(indicateFlag);
		mHandler.sendEmptyMessageDelayed(indicateFlag, 300);

		BluetoothGattCharacteristic characteristic = mGattService
				.getCharacteristic(c);
		if (enabled) {
			BLEUtils.MyLog(TAG, "Enable Notification");

			mBluetoothGatt
					.setCharacteristicNotification(characteristic, true);

			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		} else {
			BLEUtils.MyLog(TAG, "Disable Notification");
			mBluetoothGatt.setCharacteristicNotification(characteristic,
					false);

			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			BLEUtils.MyLog(TAG, Utils.bytes2String(descriptor.getValue()));

			descriptor
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Unlike reads, this throws RuntimeException when the link, discovery or characteristic is
	 * missing; write(Packet) maps that to -3. A null value is ignored without error.
	 */
	public void writeCharacteristic(UUID c, byte[] value) {
		if (value == null) {
			return;
		}
		BLEUtils.MyLog(TAG, "writeCharacteristic " + c.toString() + " -> "
				+ Utils.bytes2String(value) + "(" + value.length + ")");
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| mConnectionState != STATE_CONNECTED) {
			BLEUtils.MyLog(TAG, "BluetoothAdapter not initialized"
					+ (mBluetoothAdapter == null) + " "
					+ (mBluetoothGatt == null) + " " + mConnectionState);
			throw (new RuntimeException("BluetoothAdapter not initialized"
					+ (mBluetoothAdapter == null) + " "
					+ (mBluetoothGatt == null) + " " + mConnectionState));
		}
		if (mGattService == null) {
			BLEUtils.MyLog(TAG, "BluetoothService not initialized");
			throw (new RuntimeException("BluetoothService not initialized"));
		}

		BluetoothGattCharacteristic characteristic = mGattService
				.getCharacteristic(c);

		if (characteristic == null) {
			BLEUtils.MyLog(TAG, "BluetoothCharacteristic not initialized");
			throw (new RuntimeException("BluetoothCharacteristic not initialized"));
		}

		// The value is recorded before writing, so onCharacteristicWrite can compare the confirmed
		// bytes against the latest request for this UUID.
		mWriteArrayMap.put(c, value);
		boolean result = characteristic.setValue(value);
		BLEUtils.MyLog(TAG, c + " set value: " + result + " "
				+ Utils.bytes2String(value));
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Returns null before discovery or when the service lacks the UUID.
	 */
	public BluetoothGattCharacteristic getCharacteristic(UUID UUID_CHAR) {
		if (mGattService == null) {
			Log.e(TAG, " e 1");
			return null;
		}

		return mGattService.getCharacteristic(UUID_CHAR);
	}

	/**
	 * Logs each service with its characteristics and descriptors, and their permissions,
	 * properties and any cached values decoded as text.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) {
			BLEUtils.MyLog(TAG,
					"-->service type:"
							+ BLEUtils.getServiceType(gattService.getType()));
			BLEUtils.MyLog(
					TAG,
					"-->includedServices size:"
							+ gattService.getIncludedServices().size());
			BLEUtils.MyLog(TAG, "-->service uuid:" + gattService.getUuid());

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				BLEUtils.MyLog(TAG, "---->char uuid:"
						+ gattCharacteristic.getUuid());

				BLEUtils.MyLog(
						TAG,
						"---->char permission:"
								+ BLEUtils.getCharPermission(gattCharacteristic
										.getPermissions()));
				BLEUtils.MyLog(TAG, "---->char property:"
						+ BLEUtils.getCharPropertie(gattCharacteristic
								.getProperties()));

				byte[] data = gattCharacteristic.getValue();
				if (data != null && data.length > 0) {
					BLEUtils.MyLog(TAG, "---->char value:" + new String(data));
				}

				List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic
						.getDescriptors();
				for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
					BLEUtils.MyLog(TAG,
							"-------->desc uuid:" + gattDescriptor.getUuid());
					BLEUtils.MyLog(
							TAG,
							"-------->desc permission:"
									+ BLEUtils.getDescPermission(gattDescriptor
											.getPermissions()));

					byte[] val = gattDescriptor.getValue();
					if (val != null && val.length > 0) {
						BLEUtils.MyLog(TAG,
								"-------->desc value:" + new String(val));
					}
				}
			}
		}
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Forwards the characteristic's current value and UUID as a data broadcast.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic, int order) {
		broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue(),
				characteristic.getUuid(), order);
	}

	/**
	 * The UUID is stored as a Serializable extra, so receivers read it with getSerializableExtra.
	 */
	private void broadcastUpdate(final String action, final byte[] data,
			UUID c, int order) {
		final Intent intent = new Intent(action);

		intent.putExtra(EXTRA_DATA, data);
		intent.putExtra(EXTRA_ORDER, order);
		intent.putExtra(EXTRA_UUID, c);
		sendBroadcast(intent);
	}

	/**
	 * Registers all four actions declared above; receivers use this filter to get the link and
	 * data broadcasts.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Works only for clients in the same process. getService is package-private, so only code in
	 * this package can reach the instance through it.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

}
