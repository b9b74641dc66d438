/*
 * Runs a ride screen that binds two Bluetooth LE services, one for a bicycle and one for a
 * heart-rate device, and listens for their broadcasts to drive connection state, ride data and
 * screen casting. Each service connects once it is bound. Its receiver reacts to connected,
 * disconnected, services-discovered and data broadcasts, and discovery picks the write and notify
 * characteristics that sendCommand and the notifications rely on. While riding and not paused,
 * each bicycle notification is split into hex tokens, decoded into a count, distance, speed,
 * cadence and a value shown as calories, and pushed to the views and the cast display. A
 * one-second timer advances the ride clock only while speed is non-zero, and finishRide turns the
 * totals into an upload or a toast before resetState clears everything.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.views.CircleProgressBar;

import androidx.core.content.ContextCompat;

import base.BaseActivity;
import cast.ScreenCast;
import dialog.ConfirmDialog;
import gatt.GattUuids;
import gatt.HeartGattUuids;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.HexUtil;
import app.util.TimeUtils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 骑行界面
 *
 */
@SuppressLint("NewApi")
public class BoatHuaweiActivity extends BaseActivity implements View.OnClickListener {
    //==================  数据 ============

    private Typeface dinTypeface;

    // 车状态
    ImageView startIcon, pauseIcon, stopIcon, lockIcon;
    /**
     * Holds the controls shown while paused; pause makes it visible, and lock and finishRide hide
     * it again.
     */
    LinearLayout controlLayout;
    TextView connectStateText, deviceNameText;


    /**
     * debugValue1 to debugValue4 appear only in the toast after five fast taps on the speed text;
     * addressByte4 and addressByte5 are parsed from the bicycle address in bindBicycleService.
     */
    int debugValue1, debugValue2, debugValue3, debugValue4,addressByte4, addressByte5;


    // 进度
    CircleProgressBar progressBar;

    // 显示
    DecimalFormat distanceFormat = new DecimalFormat("#####0.0");
    /**
     * Latest distance as formatted by AppUtils.DISTANCE_FORMAT; finishRide parses it back to a
     * double, so it must stay numeric text.
     */
    String distanceText2 = "0.00";
    String  cadenceValue = "0";
    String  caloriesValue = "0";



    // 计时器
    private Timer timer;
    private ElapsedTask elapsedTask;
    /**
     * Seconds counted by ElapsedTask on the UI thread; the mm:ss text built from it is what
     * finishRide later reads back as the duration.
     */
    private int elapsedSeconds;


    /***
     * 车相关
     *
     */
    // 车地址
    public String bicycleAddress;


    public BluetoothAdapter bluetoothAdapter;


    /**
     * Chosen in discoverBicycleServices; sendCommand writes nothing while it is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Stored when notifications are enabled on the matching characteristic.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;


    //==================   骑行     ========================================================================

    private boolean riding = false;
    /**
     * Set by startTimer to TimeUtils.currentTime() and formatted as the ride start time in the
     * upload.
     */
    public String rideId = null;


    //  服务

    public static BicycleBluetoothService bicycleService;

    // 列表
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<>();

    /**
     * Set true on connect and on every data broadcast, and false on disconnect; sendCommand sends
     * nothing while it is false, and the go button only starts a ride when it is true.
     */
    public boolean bicycleConnected = false;
    /**
     * Runs the RSSI polling runnables; onDestroy clears its callbacks and sets it to null.
     */
    public Handler handler = new Handler();

    /**
     * Keys for the name/UUID maps built during service discovery.
     */
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";



    //=============================广播=============================================================================
    public final String stopCommand = "15 55 03 55";

    /**
     * Selects how sendCommand encodes: false parses space-separated hex pairs into bytes, true
     * sends the raw string bytes.
     */
    boolean writeAsText = false;


    /**
     * Speed as text from handleBicycleData, for example "12.5"; ElapsedTask treats exactly "0.0"
     * as stopped.
     */
    String speedValue = "0.0";


    /**
     * Two-byte value decoded from tokens 8 and 9; it is shown in the calories field and uploaded.
     */
    String heartRateValue = "0";




    /**
     * Last trimmed heart notification; it is only used in the cast text.
     */
    String heartRateBpm="0";




