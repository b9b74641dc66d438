/*
 * Runs a rowing-machine workout screen over Bluetooth LE. It binds one GATT service for the
 * machine and one for a heart-rate band, listens to their broadcasts, and turns each checked
 * machine frame into speed, strokes, calories, distance and resistance, both on screen and on
 * DisplayManager. Commands go out through sendCommand as space-separated hex text, and replies are
 * matched by prefix against pending flags such as awaitingStartAck, levelUpRequested and
 * stopRequested. A one-second Timer drives the workout clock and the WorkoutDialog countdown,
 * while two 200 ms handler loops poll RSSI. UserSession's workout-mode flag decides whether frames
 * feed the workout; finishWorkout uploads and resets.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.views.CircleProgressBar;

import user.UserSession;
import dialog.ConfirmDialog;
import base.BaseActivity;
import gatt.GattUuidUtils;
import gatt.GattUuids;
import display.DisplayManager;
import upload.RecordUploader;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.HexFormatter;
import app.util.HexUtil;
import app.util.TimeUtils;

/**
 * State is shared through plain fields. The broadcast receivers run on the main thread, and the
 * timer task hops to it with runOnUiThread, so every field below is read and written from the main
 * thread.
 */
@SuppressLint("NewApi")
public class BoatBoxProActivity extends BaseActivity implements View.OnClickListener {
    /**
     * adjustPanel, levelIcon, adjustIcon and hintText show the gap between the requested and the
     * measured resistance. handleBicycleData hides them once both readings agree.
     */
    RelativeLayout adjustPanel;
    ImageView levelIcon;
    ImageView adjustIcon;
    TextView hintText;
    /**
     * The first pair animates adjustIcon on the main screen, and the dialog pair animates
     * guidanceIcon inside WorkoutDialog. bindViews loads all four, so they are non-null
     * afterwards.
     */
    AnimationDrawable upAnimation, downAnimation, upDialogAnimation, downDialogAnimation;
    ImageView backButton;
    //切换到设置
    ImageView modeButton;
    ImageView stopButton;
    ImageView startButton;
    LinearLayout settingsPanel;
    TextView connectionText;
    TextView resistanceText;
    ImageView decreaseButton;
    ImageView increaseButton;
    CircleProgressBar progressBar;
    /**
     * Keeps exactly one decimal place, so 12.5 becomes "12.5" and 3 becomes "3.0"; the "0.0" text
     * that stops the clock comes from this format.
     */
    DecimalFormat speedFormat = new DecimalFormat("#####0.0");
    private TextView speedValue;
    TextView speedText;
    private TextView timeText;
    private TextView mileageText;
    private TextView calorieText;
    private TextView strokeText;
    private TextView heartRateText;
    /**
     * Created together in startTimer and cancelled in onDestroy. Nothing restarts them, so the
     * clock runs once per activity instance.
     */
    private ElapsedTimerTask elapsedTask;
    private Timer timer;
    private Typeface typeface;
    /**
     * These are static, so every instance of this activity shares one service reference. They are
     * set in onServiceConnected and cleared on unbind or release; callers must still expect null.
     */
    public static BicycleBluetoothService bicycleService;
    public static HeartBluetoothService heartService;
    /**
     * Chosen by UUID in discoverBicycleServices. Until discovery fills bicycleWriteChar,
     * sendCommand writes no bytes.
     */
    private BluetoothGattCharacteristic bicycleWriteChar;
    private BluetoothGattCharacteristic bicycleNotifyChar;
    private BluetoothGattCharacteristic heartWriteChar;
    private BluetoothGattCharacteristic heartNotifyChar;
    /**
     * Read from UserSession in connectBicycle and cleared in releaseBicycle. A null address means
     * neither onServiceConnected nor reconnectBicycle tries to connect.
     */
    public String bicycleAddress;
    public String heartAddress;
    /**
     * Counts only seconds in which speedString is not "0.0" during workout mode, and it is also
     * the divisor for pace and stroke rate in finishWorkout.
     */
    private int elapsedSeconds;
    /**
     * Snapshots taken from the last checked frame. finishWorkout runs Double.parseDouble on
     * mileage, so it must always hold numeric text.
     */
    String mileage = "0.00";
    String calories = "0";
    String pace = "0";
    String rpm = "0";
    long strokeCount = 0;
    /**
     * True from the moment btnModeToWorkout starts a workout until resetDisplay. It decides
     * whether the back key and the left button ask for confirmation or simply finish.
     */
    private boolean workoutActive = false;
    /**
     * Taken in onCreate and again when a workout starts; finishWorkout formats it as the record's
     * start time.
     */
    public String startTime = null;
    /**
     * Rebuilt from scratch on each service discovery, holding one list of characteristics per GATT
     * service in discovery order.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Gates sendCommand. It is set by the connect and data broadcasts and cleared only by the
     * disconnect broadcast.
     */
    public boolean bicycleConnected = false;
    public Handler handler = new Handler();
    public BluetoothAdapter bluetoothAdapter;
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    /**
     * Any outgoing command containing this text sets awaitingStartAck. The same literal is sent
     * from the receiver, from btnModeToWorkout and from resetDisplay.
     */
    public final String startCommand = "AA 05 01 01 01 55";

    /**
     * When true, sendCommand writes the string's own characters instead of parsing hex pairs.
     * Nothing in this class sets it to true.
     */
    boolean rawSendMode = false;
    /**
     * The value "0.0" means the machine is idle. The timer task skips counting seconds while
     * speedString equals it, and it starts at "0.0" so the clock waits for the first moving frame.
     */
    String speedString = "0.0";
    /**
     * Holds the last heart-band reading after trimming, and appears in the DisplayManager text as
     * the band value.
     */
    String heartRateString = "0";
    /**
     * The requested resistance level. The buttons move it between 1 and 5, but frames can
     * overwrite it with device values up to 10, and the dialog branch can overwrite it with any
     * value from field 5.
     */
    int resistanceLevel = 0;
    /**
     * Both placeholders receive the same HexFormatter.toHex(level) text, which increaseResistance
     * and decreaseResistance build.
     */
    public final String setResistanceCommand = "AA 06 01 %s %s 55";

