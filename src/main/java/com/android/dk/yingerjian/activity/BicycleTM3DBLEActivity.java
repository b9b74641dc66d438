/*
 * Connects a fitness bike and an optional heart-rate strap over BLE and feeds the bike's live data
 * into a Unity scene hosted by this activity. Each device has its own bound service, broadcast
 * receiver and GATT discovery routine; a receiver marks the link as up, picks the notify and write
 * characteristics once services are discovered, and hands each data frame to the parser. The
 * parser turns the hex tokens of a bike frame into speed, distance, calories, cadence and
 * resistance, then sends them to the Unity object "movePlayer". Unity calls back in to start
 * counting, change resistance, report results and read user details. Counting state, the
 * clear-zero handshake and the revolution total are shared between the receiver, sendCommand and
 * the result handler, so their order matters.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.android.dk.unity3d.UnityPlayerActivity;
import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.unity3d.player.UnityPlayer;

import user.LocalDataStore;
import user.UserSession;

import dialog.LiveRoomDialog;
import dialog.MusicDialog;

import gatt.GattUuidUtils;
import gatt.GattUuids;

import upload.RecordUploader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.HexFormatter;
import app.util.LogUtil;
import app.util.NetworkUtils;
import app.util.TimeUtils;

@SuppressLint("NewApi")
public class BicycleTM3DBLEActivity extends UnityPlayerActivity {

    private static BicycleTMBleActivity instance;
    /**
     * 控制台和单车蓝牙
     */
    public BluetoothAdapter mBluetoothAdapter;//bluetooth adapter

    public String address;//bluetooth address
    public String deviceName;//bluetooth name

    /**
     * Set by displayGattServices when a characteristic's UUID matches one of the two bike notify
     * UUIDs; notifications are enabled on it at the same moment.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;//write & receive data
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Static, so it outlives one activity instance; onCreate skips initble, and with it the bind,
     * whenever a previous instance left this non-null.
     */
    public static BicycleBluetoothService mBluetoothLeService;

    /**
     * Static and created only when null in onResume; the teardown clears it, so the next scene
     * registers its own receiver.
     */
    private static BroadcastReceiver mGattUpdateReceiver;

    private boolean mNetworkAvailable;//网络状态是否正常

    private BroadcastReceiver mNetworkReceiver;


    /**
     * Display strings for the latest frame, rebuilt by dataProcess; kcal is also rewritten each
     * second by the sport timer task.
     */
    String distance = "0.00";
    String kcal = "0";
    String sp = "0";
    String circle = "0";
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Bytes sent to the bike to zero its counters; sendCommand treats any command containing this
     * text as the start of the clear-zero handshake.
     */
    public final String clearData = "A5 55 AA 5A";

    /**
     * Characteristics grouped per GATT service in discovery order; replaced wholesale on each
     * discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<>();

    public String startTime = null;
    public String endTime;
    double speed;
    public boolean mConnected = false;

    /**
     * Resistance command template; the middle placeholder takes the resistance value as rendered
     * by HexFormatter.toHex.
     */
    public final String cmdResistance = "A5 50 %s 5A";
    public Handler mHandler = new Handler();

    static LiveRoomDialog liveDialog;
    MusicDialog musicDialog;

    /**
     * Heart rate shown in Unity: the strap's value while it is connected, otherwise the heart byte
     * of each bike frame, and "0" right after the strap disconnects.
     */
    String currentHeart = "0";

    /**
     * Chooses how sendCommand encodes text: false means space-separated hex tokens, true means the
     * raw string bytes.
     */
    boolean bicycle_ascii_mode = false;

    /**
     * One decimal place with at least one integer digit, e.g. 25.8 or 0.0.
     */
    DecimalFormat df = new DecimalFormat("#####0.0");

    PowerManager.WakeLock wakeLock;
    /**
     * Current resistance, changed by upDrag/downDrag in steps of 3 and overwritten by every parsed
     * frame, capped at 100.
     */
    int resistance = 0;

    /**
     * Total wheel revolutions reported by the bike in the last frame; used for the clear-zero
     * check and the average cadence on upload.
     */
    long sumCircle = 0;

    private Timer earphoneTimer;
    private SportTimerTask earphoneTask;
    /**
     * Seconds elapsed since isBiking started the timer, incremented on the UI thread.
     */
    private int totalTimes;
    double sportKcal;
    double speedForSecond;


    /**
     * Zeroes the bike first while the link is still up, then disconnects, unregisters the receiver
     * and unbinds; if any step throws, the rest are skipped and mBluetoothLeService keeps its
     * value.
     */
    public void DestoryBlueToothService() {
        try {
            sendCommand(clearData);
            unConnectDevice();
            unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder cast requires that the bound service is BicycleBluetoothService; the
            // static field is shared with any later instance.
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();

            // Initialise must run before connect; the connect is skipped when no bike address is
            // stored in the session.
            mBluetoothLeService.initialize();

            // Automatically connects to the BLE device upon successful start-up initialization.
            if (address != null) {
                mBluetoothLeService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    /**
     * Bounds kept by upDrag and downDrag; dataProcess only applies the upper one.
     */
    int ResistanceMax = 100;
    int ResistanceMin = 1;

    /**
     * Lowers resistance by 3 but never below ResistanceMin; for example 3 becomes 0 and is clamped
     * to 1, and a call at 1 returns at once.
     */
    public void downDrag() {
        DebugLogger.log("^^^^^^^^^^^^^^206     ReduceResistance");

        if (resistance <= ResistanceMin)
            return;
        resistance = resistance - 3;
        if (resistance <= ResistanceMin) {
            resistance = ResistanceMin;
        }

        // The new level reaches the bike only while a ride is counting; otherwise only the local
        // value changes and the next frame may overwrite it.
        if (isStartCount)
            sendCommand(String.format(cmdResistance, HexFormatter.toHex(resistance)));
    }

    /**
     * Raises resistance by 3 but never above ResistanceMax; for example 99 becomes 102 and is
     * clamped to 100.
     */
    public void upDrag() {

        DebugLogger.log("^^^^^^^^^^^^^^206     AddResistance");

        if (resistance >= ResistanceMax)
            return;
        resistance = resistance + 3;
        if (resistance >= ResistanceMax) {
            resistance = ResistanceMax;
        }

        if (isStartCount)
            sendCommand(String.format(cmdResistance, HexFormatter.toHex(resistance)));
    }

    public void updateConnectionState(int resourceId) {
    }


    private BroadcastReceiver mHeartGattUpdateReceiver;

    public String addressHeart;
    public static HeartBluetoothService mHeartBluetoothService;
    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics =
            new ArrayList<>();


    public boolean mHeartConnected = false;
    private BluetoothGattCharacteristic mHeartWriteCharacteristic;

    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();

            mHeartBluetoothService.initialize();

            // Automatically connects to the BLE device upon successful start-up initialization.
            if (addressHeart != null) {

                mHeartBluetoothService.connect(addressHeart);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };


    /**
     * Reads the strap address from the session, binds the heart service, and starts the 200 ms
     * RSSI polling loop; the connect happens in the binding callback once the service is ready.
     */
    private void initHeartBLE() {
        addressHeart = UserSession.getInstance().getHeartAddress();

        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);


        // The loop reposts itself, so it runs until onDestroy clears the handler.
        mHandler.postDelayed(runnableHeart, 200);


    }

    public void unConnectHeartDevice() {
        try {

            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a stored strap address; if the service is not bound yet the call throws
     * and the exception is only logged.
     */
    public void connectHeartDevice() {
        try {


            if (addressHeart != null) {

                mHeartBluetoothService.connect(addressHeart);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds, but does not register, the strap receiver; onResume registers it with
     * heartIntentFilter, whose action strings must match those compared here.
     */
    public void RegisterHeartBroadcastReceiver() {
        mHeartGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {


                    // Only the flag changes on connect; the characteristic lookup waits for the
                    // services-discovered broadcast.
                    mHeartConnected = true;
                    DebugLogger.log("ccccccccccccccccccccccccc    77555 蓝牙已连接了  ");

                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mHeartConnected = false;
                    // Resetting to "0" lets dataProcess take the heart byte from bike frames again
                    // on its next frame.
                    currentHeart = "0";

                    DebugLogger.log("ccccccccccccccccccccccccc    77555  未连接 ");

                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
                        .equals(action)) {
                    try {
                        displayHeartGattServices(mHeartBluetoothService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                    mHeartConnected = true;
                    // The strap's payload text is used as the heart value as is, after trimming; a
                    // receipt also counts as proof of a live link.
                    String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();


                    currentHeart = data;


                    DebugLogger.log(currentHeart + "   ccccccccccccccccccccccccc    77555   "
                            + data);


                }
            }
        };
    }


    /**
     * Parses one bike frame of space-separated hex tokens: tokens 2-3 give cadence, 4-5
     * resistance, 6-9 total revolutions, 10 the sport mode and 11 the heart rate. The results are
     * pushed to Unity as one comma-separated string. It only runs while a ride is counting.
     */
    private void dataProcess(Intent intent) {
        String str = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] tmp = str.split(" ");
        DebugLogger.log("vvvvvvvvvvvvv215  " + intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));


        // Clear-zero handshake: after a clear command the bike is asked again on every frame until
        // the revolution total of the previous frame drops below 100, then the flag is lifted.
        if (isClearZeroStatus) {

            if (sumCircle < 100) {
                isClearZeroStatus = false;

            } else {
                sendCommand(clearData);

            }

        }

        // Frames with fewer than ten tokens are dropped after the handshake step.
        if (tmp.length < 10)
            return;


        // This is hex data mode.
        int cadence = Integer.valueOf(tmp[2] + tmp[3], 16);

        // Two tokens are joined before parsing, e.g. "00" and "64" give "0064", which is 100.
        resistance = Integer.valueOf(tmp[4] + tmp[5], 16);

        if (resistance >= 100) {
            resistance = 100;
        }
        // Treats each cadence unit as one 4.3 m turn per minute: cadence 100 gives 100 * 60 * 4.3
        // / 1000 = 25.8 km/h, and anything above 60 is capped at 60.
        double spd = cadence * 60 * 1.0 * 4.3 / 1000.0;
        if (spd > 60) {
            spd = 60.0;
        }
        String sp = df.format(spd);
        // Distance

        int c = Integer.valueOf(tmp[6] + tmp[7] + tmp[8] + tmp[9], 16);
        // Four tokens form a 32-bit count; 1000 revolutions give 1000 * 4.3 / 1000 = 4.3 km.
        sumCircle = c;
        double distance_t = (c * 4.3) / 1000.0;
        // Calories are taken as 15 per km, so 4.3 km gives 64.5 before kcalFormat is applied.
        kcal = AppUtils.kcalFormat.format(15 * distance_t);
        distance = AppUtils.distanceFormat.format(distance_t);


        // The mode byte is stored in the session on every frame that carries it.
        if (tmp.length > 10) {
            int sportMode = Integer.valueOf(tmp[10], 16);
            UserSession.getInstance().setSportMode(sportMode);
        }

        // The bike's own heart byte is used only when no strap is connected, so a strap reading
        // always wins.
        if (!mHeartConnected && tmp.length > 11) {
            String heart = String.valueOf(Integer.valueOf(tmp[11], 16));

            currentHeart = heart;

        }

        // Field order Unity expects: speed, revolutions, kcal, distance, a fixed 5, cadence,
        // heart, a fixed 0, resistance.
        UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", sp + "," + sumCircle + "," + kcal + "," + distance + "," + "5" + "," + cadence + "," + currentHeart + "," + "0" + "," + resistance);

    }

    /**
     * Returns true when every character is 0-9, a-f or A-F; an empty string also returns true.
     */
    public static boolean is_hex_char(String s) {
        for (int i = 0; i < s.length(); i++) {
            char a = s.charAt(i);
            if (!((a >= '0' && a <= '9') || (a >= 'a' && a <= 'f') || (a >= 'A' && a <= 'F'))) {
                return false;
            }
        }
        return true;

    }

    /**
     * Writes a command to the bike only while connected and after the write characteristic has
     * been found; an empty command is dropped. In hex mode each token of two characters plus a
     * separator becomes one byte.
     */
    public void sendCommand(String cmd) {
        if (mConnected) {
            if (mWriteCharacteristic != null) {
                if (cmd.length() == 0)
                    return;
                if (!bicycle_ascii_mode) {
                    // One byte per three characters, rounded up: "A5 55 AA 5A" has length 11, so
                    // 11 / 3 = 3 plus 1 for the remainder gives 4 bytes.
                    int cmd_len = cmd.length() / 3;
                    if (cmd.length() % 3 != 0)
                        cmd_len++;
                    int index = 0;
                    int filllen = 0;
                    byte[] cmddata = new byte[cmd_len];
                    while (index < cmd.length()) {
                        int endIndex = index + 2;
                        if (endIndex > cmd.length())
                            endIndex = cmd.length();

                        String curcmd = cmd.substring(index, endIndex);

                        // Any token with a non-hex character aborts the whole command, so nothing
                        // is written.
                        if (!is_hex_char(curcmd)) {
                            return;
                        }
                        // Guards the byte array so that extra text cannot write past the computed
                        // length.
                        if (filllen >= cmd_len) {
                            break;
                        }
                        cmddata[filllen] = (byte) Integer.parseInt(curcmd, 16);
                        filllen++;

                        index = index + 3;
                    }


                    // The service is checked again here because it can be cleared by unbinding
                    // between calls.
                    if (mWriteCharacteristic != null && mBluetoothLeService != null)
                        mBluetoothLeService
                                .writeCharacteristic(mWriteCharacteristic, cmddata);
                } else {
                    byte[] cmddata = new byte[cmd.length()];
                    byte[] tmp = cmd.getBytes();
                    mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, tmp);

                }
            }

            // The handshake flag is set whenever a clear command is sent while connected, even if
            // the write characteristic was not found yet.
            if (cmd.contains("A5 55 AA 5A")) {

                isClearZeroStatus = true;
            }

        }
    }

    /**
     * Walks the bike's discovered services and characteristics, keeps them grouped in
     * mGattCharacteristics, and picks the notify and write characteristics by matching their UUIDs
     * against GattUuids; the name/UUID maps it builds stay local.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData =
                new ArrayList<>();
        // Replaced, not appended to, so a repeated discovery does not duplicate entries.
        mGattCharacteristics = new ArrayList<>();


        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, GattUuids.getName(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, GattUuids.getName(uuid,
                        unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                // The notify characteristic is kept when its UUID equals either bike notify UUID,
                // compared ignoring case; enabling notification here is what starts the
                // DATA_AVAILABLE broadcasts.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuids.NOTIFY_UUID_1) == 0 ||
                            gattCharacteristic.getUuid().toString()
                                    .compareToIgnoreCase(GattUuids.NOTIFY_UUID_2) == 0) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.enableNotification(gattCharacteristic, true);
                    }
                }
                // The write characteristic is kept when its UUID equals either bike write UUID;
                // sendCommand does nothing until this has been set.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) >
                        0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuids.WRITE_UUID_1) == 0 ||
                            gattCharacteristic.getUuid().toString()
                                    .compareToIgnoreCase(GattUuids.WRITE_UUID_2) == 0) {
                        mWriteCharacteristic = gattCharacteristic;
                    }

                }

            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }


    }

    /**
     * Same walk as for the bike, but for the heart strap, using the single notify and write UUIDs
     * from GattUuidUtils and the heart service.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData =
                new ArrayList<>();
        // Replaced on each discovery so the list holds only the latest service set.
        mHeartGattCharacteristics = new ArrayList<>();


        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData
                    .put(LIST_NAME, GattUuidUtils.getName(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, GattUuidUtils.getName(uuid,
                        unknownCharaString));


                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.HEART_NOTIFY_UUID) == 0) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        // Turning on notifications is what makes the heart service send
                        // DATA_AVAILABLE broadcasts with readings.
                        mHeartBluetoothService.enableNotification(gattCharacteristic, true);
                    }


                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) >
                        0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.HEART_WRITE_UUID) == 0) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }

                }

            }
            mHeartGattCharacteristics.add(charas);

            gattCharacteristicData.add(gattCharacteristicGroupData);
        }


    }


    /**
     * Actions for the bike receiver; they must match the strings the bike service broadcasts and
     * the receiver compares.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Actions for the strap receiver, with the heart prefix so the two devices' events never mix.
     */
    private static IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * The teardown and the Unity quit are posted to the UI thread, and the base back handling then
     * runs.
     */
    @Override
    public void onBackPressed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLogger.log("QQQQQ   242");
                DestoryBlueToothService();
                mUnityPlayer.quit();
            }
        });

        super.onBackPressed();
    }

    /**
     * Stops with a toast on devices without BLE, turns the adapter on if it is off, binds the bike
     * service and starts RSSI polling; any exception is only logged.
     */
    private void initble() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // enable() only asks for the adapter to turn on, so it may still be off when the
            // service connects.
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // Starts the 200 ms RSSI loop, which keeps polling until onDestroy clears the handler.
            mHandler.postDelayed(runnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取账户id
     */
    public String getAccountId() {
        return UserSession.getInstance().getAccountId();
    }

    /**
     * Returns 5 when the session phone equals one of two fixed values and 0 otherwise.
     */
    public int getAdministrators() {
        DebugLogger.log("tttttttttttttttttt  " + UserSession.getInstance().getUserId());
        return UserSession.getInstance().getPhone().equals("13800000001")||UserSession.getInstance().getPhone().equals("13800000002")? 5 : 0;
    }

    /**
     * 获取用户头像url地址
     */
    public String getUserAvatar() {
        // Builds the avatar address from the stored imageUrl column; null, empty and the literal
        // text "null" all count as missing and give the default avatar.
        String url = "";
        LocalDataStore localData = new LocalDataStore();
        String headUrl = localData.getUserColumn("imageUrl");
        DebugLogger.log(headUrl + "          xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        if (headUrl != null && !"".equals(headUrl) && !"null".equals(headUrl)) {
            url = net.ApiUrls.IMAGE_URL + headUrl;
        } else {
            url = net.ApiUrls.IMAGE_URL + "avatar/default_avatar.png";
        }
        return url;
    }

    public String getNicknameToUnity() {
        return UserSession.getInstance().getNickname();
    }

    /**
     * Only scene type "8" gets a JSON object, built from the account id and intent extras for this
     * user and the opponent; every other scene gets an empty string.
     */
    public String getPKInfo() {
        JSONObject pkObject = null;
        if (scenseType.equals("8")) {
            pkObject = new JSONObject();
            try {
                pkObject.put("selfAccountIdStr", UserSession.getInstance().getAccountId());
                pkObject.put("selfHeadImageUrlStr", getIntent().getStringExtra("selfHeadImageUrlStr"));
                //  下面是对手的信息
                pkObject.put("oppnentNickNameStr", getIntent().
                        getStringExtra("oppnentNickNameStr"));
                pkObject.put("oppnentAccountIdStr", getIntent().
                        getStringExtra("oppnentAccountIdStr"));
                pkObject.put("oppentHeadImageUrlStr", getIntent().
                        getStringExtra("oppentHeadImageUrlStr"));
                pkObject.put("oppnentSpendTimeStr", getIntent().
                        getStringExtra("oppnentSpendTimeStr"));

                DebugLogger.log(getIntent().
                        getStringExtra("oppnentSpendTimeStr") + " ccccc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (pkObject != null) return pkObject.toString();
        else
            return "";
    }

    /**
     * Returns "1" by default and whenever the stored sex is missing, empty, the text "null" or
     * "1"; any other stored value gives "0".
     */
    public String getSex() {
        LocalDataStore localData = new LocalDataStore();
        Object[] userData = localData.getUserRow();
        String sex = "";
        String result = "1";
        if (userData != null && userData.length > 2) {
            if ("null".equals(userData[8].toString())) {
                sex = "1";
            } else if (userData[8].toString().length() > 0) {
                sex = userData[8].toString();
            } else {
                sex = "1";
            }

            result = sex.equals("1") ? "1" : "0";
        } else {
            sex = "1";
        }
        return result;
    }

    /**
     * Maps the session level text to a game level by comparing with three string resources; an
     * unmatched level gives "1".
     */
    public String getGameLevel() {
        String levelStr = "1";
        if (UserSession.getInstance().getLevel().equals(getString(R.string.level_dog))) {
            levelStr = "1";
        } else if (UserSession.getInstance().getLevel().equals(getString(R.string.level_horse))) {
            levelStr = "2";
        } else if (UserSession.getInstance().getLevel().equals(getString(R.string.level_lion))) {
            levelStr = "3";
        }
        return levelStr;
    }

    public String getGameRounds() {
        String level = UserSession.getInstance().getRounds() + "";
        return level;
    }

    public String getSceneType() {
        return scenseType;
    }

    private String scenseType = "1";

    /**
     * Takes the scene type from the "type" extra and the bike address from the session, then
     * starts BLE, the heart service, the connect attempts and the network watcher.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        scenseType = intent.getStringExtra("type");

        DebugLogger.log(scenseType + "  vvvvv    lastssssssssss ");
        address = UserSession.getInstance().getBikeAddress();

        // Binding is skipped when a static service is still held from an earlier instance.
        if (mBluetoothLeService == null)
            initble();
        //扫描心跳设备
        initHeartBLE();
        connectDevice();
        initNetwork();
    }


    @Override
    protected void onDestroy() {

        // Releases dialogs, stops all posted callbacks including the RSSI loops, tears down both
        // BLE links, then the network receiver and the timer.
        super.onDestroy();
        if (liveDialog != null) {
            liveDialog.release();
            liveDialog.dismiss();
            liveDialog = null;
        }
        if (musicDialog != null) {
            musicDialog.release();
            musicDialog.dismiss();
        }
        // Removing all callbacks stops both self-reposting RSSI runnables before the handler is
        // dropped.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        DestoryBlueToothService();
        destoryHeartBlueToothService();

        address = null;
        unRegisterNetworkReceiver();

        if (earphoneTimer != null) {
            earphoneTimer.cancel();
            earphoneTimer = null;
        }
        if (earphoneTask != null) {
            earphoneTask.cancel();
            earphoneTask = null;
        }
        totalTimes = 0;

    }


    /**
     * Releases the wake lock acquired in onResume, so the screen may dim while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null)
            wakeLock.release();
    }


    /**
     * Keeps the screen bright while shown, and registers each GATT receiver only if its field is
     * still null, so repeated resumes do not register twice.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock =
                pm
                        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                                "ContentValues");

        wakeLock.acquire();

        if (mGattUpdateReceiver == null) {
            RegisterBroadcastReceiver();
            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }


        if (mHeartGattUpdateReceiver == null) {
            RegisterHeartBroadcastReceiver();
            registerAppReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
        }


    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so only broadcasts from
     * this app reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Builds the bike receiver; on data it either parses the frame while counting, or sends a
     * clear command so the bike's counters stay at zero until the ride starts.
     */
    public void RegisterBroadcastReceiver() {
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {

                    mConnected = true;
                    // The tips panel is hidden only after Unity has asked for the status through
                    // getBLESatatus, which means the scene is loaded.
                    if (isIntoScence) {
                        UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipsPanel", "");
                    }

                } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // On disconnect the adapter is asked to turn on again if it is off, and Unity
                    // is told to abort counting.
                    mConnected = false;
                    try {
                        if (!mBluetoothAdapter.isEnabled())
                            mBluetoothAdapter.enable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
                    updateConnectionState(R.string.disconnected);

                } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
                        .equals(action)) {
                    try {
                        displayGattServices(mBluetoothLeService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    mConnected = true;
                    updateConnectionState(R.string.connected);
                    // Outside a ride every frame triggers clearData, which also re-arms the
                    // clear-zero handshake.
                    if (isStartCount) {
                        dataProcess(intent);
                    } else {
                        sendCommand(clearData);
                    }

                }
            }
        };
    }

    //运动后返回数据
    public void getUnity3DSportResult(String startTime, String distance, String totalTimes,
                                      String sportTotalKcal, String endTime, String accountId, String isFinish) {
        // Takes a ride summary from Unity; a finished ride is uploaded once and the bike is
        // zeroed, while an unfinished one is stored locally, in both cases only if it passes the
        // distance, time and speed checks.
        int consumeTime;

        // totalTimes is "mm:ss"; "12:30" gives 12 * 60 + 30 = 750 seconds.
        String[] times = totalTimes.split(":");
        consumeTime = Integer.valueOf(times[0]) * 60
                + Integer.valueOf(times[1]);

        if (Boolean.parseBoolean(isFinish)) {
            // Clearing isStartCount makes a second finished report for the same ride return here
            // without uploading.
            if (!isStartCount)
                return;
            isStartCount = false;

            // Rides shorter than 0.1 km or 5 seconds are neither uploaded nor stored, though the
            // bike is still zeroed below.
            if (Double.parseDouble(distance) >= 0.1 && consumeTime > 5) {


                // Average speed in km/h from km and seconds: 5.0 km in 750 s gives 5.0 * 3600 /
                // 750 = 24.
                String sportSpeed = AppUtils.speedFormat.format(((Double.valueOf(distance) * 3600) / (consumeTime)));


                // Above 50 km/h the ride is rejected with a toast and nothing is uploaded.
                if (((Double.valueOf(distance) * 3600) / (consumeTime)) > 50) {

                    AppUtils.showToast(getResources().getString(R.string.speed_exceed));
                } else {

                    // Distance of at least 1 and under 5 km raises sport level 1; 5 km or more
                    // raises level 2.
                    if (Double.valueOf(distance) >= 1 && Double.valueOf(distance) < 5) {
                        UserSession.getInstance().updateSportLevel(1, true);
                    } else if (Double.valueOf(distance) >= 5) {
                        UserSession.getInstance().updateSportLevel(2, true);
                    }
                    LogUtil.log("3D 场景  天猫精灵  运动完上传数据  ");
                    // The last field is the average cadence: 1500 revolutions over 750 s give 1500
                    // / 750 * 60 = 120.
                    RecordUploader.upload(new BicycleUploadBean(accountId, distance,
                            sportTotalKcal, "" + sumCircle,
                            consumeTime + "", TimeUtils.formatTime(startTime),
                            TimeUtils.formatTime(endTime), "2", sportSpeed, "", (int) (sumCircle * 1.0F / consumeTime * 60.0F) + ""));

                }
                DebugLogger.log("sssssssss: startTime: " + startTime
                        + " end " + endTime + " distance: " + distance + " totalTimes: "
                        + totalTimes + " kcal: " + sportTotalKcal + "   avgspeed  " + sportSpeed);

            }
            // Runs for every finished report that passed the isStartCount check, so the next ride
            // starts from a zeroed bike.
            sendCommand(clearData);
            sumCircle = 0;
        } else {

            // The unfinished path does not check isStartCount and does not zero the bike; it only
            // stores the ride locally.
            if (Double.parseDouble(distance) >= 0.1 && consumeTime > 5) {

                String sportSpeed = AppUtils.speedFormat.format(((Double.valueOf(distance) * 3600) / (consumeTime)));
                if (((Double.valueOf(distance) * 3600) / (consumeTime)) > 50) {
                } else {                 //插入数据库
                    DebugLogger.log("ssssssssssssssssss   插入数据库：");
                    new LocalDataStore()
                            .saveSportData(new BicycleUploadBean(accountId, distance,
                                    sportTotalKcal, "" + sumCircle,
                                    consumeTime + "", TimeUtils.formatTime(startTime),
                                    TimeUtils.formatTime(endTime), "2", sportSpeed, "0", (int) (sumCircle * 1.0F / consumeTime * 60.0F) + ""));
                }
            }
        }
    }

    /**
     * Set once Unity has asked for the BLE status, after which connect events hide the tips panel.
     */
    boolean isIntoScence = false;

    /**
     * Reading the status also marks that the scene is ready for connect messages.
     */
    public boolean getBLESatatus() {
        isIntoScence = true;
        return mConnected;

    }

    /**
     * Unregisters any earlier network receiver before creating a new one, so only one is ever
     * registered.
     */
    public void initNetwork() {//unRegister when onDestroy()
        unRegisterNetworkReceiver();
        mNetworkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {


                String action = intent.getAction();


                // A loss of connectivity is reported to Unity only in scene type "8".
                if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mNetworkAvailable = NetworkUtils.isNetworkAvailable(BicycleTM3DBLEActivity.this);
                    if (!mNetworkAvailable) {
                        // 当网络从连接切换到断开时
                        if (scenseType.equals("8")) {
                            UnityPlayer.UnitySendMessage("movePlayer", "brokenNetwork", "");
                        }
                    }
                }
            }
        };
        // Register the broadcast receiver.
        registerNetworkReceiver();
    }

    public void unRegisterNetworkReceiver() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, intentFilter);
    }

    /**
     * False when the adapter was never fetched, for example on devices without BLE.
     */
    public boolean getBluetoothState() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }

        return false;

    }

    /**
     * Connects the bike and sends a clear command, then connects the strap; a failure in the bike
     * part skips the strap connect because both share one try block.
     */
    public void connectDevice() {
        try {

            if (address != null) {
                mBluetoothLeService.connect(address);

                sendCommand(clearData);
            }
            connectHeartDevice();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same order as the bike teardown: disconnect, unregister, unbind, then drop the service and
     * address; an exception stops the remaining steps.
     */
    public void destoryHeartBlueToothService() {
        try {

            unConnectHeartDevice();
            unregisterReceiver(mHeartGattUpdateReceiver);
            unbindService(mHeartServiceConnection);
            mHeartBluetoothService = null;
            addressHeart = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unConnectDevice() {
        try {
            mBluetoothLeService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts or stops counting from the text "true" or "false", reconnects, zeroes the bike, and
     * starts a fresh per-second timer.
     */
    public void isBiking(String str) {


        DebugLogger.log("    15766666666666666666    " + str);

        isStartCount = Boolean.parseBoolean(str);

        connectDevice();

        sendCommand(clearData);
        totalTimes = 0;

        earphoneSportTime();

        DebugLogger.log("是否在主线程：" + AppUtils.isMainThread());

    }

    //后台计时
    private void earphoneSportTime() {
        // Records the ride start time and ticks SportTimerTask every 1000 ms with no delay before
        // the first tick.
        startTime = TimeUtils.now();
        if (earphoneTimer != null) {
            earphoneTimer.cancel();
        }
        earphoneTimer = new Timer();
        earphoneTask = new SportTimerTask();
        earphoneTimer.schedule(earphoneTask, 0, 1000);
    }

    /**
     * Each tick is moved to the UI thread so the counters it updates are only changed there.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {      // UI thread
                @Override
                public void run() {
                    SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                    totalTimes++;
                    // Adds speedForSecond * 70.3 / 3600 per second; at 20 that is about 0.39 kcal
                    // per tick.
                    sportKcal = sportKcal + speedForSecond * 70.3 / 3600;
                    kcal = AppUtils.kcalFormat.format(sportKcal);

                }
            });
        }
    }

    /**
     * True while a ride is counting: frames are parsed and resistance commands sent; otherwise
     * frames trigger clear commands.
     */
    boolean isStartCount = false;
    /**
     * Set by sendCommand on a clear command and lifted by dataProcess once the bike's revolution
     * total is below 100.
     */
    boolean isClearZeroStatus = false;


    /**
     * 播放多媒体视频
     */
    public void showWatchLive() {
        // The static dialog is created once and reused; cancelling only stops playback and hides
        // it, so it is released in onDestroy.
        DebugLogger.log("sssssssss   showWatchLive");
        runOnUiThread(new Runnable() {      // UI thread
            @Override
            public void run() {
                if (liveDialog == null) {
                    liveDialog = new LiveRoomDialog(BicycleTM3DBLEActivity.this, R.style.noBackgroundDialog);
                }
                liveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (liveDialog != null) {
                            liveDialog.stopPlayback();
                            liveDialog.hide();
                        }

                    }
                });
                liveDialog.show();
                liveDialog.playVideo();

            }
        });

    }

    /**
     * Reuses one music dialog, stopping and hiding it on cancel; its close listener tells Unity to
     * show its own music control.
     */
    public void showMusic() {

        DebugLogger.log("sssssssss   showWatchLive");
        runOnUiThread(new Runnable() {      // UI thread
            @Override
            public void run() {
                if (musicDialog == null) {
                    musicDialog = new MusicDialog(BicycleTM3DBLEActivity.this, R.style.noBackgroundDialog);

                    DebugLogger.log("CCCCCCCCCCCCCCCC 1111  ");

                } else {

                    DebugLogger.log("CCCCCCCCCCCCCCCC    2222222222222   ");
                }

                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        musicDialog.stopMusic();
                        musicDialog.hide();
                    }
                });

                // closeMusic sends Unity the "showInnerMusic" message on the "Globa" object.
                musicDialog.setMusicDialogCloseListener(new MusicDialog.MusicDialogCloseListener() {
                    @Override
                    public void onClose() {

                        closeMusic();
                    }
                });

                musicDialog.show();
                musicDialog.showMusicPlayer();
                musicDialog.startMusic();
            }
        });

    }

    public void closeMusic() {

        UnityPlayer.UnitySendMessage("Globa", "showInnerMusic", "");
    }


    /**
     * Reads the strap's RSSI every 200 ms once the service is bound, reposting itself on mHandler
     * until the callbacks are removed.
     */
    Runnable runnableHeart = new Runnable() {
        @Override
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Same 200 ms RSSI loop for the bike service, started by initble.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (mBluetoothLeService != null) {
                mBluetoothLeService.readRssi();
            }


            mHandler.postDelayed(this, 200);
        }
    };

}
