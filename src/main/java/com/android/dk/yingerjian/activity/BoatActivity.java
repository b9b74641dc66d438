/*
 * Runs a workout screen for a Bluetooth LE exercise device and an optional heart-rate strap. It
 * binds one service for each device, listens to their broadcasts, turns the device's
 * space-separated hex frames into count, distance, rate and cadence on screen and on
 * DisplayManager, times the session, and on stop uploads a BicycleUploadBean through
 * RecordUploader. onCreate binds the services and registers the receivers, and service discovery
 * picks the notify and write characteristics. DATA_AVAILABLE broadcasts then reach
 * handleBicycleData while UserSession reports a started session that is not paused, and
 * stopAndUpload followed by resetDisplay closes a session. The static service references, the
 * UserSession started flag next to the local isStart flag, and totalCount, speedValue and
 * energyValue are shared state: handleBicycleData writes them and stopAndUpload reads them.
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
import user.UserSession;
import dialog.ConfirmDialog;
import upload.RecordUploader;
import gatt.GattUuids;
import gatt.GattUuidUtils;
import display.DisplayManager;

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
 * Handles the screen's own click listener for start, pause, resume and end. Receivers, handler
 * runnables and runOnUiThread all run on the main thread, so the view and counter fields are only
 * touched there.
 */
