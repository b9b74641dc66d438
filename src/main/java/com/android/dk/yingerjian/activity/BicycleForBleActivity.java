/*
 * Runs one exercise-bicycle session over Bluetooth LE. It binds a bicycle service and a heart-rate
 * service, receives their GATT events through two broadcast receivers, and turns bicycle
 * notification frames into speed, revolution count, distance and kcal on screen and on an external
 * display. A Timer counts riding seconds while the speed is not zero. Ending a ride parses the
 * shown time, checks distance and average speed, and uploads one record. The started flag in
 * AppState gates frame parsing, manualMode pauses it, and resultSent makes sure each ride is ended
 * and uploaded once. initViews must run before the services are bound, because the receivers and
 * pollers write to the views.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import androidx.core.content.ContextCompat;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.views.CircleProgressBar;

import base.BaseActivity;
import dialog.ConfirmDialog;
import display.DisplayManager;
import gatt.BicycleGattAttributes;
import gatt.HeartGattAttributes;
import upload.RecordUploader;
import user.AppState;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ClickGuard;
import app.util.TimeUtils;
import app.util.DebugLogger;
import app.util.LogUtil;
import app.util.HexUtil;
import app.util.AppUtils;

/**
 * The activity is its own click listener for the save, pause, back and start buttons; onClick
 * routes them by view id.
 */
@SuppressLint("NewApi")
public class BicycleForBleActivity extends BaseActivity implements View.OnClickListener {
    private TextView speedText;
    private TextView distanceText;
    private TextView kcalText;
    private TextView timeText;
    private TextView countText;
    private Typeface typeface;
    private TextView heartText;
    private TextView rpmText;
    LinearLayout panelLayout;

    ImageView saveView;
    ImageView pauseView;
    ImageView backView;
    ImageView startView;

    CircleProgressBar progressBar;

    TextView connectStatusText;

    /**
     * Keeps one decimal, so 15.48 is shown as "15.5"; speedValue is compared against "0.0" to
     * decide whether the timer counts.
     */
    DecimalFormat speedFormat = new DecimalFormat("#####0.0");
    /**
     * Last formatted distance. sendResultData parses it back with Double.parseDouble, so it must
     * always hold a number; resetState puts it back to "0.00".
     */
    String distanceValue = "0.00";
    String kcalValue = "0";
    String countDefault = "0";
    String rpmDefault = "0";
    String heartDefault = "0";

    /**
     * True from a successful start in onClick until resetState; decides whether leaving the screen
     * asks for confirmation first.
     */
    private boolean isRiding = false;
    /**
     * Set to the current time by startTimer and uploaded, formatted, as the ride's start time.
     */
    public String recordId = null;
    double totalDistance = .0;

    /**
     * One list of characteristics per discovered GATT service, replaced on every discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private BluetoothGattCharacteristic bicycleNotifyCharacteristic;
    private BluetoothGattCharacteristic bicycleWriteCharacteristic;
    /**
     * Static and shared by the service connection, the poller, the receiver and the release
     * methods; null before binding and after releaseBicycle.
     */
    public static BicycleBluetoothService bicycleService;
    public String bicycleDeviceAddress;
    /**
     * Set by both the CONNECTED and DATA_AVAILABLE broadcasts; sendBicycleCommand writes to the
     * device only while this is true.
     */
    public boolean bicycleConnected = false;

    /**
     * Created while the activity is constructed on the main thread, so the pollers run on the main
     * looper.
     */
    public Handler handler = new Handler();

    public BluetoothAdapter bluetoothAdapter;

    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    final String heartCommandPrefix = "04";

    /**
     * Commands are space-separated hex byte pairs that sendBicycleCommand packs into bytes;
     * stopCommand is also searched for as text in incoming frames.
     */
    public final String startCommand = "A5 55 01 5A";
    public final String stopCommand = "15 55 03 55";

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristicLists = new ArrayList<>();
    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private BluetoothGattCharacteristic heartWriteCharacteristic;
    String defaultCode = "00";
    String emptyText = "";

    String heartRateValue = "0";

    /**
     * False means commands are parsed as hex pairs; true sends the raw bytes of the string.
     */
    boolean useTextMode = false;

