/*
 * Drives a workout screen fed by two Bluetooth LE devices: a bicycle-type sensor that sends
 * space-separated hex frames, and a heart-rate sensor. onCreate binds both Bluetooth services and
 * registers their receivers, and each ServiceConnection connects to the address stored in
 * UserSession. The receivers then react to connect, disconnect, service-discovery and data
 * broadcasts. While isRunning is true, bicycle frames are checked and turned into speed, cadence,
 * distance, calories and heart rate, and a one-second Timer advances the clock. Stopping, going
 * back or destroying the activity goes through saveRide, which may upload a record and then resets
 * counters and views.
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
import android.text.Spannable;
import android.text.SpannableString;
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
import com.android.dk.yingerjian.ble.HeartBluetoothService;

import base.BaseActivity;
import dialog.ConfirmDialog;
import display.DisplayManager;
import gatt.GattUuidUtils;
import gatt.GattUuids;
import upload.RecordUploader;
import user.UserSession;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.HexUtil;
import app.util.TimeUtils;
import app.util.TitleBar;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BoatZhanYueActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so the bound service references are shared by every instance of this activity and
     * survive it until a disconnect method or onServiceDisconnected clears them.
     */
    public static BicycleBluetoothService bicycleService = null;
    public static HeartBluetoothService heartService = null;
    /**
     * Set true on the connect broadcast and again on every data frame, and false on disconnect;
     * sendCommand writes nothing while it is false.
     */
    public boolean bicycleConnected = false;
    TextView statusView;
    TextView distanceView;
    public String bicycleAddress;
    public String heartAddress;
    public boolean heartConnected = false;
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    String cadenceValue = "0";
    String heartRateValue = "0";
    String distanceValue = "0.00";
    String speedValue = "0";
    /**
     * Running tick counter read from frame bytes 2 and 3; it is uploaded as-is and also divided by
     * the ride seconds to give a per-minute rate.
     */
    long totalTicks = 0L;
    /**
     * True only between a start tap and saveRide or resetRide; it decides whether frames are
     * parsed or answered with the start command.
     */
    boolean isRunning = false;
    private Button actionButton;
    private TextView speedView, timeView, distanceUnitView, calorieView, cadenceView;
    /**
     * Start-time string taken when the timer starts, later formatted into the uploaded record.
     */
    public String sessionId = null;
    private Timer timer;
    private ElapsedTimerTask elapsedTask;
    private int elapsedSeconds;
    private BluetoothGattCharacteristic heartNotifyCharacteristic;
    private BluetoothGattCharacteristic heartDataCharacteristic;
    /**
     * One inner list per discovered GATT service, holding that service's characteristics; rebuilt
     * on each discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<>();
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Found by UUID during service discovery; while the write characteristic is still null,
     * sendCommand skips the write.
     */
    private BluetoothGattCharacteristic bicycleNotifyCharacteristic, bicycleWriteCharacteristic;
    /**
     * Sent as six bytes by sendCommand; frames that contain this text also clear awaitingAck in
     * handleBicycleData.
     */
    public final String startCommand = "AA 05 01 01 01 55";
    /**
     * False means sendCommand parses the string as space-separated hex pairs; true sends the
     * string's own bytes.
     */
    boolean useTextWrite = false;
    private Typeface typeface;// 字体类型

    /**
     * 正面骑行操作处理业务
     */

    @Override
    public void onClick(View v) {
        // One listener serves the start/stop button, the live button and the heart-rate text view.
        switch (v.getId()) {
            case R.id.action_btn:// 开始运动/结束运动
                // ClickGuard rejects a tap that follows the previous one too quickly, so one
                // double tap cannot start and stop a ride at once.
                if (!ClickGuard.isFastDoubleClick()) {
                    if (isRunning) {// 正在运动中：结束运动
                        // saveRide already calls clearUploadState, so the second call only repeats
                        // the hide when the display is enabled.
                        saveRide();
                        clearUploadState();
                    } else {
                        // A ride starts only when the bicycle link is up; otherwise the tap just
                        // retries the connection to the stored address.
                        if (this.bicycleConnected) {
                            actionButton.setText(getResources().getString(R.string.stop_sport));
                            actionButton.setBackground(getResources().getDrawable(R.drawable.button_round_red));
                            isRunning = true;
                            // The clock restarts from zero for each ride, and the start command is
                            // sent before the timer begins.
                            elapsedSeconds = 0;
                            sendCommand(startCommand);
                            startTimer();
                            showUploadPanel();
                        } else {
                            sendBicycleAddress();
                            AppUtils.showToast(getResources().getString(R.string.bleconnect));
                        }
                        DebugLogger.log("   sssssssss777777777   " + bicycleAddress + "   7777ssssssssss   " + bicycleConnected);
                    }
                } else {
                    AppUtils.showToast(getResources().getString(R.string.doubleclick));
                }
                break;
            case R.id.live_aty_close:// 直播
                Intent intent = new Intent(this, LiveActivity.class);
                startActivity(intent);
                break;
            case R.id.distance_text_view:
                // distanceView shows heart rate (see setHeartRateText). With no stored heart
                // address, tapping it ends the ride and opens the mall screen; otherwise it
                // retries the heart connection.
                if (UserSession.getInstance().getHeartAddress().equals("")) {
                    saveRide();
                    clearUploadState();
                    startActivity(new Intent(this, MallActivity.class));
                    finish();
                } else {
                    sendHeartAddress();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole session, not only while a ride is running.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.sport_layout);
        initViews();
        // Bicycle setup runs first; it can return early when the phone lacks BLE, while
        // connectHeart has no such check.
        connectBicycle();
        connectHeart();
        UserSession.getInstance().refresh();
    }

    @Override
    public void onDestroy() {
        // Pending poll callbacks are dropped before saveRide and the disconnects, so no RSSI read
        // is queued after the services are released.
        super.onDestroy();
        // disconnect or close the device
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        // saveRide runs even when no ride is active; with the clock at 00:00 the seconds are 0, so
        // nothing is uploaded and only the views reset.
        saveRide();
        disconnectBicycle();
        disconnectHeart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // first check if we are recording
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLogger.log(isRunning + "XXXXXXXXXXXXXXXXXX");
            if (isRunning) {
                confirmExit();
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
        // On return to the screen, a running ride re-shows the external panel with zeroed text if
        // DisplayManager is active; an idle screen hides it.
        if (this.isRunning) {
            if (DisplayManager.getInstance().active) {
                showUploadPanel();
            }
        } else {
            clearUploadState();
        }
    }

    /**
     * 车连接服务
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder cast assumes the bound service is BicycleBluetoothService; initialize
            // must run before connect.
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bicycleService.initialize();
            // handle connection
            if (bicycleAddress != null) {
                bicycleService.connect(bicycleAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bicycleService = null;
        }
    };

    // 监听车返回的数据
    /**
     * 车操作广播处理服务
     */
    private BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched by exact string, and these four are the ones bicycleIntentFilter
            // registers.
            final String action = intent.getAction();
            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bicycleConnected = true;
                // The start command is sent at once on connect, but it is only written after
                // discovery has set the write characteristic; awaitingAck is still set, so data
                // frames resend it.
                sendCommand(startCommand);
                statusView.setText(getResources().getString(R.string.correct_state));
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                bicycleConnected = false;
                statusView.setText(getResources().getString(R.string.nofringe_state));
                // A dropped link during a ride saves and resets it, so a reconnect begins with a
                // fresh ride.
                if (isRunning) {
                    saveRide();
                }
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) BoatZhanYueActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                    // After a disconnect the adapter is re-enabled if Bluetooth was switched off;
                    // any failure is only logged.
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // Uses the static service reference; a null service throws inside the try and
                    // is only logged.
                    setupBicycleCharacteristics(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                // Any data frame also marks the link as up, even if the connect broadcast was
                // missed.
                bicycleConnected = true;
                String statusOutput = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
                DebugLogger.log("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCC  " + statusOutput);
                // Idle frames are answered with the start command instead of being parsed, so the
                // device keeps receiving it until a ride begins.
                if (isRunning) {
                    handleBicycleData(intent);
                } else {
                    sendCommand(startCommand);
                }
            }
        }
    };

    /**
     * 车辆连接GATT属性特征
     *
     * @param gattServices gatt_service 服务网络
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setupBicycleCharacteristics(List<BluetoothGattService> gattServices) {
        // A null service list leaves the previous characteristics untouched.
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        List<BluetoothGattCharacteristic> characteristicsList;

        // Replaced rather than appended, so a second discovery does not keep stale
        // characteristics.
        bicycleCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    nameKey, GattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            characteristicsList = gattService.getCharacteristics();

            // add characteristic to list
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : characteristicsList) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, GattUuids.lookup(uuid,
                        unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // The notify UUID is compared without regard to case, and notifications are
                    // enabled right away through the bound service.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_PRIMARY) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_SECONDARY) == 0) {
                        bicycleNotifyCharacteristic = gattCharacteristic;
                        // enable notification
                        bicycleService.enableNotification(bicycleNotifyCharacteristic, true);
                    }
                }
                // for write
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    // The write characteristic found here is the one sendCommand writes to.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_PRIMARY) == 0 || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_SECONDARY) == 0) {
                        bicycleWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            // put characteristic to list
            bicycleCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * 车返回数据处理
     *
     * @param intent
     */
    private void handleBicycleData(Intent intent) {
        // Frames arrive as space-separated hex byte tokens; parts[i] is byte i.
        String statusOutput = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] parts = statusOutput.split(" ");
        // While awaitingAck is set, each frame that does not contain the start command's text
        // triggers a resend, so the command repeats until the device echoes it.
        if (awaitingAck) {
            if (statusOutput.contains(startCommand)) {
                awaitingAck = false;
            } else {
                sendCommand(startCommand);
            }
        }
        // Frames with fewer than 20 bytes are dropped after the acknowledgement check, because
        // fields up to index 18 are read below.
        if (parts.length < 20) {
            return;
        }

        // header, trailer and checksum validation
        if (parseHexField(parts, 0) != 90 || parseHexField(parts, 15) != 17 || parseHexField(parts, 16) != 1
                || (parseHexField(parts, 2) + parseHexField(parts, 4) + parseHexField(parts, 6)) % 7
                + (parseHexField(parts, 5) + parseHexField(parts, 17)) % 2
                + (parseHexField(parts, 3) + 106) % 19 != parseHexField(parts, 18)) {
            showError(getString(R.string.response_bit_mismatch));
            return;
        }

        // Byte 4 is the rate; it is shown with the spm unit and drives the speed below.
        int rpm = Integer.parseInt(HexUtil.toDecimalString(parts[4], 16));
        setCadenceText("" + rpm);

        // Bytes 2 and 3 are joined before the base-16 read, so "01" and "2C" give "012C", which is
        // 300.
        totalTicks = Long.parseLong(HexUtil.toDecimalString(parts[2] + parts[3], 16));
        // Speed is rpm × 0.36, capped at 60. Example: rpm 20 gives 7.2, and f = 7.2 × 10 / 36 =
        // 2.0; an rpm of 167 gives 60.12, which is capped.
        double g = rpm * 1.0f * 60.0f * 6.0 / 1000.0;
        if (g > 60) {
            g = 60.0;
        }
        double f = g * 10.0 / 36.0;
        paceText = decimalFormat.format(f);
        speedText = decimalFormat.format(g);

        speedView.setText("" + speedText);
        Integer.parseInt(HexUtil.toDecimalString(parts[7], 16));
        // Bytes 5 and 6 are joined and read in base 16 in the same way as the tick counter.
        currentCadence = Integer.parseInt(HexUtil.toDecimalString(parts[5] + parts[6], 16));
        // Totals advance only when the tick counter is non-zero and has changed since the last
        // frame; other frames only collect cadence samples.
        if (!(totalTicks == 0 || lastTicks == totalTicks)) {
            int wrap_c = random.nextInt(50);
            jitterA = 0.01 * wrap_c;
            int wrap_d = random.nextInt(50);
            jitterB = 0.01 * wrap_d;
            // Calories grow with the previous stepSum, taken before it is recomputed on the next
            // lines.
            calorieSum = (int) (calorieSum + stepSum * 6.0);
            lastTicks = totalTicks;
            maxCadence = 0;
            if (cadenceCount != 0) {
                // stepSum is the mean of every sample collected so far, because cadenceSum and
                // cadenceCount are not reset here.
                stepSum = cadenceSum / cadenceCount;
            }
            if (lastTickTime == 0) {
                lastTickTime = System.currentTimeMillis();
            }
            // Seconds since the last counted tick; on the first tick lastTickTime was just set, so
            // the gap is 0.
            double t_tick = (System.currentTimeMillis() - lastTickTime) * 1.0 / 1000;
            // Gaps of up to 5000 s set strideA and strideB about half the gap apart; longer gaps
            // zero both and restart timing. random.nextInt(1) is always 0, so strideB is base_t −
            // 0.2.
            if (t_tick <= 5000) {
                lastTickTime = System.currentTimeMillis();
                double base_t = t_tick / 2.0;
                int wrap_a = random.nextInt(10);
                strideA = base_t + 0.2 + 0.1 * wrap_a;
                int wrap_b = random.nextInt(1);
                strideB = base_t - 0.2 - 0.1 * wrap_b;
            } else {
                System.currentTimeMillis();
                // 时间太长，结果设为0
                strideA = 0.0;
                strideB = 0.0;
                lastTickTime = 0;
            }

            if (g != 0) {
                // Because g equals rpm × 0.36 when uncapped, this is 60 × 0.1 / 1000 = 0.006 for
                // any rpm. Example: rpm 20 gives 3 × 7.2 × 10 / 36 / 1000. Each counted tick adds
                // it to the ride's distanceSum.
                distanceSum = distanceSum + 60.0f / (Integer.parseInt(HexUtil.toDecimalString(parts[4], 16))) * g * 10.0 / 36.0 / 1000.0;
            }
            distanceValue = AppUtils.distanceFormat.format(distanceSum);

        } else {
            // Between tick changes, the peak cadence is tracked and, only while moving, cadence
            // samples are summed for the next average.
            if (currentCadence > maxCadence) {
                maxCadence = currentCadence;
            }
            if (g != 0) {
                cadenceSum = cadenceSum + currentCadence;
                cadenceCount = cadenceCount + 1;
            }
        }
        setDistanceText(distanceValue);
        if (strideA != 0 && strideB != 0) {
            decimalFormat.format(stepSum * 6.0 / (strideA + strideB));
        }
        // Shown calories are calorieSum / 4.184 / 180, so calorieSum 7531 shows about 10. The same
        // string is stored in cadenceValue, which saveRide uploads.
        String recentValue = AppUtils.calorieFormat.format((calorieSum) * 1.0f / 4.184 / 180);
        cadenceValue = recentValue;
        setCaloriesText(recentValue);
        decimalFormat.format(22.8 * g);
        if (g > 0) {
            decimalFormat.format((double) 30 / g);
        }
        // With no heart sensor connected, byte 14 of the frame is shown as the heart rate instead.
        if (!heartConnected) {
            setHeartRateText(HexUtil.toDecimalString(parts[14], 16));//心跳转10进制
        }
        setDistanceText(distanceValue);
        // Builds the multi-line summary for the external display, using the heart rate from the
        // heart receiver and the clock as currently shown.
        String str = getString(R.string.velocity_sport) + speedText + "\n" + getString(R.string.stroke_rate) + rpm + "\n" + getString(R.string.heart_rate_sport) + heartRateText + "\n" + getString(R.string.distance_sport) + distanceValue + "\n" + getString(R.string.time_sport) + timeView.getText().toString();
        DisplayManager.getInstance().setText(str);
    }

    private void startTimer() {
        // The session start time is captured before the first tick; saveRide formats it as the
        // record's start.
        sessionId = TimeUtils.currentTime();
        this.timer = new Timer();
        this.elapsedTask = new ElapsedTimerTask();
        // First run is immediate, then one run per second on the Timer's own thread.
        this.timer.schedule(this.elapsedTask, 0, 1000);
    }


    private class ElapsedTimerTask extends TimerTask {// 计时器

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Timer thread hands each tick to the UI thread. Seconds count only while
                    // the speed text is not "0.0", the decimalFormat result for zero, so the clock
                    // pauses when the device reports no movement.
                    if (!speedText.equals("0.0")) {
                        elapsedSeconds = elapsedSeconds + 1;
                        // Minutes and seconds are padded to two digits; 125 s shows as 02:05.
                        setTimeText(AppUtils.formatTwoDigits(elapsedSeconds / 60) + ":" + twoDigits(elapsedSeconds % 60));
                    }
                }
            });
        }
    }

    /**
     * Reads one byte token in base 16 via HexUtil; an index past the end of parts throws, which
     * the length check in handleBicycleData guards against.
     */
    private int parseHexField(String[] parts, int index) {
        return Integer.parseInt(HexUtil.toDecimalString(parts[index], 16));
    }

    /**
     * 心跳连接服务
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same pattern as the bicycle connection: initialize, then connect only if a heart
            // address was stored.
            heartService = ((HeartBluetoothService.HeartBinder) service).getService();
            heartService.initialize();
            // handle connection
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            heartService = null;
        }
    };

    // 监听心跳返回的数据
    /**
     * 心跳操作广播处理服务
     */
    private BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                heartConnected = true;
                DebugLogger.log("心率连接上了 " + heartConnected);
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                DebugLogger.log("心率=====了 " + heartConnected);
                heartConnected = false;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    setupHeartCharacteristics(heartService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                // Each heart data broadcast carries a ready-made text value; it is trimmed and
                // also kept in heartRateText for the display summary.
                heartConnected = true;
                String statusOutput = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                statusOutput = statusOutput.trim();
                heartRateText = statusOutput;
                setHeartRateText(statusOutput);
            }
        }
    };

    /**
     * 心跳连接GATT属性特征
     *
     * @param gattServices gatt_service 服务网络
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setupHeartCharacteristics(List<BluetoothGattService> gattServices) {
        // Same discovery walk as setupBicycleCharacteristics, but it matches the single heart
        // notify and write UUIDs.
        if (gattServices == null)
            return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        List<BluetoothGattCharacteristic> characteristicsList;

        // Replaced on each discovery so earlier characteristics are not kept.
        heartCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    nameKey, GattUuidUtils.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            characteristicsList = gattService.getCharacteristics();

            // add characteristic to list
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : characteristicsList) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, GattUuidUtils.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // Notifications are enabled only for the characteristic whose UUID equals
                    // HEART_NOTIFY, ignoring case.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.HEART_NOTIFY) == 0) {
                        heartNotifyCharacteristic = gattCharacteristic;
                        // enable notification
                        heartService.enableNotification(heartNotifyCharacteristic, true);
                    }
                }
                // for write
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.HEART_WRITE) == 0) {
                        heartDataCharacteristic = gattCharacteristic;
                    }
                }
            }
            // put characteristic to list
            heartCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * 车蓝牙广播过滤器
     */
    private IntentFilter bicycleIntentFilter() {
        // Must list exactly the actions bicycleReceiver compares, or those broadcasts never
        // arrive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * 心跳蓝牙广播过滤器
     */
    private IntentFilter heartIntentFilter() {
        // Must list exactly the actions heartReceiver compares.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void saveRide() {// 保存运动状态

        // Cleared first, so frames that arrive while saving are no longer parsed.
        isRunning = false;

        sendCommand(startCommand);
        actionButton.setText(getResources().getString(R.string.start_sport));
        actionButton.setBackground(getResources().getDrawable(R.drawable.button_round_green));

        // Ride length is read back from the clock text "mm:ss"; "12:30" gives 750 seconds.
        String[] parts = timeView.getText().toString().trim().split(":");
        int times = Integer.valueOf(parts[0]) * 60 + Integer.valueOf(parts[1]);

        // Uploads only rides over 0.1 km that last more than 5 s. Average speed is km × 3600 / s,
        // so 1.2 km in 300 s gives 14.4. Averages above 50 show a toast and are not uploaded.
        if (Double.parseDouble(distanceValue) > 0.1 && times > 5) {
            String avgSpeed = AppUtils.speedFormat.format(Double.valueOf(distanceValue) * 3600 / times);
            if (Double.valueOf(distanceValue) * 3600 / times > 50) {
                AppUtils.showToast(getResources().getString(R.string.speed_toohigh));
            } else {
                BicycleUploadBean sportRecord = new BicycleUploadBean("00", distanceValue,
                        cadenceValue, "" + totalTicks, "" + times, TimeUtils.formatTime(sessionId),
                        TimeUtils.formatTime(TimeUtils.currentTime()), "4", avgSpeed, "",
                        ((int) (totalTicks * 1.0f / times * 60)) + "");
                RecordUploader.upload(sportRecord);
            }
        } else if (Double.parseDouble(distanceValue) > 0 && Double.parseDouble(distanceValue) < 0.1 && times > 0 && times < 5) {
            AppUtils.showToast(getResources().getString(R.string.lesstime));
        }
        clearUploadState();
        // The reset always runs, whether or not the ride was uploaded.
        resetRide();
    }

    private void clearUploadState() {//清除状态
        // The external panel is touched only when the user has enabled it.
        if (UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().hide();
            DisplayManager.getInstance().setText("");
        }
    }

    public void disconnectBicycle() {//断开车接口
        // All steps share one try, so an exception from any step skips the ones after it. For
        // example, unregisterReceiver throws for a receiver that was never registered.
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

    public void disconnectHeart() {//断开心跳接口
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

    public void confirmExit() {
        // The first button saves, hides the panel and closes; the second sets the dialog's
        // inherited mShowing field to true by reflection, and failures are only logged.
        ConfirmDialog dlg = new ConfirmDialog(BoatZhanYueActivity.this, "", getString(R.string.force_quit_ride_tip),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRide();
                        clearUploadState();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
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
                });
        dlg.show();
    }

    public void sendBicycleAddress() {// 车地址
        try {
            // Needs a bound service; if bicycleService is still null, the call throws and the
            // exception is only logged.
            if (bicycleAddress != null) {
                bicycleService.connect(bicycleAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetRide() {
        // Sends the start command again, cancels both the Timer and its task, and restores every
        // counter view to zero, with heart rate shown as "-".
        sendCommand(startCommand);
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.elapsedTask != null) {
            this.elapsedTask.cancel();
            this.elapsedTask = null;
        }
        this.elapsedSeconds = 0;
        // reset the variable
        totalTicks = 0;
        isRunning = false;
        // set up default UI
        speedView.setText("0.0");
        setTimeText("00:00");
        setCaloriesText("0");
        setDistanceText("0.00");
        setCadenceText("0");
        setHeartRateText("-");
        // Set after the views so that saveRide's next read starts from 0.00 km.
        distanceValue = "0.00";
        distanceSum = 0;
        calorieSum = 0;
        stepSum = 0;
        cadenceSum = 0;
        cadenceCount = 0;
        maxCadence = 0;
    }


    private void showUploadPanel() {
        if (UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().show(this);
            // Fills the panel with zero values so it shows the layout before the first frame.
            String str = getString(R.string.velocity_sport) + "0.0" + "\n" + getString(R.string.speed_sport) + "0" + "\n" + getString(R.string.heart_rate_sport) + "0" + "\n" + getString(R.string.distance_sport) + "0.0" + "\n" + getString(R.string.time_sport) + "00:00";
            DisplayManager.getInstance().setText(str);
        }
    }

    public void sendHeartAddress() {//心跳地址
        try {
            if (heartAddress != null) {
                heartService.connect(heartAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String twoDigits(int n) {
        // Pads values 0 to 9 to two characters: 7 gives "07" and 42 gives "42".
        return (n < 10 ? "0" + n : n + "");
    }

    public boolean errorShown = false;

    public void showError(String msg) {
        // Shows the mismatch dialog at most once per activity; it cannot be cancelled, and OK
        // closes the screen.
        if (errorShown == false) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.protocol_mismatch)).setMessage(msg)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            dlg.setCancelable(false);
            dlg.show();
            errorShown = true;
        }
    }

    /**
     * 以下是一些基本的数据
     */
    int counterC = 0;
    int counterD = 0;
    int counterE = 0;
    int counterF = 0;
    int stepSum = 0;
    int currentCadence = 0;
    int maxCadence = 0;
    int cadenceSum = 0;
    int cadenceCount = 0;

    double strideA = 0;
    double strideB = 0;

    /**
     * Millisecond timestamp of the last counted tick; 0 means timing restarts on the next tick.
     */
    double lastTickTime;

    int calorieSum = 0;
    double distanceSum = 0;
    long lastTicks = 0;
    Random random = new Random();
    double jitterA;
    double jitterB;

    TitleBar titleBar;
    String speedText = "0.0";
    String heartRateText = "0";
    String paceText = "0.0";

    // 手机发送指令到单片机
    public void sendCommand(final String hex) {
        // Does nothing while the bicycle link is down, and writes only once discovery has found
        // the write characteristic.
        if (bicycleConnected) {
            if (bicycleWriteCharacteristic != null) {
                if (hex.length() == 0)
                    return;
                byte[] data = null;
                if (this.useTextWrite == false) {
                    // convert hex to bytes
                    int hexLen = hex.length() / 3;
                    if (hex.length() % 3 != 0) {
                        hexLen++;
                    }

                    data = new byte[hexLen];
                    int p = 0;
                    int cc = 0;
                    // Reads two characters at each step of three, skipping the space; a non-hex
                    // pair aborts the whole send without writing anything.
                    while (p < hex.length()) {
                        int p_end = p + 2;
                        if (p_end <= hex.length() - 1) {
                        } else {
                            p_end = hex.length();
                        }
                        String subhex = hex.substring(p, p_end);
                        if (!isHexString(subhex)) {
                            return;
                        } else {
                            if (cc >= data.length) {
                                break;
                            } else {
                                int v = Integer.parseInt(subhex, 16);
                                data[cc] = (byte) v;
                            }
                        }
                        // advance the offset
                        p = p + 3;
                        cc = cc + 1;
                    }

                    if (bicycleWriteCharacteristic != null && bicycleService != null) {
                        bicycleService.writeCharacteristic(bicycleWriteCharacteristic, data);
                    }
                } else { // send as text
                    // Text mode writes the string's bytes in the platform default charset.
                    data = new byte[hex.length()];
                    data = hex.getBytes();

                    bicycleService.writeCharacteristic(bicycleWriteCharacteristic, data);
                }
            }
            // awaitingAck is set even when no write happened, so data frames keep resending the
            // command until the device echoes it.
            if (hex.contains(startCommand)) {
                awaitingAck = true;
            }
        }
    }

    public boolean isHexString(String value) {
        // Accepts only 0-9, a-f and A-F; an empty string passes.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
                return false;
        }
        return true;
    }

    public void stopBicycleService() {
        try {
            // Only asks the service to disconnect; unbinding is done by the caller.
            if (bicycleService != null) {
                bicycleService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopHeartService() {

        try {
            if (heartService != null) {
                heartService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Handler uiHandler = new Handler();

    /**
     * Reads RSSI every 200 ms for as long as the handler lives; onDestroy removes it together with
     * the heart poll.
     */
    Runnable bicyclePollTask = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            uiHandler.postDelayed(bicyclePollTask, 200);
        }
    };
    /**
     * Set by sendCommand when the start command is sent and cleared when a frame contains its
     * text.
     */
    boolean awaitingAck = false;

    public void setHeartRateText(String output) {
        SpannableString spannableString = new SpannableString("" + output);
        spannableString.setSpan(new AbsoluteSizeSpan(35, true), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Writes into distanceView, so that view shows heart rate at 35 dip.
        distanceView.setText(spannableString);
    }

    public void setDistanceText(String output) {
        // The number is drawn at 35 dip and the last two characters, "km", at 15 dip; "1.25km"
        // enlarges its first four characters.
        SpannableString spannableString = new SpannableString(output + "km");
        spannableString.setSpan(new AbsoluteSizeSpan(35, true), 0, spannableString.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Distance is shown in distanceUnitView.
        distanceUnitView.setText(spannableString);
    }

    public void setCaloriesText(String output) {
        // The last four characters, "kcal", are drawn small.
        SpannableString spannableString = new SpannableString(output + "kcal");
        spannableString.setSpan(new AbsoluteSizeSpan(35, true), 0, spannableString.length() - 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 4, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        calorieView.setText(spannableString);
    }

    public void setCadenceText(String output) {
        // The last three characters, "spm", are drawn small.
        SpannableString spannableString = new SpannableString(output + "spm");
        spannableString.setSpan(new AbsoluteSizeSpan(35, true), 0, spannableString.length() - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        cadenceView.setText(spannableString);
    }

    public void setTimeText(String output) {
        SpannableString spannableString = new SpannableString(output);
        spannableString.setSpan(new AbsoluteSizeSpan(35, true), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeView.setText(spannableString);
    }

    private void connectBicycle() {// 连接车

        // Reads the stored address before binding, so onServiceConnected can connect right away.
        bicycleAddress = UserSession.getInstance().getBoatAddress();
        DebugLogger.log("=====   " + bicycleAddress);
        try {
            // Use this check to determine whether BLE is supported on the
            // device. Then you can
            // selectively disable BLE-related features.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // Turns Bluetooth on without asking the user if it is off.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            bindService(gattServiceIntent, bicycleConnection, BIND_AUTO_CREATE);

            // request the RSSI
            uiHandler.postDelayed(bicyclePollTask, 200);

            // need to filter the intent
            final IntentFilter intentFilter = bicycleIntentFilter();
            registerReceiver(bicycleReceiver, intentFilter);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    private void connectHeart() {//连接心跳

        // An empty stored address is passed through as-is; only null skips the connect in
        // heartConnection.
        heartAddress = UserSession.getInstance().getHeartAddress();
        Intent gattServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattServiceIntent, heartConnection, BIND_AUTO_CREATE);
        // The heart poll runs every 200 ms on the same handler as the bicycle poll.
        uiHandler.postDelayed(heartPollTask, 200);
        // need to filter the intent
        final IntentFilter intentFilter = heartIntentFilter();
        registerReceiver(heartReceiver, intentFilter);
    }


    Runnable heartPollTask = new Runnable() {
        @Override
        public void run() {
            if (heartService != null) {
                heartService.readRssi();
            }
            uiHandler.postDelayed(heartPollTask, 200);
        }
    };

    /**
     * 心率特征
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<>();

    private void initViews() {

        actionButton = findViewById(R.id.action_btn);
        findViewById(R.id.live_aty_close).setOnClickListener(this);
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRunning) {
                    confirmExit();
                } else {
                    finish();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BoatZhanYueActivity.this, NavigationActivity.class);// 导航
                startActivity(intent);
            }
        });
        statusView = findViewById(R.id.status_text_view);
        distanceView = findViewById(R.id.distance_text_view);
        distanceView.setOnClickListener(this);

        statusView.setText(getResources().getString(R.string.nofringe_state));

        titleBar.setTitle(R.string.ride);

        titleBar.setLeftImage(R.drawable.icon_bluetooth);
        titleBar.setRightImage(R.drawable.icon_btn_live);
        // 速度
        speedView = findViewById(R.id.speed_text_view);
        // 时间
        timeView = findViewById(cn.smssdk.R.id.time);
        // 公里
        distanceUnitView = findViewById(R.id.distance_unit);
        // 卡路里
        calorieView = findViewById(R.id.calorie);
        // 踏频
        cadenceView = findViewById(R.id.cadence);
        // 设置事件
        actionButton.setOnClickListener(this);

        // The font is loaded from assets and applied to all number views.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedView.setTypeface(typeface);
        timeView.setTypeface(typeface);

        distanceUnitView.setTypeface(typeface);
        calorieView.setTypeface(typeface);
        cadenceView.setTypeface(typeface);
        distanceView.setTypeface(typeface);

        setTimeText("00:00");
        setCaloriesText("0");
        setDistanceText("0.00");
        setHeartRateText("-");
        setCadenceText("0");
        // 蓝牙车地址
        if (!UserSession.getInstance().getBoatAddress().equals("")) {
            actionButton.setText(getResources().getString(R.string.start_sport));
            statusView.setText(getResources().getString(R.string.nofringe_state));
            actionButton.setBackground(getResources().getDrawable(R.drawable.button_round_green));
        }


        speedView.setOnClickListener(new View.OnClickListener() {
            // Holds the last five tap times; a new tap shifts them left.
            long[] mMultiClick = new long[5];

            @Override
            public void onClick(View v) {
                System.arraycopy(mMultiClick, 1, mMultiClick, 0, mMultiClick.length - 1);
                mMultiClick[mMultiClick.length - 1] = SystemClock.uptimeMillis();
                // Five taps within 2000 ms show the four debug counters.
                if (mMultiClick[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    int rate = mMultiClick.length;
                    Toast.makeText((BoatZhanYueActivity.this), counterF + "   " + counterE + "    " + counterD + "   " + counterC, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


}