    //======================  车 服务 ================


    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder yields the service instance, which is initialized before connecting;
            // connect is only attempted when bindBicycleService has already set an address.
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();
            if (bicycleAddress != null) {
                bicycleService.connect(bicycleAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that later null checks, in RSSI polling and stopBicycleService, skip the
            // service.
            bicycleService = null;
        }
    };
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {

                bicycleConnected = true;

                // Writes the stop command right after connecting. If no write characteristic has
                // been found yet, nothing is written, but sendCommand still sets awaitingAck.
                sendCommand(stopCommand);

                showConnectedState();


            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {

                bicycleConnected = false;

                showDisconnectedState();

                // A lost link ends an active ride, so its totals are evaluated and the views are
                // reset.
                if (riding) {
                    finishRide();
                }

                try {
                    // Looks up the adapter again and asks to turn it on if it is off; any error is
                    // printed and ignored.
                    BluetoothManager bluetoothManager =
                            (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();

                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                try {
                    // Reads the discovered services from the bound service; an exception here,
                    // such as one from a null service, is printed and discovery is skipped.
                    discoverBicycleServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {

                // Any incoming data counts as proof of a live connection.
                bicycleConnected = true;

                DebugLogger.log("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCC  " + intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));

                // Data is parsed only during an unpaused ride. Outside a ride, each notification
                // triggers another stop command; while paused, notifications are dropped.
                if (riding) {
                    if (!paused) {
                        handleBicycleData(intent);
                    }
                } else {
                    sendCommand(stopCommand);
                }

            }

        }
    };

    /**
     * Reschedules itself every 200 ms to request an RSSI reading while the service is bound; it
     * keeps running until the handler's callbacks are removed.
     */
    Runnable bicycleReadRunnable = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }

            handler.postDelayed(this, 200L);

        }

    };

    //=============================广播=============================================================================
    boolean awaitingAck = false;

    /**
     * Parses one notification string of space-separated hex tokens and updates state, views and
     * cast text; it needs at least 15 tokens, indices 0 to 14.
     */
    private void handleBicycleData(Intent intent) {
        String result = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] data = result.split(" ");

        // Acknowledgement check: while awaiting, a notification containing the stop command text
        // clears the flag, and any other notification resends the command, which sets the flag
        // again.
        if (awaitingAck) {
            if (result.contains(stopCommand)) {
                awaitingAck = false;
            } else {
                // Resend stop if no ACK or bad ACK
                sendCommand(stopCommand);
            }
        }
        // 下面要读取到 data[14]
        if (15 > data.length) {
            return;
        }

        // Tokens 3 to 6 are joined highest index first, so little-endian, and read as base 16:
        // tokens 3 to 6 of "10","27","00","00" give "00002710", which is 10000.
        totalCount = Long.parseLong(HexUtil.toDecimalString(data[6]+data[5] + data[4] + data[3], 16));

        double distance = 0.0f;

        // Tokens 10 to 12 form a three-byte little-endian value divided by 1000; "E8","03","00"
        // give 1000, so the distance is 1.0.
        distance = Long.parseLong(HexUtil.toDecimalString(data[12] + data[11] + data[10], 16)) / 1000.0F;
         // The whole part comes from token 13 plus hundredths from token 14: "0C" and "32" give 12
         // + 50/100, so "12.5".
         speedValue =String.valueOf(Double.parseDouble(HexUtil.toDecimalString(data[13], 16))+(Double.parseDouble(HexUtil.toDecimalString(data[14], 16))/100));

        heartRateValue = "" + HexUtil.toDecimalString(data[9] + data[8], 16);

        distanceText2 = AppUtils.DISTANCE_FORMAT.format(distance);



        // setSpeed writes into heartRateText, so this view shows the count from tokens 3 to 6.
        setSpeed(""+totalCount);

        // Progress is speed times 2.5, truncated; a speed of 12.5 gives 31.
        progressBar.setProgress((int)(Double.parseDouble(speedValue)*10.0/4.0));

        speedText.setText(""+speedValue);

        // Cadence is the single token 2 read in base 16; for example "5A" gives "90".
        String cadence = ""+Integer.parseInt( HexUtil.toDecimalString(data[2], 16));


        // 显示

        setCadence( cadence );


        // 投屏
        {
            // The cast text shows the raw speed, the cadence, the last heart value, the formatted
            // distance and the current clock text, one per line.
            ScreenCast.getInstance().showText(getString(R.string.cast_speed)+speedValue+"\n"+getString(R.string.cast_cadence)+cadence+"\n"+getString(R.string.cast_heart)+heartRateBpm+"\n"+getString(R.string.cast_distance)+distanceText2+"\n"+getString(R.string.cast_time)+timeText.getText().toString());
        }


        // 显示
        {

            // setCalories receives the value decoded above from tokens 8 and 9.
            setCalories(heartRateValue);

            setDistance(distanceText2);

        }



    }

    /**
     * Count from tokens 3 to 6; resetState sets it back to zero, and finishRide uploads it along
     * with a per-minute rate.
     */
    long totalCount = 0;

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void discoverBicycleServices(List<BluetoothGattService> gattServices) {
        // A null list means nothing was discovered, and the previous characteristic choices are
        // kept.
        if (gattServices == null) return;

        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        // The name/UUID maps below are filled but stay local to this call; only
        // bicycleCharacteristics and the two chosen characteristics outlive it.
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Replaced on each discovery so it mirrors only the latest service list, with one inner
        // list per service in the same order.
        bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            // 将服务Service的信息保存进HashMap,然后放进HashMap构成的List中
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            // The display name comes from GattUuids.lookup, falling back to the unknown-service
            // string.
            currentServiceData.put(nameKey,
                    GattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            // 遍历服务Service里面的特征值Characteristic
            for (final BluetoothGattCharacteristic gattCharacteristic :
                    gattCharacteristics) {

                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey,
                        GattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    // The notify characteristic is the one whose UUID equals NOTIFY_UUID or
                    // NOTIFY_UUID_ALT, ignoring case. Notifications are enabled on it through the
                    // bound service so that data broadcasts start arriving; if several match, each
                    // gets notifications and the last one is kept.
                    if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID)==0||gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID_ALT)==0){
                        notifyCharacteristic=gattCharacteristic;
                        bicycleService.enableNotification(gattCharacteristic, true);
                    }
                }



                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                        > 0) {
                    // In the same way, the write characteristic is the last one matching
                    // WRITE_UUID or WRITE_UUID_ALT; sendCommand depends on it.
                    if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID)==0||gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID_ALT)==0){
                        writeCharacteristic = gattCharacteristic;
                    }
                }

            }

            // Kept per service so that indices line up with gattServices.
            bicycleCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Same pattern as the bicycle binding: initialize first, then connect only if
            // bindHeartService has already set heartAddress.
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Heart connection changes only update heartConnected and the log; no view changes.
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;
                DebugLogger.log("心率连接上了 " + heartConnected);
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                DebugLogger.log("心率=====了 " + heartConnected);
                    heartConnected = false;


            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // Same discovery flow as on the bicycle side, using HeartGattUuids.
                    discoverHeartServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // The extra is trimmed, so it must be present; the result goes to heartRateBpm for
                // the cast and to deviceNameText through setDeviceName.
                String result = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                result=result.trim();
                heartRateBpm=result;
                setDeviceName(result);


            }

        }
    };

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void discoverHeartServices(List<BluetoothGattService> gattServices) {
        // Mirrors discoverBicycleServices, but matches only the single heart NOTIFY_UUID and
        // WRITE_UUID.
        if (gattServices == null) return;

        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey,
                    HeartGattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic :
                    gattCharacteristics) {

                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey,
                        HeartGattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    // Enables notifications on the matching heart characteristic so that
                    // ACTION_DATA_AVAILABLE broadcasts follow.
                    if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.NOTIFY_UUID)==0){
                        heartNotifyCharacteristic=gattCharacteristic;
                        heartService.enableNotification(gattCharacteristic, true);
                    }
                }



                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                        > 0) {
                    if(gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattUuids.WRITE_UUID)==0){
                        heartWriteCharacteristic = gattCharacteristic;
                    }
                }

            }

            heartCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    /**
     * Starts a ride: stamps rideId, then schedules ElapsedTask on a new Timer to run immediately
     * and every 1000 ms after; resetState cancels both.
     */
    private void startTimer() {
        rideId = TimeUtils.currentTime();

        timer = new Timer();
        elapsedTask = new ElapsedTask();
        timer.schedule(elapsedTask, 0, 1000);
    }

    /**
     * These actions must match the ones the heart receiver compares against in onReceive.
     */
    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Acts only when UserSession reports the display as enabled: it detaches the cast and blanks
     * its text.
     */
    private void disconnectHeartDisplay() {
        if (user.UserSession.getInstance().isDisplayEnabled()) {
            ScreenCast.getInstance().detach();
            ScreenCast.getInstance().showText("");
        }

    }
    //=============================================心率服务====================================================

    public static HeartBluetoothService heartService;
    /**
     * Read from UserSession in bindHeartService and cleared by unbindHeart.
     */
    public String heartAddress;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    // 通讯
    private BluetoothGattCharacteristic heartWriteCharacteristic;
    private BluetoothGattCharacteristic heartNotifyCharacteristic;


    public boolean heartConnected = false;

    /**
     * Same self-rescheduling 200 ms RSSI poll as the bicycle one.
     */
    Runnable heartReadRunnable = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }

            handler.postDelayed(this, 200L);
        }
    };



    /**
     * Reads the saved bicycle address, binds the service with BIND_AUTO_CREATE, starts RSSI
     * polling and registers the non-exported receiver.
     */
    private void bindBicycleService() {

        bicycleAddress=user.UserSession.getInstance().getBoatAddress();
        // The fifth and sixth colon-separated fields are parsed as base 16. They are parsed only
        // when an address with at least six fields has been saved.
        if (bicycleAddress != null && bicycleAddress.split(":").length > 5) {
            addressByte4 = Integer.parseInt(HexUtil.toDecimalString(bicycleAddress.split(":")[4], 16));
            addressByte5 = Integer.parseInt(HexUtil.toDecimalString(bicycleAddress.split(":")[5], 16));
        }


        DebugLogger.log("=====   "+bicycleAddress);

        try {
            // Without BLE support the method returns before binding, polling or registering the
            // receiver, so a later unbindBicycle ends in its catch at unregisterReceiver.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return; // Device does not support Bluetooth LE, exit
            }

            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }

            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            // The connection callback connects once the service is bound, so bicycleAddress has to
            // be set before this line.
            bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);
            handler.postDelayed(bicycleReadRunnable,
                    200L);

            registerReceiver(bicycleReceiver, bicycleIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike bindBicycleService, this has no BLE feature check and no try block.
     */
    private void bindHeartService() {

        heartAddress=user.UserSession.getInstance().getHeartAddress();


        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        handler.postDelayed(heartReadRunnable, 200L);

        registerReceiver(heartReceiver, heartIntentFilter(),
                Context.RECEIVER_NOT_EXPORTED);
    }



    /**
     * Runs first in onCreate, before the services bind, because the receivers and the state
     * helpers update these views.
     */
    private void initViews() {

        startIcon = findViewById(R.id.go);
        pauseIcon = findViewById(R.id.pause);
        lockIcon = findViewById(R.id.lock);
        stopIcon = findViewById(R.id.stop);
        controlLayout = findViewById(R.id.control);

        startIcon.setOnClickListener(this);
        pauseIcon.setOnClickListener(this);
        stopIcon.setOnClickListener(this);
        lockIcon.setOnClickListener(this);



        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);


        // The toolbar back button asks for confirmation during a ride and otherwise closes the
        // screen.
        findViewById(androidx.appcompat.R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (riding) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        });

        findViewById(androidx.appcompat.R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BoatHuaweiActivity.this,NavigationActivity.class));
            }
        });

        connectStateText = findViewById(R.id.connect_state);
        showDisconnectedState();

        deviceNameText = findViewById(R.id.bpm);
        deviceNameText.setOnClickListener(this);



        heartRateText = findViewById(R.id.heart_rate);
        heartRateText.setTypeface(dinTypeface);
        // setSpeed targets heartRateText, so that view has to be found first.
        setSpeed("0");



        speedText=findViewById(R.id.speedText);


        // finishRide later parses timeText as mm:ss, so its initial "00:00" format matters.
        timeText = findViewById(cn.smssdk.R.id.time);
        distanceText = findViewById(R.id.distance);
        caloriesText = findViewById(R.id.calories);
        cadenceText = findViewById(R.id.cadence);

        dinTypeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedText.setTypeface(dinTypeface);
        timeText.setTypeface(dinTypeface);
        distanceText.setTypeface(dinTypeface);
        caloriesText.setTypeface(dinTypeface);
        cadenceText.setTypeface(dinTypeface);
        deviceNameText.setTypeface(dinTypeface);

        setDuration("00:00");
        setCalories("0");
        setDistance("0.00");
        setDeviceName("-");
        setCadence("0");


        // 连续点击5次显示调试数据
        speedText.setOnClickListener(new View.OnClickListener() {
            // Timestamps of the last five taps, oldest first.
            long[] mHits = new long[5];

            public void onClick(View v) {
                // Shifts out the oldest tap and appends the newest; if the oldest of the five is
                // within 2000 ms, all five taps came within two seconds and the debug values are
                // shown.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    Toast.makeText(BoatHuaweiActivity.this,  debugValue1+"   "+debugValue2+"    "+debugValue3+"   "+debugValue4, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Confirmation before leaving a running ride; confirming finishes the ride, detaches the cast
     * and closes the activity.
     */
    public void showExitDialog() {

        new ConfirmDialog(this, "", getString(R.string.confirm_end_sport), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finishRide();

                // 断开投屏
                {
                    disconnectHeartDisplay();
                }

                finish();
            }
        }, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                try {
                    // The cancel handler uses reflection to set the mShowing field of the dialog's
                    // superclass to true; any failure is printed and ignored.
                    Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialogInterface, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })

                .showDialog();

    }


    private IntentFilter bicycleIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Ends a ride: sends the stop command and restores the start button. It then uses the clock
     * text and distance to decide whether to upload, show a toast or do nothing, before detaching
     * the cast and resetting.
     */
    private void finishRide() {
        riding = false;

        sendCommand(stopCommand);


        pauseIcon.setVisibility(View.GONE);
        controlLayout.setVisibility(View.GONE);
        startIcon.setVisibility(View.VISIBLE);

        // The duration comes from the displayed mm:ss; "02:30" gives 2*60+30 = 150 seconds.
        int duration = Integer.valueOf(timeText.getText().toString().trim().split(":")[0]) * 60+ Integer.valueOf(timeText.getText().toString().trim().split(":")[1]);
        // 如果距离少于100米且骑行时间少于5秒则取消骑行
        if (Double.parseDouble(distanceText2) > 0.1 && duration > 5 ) {
            // Average speed is distance*3600/duration; a distance of 2.5 over 150 s gives 60,
            // which exceeds the limit of 50, so only a toast is shown instead of an upload.
            String spead = AppUtils.SPEED_FORMAT.format((Double.valueOf(distanceText2) * 3600) / duration);
            String averageCreordet = "";

           averageCreordet = "";

                if ((Double.valueOf(distanceText2) * 3600) / duration > 50.0) {
                    AppUtils.showToast(getResources().getString(R.string.speed_abnormal));
                } else {
                    // The upload carries the start and end times, the count, the duration, the
                    // speed and the count per minute; a count of 300 over 150 s gives 120.
                    record.RecordUploader.upload(new BicycleUploadBean( "00", distanceText2, "" + heartRateValue, totalCount+"", duration + "", TimeUtils.formatTime(rideId), TimeUtils.formatTime(TimeUtils.currentTime()), "4", spead + "", averageCreordet,((int)(totalCount*1.0f/duration*60))+""));
                }

        } else if (Double.parseDouble(distanceText2) > 0 && Double.parseDouble(distanceText2) < 0.1 && duration >0 && duration < 5) {
            // Short rides with a distance above 0 but under 0.1 and a duration of 1 to 4 seconds
            // get a toast; other combinations upload nothing and show nothing.
            AppUtils.showToast(getResources().getString(R.string.sport_too_short));
        }


        // 断开投屏
        {
            disconnectHeartDisplay();
        }

        // 重置状态
        resetState();
    }


    // 显示投屏
    private void showRideStats() {
        // Attaches the cast to this activity and shows a zeroed five-line template; this is called
        // when a ride starts and on resume.
        if (user.UserSession.getInstance().isDisplayEnabled()) {
            ScreenCast.getInstance().attach(BoatHuaweiActivity.this);
            String text = getString(R.string.cast_speed)+"0.0" + "\n" +
                    getString(R.string.cast_stroke)+"0" + "\n" +
                    getString(R.string.cast_heart)+"0" + "\n" +
                    getString(R.string.cast_distance)+"0.0" + "\n" +
                    getString(R.string.cast_time)+"00:00";
            ScreenCast.getInstance().showText(text);

        }
    }

    /**
     * Red text and the matching icon for the disconnected state.
     */
    private void showDisconnectedState() {
        connectStateText.setText(getResources().getString(R.string.device_disconnected));
        connectStateText.setTextColor(0xfff64f4e);
        Drawable drawable = getResources().getDrawable(R.drawable.ble_unconnect);
        drawable.setBounds(drawable.getMinimumWidth(), drawable.getMinimumHeight(), 0, 0);
        connectStateText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Cancels the Timer and its task, clears the counters and flags, and resets every view to its
     * zero text; it also sends the stop command again.
     */
    private void resetState() {
        sendCommand(stopCommand);
        // 停止计时器
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }
        elapsedSeconds = 0;// 秒表

        // 标志位
        totalCount=0;
        riding = false;
        paused = false;


        // 界面
        progressBar.setProgress(0);


        setSpeed("0");
        speedText.setText("0.0");
        setDuration("00:00");
        setCalories("0");
        setDistance("0.00");
        setCadence("0");
        setDeviceName("-");

        // Reset last, because finishRide has already read it by this point.
        distanceText2 = "0.00";

    }

    /**
     * Retries connect on the bound service; if the service is not bound yet, the resulting
     * exception is printed.
     */
    public void reconnectBicycle() {
        try {
            if (bicycleAddress != null) {
                bicycleService.connect(bicycleAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in order: disconnect, unregister, unbind, then clear the static reference and the
     * address; an exception at any step skips the remaining steps.
     */
    public void unbindBicycle() {
        try {
            stopBicycleService();
            unregisterReceiver(bicycleReceiver);
            unbindService(bicycleConnection);
            bicycleService = null;
            bicycleAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same teardown sequence for the heart service.
     */
    public void unbindHeart() {
        try {
            stopHeartService();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 每秒叠加 */
    private class ElapsedTask extends TimerTask {
        /**
         * The Timer runs off the UI thread, so the update is posted with runOnUiThread.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The clock advances only while unpaused and while the last decoded speed is
                    // not exactly "0.0"; at 125 seconds the text is padNumber(2) followed by
                    // ":05".
                    if (!paused && !speedValue.equals("0.0")) {
                        elapsedSeconds++;
                        setDuration(AppUtils.padNumber(elapsedSeconds / 60) + ":" + twoDigits(elapsedSeconds % 60));
                    }

                }
            });
        }
    }

    /**
     * Pads 0 to 9 with a leading zero: 5 becomes "05", and 12 stays "12".
     */
    public String twoDigits(int input) {
        return (input < 10) ? "0" + input : input + "";
    }


    /**
     * Returns true when every character is a hex digit; an empty string also returns true.
     */
    public boolean isHexString(String command) {
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F') continue;
            return false;
        }

        return true;
    }

    /**
     * 发送命令
     *
     */
    public void sendCommand(String cmd) {
        // Check if connected and handle null characteristic
        if (!bicycleConnected) return;
        if (writeCharacteristic != null) {
            if (cmd.length() == 0) return;

            // 发送数据
            if (!writeAsText) {
                // Expects pairs separated by single characters, so each byte takes 3 characters
                // and a shorter trailing group still counts. "15 55 03 55" has 11 characters: 11/3
                // = 3, plus 1 for the remainder, gives 4 bytes, parsed from positions 0, 3, 6 and
                // 9.
                int byteCount = cmd.length() / 3;
                if (cmd.length() % 3 != 0) byteCount++;
                byte[] buf = new byte[byteCount];
                int i = 0;
                int byteIndex = 0;
                while (i < cmd.length()) {
                    int end = i + 2;
                    if (end > cmd.length()) end = cmd.length();
                    String eachByte = cmd.substring(i, end);
                    // Any non-hex pair aborts the whole send, and awaitingAck is then not set.
                    if (!isHexString(eachByte)) return;
                    if (byteIndex >= buf.length) {
                        break;
                    }

                    buf[byteIndex] = (byte) Integer.parseInt(eachByte, 16);
                    i += 3;
                    byteIndex++;
                }
                if (writeCharacteristic != null && bicycleService != null) {
                    bicycleService.writeCharacteristic(writeCharacteristic, buf);
                }
            } else {
                byte[] txBuf = new byte[cmd.length()];
                byte[] btyes = cmd.getBytes();
                // Text mode sends the string's bytes in the platform default charset.
                bicycleService.writeCharacteristic(writeCharacteristic, btyes);
            }
        }

        // Expecting ACK only for finish command
        if (cmd.contains(stopCommand)) {
            // awaitingAck is set even when no write characteristic exists yet, as long as
            // bicycleConnected is true.
            awaitingAck = true;
        }

    }
    TextView heartRateText;
    TextView timeText;
    TextView distanceText;
    TextView caloriesText;
    TextView cadenceText;
    TextView speedText;


    // 心率
    public void setDeviceName(String value) {
        // Shows the heart value, or the "-" placeholder.
        deviceNameText.setText(value);
    }

    /**
     * Writes to heartRateText, which handleBicycleData fills with the count from tokens 3 to 6.
     */
    public void setSpeed(String value) {
        heartRateText.setText(value);
    }

    //  路程
    public void setDistance(String value) {
        distanceText.setText(value);
    }

    // 卡路里
    public void setCalories(String value) {
        caloriesText.setText(value);
    }

    public void setCadence(String value) {
        cadenceText.setText(value);
    }

    // 时间
    public void setDuration(String value) {
        timeText.setText(value);
    }

    // 车
    public void stopBicycleService() {
        // Only disconnects; the binding and the receiver stay until unbindBicycle.
        try {
            if (bicycleService != null) {
                bicycleService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 心率
    public void stopHeartService() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Grey text and the connected icon, shown on the connected broadcast.
     */
    private void showConnectedState() {
        connectStateText.setText(getResources().getString(R.string.device_connected));
        connectStateText.setTextColor(0xff91929f);
        Drawable drawable = getResources().getDrawable(R.drawable.ble_connect);
        drawable.setBounds(drawable.getMinimumWidth(), drawable.getMinimumHeight(), 0, 0);
        connectStateText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }



    /**
     * Read by the data receiver and by ElapsedTask; set by pause and cleared by lock and stop.
     */
    boolean paused = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {


            // 车
            case R.id.stop:
                // Stop clears paused before the fast-click check, so even a rejected stop click
                // unpauses.
                paused = false;
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.click_too_fast));
                    return;
                }

                if (riding) {
                    finishRide();
                }
                break;

            case R.id.pause:
                // Pausing freezes data parsing and the clock, and zeroes the speed display and the
                // progress.
                paused = true;
                controlLayout.setVisibility(View.VISIBLE);
                startIcon.setVisibility(View.GONE);
                pauseIcon.setVisibility(View.GONE);
                speedText.setText("0.0");
                progressBar.setProgress(0);

                break;
            case R.id.lock:
                // Lock resumes the ride: it hides the pause controls and shows the pause icon
                // again.
                paused = false;
                controlLayout.setVisibility(View.GONE);
                startIcon.setVisibility(View.GONE);

                pauseIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.go:
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.click_too_fast));
                    return;
                }
                   // Go toggles: during a ride it finishes the ride and detaches the cast;
                   // otherwise it starts a ride only when the bicycle connection is live.
                   if(riding){
                       finishRide();
                       // 断开投屏
                       {
                           disconnectHeartDisplay();
                       }
                   }else{

                       if (bicycleConnected) {
                           pauseIcon.setVisibility(View.VISIBLE);
                           controlLayout.setVisibility(View.GONE);
                           startIcon.setVisibility(View.GONE);
                           riding = true;
                           elapsedSeconds = 0;
                           // The stop command is also sent at ride start, which arms the
                           // acknowledgement check for the first data.
                           sendCommand(stopCommand);
                           startTimer();

                           // 投屏
                           {
                               showRideStats();

                           }
                       } else {
                           // 重新连接设备
                           reconnectBicycle();
                           // Shown after the reconnect attempt, since no ride was started.
                           AppUtils.showToast(getResources().getString(R.string.device_reconnecting));
                       }

                       DebugLogger.log("   sssssssss777777777   " + bicycleAddress + "   7777ssssssssss   " + bicycleConnected);

                   }


                break;

            // Opens LiveActivity.
            case R.id.live:
                startActivity(new Intent(this, LiveActivity.class));
                break;

        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_boat);

        // View
        initViews();

        // 车
        bindBicycleService();

        //心率
        bindHeartService();


        {
            // UserSession is initialized only after both bind calls have already read addresses
            // from it.
            user.UserSession.getInstance().init();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing all callbacks stops both self-rescheduling RSSI polls before teardown.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // 停止骑行
        finishRide();
        // 停止服务
        unbindBicycle();
        unbindHeart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule as the toolbar back button and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLogger.log(riding + "XXXXXXXXXXXXXXXXXX");
            if (riding) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return during a ride with an active cast, the zeroed template is redrawn; when not
        // riding, the cast is detached.
        if (riding) {
            if (ScreenCast.getInstance().active) {
                showRideStats();
            }

        } else {
            disconnectHeartDisplay();
        }
    }
}
