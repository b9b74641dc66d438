// Device stand-in (test side) for the Bluetooth LE machines and heart-rate straps the app talks to.
// The machines can't be had; Robolectric's Bluetooth shadows are the radio, and each Device here
// plays one machine or strap on it: it advertises (name, address, signal, scan record) to every LE
// scan the app runs, accepts the app's GATT connection, answers service discovery with its
// services, keeps what the app writes, and sends the notification frames it is told to send.
//
// Machines offer the data service gatt.GattUuids.SERVICE_UUID with the notify characteristic
// GattUuids.NOTIFY_UUID and the write characteristic GattUuids.WRITE_UUID; straps offer the
// standard Heart Rate service with Heart Rate Measurement (gatt.GattUuidUtils.NOTIFY_UUID) and
// the Control Point (GattUuidUtils.WRITE_UUID). A frame reaches the app only after the app has
// enabled notifications on the characteristic (its configuration descriptor), as on a real device.
//
// Use from a Robolectric test (the start command's ble-* verbs in StartSupport do the same):
//
//   BleDevices.Device bike = BleDevices.machine("YEJ-Bike01", "AA:BB:CC:DD:EE:01", -60);
//   BleDevices.Device strap = BleDevices.strap("Heart-01", "AA:BB:CC:DD:EE:02", -55);
//   UserSession.getInstance().setBleDeviceId(bike.address);   // what the screen connects to
//   ... build the screen; then let time pass so adverts, binding and connection happen:
//   shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
//   bike.isConnected();                 // the app holds a GATT connection to it
//   bike.isNotifying();                 // the app enabled its notify characteristic
//   bike.notify("A5 55 03 5A");         // one frame; the app gets ACTION_DATA_AVAILABLE "A5 55 03 5A"
//   strap.heartRate(72);                // a Heart Rate Measurement frame; the app gets "72"
//   strap.notify(new byte[]{0x01, 0x48, 0x00});  // raw frame (here 16-bit format, 72 bpm)
//   bike.written();                     // every value the app wrote, as hex text ("A5 55 03 5A")
//   bike.scanRecord(bytes);             // the advertisement payload (default: flags + name)
//   bike.gone();                        // stops advertising and drops the connection
//
// Every call also gives the phone Bluetooth LE (the package manager's feature), and devices
// last for one test (one Application): a new test starts with none.
package host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import gatt.GattUuidUtils;
import gatt.GattUuids;
import gatt.HexUtil;

import static org.robolectric.Shadows.shadowOf;

public final class BleDevices {
    /** How often an advertising device is seen by a running scan. */
    public static final long ADVERTISING_INTERVAL_MS = 500;

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static Application app;
    private static Handler handler;
    private static final Map<String, Device> devices = new LinkedHashMap<>();

    private BleDevices() {
    }

    /** A fitness machine (bike, rower, elliptical, rope, wheel) that starts advertising now. */
    public static Device machine(String name, String address, int rssi) {
        return add(new Device(name, address, rssi, false));
    }

    /** A heart-rate strap that starts advertising now. */
    public static Device strap(String name, String address, int rssi) {
        return add(new Device(name, address, rssi, true));
    }

    /** The device at address, or null. */
    public static Device get(String address) {
        state();
        return devices.get(address);
    }

