/*
 * Runs a cycling workout screen that takes data from an earphone-jack speed sensor and an optional
 * Bluetooth heart-rate monitor. onCreate builds the views, registers the headset-plug receiver and
 * binds the heart service. A tap on the pause icon binds EarphoneSpeedService and, once an
 * earphone is reported plugged in, starts a one-second Timer. The service pushes speed and
 * revolution counts through getSportData, which derives distance and calories on the UI thread,
 * while GATT broadcasts feed the heart-rate text. finishWorkout is guarded by the stopping flag
 * and is reached from the settings button, an unplug, the exit dialog and onDestroy; it derives
 * the duration from the on-screen clock, uploads a record when thresholds are met, and resets
 * everything.
 */
package com.android.dk.yingerjian.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.services.EarphoneSpeedService;
import com.android.dk.yingerjian.views.CircleProgressBar;
import com.unity3d.player.UnityPlayer;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.DeviceInfo;
import app.util.DeviceUtils;
import app.util.MediaButtonReceiver;
import app.util.PermissionHelper;
import app.util.TimeUtils;
import base.BaseActivity;
import dialog.ConfirmDialog;
import display.DisplayManager;
import gatt.GattUuidUtils;
import net.ApiUrls;
import net.HttpClient;
import receiver.EarphoneBroadcastReceiver;
import upload.RecordUploader;
import user.LocalDataStore;
import user.UserSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Activity for displaying bicycle workout data when using headphone sensor
 */
