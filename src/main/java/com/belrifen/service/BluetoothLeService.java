/*
 * Bound service that owns the BluetoothGatt of each light, stored in the Config.Light at the given
 * index of Config.lights. connect opens the GATT; once connected, services are discovered and the
 * result is forwarded. GATT callbacks are turned into messages for Config.bleThread's handler by
 * broadcastUpdate, which looks the light up again by address. Read, write and notification calls
 * go through gatt(index). onUnbind closes every connection.
 */
package com.belrifen.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belrifen.delite.lib.Config;

import java.util.UUID;

/**
 * Drives the BluetoothGatt of each light and hands its results to Config.bleThread with the
 * light's index in arg1 and the bytes under "EXTRA_DATA" (Config.ACTION_GATT_* and
 * ACTION_DATA_*). A finished write wakes the sender waiting on Config.token; during an upgrade
 * it asks for the next packet (BLE_WRITE_CHARACTERSTIC).
 */
public class BluetoothLeService extends Service {
	/**
	 * The standard Client Characteristic Configuration descriptor; writing it switches
	 * notifications on or off in the device.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private BluetoothAdapter mBluetoothAdapter;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Returns the service instance itself to a client in the same process; CoverActivity casts to
	 * this class.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Services are discovered right after connecting; a failed discovery sends no
				// message.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(Config.ACTION_GATT_DISCONNECTED, gatt, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate(Config.ACTION_GATT_SERVICES_DISCOVERED, gatt, null);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS)
				return;
			// For UUIDs of the Bluetooth base form the version nibble is 1, so timestamp() works
			// and its low 32 bits are the short UUID: 00002a00-0000-1000-8000-00805f9b34fb gives
			// 0x2a00, the standard Device Name.
			switch ((int) characteristic.getUuid().timestamp()) {
			case 0x2a00:
				broadcastUpdate(Config.ACTION_DATA_NAME, gatt, characteristic.getValue());
				break;
			case 0xfff1:
				broadcastUpdate(Config.ACTION_DATA_VER, gatt, characteristic.getValue());
				break;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(Config.ACTION_DATA_AVAILABLE, gatt, characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (Config.token != null) {
				// notifyAll must be called while holding the lock, or Java throws
				// IllegalMonitorStateException.
				synchronized (Config.token) {
					Config.token.notifyAll();
				}
			}
			// While senddata is false, every finished write asks BleThread for the next packet.
			if (!Config.senddata && Config.bleThread != null)
				Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_WRITE_CHARACTERSTIC);
		}
	};

	private void broadcastUpdate(int what, BluetoothGatt gatt, byte[] data) {
		if (Config.bleThread == null || Config.bleThread.getHandler() == null)
			return;
		Handler handler = Config.bleThread.getHandler();
		Message msg = handler.obtainMessage(what);
		// The index is looked up by address; 255 when the address is no longer in Config.lights.
		msg.arg1 = Config.getfromaddr(gatt.getDevice().getAddress());
		Bundle b = new Bundle();
		// Connection events carry null data under "EXTRA_DATA".
		b.putByteArray("EXTRA_DATA", data);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Each GATT is closed and nulled, so a later connect builds a new one.
		for (Config.Light light : Config.lights) {
			if (light.mBluetoothGatt != null) {
				light.mBluetoothGatt.close();
				light.mBluetoothGatt = null;
			}
		}
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null)
			mBluetoothAdapter = manager.getAdapter();
		// False without a Bluetooth manager or adapter; connect then refuses to run.
		return mBluetoothAdapter != null;
	}

	public boolean connect(int index, String address) {
		if (mBluetoothAdapter == null || address == null || index >= Config.lights.size())
			return false;
		Config.Light light = Config.lights.get(index);
		// An existing GATT object reconnects instead of opening a second connection; a new one is
		// opened with autoConnect false.
		if (light.mBluetoothGatt != null)
			return light.mBluetoothGatt.connect();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		light.mConnectionState = Config.CONNECTING;
		light.mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	public void readCharacteristic(int index, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = gatt(index);
		if (gatt != null && characteristic != null)
			gatt.readCharacteristic(characteristic);
	}

	public void writeCharacteristic(int index, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = gatt(index);
		if (gatt != null && characteristic != null)
			gatt.writeCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(int index, BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothGatt gatt = gatt(index);
		if (gatt == null || characteristic == null)
			return;
		gatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			// Enabling locally alone is not enough; the descriptor write tells the device to send
			// notifications.
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGatt gatt(int index) {
		// An index past the end gives null, so the read, write and notification methods do
		// nothing.
		return index < Config.lights.size() ? Config.lights.get(index).mBluetoothGatt : null;
	}
}
