/*
 * Runs a cycling workout screen that reads a bike's speed and revolution counter from its
 * Bluetooth LE scan advertisements and heart rate from a separate GATT connection. A one-second
 * timer sets the dataReady flag, and the scan callback handles at most one checksummed packet per
 * tick, updating speed, distance, calories, cadence and an external text display. A bound
 * HeartBluetoothService reports connection, service discovery and heart-rate values through
 * broadcasts handled by gattReceiver. saveSession ends a session once per start, uploads the
 * record when its totals pass the thresholds, and resets the counters. onCreate must build the
 * views before Bluetooth starts, because the scan callback and timer write to them.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.views.CircleProgressBar;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.TimeUtils;

import dialog.ConfirmDialog;

import base.BaseActivity;

import gatt.GattUuidUtils;
import gatt.HexUtil;

import display.DisplayManager;

import upload.RecordUploader;

import user.UserSession;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single screen that ties scanning, timing, the heart-rate service, uploading and the button state
 * machine together; all mutable fields are written on the main thread, because timer ticks and
 * scan results are posted there with runOnUiThread.
 */
@SuppressLint("NewApi")
public class BicycleForLastBleActivity extends BaseActivity implements View.OnClickListener {

        /**
         * Progress ranges from 0 to 100, derived from the speed capped at 60 km/h.
         */
        CircleProgressBar progressBar;

        ImageView startIcon;

        ImageView pauseIcon;

        ImageView resetIcon;

        ImageView stopIcon;

        /**
         * Shown only while paused (start_pause_page), hidden on resume, start and save.
         */
        LinearLayout controlLayout;

        /**
         * Toggled between the connecting look (device seen in a scan) and the disconnected look
         * (initial state, or byte 17 of a packet at 79 or above).
         */
        TextView connectionStatusView;

        private TextView speedView;
        private TextView distanceView;
        private TextView calorieView;
        private TextView timeView;
        private TextView revolutionView;
        private TextView rpmView;
        private TextView heartRateView;

        private Typeface typeface;

        private int step = 1;

        /**
         * Created in startTimer during onCreate, not when a session starts, and cancelled in
         * onDestroy.
         */
        private Timer timer;

        private TickTask tickTask;

            /**
             * Fires every second on the Timer's background thread and posts its work to the UI
             * thread, so the fields it touches are shared with the scan callback without locking.
             */
            private class TickTask extends TimerTask {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Lets the scan callback process one packet after this tick; the
                            // callback clears the flag after a valid packet, which limits updates
                            // to about one per second.
                            dataReady = true;

