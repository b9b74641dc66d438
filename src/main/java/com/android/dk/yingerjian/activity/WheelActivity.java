/*
 * Runs a cycling screen that binds a Bluetooth LE service, talks to one saved device over GATT and
 * shows its live ride readings. onCreate builds the views and then calls connectBluetooth, which
 * binds BicycleBluetoothService, starts a 200 ms RSSI poll and registers gattEventReceiver; once
 * bound, the service connects to the address held in the user session. Broadcasts from the service
 * drive the rest: a connect or data event sends the pollCommand string, service discovery picks
 * the write and notify characteristics, and during a ride each data packet is parsed into the
 * display. The action button toggles isRiding and a one-second timer. Ending a ride, losing the
 * link, leaving by back or destroying the activity all go through saveRideRecord, which may upload
 * a BicycleUploadBean and always resets the display.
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
import android.os.Build;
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
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.HexUtil;
import app.util.TimeUtils;
import app.util.TitleBar;
import base.BaseActivity;
import dialog.ConfirmDialog;
import gatt.GattUuids;
import upload.RecordUploader;
import user.UserSession;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All ride state lives in instance fields shared by the broadcast receiver, the timer task and the
 * click handlers, and all of them run on the main thread.
 */
@SuppressLint("NewApi")
public class WheelActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for the per-service and per-characteristic maps built in populateGattServices.
     */
    private final String mapKeyName = "NAME";
    private final String mapKeyUuid = "UUID";
    /**
     * Any command containing this text sets awaitingAck in sendCommand; the same text is sent at
     * connect, at ride start, at ride end and on reset.
     */
    public final String pollCommand = "15 55 03 55";
    public BluetoothAdapter bluetoothAdapter;
    public boolean connected = false;
    public String deviceAddress;
    public Handler uiHandler = new Handler();
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    String distanceKm = "0.00";
    String calorieValue = "0";
    String cadenceValue = "0";
    String timeValue = "0";
    long revolutionCount = 0;
    TitleBar titleBar;
    TextView statusText;
    TextView paceText;
    int debugCounter0;
    int debugCounter1;
    int debugCounter2;
    int debugCounter3;
    boolean useRawBytes = false;
    String lastSpeedCheck = "0.0";
    String lastCadenceValue = "0";
    /**
     * Static, so one bound service is shared by every instance of this activity; it is set when
     * the binding connects and cleared on disconnect or in releaseBluetooth, so callers must check
     * it for null.
     */
    public static BicycleBluetoothService bluetoothService;
    public String startTimeText = null;
    private Timer updateTimer;
    private ElapsedTimerTask elapsedTimerTask;
    private int elapsedSeconds;
    private Button actionButton;
    private TextView speedText;
    private TextView distanceValueText;
    private TextView calorieText;
    private TextView timeText;
    private TextView cadenceText;
    /**
     * True between a successful start tap and saveRideRecord; it decides whether data packets are
     * parsed and whether leaving the screen asks for confirmation.
     */
    private boolean isRiding = false;
    /**
     * Chosen by populateGattServices; while it is null, sendCommand writes nothing but can still
     * set awaitingAck.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private Typeface digitalTypeface;
    /**
     * One list of characteristics per discovered service, in discovery order, rebuilt from scratch
     * on every discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Binding is asynchronous, so deviceAddress has already been read from the session in
            // connectBluetooth by the time this runs; initialize always runs before connect.
            bluetoothService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
            bluetoothService.initialize();
            if (WheelActivity.this.deviceAddress != null) {
                WheelActivity.bluetoothService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    private BroadcastReceiver gattEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connected is marked first, because sendCommand returns at once while connected is
            // false.
            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                WheelActivity.this.connected = true;
                String commands= "15 55 03 55";
                WheelActivity.this.sendCommand(commands);
                statusText.setText(getResources().getString(R.string.maclose));

            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                WheelActivity.this.connected = false;
                statusText.setText(getResources().getString(R.string.ble_not_connected));

                // A dropped link ends any ride in progress, saving and resetting it exactly as the
                // end button would.
                if (isRiding) {
                    saveRideRecord();
                }
                // Tries to switch the adapter back on; any failure here is only printed.
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) WheelActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // Services can be read only after discovery, and this is where the write and
                    // notify characteristics get chosen.
                    WheelActivity.this.populateGattServices(bluetoothService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any data counts as a live link, even if the connect broadcast was missed.
                WheelActivity.this.connected = true;
                DebugLogger.log("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCC  " + intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));
                // Outside a ride, packets are not parsed; each one is answered by sending the poll
                // string again.
                if (isRiding) {
                    WheelActivity.this.parseDataPacket(intent);
                } else {
                    String commands= "15 55 03 55";
                    WheelActivity.this.sendCommand(commands);
                }
            }
        }
    };

    /**
     * Records the start time used for the upload and runs ElapsedTimerTask every 1000 ms, starting
     * at once; resetDisplay cancels both.
     */
    private void startRideTimer() {
        startTimeText = TimeUtils.currentDateTime();
        updateTimer = new Timer();
        elapsedTimerTask = new ElapsedTimerTask();
        updateTimer.schedule(elapsedTimerTask, 0, 1000);
    }

    /**
     * Makes showErrorAndExit show its dialog at most once per activity instance.
     */
    public boolean alertShown = false;
    int sequenceNumber = 0;
    String lastSpeedText = "0.0";

    /**
     * Turns one space-separated hex notification into display values: handle a pending ack, drop
     * packets with fewer than 20 fields, test header, type and checksum, then read fields 4 to 11.
     */
    private void parseDataPacket(Intent intent) {
        String data = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] fields = data.split(" ");
        // While awaitingAck is set, a packet containing the poll string clears it; any other
        // packet resends the string, and sendCommand sets the flag again.
        if (awaitingAck) {
            if (data.contains("15 55 03 55")) {
                awaitingAck = false;
            } else {
                String commands= "15 55 03 55";
                WheelActivity.this.sendCommand(commands);
            }
        }
        // Short packets stop here, but only after the ack handling above has already run.
        if (fields.length < 20) return;

        // header, type and checksum of the packet
        if (Integer.parseInt(HexUtil.toDecimalString(fields[0], 16)) != 170 ||
                Integer.parseInt(HexUtil.toDecimalString(fields[15], 16)) != 18 ||
                Integer.parseInt(HexUtil.toDecimalString(fields[16], 16)) != 2 ||
                (parseHexField(fields, 3) + parseHexField(fields, 10) + parseHexField(fields, 11)) % 7 +
                        (parseHexField(fields, 9) + parseHexField(fields, 17)) % 2 +
                        (parseHexField(fields, 5) + 156) % 37 != parseHexField(fields, 18)) {
            // Field 18 must equal (f3+f10+f11)%7 + (f9+f17)%2 + (f5+156)%37, with every field read
            // as hex. For example, f3=1, f10=2, f11=3, f9=0, f17=1 and f5=0 give 6+1+8 = 15, so
            // f18 must be 0F. The dialog then finishes the activity once OK is pressed.
            showErrorAndExit(getString(R.string.device_unsupported));
            return;
        }

        // Fields 4 and 5 are joined into one big-endian hex number, e.g. 01 and 2C give 012C =
        // 300; the value is shown in the speed view and later sent in the upload.
        revolutionCount = Long.parseLong(HexUtil.toDecimalString(fields[4] + fields[5], 16));
        speedText.setText(revolutionCount + "");
        // saveRideRecord reads distanceKm: revolutions times the 4.3 m wheel, as on the bike screens.
        setDistanceText(distanceKm = AppUtils.DISTANCE_FORMAT.format(revolutionCount * 4.3 / 1000));
        int cadence = Integer.parseInt(HexUtil.toDecimalString(fields[6], 16));
        setCadenceText(cadence + "");

        // Minutes and seconds come straight from fields 7 and 8; seconds are zero-padded, so 0A
        // shows as 10.
        int minutes = HexUtil.parseRadix(fields[7], 16);
        int seconds = HexUtil.parseRadix(fields[8], 16);
        setTimeText(AppUtils.padTwoDigits(minutes) + ":" + formatTwoDigits(seconds));

        // Calories are fields 9 and 10 read as a whole number plus field 11 read as tenths, e.g.
        // 00 0C 05 gives 12 + 0.5 = 12.5.
        calorieValue = String.valueOf(Double.parseDouble(HexUtil.toDecimalString(fields[9] + fields[10], 16)) +
                Double.parseDouble(HexUtil.toDecimalString(fields[11], 16)) / 10);
        setCalorieText(calorieValue);
    }

    /**
     * Reads one field as a hex number; only the checksum test uses it.
     */
    private int parseHexField(String[] fields, int index) {
        return Integer.parseInt(HexUtil.toDecimalString(fields[index], 16));
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    public void showErrorAndExit(String message) {
        if (!alertShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_warning))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            WheelActivity.this.finish();
                        }
                    });
            builder.setCancelable(false);
            builder.show();
            alertShown = true;
        }
    }

    /**
     * Walks every discovered service and its characteristics, grouping them into
     * gattCharacteristicGroups and keeping those whose UUIDs match the GattUuids notify and write
     * constants. When several match, the last one in discovery order wins.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    private void populateGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;
        String unknownServiceString = WheelActivity.this.getResources().getString(R.string.unknown_service);
        String unknownCharaString = WheelActivity.this.getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        gattCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(mapKeyName, GattUuids.lookupName(uuid, unknownServiceString));
            currentServiceData.put(mapKeyUuid, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicResults = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(mapKeyName, GattUuids.lookupName(uuid, unknownCharaString));
                currentCharaData.put(mapKeyUuid, uuid);
                gattCharacteristicResults.add(currentCharaData);
                int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.notifyUuidA) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.notifyUuidB) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        bluetoothService.enableNotification(gattCharacteristic, true);
                    }
                }
                if (((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.writeUuidA) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.writeUuidB) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            gattCharacteristicGroups.add(charas);
            gattCharacteristicData.add(gattCharacteristicResults);
        }
    }

    /**
     * The device address is the bound wheel's. The address is read before binding so that
     * onServiceConnected can use it. Without BLE support, nothing is bound, polled or registered.
     */
    private void connectBluetooth() {
        deviceAddress = UserSession.getInstance().getWheelDevice();
        DebugLogger.log("=====   " + deviceAddress);
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            // pollRunnable reschedules itself every 200 ms until onDestroy clears the handler.
            uiHandler.postDelayed(pollRunnable, 200);
            // From Android 13 on, the receiver is registered as not exported, so only this app's
            // broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(gattEventReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(gattEventReceiver, createGattIntentFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        actionButton = findViewById(R.id.action_btn);
        findViewById(R.id.live_id).setOnClickListener(this);
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back from the title bar follows the same rule as the back key: confirm while
                // riding, otherwise finish.
                if (WheelActivity.this.isRiding) {
                    WheelActivity.this.showExitDialog();
                } else {
                    WheelActivity.this.finish();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WheelActivity.this, NavigationActivity.class));
            }
        });
        statusText = findViewById(R.id.status_txt);
        paceText = findViewById(R.id.tv_pace);
        paceText.setOnClickListener(this);
        statusText.setText(getResources().getString(R.string.ble_not_connected));
        titleBar.setTitleRes(R.string.cycling_title);
        titleBar.setLeftIcon(R.drawable.abc_ic_ab_back_material);
        titleBar.setRightIcon(R.drawable.live_icon);
        speedText = findViewById(R.id.tv_speed);
        timeText = findViewById(cn.smssdk.R.id.time);
        distanceValueText = findViewById(R.id.tv_distance);
        calorieText = findViewById(R.id.tv_kcal);
        cadenceText = findViewById(R.id.tv_spm);
        actionButton.setOnClickListener(this);
        digitalTypeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedText.setTypeface(digitalTypeface);
        timeText.setTypeface(digitalTypeface);
        distanceValueText.setTypeface(digitalTypeface);
        calorieText.setTypeface(digitalTypeface);
        cadenceText.setTypeface(digitalTypeface);
        paceText.setTypeface(digitalTypeface);
        setTimeText("00:00");
        setCalorieText("0");
        setDistanceText("0.00");
        setPaceText("-");
        setCadenceText("0");
        // A bound wheel puts the button in its start state.
        if (!UserSession.getInstance().getWheelDevice().equals("")) {
            actionButton.setText(getResources().getString(R.string.cycling_start));
            statusText.setText(getResources().getString(R.string.ble_not_connected));
            actionButton.setBackground(getResources().getDrawable(R.drawable.cicle_start));
        }

        // five taps within two seconds show the debug counters
        speedText.setOnClickListener(new View.OnClickListener() {
            // Timestamps of the last five taps, oldest first.
            long[] mHits = new long[5];

            @Override
            public void onClick(View v) {
                // Shifts out the oldest tap and appends now; if the oldest of the five is within
                // 2000 ms, the counters show. For example, taps at 0, 300, 600, 900 and 1200 ms
                // fire on the last tap.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    Toast.makeText(WheelActivity.this, debugCounter3 + "   " + debugCounter2 + "    " + debugCounter1 + "   " + debugCounter0, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * These four actions are the only ones gattEventReceiver handles.
     */
    private IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Ends a ride: it stops riding, resets the button, derives the duration from the time view,
     * decides whether to upload, then always calls resetDisplay. It also runs when no ride is
     * active (from onDestroy); the time then reads 00:00 and nothing is uploaded.
     */
    private void saveRideRecord() {
        isRiding = false;
        String commands= "15 55 03 55";
        WheelActivity.this.sendCommand(commands);
        actionButton.setText(getResources().getString(R.string.cycling_start));
        actionButton.setBackground(getResources().getDrawable(R.drawable.cicle_start));
        String time = timeText.getText().toString().trim();

        // The time view holds mm:ss, e.g. 02:30 gives 2*60+30 = 150 seconds.
        String[] timeParts = time.split(":");
        int duration = Integer.valueOf(timeParts[0]) * 60 + Integer.valueOf(timeParts[1]);

        // An upload needs more than 0.1 km and more than 5 s. Average speed is km*3600/seconds,
        // e.g. 1.5 km in 150 s is 36 km/h. Above 50 km/h a warning shows instead and nothing is
        // uploaded.
        if ((Double.parseDouble(distanceKm) > 0.1) && (duration > 5)) {
            String averageSpeed = AppUtils.numberFormat.format(Double.valueOf(distanceKm) * 3600 / duration);
            if (Double.valueOf(distanceKm) * 3600 / duration > 50) {
                AppUtils.showToast(getResources().getString(R.string.pulse_frequency));
            } else {

                // The last argument is revolutions per minute, e.g. 300 revolutions over 150 s
                // gives 300/150*60 = 120; start and end times are turned into timestamps here.
                BicycleUploadBean bicycleUploadBean = new BicycleUploadBean("00", distanceKm, calorieValue, "" + revolutionCount, "" + duration, TimeUtils.toTimestamp(startTimeText), TimeUtils.toTimestamp(TimeUtils.currentDateTime()), "4", averageSpeed, "", ((int) ((revolutionCount * 1F) / duration * 60)) + "");
                RecordUploader.upload(bicycleUploadBean);

            }

        } else if ((Double.parseDouble(distanceKm) > 0) && (Double.parseDouble(distanceKm) < 0.1) && (duration > 0) && (duration < 5)) {
            // Only a ride under 0.1 km that lasted 1 to 4 s gets this message; other short cases,
            // such as 0.5 km in 3 s, end silently.
            AppUtils.showToast(getResources().getString(R.string.invalid_cycling));
        }
        resetDisplay();
    }

    /**
     * Returns every ride value and view to zero and stops the timer; the timer and task are nulled
     * so that startRideTimer builds fresh ones next time.
     */
    private void resetDisplay() {
        String commands= "15 55 03 55";
        WheelActivity.this.sendCommand(commands);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (elapsedTimerTask != null) {
            elapsedTimerTask.cancel();
            elapsedTimerTask = null;
        }
        elapsedSeconds = 0;
        revolutionCount = 0;
        isRiding = false;
        speedText.setText("0.0");
        setTimeText("00:00");
        setCalorieText("0");
        setDistanceText("0.00");
        setCadenceText("0");
        setPaceText("-");
        distanceKm = "0.00";
    }

    /**
     * Confirm saves the ride before finishing. finish leads to onDestroy, which calls
     * saveRideRecord again, but by then the time is back to 00:00, so nothing is uploaded twice.
     */
    public void showExitDialog() {
        new ConfirmDialog(WheelActivity.this,
                "",
                getString(R.string.dialog_exit_when_riding),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WheelActivity.this.saveRideRecord();
                        WheelActivity.this.finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    // The cancel handler uses reflection to set the private mShowing field, found
                    // on the dialog class's superclass, to true; any failure is only printed.
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            java.lang.reflect.Field field = dialog.getClass()
                                    .getSuperclass().getDeclaredField(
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
     * Pads single digits with a leading zero, e.g. 7 gives 07 and 42 stays 42.
     */
    public String formatTwoDigits(int num) {
        return (num < 10) ? "0"+num : num+"";
    }

    /**
     * Set by any sendCommand call that carries pollCommand while connected, and cleared by the
     * next packet containing that text.
     */
    boolean awaitingAck = false;

    /**
     * Runs on the main thread through uiHandler; it works only while the service is bound, but
     * keeps rescheduling either way.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothService != null) {
                bluetoothService.readRssi();
            }
            uiHandler.postDelayed(this, 200);
        }

    };


    /**
     * Timer threads cannot touch views, so each tick moves to the UI thread. Elapsed time advances
     * only while lastSpeedCheck is not 0.0; e.g. 125 counted seconds show as 02:05.
     */
    private class ElapsedTimerTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!lastSpeedCheck.equals("0.0")) {
                        elapsedSeconds++;
                        int totalSeconds = elapsedSeconds;
                        setTimeText(AppUtils.padTwoDigits(totalSeconds / 60) + ":" + formatTwoDigits(totalSeconds % 60));
                    }
                }
            });
        }
    }

    /**
     * Accepts upper- and lower-case hex digits; an empty string passes.
     */
    public boolean isHexString(String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ((ch < '0' || ch > '9')
                    && (ch < 'a' || ch > 'f')
                    && (ch < 'A' || ch > 'F')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a command to writeCharacteristic. Normally the text is read as hex pairs three
     * characters apart: "0A FF" has length 5, giving 5/3 = 1 plus 1 for the remainder = 2 bytes,
     * 0x0A and 0xFF. Nothing is sent while not connected, and one non-hex pair stops the whole
     * write.
     */
    public void sendCommand(String cmd) {
        if (!connected) return;
        if (writeCharacteristic != null) {
            if (cmd.length() == 0) return;
            if (!useRawBytes) {
                int byteCount = cmd.length() / 3;
                if (cmd.length() % 3 != 0) byteCount += 1;
                byte[] result = new byte[byteCount];
                int index = 0;
                int bufferIndex = 0;
                while (index < cmd.length()) {
                    // The last pair is cut to one character when the text ends early, e.g. a
                    // trailing "F" becomes 0x0F.
                    String hex = cmd.substring(index, (index + 2 > cmd.length()) ? cmd
                            .length() : index + 2);
                    if (!isHexString(hex))
                        return;
                    if (bufferIndex >= result.length)
                        break;
                    result[bufferIndex] = (byte) Integer.parseInt(hex, 16);
                    index += 3;
                    bufferIndex++;
                }
                if (writeCharacteristic != null && bluetoothService != null)
                    bluetoothService.writeCharacteristic(writeCharacteristic,
                            result);
            } else {
                // With useRawBytes set, the text's own character bytes are sent as they are.
                byte[] data = new byte[cmd.length()];
                data = cmd.getBytes();
                bluetoothService.writeCharacteristic(writeCharacteristic, data);
            }
        }
        // Reached even when no write characteristic is set, as long as connected is true.
        if (cmd.contains(pollCommand)) {
            awaitingAck = true;
        }
    }

    /**
     * Pace and time use one 35dp span for the whole text; the other setters shrink the unit suffix
     * to 15dp.
     */
    public void setPaceText(String s) {
        SpannableString valueSpan = new SpannableString(s + "");
        valueSpan.setSpan(new AbsoluteSizeSpan(35, true), 0, valueSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        paceText.setText(valueSpan);
    }

    /**
     * For example, "1.25" becomes "1.25km" with 1.25 at 35dp and km at 15dp; sizes are in dp
     * because the span's second argument is true.
     */
    public void setDistanceText(String s) {
        SpannableString valueSpan = new SpannableString(s + "km");
        valueSpan.setSpan(new AbsoluteSizeSpan(35, true), 0, valueSpan.length() - "km".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        valueSpan.setSpan(new AbsoluteSizeSpan(15, true), valueSpan.length() - "km".length(), valueSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        distanceValueText.setText(valueSpan);
    }

    public void setCalorieText(String s) {
        SpannableString valueSpan = new SpannableString(s + "kcal");
        valueSpan.setSpan(new AbsoluteSizeSpan(35, true), 0, valueSpan.length() - "kcal".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        valueSpan.setSpan(new AbsoluteSizeSpan(15, true), valueSpan.length() - "kcal".length(), valueSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieText.setText(valueSpan);
    }

    public void setCadenceText(String s) {
        SpannableString valueSpan = new SpannableString(s + "spm");
        valueSpan.setSpan(new AbsoluteSizeSpan(35, true), 0, valueSpan.length() - "spm".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        valueSpan.setSpan(new AbsoluteSizeSpan(15, true), valueSpan.length() - "spm".length(), valueSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        cadenceText.setText(valueSpan);
    }


    public void setTimeText(String s) {
        SpannableString valueSpan = new SpannableString(s);
        valueSpan.setSpan(new AbsoluteSizeSpan(35, true), 0, valueSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(valueSpan);
    }


    /**
     * Disconnects the GATT link if the service is bound; errors are only printed.
     */
    public void stopBluetoothUpdates() {
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_btn:

                // ClickGuard throttles repeated taps; a blocked tap only shows a toast.
                if (ClickGuard.isBlocked()) {
                    AppUtils.showToast(getResources().getString(R.string.frequency_fast));
                } else {
                    if (isRiding) {
                        saveRideRecord();
                    } else {
                        // A ride can start only after a connect broadcast or a data packet has set
                        // connected; otherwise a reconnect is tried.
                        if (connected) {
                            actionButton.setText(getResources().getString(R.string.cycling_end));
                            actionButton.setBackground(getResources().getDrawable(R.drawable.cicle_stop));
                            isRiding = true;
                            elapsedSeconds = 0 ;
                            String command = "15 55 03 55";
                            WheelActivity.this.sendCommand(command);
                            startRideTimer();
                        } else {
                            reconnectDevice();
                            AppUtils.showToast(getResources().getString(R.string.device_unconnected));
                        }
                        DebugLogger.log("   sssssssss777777777   " + deviceAddress + "   7777ssssssssss   " + connected);
                    }
                }
                break;
            case R.id.live_id:
                startActivity(new Intent(this, LiveActivity.class));
                break;
        }

    }


    /**
     * The screen stays on for the life of this window. initViews runs before connectBluetooth so
     * the views exist when the first broadcast arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wheel);
        initViews();
        connectBluetooth();
    }


    /**
     * First removes pending pollRunnable posts and nulls the handler, then ends any ride while the
     * service is still bound, and only then unbinds.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        saveRideRecord();
        releaseBluetooth();
    }


    /**
     * The back key is always consumed: confirm while riding, otherwise finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
    }

    /**
     * Reuses the address read in connectBluetooth; if the service is not bound yet, the null
     * access is caught and printed.
     */
    public void reconnectDevice() {
        try {
            if (deviceAddress != null) {
                bluetoothService.connect(deviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All steps share one try, so an exception in one step, such as unregistering a receiver that
     * was never registered because BLE was missing, skips the steps after it.
     */
    public void releaseBluetooth() {
        try {
            stopBluetoothUpdates();
            unregisterReceiver(gattEventReceiver);
            unbindService(serviceConnection);
            bluetoothService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
