/*
 * Runs one elliptical-trainer workout by reading the machine's state from BLE advertisement
 * packets, not from a GATT connection. The scan callback checks each packet from the selected
 * device address, validates a checksum and turns the revolution count and speed byte into
 * distance, calories, speed and on-screen numbers. A one-second timer advances elapsed time and
 * lets at most one packet per tick be applied. A separate bound heart-rate service delivers GATT
 * broadcasts whose data string is shown as heart rate. Shared flags (deviceFound, finished,
 * sampleReady, manualMode, workoutActive and the session's started state) tie the scan callback,
 * timer, buttons and finishWorkout together.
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

import base.BaseActivity;

import dialog.ConfirmDialog;

import gatt.GattUuidUtils;
import gatt.HexUtil;

import display.DisplayManager;

import upload.RecordUploader;

import user.UserSession;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.TimeUtils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 椭圆机蓝牙控制
 */
@SuppressLint("NewApi")
public class EllipticalForLastBleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance; it is set when the service binds and cleared on
     * disconnect or teardown, so callers check it for null.
     */
    public static HeartBluetoothService heartService;

    public BluetoothAdapter bluetoothAdapter;

    public String connectAddress;// 手机已连接的设备的地址
    public String deviceAddress; //当前选中的设备地址


    private TextView statusText;

    DecimalFormat speedFormat = new DecimalFormat("#####0.0");
    String distance = "0.00";
    String calories = "0";

    private TextView heartRateText;
    private TextView rpmText;
    String heartRate = "0";
    String cadence = "0";
    String power = "0";

    private Timer tickTimer;
    private Typeface typeface;

    /**
     * True from the start button until resetWorkout; the back key and the left button use it to
     * decide whether to ask before leaving.
     */
    private boolean workoutActive = false;
    /**
     * Holds the time the current workout started; finishWorkout formats it as the start time in
     * the uploaded record.
     */
    public String sessionId = null;
    /**
     * Set by the first matching advertisement and cleared by finishWorkout; the start button
     * refuses to begin a workout while it is false.
     */
    public boolean deviceFound = false;
    ImageView stopButton;
    CircleProgressBar progressBar;
    ImageView pauseButton;
    ImageView modeButton;
    ImageView lapButton;
    LinearLayout manualPanel;
    /**
     * Created on the UI thread, so the RSSI polling it posts also runs there.
     */
    public Handler uiHandler = new Handler();
    private TextView speedText;
    private TextView distanceText;
    private TextView calorieText;
    private TextView timeText;
    private TextView roundsText;
    /**
     * Both characteristics are picked out by UUID in discoverServices.
     */
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Cancelled in onDestroy together with tickTimer.
     */
    private ElapsedTimerTask elapsedTask;
    /**
     * Counts only ticks that pass the manual-mode and zero-speed checks, and is the source of the
     * displayed time.
     */
    private int elapsedSeconds;
    /**
     * True after finishWorkout; while true, a matching packet does not switch the status back to
     * connecting.
     */
    boolean finished = false;
    /**
     * Set on each timer tick and cleared after one packet is applied, so the readings change at
     * most once per second.
     */
    boolean sampleReady = false;
    String speed = "0.0";
    String lastData = "0";
    long startTime = 0;
    /**
     * Raw revolution count from the packet minus baseRevolutions.
     */
    long revolutions = 0;// 圈数
    long lastRevolutions = 0;
    /**
     * Subtracted from every raw count; the timer sets it during the first TIME_LIMIT counted
     * seconds.
     */
    long baseRevolutions = 0;
    /**
     * Runs for every scan result, but only packets from deviceAddress are used, and all the
     * parsing is posted to the UI thread because it touches views and shared fields.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             final byte[] scanRecord) {
            if (device != null
                    && device.getAddress().equals(deviceAddress)) {

                DebugLogger.log(HexUtil.bytesToHex(scanRecord) + " oooooooooooooooo  ");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The first packet from the selected device marks it found, which lets the
                        // start button begin a workout.
                        if (!deviceFound) {
                            deviceFound = true;
                        }

                        if (deviceFound && !finished) {
                            showConnectingStatus();
                        }

                        // In manual mode only the status indicator is updated and the packet data
                        // is ignored.
                        if (manualMode) {
                            return;
                        }
                        // The hex string is split on spaces into one token per byte, so token i is
                        // byte i of the scan record; at least 18 tokens are needed to read index
                        // 17.
                        String temp = HexUtil.bytesToHex(scanRecord);
                        String mytemp[] = temp.split(" ");
                        if (mytemp.length <= 17) {
                            return;
                        }
                        // A status byte of 79 or more shows the ready state; anything lower clears
                        // finished.
                        if (Integer.valueOf(mytemp[17], 16) < 79) {
                            finished = false;
                        } else {
                            showReadyStatus();
                        }

                        // 运动已开始、本秒可取样且校验和正确
                        if (UserSession.getInstance().isStarted()
                                && sampleReady
                                && (((Integer.valueOf(mytemp[11], 16) + Integer
                                .valueOf(mytemp[12], 16)) % 7)
                                + Integer.valueOf(mytemp[12], 16) + Integer
                                .valueOf(mytemp[15], 16)) % 256 == Integer
                                .valueOf(mytemp[13], 16)) {
                            // Reached only when the session is started, this second's sample is
                            // unused and the checksum holds: ((b11 + b12) % 7 + b12 + b15) % 256
                            // must equal b13. For example b11 = 0x10, b12 = 0x32, b15 = 0x01 gives
                            // (66 % 7 = 3) + 50 + 1 = 54, so b13 must be 0x36. A status byte of 79
                            // or more then ends the workout.
                            if (Integer.valueOf(mytemp[17], 16) >= 79) {
                                //运动状态码表示运动结束，计算运动数据
                                finishWorkout();

                            } else {
                                /*
                                圈数  mytemp[15] + mytemp[16]
                                速度      mytemp[12]
                                 */

                                revolutions = Integer.valueOf(mytemp[15] + mytemp[16], 16) - baseRevolutions;


                                // Revolutions come from concatenating the two hex tokens before
                                // parsing, so "01" and "F4" give 0x01F4 = 500 raw revolutions,
                                // minus baseRevolutions.
                                double mtemp = revolutions;
                                // Distance is revolutions × 5.8 / 1000; 500 revolutions give 2.9.
                                double km = mtemp * 5.8 / 1000;//里程
                                int currentSpeed = Integer.valueOf(mytemp[12], 16);
                                // The speed byte is scaled by 60 × 5.8 / 1000, so 0x32 = 50 gives
                                // 17.4; anything above 60 is clamped to 60.
                                double actSpeed = currentSpeed * 60 * 5.8 / 1000;
                                if (actSpeed > 60) {
                                    actSpeed = 60;
                                }

                                speed = speedFormat.format(actSpeed);// 时速
                                // Calories are 15 times the distance, so 2.9 gives 43.5 before
                                // formatting.
                                calories = AppUtils.CALORIE_FORMAT.format(15.0 * km);
                                distance = AppUtils.DISTANCE_FORMAT.format(km);

                                // Progress is speed × 10 / 6, so the clamp at 60 maps to 100 and
                                // 17.4 maps to 29.
                                progressBar.setProgress((int) (actSpeed * 10 / 6));

                                speedText.setText("" + speed);


                                // Pushes the same readings to the external display; the revolution
                                // count is what appears after the rounds label.
                                DisplayManager
                                        .getInstance()
                                        .showText(getString(R.string.machine_speed)
                                                + speed
                                                + "\n"
                                                + getString(R.string.rpm)
                                                + currentSpeed
                                                + "\n"
                                                + getString(R.string.machine_rounds)
                                                + revolutions
                                                + "\n"
                                                + getString(R.string.machine_distance)
                                                + distance
                                                + "\n"
                                                + getString(R.string.machine_time)
                                                + timeText.getText().toString());

                                DebugLogger.log("是否开始：" + UserSession.getInstance().isStarted() + "设备地址是否是当前的：  " + mytemp[11] + "    " + mytemp[12] + "  " + mytemp[13] + "   " + mytemp[14] + "   " + mytemp[15] + "   " + mytemp[16] + "   " + mytemp[17] + " 里程："
                                        + distance + " 速度：" + speed + " 圈数：" + revolutions
                                        + "      temp========= "
                                        + temp.substring(0, Math.min(70, temp.length())));
                                // During the first two counted seconds a count above 10 is shown
                                // as zeros, which hides the raw count until the timer has taken it
                                // as the base.
                                if (elapsedSeconds <= 2 && revolutions > 10) {
                                    setRounds("0");
                                    setCalories("0");
                                    setDistance("0.00");
                                    setRpm("0");
                                } else {
                                    setCalories(calories);
                                    setDistance(distance);
                                    setRounds("" + revolutions);
                                    setRpm("" + currentSpeed);
                                }
                                // Consumes this tick's sample so further packets wait for the next
                                // timer tick.
                                sampleReady = false;

                            }
                        }

                    }
                });
            }
        }

    };
    /**
     * Set by the pause button and cleared by the mode and lap buttons; while true, neither packets
     * nor the timer change the readings.
     */
    boolean manualMode = false;
    /**
     * On binding, the service is initialised before connecting, and the connect is made only when
     * a saved connect address exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service)
                    .getService();
            heartService.initialize();

            if (connectAddress != null) {
                heartService.connect(connectAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            heartService = null;
        }
    };

    /**
     * Handles the heart service's broadcasts: connection state goes into gattConnected, service
     * discovery triggers characteristic lookup, and data strings become the heart-rate reading.
     */
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intent发现连接GATT客户端
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                gattConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {

                gattConnected = false;
            }
            else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    // Exceptions here, including a null heartService, are printed and ignored so
                    // the receiver keeps running.
                    discoverServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
                    .equals(action)) {

                // Data arriving also implies a live connection, so the flag is set even if the
                // connected broadcast was missed.
                gattConnected = true;
                // 处理发送过来的数据
                String data = intent
                        .getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                // The trimmed string is shown as heart rate, where "0" becomes "-".
                lastData = data;
                setHeartRate(data);
            }
        }
    };

    /**
     * Replaced, not appended to, on every discoverServices call, with one list of characteristics
     * per service in service order.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Walks every service and characteristic, building name/UUID maps with GattUuidUtils.lookup
     * and the unknown-name strings as fallback. The characteristic whose UUID matches
     * NOTIFY_CHARACTERISTIC, ignoring case, becomes notifyChar and has notifications enabled
     * through heartService; the one matching WRITE_CHARACTERISTIC becomes writeChar. A null list
     * leaves everything untouched.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void discoverServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknownS);
        String unknownCharaString = getResources().getString(
                R.string.unknownChara);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        gattCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME,
                    GattUuidUtils.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME,
                        GattUuidUtils.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // UUIDs are compared ignoring case, so upper- and lower-case forms of the same
                    // UUID both match.
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.NOTIFY_CHARACTERISTIC) == 0) {
                        notifyChar = gattCharacteristic;
                        heartService.enableNotification(gattCharacteristic,
                                true);
                    }

                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                        | (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.WRITE_CHARACTERISTIC) == 0) {
                        writeChar = gattCharacteristic;

                    }
                }

            }
            // Each service's characteristics are grouped together even when none of them matched.
            gattCharacteristicGroups.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    private boolean adapterReceiverRegistered = false;

    private BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    == BluetoothAdapter.STATE_ON) {
                setScanning(true);
            }
        }
    };

    boolean gattConnected = false;

    /**
     * Fires immediately and then every second; sessionId is stamped here and again when a workout
     * starts.
     */
    private void startTimer() {
        sessionId = TimeUtils.currentTime();
        tickTimer = new Timer();
        elapsedTask = new ElapsedTimerTask();
        tickTimer.schedule(elapsedTask, 0l, 1000l);
    }

    /**
     * The four actions listed here must match the strings tested in gattReceiver, or those
     * branches never run.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Does nothing unless the session has the external display enabled.
     */
    private void clearDisplay() {
        if (UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().dismiss();
            DisplayManager.getInstance().showText("");
        }
    }

    /**
     * Acquires the Bluetooth adapter, then starts scanning and the elapsed
     * time timer.
     */
    private void initBluetooth() {
        // The address is read before scanning starts because the scan callback compares every
        // result against it.
        deviceAddress = UserSession.getInstance().getEllipticalDevice();

        try {
            if (getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {

                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    // Asks the adapter to turn on; scanning is started again once it reports it
                    // is on.
                    registerReceiver(adapterStateReceiver,
                            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    adapterReceiverRegistered = true;
                    bluetoothAdapter.enable();
                }
                // Without LE support neither scanning nor the timer start, so the readings stay at
                // zero.
                setScanning(true);
                startTimer();
            } else {
                Toast.makeText(this, R.string.bledevice_not_support,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the grey connecting text with its indicator icon.
     */
    private void showConnectingStatus() {
        statusText.setText(getResources().getString(
                R.string.machine_status_connecting));
        statusText.setTextColor(0xff91929f);
        Drawable drawable = getResources().getDrawable(
                R.drawable.indicator_connecting);
        drawable.setBounds(drawable.getMinimumWidth(),
                drawable.getMinimumHeight(), 0, 0);
        statusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
                null);
    }

    private void bindHeartService() {

        // Read before bindService so it is already set when onServiceConnected runs.
        connectAddress = UserSession.getInstance().getConnectAddress();
        Intent serviceStartingIntent = new Intent(this,
                HeartBluetoothService.class);
        bindService(serviceStartingIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        // Starts the RSSI polling loop and registers for the service's broadcasts;
        // teardownBluetooth later unregisters and unbinds.
        uiHandler.postDelayed(pollRunnable, 200l);
        registerReceiver(gattReceiver, buildIntentFilter());
    }

    /**
     * Reads RSSI every 200 ms while the service is bound and reposts itself each time, whether or
     * not the service is present.
     */
    Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            uiHandler.postDelayed(this, 200l);
        }
    };

    /**
     * Binds every view and listener and zeroes the readings; it must run before initBluetooth
     * because the scan callback and timer write to these views.
     */
    private void initViews() {
        stopButton = findViewById(R.id.btn_stop);
        pauseButton = findViewById(R.id.pause_btn);
        modeButton = findViewById(R.id.btn_mode);
        lapButton = findViewById(R.id.btn_lap);

        manualPanel = findViewById(R.id.manual_panel);

        stopButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        lapButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        progressBar = findViewById(R.id.cpb_seek_volume);
        progressBar.setProgress(0);

        // The left button follows the same rule as the back key: confirm during a workout,
        // otherwise close.
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (workoutActive) {
                    confirmExit();
                } else {
                    finish();
                }
            }
        });


        findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EllipticalForLastBleActivity.this, NavigationActivity.class);
                startActivity(intent);


            }
        });

        statusText = findViewById(R.id.tv_machine_status);
        showReadyStatus();


        roundsText = findViewById(R.id.rq_num);

        speedText = findViewById(R.id.sd_num);
        timeText = findViewById(R.id.time);
        distanceText = findViewById(R.id.cal_num);
        calorieText = findViewById(R.id.kcal_num);
        heartRateText = findViewById(R.id.tv_bpm);
        rpmText = findViewById(R.id.dkl_num);
        // The font is loaded once from assets and shared by all reading views.
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/DINCond-Bold.otf");
        speedText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        calorieText.setTypeface(typeface);
        roundsText.setTypeface(typeface);
        heartRateText.setTypeface(typeface);
        rpmText.setTypeface(typeface);
        setTime("00:00");
        setRounds("0");
        setCalories("0");
        setDistance("0.00");
        setHeartRate("-");
        setRpm("0");

    }

    /**
     * Enables or disables the host-side scanning for nearby BLE devices.
     *
     * @param enable true to enable scanning
     */
    private void setScanning(boolean enable) {
        // Returns quietly when the adapter was never obtained, for example on a device without LE.
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Number of counted seconds during which the timer may still reset baseRevolutions.
     */
    private static final int TIME_LIMIT = 3;

    /**
     * Ends the session and restores the start-button layout. It derives total seconds from the
     * "mm:ss" text and uploads a record only when distance exceeds 0.1 and more than 5 seconds
     * passed, then clears the display and resets all counters. Because resetWorkout sets distance
     * to "0.00" and the time to "00:00", a second call finds nothing to upload.
     */
    private void finishWorkout() {
        deviceFound = false;
        finished = true;
        UserSession.getInstance().setStarted(false);
        pauseButton.setVisibility(View.GONE);
        manualPanel.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        String speedStr;
        String totalTimes = timeText.getText().toString().trim();
        String totalTimess[] = totalTimes.split(":");
        // "02:30" becomes 2 × 60 + 30 = 150 seconds.
        int now = Integer.valueOf(totalTimess[0]) * 60 + Integer.valueOf(totalTimess[1]);//转化为秒
        if (Double.parseDouble(distance) > 0.1 && now > 5) {
            speedStr = AppUtils.SPEED_FORMAT.format(Double
                    .valueOf(distance) * 3600 / now);


            // Average speed is distance × 3600 / seconds; 1.25 over 150 seconds gives 30. Above 50
            // only a toast is shown and no record is uploaded.
            if (Double
                    .valueOf(distance) * 3600 / now > 50) {
                AppUtils.showToast(getResources().getString(R.string.maxSpeedMax));
            } else {
                // The last value is average revolutions per minute: 300 revolutions over 150
                // seconds gives 300 / 150 × 60 = 120.
                RecordUploader
                        .upload(new BicycleUploadBean(
                                "00",
                                distance, calories,
                                "" + revolutions,
                                "" + now,
                                TimeUtils.formatTime(sessionId),
                                TimeUtils.formatTime(TimeUtils
                                        .currentTime()),
                                "7",
                                speedStr,
                                "",
                                "" + (int) (revolutions * 1.0f / now * 60f)));//保存给后台的转速

            }
            DebugLogger.log("ssssssssssssss" + "   " + sessionId + "   distance:   " + distance + "  totalTimes: " + totalTimes + "  kcal: " + calories + "   end  " + TimeUtils.currentTime() + "   " + speedStr + "    rpm: " + (int) (revolutions * 1.0f / now * 60f));
        } else {

            // Short sessions are reported only when some distance, under 0.1, was covered in fewer
            // than 5 seconds; other failed cases end silently.
            if (Double.parseDouble(distance) > 0 && Double.parseDouble(distance) < 0.1 && now > 0 && now < 5) {
                AppUtils.showToast(getResources().getString(R.string.workoutTimelessthan5s));
            }
        }

        // Clearing runs before resetWorkout so the display is emptied whether or not a record was
        // uploaded.
        clearDisplay();
        resetWorkout();
    }

    /**
     * Opens the external display with zeroed readings in the same line order the scan callback
     * later uses; does nothing unless the display is enabled.
     */
    private void beginUpdates() {
        if (UserSession.getInstance().isDisplayEnabled()) {

            DisplayManager.getInstance().open(this);

            DisplayManager
                    .getInstance()
                    .showText(getString(R.string.machine_speed)
                            + "0.0"
                            + "\n"
                            + getString(R.string.rpm)
                            + "0"
                            + "\n"
                            + getString(R.string.machine_rounds)
                            + "0"
                            + "\n"
                            + getString(R.string.machine_distance)
                            + "0.0"
                            + "\n"
                            + getString(R.string.machine_time)
                            + "00:00");
        }
    }

    /**
     * Sets the red ready text and icon; used at start-up and when the status byte reaches 79.
     */
    private void showReadyStatus() {
        statusText.setText(getResources().getString(
                R.string.machine_status_ready));
        statusText.setTextColor(0xfff64f4e);
        Drawable drawable = getResources().getDrawable(
                R.drawable.indicator_ready);
        drawable.setBounds(drawable.getMinimumWidth(),
                drawable.getMinimumHeight(), 0, 0);
        statusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
                null);
    }

    /**
     * Returns counters, baseline and views to their initial state.
     */
    private void resetWorkout() {
        elapsedSeconds = 0;
        revolutions = 0;
        lastRevolutions = 0;
        startTime = 0;
        baseRevolutions = 0;
        workoutActive = false;

        speedText.setText("0.0");
        progressBar.setProgress(0);
        setTime("00:00");
        setRounds("0");
        setCalories("0");
        setDistance("0.00");
        setHeartRate("-");
        setRpm("0");
        // Resetting the distance string stops a later finishWorkout call from uploading this
        // session again.
        distance = "0.00";
        speed = "0.0";

    }

    /**
     * Tears down Bluetooth-related objects and cleans up the Activity if it is
     * about to be destroyed.
     */
    public void teardownBluetooth() {
        // The steps share one try, so if one throws, for example because the receiver is not
        // registered, the later steps are skipped and the error is only printed.
        try {
            stopHeartRateMonitor();//关闭 心跳蓝牙通道
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            heartService = null;
            connectAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The confirm action ends and possibly uploads the workout before closing the activity.
     */
    public void confirmExit() {
        new ConfirmDialog(this, "", getString(R.string.dialogTips),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWorkout();
                        clearDisplay();
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any reflection failure here is printed and ignored.
                try {
                    Field field = dialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).showDialog();
    }

    /**
     * Pads one-digit values: 5 becomes "05", 12 stays "12".
     */
    public String formatTwoDigits(int num) {
        return (num < 10) ? "0" + num : num + "";
    }

    /**
     * Each tick runs on the UI thread, so it shares state with the scan callback without extra
     * locking.
     */
    private class ElapsedTimerTask extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Set before the checks below, so packets can be applied even on ticks that do
                    // not count time.
                    sampleReady = true;

                    // Time stops advancing in manual mode or while the shown speed is "0.0".
                    if (manualMode || speed.equals("0.0")) {
                        return;
                    }
                    elapsedSeconds++;
                    // Within the first TIME_LIMIT counted seconds a count above 12 is added to the
                    // base. For example, a first packet reading 200 with base 0 gives 200, the
                    // tick sets the base to 200, and a next raw count of 203 shows 3.
                    if (elapsedSeconds <= TIME_LIMIT && revolutions > 12) {
                        baseRevolutions += revolutions;//在 TIME_LIMIT 秒内已超过 12 圈时，以此作为转数基数
                        revolutions = 0;
                    }
                    // 125 seconds becomes the minutes text from AppUtils.formatMinutes(2), then
                    // ":05".
                    setTime(AppUtils.formatMinutes(elapsedSeconds / 60)
                            + ":"
                            + formatTwoDigits(elapsedSeconds % 60));

                }
            });

        }

    }

    public void setHeartRate(String heartRateStr) {
        // A zero heart rate is shown as "-".
        if (heartRateStr.equals("0")) {
            heartRateStr = "-";
        }
        heartRateText.setText(heartRateStr);
    }

    public void setRounds(String rounds) {
        roundsText.setText(rounds);
    }

    public void setDistance(String distanceStr) {
        distanceText.setText(distanceStr);
    }

    public void setCalories(String caloriesStr) {
        calorieText.setText(caloriesStr);
    }

    public void setRpm(String rpmStr) {
        rpmText.setText(rpmStr);
    }

    public void setTime(String time) {
        timeText.setText(time);
    }

    /**
     * Disconnects the heart service if bound; errors are printed and ignored.
     */
    public void stopHeartRateMonitor() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The lap button leaves manual mode and, unless clicked too quickly, ends an active
            // workout.
            case R.id.btn_lap:
                manualMode = false;
                if(ClickGuard.isFastClick()){

                    AppUtils.showToast(getResources().getString(R.string.toomanyclick));
                    return;
                }

                if (workoutActive) {
                    finishWorkout();
                }
                break;
            // The mode button leaves manual mode and shows the pause button.
            case R.id.btn_mode:
                manualMode = false;
                manualPanel.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            // Pause enters manual mode, shows the manual panel and zeroes the speed display;
            // incoming packets and the timer stop changing the readings.
            case R.id.pause_btn:
                manualMode = true;
                manualPanel.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                speedText.setText("0.0");
                progressBar.setProgress(0);
                break;

            case R.id.btn_stop:
                DebugLogger.log("  521  blebleble  isStart:"+UserSession.getInstance().isStarted());
                if(ClickGuard.isFastClick()){

                    AppUtils.showToast(getResources().getString(R.string.toomanyclick));
                    return;
                }

                // The stop button toggles: a started session is finished, otherwise a new one
                // starts only if the device has been seen in a scan.
                if (UserSession.getInstance().isStarted()) {// 停止锻炼
                    finishWorkout();
                    clearDisplay();
                } else {// 开始
                    finished = false;
                    if (deviceFound) {
                        pauseButton.setVisibility(View.VISIBLE);
                        manualPanel.setVisibility(View.GONE);
                        stopButton.setVisibility(View.GONE);
                        workoutActive = true;
                        // Counted time restarts from zero for the new session, but the revolution
                        // baseline is left as it is.
                        elapsedSeconds = 0;

                        sessionId = TimeUtils.currentTime();
                        UserSession.getInstance().setStarted(true);

                        beginUpdates();

                    } else {
                        AppUtils.showToast(getResources().getString(R.string.nullDeviceWarm));
                    }
                    DebugLogger.log(UserSession.getInstance().isStarted() + "   sssssssss777777777   " + deviceAddress + "   7777ssssssssss   " + deviceFound);

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole workout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_elliptical_last);

        DebugLogger.log(UserSession.getInstance().getConnectAddress() + "     zzzzzzzzzz  ");


        // Views first, then scanning and timer, then the service binding; the later steps assume
        // the views exist.
        initViews();

        initBluetooth();
        bindHeartService();
    }

    /**
     * Stops the timer and scanning before finishWorkout so no tick or packet changes the counters
     * while the last record is built, then releases the service and receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }
        if (adapterReceiverRegistered) {
            unregisterReceiver(adapterStateReceiver);
            adapterReceiverRegistered = false;
        }
        setScanning(false);
        uiHandler.removeCallbacks(pollRunnable);
        finishWorkout();
        teardownBluetooth();
    }

    /**
     * Back is always consumed: it asks for confirmation during a workout and closes otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLogger.log(workoutActive+"XXXXXXXXXXXXXXXXXX");
            if (workoutActive) {
                confirmExit();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When returning to a started session the external display is reopened only if DisplayManager
     * reports it connected; otherwise the display is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserSession.getInstance().isStarted()) {
            if (DisplayManager.getInstance().connected) {
                beginUpdates();
            }

        } else {
            clearDisplay();

        }
    }

}
