/*
 * Runs a stationary-bike workout screen that talks to the bike and an optional heart-rate sensor
 * over Bluetooth LE through two bound services, whose events arrive here as broadcasts. When the
 * bike service reports its discovered services, a notify characteristic is enabled and a write
 * characteristic is kept so sendCommand can push hex byte frames. Each notification frame is split
 * into hex tokens and turned into speed, resistance, count, distance and calories on screen. The
 * start button begins a session in the shared UserSession and a one-second timer, and
 * finishWorkout ends it, uploads a record when the totals pass thresholds and resets all state.
 * Holding the plus or minus icon runs a worker thread that steps the resistance every 100 ms, and
 * releasing it sends the final level to the bike.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;
import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.views.CircleProgressBar;
import dialog.ConfirmDialog;
import display.DisplayManager;
import gatt.GattUuidUtils;
import gatt.GattUuids;
import upload.RecordUploader;
import user.UserSession;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.HexFormatter;
import app.util.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BicycleTMBleActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Static, set in the ServiceConnection callbacks and cleared on service disconnect or release,
     * so code reading it must expect null.
     */
    public static BicycleBluetoothService bicycleService;
    public static HeartBluetoothService heartService;

    ImageView ivReduce;
    /**
     * Replaced on each startTimer and cancelled in resetState together with timer.
     */
    private ElapsedTimerTask timerTask;
    /**
     * Counts only the ticks in which the bike was moving; shown as mm:ss in timeView, which
     * finishWorkout parses back into seconds.
     */
    private int elapsedSeconds;


    /**
     * Set by registerHeartCharacteristics when the heart notify UUID matches.
     */
    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private Timer timer;
    private BluetoothGattCharacteristic heartWriteCharacteristic;
    private Typeface typeface;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null until bike services are discovered; while it is null, sendCommand writes nothing.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public String heartAddress;
    public String bicycleAddress;
    CircleProgressBar progressBar;
    ImageView pauseButton;
    ImageView resumeButton;
    ImageView stopButton;
    ImageView startButton;
    LinearLayout controlPanel;
    TextView statusText;
    private TextView speedView;
    private TextView distanceView;
    private TextView kcalView;
    private TextView timeView;
    /**
     * True while the plus icon is held; polled by ResistanceIncreaseThread and checked in
     * handleBicycleData so device readings don't overwrite the level being set by hand.
     */
    boolean increasing;
    private TextView totalCountView;
    boolean decreasing;
    private TextView rpmView;
    private TextView heartRateView;
    private TextView resistanceView;
    ImageView ivAdd;
    /**
     * One decimal place: a speed of 25.8 becomes "25.8" and 0 becomes "0.0", the text
     * ElapsedTimerTask compares against.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");


    /**
     * Kept as formatted text; finishWorkout reads it back with Double.parseDouble, so it must
     * always hold a number string.
     */
    String distance = "0.00";
    String kcal = "0";
    String speed = "0";
    String power = "0";
    String cadence = "0";
    /**
     * Screen-local session flag, separate from UserSession's started flag; it gates resistance
     * stepping, the back-key confirmation and the stop button.
     */
    private boolean started = false;
    public String sessionId = null;
    /**
     * One inner list per discovered bike service, rebuilt on every discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList();
    /**
     * Set by connect and data broadcasts, cleared on disconnect; the start button will not begin a
     * session without it.
     */
    public boolean bicycleConnected = false;
    /**
     * Created during construction on the main thread, so both pollers run on the main looper.
     */
    public Handler handler = new Handler();
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    /**
     * Sent on connect, at the start and end of a session, and on every frame while no session
     * runs; sendCommand turns it into four bytes.
     */
    public final String startCommand = "A5 55 AA 5A";
    /**
     * The %s takes the text from HexFormatter.toHex for the level; sendCommand then parses the
     * result as two-character hex tokens separated by one character.
     */
    public final String resistanceCommandFormat = "A5 50 %s 5A";


    String heartRate = "0";
    /**
     * When true, sendCommand writes the command's characters as bytes instead of parsing hex; no
     * shown code sets it.
     */
    boolean rawMode = false;
    /**
     * The touch handling keeps it within 1..100; values read from the device are capped at 100 but
     * may be 0.
     */
    int resistanceLevel = 0;


    /**
     * On bind, the service is initialized and then connected to the bike address loaded from
     * UserSession; with no saved address the service stays bound but idle.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) binder).getService();
            bicycleService.initialize();
            String address = bicycleAddress;
            if (address != null) {

                bicycleService.connect(address);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bicycleService = null;


        }
    };
    /**
     * Handles the four bike actions registered by buildBicycleIntentFilter; it runs on the main
     * thread, so it may update views directly.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bicycleConnected = true;
                // Sends the start command as soon as the link is up; sendCommand writes only once
                // writeCharacteristic is known, but commandSent is set either way.
                sendCommand(startCommand);
                showConnectedStatus();
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {

                bicycleConnected = false;
                showDisconnectedStatus();
                // Losing the bike mid-session ends it through finishWorkout, which may upload the
                // record and then resets all counters.
                if (UserSession.getInstance().isStarted()) {
                    finishWorkout();

                }
                try {
                    // Turns the adapter back on if it was switched off so a later reconnect can
                    // work; any failure here is only printed.
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    // 打开蓝牙
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // registerBicycleCharacteristics has to run before commands can be written,
                    // since it is what sets writeCharacteristic.
                    List<BluetoothGattService> supportedGattServices = bicycleService.getServices();
                    registerBicycleCharacteristics(supportedGattServices);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {

                // Any data packet also counts as proof of connection, which restores the status
                // display if a connected broadcast was missed.
                bicycleConnected = true;
                showConnectedStatus();


                DebugLogger.log("  circle:" + "uuuuuuuuuuuu ===========" + distance
                        + "    ====   " + intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));

                // Frames are ignored while paused, so count and distance stay frozen; with no
                // session running, each frame triggers another start command.
                if (UserSession.getInstance().isStarted()) {
                    if (!paused) {
                        handleBicycleData(intent);
                    }

                } else {
                    sendCommand(startCommand);
                }


            }
        }
    };
    /**
     * Last formatted speed; ElapsedTimerTask counts seconds only while it differs from "0.0".
     */
    String speedText = "0.0";
    /**
     * Cumulative count read from tokens 6 to 9 of each frame; it drives distance, kcal and the
     * commandSent check.
     */
    long totalCount = 0;


    /**
     * Brings the screen back to idle. Cancelling both timer and task stops ElapsedTimerTask, and
     * clearing started makes the resistance threads show a toast instead of stepping.
     * finishWorkout calls it last, after it has read the stats.
     */
    private void resetState(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(timerTask!=null){
            timerTask.cancel();
            timerTask =null;
        }

        elapsedSeconds = 0;
        totalCount = 0;
        resistanceLevel = 0;
        distance = "0.00";
        resistanceChanging = false;
        started = false;
        progressBar.setProgress(0);
        speedView.setText("0.0");
        setTime("00:00");
        setTotalCount("0");
        setKcal("0");
        setDistance("0.00");
        setHeartRate("-");
        setRpm("0");
        setResistance("0");

    }

    boolean autoSend = true;

    /**
     * The frame arrives as space-separated hex tokens. Token 3 is shown as rpm, tokens 4 and 5
     * form the resistance, 6 to 9 form a 32-bit count, token 10 goes to UserSession as device
     * status, and token 11 is the heart rate used when no sensor is connected.
     */
    private void handleBicycleData(Intent intent) {

        DebugLogger.log(intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));
        String[] datas = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA").split(" ");

        // totalCount here still holds the previous frame's value, since it is updated further
        // down. Below 100 the flag clears; otherwise the start command is sent again, which sets
        // the flag again, so it repeats on every frame until the count reads under 100.
        if (commandSent) {
            if (totalCount < 100) {
                commandSent = false;
            } else {
                sendCommand(startCommand);
            }
        }
        // Frames with fewer than ten tokens are dropped before any parsing.
        if (datas.length < 10) {
            return;
        }
        //初始阻力赋值&阻力值全天候赋值
        int nspeed = Integer.valueOf(datas[3], 16);
        // Parsed from hex, so a token "3C" shows as 60.
        setRpm(String.valueOf(nspeed));
        // The device's resistance is applied only while neither icon is pressed, so a stale
        // reading cannot replace the level the user is adjusting.
        if (!increasing && !decreasing && !resistanceChanging) {

            DebugLogger.log("isTM: ****************");
            resistanceChanging = false;
            increasing = false;
            decreasing = false;

            // Tokens 4 and 5 are joined before parsing, so "00" and "1E" give 0x001E = 30.
            if (resistanceLevel != Integer.valueOf(datas[4] + datas[5], 16)) {
                resistanceLevel = Integer.valueOf(datas[4] + datas[5], 16);
            }
            if (resistanceLevel >= 100) {
                resistanceLevel = 100;
            }
            setResistance(String.valueOf(resistanceLevel));
        }


        // Example: 100 rpm gives 100*60*4.3/1000 = 25.8, shown as "25.8"; because of the cap,
        // anything above about 232 rpm shows 60.
        double s = nspeed * 60 * 1.0 * 4.3 / 1000;
        if (s > 60) {
            s = 60;
        }
        speedText = decimalFormat.format(s);
        // Maps the 0..60 speed onto 0..100 progress: 25.8 gives (int) 43.0 = 43, and 60 gives 100.
        int value = (int) (s * 10 / 6);
        progressBar.setProgress(value);



        //距离
        totalCount = Integer.valueOf(datas[6] + datas[7] + datas[8] + datas[9], 16);

        // Example: tokens 00 00 03 E8 give a count of 1000, a distance of 4.3 and 15*4.3 = 64.5
        // kcal before formatting.
        double distance1 = (totalCount * 1.0 * 4.3 / 1000);
        double kkl = 15 * distance1;

        kcal = AppUtils.kcalFormat.format(kkl);

        distance = AppUtils.distanceFormat.format(distance1);


        //显示
        speedView.setText("" + speedText);

        // Stores the status token in UserSession, where other code can read it.
        if (datas.length > 10) {
            UserSession.getInstance().setDeviceStatus(Integer.valueOf(datas[10], 16));
        }


        // Once a heart sensor has sent data, its reading wins and this frame's heart token is
        // ignored.
        if (!heartConnected && datas.length > 11) {

            heartRate = String.valueOf(Integer.valueOf(datas[11], 16));
            setHeartRate(heartRate);
        }


        // Mirrors the figures to DisplayManager; the time part is whatever the timer last wrote
        // into timeView.
        DisplayManager.getInstance().showText(getString(R.string.current_speed_km_h) + speedText + "\n"
                + getString(R.string.current_speed_rpm) + nspeed + "\n"
                + getString(R.string.heart_rate_beats_min) + heartRate + "\n"
                + getString(R.string.distance_km) + distance + "\n"
                + getString(R.string.total_times) + timeView.getText().toString());


        setKcal(kcal);
        setDistance(distance);
        setTotalCount(totalCount + "");
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void registerBicycleCharacteristics(List<BluetoothGattService> gattServices) {
        // A null list leaves the characteristics from any earlier discovery in place.
        if (gattServices == null) {
            return;
        }


        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharacteristicString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Rebuilt on every discovery so a reconnect does not keep characteristics from an earlier
        // link.
        bicycleCharacteristics = new ArrayList();

        // Loops through available GATT Services.
        for (BluetoothGattService bluetoothGattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = bluetoothGattService.getUuid().toString();
            currentServiceData.put(nameKey, GattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();

            List<BluetoothGattCharacteristic> gattCharacteristics = bluetoothGattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> currentCharaData = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                currentCharaData.add(gattCharacteristic);
                HashMap<String, String> currentCharaDataItem = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaDataItem.put(nameKey, GattUuids.lookup(uuid, unknownCharacteristicString));
                currentCharaDataItem.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaDataItem);

                // 连上服务之后 打开 一个 notify代表可以接收数据 一个 write 可以写数据到 车子 里面
                int charaProp = gattCharacteristic.getProperties();
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                    // Either of two notify UUIDs is accepted; the match is kept and notifications
                    // are enabled on it, so frames can arrive as ACTION_DATA_AVAILABLE.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.ALT_NOTIFY_UUID) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        bicycleService.enableNotification(gattCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        ) {
                    // Keeps the characteristic matching either write UUID; if more than one
                    // matches, the last one seen wins.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.ALT_WRITE_UUID) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }

            bicycleCharacteristics.add(currentCharaData);
            gattCharacteristicData.add(gattCharacteristicGroupData);

        }
    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void registerHeartCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }


        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharacteristicString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Rebuilt on each heart discovery, one inner list per service.
        heartCharacteristics = new ArrayList();

        // Loops through available GATT Services.
        for (BluetoothGattService bluetoothGattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = bluetoothGattService.getUuid().toString();
            currentServiceData.put(nameKey, GattUuidUtils.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();

            List<BluetoothGattCharacteristic> gattCharacteristics = bluetoothGattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> currentCharaData = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                currentCharaData.add(gattCharacteristic);
                HashMap<String, String> currentCharaDataItem = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaDataItem.put(nameKey, GattUuidUtils.lookup(uuid, unknownCharacteristicString));
                currentCharaDataItem.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaDataItem);


                int charaProp = gattCharacteristic.getProperties();
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.NOTIFY_UUID) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;
                        heartService.enableNotification(gattCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        ) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.WRITE_UUID) == 0) {
                        heartWriteCharacteristic = gattCharacteristic;
                    }
                }
            }


            heartCharacteristics.add(currentCharaData);
            gattCharacteristicData.add(gattCharacteristicGroupData);

        }
    }


    /**
     * sessionId records the start time that finishWorkout formats into the upload. The task runs
     * at once and then every 1000 ms on the Timer's own thread. It replaces timer and timerTask
     * without cancelling the old ones, so it must follow resetState or a fresh screen.
     */
    private void startTimer() {
        sessionId = TimeUtils.getCurrentTime();
        timer = new Timer();
        timerTask = new ElapsedTimerTask();
        timer.schedule(timerTask, 0, 1000);

    }

    /**
     * These actions must match what the heart service broadcasts and what heartReceiver checks.
     */
    private IntentFilter buildHeartIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Does nothing when the external display is disabled in UserSession.
     */
    private void clearSummary() {
        if (UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().hide();
            DisplayManager.getInstance().showText("");
        }
    }

    /**
     * On a device without BLE it shows a toast and returns, with nothing bound or registered.
     * Otherwise it enables the adapter, binds the service (whose connection callback then
     * connects), starts the RSSI poller and registers the receiver; any exception is only printed.
     */
    private void initBicycle() {
        bicycleAddress = UserSession.getInstance().getBicycleAddress();

        DebugLogger.log("    地址： " + bicycleAddress);

        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // 打开蓝牙
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            bindService(new Intent(this, BicycleBluetoothService.class), bicycleConnection, BIND_AUTO_CREATE);
            handler.postDelayed(bicyclePoller, 200);

            registerReceiver(bicycleReceiver, buildBicycleIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no feature check or adapter handling of its own and relies on initBicycle having done
     * that; it binds even with no saved heart address, in which case no connection is attempted.
     */
    private void initHeart() {

        heartAddress = UserSession.getInstance().getHeartAddress();
        bindService(new Intent(this, HeartBluetoothService.class), heartConnection, Context.BIND_AUTO_CREATE);
        handler.postDelayed(heartPoller, 200);

        registerReceiver(heartReceiver, buildHeartIntentFilter());


    }

    /**
     * Must run before the Bluetooth setup, since the status, data and finish paths all write to
     * these views.
     */
    private void initViews() {
        startButton = findViewById(R.id.start_button);
        pauseButton = findViewById(R.id.pause_button);
        resumeButton = findViewById(R.id.resume_button);
        stopButton = findViewById(R.id.stop_button);
        controlPanel = findViewById(R.id.control_panel);
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        progressBar = findViewById(R.id.circleProgressBar);
        progressBar.setProgress(0);
        // The back arrow behaves like the back key: it asks for confirmation while a session runs
        // and finishes the screen otherwise.
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (started) {
                    confirmExit();
                } else {
                    finish();
                }
            }
        });
        findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BicycleTMBleActivity.this, NavigationActivity.class));
            }
        });
        statusText = findViewById(R.id.status_text);

        // Shown as disconnected until a connect or data broadcast arrives.
        showDisconnectedStatus();
        totalCountView = findViewById(R.id.total_count);
        speedView = findViewById(R.id.speed);
        timeView = findViewById(R.id.time);
        distanceView = findViewById(R.id.distance);
        kcalView = findViewById(R.id.kcal);
        heartRateView = findViewById(R.id.heart_rate);
        rpmView = findViewById(R.id.rpm);
        resistanceView = findViewById(R.id.resistance);
        ivAdd = findViewById(R.id.iv_add);
        ivReduce = findViewById(R.id.iv_reduce);
        // Both icons share one touch listener, which tells them apart by view id.
        ivAdd.setOnTouchListener(resistanceTouchListener);
        ivReduce.setOnTouchListener(resistanceTouchListener);
        // A single typeface from assets is shared by all the numeric views.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");

        speedView.setTypeface(typeface);
        timeView.setTypeface(typeface);
        distanceView.setTypeface(typeface);
        kcalView.setTypeface(typeface);
        totalCountView.setTypeface(typeface);
        heartRateView.setTypeface(typeface);
        rpmView.setTypeface(typeface);
        resistanceView.setTypeface(typeface);
        setTime("00:00");
        setTotalCount("0");
        setKcal("0");
        setDistance("0.00");
        setHeartRate("-");
        setResistance("0");
    }

    private IntentFilter buildBicycleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Reposts itself every 200 ms on the main handler and asks the service for RSSI whenever it is
     * bound; it keeps running for as long as it stays queued.
     */
    Runnable bicyclePoller = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Set whenever a command containing startCommand passes through sendCommand, written or not,
     * and consumed by handleBicycleData.
     */
    boolean commandSent = false;

    /**
     * Writes only while connected and with a known write characteristic; otherwise it only updates
     * commandSent. An empty command writes nothing.
     */
    public void sendCommand(String command) {
        DebugLogger.log(resistanceLevel + "   vvvvvvvvvvvvv215" + "====================   " + command);
        if (bicycleConnected && writeCharacteristic != null) {
            if (command.length() == 0) {
                return;
            }
            if (!rawMode) {

                // Each byte takes three characters, two hex digits and a separator, and the last
                // byte has none. Example: "A5 55 AA 5A" is 11 characters, 11/3 = 3 remainder 2, so
                // 4 bytes are read from offsets 0, 3, 6 and 9.
                int len = command.length() / 3;
                if (command.length() % 3 != 0) {
                    len++;
                }
                // Create our data object.
                byte[] sendData = new byte[len];
                // Ensure off data packets.
                String piece;
                int j = 0;
                for (int i = 0; i < command.length(); i += 3) {
                    // A single trailing character is taken on its own, so "A5 5" ends with the
                    // piece "5", parsed as 0x05.
                    if (i + 2 > command.length()) {
                        piece = command.substring(i, command.length());
                    } else {
                        piece = command.substring(i, i + 2);
                    }
                    // Any non-hex piece abandons the whole command, so nothing partial is ever
                    // written.
                    if (isHexString(piece)) {
                        if (j >= len) {
                            break;
                        }
                        sendData[j++] = (byte) Integer.parseInt(piece, 16);
                    } else {
                        return;
                    }
                }
                if (writeCharacteristic != null && bicycleService != null) {
                    // Update dataObject.
                    bicycleService.writeCharacteristic(writeCharacteristic, sendData);
                }
            } else {
                // Raw mode writes String.getBytes in the platform default charset; the array
                // allocated on the line above is replaced by it.
                byte[] buffer = new byte[command.length()];
                buffer = command.getBytes();
                bicycleService.writeCharacteristic(writeCharacteristic, buffer);
            }
        }

        // The flag is set even when the write was skipped because no link was ready.
        if (command.contains(startCommand)) {
            commandSent = true;
        }
    }

    /**
     * "0" is shown as "-", matching the idle display set in initViews and resetState.
     */
    public void setHeartRate(String heartRate) {

        if (heartRate.equals("0")) {
            heartRateView.setText("-");
        } else {
            heartRateView.setText(heartRate);
        }
    }

    public void setTotalCount(String totalCount) {
        totalCountView.setText(totalCount);
    }

    public void setDistance(String distance) {
        distanceView.setText(distance);
    }

    public void setKcal(String kcal) {
        kcalView.setText(kcal);
    }

    public void setRpm(String rpm) {
        rpmView.setText(rpm);
    }

    /**
     * The log prints the resistanceLevel field, not the argument being shown.
     */
    public void setResistance(String resistance) {
        DebugLogger.log("   vvvvvvvvvvvvv215" + "====================  resistance:  " + resistanceLevel);
        resistanceView.setText(resistance);
    }

    public void setTime(String time) {
        timeView.setText(time);
    }

    /**
     * Only drops the link; the binding and receiver stay until releaseBicycle.
     */
    public void disconnectBicycle() {
        try {
            if (bicycleService != null) {
                bicycleService.disconnect();
            }
            DebugLogger.log("3300000000000  " + "断开连接");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectHeart() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_button:
                DebugLogger.log("  521  blebleble  isStart:" + UserSession.getInstance().isStarted());
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.please_do_not));
                    return;
                }
                // While a session runs, the start button ends it through finishWorkout and then
                // clears the summary.
                if (UserSession.getInstance().isStarted()) {
                    finishWorkout();
                    clearSummary();
                } else {
                    // Starting needs a live bike link. The start command and the timer follow only
                    // after started and the session flag are set, so frames are handled from the
                    // next one on.
                    if (bicycleConnected) {
                        pauseButton.setVisibility(View.VISIBLE);
                        controlPanel.setVisibility(View.GONE);
                        startButton.setVisibility(View.GONE);
                        started = true;
                        elapsedSeconds = 0;
                        UserSession.getInstance().setStarted(true);
                        sendCommand(startCommand);
                        startTimer();
                        showSummary();
                    } else {
                        // Without a link it only retries the saved address and shows a toast; the
                        // user has to press again once connected.
                        reconnectBicycle();
                        AppUtils.showToast(getResources().getString(R.string.device_disconnect));
                    }
                    DebugLogger.log(UserSession.getInstance().isStarted() + "   sssssssss777777777   " + bicycleAddress + "   7777ssssssssss   " + bicycleConnected);

                }
                break;
            case R.id.pause_button:
                // Pausing makes the bike receiver drop frames and stops the timer from counting;
                // the speed view is zeroed by hand because no new frame will update it.
                paused = true;
                controlPanel.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                speedView.setText("0.0");
                progressBar.setProgress(0);
                break;
            case R.id.resume_button:
                paused = false;
                controlPanel.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);

                break;
            case R.id.stop_button:
                // Stop also clears the pause flag so the next session does not start paused;
                // finishWorkout runs only if this screen started a session.
                paused = false;
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.please_do_not));
                    return;
                }
                if (started) finishWorkout();
                break;

            case R.id.live:
                startActivity(new Intent(BicycleTMBleActivity.this, LiveActivity.class));
                break;
        }
    }

    boolean paused = false;

    /**
     * The positive button ends the session, clears the summary and closes the screen.
     */
    public void confirmExit() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, "", getString(R.string.confirm_stop_workout),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWorkout();
                        clearSummary();
                        finish();
                    }
                },

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button sets the dialog superclass's mShowing field through
                        // reflection; if the field is not found, the exception is printed and the
                        // dialog closes as usual.
                        try {
                            java.lang.reflect.Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true，使对话框不被关闭
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        confirmDialog.showDialog();
    }


    /**
     * Runs on the Timer thread and hops to the UI thread, so the counter and views are only
     * touched on the main thread.
     */
    private class ElapsedTimerTask extends TimerTask {
        @Override
        public void run() {
            BicycleTMBleActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    DebugLogger.log("  vvvvvvvvvvvvv215" + "  tv_resistance_reduce:" + decreasing + "   tv_resistance_up:" + increasing + "    setre:" + resistanceChanging);
                    // Seconds count only while not paused and with a non-zero speed, so coasting
                    // to a stop also stops the clock. Example: 125 counted seconds give minutes
                    // 125/60 = 2 through AppUtils.padZero and seconds twoDigits(5) = "05".
                    if (!paused && !speedText.equals("0.0")) {

                        elapsedSeconds++;
                        setTime("" + AppUtils.padZero(elapsedSeconds / 60) + ":" + twoDigits(elapsedSeconds % 60));
                    }
                }
            });
        }
    }

    /**
     * Pads 0..9 with a leading zero, so 7 gives "07" and 12 gives "12"; negative values get no
     * padding.
     */
    public String twoDigits(int n) {
        return (n < 10) ? "0" + n : n + "";
    }

    /**
     * Keeps the screen on for the workout; views are set up before the bike and heart links
     * because their callbacks write to views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.tm_activity_bicycle);


        initViews();


        initBicycle();
        initHeart();
    }

    /**
     * Accepts digits and a to f in either case; an empty string returns true.
     */
    public boolean isHexString(String s) {
        boolean ret = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '0' && c <= '9') ||
                    (c >= 'a' && c <= 'f') ||
                    (c >= 'A' && c <= 'F')) {

            } else {
                return false;
            }
        }
        return ret;
    }

    /**
     * finishWorkout runs first, so a running session is uploaded or discarded and the views are
     * reset before the services and receivers are released. It also runs when no session is
     * active, which sends the start command and resets state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(bicyclePoller);
        handler.removeCallbacks(heartPoller);
        finishWorkout();
        releaseBicycle();
        releaseHeart();
    }


    /**
     * One try covers disconnect, unregister and unbind, so a failure in an early step skips the
     * steps after it.
     */
    public void releaseBicycle() {
        try {
            DebugLogger.log("AAAAAAAAAAAAAAAAAAAAAAAA bleble" + "  345");
            disconnectBicycle();
            unregisterReceiver(bicycleReceiver);
            unbindService(bicycleConnection);
            bicycleService = null;

            bicycleAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the bound service directly; if it is not bound yet, the exception is caught and only
     * printed.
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
     * Mirrors releaseBicycle for the heart sensor; one failing step also skips the rest.
     */
    public void releaseHeart() {
        try {
            disconnectHeart();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * heartConnected decides whether the bike frame's own heart token is shown; a disconnect
     * clears it, so the bike's value takes over again.
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {

                heartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {

                heartConnected = false;


            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    List<BluetoothGattService> supportedGattServices = heartService.getServices();
                    registerHeartCharacteristics(supportedGattServices);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // The trimmed text is shown as it is, except that "0" becomes "-" through
                // setHeartRate.
                String heartrate = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                DebugLogger.log("hhhhhhhhhhhhh  " + heartrate);
                heartRate = heartrate;
                setHeartRate(heartRate);

            }


        }
    };

    /**
     * One inner list per discovered heart service, rebuilt by registerHeartCharacteristics.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList();
    public boolean heartConnected = false;

    /**
     * Same as bicycleConnection: initialize, then connect to the saved heart address if there is
     * one.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            heartService = ((HeartBluetoothService.HeartBinder) binder).getService();
            heartService.initialize();
            String address = heartAddress;
            if (address != null) {

                heartService.connect(address);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            heartService = null;


        }
    };
    /**
     * Same 200 ms RSSI loop as bicyclePoller, for the heart service.
     */
    Runnable heartPoller = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Back is always consumed; during a session it goes through confirmExit instead of closing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLogger.log(started + "XXXXXXXXXXXXXXXXXX");
            if (started) {
                confirmExit();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Re-shows the summary only if a session is running and DisplayManager still reports showing;
     * with no session it clears it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserSession.getInstance().isStarted()) {
            if (DisplayManager.getInstance().showing) {
                showSummary();
            }
        } else {
            clearSummary();
        }
    }

    /**
     * Shows zeros until the first frame overwrites them through handleBicycleData; does nothing
     * when the display is disabled.
     */
    private void showSummary() {
        if (UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().show(this);
            DisplayManager.getInstance().showText(
                    getString(R.string.current_speed_km_h) + "0.0" + "\n"
                            + getString(R.string.current_speed_rpm) + "0" + "\n"
                            + getString(R.string.heart_rate_beats_min) + "0" + "\n"
                            + getString(R.string.distance_km) + "0.0" + "\n"
                            + getString(R.string.total_times) + "00:00");

        }

    }


    /**
     * The order matters: stats are read from timeView, distance and totalCount before resetState
     * wipes them at the end.
     */
    private void finishWorkout() {


        // Clearing the session flag first means frames that arrive from now on are no longer
        // parsed.
        UserSession.getInstance().setStarted(false);

        sendCommand(startCommand);

        pauseButton.setVisibility(View.GONE);
        controlPanel.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        // The time text must be "mm:ss": "02:05" gives 2*60+5 = 125 seconds.
        String time = timeView.getText().toString().trim();
        String[] temp = time.split(":");
        int seconds = Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1]);

        // An upload needs more than 0.1 km and more than 5 s. Example: "1.50" km over 300 s gives
        // 1.5*3600/300 = 18 km/h; an average above 50 km/h only shows a toast and nothing is
        // uploaded.
        if (Double.parseDouble(distance) > 0.1 && seconds > 5) {
            String avarageSpeed = AppUtils.speedFormat.format(Double.valueOf(distance) * 3600 / seconds);


            if (Double.valueOf(distance) * 3600 / seconds > 50) {
                AppUtils.showToast(getResources().getString(R.string.the_maximum_speed_recorded));
            } else {
                // The last field is count per minute: 1500 over 600 s gives (int)(2.5*60) = 150.
                // sessionId is the formatted start time and the current time is the end time.
                BicycleUploadBean bean = new BicycleUploadBean("00", distance, kcal, totalCount + "", seconds + "", TimeUtils.formatTime(sessionId), TimeUtils.formatTime(TimeUtils.getCurrentTime()), "2", "" + avarageSpeed, "", (int) (totalCount * 1.0f / seconds * 60) + "");
                RecordUploader.upload(bean);
            }

            DebugLogger.log("ssssssssssssss   " + sessionId + "   distance:   " + distance + "  totalTimes: " + time
                    + "  kcal: " + kcal + "   end  " + TimeUtils.getCurrentTime() + "   " + avarageSpeed + "    rpm: " + (int) (totalCount * 1.0f / seconds * 60));


        } else if (Double.parseDouble(distance) > 0.0 && Double.parseDouble(distance) < 0.1 && seconds > 0 && seconds < 5) {

            // A toast appears only for some distance under 0.1 km in 1 to 4 seconds; other short
            // sessions end silently.
            AppUtils.showToast(getResources().getString(R.string.insufficient_exercise_time_and_volume));


        }
        // Clearing and reset always run, whether or not anything was uploaded.
        clearSummary();
        resetState();
    }


    /**
     * Loops until increasing goes false on release, sleeping 100 ms and then posting one step to
     * the UI thread. The flag is checked before the sleep, so a release during the sleep still
     * lets one more step be posted.
     */
    class ResistanceIncreaseThread extends Thread {
        public void run() {
            while (true) {
                try {
                    if (!increasing) break;
                    sleep(100);
                    BicycleTMBleActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (started) {
                                increaseResistance();
                            } else {
                                AppUtils.showToast(getString(R.string.please_start_first));
                            }

                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Mirrors ResistanceIncreaseThread for the minus icon; without a started session it posts a
     * toast every 100 ms while held.
     */
    class ResistanceDecreaseThread extends Thread {
        public void run() {
            while (true) {
                try {
                    if (!decreasing) break;
                    sleep(100);
                    DebugLogger.log("开始发送");
                    BicycleTMBleActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (started) {
                                decreaseResistance();
                            } else {
                                AppUtils.showToast(getString(R.string.please_start_first));
                            }


                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }





    /**
     * Red text with the disconnected icon; showConnectedStatus below uses grey text and the
     * connected icon.
     */
    private void showDisconnectedStatus() {
        statusText.setText(getResources().getString(R.string.disconnected));
        statusText.setTextColor(0xFFF64F4E);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_no_connected);
        drawable.setBounds(drawable.getMinimumWidth(), drawable.getMinimumHeight(), 0, 0);
        statusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
    private void showConnectedStatus() {
        statusText.setText(getResources().getString(R.string.connected));
        statusText.setTextColor(0xFF91929F);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_connected);
        drawable.setBounds(drawable.getMinimumWidth(), drawable.getMinimumHeight(), 0, 0);
        statusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }


    /**
     * A single instance is shared by both resistance icons.
     */
    ResistanceTouchListener resistanceTouchListener = new ResistanceTouchListener();

    class ResistanceTouchListener implements View.OnTouchListener {

        /**
         * Every touch event replays the pulse. Returning true consumes the event, which Android
         * requires on ACTION_DOWN for the later MOVE and UP events to reach this listener.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            pulseView(v);

            switch (v.getId()) {
                case R.id.iv_add:
                    handleResistanceTouch("iv_add", event.getAction());
                    break;
                case R.id.iv_reduce:
                    handleResistanceTouch("iv_reduce", event.getAction());
                    break;
                default:
                    break;
            }
            return true;


        }
    }

    /**
     * Bounds for the hold-to-step methods; the release step in handleResistanceTouch clamps to the
     * same 1 and 100 as literals.
     */
    double maxResistance = 100;
    double minResistance = 1;


    /**
     * Set while an icon is down; together with increasing and decreasing it stops device readings
     * from replacing resistanceLevel.
     */
    boolean resistanceChanging = false;
    /**
     * False while an icon is pressed; the step methods change the level only then.
     */
    boolean adjustAllowed = true;
    /**
     * Steps the hold thread made during the current press; zero on release means the press was too
     * short for any step.
     */
    int pendingAdjust = 0;





    /**
     * Scales the view from 100% to 110% around its centre over 100 ms; with fill-after off it
     * snaps back to normal size.
     */
    private void pulseView(View view) {
        if (view == null) return;
        Animation scaleAnim = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(100);//设置动画持续时间
        scaleAnim.setRepeatCount(0);
        scaleAnim.setInterpolator(new LinearInterpolator());//不停顿
        scaleAnim.setFillAfter(false);
        view.startAnimation(scaleAnim);
    }






    /**
     * Each ACTION_DOWN starts a new worker thread, which stops once release clears its flag, and
     * release sends one command with the final level. Example: holding plus about 350 ms from
     * level 10 lets about three steps run, giving 13 with pendingAdjust 3, and release sends 13
     * without a further step; a tap under 100 ms leaves pendingAdjust at 0, so release adds the
     * single step, 10 to 11.
     */
    private void handleResistanceTouch(String viewId, int event) {

        if (event == MotionEvent.ACTION_DOWN) {
            resistanceChanging = true;
            adjustAllowed = false;
            if (viewId.equals("iv_add")) {
                increasing = true;
                ResistanceIncreaseThread resistanceIncreaseThread = new ResistanceIncreaseThread();
                resistanceIncreaseThread.start();
            } else if (viewId.equals("iv_reduce")) {
                decreasing = true;
                ResistanceDecreaseThread resistanceDecreaseThread = new ResistanceDecreaseThread();
                resistanceDecreaseThread.start();

            }
        } else if (event == MotionEvent.ACTION_CANCEL || event == MotionEvent.ACTION_UP) {
            if (decreasing) {
                if (pendingAdjust == 0) {
                    // Clamped at 1: 5 gives 4, and 1 stays 1.
                    resistanceLevel = resistanceLevel - 1 > 1 ? resistanceLevel - 1 : 1;
                }
                // Sent even when the level did not change, so the bike always receives the current
                // value.
                sendCommand(String.format(resistanceCommandFormat, HexFormatter.toHex(resistanceLevel)));
            } else {
                if (increasing) {
                    if (pendingAdjust == 0) {
                        // Clamped at 100: 99 gives 100, and 100 stays 100.
                        resistanceLevel = resistanceLevel + 1 < 100 ? resistanceLevel + 1 : 100;
                    }
                    sendCommand(String.format(resistanceCommandFormat, HexFormatter.toHex(resistanceLevel)));
                }
            }

            // Reset after sending, so the next press counts from zero and device readings apply
            // again.
            pendingAdjust = 0;
            adjustAllowed = true;
            DebugLogger.log("阻力：ACTION_UP：" + resistanceLevel);
            increasing = false;
            decreasing = false;
            resistanceChanging = false;
        } else if (event == MotionEvent.ACTION_MOVE) {

            // MOVE sets the flag again for the icon being touched, keeping the worker loop alive.
            if (viewId.equals("iv_reduce")) {//如果是减
                decreasing = true;
            } else if (viewId.equals("iv_add")) {
                increasing = true;
            }

        }
    }

    /**
     * Called on the UI thread from ResistanceIncreaseThread. At or above maxResistance it shows a
     * toast on every tick while held; otherwise it steps only while adjustAllowed is false.
     */
    private void increaseResistance() {
        int level = resistanceLevel;
        if (level >= maxResistance) {
            AppUtils.showToast(getResources().getString(R.string.the_highest_resistance_has_been_reached));
        } else {
            if (!adjustAllowed){
                level++;
                resistanceLevel = level;
                pendingAdjust += 1;
            }
            DebugLogger.log("阻力： upResistance：" + resistanceLevel);
        }
        setResistance(String.valueOf(resistanceLevel));


    }

    /**
     * Mirror of increaseResistance: at or below 1 it shows a toast and redisplays the level;
     * otherwise it steps down only while adjustAllowed is false.
     */
    private void decreaseResistance() {
        int level = resistanceLevel;
        if (level <= minResistance) {
            AppUtils.showToast(getResources().getString(R.string.the_lowest_resistance_has_been_reached));
            setResistance(String.valueOf(resistanceLevel));
            return;
        }
        if (!adjustAllowed){
            level--;
            resistanceLevel = level;
            pendingAdjust += 1;
        }
        setResistance(String.valueOf(resistanceLevel));

        DebugLogger.log("阻力： reduceResistance：" + resistanceLevel);
    }
}