    /**
     * Shown only in the diagnostic toast opened from the speed text.
     */
    int challengeCode;
    /**
     * Set to 40 when a frame is dropped by the byte 12 test in handleBicycleData.
     */
    int errorHoldTicks;
    /**
     * Set to 20 when a frame fails the check value test in handleBicycleData.
     */
    int invalidCount;
    int bleErrorCode;
    /**
     * Parsed from the last two octets of the bicycle address in initBicycleService and used in the
     * frame check.
     */
    int offsetA;
    int offsetB;
    /**
     * Cumulative revolutions read from bytes 6 to 9 of a frame; distance, kcal, the count text and
     * the uploaded cadence all derive from it.
     */
    long revolutionCount;
    long lastRevolutionCount;

    /**
     * When binding completes, the service is stored, initialized and told to connect to the saved
     * address; the outcome arrives later as broadcasts to bicycleReceiver.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();
            String address = bicycleDeviceAddress;
            if (address != null) {
                bicycleService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };

    /**
     * Turns the bicycle service broadcasts into connection state, characteristic setup and frame
     * handling.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bicycleConnected = true;
                // Sending stopCommand on connect also sets awaitingAck, so the next frames go
                // through the acknowledgement check in handleBicycleData.
                sendBicycleCommand(stopCommand);
                showConnectedStatus();
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                bicycleConnected = false;
                showDisconnectedStatus();
                // A ride that is running when the link drops is ended and uploaded at once.
                if (AppState.getInstance().isStarted()) {
                    sendResultData();
                }
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    // Turns the adapter back on if it was switched off, so reconnectBicycle can
                    // work later.
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // Picks the notify and write characteristics; any exception, such as a service
                    // that is already released, is only printed.
                    setupBicycleServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // A data frame also counts as proof of connection, in case the CONNECTED broadcast
                // was missed.
                bicycleConnected = true;
                showConnectedStatus();
                DebugLogger.log("  circle: ===========" + distanceValue + "    ====   " + intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));
                if (AppState.getInstance().isStarted()) {
                    // Frames are parsed only while a ride is started and not paused; when no ride
                    // runs, every frame answers with stopCommand again.
                    if (!manualMode) {
                        handleBicycleData(intent);
                    }
                } else {
                    sendBicycleCommand(stopCommand);
                }
            }
        }
    };
    /**
     * "0.0" means standing still; ElapsedTimerTask only counts seconds while this differs from
     * "0.0".
     */
    String speedValue = "0.0";

    long startTime = 0;

