/*
 * Bound service that holds the GATT connection to the heart-rate strap, with the broadcasts of
 * GattService under "com.bluetooth.yej.heart.". For the Heart Rate Measurement characteristic
 * EXTRA_DATA is the heart rate in beats per minute as decimal text ("72"), read as 8 or 16 bits as
 * the frame's flags say; any other characteristic's value comes as space-separated hex pairs.
 */
package com.android.dk.yingerjian.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

import gatt.GattUuidUtils;

public class HeartBluetoothService extends GattService {
    private static final UUID HEART_RATE_MEASUREMENT = UUID.fromString(GattUuidUtils.NOTIFY_UUID);

    private final IBinder binder = new HeartBinder();

    public HeartBluetoothService() {
        super("com.bluetooth.yej.heart.");
    }

    public class HeartBluetoothBinder extends Binder {
        public HeartBluetoothService getService() {
            return HeartBluetoothService.this;
        }
    }

    // The binder's other name (BicycleFor3DAndLineActivity casts to HeartBluetoothBinder).
    public class HeartBinder extends HeartBluetoothBinder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected String dataText(BluetoothGattCharacteristic characteristic) {
        if (!HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            return super.dataText(characteristic);
        }
        // Flags bit 0: the rate is a UINT16 instead of a UINT8; it follows the flags byte.
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format = (flags & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
        return String.valueOf(characteristic.getIntValue(format, 1));
    }
}