                                // Time counts only when not paused and the last formatted speed is
                                // not "0.0"; any nonzero byte-12 value gives at least "0.3", so
                                // time advances whenever the wheel turns.
                                if (!manualMode && !speedText.equals("0.0")) {
                                    elapsedSeconds++;
                                    // During the first three counted seconds, a revolution count
                                    // above 12 is added to the baseline that later counter
                                    // readings are reduced by.
                                    if (elapsedSeconds <= 3) {
                                        if (revolutions > 12) {
                                            baseRevolutions += revolutions;
                                            revolutions = 0;
                                        }
                                    }
                                    // Splits the seconds into minutes and seconds, e.g. 125
                                    // becomes formatMinutes(2) + ":" + "05"; saveSession later
                                    // parses this text back into seconds.
                                    setTimeText(AppUtils.formatMinutes(elapsedSeconds / 60) + ":"
                                            + formatTwoDigits(elapsedSeconds % 60));
                                }
                                DebugLogger.log(logPrefix + "   vvvvvvvvvvvvvv======= ");

                        }
                    });
                }

            }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the screen on for the whole workout, because the screen itself shows the live
            // data.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.activity_bicycle_detail);

                DebugLogger
                        .log(UserSession.getInstance().getHeartAddress() + "  新蓝牙   zzzzzzzzzz  " + UserSession.getInstance().getBikeAddress());
            // initViews must run first: initBluetooth starts the scan and timer, whose callbacks
            // write to the views, and bindHeartService registers the receiver that writes the
            // heart-rate view.
            initViews();
            initBluetooth();
            bindHeartService();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Teardown order: stop scanning and the ticker so no more callbacks change the
            // counters, then save the session, then disconnect and unbind the heart-rate service.
            if (bluetoothAdapter != null) {
                scanLeDevice(false);
            }
            handler.removeCallbacks(pollTask);
            if (stateReceiverRegistered) {
                unregisterReceiver(adapterStateReceiver);
                stateReceiverRegistered = false;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (tickTask != null) {
                tickTask.cancel();
                tickTask = null;
            }
            // Also runs when no session was started; distance is then "0.00", so neither the
            // upload nor the toast branch fires and only the display reset and counter reset
            // happen.
            saveSession();
            releaseService();
        }

        /**
         * Set by TickTask each second and cleared after a packet is processed.
         */
        boolean dataReady = false;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is always consumed: while running it asks for confirmation, otherwise it closes
            // the screen.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                DebugLogger.log(isRunning + "XXXXXXXXXXXXXXXXXX");
                if (isRunning) {
                    confirmExit();
                    return true;
                } else {
                    finish();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        // 活动刷新
        @Override
        public void onResume() {
            super.onResume();

            // When returning to a session already started, the external display is restarted with
            // zeroed text if it is connected; otherwise the external display is stopped and
            // blanked.
            if (UserSession.getInstance().isStarted()) {
                if (DisplayManager.getInstance().connected) {
                    registerDataListener();
                }
            } else {
                resetDisplay();
            }
        }

    private void initViews() {
        // Field names differ from the IDs they are bound to; onClick decides behaviour by ID, so
        // reset_page (stopIcon) is the start/stop toggle, start_pause_page (startIcon) pauses,
        // reset_data_page (pauseIcon) resumes and start_page (resetIcon) stops.
        stopIcon = findViewById(R.id.reset_page);
        startIcon = findViewById(R.id.start_pause_page);
        pauseIcon = findViewById(R.id.reset_data_page);
        resetIcon = findViewById(R.id.start_page);
        controlLayout = findViewById(R.id.layout_process);

        stopIcon.setOnClickListener(this);
        startIcon.setOnClickListener(this);
        resetIcon.setOnClickListener(this);
        pauseIcon.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        // The toolbar's left button follows the same rule as the back key: confirm while running,
        // otherwise finish.
        findViewById(androidx.appcompat.R.id.left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRunning) {
                    confirmExit();
                } else {
                    finish();
                }

            }
        });

        findViewById(androidx.appcompat.R.id.right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(BicycleForLastBleActivity.this, NavigationActivity.class));
            }
        });

        connectionStatusView = findViewById(R.id.connection_state);
        // Starts in the disconnected look until the first scan result for the bike address
        // arrives.
        showDisconnectedStatus();

        revolutionView = findViewById(R.id.txt_rprm);
        speedView = findViewById(R.id.txt_speed);
        timeView = findViewById(cn.smssdk.R.id.time);
        distanceView = findViewById(R.id.txt_cfas);
        calorieView = findViewById(R.id.txt_cfty);
        heartRateView = findViewById(R.id.txt_bmp);
        rpmView = findViewById(R.id.txt_cfu_b);

        // Loads the font once from assets and applies it to every numeric readout.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedView.setTypeface(typeface);
        timeView.setTypeface(typeface);
        distanceView.setTypeface(typeface);
        calorieView.setTypeface(typeface);
        revolutionView.setTypeface(typeface);
        heartRateView.setTypeface(typeface);
        rpmView.setTypeface(typeface);

        // Initial readouts match what resetValues writes, so a fresh screen and a reset screen
        // look the same.
        setTimeText("00:00");
        setRevolutionText("0");
        setCalorieText("0");
        setDistanceText("0.00");
        setHeartRateText("-");
        setRpmText("0");
    }

        /**
         * The same callback instance must be passed to stop as was passed to start, which is why
         * scanCallback is a field.
         */
        private void scanLeDevice(final boolean enable) {
            if (enable) {
                bluetoothAdapter.startLeScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }

        private boolean stateReceiverRegistered = false;

        /**
         * Starts scanning once the adapter reports that it is on.
         */
        private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                        == BluetoothAdapter.STATE_ON) {
                    scanLeDevice(true);
                }
            }
        };

                /**
                 * Last formatted speed; TickTask compares it with "0.0" to decide whether time is
                 * running.
                 */
                String speedText = "0.0";

                String distance = "0.00";
                long startCount = 0;
                /**
                 * Revolutions since the baseline: the packet's 16-bit counter minus
                 * baseRevolutions.
                 */
                long revolutions = 0;
                long lastRevolutions = 0;
                /**
                 * Baseline set in TickTask during the first seconds and cleared by resetValues.
                 */
                long baseRevolutions = 0;
                String calories = "0";
                String pendingValue = "0";
                String heartRate = "0";
                String cadenceText = "0";
                String heartRateText = "0";
                /**
                 * True from a successful start on reset_page until resetValues; it decides whether
                 * back and the left button ask for confirmation.
                 */
                private boolean isRunning = false;

                /**
                 * Recorded when a session starts and sent, converted, as the record's
                 * start time.
                 */
                public String startTime = null;
                /**
                 * Formats speed with at least one integer digit and exactly one decimal, e.g. 7.74
                 * becomes "7.7" and 0 becomes "0.0".
                 */
                DecimalFormat decimalFormat = new DecimalFormat("#####0.0");

                /**
                 * Set by the heart-rate broadcasts, and also set by every data broadcast.
                 */
                public boolean connected = false;

                private BluetoothGattCharacteristic writeCharacteristic;
                private BluetoothGattCharacteristic notifyCharacteristic;
                public BluetoothAdapter bluetoothAdapter;
                /**
                 * Becomes true on the first scan hit for the bike address; a session can only
                 * start once it is true, and saveSession clears it.
                 */
                public boolean deviceFound = false;
                public String deviceAddress;// 蓝牙接拟设备mac地址
                /**
                 * Heart-rate device address read from UserSession before binding;
                 * onServiceConnected connects to it when it is not null.
                 */
                public String savedAddress;
                /**
                 * Created on the main thread, so pollTask runs there.
                 */
                public Handler handler = new Handler();

                /**
                 * Shown from the scan callback whenever the bike is seen and no stop has been
                 * requested.
                 */
                private void showConnectingStatus() {
                    connectionStatusView.setText(getResources().getString(R.string.connecting));
                    connectionStatusView.setTextColor(0xff91929f);

                    Drawable top = getResources()
                            .getDrawable(R.drawable.ble_connected);
                    top.setBounds(top.getMinimumWidth(), top.getMinimumHeight(), 0, 0);
                    connectionStatusView.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
                }

                String logPrefix = "";

                /**
                 * Seconds counted while moving and not paused; zeroed on start and by resetValues.
                 */
                private int elapsedSeconds;

                private final String keyName = "NAME";
                private final String keyUuid = "UUID";

                /**
                 * Walks the discovered GATT services of the heart-rate device, keeps each
                 * service's characteristics in the gattServices field, enables notifications on
                 * the characteristic whose UUID matches UUID_DATA and keeps the one matching
                 * UUID_COMMAND for writing.
                 */
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                @SuppressLint("NewApi")
                private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
                    if (gattServices == null) {
                        return;
                    }

                    String uuid = null;
                    String unknownServiceString = getResources().getString(
                            R.string.blank_space);
                    String unknownCharaString = getResources().getString(
                            R.string.unknown_characteristic);
                    ArrayList<java.util.HashMap<String, String>> gattServiceData = new ArrayList<java.util.HashMap<String, String>>();
                    ArrayList<ArrayList<java.util.HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<java.util.HashMap<String, String>>>();
                    // The parameter shadows the field, so "this." is needed to replace the field's
                    // list; it is rebuilt on every discovery broadcast.
                    this.gattServices = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

                    // Loops through available GATT Services.
                    for (BluetoothGattService gattService : gattServices) {

                        // 获取服务列表
                        java.util.HashMap<String, String> currentServiceData = new java.util.HashMap<String, String>();
                        uuid = gattService.getUuid().toString();
                        currentServiceData.put(keyName, GattUuidUtils.lookup(uuid,
                                unknownServiceString));
                        currentServiceData.put(keyUuid, uuid);
                        gattServiceData.add(currentServiceData);

                        ArrayList<java.util.HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<java.util.HashMap<String, String>>();
                        java.util.List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                                .getCharacteristics();
                        ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

                        // Loops through available Characteristics.
                        for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            charas.add(gattCharacteristic);
                            // 获取特征参数
                            java.util.HashMap<String, String> currentCharaData = new java.util.HashMap<String, String>();
                            uuid = gattCharacteristic.getUuid().toString();
                            currentCharaData.put(keyName, GattUuidUtils.lookup(uuid,
                                    unknownCharaString));
                            currentCharaData.put(keyUuid, uuid);
                            gattCharacteristicGroupData.add(currentCharaData);
                            int charaProp = gattCharacteristic.getProperties();
                            // Selection is by UUID compared ignoring case; notification is enabled
                            // through the service, so heartService must be bound here, and the
                            // caller catches the exception if it is not.
                            if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                                    && gattCharacteristic.getUuid().toString()
                                    .compareToIgnoreCase(GattUuidUtils.UUID_DATA) == 0) {
                                notifyCharacteristic = gattCharacteristic;
                                heartService.enableNotification(
                                        gattCharacteristic, true);

                            }

                            // Stores the command characteristic by UUID; it is kept only as a
                            // field.
                            if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                    && gattCharacteristic.getUuid().toString()
                                    .compareToIgnoreCase(GattUuidUtils.UUID_COMMAND) == 0) {
                                writeCharacteristic = gattCharacteristic;
                            }
                        }
                        this.gattServices.add(charas);
                        gattCharacteristicData.add(gattCharacteristicGroupData);
                    }
                }

                /**
                 * Called once from initBluetooth; calling it again would replace the timer and
                 * task fields without cancelling the old ones.
                 */
                private void startTimer() {

                    startTime = TimeUtils.now();
                    timer = new Timer();
                    tickTask = new TickTask();
                    // Zero delay, so the first tick sets dataReady immediately, then it repeats
                    // every 1000 ms.
                    timer.schedule(tickTask, 0, 1000);
                }

                /**
                 * 服务连接信息
                 */
                private ServiceConnection serviceConnection = new ServiceConnection() {

                    // Clears the shared static reference so pollTask and stopDataStream skip the
                    // service.
                    public void onServiceDisconnected(ComponentName componentName) {
                        heartService = null;
                    }

                    // Initializes the service before connecting, then connects to the saved
                    // heart-rate address if one exists.
                    public void onServiceConnected(ComponentName componentName,
                                                   IBinder service) {
                        heartService = ((HeartBluetoothService.HeartBinder) service)
                                .getService();
                        heartService.initialize();
                        if (savedAddress != null) {
                            // 连接保存的地址设备
                            heartService.connect(savedAddress);
                        }
                    }
                };

                /**
                 * Handles the four actions from buildReceiverFilter; registered in
                 * bindHeartService and unregistered in releaseService.
                 */
                private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        final String action = intent.getAction();
                        if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                            connected = true;
                        } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
                                .equals(action)) {
                            connected = false;
                        } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
                                .equals(action)) {
                            // getServices on a null heartService or a failure during discovery is
                            // caught and only printed, leaving the earlier characteristics in
                            // place.
                            try {
                                List<BluetoothGattService> gattServices = heartService
                                        .getServices();
                                discoverCharacteristics(gattServices);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
                                .equals(action)) {
                            connected = true;
                            // A missing extra would throw here; the trimmed value is kept for the
                            // external display text and shown, with "0" rendered as "-".
                            String data = intent.getStringExtra(
                                    "com.bluetooth.yej.heart.EXTRA_DATA").trim();

                            // UI显示心率数据
                            heartRate = data;
                            setHeartRateText(data);
                        }
                    }

                };


        /**
         * 绑定心率服务并注册广播接收器
         */
        private void bindHeartService() {
            // Reads the heart address before binding, because onServiceConnected uses savedAddress
            // and may run as soon as the bind completes.
            savedAddress = UserSession.getInstance().getHeartAddress();
            Intent gattServiceIntent = new Intent(this,
                    HeartBluetoothService.class);// 在此绑定蓝牙服务
            bindService(gattServiceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);

            // Starts the RSSI polling loop 200 ms after binding.
            handler.postDelayed(pollTask, 200);

            // 注册接收机
            registerReceiver(gattReceiver, buildReceiverFilter());
        }

                /**
                 * Reposts itself every 200 ms whether or not the service is bound, and asks for an
                 * RSSI read only while heartService is set.
                 */
                Runnable pollTask = new Runnable() {
                    public void run() {
                        if (heartService != null) {
                            heartService.readRssi();
                        }
                        handler.postDelayed(this, 200);

                    }
                };

                /**
                 * One inner list per discovered service, in service order, holding that service's
                 * characteristics.
                 */
                private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattServices = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

                /**
                 * Lists exactly the four actions gattReceiver compares against.
                 */
                private IntentFilter buildReceiverFilter() {
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
                    filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
                    filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
                    filter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
                    return filter;
                }


        /**
         * 初始化蓝牙
         */
        private void initBluetooth() {

            // The bike address is stored first so the scan callback can filter by it; without BLE
            // the method returns early, and neither the scan nor the timer starts.
            deviceAddress = UserSession.getInstance().getBikeAddress();// 蓝牙接拟设备mac地址
            try {
                if (!getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(this, R.string.not_support_ble, Toast.LENGTH_SHORT).show();
                    return;
                }
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // If the adapter is disabled, asks it to enable and starts scanning again once the
                // state change reports it is on.
                if (!bluetoothAdapter.isEnabled()) {
                        registerReceiver(adapterStateReceiver,
                                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                        stateReceiverRegistered = true;
                        // 强制开启蓝牙
                        bluetoothAdapter.enable();
                }
                // Any exception, such as from a missing adapter, skips both the scan and the timer
                // and is only printed.
                scanLeDevice(true);

                // 计时功能
                startTimer();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }



            // Device scan callback.
            private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

                // Runs on a Bluetooth thread for every advertisement; only results whose address
                // equals deviceAddress are handled, and their work is posted to the UI thread.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    if (device == null)
                        return;

                    // 判别是否扫描到相同的地址
                    if (device.getAddress().equals(deviceAddress)) {
                        // 在主线程更新界面
                        runOnUiThread(new Runnable() {

                            @SuppressLint("NewApi")
                            public void run() {
                                // The first hit marks the bike as found, which is what reset_page
                                // checks before starting a session.
                                if (!deviceFound) {
                                    deviceFound = true;
                                }
                                    // stopRequested is set by saveSession, which keeps the
                                    // connecting look from returning until a packet with byte 17
                                    // below 79 or a start press clears it.
                                    if (deviceFound && !stopRequested) {
                                        showConnectingStatus();
                                    }
                                // While paused, sightings still update status, but no packet data
                                // is parsed.
                                if (manualMode) {
                                    return;
                                }

                                double mySpeed = 0;
                                String scanRecord1;
                                String[] scanRecord3;
                                if (scanRecord == null) {
                                    return;
                                }
                                // The raw advertisement becomes hex tokens separated by spaces;
                                // tokens 11 to 17 are the fields used below, so at least 18 tokens
                                // are needed.
                                scanRecord1 = HexUtil.bytesToHex(scanRecord);
                                scanRecord3 = scanRecord1.split(" ");
                                if (scanRecord3.length < 18) {
                                    return;
                                }

                                // Compares token 17, read as hex, with 79: below it clears
                                // stopRequested; at or above it shows the disconnected look, and
                                // inside a started session it also saves the session.
                                if (Integer.valueOf(scanRecord3[17], 16).intValue() < 79) {
                                    stopRequested = false;
                                } else {
                                    showDisconnectedStatus();
                                }
                                DebugLogger.log("是否开始：" + UserSession.getInstance().isStarted() + "设备地址是否是当前的：  " + scanRecord3[11]
                                        + "    " + scanRecord3[12] + "  " + scanRecord3[13] + "   " + scanRecord3[14]
                                        + "   " + scanRecord3[15] + "   " + scanRecord3[16] + "   " + scanRecord3[17]
                                        + " 里程：" + distance + " 速度：" + speedText + " 圈数：" + revolutions
                                        + "      temp========= " + scanRecord1.substring(0, Math.min(70, scanRecord1.length())));

                                // 计算速度 速度 = [转速 * 里程轮周长(4.3米) * 60] / 1000 得到的结果单位
                                // 公里/小时
                                if (UserSession.getInstance().isStarted() && dataReady) {
                                    // 校验和
                                    if (((Integer.valueOf(scanRecord3[11], 16).intValue()
                                            + Integer.valueOf(scanRecord3[12], 16).intValue()) % 7
                                            + Integer.valueOf(scanRecord3[12], 16).intValue()
                                            + Integer.valueOf(scanRecord3[15], 16)) % 256 == Integer
                                            .valueOf(scanRecord3[13], 16).intValue()) {

                                        // Reached only when a session is started, a tick has set
                                        // dataReady, and ((t11 + t12) % 7 + t12 + t15) % 256
                                        // equals t13, e.g. t11=0x10, t12=0x20, t15=0x01 gives (6 +
                                        // 32 + 1) % 256 = 39, so t13 must be 0x27.
                                        if (Integer.valueOf(scanRecord3[17], 16).intValue() >= 79) {
                                            saveSession();
                                        } else {
                                            // Joins tokens 15 and 16 into one 16-bit counter, e.g.
                                            // "01" and "2C" give 0x012C = 300.
                                            int temp2 = Integer.valueOf(
                                                    (scanRecord3[15] + scanRecord3[16]), 16);
                                            // With a zero baseline, 300 revolutions give a
                                            // distance of 300 × 4.3 / 1000 = 1.29 km.
                                            revolutions = temp2 - baseRevolutions;
                                            // 里程 = 圈数 * 4.3 米
                                            distance = AppUtils.distanceFormat
                                                    .format(revolutions * 4.3 / 1000.0);
                                            // Token 12 is treated as revolutions per minute, e.g.
                                            // 30 gives 30 × 60 × 4.3 / 1000 = 7.74 km/h.
                                            mySpeed = (Integer.valueOf(scanRecord3[12],
                                                    16).intValue() * 60) * 4.3 / 1000.0;
                                            // The cap also bounds the progress value (speed × 10 /
                                            // 6) at 100; 7.74 km/h gives (int) 12.9 = 12.
                                            if (mySpeed > 60) {
                                                mySpeed = 60;// 设置速度上限为60km/h
                                            }
                                            speedText = decimalFormat
                                                    .format(mySpeed);
                                            // Calories are 15 per kilometre of distance, e.g. 1.29
                                            // km gives 19.35 before calorieFormat.
                                            calories = AppUtils.calorieFormat.format(15.0
                                                    * (revolutions * 4.3 / 1000.0));// 单位kcal
                                            // 设置进度条
                                            progressBar.setProgress((int) (mySpeed * 10 / 6));
                                            speedView.setText("" + speedText);
                                            // The external display gets speed, cadence from token
                                            // 12, the last heart-rate string, distance and the
                                            // current time text on separate lines.
                                            DisplayManager.getInstance().showText(
                                                    getString(R.string.speed_display) + speedText + "\n"
                                                            + getString(R.string.rpm_display)
                                                            + Integer.valueOf(scanRecord3[12], 16)
                                                            + "\n" + getString(R.string.hr_display) + heartRate
                                                            + "\n" + getString(R.string.distance_display)
                                                            + distance + "\n"
                                                            + getString(R.string.time_display)
                                                            + timeView.getText().toString());

                                            // In the first two counted seconds, a count above 10
                                            // is shown as zeros; TickTask rebases counts above 12
                                            // in that window.
                                            if (elapsedSeconds <= 2
                                                    && revolutions > 10) {
                                                setRevolutionText("0");
                                                setCalorieText("0");
                                                setDistanceText("0.00");
                                                setRpmText("0");
                                            } else {
                                                setCalorieText(calories);
                                                setDistanceText(distance);
                                                setRevolutionText("" + revolutions);
                                                setRpmText("" + Integer.valueOf(scanRecord3[12], 16));
                                            }
                                            // Consumes this tick, so further packets are ignored
                                            // until the next TickTask run.
                                            dataReady = false;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };



        /**
         * "0" from the heart-rate service or from a reset is shown as "-".
         */
        public void setHeartRateText(String text) {

            heartRateView.setText(text.equals("0") ? "-" : text);

        }

        public void setRevolutionText(String text) {

            revolutionView.setText(text);

        }

        public void setDistanceText(String text) {

            distanceView.setText(text);

        }

        public void setCalorieText(String text) {

            calorieView.setText(text);

        }

        public void setRpmText(String text) {
            rpmView.setText(text);
        }

        public void setTimeText(String text) {
            timeView.setText(text);
        }

        // 保存数据
        private void saveSession() {
            // Runs at most once per session: finished is cleared only when reset_page starts a new
            // session, so repeated calls from byte 17, buttons, the dialog and onDestroy do
            // nothing.
            if (finished)
                return;
            finished = true;
            deviceFound = false;
            // Marks the bike as not found and suppresses the connecting look until new packets or
            // a start clear stopRequested.
            stopRequested = true;

            // Ends the session and shows only the start/stop icon.
            UserSession.getInstance().setStarted(false);
            startIcon.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            stopIcon.setVisibility(View.VISIBLE);

            // Rebuilds the total seconds from the "m:ss" time text, e.g. "10:00" gives 600.
            String totalTimes = timeView.getText().toString().trim();
            String[] totalsecod = totalTimes.split(":");
            int totalSecond = Integer.valueOf(totalsecod[0]).intValue() * 60 + Integer.valueOf(totalsecod[1]).intValue();

            // A record is only considered when distance exceeds 0.1 km and time exceeds 5 s.
            if (Double.parseDouble(distance) > 0.1 && totalSecond > 5) {

                // Average speed in km/h, e.g. 1.29 km over 600 s gives 1.29 × 3600 / 600 = 7.74.
                String lastSpeed = AppUtils.speedFormat.format((Double.valueOf(distance) * 1 * 3600) / totalSecond);
                // Averages above 50 km/h are not uploaded; a toast is shown instead.
                if ((Double.valueOf(distance) * 1 * 3600) / totalSecond > 50) {
                    AppUtils.showToast(getResources().getString(R.string.tips_speed_limited));
                } else {
                    // Sends distance, calories, revolutions, seconds, converted start and end
                    // times, and average speed; the final value is average cadence, e.g. 300 / 600
                    // × 60 = 30.
                    RecordUploader.upload(new BicycleUploadBean("00", distance, calories, "" + revolutions, "" + totalSecond,
                            TimeUtils.convertTime(startTime),
                            TimeUtils.convertTime(TimeUtils.now()), "2", lastSpeed, "", "" + (int) (1.0f * revolutions / totalSecond * 60)));
                }
                DebugLogger.log("ssssssssssssss   " + startTime + "   distance:   " + distance + "  totalTimes: " + totalTimes + "  kcal: " + calories +
                        "   end  " + TimeUtils.now() + "   " + lastSpeed + "    rpm: " + (int) (1.0f * revolutions / totalSecond * 60));
            } else if (Double.parseDouble(distance) > 0 && Double.parseDouble(distance) < 0.1 && totalSecond > 0 && totalSecond < 5) {
                // Very short non-zero sessions (under 0.1 km and under 5 s) only show a toast.
                AppUtils.showToast(getResources().getString(R.string.tips_run_data_too_small));
            }

            // Stops the external display, then zeroes counters and readouts so the next session
            // starts from a clean state.
            resetDisplay();
            // 重置所有运动数据为0
            resetValues();
        }

        /**
         * Only touches the external display when UserSession reports it connected.
         */
        private void resetDisplay() {

            if (UserSession.getInstance().isDisplayConnected()) {
                DisplayManager.getInstance().stop();
                DisplayManager.getInstance().showText("");
            }
        }

        /**
         * Starts the external display with this activity and shows an all-zero template in the
         * same line layout the scan callback later fills.
         */
        private void registerDataListener() {

            if (UserSession.getInstance().isDisplayConnected()) {
                DisplayManager.getInstance().start(this);
                DisplayManager
                        .getInstance().showText(
                        getString(R.string.speed_display) + "0.0" + "\n"
                                + getString(R.string.rpm_display)
                                + "0" + "\n"
                                + getString(R.string.hr_display) + "0"
                                + "\n"
                                + getString(R.string.distance_display)
                                + "0.0"
                                + "\n"
                                + getString(R.string.time_display)
                                + "00:00");
            }
        }

        /**
         * 显示未连接状态
         */
        private void showDisconnectedStatus() {
            // Red text with the not-connected icon on the left.
            connectionStatusView.setText(getResources().getString(R.string.disconnected));
            connectionStatusView.setTextColor(0xfff64f4e);

            Drawable top = getResources().getDrawable(R.drawable.ble_not_connected);
            top.setBounds(top.getMinimumWidth(), top.getMinimumHeight(), 0, 0);
            connectionStatusView.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
        }

        /**
         * Clears every counter and baseline and marks the session not running, so the next start
         * counts from zero.
         */
        private void resetValues() {
            elapsedSeconds = 0;
            revolutions = 0;
            lastRevolutions = 0;
            baseRevolutions = 0;
            startCount = 0;
            isRunning = false;
            speedText = "0.0";
            speedView.setText("0.0");
            progressBar.setProgress(0);
            setTimeText("00:00");
            setRevolutionText("0");
            setCalorieText("0");
            setDistanceText("0.00");
            setHeartRateText("-");
            setRpmText("0");
            distance = "0.00";
        }

        /**
         * True while paused; the scan callback skips packet parsing and TickTask skips counting.
         */
        boolean manualMode = false;
        /**
         * Set by saveSession and cleared by byte 17 below 79 or by a start attempt.
         */
        boolean stopRequested = false;


        @Override
        public void onClick(View view) {
            // Dispatches by view ID, not by field name; see initViews for which icon carries which
            // ID.
            switch (view.getId()) {
                // Resume: clears pause and brings back the pause icon.
                case R.id.reset_data_page:
                    manualMode = false;

                    controlLayout.setVisibility(View.GONE);
                    stopIcon.setVisibility(View.GONE);
                    startIcon.setVisibility(View.VISIBLE);
                    break;
                // Pause: shows the resume/stop controls and zeroes the speed readout and ring;
                // time stops because TickTask checks manualMode.
                case R.id.start_pause_page:
                    manualMode = true;

                    controlLayout.setVisibility(View.VISIBLE);
                    stopIcon.setVisibility(View.GONE);
                    startIcon.setVisibility(View.GONE);

                    speedView.setText("0.0");
                    progressBar.setProgress(0);

                    break;

                // Start/stop toggle: saves a running session, otherwise starts one if the bike has
                // been seen.
                case R.id.reset_page:
                    DebugLogger.log("  521  blebleble  isStart:" + UserSession.getInstance().isStarted());

                    // Rapid repeat presses are rejected with a toast before any state changes.
                    if (ClickGuard.isFastClick()) {
                        AppUtils.showToast(getResources().getString(R.string.tips_operate));
                        return;
                    }
                    if (UserSession.getInstance().isStarted()) {
                        saveSession();
                        resetDisplay();
                    } else {

                        stopRequested = false;
                        // A session can start only after a scan hit; starting re-arms saveSession,
                        // zeroes time and starts the external display.
                        if (deviceFound) {

                            finished = false;
                            startIcon.setVisibility(View.VISIBLE);
                            controlLayout.setVisibility(View.GONE);
                            stopIcon.setVisibility(View.GONE);

                            isRunning = true;
                            elapsedSeconds = 0;
                            startTime = TimeUtils.now();
                            UserSession.getInstance().setStarted(true);

                            registerDataListener();

                        } else {
                            AppUtils.showToast(getResources().getString(R.string.tips_failed_ble));
                        }
                        DebugLogger.log(UserSession.getInstance().isStarted() + "   sssssssss777777777   "
                                + deviceAddress + "   7777ssssssssss   " + deviceFound);
                    }
                    break;

                // Stop from the paused controls: clears pause, then saves if running.
                case R.id.start_page:
                    manualMode = false;
                    if (ClickGuard.isFastClick()) {
                        AppUtils.showToast(getResources().getString(R.string.tips_operate));
                        return;
                    }
                    if (isRunning) {
                        saveSession();
                    }
                    break;

                // Opens the live screen for this ID.
                case R.id.live_btn:
                    startActivity(new Intent(this, LiveActivity.class));
                    break;
                default:
                    break;
            }

        }

        /**
         * Guard flag for saveSession; see there.
         */
        boolean finished = false;

        /**
         * Uses the static reference, so this disconnects whichever service instance is currently
         * stored; exceptions are printed.
         */
        public void stopDataStream() {
            try {
                if (BicycleForLastBleActivity.heartService != null)
                    BicycleForLastBleActivity.heartService.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Disconnects, unregisters the receiver, then unbinds; an exception at any step skips the
         * rest and is only printed.
         */
        public void releaseService() {
            try {
                stopDataStream();

                unregisterReceiver(gattReceiver);
                unbindService(serviceConnection);
                heartService = null;
                savedAddress = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The confirm button saves, blanks the external display and closes; the cancel button runs
         * the reflection block below.
         */
        public void confirmExit() {
            new ConfirmDialog(this, "", getString(R.string.text_paopaobaba_quit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveSession();

                    resetDisplay();

                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 通过反射保持对话框显示
                    try {
                        // Looks up the field on the dialog's direct superclass only; if it is
                        // absent, the exception is printed and the dialog behaves normally.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                "mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).show();
        }

    /**
     * Pads single digits with a leading zero, e.g. 5 becomes "05" and 42 stays "42".
     */
    public String formatTwoDigits(int value) {
        return (value < 10) ? ("0" + value) : (value + "");
    }

    /**
     * Static, so the bound service is shared by every instance of this activity; set in
     * onServiceConnected and cleared on disconnect and in releaseService.
     */
    public static HeartBluetoothService heartService;

}