    /**
     * Seconds left on the dialog countdown. The timer decrements it while countdownRunning is
     * true, and several paths reset it to 600.
     */
    int countdownSeconds = 600;
    final int countdownTotal = 600;
    boolean paused = false;

    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the binder comes from BicycleBluetoothService; any other binder
            // type throws ClassCastException here.
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            // The service is initialized before connect is called. A missing address leaves it
            // bound but idle until reconnectBicycle.
            bicycleService.initialize();
            String addr = BoatBoxProActivity.this.bicycleAddress;
            if (addr != null) {
                bicycleService.connect(addr);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the static reference makes the keep-alive loop and disconnectBicycle skip
            // the service. reconnectBicycle instead throws, and that exception is caught.
            bicycleService = null;
        }
    };

    /**
     * Routes the four bicycle actions listed in createBicycleIntentFilter. The action strings here
     * must match those the service broadcasts and the filter registers.
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                // The start command is sent as soon as the link is up. Before discovery
                // bicycleWriteChar is null, so no bytes are written, but sendCommand still sets
                // awaitingStartAck, and later workout frames then resend it.
                BoatBoxProActivity.this.bicycleConnected = true;
                BoatBoxProActivity.this.sendCommand("AA 05 01 01 01 55");
                BoatBoxProActivity.this.showConnectedStatus();
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                BoatBoxProActivity.this.bicycleConnected = false;
                BoatBoxProActivity.this.showDisconnectedStatus();
                // Losing the machine ends an active workout, which sends the stop command and may
                // upload the record.
                if (UserSession.getInstance().isInWorkoutMode()) {
                    BoatBoxProActivity.this.finishWorkout();
                }

                // Turns the adapter back on if it has been switched off. Any failure, such as no
                // Bluetooth service, is printed and ignored.
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BoatBoxProActivity.this.bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // bicycleService may be null here. The resulting exception is caught, so the
                // characteristics stay unset until the next discovery broadcast.
                try {
                    BoatBoxProActivity.this
                            .discoverBicycleServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(
                    action)) {
                // Any incoming data also proves the link, so a missed connect broadcast still
                // shows the connected status.
                BoatBoxProActivity.this.bicycleConnected = true;
                BoatBoxProActivity.this.showConnectedStatus();
                String bicycleDataString = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");

                String[] split;
                split = bicycleDataString.split(" ");
                DebugLogger.log("XXFFF11111  " + bicycleDataString);
                // While WorkoutDialog is open, frames also drive the dialog's stop and level-up
                // tracking, whether or not workout mode is on.
                if (dialogShowing) {
                    // A frame starting with the stop bytes acknowledges the stop sent when the
                    // countdown reached zero.
                    if (stopRequested && bicycleDataString.startsWith("15 51 00 55")) {
                        stopRequested = false;
                    }
                    if (levelUpRequested) {
                        // At least seven tokens are needed before token 5 can be read. Shorter
                        // frames leave the level-up state untouched.
                        if (split.length > 6) {
                            resistanceLevel = Integer
                                    .parseInt(HexUtil.toDecimalString(split[5], 16));
                            // Values of 100 and above are shown as a percentage after subtracting
                            // 100. For example, a field 5 value of 130 shows "30%" and sets the
                            // dialog progress to 30.
                            if (resistanceLevel >= 100) {
                                countdownText.setText((resistanceLevel - 100) + "%");
                                dialogProgress.setProgress(resistanceLevel - 100);
                                // When the value is exactly 100, the dialog returns to its idle
                                // buttons and all flags are cleared. runOnUiThread runs this at
                                // once, because receivers already run on the main thread.
                                if ((resistanceLevel - 100) == 0) {
                                    BoatBoxProActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startText.setVisibility(View.VISIBLE);
                                            pauseText.setVisibility(View.GONE);
                                            endText.setVisibility(View.VISIBLE);
                                            countdownText.setText("0");
                                            dialogProgress.setProgress(0);
                                            hideGuidance();
                                            countdownSeconds = 600;
                                            levelUpRequested = false;
                                            countdownRunning = false;
                                        }
                                    });

                                }
                            }
                        }

                    }

                }
                // Outside workout mode, frames only update the resistance readout. A frame is used
                // only if it has at least 20 tokens, its tokens 15 and 16 convert to 18 and 2, and
                // it passes the checksum.
                if (!UserSession.getInstance().isInWorkoutMode()) {
                    if (split.length >= 20) {
                        int sumendOne = Integer
                                .parseInt(HexUtil.toDecimalString(split[15], 16));
                        int sumendTwo = Integer
                                .parseInt(HexUtil.toDecimalString(split[16], 16));
                        if (sumendOne == 18 && sumendTwo == 2) {
                            // The checksum is (f2+f4+f7)%5 + (f5+f17)%3 + (f3+99)%17 and must
                            // equal f18. For example, with f2=1, f4=72, f7=5, f5=3, f17=0 and
                            // f3=16, this gives 78%5=3, plus 3%3=0, plus 115%17=13, so f18 must be
                            // 16.
                            int roteSum = (Integer.valueOf(HexUtil.toDecimalString(split[2], 16)) + Integer.valueOf(HexUtil.toDecimalString(split[4], 16)) + Integer
                                    .valueOf(HexUtil.toDecimalString(split[7], 16))) % 5 + (Integer.valueOf(HexUtil.toDecimalString(split[5], 16)) + Integer.valueOf(HexUtil.toDecimalString(split[17], 16))) % 3 + (Integer.valueOf(HexUtil.toDecimalString(split[3], 16)) + 99) % 17;
                            int totalSum = Integer
                                    .parseInt(HexUtil.toDecimalString(split[18], 16));
                            if (roteSum == totalSum) {
                                int res = Integer.parseInt(HexUtil.toDecimalString(split[5], 16));
                                // A field 5 value above 10 returns from onReceive at once, so
                                // neither the resistance readout nor currentResistance changes for
                                // that frame.
                                if (res > 10) {
                                    return;
                                }
                                // settingResistance starts true, so the first checked frame adopts
                                // the device's level, including 0, as the on-screen target. After
                                // that, frames only update currentResistance.
                                if (settingResistance) {
                                    if (res <= 10) {
                                        resistanceLevel = res;
                                        setResistanceText(resistanceLevel + "");
                                        DebugLogger.log("阻力设置中  280  " + settingResistance + "   " + resistanceLevel);
                                    }
                                    settingResistance = false;
                                }
                                DebugLogger.log(resistanceLevel + "   目标阻力：" + Integer.parseInt(HexUtil
                                        .toDecimalString(split[5], 16)) + "   实时阻力：" + Integer.parseInt(HexUtil
                                        .toDecimalString(split[13], 16)));
                                // Field 13 is the measured level that the decrease and increase
                                // buttons compare against when choosing an animation.
                                currentResistance = Integer.parseInt(HexUtil
                                        .toDecimalString(split[13], 16));
                            }
                        }
                    }

                }

                // In workout mode, full frame handling is paused while the settings panel is open.
                if (UserSession.getInstance().isInWorkoutMode()) {
                    if (!panelOpen) {
                        handleBicycleData(intent);
                    }
                }

            }
        }
    };

    /**
     * Polls RSSI every 200 ms by reposting itself. The loop stops only when onDestroy removes all
     * handler callbacks, and it keeps running while bicycleService is null.
     */
    Runnable bicycleKeepAlive = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }

            handler.postDelayed(this, 200);
        }
    };

    /**
     * bindViews must run before connectBicycle and connectHeart, because receiver callbacks and
     * showDisconnectedStatus touch the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole life of the activity, not only during a workout.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_boatbox_pro_view);

        this.bindViews();

        this.connectBicycle();
        this.connectHeart();
        // The timer starts right away. The clock itself waits until workout mode is on and speed
        // is non-zero.
        this.startTimer();

        this.startTime = TimeUtils.now();
    }

    /**
     * Callbacks are removed before the handler field is nulled, so neither keep-alive loop can
     * repost onto a null handler. finishWorkout then runs while the services are still bound, so
     * its stop command can still go out before the release calls.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            // A null token removes every pending runnable and message, which covers both
            // keep-alive loops at once.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.elapsedTask != null) {
            this.elapsedTask.cancel();
            this.elapsedTask = null;
        }
        // This runs even when no workout was started, so it always sends the stop command and runs
        // the upload checks against the current mileage and seconds.
        finishWorkout();
        releaseBicycle();
        releaseHeart();
    }

    /**
     * Finds every view on the main screen, wires click handlers, applies the custom font and fills
     * in placeholder values. The dialog views are bound later, in WorkoutDialog.
     */
    private void bindViews() {
        this.backButton = this.findViewById(R.id.btnModeToWorkout);

        this.modeButton = this.findViewById(R.id.btnMode);
        this.stopButton = this.findViewById(R.id.btnStop);
        this.startButton = this.findViewById(R.id.btnStart);

        this.settingsPanel = this.findViewById(R.id.settingsPanel);

        this.backButton.setOnClickListener(this);
        this.modeButton.setOnClickListener(this);
        this.startButton.setOnClickListener(this);
        this.stopButton.setOnClickListener(this);
        this.progressBar = (CircleProgressBar) this
                .findViewById(R.id.progressBar);
        this.progressBar.setProgress(0);

        // Same rule as the back key: an active workout asks for confirmation first.
        this.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BoatBoxProActivity.this.workoutActive) {
                    BoatBoxProActivity.this.showExitDialog();
                } else {
                    BoatBoxProActivity.this.finish();
                }
            }
        });
        this.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BoatBoxProActivity.this.startActivity(new Intent(BoatBoxProActivity.this, NavigationActivity.class));
            }
        });


        this.connectionText = (TextView) this
                .findViewById(R.id.connectionText);
        // The status starts as disconnected until the connect or data broadcast arrives.
        this.showDisconnectedStatus();

        this.resistanceText = (TextView) this
                .findViewById(R.id.resistanceLabel);
        this.decreaseButton = (ImageView) this
                .findViewById(R.id.tvdecrease);
        this.increaseButton = (ImageView) this
                .findViewById(R.id.tvincrease);
        this.decreaseButton.setOnClickListener(this);
        this.increaseButton.setOnClickListener(this);

        this.speedText = this.findViewById(R.id.speedtext);
        this.speedText.setOnClickListener(this);
        this.speedValue = this.findViewById(R.id.speedText);
        this.timeText = this.findViewById(R.id.time);
        this.strokeText = this.findViewById(R.id.strokeText);
        this.mileageText = this.findViewById(R.id.distanceText);
        this.calorieText = this.findViewById(R.id.calories);
        this.heartRateText = this.findViewById(R.id.heartrateText);
        // The handler in onClick under btnModeWorkout1 opens WorkoutDialog.
        this.findViewById(R.id.btnModeWorkout1).setOnClickListener(this);

        // Loaded from the app's assets. A missing font file throws here and stops onCreate.
        this.typeface = Typeface.createFromAsset(this.getAssets(),
                "fonts/DINCond-Bold.otf");
        this.speedValue.setTypeface(this.typeface);
        this.timeText.setTypeface(this.typeface);
        this.mileageText.setTypeface(this.typeface);
        this.calorieText.setTypeface(this.typeface);
        this.strokeText.setTypeface(this.typeface);
        this.heartRateText.setTypeface(this.typeface);
        this.speedText.setTypeface(this.typeface);
        this.resistanceText.setTypeface(this.typeface);
        setTimeText("00:00");
        setCalorieText("0");
        setStrokeText("0");
        setMileageText("0.00");
        // The dash shows in speedText, which displays the heart-band value, until the band sends
        // data.
        setSpeedText("-");
        setHeartRateText("0");
        setResistanceText("0");

        adjustPanel = findViewById(R.id.adjustPanel);
        levelIcon = findViewById(R.id.levelIcon);
        adjustIcon = findViewById(R.id.adjustIcon);
        hintText = findViewById(R.id.hint_show);
        // The casts require these drawables to be animation lists; any other drawable type throws
        // ClassCastException.
        upAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.draw_level_up);
        downAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.draw_level_down);

        upDialogAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.draw_guidance_up);
        downDialogAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.draw_guidance_down);
    }

    /**
     * Lists the same four action strings that bicycleReceiver compares against. Adding an action
     * requires changing both places.
     */
    private IntentFilter createBicycleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction(
                "com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction(
                "com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void startTimer() {
        this.timer = new Timer();
        this.elapsedTask = new ElapsedTimerTask();
        // java.util.Timer.schedule with a period uses fixed-delay timing. The first run happens at
        // once, and each later run follows about 1000 ms after the previous one.
        this.timer.schedule(this.elapsedTask, 0, 1000);
    }

    /**
     * Runs on the Timer's background thread and moves all work to the UI thread, because it reads
     * shared fields and updates views.
     */
    private class ElapsedTimerTask extends TimerTask {
        @Override
        public void run() {
            BoatBoxProActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The countdown advances only while the dialog is open and running. Its views
                    // are non-null then, because openWorkoutDialog creates the dialog before it
                    // sets dialogShowing.
                    if (dialogShowing) {
                        if (countdownRunning) {
                            countdownSeconds--;
                            // For example, 599 seconds splits into minute 9 and second 59;
                            // twoDigits pads the seconds, so 5 becomes "05".
                            countdownText.setText(AppUtils.padTwoDigits(countdownSeconds / 60) + ":" + twoDigits(countdownSeconds % 60));
                            // Shows the remaining share out of 100, so 300 of 600 seconds left
                            // gives 50.
                            dialogProgress.setProgress(countdownSeconds * 100 / countdownTotal);
                            // At zero the countdown resets to 600, sends the stop command, and
                            // sets stopRequested until the device echoes it back.
                            if (countdownSeconds == 0) {
                                countdownSeconds = countdownTotal;
                                countdownRunning = false;
                                countdownText.setText("0");
                                dialogProgress.setProgress(0);
                                sendCommand("15 51 00 55");
                                stopRequested = true;
                                startText.setVisibility(View.VISIBLE);
                                endText.setVisibility(View.VISIBLE);
                                pauseText.setVisibility(View.GONE);
                                guidanceText.setVisibility(View.GONE);
                                guidancePanel.setVisibility(View.GONE);
                                guidanceIcon.setVisibility(View.GONE);
                            }
                        }

                    }

                    DebugLogger.log(dialogShowing + "    oooooopppp2  " + countdownRunning + "      " + countdownSeconds + "   " + levelUpRequested + "   " + stopRequested);
                    // The clock counts only in workout mode, with the settings panel closed and
                    // the last speed not "0.0", so it measures time spent moving.
                    if (UserSession.getInstance().isInWorkoutMode()) {
                        if (!panelOpen) {
                            if (!speedString.equals("0.0")) {
                                BoatBoxProActivity.this.elapsedSeconds++;
                                // For example, 75 seconds shows minute 1 and "15" seconds.
                                timeText.setText(AppUtils.padTwoDigits(BoatBoxProActivity.this.elapsedSeconds / 60) + ":" + twoDigits(elapsedSeconds % 60));
                            }

                        }

                    }

                }
            });
        }
    }

    /**
     * True from openWorkoutDialog until the dialog's confirm button. The receiver and timer read
     * the dialog views only while this is true.
     */
    boolean dialogShowing = false;

    /**
     * Handles one machine frame in workout mode. It first clears any pending flags the frame
     * acknowledges, then checks the frame and updates the metrics, resistance indicator and
     * external display.
     */
    private void handleBicycleData(Intent intent) {
        final String bicycleDataString = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        DebugLogger.log("FFFFFFFFFFFFFFFFFFF   " + bicycleDataString);
        String[] split = bicycleDataString.split(" ");

        // Each pending flag is cleared only by a frame that starts with the same bytes that were
        // sent for it.
        if (countdownRunning) {
            if (bicycleDataString.startsWith("15 50 01 55")) {
                countdownRunning = false;
            }
        }
        if (levelUpRequested) {
            if (bicycleDataString.startsWith("15 51 01 55")) {
                levelUpRequested = false;
            }
        }
        if (stopRequested) {
            if (bicycleDataString.startsWith("15 51 00 55")) {
                stopRequested = false;
            }
        }
        // Until a frame containing the start command arrives, every incoming frame triggers
        // another send. Each send sets awaitingStartAck again, so resending goes on frame by frame
        // until the echo appears.
        if (awaitingStartAck) {
            if (bicycleDataString.contains("AA 05 01 01 01 55")) {
                awaitingStartAck = false;
            } else {
                sendCommand("AA 05 01 01 01 55");
            }
        }


        // Shorter frames can still carry acknowledgements, which is why the flag checks come
        // before this length test.
        if (split.length < 20) {
            return;
        }

        // Uses the same frame marker and checksum as bicycleReceiver, so a frame that fails here
        // updates nothing.
        int sumendOne = Integer.parseInt(HexUtil.toDecimalString(split[15], 16));
        int sumendTwo = Integer.parseInt(HexUtil.toDecimalString(split[16], 16));
        if (sumendOne == 18 && sumendTwo == 2) {
            int roteSum = (Integer.valueOf(HexUtil.toDecimalString(split[2], 16)) + Integer.valueOf(HexUtil.toDecimalString(split[4], 16)) + Integer.valueOf(HexUtil.toDecimalString(split[7], 16))) % 5 + (Integer.valueOf(HexUtil.toDecimalString(split[5], 16)) + Integer.valueOf(HexUtil.toDecimalString(split[17], 16))) % 3 + (Integer.valueOf(HexUtil.toDecimalString(split[3], 16)) + 99) % 17;
            int totalSum = Integer
                    .parseInt(HexUtil.toDecimalString(split[18], 16));
            if (roteSum == totalSum) {

                // Tokens 2 and 3 are joined before the radix-16 conversion, so token 2 supplies
                // the high digits; for example, "01" and "10" give 272 strokes.
                strokeCount = Long.parseLong(
                        HexUtil.toDecimalString(split[2] + split[3], 16));
                String heartRate = Integer
                        .parseInt(HexUtil.toDecimalString(split[4], 16)) + "";
                int res = Integer
                        .parseInt(HexUtil.toDecimalString(split[5], 16));

                // Token 6 is the whole part and token 7 the tenths, so 12 and 5 give "12.5".
                speedString = speedFormat.format(Long.parseLong(
                        HexUtil.toDecimalString(split[6], 16))
                        + Double.parseDouble(
                        HexUtil.toDecimalString(split[7], 16)) / 10.0);

                // The whole speed is scaled by 10/3 for the ring, so a speed of 12 gives 40.
                progressBar.setProgress((int) (Long.parseLong(HexUtil.toDecimalString(split[6], 16)) * 10 / 3f));
                // Tokens 8 and 9 are joined as the whole part, and token 10 is added as tenths.
                calories = AppUtils.calorieFormat.format(Long.parseLong(
                        HexUtil.toDecimalString(
                                (split[8] + split[9]), 16))
                        + Double.parseDouble(
                        HexUtil.toDecimalString(split[10],
                                16)) / 10.0);
                // Tokens 11 and 12 are joined and divided by 1000, so a joined value of 1500 gives
                // 1.5 before formatting.
                mileage = AppUtils.mileageFormat.format(Double.parseDouble(
                        HexUtil.toDecimalString(split[11] + split[12], 16)) / 1000.0);

                DebugLogger.log(resistanceLevel + "   目标阻力：" + Integer.parseInt(HexUtil
                        .toDecimalString(split[5], 16)) + "   实时阻力：" + Integer.parseInt(HexUtil
                        .toDecimalString(split[13], 16)));
                currentResistance = Integer.parseInt(HexUtil
                        .toDecimalString(split[13], 16));

                // A pending adoption accepts only device levels from 1 to 10, and the flag is
                // cleared even when the level falls outside that range.
                if (settingResistance) {
                    if (res <= 10 && res > 0) {
                        DebugLogger.log("阻力设置中  446  " + settingResistance + "   " + resistanceLevel);
                        setResistanceText(res + "");
                        resistanceLevel = res;
                    }
                    settingResistance = false;
                }
                // A frame whose field 5 is 0 stops here, so its speed, strokes and other values
                // are not shown.
                if (res == 0) {
                    return;
                }
                // The indicator hides only when the target, the frame's field 5 and the measured
                // level all agree. Otherwise it stays visible with an icon for the measured level.
                if (currentResistance == resistanceLevel && res == currentResistance) {
                    if (downAnimation != null) {
                        if (downAnimation.isRunning()) {
                            downAnimation.stop();
                        }
                    }
                    if (upAnimation != null) {
                        if (upAnimation.isRunning()) {
                            upAnimation.stop();
                        }
                    }
                    adjustPanel.setVisibility(View.GONE);
                } else {
                    adjustPanel.setVisibility(View.VISIBLE);
                    // Levels 2 to 5 have their own icons, and every other measured value falls
                    // through to the level 1 icon.
                    if (currentResistance == 5) {
                        levelIcon.setImageDrawable(getDrawable(R.drawable.icon_level_5));
                    } else if (currentResistance == 4) {
                        levelIcon.setImageDrawable(getDrawable(R.drawable.icon_level_4));
                    } else if (currentResistance == 3) {
                        levelIcon.setImageDrawable(getDrawable(R.drawable.icon_level_3));
                    } else if (currentResistance == 2) {
                        levelIcon.setImageDrawable(getDrawable(R.drawable.icon_level_2));
                    } else {
                        levelIcon.setImageDrawable(getDrawable(R.drawable.icon_level_1));
                    }
                }
                speedValue.setText(speedString + "");
                setHeartRateText(heartRate + "");
                setCalorieText(calories + "");
                setStrokeText(strokeCount + "");
                setMileageText(mileage + "");
                // Builds a multi-line summary for DisplayManager. It includes both the frame's
                // heart value and the band's heartRateString, and it copies the clock straight
                // from timeText.
                DisplayManager.getInstance().show(
                        BoatBoxProActivity.this.getString(R.string.hint_speed)
                                + speedString + "\n"
                                + BoatBoxProActivity.this.getString(R.string.cast_cadence)
                                + heartRate + "\n"
                                + BoatBoxProActivity.this.getString(R.string.hint_bandheart)
                                + heartRateString
                                + "\n"
                                + BoatBoxProActivity.this.getString(R.string.hint_mileage)
                                + mileage  + "\n"
                                + BoatBoxProActivity.this.getString(R.string.hint_time)
                                + timeText.getText().toString());

            }
        }

    }

    /**
     * Turns text such as "AA 05 01 01 01 55" into bytes and writes them to bicycleWriteChar.
     * Nothing is written unless the machine is connected and the write characteristic has been
     * discovered.
     */
    public void sendCommand(String command) {
        DebugLogger.log("XXFFF    " + command);
        if (bicycleConnected) {
            if (bicycleWriteChar != null) {
                // Returns before the ack check, so an empty command never sets awaitingStartAck.
                if (command.length() == 0) {
                    return;
                }
                if (rawSendMode) {
                    byte[] value = new byte[command.length()];
                    byte[] bytes = command.getBytes();
                    bicycleService.writeCharacteristic(
                            bicycleWriteChar, bytes);
                } else {
                    // Each byte takes two hex digits plus a separator, so the length is divided by
                    // 3 and rounded up. A 17-character command gives 5 with remainder 2, so 6
                    // bytes.
                    int count = command.length() / 3;
                    if (command.length() % 3 != 0) {
                        ++count;
                    }

                    byte[] value = new byte[count];
                    int offset = 0;
                    int index = 0;
                    // Reads two characters at every third offset, clamping the last slice to the
                    // string's end, so a lone trailing digit still becomes one byte.
                    while (offset < command.length()) {
                        int end = offset + 2;
                        if (end > command.length())
                            end = command.length();

                        String part = command.substring(offset, end);
                        // A single non-hex pair stops the whole command, so no partial write is
                        // made.
                        if (isHexString(part) == false) {
                            return;
                        }

                        if (index < count) {
                            value[index] = (byte) Integer.parseInt(part, 16);
                        } else {
                            break;
                        }
                        offset += 3;
                        ++index;
                    }
                    if (bicycleWriteChar != null) {
                        if (bicycleService != null) {
                            bicycleService.writeCharacteristic(bicycleWriteChar, value);
                        }
                    }
                }
            }
            // The ack flag depends only on being connected; it is set even when the write
            // characteristic is missing and nothing was written.
            if (command.contains(startCommand)) {
                awaitingStartAck = true;
            }
        }
    }

    /**
     * Walks every discovered service and characteristic, keeping the per-service characteristic
     * lists and picking the notify and write characteristics by UUID. The name and UUID maps built
     * along the way stay local to this method.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void discoverBicycleServices(List<BluetoothGattService> services) {
        if (services == null)
            return;


        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<Map<String, String>> gattServiceData = new ArrayList<Map<String, String>>();
        ArrayList<ArrayList<Map<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<Map<String, String>>>();
        this.bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService service : services) {

            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = service.getUuid().toString();
            // GattUuids.nameOf takes a fallback label; it is used here for characteristics not
            // found in its table.
            currentServiceData.put(nameKey, GattUuids.nameOf(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<Map<String, String>> gattCharacteristicGroupData = new ArrayList<Map<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, GattUuids.nameOf(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();
                // A characteristic is picked by either of two notify UUIDs. Notifications are
                // enabled on each match, and the last match stays in bicycleNotifyChar.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuids.notifyUuid) == 0
                            || gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuids.altNotifyUuid) == 0) {
                        this.bicycleNotifyChar = gattCharacteristic;
                        bicycleService.enableNotification(gattCharacteristic, true);
                    }
                }
                // Picked by either of two write UUIDs. If more than one matches, the last one in
                // discovery order becomes the command target.
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuids.writeUuid) == 0
                            || gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuids.altWriteUuid) == 0) {
                        this.bicycleWriteChar = gattCharacteristic;
                    }
                }
            }
            bicycleCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Same walk as discoverBicycleServices, using GattUuidUtils and a single notify and a single
     * write UUID for the heart band.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void discoverHeartServices(List<BluetoothGattService> services) {
        if (services == null)
            return;

        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<Map<String, String>> gattServiceData = new ArrayList<Map<String, String>>();
        ArrayList<ArrayList<Map<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<Map<String, String>>>();
        this.heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService service : services) {

            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = service.getUuid().toString();
            currentServiceData.put(nameKey, GattUuidUtils.nameOf(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<Map<String, String>> gattCharacteristicGroupData = new ArrayList<Map<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, GattUuidUtils.nameOf(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.notifyUuid) == 0
                            ) {
                        this.heartNotifyChar = gattCharacteristic;
                        // heartService is the static reference; if it is null here, the exception
                        // is caught by the receiver's try block.
                        heartService.enableNotification(gattCharacteristic, true);
                    }
                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid().toString()
                            .compareToIgnoreCase(GattUuidUtils.writeUuid) == 0
                            ) {
                        this.heartWriteChar = gattCharacteristic;
                    }
                }
            }
            heartCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }

    /**
     * Uses the same handler and 200 ms period as bicycleKeepAlive, so both loops end together in
     * onDestroy.
     */
    Runnable heartKeepAlive = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Set by sendCommand whenever the start command goes out, and cleared only when
     * handleBicycleData sees the start command echoed back.
     */
    boolean awaitingStartAck = false;

    /**
     * Ends the current session. It turns off workout mode, sends the stop command, hides the
     * resistance indicator, decides whether to upload or warn, then clears the external display
     * and resets the screen.
     */
    private void finishWorkout() {
        // Turning off workout mode first makes the receiver stop sending frames to
        // handleBicycleData while the record is being built.
        UserSession.getInstance().setWorkoutMode(false);
        sendCommand("15 51 00 55");
        if (downAnimation != null) {
            if (downAnimation.isRunning()) {
                downAnimation.stop();
            }
        }
        if (upAnimation != null) {
            if (upAnimation.isRunning()) {
                upAnimation.stop();
            }
        }
        adjustPanel.setVisibility(View.GONE);

        DebugLogger.log("里程： " + mileage + "  浆数：" + strokeCount + "  时间：" + elapsedSeconds + "  开始时间：" + TimeUtils.formatTime(startTime));
        // Returns the buttons to their pre-workout state: the workout entry button is shown, and
        // the mode button and settings panel are hidden.
        this.modeButton.setVisibility(View.GONE);
        this.settingsPanel.setVisibility(View.GONE);
        this.backButton.setVisibility(View.VISIBLE);

        // Uploads only when mileage is above 0.1 and more than 5 seconds were counted. Average
        // pace is mileage times 3600 divided by seconds, so 1.2 over 600 seconds gives 7.2.
        if (Double.parseDouble(mileage) > 0.1 && elapsedSeconds > 5) {
            String avgPace = AppUtils.paceFormat.format((Double.valueOf(mileage) * 60 * 60) / elapsedSeconds);
            // A pace above 50 shows a toast and uploads nothing.
            if (((Double.valueOf(mileage) * 60 * 60) / elapsedSeconds) > 50) {
                AppUtils.showToast(getResources().getString(R.string._uploaded_rowing_data));
            } else {
                // Stroke rate is strokes per second times 60, cut to an int, so 180 strokes in 600
                // seconds gives 18.
                RecordUploader.upload(new BicycleUploadBean("00", mileage, calories, strokeCount + "", elapsedSeconds + "", TimeUtils.formatTime(startTime), TimeUtils.formatTime(TimeUtils.now()), "4", avgPace, "", ((int) ((1.0f * strokeCount / elapsedSeconds) * 60) + "")));

            }
        } else if (Double.parseDouble(mileage) > 0.0 && Double.parseDouble(mileage) < 0.1 && elapsedSeconds > 0 && elapsedSeconds < 5) {
            // This toast needs mileage strictly between 0 and 0.1 and 1 to 4 counted seconds.
            // Other mixes, such as 0.5 in 3 seconds, show nothing and upload nothing.
            AppUtils.showToast(getResources().getString(R.string._uploaded_rowing_time));
        }

        clearDeviceInfo();
        resetDisplay();

    }

    /**
     * Acts only when UserSession reports device info; it resets DisplayManager and then shows
     * empty text on it.
     */
    private void clearDeviceInfo() {
        if (UserSession.getInstance().hasDeviceInfo()) {
            DisplayManager.getInstance().reset();
            DisplayManager.getInstance().show("");
        }
    }

    /**
     * Resets the counters and texts to their starting placeholders. Sending the start command here
     * also sets awaitingStartAck when connected, and UserSession's workout mode is left unchanged.
     */
    private void resetDisplay() {
        sendCommand(startCommand);
        this.elapsedSeconds = 0;
        this.strokeCount = 0;
        this.workoutActive = false;

        this.speedValue.setText("0.0");
        progressBar.setProgress(0);
        setTimeText("00:00");
        setCalorieText("0");
        setStrokeText("0");
        setMileageText("0.00");
        setHeartRateText("0");
        setSpeedText("-");
        mileage = "0.00";

    }

    /**
     * Shows the connected label and icon. It is called for every data frame, so it runs far more
     * often than the connect broadcast arrives.
     */
    private void showConnectedStatus() {
        this.connectionText.setText(
                getResources().getString(R.string.bluetooth_connected));
        this.connectionText.setTextColor(0xff91929f);
        Drawable drawable = getResources().getDrawable(
                R.drawable.ic_bluetooth_connected);
        drawable.setBounds(drawable.getMinimumWidth(),
                drawable.getMinimumHeight(), 0, 0);
        this.connectionText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    private void showDisconnectedStatus() {
        this.connectionText.setText(
                getResources().getString(R.string.bluetooth_disconnected));
        this.connectionText.setTextColor(0xfff64f4e);
        Drawable drawable = getResources().getDrawable(
                R.drawable.ic_bluetooth_disconnected);
        drawable.setBounds(drawable.getMinimumWidth(),
                drawable.getMinimumHeight(), 0, 0);


        this.connectionText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Its four actions must match the strings heartReceiver compares.
     */
    private IntentFilter createHeartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction(
                "com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Accepts only ASCII hex digits in either case. An empty string returns true, because the loop
     * never runs.
     */
    public boolean isHexString(String s) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                    || (c >= 'A' && c <= 'F')) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Same steps as bicycleConnection for the heart band: initialize, then connect only if
     * heartAddress is known.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            heartService = ((HeartBluetoothService.HeartBinder) service)
                    .getService();
            heartService.initialize();
            String addr = heartAddress;
            if (addr != null) {
                heartService.connect(addr);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            heartService = null;
        }
    };

    /**
     * Called when a user action needs the machine but it is not connected. If bicycleService is
     * null, the exception is printed and the toast shown by the caller is the only feedback.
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

    public void reconnectHeart() {
        try {
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the stored address, checks for BLE support, turns the adapter on, then binds the
     * service, starts the RSSI loop and registers the receiver. bindService delivers
     * onServiceConnected later on the main thread, so the receiver is registered before connect
     * runs.
     */
    private void connectBicycle() {
        this.bicycleAddress = UserSession.getInstance().getBoatAddress();
        DebugLogger.log("=====   " + this.bicycleAddress);
        try {

            // Without BLE support the method returns before binding or registering, so
            // releaseBicycle later fails at unregisterReceiver and skips the unbind.
            if (getPackageManager().hasSystemFeature(
                    "android.hardware.bluetooth_le") == false) {
                Toast.makeText(BoatBoxProActivity.this, R.string.hint_noble,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(
                    Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }

            Intent gattServiceIntent = new Intent(this,
                    BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection, Context.BIND_AUTO_CREATE);
            this.handler.postDelayed(bicycleKeepAlive, 200);
            this.registerAppReceiver(bicycleReceiver, this.createBicycleIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike connectBicycle, this has no feature check or try block; it always binds, schedules
     * the loop and registers the receiver.
     */
    private void connectHeart() {

        this.heartAddress = UserSession.getInstance().getHeartAddress();
        Intent gattServiceIntent = new Intent(this,
                HeartBluetoothService.class);
        bindService(gattServiceIntent, heartConnection, Context.BIND_AUTO_CREATE);
        this.handler.postDelayed(heartKeepAlive, 200);
        this.registerAppReceiver(heartReceiver, this.createHeartIntentFilter());

    }

    /**
     * Android 13 added the exported flag to context-registered receivers. RECEIVER_NOT_EXPORTED
     * limits these receivers to broadcasts sent from within the app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Disconnects, unregisters and unbinds, in that order. An exception at any step skips the
     * steps after it, including clearing the static reference and the address.
     */
    public void releaseBicycle() {
        try {
            this.disconnectBicycle();
            this.unregisterReceiver(bicycleReceiver);
            this.unbindService(bicycleConnection);
            bicycleService = null;
            bicycleAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseHeart() {
        try {
            this.disconnectHeart();
            this.unregisterReceiver(heartReceiver);
            this.unbindService(heartConnection);
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the GATT link; the service stays bound until releaseBicycle.
     */
    public void disconnectBicycle() {
        try {
            if (bicycleService != null) {
                bicycleService.disconnect();
            }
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

    /**
     * The back key is always consumed. An active workout asks before finishing; otherwise the
     * activity finishes at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            DebugLogger.log(workoutActive + "XXXXXXXXXXXXXXXXXX");
            if (workoutActive) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On return to the screen, an ongoing workout re-registers with DisplayManager and shows zeros
     * if it is ready. Otherwise the external display is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserSession.getInstance().isInWorkoutMode()) {
            if (DisplayManager.getInstance().ready) {
                showIdleInfo();
            }
        } else {
            clearDeviceInfo();
        }

    }

    /**
     * The confirm action finishes the workout, clears the display and finishes the activity, in
     * that order, so the stop command is sent while still bound.
     */
    public void showExitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, "", this.getString(R.string.hint_exit_workout),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BoatBoxProActivity.this.finishWorkout();
                        clearDeviceInfo();
                        BoatBoxProActivity.this.finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Sets the private field "mShowing" on the dialog's superclass to true
                            // by reflection. If the field does not exist, the exception is printed
                            // and the cancel does nothing else.
                            Field field = dialog.getClass()
                                    .getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Registers this activity with DisplayManager and shows a zeroed summary in the same line
     * order as handleBicycleData, but only when UserSession reports device info.
     */
    private void showIdleInfo() {
        if (UserSession.getInstance().hasDeviceInfo()) {
            DisplayManager.getInstance().register(this);
            DisplayManager.getInstance().show(
                    this.getString(R.string.hint_speed) + "0.0" + "\n"
                            +
                            this.getString(R.string.hint_heartrate) + "0" + "\n"
                            +
                            this.getString(R.string.hint_bandheart) + "0" + "\n"
                            +
                            this.getString(R.string.hint_mileage) + "0.0" + "\n"
                            +
                            this.getString(R.string.hint_time) + "00:00");
        }
    }

    /**
     * Tracks the heart band's link and data. Its readings go only to heartRateString and the
     * speedText view, never into the workout record.
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                BoatBoxProActivity.this.heartConnected = true;
                DebugLogger.log("心率连接上了 " + heartConnected);

            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(
                    action)) {
                DebugLogger.log("心率=====" +
                        "了 " + heartConnected);
                BoatBoxProActivity.this.heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(
                    action)) {
                try {
                    BoatBoxProActivity.this
                            .discoverHeartServices(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(
                    action)) {
                BoatBoxProActivity.this.heartConnected = true;
                // getStringExtra returns null when the extra is missing, and calling trim on null
                // then throws inside onReceive.
                final String hearteatData = intent
                        .getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
                heartRateString = hearteatData;
                // speedText, despite its name, is the view that shows the band's value.
                setSpeedText(hearteatData);

            }
        }
    };
    /**
     * Rebuilt on each heart discovery, like bicycleCharacteristics.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public boolean heartConnected = false;
    /**
     * The measured resistance from field 13 of the last checked frame.
     */
    int currentResistance = 0;

    /**
     * Writes into speedText, which shows the heart-band reading, not the machine speed; machine
     * speed goes to speedValue.
     */
    public void setSpeedText(String msg) {
        this.speedText.setText(msg);
    }

    public void setMileageText(String msg) {
        this.mileageText.setText(msg);
    }

    public void setCalorieText(String msg) {
        this.calorieText.setText(msg);
    }

    public void setHeartRateText(String msg) {
        this.heartRateText.setText(msg);
    }

    /**
     * Every resistance display goes through here, so each change is also logged.
     */
    public void setResistanceText(String msg) {
        DebugLogger.log("   vvvvvvvvvvvvv215====================  resistance:  " + msg);
        this.resistanceText.setText(msg);
    }

    public void setStrokeText(String msg) {
        this.strokeText.setText(msg);
    }

    public void setTimeText(String msg) {
        this.timeText.setText(msg);
    }

    /**
     * Creates the dialog once and reuses it later. Each opening resets the elapsed seconds and the
     * countdown, and sets dialogShowing, which lets the timer and receiver touch the dialog views.
     */
    public void openWorkoutDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (workoutDialog == null) {
                    workoutDialog = new WorkoutDialog(BoatBoxProActivity.this, R.style.Dialog);
                }
                dialogShowing = true;
                elapsedSeconds = 0;
                countdownSeconds = 600;
                workoutDialog.show();
            }
        });
    }

    public LinearLayout guidancePanel;
    WorkoutDialog workoutDialog;

    /**
     * Its constructor assigns views from its own layout into the outer activity's fields. Those
     * fields stay null until the first openWorkoutDialog, which is why callers check dialogShowing
     * before using them.
     */
    public class WorkoutDialog extends Dialog {
        public WorkoutDialog(Context context, int themeResId) {
            super(context, themeResId);
            setContentView(R.layout.dialog_connect_view);

            countdownText = findViewById(R.id.countdowntext);
            startText = findViewById(R.id.startWorkBtn);
            pauseText = findViewById(R.id.pauseWorkBtn);
            endText = findViewById(R.id.stopLoseWorkBtn);
            statusText = findViewById(R.id.openconnecttitle);
            confirmButton = findViewById(R.id.constButton);
            guidancePanel = findViewById(R.id.guidancePanel);
            guidanceText = findViewById(R.id.connectname);
            guidanceIcon = findViewById(R.id.guidanceIcon);
            dialogProgress = findViewById(R.id.progressBar);

            // Widens the dialog to the screen width while keeping its height to its content.
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the dialog stops the device and clears every pending flag. Setting
                    // settingResistance makes the next checked frame reset the on-screen target
                    // level.
                    settingResistance = true;
                    sendCommand("15 51 00 55");
                    stopRequested = false;
                    countdownRunning = false;
                    levelUpRequested = false;

                    dialogShowing = false;
                    elapsedSeconds = 0;
                    hideGuidance();
                    startText.setVisibility(View.VISIBLE);
                    pauseText.setVisibility(View.GONE);
                    endText.setVisibility(View.VISIBLE);
                    adjustPanel.setVisibility(View.GONE);
                    countdownText.setText("0");
                    dialogProgress.setProgress(0);
                    dismiss();
                }
            });
            setCancelable(false);//点击外部不可dismiss
            // Together with setCancelable(false), this leaves the confirm button as the only way
            // to close the dialog.
            setCanceledOnTouchOutside(false);

            startText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting the countdown sends its command, lets the timer count down, and
                    // swaps in the up guidance animation. In workout mode, an echo of the same
                    // bytes clears countdownRunning in handleBicycleData.
                    sendCommand("15 50 01 55");
                    countdownRunning = true;
                    statusText.setText(getResources().getString(R.string.textView1));
                    guidanceIcon.setVisibility(View.VISIBLE);
                    guidanceIcon.setImageDrawable(upDialogAnimation);
                    if (downDialogAnimation != null) {
                        if (downDialogAnimation.isRunning()) {
                            downDialogAnimation.stop();
                        }
                    }
                    if (upDialogAnimation == null || !upDialogAnimation.isRunning()) {
                        upDialogAnimation.start();
                    }
                    guidanceText.setVisibility(View.VISIBLE);
                    guidancePanel.setVisibility(View.VISIBLE);
                    startText.setVisibility(View.GONE);
                    endText.setVisibility(View.GONE);
                    pauseText.setVisibility(View.VISIBLE);
                }
            });
            endText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets levelUpRequested, so bicycleReceiver reads field 5 as a percentage and
                    // resets the dialog once it reads 100.
                    sendCommand("15 51 01 55");
                    levelUpRequested = true;
                    statusText.setText(getResources().getString(R.string.textView));
                    guidanceIcon.setVisibility(View.VISIBLE);
                    guidanceIcon.setImageDrawable(downDialogAnimation);
                    if (upDialogAnimation != null) {
                        if (upDialogAnimation.isRunning()) {
                            upDialogAnimation.stop();
                        }
                    }
                    if (downDialogAnimation == null || !downDialogAnimation.isRunning()) {
                        downDialogAnimation.start();
                    }
                    guidanceText.setVisibility(View.VISIBLE);
                    guidancePanel.setVisibility(View.VISIBLE);
                    startText.setVisibility(View.GONE);
                    endText.setVisibility(View.GONE);
                    pauseText.setVisibility(View.VISIBLE);

                }
            });
            pauseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pausing sends the stop command and returns the dialog to idle with a full
                    // 600-second countdown.
                    sendCommand("15 51 00 55");
                    hideGuidance();
                    startText.setVisibility(View.VISIBLE);
                    pauseText.setVisibility(View.GONE);
                    endText.setVisibility(View.VISIBLE);
                    countdownText.setText("0");
                    dialogProgress.setProgress(0);
                    countdownSeconds = 600;
                    levelUpRequested = false;
                    countdownRunning = false;
                }
            });
        }

        ImageView confirmButton;
    }

    /**
     * Stops both guidance animations and hides the guidance views. It needs the dialog to have
     * been created, since those views are null before then.
     */
    private void hideGuidance() {
        if (downDialogAnimation != null) {
            if (downDialogAnimation.isRunning()) {
                downDialogAnimation.stop();
            }
        }
        if (upDialogAnimation != null) {
            if (upDialogAnimation.isRunning()) {
                upDialogAnimation.stop();
            }
        }

        guidanceText.setVisibility(View.GONE);
        guidancePanel.setVisibility(View.GONE);
        guidanceIcon.setVisibility(View.GONE);
    }

    public ImageView guidanceIcon;
    public TextView guidanceText, statusText;
    public TextView countdownText;
    public CircleProgressBar dialogProgress;
    public TextView startText, pauseText, endText;

    /**
     * Pads single digits with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    public String twoDigits(int number) {
        return number < 10 ? "0" + number : number + "";
    }

    /**
     * Handles all main-screen buttons. Workout start and stop depend on bicycleConnected and on
     * UserSession's workout mode, and ClickGuard limits repeated taps on the start and stop
     * buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This button only ends an active workout; it never starts one.
            case R.id.btnStart:
                panelOpen = false;
                if (!ClickGuard.isFastClick()) {
                    if (workoutActive) {
                        BoatBoxProActivity.this.finishWorkout();
                    }
                } else {
                    AppUtils.showToast(getResources().getString(R.string.not_click_often));
                }
                break;
            // Closing the settings panel clears panelOpen, so frames and the clock resume.
            case R.id.btnStop:
                panelOpen = false;
                settingsPanel.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                modeButton.setVisibility(View.VISIBLE);
                break;
            // While the panel is open, handleBicycleData and the clock both pause, and speed is
            // shown as zero.
            case R.id.btnMode:
                panelOpen = true;
                settingsPanel.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                modeButton.setVisibility(View.GONE);
                speedValue.setText("0.0");
                progressBar.setProgress(0);
                break;
            // Toggles the workout. In workout mode it finishes the session. Otherwise it starts
            // one only when the machine is connected, and if not, it tries a reconnect and shows a
            // toast.
            case R.id.btnModeToWorkout:
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.not_click_often));
                } else {
                    if (UserSession.getInstance().isInWorkoutMode()) {
                        finishWorkout();
                        clearDeviceInfo();
                    } else {
                        if (bicycleConnected) {
                            modeButton.setVisibility(View.VISIBLE);
                            settingsPanel.setVisibility(View.GONE);
                            backButton.setVisibility(View.GONE);


                            // These are set before the start command is sent, so frames that
                            // arrive afterwards already pass the workout-mode check.
                            workoutActive = true;
                            elapsedSeconds = 0;
                            startTime = TimeUtils.now();
                            UserSession.getInstance().setWorkoutMode(true);
                            sendCommand("AA 05 01 01 01 55");
                            showIdleInfo();
                        } else {
                            reconnectBicycle();
                            AppUtils.showToast(getResources().getString(R.string.hint_ble_reconnecting));
                        }

                    }

                }
                break;
            // Opens WorkoutDialog. During an active workout, confirming first finishes the
            // workout, and the dialog then opens only if the machine is still connected.
            case R.id.btnModeWorkout1:
                if (workoutActive) {
                    ConfirmDialog dialog = new ConfirmDialog(this, "", this.getString(R.string.hint_exit_workout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finishWorkout();
                            clearDeviceInfo();
                            if (BoatBoxProActivity.this.bicycleConnected) {
                                BoatBoxProActivity.this.openWorkoutDialog();
                            } else {
                                BoatBoxProActivity.this.reconnectBicycle();
                                AppUtils.showToast(BoatBoxProActivity.this.getResources()
                                        .getString(R.string.hint_ble_reconnecting));
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            try {
                                Field field = dialog.getClass()
                                        .getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                } else if (BoatBoxProActivity.this.bicycleConnected) {
                    BoatBoxProActivity.this.openWorkoutDialog();
                } else {
                    BoatBoxProActivity.this.reconnectBicycle();
                    AppUtils.showToast(BoatBoxProActivity.this.getResources()
                            .getString(R.string.hint_ble_reconnecting));
                }
                break;
            // With no stored heart address, the workout ends and the app moves to MallActivity;
            // otherwise the band is reconnected.
            case R.id.speedtext:
                if (UserSession.getInstance().getHeartAddress().equals("")) {
                    finishWorkout();
                    clearDeviceInfo();
                    startActivity(new Intent(this, MallActivity.class));
                    finish();
                } else {
                    reconnectHeart();
                }
                break;
            // The indicator compares the new target with the measured level. For example, with a
            // target of 3 and a measured 3, the new target 2 is lower and the down animation
            // plays. If the two are equal, the previous animation is left in place.
            case R.id.tvdecrease:
                if (bicycleConnected) {
                    if (UserSession.getInstance().isInWorkoutMode()) {
                        adjustPanel.setVisibility(View.VISIBLE);
                        if ((resistanceLevel - 1) > currentResistance) {
                            adjustIcon.setImageDrawable(upAnimation);
                            if (downAnimation != null) {
                                if (downAnimation.isRunning()) {
                                    downAnimation.stop();
                                }
                            }
                            if (upAnimation == null || !upAnimation.isRunning()) {
                                upAnimation.start();
                            }
                            hintText.setText(getString(R.string.hint_level_pro_up));
                        } else if ((resistanceLevel - 1) < currentResistance) {
                            adjustIcon.setImageDrawable(downAnimation);
                            if (upAnimation != null) {
                                if (upAnimation.isRunning()) {
                                    upAnimation.stop();
                                }
                            }
                            if (downAnimation == null || !downAnimation.isRunning()) {
                                downAnimation.start();
                            }
                            hintText.setText(getString(R.string.hint_level_pro_down));
                        }
                        decreaseResistance();
                    } else {
                        AppUtils.showToast(getResources().getString(R.string.hint_open_adjust));
                    }
                } else {
                    reconnectBicycle();
                    AppUtils.showToast(BoatBoxProActivity.this.getResources()
                            .getString(R.string.hint_ble_reconnecting));
                }
                break;
            case R.id.tvincrease:
                if (bicycleConnected) {
                    if (UserSession.getInstance().isInWorkoutMode()) {
                        adjustPanel.setVisibility(View.VISIBLE);
                        // With a target of 3 and a measured 3, the new target 4 is higher, so the
                        // up animation plays.
                        if ((resistanceLevel + 1) > currentResistance) {
                            adjustIcon.setImageDrawable(upAnimation);
                            if (downAnimation != null) {
                                if (downAnimation.isRunning()) {
                                    downAnimation.stop();
                                }
                            }
                            if (upAnimation == null || !upAnimation.isRunning()) {
                                upAnimation.start();
                            }
                            hintText.setText(getString(R.string.hint_level_pro_up));
                        } else if ((resistanceLevel + 1) < currentResistance) {
                            adjustIcon.setImageDrawable(downAnimation);
                            if (upAnimation != null) {
                                if (upAnimation.isRunning()) {
                                    upAnimation.stop();
                                }
                            }
                            if (downAnimation == null || !downAnimation.isRunning()) {
                                downAnimation.start();
                            }
                            hintText.setText(getString(R.string.hint_level_pro_down));
                        }
                        increaseResistance();
                    } else {
                        AppUtils.showToast(getResources().getString(R.string.hint_open_adjust));
                    }
                } else {
                    reconnectBicycle();
                    AppUtils.showToast(BoatBoxProActivity.this.getResources()
                            .getString(R.string.hint_ble_reconnecting));
                }
                break;
            case R.id.live:
                startActivity(new Intent(this, LiveActivity.class));
                break;
        }
    }

    /**
     * Starts true, so the first checked frame sets the on-screen level. The dialog's confirm
     * button sets it true again.
     */
    boolean settingResistance = true;
    /**
     * True only while the settings panel is open, opened by btnMode and closed by btnStop or
     * btnStart.
     */
    boolean panelOpen = false;

    /**
     * Stops at maxResistance with a toast and no command. Otherwise it raises the level by one and
     * sends it in both placeholders of setResistanceCommand.
     */
    private void increaseResistance() {
        if (resistanceLevel >= maxResistance) {
            AppUtils.showToast(getResources().getString(R.string.hint_level_top));
            setResistanceText(String.valueOf(resistanceLevel));
            return;
        }
        resistanceLevel++;
        setResistanceText(String.valueOf(resistanceLevel));
        sendCommand(String.format(setResistanceCommand, HexFormatter
                .toHex(resistanceLevel), HexFormatter.toHex(resistanceLevel)));
    }

    /**
     * The mirror of increaseResistance, bounded below by minResistance.
     */
    private void decreaseResistance() {
        if (resistanceLevel <= minResistance) {
            AppUtils.showToast(getResources().getString(R.string.hint_level_bottom));
            setResistanceText(String.valueOf(resistanceLevel));
            return;
        }
        resistanceLevel--;
        setResistanceText(String.valueOf(resistanceLevel));
        sendCommand(String.format(setResistanceCommand, HexFormatter
                .toHex(resistanceLevel), HexFormatter.toHex(resistanceLevel)));
    }

    /**
     * Held as doubles and compared against the int resistanceLevel, so the buttons stay within
     * levels 1 to 5.
     */
    double maxResistance = 5;
    double minResistance = 1;
    boolean countdownRunning = false;
    /**
     * These constants carry the same text as the literals that sendCommand and the prefix checks
     * use inline.
     */
    public final String startCountdownCommand = "15 50 01 55";
    public final String levelUpCommand = "15 51 01 55";
    public final String stopCommand = "15 51 00 55";
    /**
     * Each flag is set when its command goes out and cleared by a frame starting with the matching
     * bytes, or by the dialog's pause and confirm buttons.
     */
    boolean levelUpRequested = false;
    boolean stopRequested = false;

}
