/*
 * Drives a workout session against a Bluetooth LE device. It binds a GATT service, reacts to its
 * broadcasts, writes a fixed start command and turns each notification frame into time, distance,
 * calories, cadence and speed on screen. Control runs from onCreate through initViews and
 * initBluetooth. The service connection then connects to the stored address, and discoverServices
 * picks the notify and write characteristics that sendCommand and the data path need. The start
 * button toggles running: while running, frames go to parseDataPacket, and otherwise each frame
 * triggers another start command. Every way of stopping goes through saveRecord, which may upload
 * a record, and then resetState, which clears the counters and the display.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.HexUtil;
import app.util.TimeUtils;
import app.util.TitleBar;
import dialog.ConfirmDialog;
import base.BaseActivity;
import gatt.GattUuids;
import upload.RecordUploader;
import user.UserSession;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class RopeActivity extends BaseActivity implements View.OnClickListener {

    private Typeface typeface;
    TextView statusText;
    TextView avgSpeedText;
    /**
     * These four counters are shown only by the five-tap toast on speedText.
     */
    int debugCounterC;
    int debugCounterD;
    int debugCounterE;
    int debugCounterF;

    TitleBar sportBar;
    private Timer tickTimer;

    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    /**
     * Kept as text because saveRecord parses it with Double.parseDouble, so it must always hold a
     * numeric string; resetState puts it back to "0.00".
     */
    String distanceKm = "0.00";
    String calories = "0";
    String extraValueH = "0";
    String extraValueI = "0";
    /**
     * Overwritten by every parsed frame from bytes 5 and 6, and used in saveRecord for the
     * per-minute figure in the upload.
     */
    long distanceMeters = 0;
    /**
     * True from a successful start until saveRecord. It decides whether data frames are parsed and
     * whether back asks for confirmation.
     */
    private boolean running = false;
    /**
     * Stamped by startTimer and later formatted as the record's start time in the upload.
     */
    public String startTime = null;
    private int elapsedSeconds;

    private TextView speedText;
    private TextView distanceText;
    private TextView caloriesText;
    private TextView timeText;
    private TextView cadenceText;
    private Button startButton;
    /**
     * Held so resetState can cancel both the task and its Timer.
     */
    private ElapsedTimerTask timerTask;

    private BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothAdapter bluetoothAdapter;
    public String deviceAddress;
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    /**
     * Replaced on every service discovery, one inner list per GATT service, in the order the
     * services are reported.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Static, so it is shared by every instance; it is cleared on service disconnect and in
     * unbindAll.
     */
    public static BicycleBluetoothService bicycleService;
    /**
     * sendCommand returns at once while this is false. Both the connect broadcast and any data
     * broadcast set it to true.
     */
    public boolean connected = false;
    /**
     * Carries the RSSI polling loop; onDestroy clears its queue and then sets it to null.
     */
    public Handler handler = new Handler();

    /**
     * Six space-separated hex pairs that sendCommand packs into six bytes. The same text is
     * searched for in incoming data as the acknowledgement.
     */
    public final String startCommand = "AA 05 01 01 01 55";
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * When false, sendCommand parses the command as hex pairs; when true, it sends the string's
     * characters as bytes.
     */
    boolean rawMode = false;
    /**
     * ElapsedTimerTask counts a second only while this differs from "0.0".
     */
    String speedValue = "0.0";
    String lastValue = "0";

    /**
     * Returns the token at the given index of a split frame, passed through HexUtil in radix 16
     * and parsed as an int. An index past the frame or a non-numeric result throws.
     */
    private int parseHexAt(String[] parts, int index) {
        return Integer.parseInt(HexUtil.toDecimalString(parts[index], 16));
    }

    /**
     * The order is: BLE feature check, then enabling the adapter, binding the service, starting
     * RSSI polling and registering the receiver. If BLE is missing it returns before binding, and
     * any exception is only printed so the screen still opens.
     */
    private void initBluetooth() {
        deviceAddress = UserSession.getInstance().getRopeDevice();
        DebugLogger.log("=====   " + deviceAddress);
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            Intent gattIntent = new Intent(this, BicycleBluetoothService.class);
            // BIND_AUTO_CREATE creates the service if needed; serviceConnection then initializes
            // it and connects to deviceAddress.
            bindService(gattIntent, serviceConnection, BIND_AUTO_CREATE);
            // Polling starts before the service is bound; pollRunnable skips the read until
            // bicycleService is set.
            handler.postDelayed(pollRunnable, 200);
            registerReceiver(gattReceiver, buildIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        startButton = findViewById(R.id.startButton);
        // The title bar's back action mirrors the hardware back key: it confirms first while a
        // session is running and finishes at once otherwise.
        sportBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (running) {
                    showStopDialog();
                } else {
                    finish();
                }
            }
        }, null);
        statusText = findViewById(R.id.statusText);
        avgSpeedText = findViewById(R.id.avgSpeedText);
        avgSpeedText.setOnClickListener(this);
        statusText.setText(getResources().getString(R.string.device_disconnected));
        sportBar.setTitleText(R.string.rope_title);
        sportBar.setBackIcon(R.drawable.icon_back);
        speedText = findViewById(R.id.speedText);
        timeText = findViewById(cn.smssdk.R.id.time);
        distanceText = findViewById(R.id.distanceText);
        caloriesText = findViewById(R.id.caloriesText);
        cadenceText = findViewById(R.id.cadenceText);
        startButton.setOnClickListener(this);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedText.setTypeface(typeface);
        timeText.setTypeface(typeface);
        distanceText.setTypeface(typeface);
        caloriesText.setTypeface(typeface);
        cadenceText.setTypeface(typeface);
        avgSpeedText.setTypeface(typeface);
        setTime("00:00");
        setCalories("0");
        setDistance("0.00");
        setAvgSpeed("-");
        setCadence("0");
        // A non-empty auth token puts the button and status text into their idle state.
        if (!UserSession.getInstance().getAuthToken().equals("")) {
            startButton.setText(getResources().getString(R.string.sport_start));
            statusText.setText(getResources().getString(R.string.device_disconnected));
            startButton.setBackground(getResources().getDrawable(R.drawable.btn_start));
        }
        // Five taps within two seconds show the debug counters
        speedText.setOnClickListener(new View.OnClickListener() {
            long[] mHits = new long[5];
            @Override
            public void onClick(View view) {
                // Shifts the five stored tap times left and appends the newest. For example, taps
                // at 0, 300, 600, 900 and 1200 ms leave 0 in slot 0, which is at least 1200 −
                // 2000, so the toast shows.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    Toast.makeText(RopeActivity.this, "" + debugCounterF + "   " + debugCounterE + "    " + debugCounterD + "   " + debugCounterC, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * These action strings must match those the service broadcasts and those compared in
     * gattReceiver.
     */
    private IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Clears running first, so frames that arrive from now on trigger the start command instead of
     * being parsed.
     */
    private void saveRecord() {
        running = false;
        sendCommand(startCommand);
        startButton.setText(getResources().getString(R.string.sport_start));
        startButton.setBackground(getResources().getDrawable(R.drawable.btn_start));
        // Expects the time text to split into at least two numbers on the colon. For example,
        // "01:30" gives 1 × 60 + 30 = 90.
        String[] timeParts = timeText.getText().toString().trim().split(":");
        int totalMinutes = (Integer.valueOf(timeParts[0]).intValue() * 60) + Integer.valueOf(timeParts[1]).intValue();
        // Uploads only when the distance is over 0.1 and the total is over 5. For example, 2.0 km
        // over 90 gives 2.0 × 3600 / 90 = 80.0, which is above 50, so a toast is shown instead of
        // an upload.
        if (Double.parseDouble(distanceKm) > 0.1 && totalMinutes > 5) {
            String avgSpeedStr = AppUtils.numberFormat.format((Double.valueOf(distanceKm).doubleValue() * 3600.0d) / totalMinutes);
            if (((Double.valueOf(distanceKm).doubleValue() * 3600.0d) / totalMinutes) > 50.0d) {
                AppUtils.showToast(getResources().getString(R.string.speed_abnormal));
            } else {
                // The last field is distanceMeters / totalMinutes × 60, truncated; for example,
                // 1800 and 90 give 20 × 60 = 1200.
                com.android.dk.yingerjian.bean.BicycleUploadBean uploadBean = new com.android.dk.yingerjian.bean.BicycleUploadBean("00", distanceKm, calories, distanceMeters + "", totalMinutes + "", TimeUtils.formatDateTime(startTime), TimeUtils.formatDateTime(TimeUtils.now()), "4", avgSpeedStr, "", ((int) ((distanceMeters * 1.0f) / totalMinutes * 60.0f)) + "");
                RecordUploader.upload(uploadBean);
            }
        } else if (Double.parseDouble(distanceKm) > 0.0d && Double.parseDouble(distanceKm) < 0.1d && totalMinutes > 0 && totalMinutes < 5) {
            AppUtils.showToast(getResources().getString(R.string.sport_too_short));
        }
        resetState();
    }

    /**
     * Writes the start command again, so a stop from saveRecord writes it twice while connected.
     * It then cancels the timer and zeroes the counters and the display.
     */
    private void resetState() {
        sendCommand(startCommand);
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        elapsedSeconds = 0;
        distanceMeters = 0;
        running = false;
        speedText.setText("0.0");
        setTime("00:00");
        setCalories("0");
        setDistance("0.00");
        setCadence("0");
        setAvgSpeed("-");
        distanceKm = "0.00";
    }

    /**
     * Fires every second on the Timer thread but increments on the UI thread, so elapsedSeconds is
     * only touched from the main thread.
     */
    private class ElapsedTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!speedValue.equals("0.0")) {
                        elapsedSeconds++;
                    }
                }
            });
        }
    }

    /**
     * The extra holds space-separated hex tokens. Acknowledgement handling comes first: until the
     * start command's text is echoed back, every packet resends it.
     */
    private void parseDataPacket(Intent intent) {
        String dataString = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] parts = dataString.split(" ");
        if (awaitingAck) {
            if (dataString.contains(startCommand)) {
                awaitingAck = false;
            } else {
                sendCommand(startCommand);
            }
        }
        // Frames with fewer than 20 tokens stop here, after the acknowledgement check.
        if (parts.length < 20) {
            return;
        }
        // A valid frame starts with 0xAA, carries 03 03 at bytes 15-16 and a matching check byte at 18
        if (Integer.parseInt(HexUtil.toDecimalString(parts[0], 16)) != 170
                || Integer.parseInt(HexUtil.toDecimalString(parts[15], 16)) != 3
                || Integer.parseInt(HexUtil.toDecimalString(parts[16], 16)) != 3
                || (parseHexAt(parts, 3) + parseHexAt(parts, 10) + parseHexAt(parts, 11)) % 7
                        + (parseHexAt(parts, 9) + parseHexAt(parts, 17)) % 2
                        + (parseHexAt(parts, 5) + 136) % 29 != parseHexAt(parts, 18)) {
            // showErrorDialog shows only the first failure for this activity instance; its button
            // finishes the activity.
            showErrorDialog(getString(R.string.data_error));
            return;
        }
        // Recomputed only for the log line. For example, tokens 3, 10 and 11 of 1, 2 and 3 give 6
        // % 7 = 6, tokens 9 and 17 of 4 and 5 give 9 % 2 = 1, and token 5 of 0 gives 136 % 29 =
        // 20, so token 18 must be 27.
        int checksum = (parseHexAt(parts, 3) + parseHexAt(parts, 10) + parseHexAt(parts, 11)) % 7
                + (parseHexAt(parts, 9) + parseHexAt(parts, 17)) % 2
                + (parseHexAt(parts, 5) + 136) % 29;
        DebugLogger.log("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCC  " + checksum + "   " + parseHexAt(parts, 18));
        // Bytes 5 and 6 are joined as one big-endian hex number, so "01" and "F4" become "01F4",
        // which is 500.
        distanceMeters = Long.parseLong(HexUtil.toDecimalString(parts[5] + parts[6], 16));
        // Byte 7 goes through AppUtils.formatHours and byte 8 is zero-padded, so 0x05 shows as
        // "05" after the colon.
        setTime(AppUtils.formatHours(HexUtil.parseRadix(parts[7], 16)) + ":" + padTwoDigits(HexUtil.parseRadix(parts[8], 16)));
        double calValue1 = Double.parseDouble(HexUtil.toDecimalString(parts[9] + parts[10], 16));
        double calValue2 = Double.parseDouble(HexUtil.toDecimalString(parts[11], 16));
        // Bytes 9 and 10 form a 16-bit whole part and byte 11 adds tenths. For example, "00", "64"
        // and "05" give 100 + 0.5 = "100.5".
        calories = String.valueOf(calValue1 + (calValue2 / 10));
        int cadenceVal = Integer.parseInt(HexUtil.toDecimalString(parts[12], 16));
        setCadence(cadenceVal + "");
        // Byte 13 is shown directly as an integer; the text is not formatted to one decimal place.
        int speedVal = parseHexAt(parts, 13);
        speedText.setText(speedVal + "");
        setCalories(calories);
        // Bytes 5-6 are metres; the km view and saveRecord both take distanceKm.
        setDistance(distanceKm = AppUtils.DISTANCE_FORMAT.format(distanceMeters / 1000.0));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stored in the static field, so pollRunnable, sendCommand and reconnect all see the
            // same service.
            bicycleService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
            bicycleService.initialize();
            if (deviceAddress != null) {
                bicycleService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };

    /**
     * Runs on the main thread, so it can update views and call sendCommand directly.
     */
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                // Called before discovery has set writeCharacteristic, so nothing is written yet,
                // but sendCommand still sets awaitingAck.
                sendCommand(startCommand);
                statusText.setText(getResources().getString(R.string.device_connected));
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                statusText.setText(getResources().getString(R.string.device_disconnected));
                // A disconnect during a session ends and possibly uploads it, just as a stop does.
                if (running) {
                    saveRecord();
                }
                try {
                    BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    bluetoothAdapter = btManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // bicycleService can be null here; the exception is caught and discovery is
                    // skipped.
                    discoverServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                connected = true;
                DebugLogger.log("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCC  " + intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));
                // While idle, each frame answers with the start command.
                if (running) {
                    parseDataPacket(intent);
                } else {
                    sendCommand(startCommand);
                }
            }
        }
    };

    /**
     * Walks every characteristic of every service. A characteristic becomes the notify source when
     * its UUID equals either GattUuids notify constant, case-insensitively, and the write target
     * when it equals either write constant. A later match replaces an earlier one. Notifications
     * are enabled as soon as a notify match is found.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void discoverServices(List<BluetoothGattService> services) {
        if (services == null) {
            return;
        }
        String unknownService = getResources().getString(R.string.unknown_service);
        String unknownChar = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> childData = new ArrayList<ArrayList<HashMap<String, String>>>();
        characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : services) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, GattUuids.nameOf(uuid, unknownService));
            currentServiceData.put(uuidKey, uuid);
            groupData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> charList = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charListForService = new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattCharacteristic gattCharacteristic : charList) {
                charListForService.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, GattUuids.nameOf(uuid, unknownChar));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int charProperty = gattCharacteristic.getProperties();
                boolean isNotify = (charProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 &&
                        (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.notifyUuid) == 0 ||
                                gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.notifyUuidAlt) == 0);
                if (isNotify) {
                    BluetoothGattCharacteristic targetCharacteristic = gattCharacteristic;
                    notifyCharacteristic = targetCharacteristic;
                    bicycleService.enableNotification(notifyCharacteristic, true);
                }
                boolean isWrite = ((charProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                        (charProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) &&
                        (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.writeUuid) == 0 ||
                                gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.writeUuidAlt) == 0);
                if (isWrite) {
                    BluetoothGattCharacteristic targetCharacteristic = gattCharacteristic;
                    writeCharacteristic = targetCharacteristic;
                }
            }
            characteristicLists.add(charListForService);
            childData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * A zero delay with a 1000 ms period makes the first tick immediate; startTime is stamped at
     * the same moment.
     */
    private void startTimer() {
        startTime = TimeUtils.now();
        tickTimer = new Timer();
        timerTask = new ElapsedTimerTask();
        tickTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * Confirming saves the record and finishes. Cancelling writes true into the mShowing field of
     * the dialog's superclass through reflection, and any failure there is only printed.
     */
    public void showStopDialog() {
        String title = "";
        new ConfirmDialog(this, title, getString(R.string.confirm_end_sport), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveRecord();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Pads single digits with a leading zero: 7 becomes "07" and 12 stays "12".
     */
    public String padTwoDigits(int value) {
        return value < 10 ? "0" + value : value + "";
    }

    /**
     * Never reset, so at most one error dialog is shown per activity instance.
     */
    public boolean errorShown = false;

    public void showErrorDialog(String message) {
        if (!errorShown) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            dialogBuilder.setCancelable(false);
            dialogBuilder.show();
            errorShown = true;
        }
    }

    /**
     * Accepts only 0-9, a-f and A-F. An empty string returns true because the loop never runs.
     */
    public boolean isHexString(String input) {
        boolean isValid = true;
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (((c < 48) || (c > 57)) && ((c < 97) || (c > 102)) && ((c < 65) || (c > 70))) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }

    /**
     * Reposts itself every 200 ms for the life of the activity; the chain ends only when onDestroy
     * clears the handler's queue.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Each byte takes three characters: two hex digits and a separator. For example, startCommand
     * has 17 characters, so 17 / 3 = 5 with remainder 2 gives 6 bytes, taken from offsets 0, 3, …,
     * 15.
     */
    public void sendCommand(String commandStr) {
        if (!connected) return;
        if (writeCharacteristic != null) {
            byte[] byteArray;
            if (commandStr.length() == 0) {
                return;
            }
            if (rawMode == false) {
                int byteCount = commandStr.length() / 3;
                if (commandStr.length() % 3 != 0) {
                    byteCount++;
                }
                byteArray = new byte[byteCount];
                int idx = 0;
                int byteIdx = 0;
                for (; idx < commandStr.length(); idx += 3) {
                    String subStr = commandStr.substring(idx, ((idx + 2) > commandStr.length() ? commandStr.length() : idx + 2));
                    // Any slice that is not hex aborts the whole command, so nothing is written
                    // and awaitingAck is left unchanged.
                    if (!(isHexString(subStr))) {
                        return;
                    }
                    if (byteIdx < byteCount) {
                        byteArray[byteIdx] = (byte) Integer.parseInt(subStr, 16);
                    } else {
                        break;
                    }
                    byteIdx++;
                }
                if (writeCharacteristic != null && bicycleService != null) {
                    bicycleService.writeCharacteristic(writeCharacteristic, byteArray);
                }
            } else {
                byteArray = new byte[commandStr.length()];
                // String.getBytes uses the platform default charset.
                byte[] rawBytes = commandStr.getBytes();
                bicycleService.writeCharacteristic(writeCharacteristic, rawBytes);
            }
        }
        // Reached whenever connected is true, even when no write characteristic is known yet, so
        // parseDataPacket keeps resending until the echo arrives.
        if (commandStr.contains(startCommand)) {
            awaitingAck = true;
        }
    }

    /**
     * Sizes the whole text at 35 dip, since the second AbsoluteSizeSpan argument is true.
     */
    public void setAvgSpeed(String avgText) {
        SpannableString ss = new SpannableString(avgText + "");
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(35, true);
        ss.setSpan(sizeSpan, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        avgSpeedText.setText(ss);
    }

    /**
     * The number gets 35 dip and the last two characters ("km") get 15 dip.
     */
    public void setDistance(String distanceValue) {
        SpannableString ss = new SpannableString(distanceValue + "km");
        AbsoluteSizeSpan boldSize = new AbsoluteSizeSpan(35, true);
        ss.setSpan(boldSize, 0, ss.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSize = new AbsoluteSizeSpan(15, true);
        ss.setSpan(smallSize, ss.length() - 2, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceText.setText(ss);
    }

    /**
     * Same layout as setDistance, but the smaller span covers the four characters of "kcal".
     */
    public void setCalories(String caloriesValue) {
        SpannableString ss = new SpannableString(caloriesValue + "kcal");
        AbsoluteSizeSpan boldSize = new AbsoluteSizeSpan(35, true);
        ss.setSpan(boldSize, 0, ss.length() - 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSize = new AbsoluteSizeSpan(15, true);
        ss.setSpan(smallSize, ss.length() - 4, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        caloriesText.setText(ss);
    }

    /**
     * The smaller span covers the three characters of "spm".
     */
    public void setCadence(String cadenceValue) {
        SpannableString ss = new SpannableString(cadenceValue + "spm");
        AbsoluteSizeSpan boldSize = new AbsoluteSizeSpan(35, true);
        ss.setSpan(boldSize, 0, ss.length() - 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan smallSize = new AbsoluteSizeSpan(15, true);
        ss.setSpan(smallSize, ss.length() - 3, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        cadenceText.setText(ss);
    }

    public void setTime(String timeValue) {
        SpannableString ss = new SpannableString(timeValue);
        AbsoluteSizeSpan boldSize = new AbsoluteSizeSpan(35, true);
        ss.setSpan(boldSize, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(ss);
    }

    /**
     * Disconnects the shared static service; exceptions are only printed.
     */
    public void releaseService() {
        try {
            if (bicycleService != null) {
                bicycleService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All steps share one try block. If unregisterReceiver throws, for example because
     * initBluetooth returned before registering, unbindService and the field resets are skipped.
     */
    public void unbindAll() {
        try {
            releaseService();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            bicycleService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the screen on for the session. initViews runs before initBluetooth because broadcasts
     * and callbacks write to the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_rope);
        initViews();
        initBluetooth();
    }

    /**
     * Stops RSSI polling first. saveRecord then runs whether or not a session was active, and
     * unbindAll releases the service and receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        saveRecord();
        unbindAll();
    }

    /**
     * Set by sendCommand whenever the start command goes out; cleared by parseDataPacket once the
     * echo is seen.
     */
    boolean awaitingAck = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startButton:
                // ClickGuard blocks rapid repeat taps and shows a toast instead.
                if (ClickGuard.isBusy()) {
                    AppUtils.showToast(getResources().getString(R.string.click_too_fast));
                    break;
                }
                if (running) {
                    saveRecord();
                } else {
                    // Without a connection, running stays false and only a reconnect is tried.
                    // With one, the session starts, the command is sent and the timer starts.
                    if (connected == false) {
                        reconnect();
                        AppUtils.showToast(getResources().getString(R.string.device_reconnecting));
                    } else {
                        startButton.setText(getResources().getString(R.string.sport_end));
                        startButton.setBackground(getResources().getDrawable(R.drawable.btn_common));
                        running = true;
                        elapsedSeconds = 0;
                        sendCommand(startCommand);
                        startTimer();
                    }
                    DebugLogger.log("   sssssssss777777777   " + deviceAddress + "   7777ssssssssss   " + connected);
                }
                break;
            case R.id.avgSpeedText:
                // Only acts when no heart strap is bound: it saves the record, opens MallActivity and
                // finishes.
                if (UserSession.getInstance().getHeartAddress().equals("")) {
                    saveRecord();
                    startActivity(new Intent(this, MallActivity.class));
                    finish();
                }
                break;
            case R.id.testButton:
                startActivity(new Intent(this, LiveActivity.class));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: it confirms while running and finishes otherwise.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLogger.log(running + "XXXXXXXXXXXXXXXXXX");
            if (running) {
                showStopDialog();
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
    }

    /**
     * bicycleService may still be null before binding completes; the exception is caught and the
     * reconnect is skipped.
     */
    public void reconnect() {
        try {
            if (deviceAddress != null) {
                bicycleService.connect(deviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
