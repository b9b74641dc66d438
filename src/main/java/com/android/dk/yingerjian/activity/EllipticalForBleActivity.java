/*
 * The elliptical's GATT dashboard, opened by EllipticalFragment for a bound elliptical that is not
 * a SMART one: the BLE bike screen's flow on the elliptical screen's layout and buttons.
 * BicycleBluetoothService connects to the elliptical and HeartBluetoothService to the strap; each
 * notification frame (the bike's "15 55 03 55" family, 5.8 m a revolution) gives speed, rpm,
 * revolutions, distance and kcal; a one-second tick counts time while the speed is not zero; the
 * end uploads one record of device type "7".
 */
package com.android.dk.yingerjian.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.views.CircleProgressBar;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.HexUtil;
import app.util.TimeUtils;
import base.BaseActivity;
import dialog.ConfirmDialog;
import display.DisplayManager;
import gatt.GattUuidUtils;
import gatt.GattUuids;
import upload.RecordUploader;
import user.UserSession;

public class EllipticalForBleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent by sendCommand when a workout starts, as four bytes with each space-separated pair
     * parsed as hex.
     */
    public final String stopCommand = "15 55 03 55";
    /**
     * Static, so they are shared beyond this instance. The connection callbacks set them and clear
     * them to null; the receiver's discovery branches read them only after a connect issued from
     * onServiceConnected.
     */
    public static BicycleBluetoothService machineService;
    public static HeartBluetoothService heartService;
    String machineAddress;
    String heartAddress;
    /**
     * Found during service discovery and null until then; sendCommand does nothing while it is
     * null.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set and cleared by the machine's GATT broadcasts; a workout can only start while this is
     * true.
     */
    boolean connected;
    /**
     * started runs from the start press until finishWorkout. While paused is true, data frames are
     * dropped and the tick stops counting.
     */
    boolean started;
    boolean paused;
    /**
     * The last two octets of the machine's address, used in the frame check; both stay 0 if the
     * address does not split into six octets.
     */
    int offsetA;
    int offsetB;
    /**
     * Counted only by tick, so it measures moving time rather than wall time.
     */
    int elapsedSeconds;
    /**
     * The machine's absolute counter from the latest frame, replaced each frame rather than added
     * up.
     */
    long revolutions;
    /**
     * tick detects a standstill by comparing speed with exactly "0.0", and finishWorkout parses
     * distance with Double.parseDouble. The formats behind these fields must keep producing such
     * text.
     */
    String speed = "0.0";
    String distance = "0.00";
    String kcal = "0";
    String startTime;
    /**
     * Created on the main thread, so tick and the broadcast handling both run there and share the
     * fields without locking.
     */
    Handler handler = new Handler();

    ImageView stopButton;
    ImageView pauseButton;
    LinearLayout manualPanel;
    CircleProgressBar progressBar;
    TextView statusText;
    TextView speedText;
    TextView rpmText;
    TextView roundsText;
    TextView distanceText;
    TextView kcalText;
    TextView heartText;
    TextView timeText;

    /**
     * Once bound, it initializes the adapter, then connects to the stored address. connect's
     * result is ignored, so an invalid address simply leaves the status at ready.
     */
    private ServiceConnection machineConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            machineService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            machineService.initialize();
            machineService.connect(machineAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            machineService = null;
        }
    };

    /**
     * Same flow as machineConnection, for the heart-rate strap at heartAddress.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            heartService.connect(heartAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            heartService = null;
        }
    };

    /**
     * A single receiver handles both services' broadcasts; the prefix ("bicycle" or "heart") tells
     * which device sent each one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                // Connected is not yet usable: frames only arrive after discovery has enabled
                // notifications.
                statusText.setText(R.string.machine_status_connecting);
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                statusText.setText(R.string.machine_status_ready);
                // A disconnect in the middle of a workout ends it, uploading it if it meets
                // finishWorkout's thresholds.
                if (started) {
                    finishWorkout();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Enables notifications on either notify UUID and keeps the write characteristic;
                // if several match, the last one seen wins.
                for (BluetoothGattService service : machineService.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        String uuid = c.getUuid().toString();
                        if (uuid.equalsIgnoreCase(GattUuids.NOTIFY_UUID) || uuid.equalsIgnoreCase(GattUuids.NOTIFY_UUID_ALT)) {
                            machineService.enableNotification(c, true);
                        } else if (uuid.equalsIgnoreCase(GattUuids.WRITE_UUID) || uuid.equalsIgnoreCase(GattUuids.WRITE_UUID_ALT)) {
                            writeCharacteristic = c;
                        }
                    }
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Frames that arrive before the start press or while paused are ignored, so the
                // figures freeze on screen.
                if (started && !paused) {
                    handleData(intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));
                }
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                for (BluetoothGattService service : heartService.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        if (c.getUuid().toString().equalsIgnoreCase(GattUuidUtils.NOTIFY_CHARACTERISTIC)) {
                            heartService.enableNotification(c, true);
                        }
                    }
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                String bpm = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                // A rate of "0" is shown as "-", the same text the screen starts with.
                heartText.setText(bpm.equals("0") ? "-" : bpm);
            }
        }
    };

    /** Counts a second while a workout runs, unpaused, at a speed above zero. */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (started && !paused && !speed.equals("0.0")) {
                elapsedSeconds++;
                // For example, 125 s gives minutes 125 / 60 = 2 and seconds 125 % 60 = 5.
                timeText.setText(AppUtils.formatMinutes(elapsedSeconds / 60) + ":" + AppUtils.formatMinutes(elapsedSeconds % 60));
            }
            // Reposts itself every second whatever the state, until onDestroy removes the
            // handler's callbacks.
            handler.postDelayed(this, 1000);
        }
    };

    private int hex(String s) {
        return HexUtil.toDecimal(s, 16);
    }

    /**
     * At least 20 hex bytes. Byte 17 = 0xC8: byte 18 must equal (b3 + mac[4]) % 7 + (b9 + mac[5]) % 2
     * + (b8 + 106) % 19; otherwise byte 12 from 2 to 29 marks an interrupted frame. Failing frames
     * are dropped. Bytes 2-3 are the rpm, bytes 6-9 the revolutions since the last zeroing.
     */
    void handleData(String data) {
        String[] t = data.split(" ");
        // The length test comes first, so indexes up to 18 are in range. Example: offsets 26 and
        // 43, b3 0x10, b9 0x05 and b8 0x00 give (16+26)%7=0, (5+43)%2=0 and (0+106)%19=11, so byte
        // 18 must be 0x0B.
        if (t.length < 20 || (hex(t[17]) == 200
                ? (hex(t[3]) + offsetA) % 7 + (hex(t[9]) + offsetB) % 2 + (hex(t[8]) + 106) % 19 != hex(t[18])
                : hex(t[12]) > 1 && hex(t[12]) < 30)) {
            return;
        }
        // The two bytes are joined as one big-endian value, so "00 3C" gives 60 rpm.
        int rpm = hex(t[2] + t[3]);
        revolutions = hex(t[6] + t[7] + t[8] + t[9]);
        // Each revolution counts as 5.8 m, so 1000 revolutions give 5.8 km. Speed is rpm × 60
        // revolutions an hour: 60 rpm gives 20.88 km/h, and the result is capped at 60.
        double km = revolutions * 5.8 / 1000;
        double kmh = Math.min(rpm * 60 * 5.8 / 1000, 60);
        speed = AppUtils.SPEED_FORMAT.format(kmh);
        distance = AppUtils.DISTANCE_FORMAT.format(km);
        // 15 kcal per km, so 5.8 km gives 87.
        kcal = AppUtils.KCAL_FORMAT.format(15 * km);
        // Maps 0–60 km/h onto 0–100, so 20.88 km/h shows as 34.
        progressBar.setProgress((int) (kmh * 10 / 6));
        speedText.setText(speed);
        rpmText.setText(rpm + "");
        roundsText.setText(revolutions + "");
        distanceText.setText(distance);
        kcalText.setText(kcal);
        // The external display shows the current time text, which tick updates separately.
        DisplayManager.getInstance().showText(getString(R.string.machine_speed) + speed + "\n" + getString(R.string.rpm) + rpm
                + "\n" + getString(R.string.machine_rounds) + revolutions + "\n" + getString(R.string.machine_distance) + distance
                + "\n" + getString(R.string.machine_time) + timeText.getText());
    }

    /** Writes space-separated hex bytes to the machine while connected. */
    void sendCommand(String command) {
        // Commands are silently dropped until the machine is connected and its write
        // characteristic has been found.
        if (connected && writeCharacteristic != null && machineService != null) {
            String[] pairs = command.split(" ");
            byte[] bytes = new byte[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                // The byte cast keeps the low eight bits, so "FF" is stored as -1.
                bytes[i] = (byte) hex(pairs[i]);
            }
            machineService.writeCharacteristic(writeCharacteristic, bytes);
        }
    }

    /** Uploads a workout of more than 0.1 km and 5 s at an average up to 50 km/h, then zeroes the screen. */
    private void finishWorkout() {
        int seconds = elapsedSeconds;
        double km = Double.parseDouble(distance);
        if (km > 0.1 && seconds > 5) {
            // Average speed in km/h: 1.0 km over 60 s gives 60, which is above 50, so nothing is
            // uploaded.
            if (km * 3600 / seconds > 50) {
                AppUtils.showToast(getString(R.string.maxSpeedMax));
            } else {
                // The last field is the average rpm: 600 revolutions over 300 s give 120.
                RecordUploader.upload(new BicycleUploadBean("00", distance, kcal, "" + revolutions, "" + seconds,
                        TimeUtils.formatTime(startTime), TimeUtils.formatTime(TimeUtils.currentTime()), "7",
                        AppUtils.SPEED_FORMAT.format(km * 3600 / seconds), "", "" + (int) (revolutions * 1f / seconds * 60)));
            }
        } else if (km > 0 && km < 0.1 && seconds > 0 && seconds < 5) {
            AppUtils.showToast(getString(R.string.workoutTimelessthan5s));
        }
        // Checked before resetWorkout clears started, so the display is dismissed only for a
        // workout that was running.
        if (started && UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().dismiss();
        }
        // Always runs, so a rejected or too-short workout is discarded rather than kept.
        resetWorkout();
    }

    /**
     * Restores the idle screen: the start button is shown, and the pause button and manual panel
     * are hidden.
     */
    private void resetWorkout() {
        started = false;
        paused = false;
        elapsedSeconds = 0;
        revolutions = 0;
        speed = "0.0";
        distance = "0.00";
        kcal = "0";
        progressBar.setProgress(0);
        speedText.setText(speed);
        rpmText.setText("0");
        roundsText.setText("0");
        distanceText.setText(distance);
        kcalText.setText(kcal);
        timeText.setText("00:00");
        stopButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        manualPanel.setVisibility(View.GONE);
    }

    /** Asks before ending a running workout; otherwise closes. */
    private void leave() {
        if (!started) {
            finish();
            return;
        }
        // On confirm, the workout is finished (and uploaded if it qualifies) before the activity
        // closes.
        new ConfirmDialog(this, "", getString(R.string.dialogTips), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWorkout();
                finish();
            }
        }, null).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop:
                // The fast-click guard is checked before any state change, so a double tap cannot
                // start and then immediately end a workout.
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getString(R.string.toomanyclick));
                } else if (started) {
                    finishWorkout();
                } else if (connected) {
                    // Zeroes the machine's counter, then counts from it.
                    sendCommand(stopCommand);
                    // Setting started lets tick and handleData begin counting; startTime becomes
                    // the record's start.
                    started = true;
                    startTime = TimeUtils.currentTime();
                    stopButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    if (UserSession.getInstance().isDisplayEnabled()) {
                        DisplayManager.getInstance().open(this);
                    }
                } else {
                    AppUtils.showToast(getString(R.string.nullDeviceWarm));
                }
                break;
            case R.id.pause_btn:
                // Only the shown speed is zeroed; the speed field keeps its last value, and the
                // paused flag is what stops tick.
                paused = true;
                pauseButton.setVisibility(View.GONE);
                manualPanel.setVisibility(View.VISIBLE);
                speedText.setText("0.0");
                progressBar.setProgress(0);
                break;
            case R.id.btn_mode:
                paused = false;
                manualPanel.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            // Clears paused before finishing, and ends the workout only if one is running.
            case R.id.btn_lap:
                paused = false;
                if (started) {
                    finishWorkout();
                }
                break;
            case R.id.left:
                leave();
                break;
            case R.id.right:
                // Opens navigation without ending a running workout.
                startActivity(new Intent(this, NavigationActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elliptical_last);
        stopButton = findViewById(R.id.btn_stop);
        pauseButton = findViewById(R.id.pause_btn);
        manualPanel = findViewById(R.id.manual_panel);
        progressBar = findViewById(R.id.cpb_seek_volume);
        statusText = findViewById(R.id.tv_machine_status);
        speedText = findViewById(R.id.sd_num);
        rpmText = findViewById(R.id.dkl_num);
        roundsText = findViewById(R.id.rq_num);
        distanceText = findViewById(R.id.cal_num);
        kcalText = findViewById(R.id.kcal_num);
        heartText = findViewById(R.id.tv_bpm);
        timeText = findViewById(R.id.time);
        // All six controls share this activity's onClick.
        for (int id : new int[]{R.id.btn_stop, R.id.pause_btn, R.id.btn_mode, R.id.btn_lap, R.id.left, R.id.right}) {
            findViewById(id).setOnClickListener(this);
        }
        statusText.setText(R.string.machine_status_ready);
        heartText.setText("-");
        // Must run after the views are found, since it writes to every one of them.
        resetWorkout();

        machineAddress = UserSession.getInstance().getEllipticalDevice();
        heartAddress = UserSession.getInstance().getHeartAddress();
        // The frame check takes the last two octets of the machine's address.
        String[] octets = machineAddress.split(":");
        // For example, "00:11:22:33:1A:2B" gives offsetA 26 and offsetB 43.
        if (octets.length == 6) {
            offsetA = hex(octets[4]);
            offsetB = hex(octets[5]);
        }
        IntentFilter filter = new IntentFilter();
        // Builds the eight actions matching the two services' prefixes and the four events each
        // one broadcasts.
        for (String kind : new String[]{"bicycle", "heart"}) {
            for (String event : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED", "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE"}) {
                filter.addAction("com.bluetooth.yej." + kind + "." + event);
            }
        }
        // Registered before the services are bound, since binding leads to connect and the
        // broadcasts that follow it.
        registerReceiver(receiver, filter);
        bindService(new Intent(this, BicycleBluetoothService.class), machineConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, HeartBluetoothService.class), heartConnection, Context.BIND_AUTO_CREATE);
        handler.postDelayed(tick, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through leave, so a running workout asks for confirmation before closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A workout still running is finished, and possibly uploaded, before teardown.
        if (started) {
            finishWorkout();
        }
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        // Unbinding lets each service's onUnbind close its GATT connection.
        unbindService(machineConnection);
        unbindService(heartConnection);
    }
}