    // Polls the bicycle service every 200 ms
    Runnable bicyclePoller = new Runnable() {
        // Reads the signal strength, then posts itself again, so once started by
        // initBicycleService it repeats every 200 ms.
        @Override
        public void run() {
            BicycleBluetoothService service = bicycleService;
            if (service != null) {
                service.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Set whenever sendBicycleCommand gets text containing stopCommand; cleared by
     * handleBicycleData once the device answers or the count stays below 100.
     */
    boolean awaitingAck;
    /**
     * True after the pause button; stops both frame parsing and the seconds count until back or
     * start clears it.
     */
    boolean manualMode;

    /**
     * Guards sendResultData so it runs once per ride, even when the dialog, a disconnect and
     * onDestroy all call it; a new start clears it.
     */
    boolean resultSent;

    /**
     * Tracks the heart-rate link state and forwards readings to the screen and to the display
     * text.
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    setupHeartServices(heartService.getServices());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // The reading is trimmed and kept in heartRateValue, which handleBicycleData puts
                // into each display update; setHeartText shows "0" as "-".
                String value2 = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                DebugLogger.log("hhhhhhhhhhhhh  " + value2);
                heartRateValue = value2;
                setHeartText(value2);
            }
        }
    };
    public boolean heartConnected = false;
    /**
     * Same pattern as the bicycle connection: store, initialize, and connect to the saved heart
     * address if there is one.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            String address = heartDeviceAddress;
            if (address != null) {
                heartService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };
    // Polls the heart rate service every 200 ms
    Runnable heartPoller = new Runnable() {
        @Override
        public void run() {
            // Same 200 ms self-reposting RSSI poll as the bicycle poller, started by
            // initHeartService.
            HeartBluetoothService service = heartService;
            if (service != null) {
                service.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };
    public String heartDeviceAddress;
    public static HeartBluetoothService heartService;

    /**
     * Actions must match the strings the heart service broadcasts, or heartReceiver never fires.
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
     * Ends the ride: stops the device, swaps the buttons, judges the ride from the shown time and
     * distance, uploads it if plausible, then clears the display and resets all state.
     */
    private void sendResultData() {
        if (resultSent) {
            return;
        }
        // Set before any work, so calls that come later in the same ride return at once.
        resultSent = true;

        DebugLogger.log("sssssssss  sendResultData====");

        // Clearing the started flag first makes later frames trigger stopCommand in
        // bicycleReceiver instead of being parsed.
        AppState.getInstance().setStarted(false);
        sendBicycleCommand(stopCommand);

        pauseView.setVisibility(View.GONE);
        panelLayout.setVisibility(View.GONE);
        saveView.setVisibility(View.VISIBLE);

        String durationString = timeText.getText().toString().trim();
        String[] split = durationString.split(":");
        // The time text is "mm:ss", so "12:34" gives 12 * 60 + 34 = 754 seconds.
        int spanSecond = Integer.valueOf(split[0]) * 60 + Integer.valueOf(split[1]);

        // Uploads need a distance above 0.1 and more than 5 seconds. Example: distance "2.50" over
        // 754 s gives an average of 2.5 * 3600 / 754, about 11.94.
        if (Double.parseDouble(distanceValue) > 0.1 && spanSecond > 5) {
            String avgVelocity = AppUtils.velocityFormat.format(Double.valueOf(distanceValue) * 3600. / spanSecond);

            // The same average above 50 is refused with a toast and nothing is uploaded.
            if (Double.valueOf(distanceValue) * 3600. / spanSecond > 50) {
                AppUtils.showToast(getResources().getString(R.string.invalid_data));
            } else {
                // The last field is cadence from the whole ride: 3000 revolutions in 754 s gives
                // 3000 / 754 * 60, about 238.7, cut to 238; the 1.f keeps the division in floating
                // point.
                RecordUploader.upload(new BicycleUploadBean("00", distanceValue, kcalValue,
                        revolutionCount + "", spanSecond + "", TimeUtils.formatTime(recordId), TimeUtils.formatTime(TimeUtils.getCurrentTime()), "2",
                        avgVelocity, "", (int) (revolutionCount * 1.f / spanSecond * 60) + ""));
            }

            DebugLogger.log("ssssssssssssss   " + recordId + "   distance:   " + distanceValue + "  totalTimes: " + durationString
                    + "  kcal: " + kcalValue + "   end  " + TimeUtils.getCurrentTime() + "   " + avgVelocity + "    rpm: " + (int) (revolutionCount * 1.f / spanSecond * 60));
        } else if (Double.parseDouble(distanceValue) > 0 &&
                Double.parseDouble(distanceValue) < 0.1 && spanSecond > 0 && spanSecond < 5) {
            AppUtils.showToast(getResources().getString(R.string.got_it));
        }

        // Runs whether or not anything was uploaded, so the screen always starts the next ride
        // from zero.
        clearDisplay();
        resetState();
    }

    /**
     * Does nothing unless the display is enabled in AppState; otherwise connects it and sends a
     * five-line text with every value at zero.
     */
    private void startDisplay() {
        if (AppState.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().connect(this);
            DisplayManager.getInstance().sendText(getString(R.string.speed) + "0.0\n"+ getString(R.string.rpm) + "0\n" + getString(R.string.heart_rate) + "0\n"
                    + getString(R.string.track_mile) + "0.0\n" + getString(R.string.riding_time) + "00:00");
        }
    }

    /**
     * Only acts when the display is enabled in AppState; disconnects it and sends an empty text.
     */
    private void clearDisplay() {
        if (AppState.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().disconnect();
            DisplayManager.getInstance().sendText("");
        }
    }

    /**
     * Scheduled by startTimer once a second on the Timer thread. It posts its work to the UI
     * thread, so elapsedSeconds and the time text are only changed there. For example, 125 seconds
     * shows as "02:05".
     */
    private class ElapsedTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!manualMode && !speedValue.equals("0.0")) {
                        elapsedSeconds++;
                        setTimeText(AppUtils.toTwoDigits(elapsedSeconds / 60) + ":" + twoDigits(elapsedSeconds % 60));
                    }
                }
            });
        }
    }

    private int elapsedSeconds;

    private Timer timer;
    private ElapsedTimerTask elapsedTask;

    /**
     * Parses one frame: a string of space-separated hex bytes, with at least 20 needed for
     * measurements. Frames can be dropped by the acknowledgement step, the length test, the check
     * value test or the byte 12 test before the views are updated.
     */
    private void handleBicycleData(Intent receiver) {

        String bluetoothValue = receiver.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");

        String[] data = bluetoothValue.split(" ");

        // After stopCommand is sent, the count is read from the frame. If the frame does not echo
        // stopCommand and the count is still 100 or more, stop is sent again; otherwise waiting
        // ends. A frame shorter than 20 bytes keeps the previous count.
        if (awaitingAck) {
            if (data.length >= 20) {
                revolutionCount = Long.parseLong(HexUtil.toDecimalString(data[6] + data[7] + data[8] + data[9], 16));
            }

            if (!bluetoothValue.contains(stopCommand) && revolutionCount >= 100) {
                sendBicycleCommand(stopCommand);
            } else {

                awaitingAck = false;
            }
        }

        // Short frames are dropped only after the acknowledgement step, so they can still end the
        // wait.
        if (data.length < 20) {
            return;
        }
        LogUtil.debug(data[17] + "      " + bluetoothValue);

        // Byte 17 equal to 200 marks a frame that carries a check value in byte 18. Example: byte
        // 3 = 0x10 and offsetA = 58 give 74 % 7 = 4; byte 9 = 0x05 and offsetB = 1 give 6 % 2 = 0;
        // byte 8 = 0x00 gives 106 % 19 = 11; so byte 18 must be 0x0F (15), or the frame is
        // dropped.
        if (Integer.parseInt(HexUtil.toDecimalString(data[17], 16)) == 200) {
            // Frame check value derived from the device address offsets
            boolean valueOf = ((Integer.valueOf(HexUtil.toDecimalString(data[3], 16)) + offsetA) % 7
                    + (Integer.valueOf(HexUtil.toDecimalString(data[9], 16)) + offsetB) % 2
                    + (Integer.valueOf(HexUtil.toDecimalString(data[8], 16)) + 106) % 19 != Integer.parseInt(HexUtil.toDecimalString(data[18], 16)));

            if (valueOf) {
                DebugLogger.log("##########    okokokokokoko");

                LogUtil.debug("=======================11111111111   " + valueOf);
                invalidCount = 20;
                return;
            }
            DebugLogger.log("##########   ================ 信信信信不不okokokok  " + Double.parseDouble(HexUtil.toDecimalString(data[2] + data[3], 16)) * 60 * 4.3 / 1000);

        } else {
            // Frames without that marker are dropped when byte 12 is from 2 to 29.
            int useLong = Integer.valueOf(HexUtil.toDecimalString(data[12], 16));
            if (useLong > 1 && useLong < 30) {
                errorHoldTicks = 40;
                LogUtil.debug("=======================333333333333      ");
                return;
            }

        }

        // Bytes 2 and 3 are joined and read as one hex number: "00" + "3C" is 60, giving 60 * 60 *
        // 4.3 / 1000 = 15.48, shown as "15.5".
        double vel = Double.parseDouble(HexUtil.toDecimalString(data[2] + data[3], 16)) * 60 * 4.3 / 1000;

        if (vel > 60) {
            vel = 60;
        }
        speedValue = speedFormat.format(vel);

        // Speed is capped at 60, so the progress runs from 0 to 100: 60 gives 100 and 15.48 gives
        // 25.
        progressBar.setProgress((int) (vel * 10 / 6));

        // Bytes 6 to 9 form the count: 1000 revolutions give a distance of 4.3 and kcal of 15 *
        // 4.3 = 64.5 before formatting.
        revolutionCount = Long.parseLong(HexUtil.toDecimalString(data[6] + data[7] + data[8] + data[9], 16));

        double distance = revolutionCount * 4.3 / 1000;

        distanceValue = AppUtils.distanceFormat.format(distance);

        kcalValue = AppUtils.kcalFormat.format(15.0 * distance);

        // The rpm text shows the raw bytes 2 to 3 value, the same number that speed is derived
        // from.
        String rpmValue = HexUtil.toDecimalString(data[2] + data[3], 16);

        LogUtil.debug("sumCircle:" + revolutionCount + "     " + data.length + "  速度：" + speedValue
                + "  okokok     vvvvvvvvvvvvv215  " + bluetoothValue);

        speedText.setText(speedValue + "");

        setRpmText(rpmValue);

        String content = this.getString(R.string.speed) + speedValue + "\n" +
                this.getString(R.string.rpm) + rpmValue + "\n" +
                this.getString(R.string.heart_rate) + heartRateValue + "\n" +
                this.getString(R.string.track_mile) + distanceValue + "\n" +
                this.getString(R.string.riding_time) + timeText.getText().toString();

        // Sent on every parsed frame; the time in it is whatever the timer last wrote.
        DisplayManager.getInstance().sendText(content);

        setKcalText(kcalValue);
        setDistanceText(distanceValue);
        setCountText(revolutionCount + "");
    }

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void setupBicycleServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownService = getResources().getString(R.string.unknown_service);
        String unknownCharacteristic = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> serviceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> characteristicData = new ArrayList<>();
        bicycleCharacteristicLists = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            String serviceUuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, BicycleGattAttributes.lookup(serviceUuid, unknownService));
            currentServiceData.put(uuidKey, serviceUuid);
            serviceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> characteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                characteristics.add(gattCharacteristic);
                HashMap<String, String> currentCharacteristicData = new HashMap<>();
                String characteristicUuid = gattCharacteristic.getUuid().toString();
                currentCharacteristicData.put(nameKey, BicycleGattAttributes.lookup(characteristicUuid, unknownCharacteristic));
                currentCharacteristicData.put(uuidKey, characteristicUuid);
                characteristicGroupData.add(currentCharacteristicData);
                int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleGattAttributes.NOTIFY_UUID) == 0
                        || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleGattAttributes.NOTIFY_UUID_ALT) == 0)) {
                    bicycleNotifyCharacteristic = gattCharacteristic;
                    bicycleService.setCharacteristicNotification(gattCharacteristic, true);
                }
                // && binds tighter than ||, so a characteristic is skipped when it lacks both
                // write flags, or when its UUID matches neither write UUID.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0
                        && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0
                        || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleGattAttributes.WRITE_UUID) != 0
                        && gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleGattAttributes.WRITE_UUID_ALT) != 0) {
                    continue;
                }
                bicycleWriteCharacteristic = gattCharacteristic;
            }
            bicycleCharacteristicLists.add(characteristics);
            characteristicData.add(characteristicGroupData);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(18)
    private void setupHeartServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String unknownService = getResources().getString(R.string.unknown_service);
        String unknownCharacteristic = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> serviceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> characteristicData = new ArrayList<>();
        heartCharacteristicLists = new ArrayList<>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            String serviceUuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, HeartGattAttributes.lookup(serviceUuid, unknownService));
            currentServiceData.put(uuidKey, serviceUuid);
            serviceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> characteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                characteristics.add(gattCharacteristic);
                HashMap<String, String> currentCharacteristicData = new HashMap<>();
                String characteristicUuid = gattCharacteristic.getUuid().toString();
                currentCharacteristicData.put(nameKey, HeartGattAttributes.lookup(characteristicUuid, unknownCharacteristic));
                currentCharacteristicData.put(uuidKey, characteristicUuid);
                characteristicGroupData.add(currentCharacteristicData);
                int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        && gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattAttributes.NOTIFY_UUID) == 0) {
                    heartNotifyCharacteristic = gattCharacteristic;
                    heartService.setCharacteristicNotification(gattCharacteristic, true);
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0
                        && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0
                        || gattCharacteristic.getUuid().toString().compareToIgnoreCase(HeartGattAttributes.WRITE_UUID) != 0) {
                    continue;
                }
                heartWriteCharacteristic = gattCharacteristic;
            }
            heartCharacteristicLists.add(characteristics);
            characteristicData.add(characteristicGroupData);
        }
    }

    /**
     * Needs a bound service; if bicycleService is null the exception is caught and nothing
     * happens.
     */
    public void reconnectBicycle() {
        try {
            if (bicycleDeviceAddress != null) {
                bicycleService.connect(bicycleDeviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One try covers every step, so a failure, such as a receiver that was never registered, skips
     * the steps after it.
     */
    public void releaseBicycle() {
        try {
            handler.removeCallbacks(bicyclePoller);
            DebugLogger.log("AAAAAAAAAAAAAAAAAAAAAAAA bleble  345");

            disconnectBicycle();

            unregisterReceiver(bicycleReceiver);
            unbindService(bicycleConnection);
            bicycleService = null;

            bicycleDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order and single try as releaseBicycle, for the heart link.
     */
    public void releaseHeart() {
        try {
            handler.removeCallbacks(heartPoller);
            disconnectHeart();
            unregisterReceiver(heartReceiver);
            unbindService(heartConnection);
            heartService = null;
            heartDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming ends and uploads the ride, clears the display and closes the screen.
     */
    public void showExitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, "", getString(R.string.waiting_stop), (dialog12, which) -> {
            sendResultData();
            clearDisplay();
            finish();
        }, (dialog1, which) -> {
            // Marks the dialog as still showing so it is not dismissed
            try {
                Field field = dialog1.getClass().getSuperclass().getDeclaredField(
                        "mShowing");
                field.setAccessible(true);
                field.set(dialog1, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        dialog.showDialog();
    }

    /**
     * Pads to two characters: 5 gives "05", 12 gives "12".
     */
    public String twoDigits(int x) {
        return x < 10 ? ("0" + x) : (x + "");
    }

    /**
     * Accepts upper- and lower-case hex digits; an empty string returns true.
     */
    public boolean isHexString(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c> 'F')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes only when connected and a write characteristic has been found. An empty string, or
     * any non-hex pair, returns before awaitingAck can be set.
     */
    public void sendBicycleCommand(String txt) {
        DebugLogger.log("circle: ===========   " + txt);

        if (bicycleConnected && bicycleWriteCharacteristic != null) {
            if (txt.length() == 0) return;
            if (!useTextMode) {
                // Space separated hex bytes, e.g. "15 55 03 55"
                int l = txt.length() / 3;
                if (txt.length() % 3 != 0) l++;
                byte[] data = new byte[l];
                int ptr = 0; int idx = 0;
                while (ptr < txt.length()) {
                    int e = ptr + 2 > txt.length() ? txt.length() : ptr + 2;
                    String s = txt.substring(ptr, e);
                    if (!isHexString(s)) return;
                    if (idx >= l) break;
                    data[idx++] = (byte) Integer.parseInt(s, 16);
                    ptr += 3;
                }
                if (bicycleWriteCharacteristic != null && bicycleService != null) {
                    bicycleService.writeCharacteristic(bicycleWriteCharacteristic, data);
                }
            } else {
                byte[] data = new byte[txt.length()];
                data = txt.getBytes();
                bicycleService.writeCharacteristic(bicycleWriteCharacteristic, data);
            }
        }

        // Also reached when nothing was written because the link is down, so the next frames still
        // run the acknowledgement check.
        if (txt.contains(stopCommand)) {
            awaitingAck = true;
        }
    }

    /**
     * "0" is shown as "-", meaning no reading yet.
     */
    public void setHeartText(String txt) {
        heartText.setText(txt.equals("0") ? "-" : txt);
    }

    public void setCountText(String txt) {
        countText.setText(txt);
    }

    public void setDistanceText(String txt) {
        distanceText.setText(txt);
    }

    public void setKcalText(String txt) {
        kcalText.setText(txt);
    }

    public void setRpmText(String txt) {
        rpmText.setText(txt);
    }

    public void setTimeText(String txt) {
        timeText.setText(txt);
    }

    public void disconnectBicycle() {
        try {
            if (bicycleService != null) bicycleService.disconnect();
            DebugLogger.log("3300000000000  断开连接");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectHeart() {
        try {
            if (heartService != null) heartService.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.click:
                Intent intent1 = new Intent(this, LiveActivity.class);

                startActivity(intent1);
                break;
            // Pausing stops frame parsing and the seconds count, shows the panel, and zeroes the
            // speed and progress shown.
            case R.id.pause:
                manualMode = true;
                panelLayout.setVisibility(View.VISIBLE);
                saveView.setVisibility(View.GONE);
                pauseView.setVisibility(View.GONE);
                speedText.setText("0.0");
                progressBar.setProgress(0);

                break;
            // Resumes parsing and the timer and brings back the pause button.
            case R.id.back:
                manualMode = false;
                panelLayout.setVisibility(View.GONE);
                saveView.setVisibility(View.GONE);
                pauseView.setVisibility(View.VISIBLE);

                break;
            // Acts as a toggle: ends a running ride, or starts a new one when the bicycle is
            // connected.
            case R.id.save:
                DebugLogger.log("  521  blebleble  isStart:" + AppState.getInstance().isStarted());
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.click_too_fast));
                    break;
                }

                if (AppState.getInstance().isStarted()) {
                    sendResultData();
                    clearDisplay();
                } else {
                    if (bicycleConnected) {
                        // The steps run in this order: resultSent is cleared so this ride can be
                        // ended later, the started flag is set before stopCommand so the answers
                        // get parsed, and startTimer sets recordId.
                        resultSent = false;
                        pauseView.setVisibility(View.VISIBLE);
                        panelLayout.setVisibility(View.GONE);
                        saveView.setVisibility(View.GONE);

                        isRiding = true;

                        elapsedSeconds = 0;

                        AppState.getInstance().setStarted(true);

                        sendBicycleCommand(stopCommand);

                        startTimer();

                        startDisplay();

                    } else {
                        // Without a connection no ride starts; a reconnect is tried and a toast is
                        // shown.
                        reconnectBicycle();

                        AppUtils.showToast(getResources().getString(R.string.target_not_connected));
                    }

                    DebugLogger.log(AppState.getInstance().isStarted()  + "   sssssssss777777777   " + bicycleDeviceAddress + "   7777ssssssssss   " + bicycleConnected);

                }

                break;
            // Clears the pause and ends the ride only if one is running.
            case R.id.start:
                manualMode = false;
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.click_too_fast));
                    break;
                }
                if (isRiding) {
                    sendResultData();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole ride.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_bicycle_forbluetooth);

        DebugLogger.log(AppState.getInstance().getHeartAddress()  + "  老蓝牙   zzzzzzzzzz  " + AppState.getInstance().getBicycleAddress());

        // Views must exist before binding, since the receivers and pollers update them as soon as
        // events arrive.
        initViews();
        initBicycleService();
        initHeartService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends and uploads a ride that is still running; it returns at once if the ride already
        // ended, and then releases both links.
        sendResultData();
        releaseBicycle();
        releaseHeart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed: it asks for confirmation during a ride and closes the screen
        // otherwise.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLogger.log(isRiding + "XXXXXXXXXXXXXXXXXX");
            if (isRiding) {
                showExitDialog();

            } else {
                finish();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On return, the display is restarted only for a started ride whose display is still
        // connected; otherwise it is cleared.
        if (AppState.getInstance().isStarted()) {
            if (DisplayManager.getInstance().connected) {

                startDisplay();

            }

        } else {
            clearDisplay();
        }
    }

    private void showConnectedStatus() {

        // Connected is shown in grey with the connected dot; showDisconnectedStatus uses red and
        // the other dot.
        connectStatusText.setText(getResources().getString(R.string.connected));

        connectStatusText.setTextColor(0xFF91929F);

        Drawable statusDrawable = getResources().getDrawable(R.drawable.shape_eight_stimation_dot);
        statusDrawable.setBounds(statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight(), 0, 0);

        connectStatusText.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, null, null, null);
    }

    private void showDisconnectedStatus() {
        connectStatusText.setText(getResources().getString(R.string.disconnected));

        connectStatusText.setTextColor(0xFFF64F4E);

        Drawable statusDrawable = getResources().getDrawable(R.drawable.shape_nine_real_distance_dot);
        statusDrawable.setBounds(statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight(), 0, 0);

        connectStatusText.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, null, null, null);
    }

    private void initViews() {

        saveView = findViewById(R.id.save);
        pauseView = findViewById(R.id.pause);
        backView = findViewById(R.id.back);
        startView = findViewById(R.id.start);
        panelLayout = findViewById(R.id.buttonsLayout);

        saveView.setOnClickListener(this);
        pauseView.setOnClickListener(this);
        startView.setOnClickListener(this);
        backView.setOnClickListener(this);

        progressBar = findViewById(R.id.circleprogressbar);

        progressBar.setProgress(0);

        // The toolbar's left button acts like the back key.
        findViewById(androidx.appcompat.R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isRiding) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        });

        findViewById(androidx.appcompat.R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BicycleForBleActivity.this, NavigationActivity.class));
            }
        });

        connectStatusText = findViewById(R.id.connect_status);
        // Starts out showing disconnected until the bicycle receiver reports a connection.
        showDisconnectedStatus();

        countText = findViewById(R.id.count);

        speedText = findViewById(R.id.speed);
        timeText = findViewById(cn.smssdk.R.id.time);
        distanceText = findViewById(R.id.distance);
        kcalText = findViewById(R.id.kcal);

        heartText = findViewById(R.id.heart);
        rpmText = findViewById(R.id.rpm);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        kcalText.setTypeface(typeface);
        countText.setTypeface(typeface);

        heartText.setTypeface(typeface);
        rpmText.setTypeface(typeface);

        // Same starting values that resetState restores after each ride.
        setTimeText("00:00");

        setCountText("0");

        setKcalText("0");
        setDistanceText("0.00");
        setHeartText("-");
        setRpmText("0");

        // Five taps within two seconds show the diagnostic counters
        speedText.setOnClickListener(new View.OnClickListener() {

            // Holds the last five tap times; each tap shifts them left and adds the newest. The
            // toast shows when the oldest is within 2000 ms of now, for example taps at 0, 400,
            // 800, 1200 and 1600 ms.
            long[] clock = new long[5];

            @Override
            public void onClick(View v) {
                System.arraycopy(clock, 1, clock, 0, clock.length - 1);

                clock[clock.length - 1] = SystemClock.uptimeMillis();

                if (clock[0] >= SystemClock.uptimeMillis() - 2000) {
                    int length = clock.length;
                    Toast.makeText(BicycleForBleActivity.this, invalidCount + "   " + challengeCode +"    " + errorHoldTicks + "   " + bleErrorCode, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Actions must match the strings the bicycle service broadcasts.
     */
    private IntentFilter bicycleIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Needs a saved bicycle address with at least six colon-separated hex octets: for
     * "AA:BB:CC:DD:3A:01", offsetA is 58 and offsetB is 1. Without BLE it returns before binding
     * or registering the receiver, and releaseBicycle's unregister then fails inside its try.
     */
    private void initBicycleService() {
        bicycleDeviceAddress = AppState.getInstance().getBicycleAddress();
        offsetA = Integer.parseInt(HexUtil.toDecimalString(bicycleDeviceAddress.split(":")[4], 16));
        offsetB = Integer.parseInt(HexUtil.toDecimalString(bicycleDeviceAddress.split(":")[5], 16));

        try {

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }

            // Binding leads to onServiceConnected, which starts the connection; the poller's first
            // run comes 200 ms later.
            bindService(new Intent(BicycleForBleActivity.this, BicycleBluetoothService.class), bicycleConnection, BIND_AUTO_CREATE);
            handler.postDelayed(bicyclePoller, 200);

            registerReceiver(bicycleReceiver, bicycleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No BLE feature check here; with no saved heart address the service is bound but never told
     * to connect.
     */
    private void initHeartService() {
        heartDeviceAddress = AppState.getInstance().getHeartAddress();

        bindService(new Intent(BicycleForBleActivity.this, HeartBluetoothService.class), heartConnection, Context.BIND_AUTO_CREATE);
        handler.postDelayed(heartPoller, 200);
        registerReceiver(heartReceiver, heartIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

    }

    /**
     * recordId marks the start time; the first tick runs at once and the next ones every 1000 ms.
     */
    private void startTimer() {

        recordId = TimeUtils.getCurrentTime();

        timer = new Timer();
        elapsedTask = new ElapsedTimerTask();
        timer.schedule(elapsedTask, 0, 1000);
    }

    /**
     * Stops the timer and zeroes the counters and all fields shown, so the next ride starts clean.
     * distanceValue is reset to "0.00" so a later sendResultData parses zero.
     */
    private void resetState() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }

        elapsedSeconds = 0;
        revolutionCount =0;
        lastRevolutionCount=0;
        startTime=0;
        isRiding = false;

        progressBar.setProgress(0);

        speedText.setText("0.0");

        setTimeText("00:00");

        setCountText("0");

        setKcalText("0");

        setDistanceText("0.00");

        setHeartText("-");

        setRpmText("0");

        distanceValue = "0.00";

    }

}