@SuppressLint("NewApi")
public class BoatActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so the reference set in onServiceConnected is seen by any instance. It is null until
     * binding completes and again after release, which is why bicycleTicker checks it before use.
     */
    public static BicycleBluetoothService bicycleService;
    public static HeartBluetoothService heartService;
    /**
     * Formats the rate to one decimal, for example 1.692 becomes "1.7".
     */
    DecimalFormat speedFormat = new DecimalFormat("#####0.0");
    private Timer timer;
    String energyValue = "0";
    String cadenceValue = "0";
    String paceValue = "0";
    private Typeface type;
    /**
     * Counted up only by ElapsedTimerTask; zeroed on Start and in resetDisplay.
     */
    private int elapsedSeconds;
    private ElapsedTimerTask elapsedTask;
    /**
     * Halves of the cumulative count read from frame tokens 6-7 and 8-9, and their combination;
     * stopAndUpload reports totalCount and derives the per-minute value from it.
     */
    long countLow = 0;
    long totalCount = 0;
    long countHigh = 0;
    /**
     * Local session flag, set on Start and cleared only by resetDisplay. It gates the back-key
     * confirmation and the End button, separately from UserSession's started flag, which the
     * receiver reads.
     */
    private boolean isStart = false;
    public String startTime = null;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when discovery finds the notify UUID; characteristicTx is the write target, and
     * sendCommand writes nothing while it is null.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic characteristicTx;
    public String bicycleAddress;
    int valueD;
    int maxSpeedHint;
    int valueF;
    int valueG;
    int addressPart4;
    int addressPart5;
    /**
     * Characteristics grouped per service from the latest discovery; replaced with a new list on
     * each discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattServiceData = new ArrayList<>();
    /**
     * Set true on connect and on every data broadcast, false on disconnect. sendCommand does
     * nothing while it is false, and Start only begins a session when it is true.
     */
    public boolean bluetoothConnected = false;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Sent at connect, on Start and stop, while idle frames arrive, and during resync; finding
     * this text in a received frame ends the resync loop in handleBicycleData.
     */
    public final String syncCommand = "15 55 03 55";
    /**
     * Main-thread handler that runs both RSSI tickers; onDestroy empties its queue and then nulls
     * it.
     */
    public Handler mHandler = new Handler();
    ImageView btnStart, btnPause, btnEnd, btnLoc;
    LinearLayout llData;
    /**
     * Once bound, initializes the service and connects to the saved address; with a null address
     * nothing connects until connectBicycle is called.
     */
    private ServiceConnection bicycleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) service).getService();

            bicycleService.initialize();

            if (bicycleAddress != null) {
                bicycleService.connect(bicycleAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bicycleService = null;
        }
    };

    /**
     * Maps the bicycle service's four broadcast actions to the connection flag, status label,
     * characteristic discovery and frame parsing.
     */
    private final BroadcastReceiver bicycleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                bluetoothConnected = true; //已连接
                // Sends the sync command as soon as the link is up, then shows the connected
                // label.
                sendCommand(syncCommand);
                showConnectedStatus();
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnect a running session is stopped so its values are uploaded, and the
                // adapter is switched back on if it is off.
                bluetoothConnected = false; //未连接
                showDisconnectedStatus();

                // 如果正在运动，自动停止并上传
                if (UserSession.getInstance().isStarted())
                    stopAndUpload();

                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (!mBluetoothAdapter.isEnabled())
                        mBluetoothAdapter.enable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // Picks the notify and write characteristics; any exception here, such as the
                    // service being gone, is only logged so the receiver keeps working.
                    bindBicycleCharacteristics(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {

                // Any data frame is also taken as proof of connection.
                bluetoothConnected = true; //已连接
                showConnectedStatus();

                // While started and not paused, frames are parsed; while paused they are ignored;
                // while idle each frame is answered with another sync command.
                if (UserSession.getInstance().isStarted()) { // 正在运动
                    if (!manualMode) {
                        handleBicycleData(intent);
                    }
                } else { //未运动，读取数据
                    sendCommand(syncCommand);
                }
            }
        }
    };

    /**
     * Reads RSSI every 200 ms by re-posting itself; the loop stops only when onDestroy removes the
     * handler's callbacks.
     */
    Runnable bicycleTicker = new Runnable() {
        @Override
        public void run() {
            if (bicycleService != null)
                bicycleService.readRssi();
            mHandler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(R.layout.activity_boat);

        // Views are bound before the services start because the receivers' callbacks update
        // connectStatusText and the other views.
        bindViews();
        // 启动自行车服务
        initBicycleService();
        initHeartService();

        // Gear level sets the divisors: -1 gives ratioA 0.25 and ratioB 1, level 3 gives ratioA 3
        // and ratioB 6. ratioA divides distance and rate, ratioB divides cadence.
        int level = UserSession.getInstance().getGearLevel();
        if (level == -1) {
            ratioA = 0.25f;
            ratioB = 1;
        } else {
            ratioA = level;
            ratioB = level * 2;
        }
    }

    public String heartAddress;

    /**
     * Mirrors the bicycle setup without the BLE feature check; with a null saved address the
     * service is initialized but not connected.
     */
    private void initHeartService() {
        heartAddress = UserSession.getInstance().getHeartAddress();

        bindService(new Intent(BoatActivity.this, HeartBluetoothService.class), heartConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(heartTicker, 200);
        registerReceiver(heartReceiver, heartIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * These defaults are always overwritten in onCreate.
     */
    float ratioA = 2.0f, ratioB = 4.0f;

    /**
     * When true, sendCommand writes the command's character bytes as they are instead of parsing
     * hex pairs.
     */
    boolean useByteWrite = false;

    /**
     * Parses "XX XX" hex text into bytes and writes them to characteristicTx through the bicycle
     * service. It does nothing unless connected, and returns without writing for empty text or a
     * missing characteristic.
     */
    public void sendCommand(String command) {

        if (this.bluetoothConnected) {
            if (this.characteristicTx != null) {
                if (command.length() == 0)
                    return;

                if (!useByteWrite) {
                    // 每个字节占 "XX " 三个字符
                    int bytes = command.length() / 3;
                    if (command.length() % 3 != 0) {
                        bytes += 1;
                    }
                    byte[] hex = new byte[bytes];

                    int index = 0;
                    // Takes two characters at each three-character step: i = 0, 3, 6, 9 gives
                    // "15", "55", "03", "55". A non-hex token returns before the write, so nothing
                    // partial is sent.
                    for (int i = 0; i < command.length(); i += 3) {
                        String numStr = command.substring(i, i + 2 > command.length() ? command.length() : i + 2);
                        if (isHexString(numStr)) {
                            // Stops filling once the array is full, so extra tokens beyond the
                            // computed count are dropped.
                            if (index >= bytes) {
                                break;
                            }
                            hex[index] = (byte) Integer.parseInt(numStr, 16);
                            index++;
                        } else {
                            return;
                        }
                    }
                    if (characteristicTx != null && bicycleService != null) {
                        bicycleService.writeCharacteristic(characteristicTx, hex);
                    }
                } else {
                    byte[] hex2 = new byte[command.length()];
                    hex2 = command.getBytes();
                    bicycleService.writeCharacteristic(characteristicTx, hex2);
                }

            }
            // Sending the sync command while connected arms pushL even when no write
            // characteristic was found, so the next parsed frames go through the resync check.
            if (command.contains(syncCommand)) {
                pushL = true;
            }
        }
    }

    /**
     * True only if every character is a hex digit in either case; an empty string returns true.
     */
    public boolean isHexString(String str) {
        for (int i = 0; i < str.length(); i++) {
            char cc = str.charAt(i);
            if ((cc >= '0' && cc <= '9') || (cc >= 'a' && cc <= 'f') || (cc >= 'A' && cc <= 'F')) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps heartConnected and the heart-rate text up to date from the heart service's four
     * broadcast actions.
     */
    private final BroadcastReceiver heartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();

            if( "com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals( action ) ) {
                heartConnected = true; //已连接
                DebugLogger.log("心率连接上了 " + heartConnected);
            }
            else if( "com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals( action ) ) {
                DebugLogger.log("心率=====了 " + heartConnected);
                heartConnected = false;
            }
            else if( "com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals( action ) ) {
                try {
                    bindHeartCharacteristics( heartService.getServices() );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if( "com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals( action ) ) {
                heartConnected = true; //已连接
                // The trimmed text is kept in heartRateText for the DisplayManager lines and shown
                // in paceText through setStatusText.
                String data = intent.getStringExtra( "com.bluetooth.yej.heart.EXTRA_DATA" );
                data = data.trim();
                heartRateText = data; //心率
                setStatusText( data );
            }
        }
    };

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattHeartServiceData = new ArrayList<>();
    public boolean heartConnected = false;

    /**
     * Walks every discovered service and characteristic and compares the UUID text, ignoring case,
     * with GattUuidUtils' notify and write UUIDs. A notify match gets notifications enabled
     * through heartService, and a write match is stored. gattHeartServiceData is rebuilt from
     * scratch on each call; the name maps built alongside stay local.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void bindHeartCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        // Fallback names passed to the lookup when a UUID is not known.
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        gattHeartServiceData = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, GattUuidUtils.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, GattUuidUtils.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();

                // If the characteristic is the notify characteristic, turn on its notification
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                        && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.NOTIFY_UUID) == 0))
                {
                    heartNotifyCharacteristic = gattCharacteristic;
                    heartService.enableNotification(gattCharacteristic, true);
                }

                // If the characteristic is WRITE_NO_RESPONSE OR WRITE, remember it as the write characteristic
                if ((((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0))
                        && (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.WRITE_UUID) == 0))
                {
                    heartWriteCharacteristic = gattCharacteristic;
                }
            }
            gattHeartServiceData.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * 查找自行车的通知和写入特征值
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void bindBicycleCharacteristics( List<BluetoothGattService> gattServices ) {
        if( gattServices == null )
            return;

        String uuid = null;
        String unknownServiceString = getResources().getString( R.string.unknown_service );
        String unknownCharaString = getResources().getString( R.string.unknown_characteristic );
        ArrayList<HashMap<String, String>> serviceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        gattServiceData = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for( BluetoothGattService gattService : gattServices ) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put( LIST_NAME, GattUuids.lookup( uuid, unknownServiceString ) );
            currentServiceData.put( LIST_UUID, uuid );
            serviceData.add( currentServiceData );

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for( final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics ) {
                charas.add( gattCharacteristic );
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put( LIST_NAME, GattUuids.lookup( uuid, unknownCharaString ) );
                currentCharaData.put( LIST_UUID, uuid );
                gattCharacteristicGroupData.add( currentCharaData );
                final int charaProp = gattCharacteristic.getProperties();

                // If the characteristic is a notify characteristic, turn on its notification
                if( ( ( charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) > 0 )
                        && ( gattCharacteristic.getUuid().toString().compareToIgnoreCase( GattUuids.NOTIFY_UUID ) == 0
                        || gattCharacteristic.getUuid().toString().compareToIgnoreCase( GattUuids.NOTIFY_UUID_ALT ) == 0 ) ) {
                    notifyCharacteristic = gattCharacteristic;
                    bicycleService.enableNotification( gattCharacteristic, true );
                }

                // If the characteristic is WRITE_NO_RESPONSE OR WRITE, remember it as the TX characteristic
                if( ( ( ( charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) > 0 ) || ( ( charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE ) > 0 ) )
                        && ( gattCharacteristic.getUuid().toString().compareToIgnoreCase( GattUuids.WRITE_UUID ) == 0
                        || gattCharacteristic.getUuid().toString().compareToIgnoreCase( GattUuids.WRITE_UUID_ALT ) == 0 ) ) {
                    characteristicTx = gattCharacteristic;
                }
            }
            gattServiceData.add( charas );
            gattCharacteristicData.add( gattCharacteristicGroupData );
        }
    }

    /**
     * Removes queued tickers first so no RSSI read reaches a service being released. stopAndUpload
     * then runs while the bicycle service is still bound, so its sync command can still be
     * written, and it uploads only if its thresholds are met, even when no session was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( mHandler != null ){
            mHandler.removeCallbacksAndMessages( null );
            mHandler = null;
        }
        stopAndUpload();
        releaseBicycle();
        releaseHeart();
    }

    /**
     * Disconnect, unregister and unbind share one try, so an exception at any step skips the
     * remaining steps, including nulling the fields.
     */
    public void releaseBicycle() {
        try {
            disconnectBicycle();
            unregisterReceiver( bicycleReceiver );
            unbindService( bicycleConnection );
            bicycleService = null;
            bicycleAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable heartTicker = new Runnable() {
        @Override
        public void run() {
            if (heartService != null)
                heartService.readRssi();
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Same sequence as releaseBicycle for the heart device, with the same all-or-nothing try.
     */
    public void releaseHeart() {
        try {
            disconnectHeart();
            unregisterReceiver( heartReceiver );
            unbindService( heartConnection );
            heartService = null;
            heartAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is always consumed: during a local session it asks for confirmation, otherwise it
     * finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
            DebugLogger.log((isStart) + "XXXXXXXXXXXXXXXXXX");
            if (isStart) {
                confirmExit();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirm stops and uploads, hides the external display and finishes. Cancel uses reflection
     * to set the dialog superclass's mShowing field to true; a failure there is only logged.
     */
    public void confirmExit() {
        new ConfirmDialog(this, "", getString(R.string.confirm_end_sport), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopAndUpload();
                clearSessionState();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, Boolean.TRUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Set whenever the sync command is sent while connected; while true, handleBicycleData keeps
     * re-sending it until a frame contains the command text or the count is below 100.
     */
    boolean pushL = false;

    /**
     * Splits EXTRA_DATA on spaces into hex byte tokens and needs at least 20 of them. Tokens 2-3
     * hold the rate, 6-7 and 8-9 the two halves of the count, and 12 a status byte.
     */
    private void handleBicycleData( Intent intent ) {
        String data = intent.getStringExtra( "com.bluetooth.yej.bicycle.EXTRA_DATA" );
        String[] parts = data.split(" ");
        // The resync check runs before the length check, so short frames can still end or repeat
        // the resync; counts are updated only from full frames.
        if( pushL ) {
            if( parts.length >= 20 ) {
                countHigh = Long.parseLong( HexUtil.toDecimalString( parts[6] + parts[7], 16 ) );
                countLow = Long.parseLong( HexUtil.toDecimalString( parts[8] + parts[9], 16 ) );
                totalCount = countHigh * 65536l + countLow;
            }
            if( data.contains( syncCommand ) || totalCount < 100 ) {
                pushL = false;
            } else {
                sendCommand(syncCommand);
            }
        }
        if( parts.length < 20 )
            return;

        LogUtil.log( parts[17] + "   " + data );

        // A status between 2 and 29 drops the frame: only maxSpeedHint changes, to 40, and nothing
        // on screen is updated.
        int status = Integer.valueOf( HexUtil.toDecimalString( parts[12], 16 ) );
        if( status > 1 && status < 30 ) {
            this.maxSpeedHint = 40;
            return;
        }

        // 高位和低位组合成累计次数
        countHigh = Long.parseLong( HexUtil.toDecimalString( parts[6] + parts[7], 16 ) );
        countLow = Long.parseLong( HexUtil.toDecimalString( parts[8] + parts[9], 16 ) );
        totalCount = countHigh * 65536l + countLow;

        // Example: count 1000 with ratioA 2 gives 1000 * 1.88 / 1000 / 2 = 0.94. This feeds
        // speedValue and energy (0.94 * 15 = 14.1).
        double distance = totalCount * 1.88 / 1000 / this.ratioA;

        DebugLogger.log(data + "   >>>>>  " + countLow + "  >>  " + totalCount + "  >>>  " + countHigh );

        double rawRate = Double.parseDouble( HexUtil.toDecimalString( parts[2] + parts[3], 16 ) );
        // Example: raw value 30 with ratioA 2 gives 30 * 60 * 1.88 / 1000 / 2 = 1.692, capped
        // below at 50.
        double rate = rawRate * 60 * 1.88 / 1000 / this.ratioA;

        if( rate > 50 ) {
            rate = 50;
        }
        setTotalText( totalCount + "" );

        // Ring value is rate * 10 / 4, truncated: 1.692 gives 4, and the capped 50 gives 125.
        progressBar.setProgress( (int) ( ( rate * 10 ) / 4d ) );

        speedText = speedFormat.format( rate );

        energyValue = AppUtils.energyFormat.format( distance * 15 );
        speedValue = AppUtils.distanceFormat.format( distance );

        // With "XX " formatting, characters 24-25 and 27-28 are tokens 8 and 9, the same bytes
        // used for countLow.
        DebugLogger.log( "  circle: ===========" + data.substring( 24, 26 ) + data.substring( 27, 29 ) + "  =======  " + speedValue + "    ====   " + data );
        distanceText.setText( speedText + "" );
        // Raw value from tokens 2-3 divided by ratioB and truncated: 30 / 4 = 7.5 gives 7.
        String cadence = ( ( int ) ( Integer.parseInt( HexUtil.toDecimalString( parts[2] + parts[3], 16 ) ) / ratioB ) ) + "";
        setCadenceText( cadence );

        // Rebuilds the whole multi-line text on every frame, using the latest heart text and the
        // current timer label.
        DisplayManager
                .getInstance()
                .setText( ( getString( R.string.cast_speed ) + speedText + "\n" + getString( R.string.cast_cadence ) + cadence + "\n" + getString( R.string.cast_heart ) +
                        heartRateText + "\n" + getString( R.string.cast_distance ) + speedValue + "\n" + getString( R.string.cast_time ) + timeText.getText().toString() ) );

        setEnergyText( energyValue );
        // setSpeedText writes to caloriesText, and speedValue holds the distance figure.
        setSpeedText( speedValue );
    }

    /**
     * The receiver only hears these four heart actions.
     */
    private IntentFilter heartIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction( "com.bluetooth.yej.heart.ACTION_GATT_CONNECTED" );
        filter.addAction( "com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED" );
        filter.addAction( "com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED" );
        filter.addAction( "com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE" );
        return filter;
    }

    /**
     * Only touches DisplayManager when the display option is enabled; otherwise it does nothing.
     */
    private void clearSessionState() {
        if (UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().hide();
            DisplayManager.getInstance().setText("");
        }
    }

    /**
     * A running session re-shows the display only if DisplayManager is already showing; otherwise
     * the display is cleared.
     */
    @Override
    public void onResume (){
        super.onResume();
        if (UserSession.getInstance().isStarted()) {
            if (DisplayManager.getInstance().showing)
                initDisplay();
        } else {
            clearSessionState();
        }
    }
    /**
     * Placeholder zero lines until the next parsed frame replaces the text.
     */
    private void initDisplay() {
        if (UserSession.getInstance().isDisplayEnabled()) {
            DisplayManager.getInstance().show(this);
            DisplayManager.getInstance().setText(getString(R.string.cast_speed) + "0.0\n" + getString(R.string.cast_stroke) + "0\n"+getString(R.string.cast_heart)+"0\n" + getString(R.string.cast_distance)+"0.0\n"+getString(R.string.cast_time)+"00:00");
        }
    }
    /**
     * Last heart-rate text; stays "0" until the first heart frame arrives.
     */
    String heartRateText = "0";
    public void setStatusText (String text){
        paceText.setText(text);
    }
    /**
     * Same binding flow as bicycleConnection, against the heart service and heartAddress.
     */
    private ServiceConnection heartConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName componentName, IBinder service ) {
            heartService = ( (HeartBluetoothService.HeartBinder) service ).getService();
            heartService.initialize();
            if( heartAddress != null ) {
                heartService.connect( heartAddress );
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName ) {
            heartService = null;
        }
    };

    /**
     * Must run before any status or text setter, since they use these views without null checks.
     * Start, pause, end, resume and paceText route to this.onClick; the left control behaves like
     * the back key and the right one opens NavigationActivity.
     */
    private void bindViews (){
        btnStart = findViewById(R.id.btn_set_end);
        btnPause = findViewById(R.id.btn_pause);
        btnLoc = findViewById(R.id.btn_continute);
        btnEnd = findViewById(R.id.btn_stop);
        llData = findViewById(R.id.linear_bottom);

        btnStart.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnEnd.setOnClickListener(this);
        btnLoc.setOnClickListener(this);
        progressBar = ((CircleProgressBar) findViewById(R.id.circleProgressBar));
        progressBar.setProgress(0);

        findViewById(androidx.appcompat.R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStart)
                    confirmExit();
                else
                    finish();
            }
        });
        findViewById(androidx.appcompat.R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BoatActivity.this, NavigationActivity.class));
            }
        });

        connectStatusText = findViewById(R.id.con_tips);
        // The status label starts as disconnected until the first connect or data broadcast.
        showDisconnectedStatus();
        paceText = ((TextView) findViewById(R.id.bpm));

        paceText.setOnClickListener( this );

        distanceText = findViewById(R.id.speed);
        timeText = findViewById(cn.smssdk.R.id.time);
        caloriesText = findViewById(R.id.distance);
        energyText = findViewById(R.id.kcal);
        cadenceText = findViewById(R.id.rpm);

        type = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");

        distanceText.setTypeface(type);
        timeText.setTypeface(type);
        caloriesText.setTypeface(type);
        energyText.setTypeface(type);
        cadenceText.setTypeface(type);
        paceText.setTypeface(type);

        totalText = findViewById(R.id.circle);
        totalText.setTypeface(type);
        setTotalText("0");

        setTimeText( "00:00" );
        setEnergyText( "0" );
        setSpeedText("0.00");
        setStatusText("-");
        setCadenceText("0");

        // 两秒内连击五次显示调试数值
        distanceText.setOnClickListener(new View.OnClickListener() {
            // Holds the last five click times: each click shifts the array left and appends the
            // current time. When the oldest is within 2000 ms, five clicks happened inside two
            // seconds and the debug toast shows.
            long[] mHits = new long[5];
            @Override
            public void onClick(View v) {
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    int x = mHits.length;//实验连续5次
                    Toast.makeText(BoatActivity.this, valueG+"   "+valueF+"    "+maxSpeedHint+"   "+valueD, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    TextView connectStatusText;
    /**
     * Failures during disconnect are only logged so release can continue.
     */
    public void disconnectBicycle() {
        try {
            if (bicycleService != null)
                bicycleService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectHeart() {
        try {
            if (heartService != null)
                heartService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TextView timeText;
    private TextView distanceText;
    TextView paceText;
    private TextView caloriesText;
    private TextView energyText;
    private TextView cadenceText;

    public void setTimeText (String text){
        timeText.setText(text);
    }
    /**
     * The distance figure is shown in caloriesText.
     */
    public void setSpeedText (String text){
        caloriesText.setText(text);
    }
    public void setEnergyText (String text){
        energyText.setText(text);
    }
    public void setCadenceText (String text){
        cadenceText.setText(text);
    }
    public void setTotalText (String text){
        totalText.setText(text);
    }

    CircleProgressBar progressBar;
    private TextView totalText;
    /**
     * True while paused: the receiver stops passing frames on, and the timer stops counting.
     */
    boolean manualMode = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 继续
            case R.id.btn_continute:
                manualMode = false;
                llData.setVisibility(View.GONE);
                btnStart.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                break;

            // 暂停
            case R.id.btn_pause:
                // Pause sets manualMode so frames are ignored, shows the data panel, hides both
                // buttons and zeroes the rate label and ring.
                manualMode = true;
                llData.setVisibility(View.VISIBLE);
                btnStart.setVisibility(View.GONE);
                btnPause.setVisibility(View.GONE);

                distanceText.setText("0.0");
                progressBar.setProgress(0);
                break;

            case R.id.live:
                startActivity( new Intent( this, LiveActivity.class ) );
                break;

            // 结束
            case R.id.btn_stop:
                // End clears the pause, is debounced by ClickGuard, and stops only when the local
                // isStart flag is set.
                manualMode = false;
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.click_too_fast));
                    break;
                }
                if( isStart ) {
                    stopAndUpload();
                }
                break;

            // 开始
            case R.id.btn_set_end:
                DebugLogger.log("  521  blebleble" + "  isStart:" + UserSession.getInstance().isStarted());
                if (ClickGuard.isFastClick()) {
                    AppUtils.showToast(getResources().getString(R.string.click_too_fast));
                    break;
                }
                // Start toggles: a running session is stopped; otherwise a session begins only if
                // connected, else a connection is attempted and a message shown.
                if (UserSession.getInstance().isStarted()) {
                    stopAndUpload();
                    clearSessionState();
                } else {
                    if (bluetoothConnected) {
                        btnPause.setVisibility(View.VISIBLE);
                        llData.setVisibility(View.GONE);
                        btnStart.setVisibility(View.GONE);

                        isStart = true;
                        elapsedSeconds = 0;

                        UserSession.getInstance().setStarted(true);
                        // The sync command is sent before the timer starts, and sending it arms
                        // the resync check for the first frames.
                        sendCommand(syncCommand);
                        startTimer();
                        initDisplay();
                    } else {
                        connectBicycle();
                        AppUtils.showToast( getResources().getString( R.string.device_reconnecting ) );
                    }
                    DebugLogger.log(UserSession.getInstance().isStarted() + "   sssssssss777777777   " + bicycleAddress + "   7777ssssssssss   " + bluetoothConnected);
                }
                break;
        }
    }

    /**
     * Distance text from AppUtils.distanceFormat; stopAndUpload parses it as a double, so it must
     * stay numeric.
     */
    String speedValue = "0.00";

    /**
     *   停止并上传轨迹
     */
    private void stopAndUpload() {
        UserSession.getInstance().setStarted(false);
        sendCommand(syncCommand);

        btnPause.setVisibility(View.GONE);
        llData.setVisibility(View.GONE);
        btnStart.setVisibility(View.VISIBLE);

        // The timer label is read as minutes:seconds, for example "02:30" gives 120 + 30 = 150
        // seconds.
        String[] parts = timeText.getText().toString().trim().split(":");
        int minutes = Integer.valueOf( parts[ 0 ] ) * 60;
        int seconds = Integer.valueOf( parts[ 1 ] );
        int totalSeconds = minutes + seconds;

        //  距离>0.1 并且时长>5秒才进行提交
        if( Double.parseDouble( speedValue ) > 0.1 && totalSeconds > 5 ) {
            // Example: distance 1.5 over 150 s gives 1.5 * 3600 / 150 = 36. Above 50, only a
            // message is shown and nothing is uploaded.
            String pace = AppUtils.speedFormat.format( Double.valueOf( speedValue ) * 3600 / ( double ) totalSeconds );
            double n = Double.valueOf( speedValue ) * 3600 / ( double ) totalSeconds;
            if( n > 50 ) {
                AppUtils.showToast( getResources().getString( R.string.speed_abnormal ) );
            } else {
                // Example: count 300 over 150 s gives 300 / 150 * 60 = 120, truncated to an int.
                String perMinute = ( int ) ( ( float ) totalCount * 1f / ( float ) totalSeconds * 60f ) + "";

                BicycleUploadBean bean = new BicycleUploadBean("00", speedValue, energyValue, totalCount +  "", totalSeconds + "",
                        TimeUtils.format( startTime ), TimeUtils.format(TimeUtils.now() ), "4", pace, "", perMinute );

                RecordUploader.upload(bean);
            }
        } else if( Double.parseDouble( speedValue ) > 0 && Double.parseDouble( speedValue ) < 0.1 && totalSeconds > 0 && totalSeconds < 5 ) {
            AppUtils.showToast( getResources().getString( R.string.sport_too_short ) );
        }
        // The display is cleared and counters are reset whether or not an upload happened.
        clearSessionState();
        resetDisplay();
    }

    /**
     * Runs on the Timer thread every second and moves to the UI thread because it changes
     * elapsedSeconds and the time label. Ticks are skipped while paused or while the rate label
     * reads "0.0". Example: 75 s gives formatMinutes(1) + ":" + "15".
     */
    private class ElapsedTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if( manualMode || speedText.equals( "0.0" ) ) {
                        return;
                    }
                    elapsedSeconds += 1;
                    setTimeText( ( AppUtils.formatMinutes( elapsedSeconds / 60 ) ) + ":" + ( twoDigits( elapsedSeconds % 60 ) ) );
                }
            } );
        }
    }

    /**
     * Sets the connected text, grey colour and left icon on the status label.
     */
    private void showConnectedStatus() {
        connectStatusText.setText( getResources().getString( R.string.device_connected ) );
        connectStatusText.setTextColor( 0xff91929f );
        Drawable q = getResources().getDrawable( R.drawable.ble_connect );
        q.setBounds( q.getMinimumWidth(), q.getMinimumHeight(), 0, 0 );
        connectStatusText.setCompoundDrawablesWithIntrinsicBounds( q, null, null, null );
    }

    private IntentFilter bicycleIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * 初始化自行车服务
     */
    private void initBicycleService() {

        bicycleAddress = UserSession.getInstance().getBoatAddress();//选中的设备地址

        String[] parts = bicycleAddress.split(":");

        // The last two address parts are read as hex numbers.
        if (parts.length > 5) {
            addressPart4 = Integer.parseInt(HexUtil.toDecimalString(parts[4], 16));
            addressPart5 = Integer.parseInt(HexUtil.toDecimalString(parts[5], 16));
        }
        DebugLogger.log("=====   " + bicycleAddress);

        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            mBluetoothAdapter = bluetoothManager.getAdapter();

            // 蓝牙未开启时直接开启
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            bindService(new Intent(this, BicycleBluetoothService.class),
                    bicycleConnection, BIND_AUTO_CREATE);
            mHandler.postDelayed(bicycleTicker, 200);
            registerReceiver(bicycleReceiver, bicycleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手动连接设备
     */
    public void connectBicycle() {
        try {
            if( bicycleAddress != null ) {
                bicycleService.connect( bicycleAddress );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the start time for the upload bean; the first tick runs immediately, then one every
     * 1000 ms.
     */
    private void startTimer() {
        startTime = TimeUtils.now();
        timer = new Timer();
        elapsedTask = new ElapsedTimerTask();
        timer.schedule(elapsedTask, 0, 1000);
    }

    /**
     * Pads one-digit values: 5 gives "05", 12 gives "12".
     */
    public String twoDigits (int value){
        return value < 10 ? "0"
                + String.valueOf(value) : String
                .valueOf(value) + "";
    }

    /**
     * Sends the sync command, cancels the timer and its task, zeroes the counters and labels, and
     * clears isStart, which ends the local session.
     */
    private void resetDisplay() {
        sendCommand(syncCommand);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }

        elapsedSeconds = 0;
        totalCount = 0;
        countHigh = 0;
        countLow = 0;
        isStart = false;
        manualMode = false;

        progressBar.setProgress(0);
        setTotalText("0");
        distanceText.setText("0.0");
        setTimeText("00:00");
        setEnergyText("0");
        setSpeedText("0.00");
        setCadenceText("0");
        setStatusText("-");
        speedValue = "0.00";
    }

    /**
     * Formatted rate; the value "0.0" also tells ElapsedTimerTask that there is no motion.
     */
    String speedText = "0.0";

    private BluetoothGattCharacteristic heartWriteCharacteristic;
    private BluetoothGattCharacteristic heartNotifyCharacteristic;

    /**
     * Sets the disconnected text, red colour and left icon on the status label.
     */
    private void showDisconnectedStatus() {
        connectStatusText.setText( getResources().getString( R.string.device_disconnected ) );
        connectStatusText.setTextColor(0xfff64f4e);
        Drawable q = getResources().getDrawable( R.drawable.ble_unconnect );
        q.setBounds( q.getMinimumWidth(), q.getMinimumHeight(), 0, 0 );
        connectStatusText.setCompoundDrawablesWithIntrinsicBounds( q, null, null, null );
    }
}