@SuppressLint("NewApi")
public class BicycleForLineActivity extends BaseActivity
        implements EarphoneSpeedService.SportDataListener,
        EarphoneBroadcastReceiver.EarphoneListener,
        View.OnClickListener {

    /**
     * Static, so the bound heart service reference outlives a single activity instance; the binder
     * callback sets it, and releaseServices and onServiceDisconnected clear it.
     */
    public static HeartBluetoothService heartService;
    private Context context;
    
    // Earphone and sensor status
    private boolean earphoneConnected = false;
    /**
     * True between the speed service's connect and disconnect callbacks; bindSpeedService only
     * reads it for its log line.
     */
    private boolean speedBound = false;
    
    // Data manager and timing
    private ElapsedTimerTask elapsedTask;

    /**
     * Seconds of riding counted by ElapsedTimerTask; ticks while paused or at zero speed are
     * skipped, so this can be less than wall-clock time.
     */
    private int elapsedSeconds;
    private Timer timer;
    private LocalDataStore dataRecorder;
    
    // Service and media components
    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private EarphoneSpeedService speedService;

    // Bluetooth
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Created once by registerEarphoneReceiver; onDestroy uses its non-null state to decide
     * whether to unregister it and unbind the speed service.
     */
    EarphoneBroadcastReceiver earphoneReceiver;

    private TextView speedValueText;
    private TextView distanceValueText;
    private TextView timeTextView;
    private TextView distanceTextView;
    private TextView caloriesTextView;
    private TextView heartRateTextView;
    private TextView speedTextView;
    private Typeface typeface;

    ImageView pauseButton;
    ImageView startButton;
    ImageView stopButton;
    ImageView settingsButton;

    private int displayMode = 1;
    CircleProgressBar progressBar;

    /**
     * Highest speed seen by getSportData in this activity; resetWorkout does not clear it.
     */
    private double maxSpeed;
    /**
     * Scales the progress ring in getSportData, so a speed equal to this value gives progress 100.
     */
    private double targetSpeed = 60; //自定义目标速度

    // 上传数据
    public String startTimeText = null;
    /**
     * Last speed reported by the service; ElapsedTimerTask uses it to skip ticks while the bike is
     * stationary.
     */
    double currentSpeed;
    /**
     * Holds the revolutions argument of getSportData, not its cadence argument; finishWorkout
     * uploads it and divides it by the duration for a per-minute rate.
     */
    int currentCadence;
    /**
     * Formatted kilometre distance; finishWorkout parses it back with Double.parseDouble, so it
     * must always hold a plain number, which is why resetWorkout sets it back to "0.00".
     */
    String distanceText = "0.00";
    String caloriesText = "0";
    String heartRateText = "0";
    String cadenceText = "0";
    String summaryText = null;
    int pulseCounter = 0;
    LinearLayout controlLayout;
    private boolean running = false;
    /**
     * Set by the start button and cleared by the stop and settings buttons; while true,
     * getSportData drops samples and the timer stops counting.
     */
    boolean paused = false;
    boolean tipsShown = false;
    /**
     * Created while the activity is constructed on the main thread, so heartPollTask runs there.
     */
    public Handler handler = new Handler();

    /**
     * On connect, registers this activity as the data listener and zeroes the service counters, so
     * a fresh bind always starts from zero revolutions.
     */
    private ServiceConnection speedConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            speedService = ((EarphoneSpeedService.LocalBinder) service).getService();
            speedService.setListener(BicycleForLineActivity.this);
            speedBound = true;
            speedService.resetCounters();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is cleared before the reference is dropped, so the service no longer
            // calls back into this activity.
            speedService.setListener(null);
            speedBound = false;
            speedService = null;
        }
    };

    // Keys for the GATT service and characteristic maps
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";

    /**
     * Start or stop workout tracking based on current state.
     */
    private void toggleWorkout() {
        // The shared sporting flag, not the running field, decides the direction: false starts a
        // ride, true ends it.
        if (!UserSession.getInstance().isSporting()) {
            // Binding is asynchronous, so speedService may still be null below; in that case the
            // connect callback resets the counters itself. The bind happens even when no earphone
            // is plugged in.
            bindSpeedService();
            if (earphoneConnected) {
                // Re-arms finishWorkout, whose stopping guard would otherwise ignore the next
                // stop.
                stopping = false;
                showWorkoutNotification();
                running = true;
                elapsedSeconds = 0;
                UserSession.getInstance().setSporting(true);
                if (speedService != null) speedService.resetCounters();
                // During a ride, startButton acts as the pause control (its click sets paused),
                // while the pause icon that started the ride is hidden.
                startButton.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                startTimer();
            } else {
                AppUtils.showToast(getString(R.string.plug_earphone_tips));
            }
        } else {
            // unbindService and finishWorkout share this try block, so an exception from
            // unbinding, for example when the service is not bound, skips finishWorkout.
            try {
                if (speedConnection != null) {
                    unbindService(speedConnection);
                }
                finishWorkout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start the elapsed time timer.
     */
    private void startTimer() {
        // Recorded when the timer starts and later formatted as the uploaded start time.
        startTimeText = TimeUtils.currentTime();
        timer = new Timer();
        elapsedTask = new ElapsedTimerTask();
        // The first tick runs immediately, then one every 1000 ms on the Timer's background
        // thread.
        timer.schedule(elapsedTask, 0, 1000);
    }


    /**
     * Each Timer tick hops to the UI thread, where elapsedSeconds and the time TextView are
     * updated; for example, 125 seconds renders as "02:05".
     */
    private class ElapsedTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!paused && BicycleForLineActivity.this.currentSpeed != 0.0) {
                        elapsedSeconds++;
                        setTimeText(AppUtils.padTwoDigits(elapsedSeconds / 60) + ":" + twoDigit(elapsedSeconds % 60));
                    }
                }
            });
        }
    }

    /**
     * Bind to the earphone speed sensor service.
     */
    private void bindSpeedService() {
        DebugLogger.log(speedBound ? "   mSpeedConnection  不为空" : "   mSpeedConnection  nulllllllnllnlnlnllllll");
        Intent intent = new Intent(this, EarphoneSpeedService.class);
        bindService(intent, speedConnection, BIND_AUTO_CREATE);
    }

    /**
     * Open the system settings to app info page to allow user to grant permissions.
     */
    private void openAppSettings() {
        // Opens this app's system details page through the stored context; the NEW_TASK flag lets
        // the start succeed from any context.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Update UI to match current workout state.
     * @param active true if workout is active
     */
    private void updateWorkoutUI(boolean active) {
        // true shows startButton, the pause control used during a ride; false shows pauseButton,
        // the idle start icon. The control strip is hidden either way.
        if (active) {
            pauseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
        }
        controlLayout.setVisibility(View.GONE);
    }

    /**
     * Set on the first finishWorkout call and cleared only when toggleWorkout starts a new ride,
     * so the several stop paths save a ride at most once.
     */
    boolean stopping = false;

    /**
     * Finish and save current workout session.
     * Calculates duration and average speed and uploads the record.
     */
    private void finishWorkout() {
        if (stopping) {
            return;
        }
        stopping = true;
        // Only hides and clears the floating window; the heart monitor stays connected.
        disconnectHeartService();
        UserSession.getInstance().setSporting(false);
        updateWorkoutUI(false);
        
        // The duration comes from the on-screen clock, which must read "mm:ss"; for example,
        // "02:05" gives 2*60+5 = 125 seconds. Text without a colon would throw here.
        String timeString = timeTextView.getText().toString().trim();
        String[] parts = timeString.split(":");
        int totalSeconds = Integer.valueOf(parts[0]) * 60 + Integer.valueOf(parts[1]);

        // A record needs at least 0.1 km and 5 seconds; shorter rides skip the upload and the
        // counting below.
        if (Double.parseDouble(distanceText) >= 0.1 && totalSeconds >= 5) {
            // Average speed in km/h: 1.20 km over 300 s gives 1.20*3600/300 = 14.4.
            String avgSpeed = AppUtils.speedFormat.format(Double.valueOf(distanceText) * 3600 / (double) totalSeconds);
            String rangeSpeed = "";
            double totalSpeed = Double.valueOf(distanceText) * 3600 / totalSeconds;
            // Averages above 40 km/h only show an error toast and are not uploaded, but the
            // device-info upload and the ride counting below still run.
            if (totalSpeed > 40) {
                AppUtils.showToast(getResources().getString(R.string.speed_error_data));
            } else {
                // The last argument is revolutions per minute: 600 revolutions over 300 s gives
                // 600/300*60 = 120.
                RecordUploader.upload(new BicycleUploadBean("00", distanceText, caloriesText, currentCadence + "", totalSeconds + "", TimeUtils.formatTime(startTimeText),
                        TimeUtils.formatTime(TimeUtils.currentTime()), "1", avgSpeed, rangeSpeed, ((int) (currentCadence * 1.0f / totalSeconds * 60)) + ""));
            }

            uploadUserInfo();
            // Counts rides of at least 1 km while the stored count is below 5: counts 0 to 3 are
            // incremented, and at 4 RecordUploader.flush runs instead of an increment.
            int count = UserSession.getInstance().getUploadCount();
            if (count < 5 && Double.parseDouble(distanceText) >= 1) {
                DebugLogger.log("######251111  " + UserSession.getInstance().getUploadCount());
                if (count == 4) {
                    RecordUploader.flush();
                } else if (count < 5) {
                    UserSession.getInstance().setUploadCount(count + 1);
                }
            }
            DebugLogger.log("ssssssss: " + startTimeText + "   distance:   " + distanceText + "  totalTimes: " + timeString + "  kcal: " + caloriesText + "   end  " + TimeUtils.currentTime() + "   avg   " + avgSpeed);
        } else if (Double.parseDouble(distanceText) > 0 && Double.parseDouble(distanceText) < 0.1 && totalSeconds > 0 && totalSeconds < 5) {
            AppUtils.showToast(getResources().getString(R.string.distance_short));
        }
        // Every call that passes the guard ends here, so the screen returns to zeros even when
        // nothing was uploaded.
        resetWorkout();
    }

    /**
     * Reset all workout data and UI to initial state.
     */
    private void resetWorkout() {
        // Cancelling both the Timer and its task stops any further tick from incrementing
        // elapsedSeconds after the reset.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }
        // Zeroes the service's counters so the next ride's revolution count starts from zero.
        if (speedService != null) {
            speedService.resetCounters();
        }
        elapsedSeconds = 0;
        running = false;
        speedValueText.setText("0.0");
        progressBar.setProgress(0);
        setTimeText("00:00");
        setCaloriesText("0");
        setSpeedText("0");
        setDistanceText("0.00");
        setHeartRateText("-");
        setCadenceText("0");
        distanceText = "0.00";
    }

    /**
     * Show the floating display window with initial values if it is enabled.
     */
    private void showWorkoutNotification() {
        // Runs only when the session enables the floating window; the text seeds the same five
        // labelled lines that getSportData later refreshes.
        if (UserSession.getInstance().isFloatWindowEnabled()) {
            DisplayManager.getInstance().show(this);
            DisplayManager.getInstance().setText(getString(R.string.speed_colon) + "0.0\n"
                    + getString(R.string.heart_colon) + "0\n"
                    + getString(R.string.pulse) + "0\n"
                    + getString(R.string.distance_tips) + "0.0\n"
                    + getString(R.string.time_colon) + "00:00");
        }
    }

    /**
     * Reconnect to the heart rate monitor service.
     */
    public void reconnectHeart() {
        // Uses the address that bindHeartService read from the session. In onCreate this runs
        // right after the bind request, while heartService may still be null; the resulting
        // exception is printed, and the binder callback makes the connection instead.
        try {
            if (heartDeviceAddress != null) {
                heartService.connect(heartDeviceAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Release all service connections and resources.
     */
    public void releaseServices() {
        // All steps share one try block, so a failure such as an unregistered receiver skips the
        // remaining steps.
        try {
            stopHeartService();
            unregisterReceiver(gattReceiver);
            unbindService(heartConnection);
            heartService = null;
            heartDeviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before leaving during a ride; the confirm button saves the ride
     * through finishWorkout and then closes the activity.
     */
    public void confirmExit() {
        new ConfirmDialog(this, "", getString(R.string.runing_loss_data), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWorkout();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The cancel handler reflects into the dialog's superclass and sets its
                    // private mShowing field to true; any failure there is only printed, and no
                    // workout state changes.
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
     * Pads single digits, for example 5 becomes "05"; values of 10 or more are printed unchanged.
     */
    public String twoDigit(int value) {
        return value < 10 ? "0" + value : value + "";
    }

    /**
     * Register the earphone/headset broadcast receiver for listening to plug/unplug events.
     * Also registers the media button receiver.
     */
    public void registerEarphoneReceiver() {
        try {
            // The null check makes repeated calls register nothing further; the listener is
            // attached right after the receiver is registered.
            if (earphoneReceiver == null) {
                DebugLogger.log("136  bicycle  earphoneBroadcast  为空");
                earphoneReceiver = new EarphoneBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.HEADSET_PLUG");
                registerReceiver(earphoneReceiver, filter);
                earphoneReceiver.setEarphoneListener(this);
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
                // Media button events are routed by component name to MediaButtonReceiver.
                audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last heart-rate string from the GATT broadcast; getSportData places it in the floating
     * window text.
     */
    String heartRateValue = "0";

    public void setHeartRateText(String value) {
        // "0" is displayed as "-" and any other value is shown as is; value must not be null.
        heartRateTextView.setText(value.equals("0") ? "-" : value);
    }

    public void setCaloriesText(String value) {
        caloriesTextView.setText(value);
    }

    public void setDistanceText(String value) {
        distanceValueText.setText(value);
    }

    /**
     * Writes to speedTextView, which initViews binds to calories_text_view; getSportData passes it
     * the calorie string.
     */
    public void setSpeedText(String value) {
        speedTextView.setText(value);
    }

    /**
     * Writes to distanceTextView, which initViews binds to distance_text_view.
     */
    public void setCadenceText(String value) {
        distanceTextView.setText(value);
    }

    public void setTimeText(String value) {
        timeTextView.setText(value);
    }

    /**
     * Rebuilt on each service discovery: one list of characteristics per GATT service, in the
     * order the service returned them.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicGroups = new ArrayList<>();
    /**
     * Set by gattReceiver on connect and data broadcasts, and cleared on disconnect.
     */
    public boolean heartConnected = false;

    /**
     * Hide the floating display window if it is enabled.
     */
    private void disconnectHeartService() {
        if (UserSession.getInstance().isFloatWindowEnabled()) {
            DisplayManager.getInstance().dismiss();
            DisplayManager.getInstance().setText("");
        }
    }
    /**
     * Disconnects the device but keeps the binding; releaseServices unbinds afterwards.
     */
    public void stopHeartService() {
        try {
            if (heartService != null) {
                heartService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String heartDeviceAddress;
    /**
     * On connect, the service is initialized before connecting to the stored address; a null
     * address leaves it bound but unconnected.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            String deviceAddress = heartDeviceAddress;
            if (deviceAddress != null) {
                heartService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            heartService = null;
        }
    };
    /**
     * Reposts itself every 200 ms on handler and requests an RSSI read whenever the heart service
     * is bound.
     */
    Runnable heartPollTask = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };
    /**
     * Start the heart rate monitor service and register for updates.
     */
    private void bindHeartService() {
        // The address is read before the bind request so the connection callback can use it.
        heartDeviceAddress = UserSession.getInstance().getHeartDeviceAddress();
        DebugLogger.log(heartDeviceAddress + " 心率");
        Intent intent = new Intent(this, HeartBluetoothService.class);
        bindService(intent, heartConnection, BIND_AUTO_CREATE);
        handler.postDelayed(heartPollTask, 200);
        // The receiver is registered right after the bind request; broadcasts arrive only once the
        // service is connected and sending them.
        registerReceiver(gattReceiver, buildGattIntentFilter());
    }
    /**
     * These four action strings must match the ones checked in gattReceiver, or those events are
     * never delivered.
     */
    private IntentFilter buildGattIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // heartService can be null here; the exception is caught and the discovery is
                    // skipped.
                    discoverGattServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                heartConnected = true;
                // The extra is expected to be non-null; it is trimmed before being stored and
                // displayed.
                String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                data = data.trim();
                DebugLogger.log("心率：" + data);
                heartRateValue = data;
                setHeartRateText(data);
            }
        }
    };
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void discoverGattServices(List<BluetoothGattService> gattServices) {
        // A null list returns at once and leaves the previous groups and characteristics in place.
        if (gattServices == null) return;

        String uuid = null;
        // These fallback names are passed to GattUuidUtils.getName for UUIDs it does not
        // recognize.
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        // The name and UUID maps are built locally and dropped at the end; only
        // gattCharacteristicGroups and the two characteristic fields outlive the call.
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        gattCharacteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    nameKey, GattUuidUtils.getName(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        nameKey, GattUuidUtils.getName(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // A characteristic whose UUID matches GattUuidUtils.notifyUuid, compared
                    // case-insensitively, is stored, and notifications are enabled on it through
                    // heartService.
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.notifyUuid) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        heartService.enableNotification(gattCharacteristic, true);
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    // A characteristic matching GattUuidUtils.writeUuid is only stored; nothing in
                    // this class writes to it.
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.writeUuid) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            gattCharacteristicGroups.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Looks up the controls, sets this activity as their click listener, applies the bundled font
     * and seeds the display with zeros; it must run before any text setter, since the setters
     * dereference these views.
     */
    private void initViews() {
        pauseButton = findViewById(R.id.iv_pause);
        startButton = findViewById(R.id.start_button);
        stopButton = findViewById(R.id.stop_button);
        settingsButton = findViewById(R.id.settings_icon);
        controlLayout = findViewById(R.id.linear_exercing_show_stop);

        pauseButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        progressBar = findViewById(R.id.tvShow);
        progressBar.setProgress(0);

        // The left toolbar button behaves like the back key: it asks first during a ride and
        // otherwise just closes.
        findViewById(androidx.appcompat.R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (running) {
                    confirmExit();
                } else {
                    finish();
                }
            }
        });
        findViewById(androidx.appcompat.R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BicycleForLineActivity.this, NavigationActivity.class));
            }
        });
        caloriesTextView = findViewById(R.id.calories_number_view);
        speedValueText = findViewById(R.id.speed_text_view);
        // The time view is looked up through the cn.smssdk R class.
        timeTextView = findViewById(cn.smssdk.R.id.time);
        distanceValueText = findViewById(R.id.distance_number_view);
        heartRateTextView = findViewById(R.id.heart_rate_number_view);
        distanceTextView = findViewById(R.id.distance_text_view);
        speedTextView = findViewById(R.id.calories_text_view);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedValueText.setTypeface(typeface);
        timeTextView.setTypeface(typeface);
        distanceValueText.setTypeface(typeface);
        speedTextView.setTypeface(typeface);
        caloriesTextView.setTypeface(typeface);
        distanceTextView.setTypeface(typeface);
        heartRateTextView.setTypeface(typeface);

        setTimeText("00:00");
        setCaloriesText("0");
        setSpeedText("0");
        setDistanceText("0.00");
        setHeartRateText("-");
        setCadenceText("0");

    }
    /**
     * Upload user installation info if user count hasn't been updated yet.
     */
    public void uploadUserInfo() {
        // Skips the upload when the session records an earlier one; the flag is set only when the
        // post returns non-null, so a failed post is retried after a later ride.
        if (UserSession.getInstance().isCountUploaded()) return;

        // The post runs on a new background thread, and any exception is swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject client = new JSONObject();
                    client.put("phoneBrand", DeviceInfo.getBrand());
                    client.put("phoneModel", DeviceInfo.getModel());
                    client.put("softVersion", DeviceInfo.getSoftVersion());
                    client.put("userCount", 1);

                    String result = HttpClient.post(ApiUrls.deviceInfoUrl, client);
                    if (result != null) {
                        UserSession.getInstance().setCountUploaded(true);
                    }
                } catch (Exception ignore) {
                }
            }
        }).start();
    }

    /**
     * Check record audio permission and start workout if granted.
     */
    private void checkPermissionAndStart() {
        // On Marshmallow and above, a missing RECORD_AUDIO permission triggers a request and the
        // ride does not start; the user must tap again after granting it.
        if (PermissionHelper.isMarshmallowOrAbove()) {
            if (!PermissionHelper.getInstance(context).hasPermission(Manifest.permission.RECORD_AUDIO)) {
                PermissionHelper.getInstance(context).requestPermissionIfNeeded(this, Manifest.permission.RECORD_AUDIO);
                return;
            }
        } else if (DeviceUtils.getNetworkType() != 1) {
            openAppSettings();
            AppUtils.showToast(AppUtils.getStringRes(R.string.toast_permission_denied));
            return;
        }
        // toggle start workout
        toggleWorkout();
    }

    @Override
    public void connectEarphopne() {
        // Allows the next toggleWorkout to start a ride; the Unity tips panel is hidden only when
        // tipsShown is set.
        earphoneConnected = true;

        if (tipsShown) {
            UnityPlayer.UnitySendMessage("movePlayer","hideBLETipsPanel","");
        }

        DebugLogger.log("170    bicycle   connectEarphopne   " + earphoneConnected);
    }

    @Override
    public void disconnectEarphone() {
        DebugLogger.log("250   bicycle  disconnectEarphone  " + earphoneConnected);
        // An unplug always calls finishWorkout; when no ride has run, the 00:00 clock and 0.00
        // distance fail its thresholds, so nothing is uploaded.
        earphoneConnected = false;
        finishWorkout();
    }

    @Override
    public void getSportData(final double speed, final int revolutions, final int cadence) {
        // Samples received while paused are dropped entirely, so currentSpeed keeps its last value
        // from before the pause.
        if (paused) {
            return;
        }

        // Speed and revolutions are stored before the sporting and running checks, so they update
        // even when no ride is active.
        currentSpeed = speed;
        currentCadence = revolutions;
        if (!UserSession.getInstance().isSporting()) return;

        if (!running) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Distance in km is revolutions*4.3/1000, so 500 revolutions give 2.15 km;
                // calories are 2.15*15 = 32.25 before formatting.
                double distanceKm = (revolutions * 4.3) / 1000;
                caloriesText = AppUtils.calorieFormat.format(distanceKm * 15);
                distanceText = AppUtils.distanceFormat.format(distanceKm);

                if (speed > maxSpeed) {
                    maxSpeed = speed;
                }

                speedValueText.setText(speed + "");
                // Progress is speed*10/(targetSpeed/10); with targetSpeed 60, a speed of 30 gives
                // 300/6 = 50.
                progressBar.setProgress((int) (speed * 10 / (targetSpeed / 10)));
                setSpeedText(caloriesText);
                setDistanceText(distanceText);

                // The revolution count goes to caloriesTextView and the cadence argument to
                // setCadenceText.
                setCaloriesText(revolutions + "");
                setCadenceText(cadence + "");
                // The floating window text is refreshed on every sample; its second line holds
                // heartRateValue and its third the cadence, as their labels say.
                DisplayManager.getInstance().setText(
                        getString(R.string.speed_colon) + speed + "\n"
                                + getString(R.string.heart_colon) + heartRateValue + "\n"
                                + getString(R.string.pulse) + cadence + "\n"
                                + getString(R.string.distance_tips) + distanceText + "\n"
                                + getString(R.string.time_colon) + timeTextView.getText().toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The idle start icon; when the session allows riding, the permission check runs first
            // and calls toggleWorkout only if it passes.
            case R.id.iv_pause:
                if (UserSession.getInstance().isRideAllowed()) {
                    checkPermissionAndStart();
                } else {
                    toggleWorkout();
                }
                break;
            // Resumes a paused ride and restores the in-ride controls.
            case R.id.stop_button:
                paused = false;
                updateWorkoutUI(true);
                break;
            // Pauses the ride, shows the control strip with resume and finish, and zeroes the
            // speed readout and the ring.
            case R.id.start_button:
                paused = true;
                controlLayout.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                speedValueText.setText("0.0");
                progressBar.setProgress(0);
                break;
            // Ends the ride through toggleWorkout only while running; taps that ClickGuard reports
            // as too rapid get a toast instead.
            case R.id.settings_icon:
                paused = false;
                if (!ClickGuard.isRapidClick()) {
                    if (running) {
                        toggleWorkout();
                    }
                } else {
                    AppUtils.showToast(getResources().getString(R.string.rapid_click));
                }
                break;
            case R.id.live_icon_view:
                // Open live map screen
                Intent intent = new Intent(context, LiveActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole time the activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_bicycle_for_line);
        context = this;
        dataRecorder = new LocalDataStore();
        initViews();
        // The earphone receiver must be registered before any ride can start, since only its
        // callback sets earphoneConnected.
        registerEarphoneReceiver();
        bindHeartService();
        reconnectHeart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLogger.log("370   bicycle  onDestroy");
        // The sporting flag is cleared first, so a later toggleWorkout from another instance would
        // start rather than stop.
        UserSession.getInstance().setSporting(false);
        // The floating window is hidden here only when DisplayManager reports its window as not
        // showing.
        if (!DisplayManager.getInstance().windowShowing) {
            DebugLogger.log("  453   isWindowDismiss  false");
            disconnectHeartService();
        }
        handler.removeCallbacks(heartPollTask);
        if (audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }
        try {
            // A non-null earphoneReceiver means it was registered; unbinding the speed service
            // shares this try block with finishWorkout.
            if (earphoneReceiver != null) {
                unregisterReceiver(earphoneReceiver);
                unbindService(speedConnection);
            }
            finishWorkout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs outside the try block above, so heart cleanup happens even if that block threw.
        releaseServices();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the left toolbar button: it confirms during a ride and otherwise
        // finishes, and the key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (running) {
                confirmExit();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLogger.log("359   bicycle  pause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // During a ride, the floating window is shown again if DisplayManager reports it showing;
        // otherwise it is hidden.
        if (UserSession.getInstance().isSporting()) {
            if (DisplayManager.getInstance().windowShowing) {
                showWorkoutNotification();
            }
        } else {
            disconnectHeartService();
        }
    }
}
