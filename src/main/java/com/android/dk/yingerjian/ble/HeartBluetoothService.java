/*
 * Bound service that holds the GATT connection to the heart-rate strap. Screens bind it, call
 * initialize and connect(address), and learn everything else from broadcasts: connected,
 * disconnected, services discovered (then getServices gives them), and each value as
 * ACTION_DATA_AVAILABLE. For the Heart Rate Measurement characteristic EXTRA_DATA is the heart
 * rate in beats per minute as decimal text ("72"), read as 8 or 16 bits as the frame's flags say;
 * any other characteristic's value comes as space-separated hex pairs.
 */
package com.android.dk.yingerjian.ble;

import android.annotation.SuppressLint;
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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import app.util.DebugLogger;
import gatt.GattUuidUtils;
import gatt.HexUtil;

@SuppressLint("MissingPermission")
public class HeartBluetoothService extends Service {
    private static final String ACTION_GATT_CONNECTED = "com.bluetooth.yej.heart.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.bluetooth.yej.heart.EXTRA_DATA";
    private static final UUID HEART_RATE_MEASUREMENT = UUID.fromString(GattUuidUtils.NOTIFY_UUID);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private final IBinder binder = new HeartBinder();

    public class HeartBluetoothBinder extends Binder {
        public HeartBluetoothService getService() {
            return HeartBluetoothService.this;
        }
    }

    // The binder's other name (BicycleFor3DAndLineActivity casts to HeartBluetoothBinder).
    public class HeartBinder extends HeartBluetoothBinder {
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            DebugLogger.log("heart rssi " + rssi);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Flags bit 0: the rate is a UINT16 instead of a UINT8; it follows the flags byte.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = (flags & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
            intent.putExtra(EXTRA_DATA, String.valueOf(characteristic.getIntValue(format, 1)));
        } else if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, HexUtil.bytesToHex(data));
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    /** Connects to the device at address, dropping any earlier connection; false for no adapter or a malformed address. */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public void readRssi() {
        if (bluetoothGatt != null) {
            bluetoothGatt.readRemoteRssi();
        }
    }

    public List<BluetoothGattService> getServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /** Turns the characteristic's notifications on or off, here and on the device (its configuration descriptor). */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableNotification(characteristic, enabled);
    }
}