    /** The phone has Bluetooth LE (what the screens check before scanning or binding). */
    public static void radio() {
        state();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private static Device add(Device device) {
        radio();
        Device old = devices.put(device.address, device);
        if (old != null) {
            old.gone();
        }
        BluetoothDevice remote = device.remote();
        shadowOf(remote).setName(device.name);
        shadowOf(remote).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(remote).setGattConnectionInterceptor(device::accept);
        handler.removeCallbacks(ADVERTISE);
        handler.post(ADVERTISE);
        return device;
    }

    /** Drops what belonged to an earlier test's Application. */
    private static void state() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            handler = new Handler(Looper.getMainLooper());
            devices.clear();
        }
    }

    /** Every advertising device is seen once by every LE scan now running; then again after the interval. */
    private static final Runnable ADVERTISE = new Runnable() {
        @Override
        public void run() {
            boolean any = false;
            for (Device d : new ArrayList<>(devices.values())) {
                if (!d.advertising) {
                    continue;
                }
                any = true;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(d.remote(), d.rssi, d.scanRecord);
                }
            }
            if (any) {
                handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }
    };

    public static final class Device {
        public final String name;
        public final String address;
        public final int rssi;
        public final boolean heartStrap;
        private byte[] scanRecord;
        private boolean advertising = true;
        private final List<String> written = new ArrayList<>();
        private BluetoothGatt gatt;
        private BluetoothGattCallback appCallback;
        private BluetoothGattCharacteristic notifyCharacteristic;

        Device(String name, String address, int rssi, boolean heartStrap) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            this.heartStrap = heartStrap;
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            scanRecord = new byte[5 + n.length];
            scanRecord[0] = 2;
            scanRecord[1] = 0x01;
            scanRecord[2] = 0x06;
            scanRecord[3] = (byte) (n.length + 1);
            scanRecord[4] = 0x09;
            System.arraycopy(n, 0, scanRecord, 5, n.length);
        }

        BluetoothDevice remote() {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }

        /** The app called connectGatt on this device: offer the services and connect shortly after, as a radio does. */
        private void accept(final BluetoothGatt newGatt) {
            final ShadowBluetoothGatt shadow = shadowOf(newGatt);
            BluetoothGattService service = heartStrap
                    ? new BluetoothGattService(UUID.fromString(GattUuidUtils.HEART_RATE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                    : new BluetoothGattService(UUID.fromString(GattUuids.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                    UUID.fromString(heartStrap ? GattUuidUtils.NOTIFY_UUID : GattUuids.NOTIFY_UUID),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                    UUID.fromString(heartStrap ? GattUuidUtils.WRITE_UUID : GattUuids.WRITE_UUID),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(notify);
            service.addCharacteristic(write);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.setRssi(rssi);
            appCallback = shadow.getGattCallback();
            shadow.setGattCallback(new Link(appCallback));
            gatt = newGatt;
            notifyCharacteristic = notify;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (advertising && gatt == newGatt && !shadow.isClosed()) {
                        shadow.notifyConnection(address);
                    }
                }
            });
        }

        public boolean isConnected() {
            return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
        }

        /** The app has turned on notifications of the notify characteristic. */
        public boolean isNotifying() {
            if (!isConnected()) {
                return false;
            }
            byte[] config = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG).getValue();
            return Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        /** Sends one frame ("A5 55 03 5A") on the notify characteristic; false if the app doesn't listen. */
        public boolean notify(String hex) {
            String[] pairs = hex.trim().split("\\s+");
            byte[] frame = new byte[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                frame[i] = (byte) Integer.parseInt(pairs[i], 16);
            }
            return notify(frame);
        }

        public boolean notify(byte[] frame) {
            if (!isNotifying()) {
                return false;
            }
            notifyCharacteristic.setValue(frame);
            appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, frame);
            return true;
        }

        /** A Heart Rate Measurement frame: 8-bit rate, or 16-bit above 255. */
        public boolean heartRate(int bpm) {
            return notify(bpm > 255 ? new byte[]{0x01, (byte) bpm, (byte) (bpm >> 8)} : new byte[]{0x00, (byte) bpm});
        }

        /** Every value the app wrote to this device, oldest first, as hex text. */
        public List<String> written() {
            return new ArrayList<>(written);
        }

        /** The advertisement payload a scan reports from now on. */
        public void scanRecord(byte[] record) {
            scanRecord = record;
        }

        /** Switched off or out of range: no more adverts, and a held connection drops. */
        public void gone() {
            advertising = false;
            if (isConnected()) {
                shadowOf(gatt).notifyDisconnection(address);
            }
        }

        /** Passes every GATT event on to the app's callback; a write arriving at the device is kept. */
        private final class Link extends BluetoothGattCallback {
            private final BluetoothGattCallback app;

            Link(BluetoothGattCallback app) {
                this.app = app;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(HexUtil.bytesToHex(c.getValue()));
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }
        }
    }
}
