/*
 * Robolectric tests that drive the device screens and the two Bluetooth services against fake BLE
 * devices registered through BleDevices and a test server started once per class. A typical test
 * signs in, registers fake machines or straps, builds an activity, advances the main looper, and
 * then checks what the list views, toasts, UserSession, LocalDataStore and the server's device
 * list show. Work that runs on the screens' own threads is awaited by polling: the test sleeps and
 * idles the looper in turns. UserSession, the stored device rows and ClickGuard's static timestamp
 * are shared across tests, so the @Before method resets the last two.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.yingerjian.activity.AddDeviceActivity;
import com.android.dk.yingerjian.activity.DeviceManagerActivity;
import com.android.dk.yingerjian.activity.UnbindTMBleActivity;
import com.android.dk.yingerjian.bean.UserDeviceBean;
import com.android.dk.yingerjian.ble.BLEDeviceScanActivity;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.util.ClickGuard;
import gatt.GattUuidUtils;
import gatt.GattUuids;
import host.BleDevices;
import net.ApiUrls;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

import static com.android.dk.yingerjian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @BeforeClass
    public static void server() {
        // Runs once, before any test in the class, so every test can reach the server through
        // HttpClient.
        host.StartSupport.serverUp();
    }

    /**
     * The app's database helper outlives a test; each test starts on a phone with no devices stored,
     * and the process-wide tap guard starts over too.
     */
    @Before
    public void freshPhone() throws Exception {
        // Without this, rows left by an earlier test would break exact counts such as the single
        // stored row expected after a bind.
        new LocalDataStore().deleteAllUserDevices();
        // ClickGuard keeps its last tap time in a static field, so a tap made in one test could
        // make the first tap of the next test look like a double tap and be ignored.
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Half of Long.MIN_VALUE puts the last tap far in the past, while a difference such as now
        // minus this value still fits in a long. The null target works because the field is
        // static.
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    @Test
    public void addDeviceScansTheTypesDevicesStrongestFirstAndBindsTheChosenOne() throws Exception {
        // Four devices are registered: three machines and one strap. In "ble" mode only SMART-A1
        // (-50) and YEJ-Bike01 (-70) pass the name filter, listed strongest first. ROPE-1 and the
        // strap are left out even though their signals are stronger.
        String account = signIn();
        BleDevices.machine("YEJ-Bike01", "AA:BB:CC:00:00:01", -70);
        BleDevices.machine("SMART-A1", "AA:BB:CC:00:00:02", -50);
        BleDevices.machine("ROPE-1", "AA:BB:CC:00:00:03", -40);
        BleDevices.strap("Polar H7", "AA:BB:CC:00:00:04", -30);

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.dev_treadmill).performClick();
        // Choosing the treadmill closes the picker and hands over to the scan screen, with "ble"
        // as the scan type.
        assertTrue(add.isFinishing());
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals("ble", next.getStringExtra("type"));

        BLEDeviceScanActivity scan = Robolectric.buildActivity(BLEDeviceScanActivity.class, next).setup().get();
        // Gives the scan screen one second of looper time to collect results and fill its list.
        idle(1000);
        assertEquals(Arrays.asList("SMART-A1", "YEJ-Bike01"), listed(scan));
        // the location permission is asked for; no refusal is shown while the person hasn't answered
        assertNotNull(shadowOf(scan).getLastRequestedPermission());
        assertNull(ShadowToast.getLatestToast());

        // Row 1 is YEJ-Bike01 because the list is sorted by signal strength. Its connect button
        // starts the bind on a worker thread.
        row(scan, 1).findViewById(R.id.connectBtn).performClick();
        waitFor(scan);
        assertEquals("AA:BB:CC:00:00:01", UserSession.getInstance().getDeviceId());
        JSONObject bound = serverDevices(account).getJSONObject(0);
        assertEquals("AA:BB:CC:00:00:01", bound.getString("deviceId"));
        assertEquals("YEJ-Bike01", bound.getString("deviceName"));
        // The scan ran in "ble" mode, yet the bound record is stored with type "ble-TM", both on
        // the server and in the local row.
        assertEquals("ble-TM", bound.getString("type"));
        List<UserDeviceBean> local = new LocalDataStore().getUserDevices();
        assertEquals(1, local.size());
        assertEquals("ble-TM", local.get(0).getType());
        assertEquals("AA:BB:CC:00:00:01", local.get(0).getDeviceId());
    }

    @Test
    public void aBindThatCannotReachTheServerEndsConnectingWithARetryNotice() throws Exception {
        signIn();
        BleDevices.machine("YEJ-Bike01", "AA:BB:CC:00:00:05", -60);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BLEDeviceScanActivity.class).putExtra("type", "ble");
        BLEDeviceScanActivity scan = Robolectric.buildActivity(BLEDeviceScanActivity.class, intent).setup().get();
        idle(1000);
        // The reachability switch is restored in finally, so a timeout in await cannot leave the
        // server unreachable for later tests.
        host.StartSupport.serverReachable(false);
        try {
            row(scan, 0).findViewById(R.id.connectBtn).performClick();
            TextView status = scan.findViewById(R.id.tvScanning);
            // Waits until the status text shows the failed-connect string, which is what the user
            // sees in place of a success.
            await(() -> status.getText().toString().equals(scan.getString(R.string.failedconnect)));
        } finally {
            host.StartSupport.serverReachable(true);
        }
        // After the failure the scanning indicator is hidden and the screen stays open, so the
        // user can try again.
        assertEquals(View.GONE, scan.findViewById(R.id.ivScanning).getVisibility());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void deviceManagerListsTheBoundDevicesAndUnbindsOne() throws Exception {
        String account = signIn();
        // Binds a rowing machine and a heart strap the way the scan screen would, then points the
        // session at both devices.
        bindAsTheAppDoes(account, "AA:BB:CC:00:01:01", "BoatPro-7", "boat-ble");
        bindAsTheAppDoes(account, "AA:BB:CC:00:01:02", "Polar H7", "heart-ble");
        UserSession.getInstance().setBoatDeviceId("AA:BB:CC:00:01:01");
        UserSession.getInstance().setHeartDeviceId("AA:BB:CC:00:01:02");

        DeviceManagerActivity manager = Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();
        LinearLayout rows = manager.findViewById(R.id.container_devices);
        // One row per bound device, in the order they were bound. The first row is labelled as the
        // rowing machine, the second as the heart strap.
        assertEquals(2, rows.getChildCount());
        assertEquals("划船机", text(rows.getChildAt(0), R.id.tv_type));
        assertEquals("AA:BB:CC:00:01:01", text(rows.getChildAt(0), R.id.tv_device_id));
        assertEquals("心率带", text(rows.getChildAt(1), R.id.tv_type));

        // Tapping a row opens a confirmation dialog, and its positive button starts the unbind off
        // the main thread.
        rows.getChildAt(0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to 100 rounds of 20 ms sleep plus 20 ms of looper time, stopping as soon as
        // the row disappears.
        for (int i = 0; i < 100 && rows.getChildCount() == 2; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(1, rows.getChildCount());
        assertEquals("AA:BB:CC:00:01:02", text(rows.getChildAt(0), R.id.tv_device_id));
        assertEquals("设备已解绑", ShadowToast.getTextOfLatestToast());
        // Only the unbound type's session id is cleared, to an empty string. The heart strap's
        // address is kept.
        assertEquals("", UserSession.getInstance().getBoatDevice());
        assertEquals("AA:BB:CC:00:01:02", UserSession.getInstance().getHeartAddress());
        JSONArray left = serverDevices(account);
        assertEquals(1, left.length());
        assertEquals("heart-ble", left.getJSONObject(0).getString("type"));
        assertEquals(1, new LocalDataStore().getUserDevices().size());
    }

    @Test
    public void unbindTmSendsTheStopCommandAndUnbindsWhenTheBikeAnswers() throws Exception {
        String account = signIn();
        BleDevices.Device bike = BleDevices.machine("YEJ-Bike01", "AA:BB:CC:00:02:01", -60);
        // The bike is bound on the server and locally, and the session points at it, before the
        // unbind screen opens.
        bindAsTheAppDoes(account, bike.address, bike.name, "ble-TM");
        UserSession.getInstance().setBleDeviceId(bike.address);

        UnbindTMBleActivity screen = Robolectric.buildActivity(UnbindTMBleActivity.class).setup().get();
        assertEquals("当前绑定设备： YEJ-Bike01", text(screen.getWindow().getDecorView(), R.id.statusText));
        // Gives the screen time to connect to the bike and turn on notifications, which the next
        // line checks.
        idle(500);
        assertTrue(bike.isNotifying());

        screen.findViewById(R.id.btUnbindTM).performClick();
        // Pressing unbind only sends the four stop bytes. The screen stays open and the server
        // still lists the device until the bike answers.
        assertEquals(Arrays.asList("A5 55 03 5A"), bike.written());
        assertFalse(screen.isFinishing());
        assertEquals(1, serverDevices(account).length());

        // The bike echoes the same four bytes. That reply triggers the unbind on the server and
        // locally, the toast, and the screen closing.
        bike.notify("A5 55 03 5A");
        waitFor(screen);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverDevices(account).length());
        assertEquals(0, new LocalDataStore().getUserDevices().size());
        assertEquals("", UserSession.getInstance().getDeviceId());
    }

    @Test
    public void bicycleServiceBroadcastsEveryGattEvent() throws Exception {
        BleDevices.Device bike = BleDevices.machine("SMART-B2", "AA:BB:CC:00:03:01", -60);
        List<Intent> events = listen("com.bluetooth.yej.bicycle.");
        // Binding the service returns its binder, and the binder gives the service object.
        // initialize must run before connect.
        BicycleBluetoothService service = ((BicycleBluetoothService.BicycleBinder) bind(BicycleBluetoothService.class)).getService();
        service.initialize();
        service.connect(bike.address);
        idle(100);
        // Connecting produces exactly two broadcasts, in this order: connected, then services
        // discovered.
        assertEquals(Arrays.asList("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED",
                "com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED"), actions(events));

        BluetoothGattCharacteristic data = characteristic(service.getServices(), GattUuids.NOTIFY_UUID);
        service.enableNotification(data, true);
        bike.notify("A5 55 0A FF 00");
        idle(50);
        Intent last = events.get(events.size() - 1);
        assertEquals("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE", last.getAction());
        // Notified bytes arrive as upper-case hex pairs separated by single spaces. Written bytes,
        // as recorded by the fake bike, use the same form.
        assertEquals("A5 55 0A FF 00", last.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));

        service.writeCharacteristic(characteristic(service.getServices(), GattUuids.WRITE_UUID), new byte[]{0x15, 0x55, 0x03, 0x55});
        assertEquals(Arrays.asList("15 55 03 55"), bike.written());

        service.disconnect();
        idle(50);
        // After disconnect the newest broadcast is the disconnected action.
        assertEquals("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED", events.get(events.size() - 1).getAction());
    }

    @Test
    public void heartServiceReadsTheRateInEightAndSixteenBitFormats() throws Exception {
        BleDevices.Device strap = BleDevices.strap("Heart-01", "AA:BB:CC:00:04:01", -55);
        List<Intent> events = listen("com.bluetooth.yej.heart.");
        HeartBluetoothService service = ((HeartBluetoothService.HeartBinder) bind(HeartBluetoothService.class)).getService();
        service.initialize();
        service.connect(strap.address);
        idle(100);
        assertEquals(Arrays.asList("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED",
                "com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"), actions(events));
        service.enableNotification(characteristic(service.getServices(), GattUuidUtils.NOTIFY_UUID), true);

        // Byte 0 is the flags byte of the standard Heart Rate Measurement. When bit 0 is clear,
        // the rate is one unsigned byte; when it is set, the rate is two bytes, low byte first.
        // For example, 0x2C then 0x01 gives 0x012C = 300. In 0x16 bit 0 is clear and bit 4 is set,
        // so the RR bytes after 0xB4 must not change the rate of 180.
        strap.notify(new byte[]{0x00, 72});                          // UINT8
        strap.notify(new byte[]{0x16, (byte) 0xB4, 0x20, 0x03});     // UINT8 180, contact bits and an RR interval
        strap.notify(new byte[]{0x01, 0x2C, 0x01});                  // UINT16 300
        strap.notify(new byte[]{0x01, 0x48, 0x00});                  // UINT16 72
        idle(50);
        // Only the data broadcasts are kept; their extra carries the rate as decimal text, in the
        // order the bytes were notified.
        List<String> rates = new ArrayList<>();
        for (Intent e : events) {
            if (e.getAction().endsWith("ACTION_DATA_AVAILABLE")) {
                rates.add(e.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA"));
            }
        }
        assertEquals(Arrays.asList("72", "180", "300", "72"), rates);
    }

    @Test
    public void eachScanModeListsOnlyItsNamePrefixes() {
        // Signals get weaker down the list, so each expected list keeps registration order.
        // "Other" has the strongest signal, -20, yet matches no mode, and FUSE-1 is a strap that
        // the heart mode does not list.
        BleDevices.machine("YEJ-Bike01", "AA:BB:CC:00:05:01", -60);
        BleDevices.machine("TM-SMART-S9", "AA:BB:CC:00:05:02", -61);
        BleDevices.machine("BoatPro-7", "AA:BB:CC:00:05:03", -62);
        BleDevices.machine("ZYBLE-pro2", "AA:BB:CC:00:05:04", -63);
        BleDevices.machine("YEJ-QM3", "AA:BB:CC:00:05:05", -64);
        BleDevices.machine("Smart-X", "AA:BB:CC:00:05:06", -65);
        BleDevices.machine("ROPE-1", "AA:BB:CC:00:05:07", -66);
        BleDevices.machine("jfl-wheel", "AA:BB:CC:00:05:08", -67);
        BleDevices.strap("Polar H7", "AA:BB:CC:00:05:09", -68);
        BleDevices.strap("ZY-HEART-01", "AA:BB:CC:00:05:0A", -69);
        BleDevices.strap("FUSE-1", "AA:BB:CC:00:05:0B", -70);
        BleDevices.machine("Other", "AA:BB:CC:00:05:0C", -20);

        // "ble" and "elliptical-ble" list the same machines. Smart-X is listed both here and in
        // boat mode.
        assertEquals(Arrays.asList("YEJ-Bike01", "TM-SMART-S9", "Smart-X"), scanIn("ble"));
        assertEquals(Arrays.asList("YEJ-Bike01", "TM-SMART-S9", "Smart-X"), scanIn("elliptical-ble"));
        assertEquals(Arrays.asList("BoatPro-7", "ZYBLE-pro2", "YEJ-QM3", "Smart-X"), scanIn("boat-ble"));
        assertEquals(Arrays.asList("ROPE-1"), scanIn("rope-ble"));
        assertEquals(Arrays.asList("jfl-wheel"), scanIn("wheel-ble"));
        assertEquals(Arrays.asList("Polar H7", "ZY-HEART-01"), scanIn("heart-ble"));
    }

    @Test
    public void localStoreDeviceChecksGoByTheLastRowOfTheType() {
        // device() stamps each row with the session's account id, so the account must be set
        // before the rows are built.
        UserSession.getInstance().setAccountId("u-store");
        LocalDataStore store = new LocalDataStore();
        store.insertUserDevice(device("AA:BB:CC:00:06:01", "BoatPro-7", "boat-ble"));
        store.insertUserDevice(device("AA:BB:CC:00:06:02", "YEJ-QM3", "boat-ble"));
        store.insertUserDevice(device("AA:BB:CC:00:06:03", "TM-SMART-S9", "ble"));
        store.insertUserDevice(device("AA:BB:CC:00:06:04", "SMART-E", "elliptical-ble"));

        // There are two boat rows and YEJ-QM3 is the later one, so the QM check passes and the
        // BoatPro check fails. In the same way, TM-SMART-S9 is the only "ble" row, so the TM-SMART
        // check passes and the plain SMART check fails.
        assertTrue(store.hasYejQmDevice());
        assertFalse(store.hasBoatProDevice());
        assertFalse(store.hasBoatBleDevice());
        assertFalse(store.hasDevice(device("", "", "boat-ble")));
        assertFalse(store.hasDevice(device("", "", "rope-ble")));
        assertTrue(store.hasTmSmartDevice("ble"));
        assertFalse(store.hasSmartDevice("ble"));
        assertTrue(store.hasSmartDevice("elliptical-ble"));
        assertTrue(store.hasDeviceWithPrefix("elliptical-ble", "SMART"));
        assertFalse(store.hasYejBike());
        // The name lookup for "boat-ble" returns BoatPro-7, even though YEJ-QM3 is the later row.
        // With no "ble-TM" row at all, the lookup returns "YEJ-Bike".
        assertEquals("BoatPro-7", store.getDeviceNameByType("boat-ble"));
        assertEquals("YEJ-Bike", store.getDeviceNameByType("ble-TM"));

        // Deleting is done by address and type together. Once YEJ-QM3 is gone, BoatPro-7 is the
        // last boat row and the two checks swap.
        store.deleteUserDevice("AA:BB:CC:00:06:02", "boat-ble");
        assertTrue(store.hasBoatProDevice());
        assertFalse(store.hasYejQmDevice());
    }

    // ---- helpers ----

    /** The same two steps the scan screen takes on a bind: the server call, then the local row. */
    private static void bindAsTheAppDoes(String account, String address, String name, String type) throws Exception {
        // Throws if the server call fails, so the local row is written only after the server has
        // accepted the bind.
        HttpClient.post(ApiUrls.BASE_URL + "userdevice/bindDeviceForBLE", new JSONObject()
                .put("accountId", account).put("deviceId", address).put("deviceName", name).put("type", type));
        UserDeviceBean bean = device(address, name, type);
        // Replaces the session account that device() filled in with the account passed by the
        // caller.
        bean.setAccountId(account);
        new LocalDataStore().insertUserDevice(bean);
    }

    private static UserDeviceBean device(String address, String name, String type) {
        UserDeviceBean bean = new UserDeviceBean();
        bean.setDeviceId(address);
        bean.setDeviceName(name);
        bean.setDeviceAlias("");
        bean.setType(type);
        bean.setAccountId(UserSession.getInstance().getAccountId());
        bean.setInstruction("");
        return bean;
    }

    private static JSONArray serverDevices(String account) throws Exception {
        // The account id is appended to the query string as it is, and the response body is parsed
        // as a JSON array of bound devices.
        return new JSONArray(HttpClient.get(ApiUrls.BASE_URL + "userdevice/findByAccountId?accountId=" + account));
    }

    private static List<String> scanIn(String type) {
        // Each call builds a fresh scan screen in the given mode and collects what it lists after
        // one second of looper time.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BLEDeviceScanActivity.class).putExtra("type", type);
        BLEDeviceScanActivity scan = Robolectric.buildActivity(BLEDeviceScanActivity.class, intent).setup().get();
        idle(1000);
        List<String> names = listed(scan);
        scan.finish();
        // The screen is finished and the looper advanced three seconds, so the closed screen's
        // posted work runs before the next call builds another screen.
        idle(3000);
        return names;
    }

    /** The names the scan screen's list shows, top to bottom. */
    private static List<String> listed(BLEDeviceScanActivity scan) {
        ListView list = scan.findViewById(R.id.listView1);
        // Robolectric's ListView shadow turns the adapter's items into child views, so
        // getChildCount and getChildAt see every row.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.tvAName));
        }
        return names;
    }

    /**
     * Expects listed() to have run on this screen first, so the rows exist as children. An index
     * past the end gives null.
     */
    private static View row(BLEDeviceScanActivity scan, int i) {
        return ((ListView) scan.findViewById(R.id.listView1)).getChildAt(i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The receiver is registered on the application and stays registered. Intents are recorded in
     * the order they arrive.
     */
    private static List<Intent> listen(String prefix) {
        final List<Intent> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE"}) {
            filter.addAction(prefix + a);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        return events;
    }

    private static List<String> actions(List<Intent> events) {
        List<String> out = new ArrayList<>();
        for (Intent e : events) {
            out.add(e.getAction());
        }
        return out;
    }

    private static IBinder bind(Class<?> service) {
        // A one-element array lets the anonymous connection hand the binder back out of the
        // callback.
        final IBinder[] binder = new IBinder[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                binder[0] = b;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Under Robolectric the connection callback is delivered through the main looper, so
        // binder[0] stays null until the looper runs.
        idle(10);
        return binder[0];
    }

    /**
     * Returns the characteristic from the first service that has the UUID. If no service has it,
     * throwing AssertionError fails the test at this point.
     */
    private static BluetoothGattCharacteristic characteristic(List<BluetoothGattService> services, String uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c != null) {
                return c;
            }
        }
        throw new AssertionError("no characteristic " + uuid);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets the screen's own worker thread reach the server and post back, until it closes. */
    private static void waitFor(Activity activity) throws InterruptedException {
        // Each round sleeps 20 ms so the worker thread can run, then idles the looper so the
        // results it posted are handled. After 100 rounds (about two seconds) the assertion fails
        // if the screen is still open.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(activity.isFinishing());
    }
}
