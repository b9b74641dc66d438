package model;

import android.bluetooth.BluetoothDevice;

/** A device seen by a BLE scan and its signal strength. */
public class ScanDevice {
    public BluetoothDevice device;
    public int rssi;

    public ScanDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
