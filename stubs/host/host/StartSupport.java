// The start command's links to the stand-ins: the stub server it runs, the log tags it shows,
// and the verbs that play an outside device or engine.
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class StartSupport {
    /** Log lines a person at the start command must see (e.g. an SMS code). */
    static final List<String> SHOWN_LOG_TAGS = Arrays.asList("SMSSDK");

    private StartSupport() {
    }

    /** The live room's socket.io server, running beside the stub server. */
    public static server.LiveRoomServer liveRoom;

    /** Starts the stub server once per JVM on a free port of this machine and points the app at it. */
    public static synchronized void serverUp() {
        if (System.getProperty("yej.server") == null) {
            stub = server.StubServer.start(Integer.getInteger("yej.port", 0));
            System.setProperty("yej.server", "http://127.0.0.1:" + stub.port());
            liveRoom = server.LiveRoomServer.start(stub, 0);
            System.setProperty("yej.live.port", String.valueOf(liveRoom.port()));
        }
    }

    static server.StubServer stub;

    /** The stub server taken off its port (the app can't reach it) or put back, its data kept. */
    public static void serverReachable(boolean reachable) throws java.io.IOException {
        stub.setReachable(reachable);
    }

    /** Verbs that play a device or engine through its stand-in; false when the verb is unknown. */
    static boolean device(String[] w, Start start) throws Exception {
        if (w[0].startsWith("ble-")) {
            return ble(w);
        }
        switch (w[0]) {
            case "server-down":
                serverReachable(false);
                return true;
            case "server-up":
                serverReachable(true);
                return true;
            case "earphone-plug":
                EarphoneSensor.plug(true);
                return true;
            case "earphone-unplug":
                EarphoneSensor.plug(false);
                return true;
            case "earphone-pulses":
                EarphoneSensor.pulses(Double.parseDouble(w[1]));
                return true;
            case "allow":
                // the person answers the system's permission dialog (the top screen's last request) with "allow"
                // for all it asks; the dialog's result comes back to the screen, which ends its request (each
                // result PERMISSION_GRANTED, 0)
                Activity top = start.top();
                String[] asked = shadowOf(top).getLastRequestedPermission().requestedPermissions;
                shadowOf(top.getApplication()).grantPermissions(asked);
                shadowOf(top).receiveResult(top.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
                return true;
            case "live-state":
                // the live room's stream goes on or off: live-state on|off
                liveRoom.setLive(w[1].equals("on"));
                return true;
            case "grant":
                // the user allows permissions (e.g. `grant CAMERA READ_EXTERNAL_STORAGE`)
                for (String name : (w.length > 2 ? w[1] + " " + w[2] : w[1]).split("\\s+")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + name);
                }
                return true;
            case "pick":
                // the system's picker answers with this file (`pick FILE`)
                Activity picker = start.top();
                shadowOf(picker).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(w[1]))));
                return true;
            case "scan":
                // the camera sees a code: the scan screen answers with its text (`scan TEXT`)
                Activity scanner = start.top();
                Result code = new Result(w.length > 2 ? w[1] + " " + w[2] : w[1], null, null, BarcodeFormat.QR_CODE);
                scanner.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(code, null), null));
                scanner.finish();
                return true;
            case "unity":
                // the engine calls the scene: unity METHOD ARGS...
                UnityEngine.call(start.top(), w[1], w.length > 2 ? w[2] : "");
                start.settle(100);
                UnityEngine.printMessages();
                return true;
            case "unity-messages":
                UnityEngine.printMessages();
                return true;
            case "music-file":
                // a song on the phone: music-file NAME [SECONDS]
                PhoneMusic.add(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 180);
                return true;
            default:
                return false;
        }
    }

    /**
     * Bluetooth LE (BleDevices): `ble-advertise NAME ADDRESS RSSI` (a machine starts advertising),
     * `ble-strap NAME ADDRESS RSSI` (a heart-rate strap), `ble-notify ADDRESS HEX…` (a frame from
     * the device), `ble-heart ADDRESS BPM` (a heart-rate frame), `ble-scanrecord ADDRESS HEX…` (the
     * advertisement payload), `ble-written ADDRESS` (what the app wrote to it), `ble-gone ADDRESS`.
     */
    static boolean ble(String[] w) throws Exception {
        String[] a = (w.length > 1 ? w[1] + (w.length > 2 ? " " + w[2] : "") : "").split("\\s+");
        String rest = a.length > 1 ? String.join(" ", Arrays.copyOfRange(a, 1, a.length)) : "";
        switch (w[0]) {
            case "ble-advertise":
            case "ble-strap":
                // NAME may hold spaces: ADDRESS and RSSI are the last two words
                String name = String.join(" ", Arrays.copyOfRange(a, 0, a.length - 2));
                int rssi = Integer.parseInt(a[a.length - 1]);
                if (w[0].equals("ble-strap")) {
                    BleDevices.strap(name, a[a.length - 2], rssi);
                } else {
                    BleDevices.machine(name, a[a.length - 2], rssi);
                }
                System.out.println("ble: " + name + " " + a[a.length - 2] + " advertising");
                return true;
            case "ble-notify":
                System.out.println(bleDevice(a[0]).notify(rest) ? "ble: sent " + rest : "ble: not sent (no one listens)");
                return true;
            case "ble-heart":
                System.out.println(bleDevice(a[0]).heartRate(Integer.parseInt(rest)) ? "ble: sent " + rest + " bpm" : "ble: not sent (no one listens)");
                return true;
            case "ble-scanrecord":
                BleDevices.Device d = bleDevice(a[0]);
                String[] pairs = rest.split(" ");
                byte[] record = new byte[pairs.length];
                for (int i = 0; i < pairs.length; i++) {
                    record[i] = (byte) Integer.parseInt(pairs[i], 16);
                }
                d.scanRecord(record);
                return true;
            case "ble-written":
                BleDevices.Device device = bleDevice(a[0]);
                System.out.println("ble: " + (device.isConnected() ? "connected" : "not connected")
                        + (device.isNotifying() ? ", notifying" : "") + "; written " + device.written());
                return true;
            case "ble-gone":
                bleDevice(a[0]).gone();
                return true;
            default:
                return false;
        }
    }

    private static BleDevices.Device bleDevice(String address) {
        BleDevices.Device d = BleDevices.get(address);
        if (d == null) {
            throw new IllegalArgumentException("no device " + address + " (ble-advertise it first)");
        }
        return d;
    }
}
