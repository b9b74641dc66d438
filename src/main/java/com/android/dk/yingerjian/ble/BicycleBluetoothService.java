/*
 * Bound service that holds the GATT connection to the fitness machine (bike, rower, elliptical,
 * rope, wheel), with the broadcasts of GattService under "com.bluetooth.yej.bicycle."; each
 * notified or read value comes as the bytes in space-separated hex pairs ("A5 55 03 5A").
 */
package com.android.dk.yingerjian.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

@SuppressLint("MissingPermission")
public class BicycleBluetoothService extends GattService {
    private final IBinder binder = new BicycleBinder();

    public BicycleBluetoothService() {
        super("com.bluetooth.yej.bicycle.");
    }

    public class BicycleBinder extends Binder {
        public BicycleBluetoothService getService() {
            return BicycleBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (bluetoothGatt == null) {
            return;
        }
        characteristic.setValue(value);
        bluetoothGatt.writeCharacteristic(characteristic);
    }
}
