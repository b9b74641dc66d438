/*
 * Runs a Unity 3D cycling or rowing scene fed live by a Bluetooth LE fitness machine and an
 * optional heart-rate strap. onCreate picks the device address from the scene type, binds
 * BicycleBluetoothService and HeartBluetoothService, and registers broadcast receivers for both.
 * Each data broadcast is parsed into revolutions, speed, distance and kcal, and sent to Unity with
 * UnitySendMessage. Unity calls the public methods back by name to start counting (isBiking),
 * report results (getUnity3DSportResult) and read user data. Counters such as sumCircle, kcal,
 * distance and currentHeart are shared between the receivers, the one-second timer and the result
 * upload.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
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
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.android.dk.unity3d.UnityPlayerActivity;
import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.unity3d.player.UnityPlayer;

import dialog.LiveRoomDialog;
import dialog.MusicDialog;

import gatt.GattUuidUtils;
import gatt.GattUuids;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.HexUtil;
import app.util.LogUtil;
import app.util.NetworkUtils;
import app.util.TimeUtils;

import upload.RecordUploader;

import user.LocalDataStore;
import user.UserSession;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单车3D运动
 */
@SuppressLint("NewApi")
public class BicycleFor3DAndBLEActivity extends UnityPlayerActivity {

    /**
     * MAC of the bike or boat picked in onCreate; the service connection, connectDevice and
     * connectDevice2 connect to it, and its last two octets seed macOctet5 and macOctet6 for the
     * packet checksum.
     */
    public String address;

    public String deviceName;

    public String currentConnectbleDeviceId;

    /**
     * Static, so one LiveRoomDialog instance is shared by every instance of this activity until
     * onDestroy releases it.
     */
    static LiveRoomDialog liveDialog;

    MusicDialog musicDialog;

    public BluetoothAdapter mBluetoothAdapter;

    private boolean mNetworkAvailable;
    private BroadcastReceiver mNetworkReceiver;

    /**
     * Set in onServiceConnected and cleared on disconnect or teardown; it stays null until
     * bindService completes, so calls made before then throw and are caught by their callers.
     */
    public static BicycleBluetoothService mBluetoothLeService;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    /**
     * Chosen in displayGattServices by UUID match; notifications are enabled on it there.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * Target of every sendCommand write; while it is null, commands are dropped silently.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    final String K_VALUE = "04";    //固件版本

    public final String disConnectStr = "A5 55 01 5A";  //断开连接指令

    public final String clearData = "15 55 03 55";//归零指令

    String mode = "00"; //默认自由模式

    String modeStr = "";

    public String startTime = null, endTime;

    /**
     * Seconds counted by SportTimerTask; it also paces reconnect attempts, which run when it is a
     * multiple of 6.
     */
    private int totalTimes;   //运动总时间（秒）

    double sportKcal;

    int weight = 60;  //默认60

    double speed;

    double speedForSecond;


    String uid;

    /**
     * Set to true by getBLESatatus, so a later connect event also hides the Unity Bluetooth tips
     * panel.
     */
    boolean isIntoScence = false; //是否运动期间进入场景

    /**
     * Set by isBiking and cleared by the finishing call of getUnity3DSportResult; while false,
     * incoming packets only trigger a clearData resend instead of being parsed.
     */
    boolean isStartCount = false;  //是否开始正式运动

    /**
     * Selects how sendCommand encodes a command: true sends the raw string bytes, false parses
     * space-separated hex pairs.
     */
    boolean bicycle_ascii_mode = false; //为true时按ascii码发送指令

    private String scenseType = "1"; //场景类型：6、7、20 为划艇，8 为联网PK

    /**
     * Divisor for boat distance and speed in dataProcess; onCreate sets it from the stored boat
     * number, or to 0.25 when that number is -1.
     */
    float baseBoatNum = 2.0f;

    float baseBoatSpm = 4.0f;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    double timeDuration = 0;

    public boolean mConnected = false;

    public Handler mHandler = new Handler();

    /**
     * Completes the asynchronous bind: it initializes the service and connects to address, because
     * connectDevice in onCreate usually runs before this callback.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BicycleBluetoothService.BicycleBinder) service).getService();

            mBluetoothLeService.initialize();

            if (address != null) {
                mBluetoothLeService.connect(address); //连接address对应的设备
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Receives the bicycle service broadcasts: connect and disconnect update mConnected, service
     * discovery picks the characteristics, and data packets go to the parser matching BOAT_TYPE.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                if (isIntoScence) {
                    UnityPlayer.UnitySendMessage("movePlayer", "hideBLETipsPanel", "");
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                DebugLogger.log("BroadcastReceiver  " + 130 + "   " + "nnnnnnnnnnnnnn 333333  " + mConnected);
                mConnected = false;
                try {

                    // A dropped link may come from the adapter being switched off, so it is turned
                    // back on before the timer's reconnect attempts.
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If no reconnect has set mConnected within 40 seconds, Unity is told to abort
                // counting; a reconnect inside that window cancels nothing but makes the check
                // pass.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mConnected) {
                            UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
                        }
                    }
                }, 40000);
                updateConnectionState(R.string.disconnected); //更新连接状态
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Show all the supported services and characteristics on the user interface.
                try {
                    displayGattServices(mBluetoothLeService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {

                // Any data packet counts as proof of connection, so the state is refreshed on
                // every packet.
                updateConnectionState(R.string.connected);
                String data = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");

                DebugLogger.log(data + "   " + "BroadcastReceiver 蓝牙已连接 " + "nnnnnnnnnnnnnn 44444444444  " + mConnected);

                // Before isBiking starts a session, each packet answers with clearData so the
                // machine's counters stay at zero until counting begins.
                if (isStartCount) { //数据处理
                    if (BOAT_TYPE == 2) {
                        dataHuaweiBoatProcess(intent);
                    } else {
                        dataProcess(intent);
                    }

                } else {
                    sendCommand(clearData);
                }

            }

        }
    };

    String bikeType = "1";  //默认1

    /**
     * 1 or 2 depending on which boat device LocalDataStore reports in onCreate; only 2 switches
     * parsing to dataHuaweiBoatProcess.
     */
    int BOAT_TYPE = 0;

    /**
     * Parses a packet from the device type selected by BOAT_TYPE 2. It reads the revolution count,
     * distance, speed, kcal and boat type from fixed byte positions and sends them to Unity with a
     * leading "4" and the current heart rate.
     */
    private void dataHuaweiBoatProcess(Intent intent) {
        final String data = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] values = data.split(" ");

        // Zeroing handshake: after sendCommand sends clearData, the flag stays set and the command
        // is resent on each packet until a packet echoes the clearData text.
        if (isClearZeroStatus) {
            if (data.contains(clearData)) { //判断是否是归零指令
                isClearZeroStatus = false;
            } else {
                sendCommand(clearData);
            }
        }

        // Shorter packets carry no measurement, so nothing after the handshake runs for them.
        if (values.length < 15) {
            return;
        }

        // Bytes 6,5,4,3 are concatenated most significant first, so the device sends this count
        // low byte first.
        sumCircle = Long.parseLong(HexUtil.toDecimalString(values[6] + values[5] + values[4] + values[3], 16));

        // A three-byte value, bytes 12,11,10, divided by 1000 before formatting with
        // DISTANCE_FORMAT.
        double sumCircleMeter = Long.parseLong(HexUtil.toDecimalString(values[12] + values[11] + values[10], 16)) / (float) 1000.0;
        // Speed is an integer part from byte 13 plus hundredths from byte 14; for example 12 and
        // 34 give 12.34.
        speed = Double.parseDouble(HexUtil.toDecimalString(values[13], 16)) + Double.parseDouble(HexUtil.toDecimalString(values[14], 16)) / 100;
        kcal = "" + HexUtil.toDecimalString(values[9] + values[8], 16);
        distance = AppUtils.DISTANCE_FORMAT.format(sumCircleMeter);
        String boatType = "" + Integer.parseInt(HexUtil.toDecimalString(values[2], 16));
        // Field order Unity expects: type, speed, revolutions, kcal, distance, a fixed 0, boat
        // type, heart rate.
        UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity", "4," + speed + "," + sumCircle + "," + kcal + "," + distance + ",0," + boatType + "," + currentHeart);

    }

    /**
     * Last formatted distance; dataProcess, dataHuaweiBoatProcess and the Unity messages read and
     * write it.
     */
    String distance = "0.00";

    DecimalFormat df = new DecimalFormat("#####0.0");// 格式化小数

    String kcal = "0";

    String sp = "0";
    String circle = "0";
    long circleBoat = 0;
    /**
     * Total revolutions or strokes from the latest packet; the upload bean and the per-minute rate
     * in getUnity3DSportResult read it, and the finishing result resets it to 0.
     */
    long sumCircle = 0;
    long upCircle = 0;

    /**
     * Teardown order matters: clearData is sent while still connected, then the device is
     * disconnected, the receiver is unregistered and the service unbound; one try wraps all steps,
     * so an exception skips the rest.
     */
    public void DestoryBlueToothService() {
        try {
            sendCommand(clearData); //归零
            unConnectDevice();
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAccountId() {
        return UserSession.getInstance().getAccountId();
    }

    /**
     * Returns 5 when the session phone equals one of two fixed numbers and 0 otherwise; a null
     * phone throws.
     */
    public int getAdministrators() {
        DebugLogger.log("tttttttttttttttttt  " + UserSession.getInstance().getUserId());
        if (UserSession.getInstance().getPhone().equals("13800000001") || UserSession.getInstance().getPhone().equals("13800000002")) {
            return 5;
        }
        return 0;
    }


    /**
     * Called from Unity when a scene is entered; marks isIntoScence as a side effect before
     * reporting the link state.
     */
    public boolean getBLESatatus() {
        isIntoScence = true;
        return mConnected;
    }

    public boolean getBluetoothState() {

        return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
    }

    /**
     * Maps the stored level label, compared to localized strings, to "1", "2" or "3"; an unmatched
     * label keeps the default "1".
     */
    public String getGameLevel() {
        String gameLevel = "1";
        if (UserSession.getInstance().getGameLevel().equals(getString(R.string.standard))) {
            gameLevel = "1";
        } else if (UserSession.getInstance().getGameLevel().equals(getString(R.string.training))) {
            gameLevel = "2";
        } else if (UserSession.getInstance().getGameLevel().equals(getString(R.string.professional))) {
            gameLevel = "3";
        }
        return gameLevel;
    }

    public String getGameRounds() {
        return "" + UserSession.getInstance().getGameRounds();
    }


    public String getNicknameToUnity() {
        return UserSession.getInstance().getNickname();
    }


    /**
     * Only scene type "8" gets a JSON of own and opponent data taken from launch intent extras;
     * other scenes, or a JSON failure before creation, return an empty string.
     */
    public String getPKInfo() {
        JSONObject jobj = null;
        if (scenseType.equals("8")) {
            try {
                jobj = new JSONObject();
                jobj.put("selfAccountIdStr", UserSession.getInstance().getAccountId());
                jobj.put("selfHeadImageUrlStr", getIntent().getStringExtra("selfHeadImageUrlStr"));
                jobj.put("oppnentNickNameStr", getIntent().getStringExtra("oppnentNickNameStr"));
                jobj.put("oppnentAccountIdStr", getIntent().getStringExtra("oppnentAccountIdStr"));
                jobj.put("oppentHeadImageUrlStr", getIntent().getStringExtra("oppentHeadImageUrlStr"));
                jobj.put("oppnentSpendTimeStr", getIntent().getStringExtra("oppnentSpendTimeStr"));

                DebugLogger.log(getIntent().getStringExtra("oppnentSpendTimeStr") + " ccccc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jobj == null ? "" : jobj.toString();
    }

    public String getSceneType() {
        return scenseType;
    }

    /**
     * Index 8 of the stored user info holds the sex code; "1" is returned by default and for "1",
     * and "0" for any other non-empty value.
     */
    public String getSex() {
        LocalDataStore dbHelper = new LocalDataStore();
        Object[] objArray = dbHelper.getUserRow();
        if (objArray == null || objArray.length <= 2 || "null".equals(objArray[8].toString()) || objArray[8].toString().length() <= 0) {
            return "1";
        } else {
            if (objArray[8].toString().equals("1")) { //0 女 1 男
                return "1";
            } else {
                return "0";
            }
        }
    }

    /**
     * Called from Unity with the session summary. A true isFinish uploads the record once and
     * resets counters; false stores an intermediate record locally with status "0". Both paths
     * apply the same plausibility filters.
     */
    public void getUnity3DSportResult(String startTimeStr, final String distance, final String totalTimes, final String kcal, String endTimeStr, final String aid, String isFinish) {
        // totalTimes must be "minutes:seconds"; for example "12:30" gives 12*60+30 = 750 seconds,
        // and any other format throws.
        String[] timeTemp = totalTimes.split(":");
        int needTimes = Integer.valueOf(timeTemp[0]) * 60 + Integer.valueOf(timeTemp[1]);


        // Local record type that shadows the field: "4" for rowing scenes 6, 7 and 20, "7" when
        // the field bikeType is "2", otherwise "2".
        String bikeType = "2";

        if (scenseType.equals("6") || scenseType.equals("7") || scenseType.equals("20")) {
            bikeType = "4";
        } else {
            if (this.bikeType.equals("2")) {
                bikeType = "7";
            }
        }

        if (Boolean.parseBoolean(isFinish)) {

            // Guards against a second finish report: only the first one after isBiking reaches the
            // upload.
            if (!isStartCount) {
                return;
            }
            isStartCount = false;

            // Sessions under 0.1 km or 5 seconds or shorter are not recorded, but the zeroing
            // below still runs.
            if (Double.parseDouble(distance) >= 0.1 && needTimes > 5) {
                // Average km/h is distance * 3600 / seconds; for example 5.0 km in 750 s gives
                // 24.0.
                final String avgSpeed = AppUtils.SPEED_FORMAT.format(Double.valueOf(distance) * 3600 / (double) needTimes);
                // Averages above 50 km/h are treated as bad source data: a toast is shown and
                // nothing is uploaded.
                if ((Double.valueOf(distance) * 3600 / (double) needTimes > 50)) {
                    AppUtils.showToast(getResources().getString(R.string.speed_src_err));
                } else {
                    // 1 to under 5 km sets distance level 1, and 5 km or more sets level 2.
                    if ((Double.valueOf(distance) >= 1 && Double.valueOf(distance) < 5)) {
                        UserSession.getInstance().setDistanceLevel(1, true);
                    } else if (Double.valueOf(distance) >= 5) {
                        UserSession.getInstance().setDistanceLevel(2, true);
                    }
                    LogUtil.log("3D 场景  蓝牙  运动完上传数据  ");
                    // The last field is revolutions per minute, sumCircle / seconds * 60; for
                    // example 1500 over 750 s gives 120.
                    RecordUploader.upload(new BicycleUploadBean(aid, distance, kcal, sumCircle + "", needTimes + "", TimeUtils.formatTime(startTimeStr), TimeUtils.formatTime(endTimeStr), bikeType, avgSpeed, "", ((int) (sumCircle * 1.0f / needTimes * 60)) + ""));

                }

                DebugLogger.log("sssssssss: startTime: " + startTimeStr + " end " + endTimeStr + " distance: " + distance + " totalTimes: " + totalTimes + " kcal: " + kcal + "   avgspeed  " + avgSpeed);
            }

            // Zeroes the machine and local counters so the next session starts from 0.
            sendCommand(clearData);

            circleBoat = 0;
            upCircle = 0;
            sumCircle = 0;

        } else {
            // Interim reports keep counting active and only store a local record when the same
            // distance, time and speed limits pass.
            if (Double.parseDouble(distance) >= 0.1 && needTimes > 5) {
                final String avgSpeed = AppUtils.SPEED_FORMAT.format(Double.valueOf(distance) * 3600 / (double) needTimes);

                if (!(Double.valueOf(distance) * 3600 / (double) needTimes > 50)) {

                    DebugLogger.log("ssssssssssssssssss" + "   " + "插入数据库：");
                    LocalDataStore localDataStore = new LocalDataStore();
                    BicycleUploadBean recordModelT = new BicycleUploadBean(aid, distance, kcal, sumCircle + "", needTimes + "", TimeUtils.formatTime(startTimeStr), TimeUtils.formatTime(endTimeStr), bikeType, avgSpeed, "0", ((int) (sumCircle * 1.0f / needTimes * 60)) + "");
                    localDataStore.saveSportData(recordModelT);
                }

            }

        }
    }


    public String getUserAvatar() {
        LocalDataStore localDataStore = new LocalDataStore();
        String lastUrl = localDataStore.getUserColumn("imageUrl");
        DebugLogger.log(lastUrl + "          xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        if (lastUrl == null || "".equals(lastUrl) || "null".equals(lastUrl)) {
            DebugLogger.log("xxxxxxxxxxxxxx2222  " + net.ApiUrls.IMAGE_URL + "avatar/default_avatar.png");
            return net.ApiUrls.IMAGE_URL + "avatar/default_avatar.png";
        } else {
            DebugLogger.log("xxxxxxxxxxxxxx11111  " + net.ApiUrls.IMAGE_URL + lastUrl);
            return net.ApiUrls.IMAGE_URL + lastUrl;
        }

    }

    /**
     * Walks the discovered services and characteristics, rebuilding mGattCharacteristics each
     * time. Notify and write characteristics are picked by comparing UUIDs with GattUuids
     * constants, ignoring case. The name and UUID maps are built per entry with GattUuids.lookup,
     * falling back to the "unknown" strings.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service); //未知
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic); //未知
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>(); //服务
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>(); //特性

        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, GattUuids.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            // 构造特性列表
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // 循环特性
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, GattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    // A match with either notify UUID replaces mNotifyCharacteristic and enables
                    // notifications, which is what starts the data broadcasts.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID) == 0 || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID_2) == 0) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.enableNotification(gattCharacteristic, true);
                    }


                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                    // Either write UUID makes the characteristic the target of sendCommand; a
                    // later match overwrites an earlier one.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID_2) == 0) {
                        mWriteCharacteristic = gattCharacteristic;
                    }

                }

            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

    }



    /**
     * Registers mNetworkReceiver for connectivity changes, so initNetwork must have created it
     * first.
     */
    private void registerNetworkReceiver() {
        IntentFilter mNetworkFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, mNetworkFilter);
    }

    /**
     * Null-checked and nulled, so repeated calls unregister only once.
     */
    public void unRegisterNetworkReceiver() {
        if (null != mNetworkReceiver) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }

    /**
     * Runs on the UI thread because Unity calls in from its own thread. The dialog is created once
     * and reused; listeners are reattached on each call.
     */
    public void showMusic() {
        DebugLogger.log("sssssssss   showWatchLive");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (musicDialog == null) {
                    musicDialog = new MusicDialog(BicycleFor3DAndBLEActivity.this, R.style.audioDialog);
                    DebugLogger.log("CCCCCCCCCCCCCCCC 1111  ");
                } else {
                    DebugLogger.log("CCCCCCCCCCCCCCCC    2222222222222   ");
                }
                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel stops playback and hides instead of dismissing, so the same
                        // dialog can be shown again; onDestroy releases and dismisses it.
                        musicDialog.stopMusic();
                        musicDialog.hide();

                    }
                });

                musicDialog.setOnCloseListener(new MusicDialog.MusicDialogCloseListener() {
                    @Override
                    public void onClose() {
                        closeMusic();
                    }
                });


                // The list is loaded and the view initialized after show, on every call.
                musicDialog.show();

                musicDialog.loadMusicList();  //获取音乐播放列表

                musicDialog.initView();  //初始化视图


            }
        });
    }

    /**
     * Tells the Unity object "Globa" to run showInnerMusic when the music dialog closes.
     */
    public void closeMusic() {
        UnityPlayer.UnitySendMessage("Globa", "showInnerMusic", "");

    }

    //  听课场景的视频
    public void showWatchLive() {
        DebugLogger.log("sssssssss   showWatchLive");
        // Same pattern as showMusic: UI thread, a lazily created shared dialog, and a cancel that
        // stops playback and hides.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (liveDialog == null) {
                    liveDialog = new LiveRoomDialog(BicycleFor3DAndBLEActivity.this, R.style.audioDialog);
                }
                liveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        liveDialog.stopPlayback();
                        liveDialog.hide();

                    }
                });


                liveDialog.show();
                liveDialog.playVideo();

            }
        });
    }


    /**
     * Reconnects the bike and queues clearData, then the heart strap. sendCommand does nothing
     * while mConnected is false, so the zeroing only takes effect on an existing link. A null
     * service throws and is caught, skipping the heart connect too.
     */
    public void connectDevice() {

        try {
            if (address != null) {
                mBluetoothLeService.connect(address);
                sendCommand(clearData);
            }

            connectHeartDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connects the heart strap only when an address is stored; errors, including an unbound
     * service, are caught.
     */
    public void connectHeartDevice() {

        try {
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Bike-only reconnect without zeroing, used by SportTimerTask every sixth second while
     * disconnected.
     */
    public void connectDevice2() {
        DebugLogger.log(address + " connectDevice2   " + "nnnnnnnnnnnnnn 222222222222222222222222222222"
                + "开始连接  " + mConnected);
        try {
            if (address != null) {
                mBluetoothLeService.connect(address);
                DebugLogger.log(address + " connectDevice2   " + "nnnnnnnnnnnnnn 11111111111111111"
                        + "开始连接  " + mConnected);
            }
        } catch (Exception e) {
            DebugLogger.log(address + " connectDevice2   " + "nnnnnnnnnnnnnn 155555555555555555eeeeeeeeeeeeeee  "
                    + mConnected);
            e.printStackTrace();
        }
    }

    /**
     * A null service throws inside the try and is only logged.
     */
    public void unConnectDevice() {
        try {
            mBluetoothLeService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private SportTimerTask earphoneTask;
    private Timer earphoneTimer;

    /**
     * Starts the session clock: startTime is stamped and SportTimerTask runs at once and then
     * every 1000 ms. Each call creates a new Timer.
     */
    private void earphoneSportTime() {
        startTime = TimeUtils.getCurrentTime();
        if (earphoneTimer != null) {
            earphoneTimer.cancel();
        }
        earphoneTimer = new Timer();
        earphoneTask = new SportTimerTask();
        earphoneTimer.schedule(earphoneTask, 0, 1000); //开始计数

    }


    /**
     * Actions the bicycle service broadcasts; mGattUpdateReceiver only sees these four.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Encodes and writes a command to mWriteCharacteristic. Nothing happens unless mConnected is
     * set. Sending clearData while connected sets isClearZeroStatus, starting the zeroing
     * handshake that the parsers finish.
     */
    public void sendCommand(String str) {

        if (mConnected) {
            if (mWriteCharacteristic != null) {
                if (str.length() == 0) {
                    return;
                }
                byte[] value = {};

                // Hex mode expects pairs separated by single spaces, so each byte takes 3
                // characters except the last.
                if (!bicycle_ascii_mode) {    //十六进制指令，以空格分隔

                    // Byte count rounds up: "A5 55 01 5A" has 11 characters, 11/3 = 3 remainder 2,
                    // giving 4 bytes.
                    value = new byte[str.length() / 3 + (str.length() % 3 == 0 ? 0 : 1)];
                    int k = 0;
                    for (int j = 0; j < str.length(); j += 3) {

                        // Takes two characters from each 3-character step, clipped at the end of
                        // the string.
                        String tmp = str.substring(j, (j + 2) > str.length() ? str.length() : j + 2);
                        if (is_hex_char(tmp)) {
                            if (k < value.length) {
                                value[k] = (byte) Integer.parseInt(tmp, 16);
                                k++;
                            } else {
                                break;
                            }

                        } else {
                            // One non-hex pair drops the whole command without writing anything.
                            return;
                        }
                    }

                    if (mWriteCharacteristic != null && mBluetoothLeService != null) {
                        mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, value);
                    }
                } else {    //ascii模式

                    // ASCII mode sends the string's bytes in the platform default charset; the
                    // array allocated just before is replaced.
                    value = new byte[str.length()];
                    value = str.getBytes();
                    mBluetoothLeService.writeCharacteristic(mWriteCharacteristic, value);
                }

            }
            // Set even when no write characteristic exists, so the parsers resend clearData until
            // it is echoed.
            if (str.contains(clearData)) {
                isClearZeroStatus = true;
            }
        }

    }

    /**
     * True when every character is 0-9, a-f or A-F by code point; an empty string returns true.
     */
    public static boolean is_hex_char(String str) {
        for (int i = 0; i < str.length(); i++)
            if (!((str.charAt(i) >= 48 && str.charAt(i) <= 57)
                    || (str.charAt(i) >= 97 && str.charAt(i) <= 102)
                    || (str.charAt(i) >= 65 && str.charAt(i) <= 70)))
                return false;

        return true;
    }

    /**
     * Ticks once a second on the UI thread, so it can touch the same fields as the receivers
     * without extra locking. It retries dropped links every sixth tick and adds to the timer-based
     * kcal estimate.
     */
    private class SportTimerTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    DebugLogger.log("EarphoneTask " + 764 + "  isIntoScence:" + isIntoScence + "   " + "nnnnnnnnnnnnnn 77777777777  " + mConnected);
                    // totalTimes starts at 0, so the first tick after isBiking already retries,
                    // then ticks 6, 12 and so on.
                    if (!mConnected) {
                        if (totalTimes % 6 == 0) {
                            connectDevice2();
                        }
                    }
                    if (!mHeartConnected) {
                        if (totalTimes % 6 == 0) {
                            connectHeartDevice();
                        }
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");

                    totalTimes += 1; //秒计数
                    // Adds one second's share of speedForSecond * 70.3 per hour; this writes the
                    // same kcal field the packet parsers overwrite.
                    sportKcal = sportKcal + (speedForSecond * 70.3) / 3600;
                    kcal = AppUtils.KCAL_FORMAT.format(sportKcal);
                }
            });
        }

    }

    /**
     * Sets up the bicycle link in order: check BLE support, enable the adapter, bind the service,
     * start RSSI polling and register the broadcast receiver. Without BLE support it returns after
     * a toast, leaving mBluetoothAdapter null, which getBluetoothState allows for.
     */
    private void initble() {
        try {

            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            //获取到mBluetoothAdapter
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {

                mBluetoothAdapter.enable();
            }

            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);

            // Binding is asynchronous; the connect happens in mServiceConnection once the service
            // is available.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            // Starts the self-repeating RSSI poll every 200 ms; onDestroy stops it with
            // removeCallbacksAndMessages.
            mHandler.postDelayed(runnable, 200);  //获取信号值

            registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android 13, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older
     * versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Last two MAC octets of address, parsed in onCreate and used only in the 0xc8 packet
     * checksum.
     */
    int macOctet5, macOctet6;

    /**
     * Reposts itself every 200 ms and keeps running while mBluetoothLeService is null, so polling
     * resumes once the bind completes.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readRssi();

            }
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * Starts at 0; once set to -1 the device is disconnected and later packets that are neither
     * 0xc8 nor rowing are dropped.
     */
    int interruptTime = 0;

    /**
     * Parses a space-separated hex packet of at least 20 fields from the bike or non-BOAT_TYPE-2
     * rower. It validates it, computes revolutions, distance, speed and kcal, and sends them to
     * Unity. Rowing scenes 6, 7 and 20 use the stroke formulas; other scenes use wheel length 4.3
     * or 5.8 chosen by bikeType.
     */
    private void dataProcess(Intent intent) {

        final String data = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] values = data.split(" ");
        DebugLogger.log("dataProcess" + "   " + "=======蓝牙数据：" + data);

        if (isClearZeroStatus) {
            if (values.length >= 20) {
                upCircle = Long.parseLong(HexUtil.toDecimalString(values[6] + values[7], 16));
                circleBoat = Long.parseLong(HexUtil.toDecimalString(values[8] + values[9], 16));
                // Bytes 6-7 count wraps of the 16-bit counter in bytes 8-9, multiplied by 65536;
                // for example upCircle 1 and circleBoat 10 give 65546.
                sumCircle = upCircle * 65536 + circleBoat;
            }

            // Zeroing counts as done when the packet echoes clearData or the count has fallen
            // below 100; for example a count of 250 triggers another clearData.
            if (data.contains(clearData) || sumCircle < 100) { //判断是否是归零指令
                isClearZeroStatus = false;
            } else {
                sendCommand(clearData);
            }
        }

        if (values.length >= 20) {
            // Packets whose byte 12 is 2 or more are ignored entirely.
            if (Integer.parseInt(HexUtil.toDecimalString(values[12], 16)) >= 2) {
                return;
            }
            // When byte 17 is 0xc8, byte 18 must equal a checksum built from bytes 3, 9 and 8 with
            // the MAC octets. For example, byte 3 = 16 and macOctet5 = 42 give 58 % 7 = 2 for the
            // first term. The sum ranges from 0 to 25.
            if (Integer.parseInt(HexUtil.toDecimalString(values[17], 16)) == 0xc8) {
                // 校验位与设备MAC地址相关
                int num1 = (Integer.valueOf(HexUtil.toDecimalString(values[3], 16)) + macOctet5) % 7;
                int num2 = (Integer.valueOf(HexUtil.toDecimalString(values[9], 16)) + macOctet6) % 2;
                int num3 = (Integer.valueOf(HexUtil.toDecimalString(values[8], 16)) + 0x6a) % 19;
                int result = num1 + num2 + num3;
                if (result != Integer.parseInt(HexUtil.toDecimalString(values[18], 16))) {
                    return;
                }
            } else {
                // Rowing scenes skip the interrupt handling.
                if (!(scenseType.equals("6") || scenseType.equals("7") || scenseType.equals("20"))) {
                    int checkIntermpt = Integer.valueOf(HexUtil.toDecimalString(values[12], 16));
                    if (interruptTime == 0) {
                        if (checkIntermpt > 1 && checkIntermpt < 30) {  //中断计时
                            interruptTime = -1;
                            unConnectDevice();
                            return;
                        }
                    } else {
                        return;
                    }

                }
            }

            // Byte 10 is forwarded to Unity as is, in hex text.
            String transPondType = values[10];
            if (scenseType.equals("6") || scenseType.equals("7") || scenseType.equals("20")) {  //划艇游戏

                DebugLogger.log(1.88 + "   " + "vv  " + 207 + "   " +
                        HexUtil.toDecimalString(values[14], 16));

                upCircle = Long.parseLong(HexUtil.toDecimalString(values[6] + values[7], 16));
                circleBoat = Long.parseLong(HexUtil.toDecimalString(values[8] + values[9], 16));
                sumCircle = upCircle * 65536 + circleBoat;

                // Strokes times 1.88 m, in km, divided by baseBoatNum; for example 1000 strokes
                // with baseBoatNum 2 gives 0.94.
                double sumCircleMeter = (sumCircle * 1.88) / 1000 / baseBoatNum;
                // The stroke rate from bytes 2-3 times 60 and 1.88 / 1000, divided by baseBoatNum;
                // for example 40 with baseBoatNum 2 gives 2.256.
                double boatSpeed = (Double.parseDouble(HexUtil.toDecimalString(values[2] + values[3], 16)) * 60 * 1.88 / 1000) / baseBoatNum;
                // Capped at 50; the local named distance below actually carries this speed with
                // one decimal.
                boatSpeed = boatSpeed > 50 ? 50 : boatSpeed;

                DecimalFormat format = new DecimalFormat("#####0.0");
                final String distance = format.format(boatSpeed);

                String cadence = HexUtil.toDecimalString(values[2] + values[3], 16);
                String boatType = "1";
                // kcal is derived from distance alone at 15 per km-unit, replacing any timer
                // estimate.
                kcal = AppUtils.KCAL_FORMAT.format(sumCircleMeter * 15);
                this.distance = AppUtils.DISTANCE_FORMAT.format(sumCircleMeter);
                // Rower field order: boat type "1", speed, strokes, kcal, distance, byte 10,
                // cadence, heart rate.
                UnityPlayer.UnitySendMessage("movePlayer", "sendBoatDataToUnity", boatType + "," + distance + "," + sumCircle + "," + kcal + "," + this.distance + "," + transPondType + "," + cadence + "," + currentHeart);
            } else {
                // Metres per revolution: 4.3 when bikeType is "1" (main bicycle address set), 5.8
                // otherwise.
                double circleHeight;
                if (bikeType.equals("1")) {
                    circleHeight = 4.3;
                } else {
                    circleHeight = 5.8;
                }

                upCircle = Long.parseLong(HexUtil.toDecimalString(values[6] + values[7], 16));
                circleBoat = Long.parseLong(HexUtil.toDecimalString(values[8] + values[9], 16));
                sumCircle = upCircle * 65536 + circleBoat;

                // For example 1000 revolutions at 4.3 m give 4.3 km.
                double sumCircleMeter = sumCircle * circleHeight / 1000;
                // Cadence from bytes 2-3 times 60 and circleHeight / 1000 gives km/h; for example
                // 80 at 4.3 gives 20.64.
                double bicycleRealSpeed = Double.parseDouble(HexUtil.toDecimalString(values[2] + values[3], 16)) * 60 * circleHeight / 1000;

                // Capped at 60 km/h before formatting with one decimal.
                bicycleRealSpeed = bicycleRealSpeed > 60 ? 60 : bicycleRealSpeed;

                final String speed = df.format(bicycleRealSpeed);
                String cadenceT = HexUtil.toDecimalString(values[2] + values[3], 16);
                kcal = AppUtils.KCAL_FORMAT.format(sumCircleMeter * 15);
                distance = AppUtils.DISTANCE_FORMAT.format(sumCircleMeter);
                // Bike field order: speed, revolutions, kcal, distance, byte 10, cadence, heart
                // rate.
                UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByBLE", speed + "," + sumCircle + "," + kcal + "," + distance + "," + transPondType + "," + cadenceT + "," + currentHeart);

            }
            DebugLogger.log(upCircle + "   " + circleBoat + "   " + sumCircle + "  ");
        }
        return;

    }

    /**
     * Sets up the session from the launch intent and user session, then starts both Bluetooth
     * links and the network listener. The "type" extra must be present and address must be a
     * colon-separated MAC with at least six parts, otherwise this throws before any Bluetooth
     * setup.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scenseType = getIntent().getStringExtra("type");


        DebugLogger.log(scenseType + "  vvvvv    lastssssssssss ");
        // BOAT_TYPE follows the first stored device type found, checked in this order.
        LocalDataStore dbHelper = new LocalDataStore();
        if (dbHelper.hasBoatProDevice()) {
            BOAT_TYPE = 1;
        } else if (dbHelper.hasYejQmDevice()) {
            BOAT_TYPE = 2;
        }

        if (scenseType.equals("6") || scenseType.equals("7") || scenseType.equals("20")) {  //划艇游戏
            address = UserSession.getInstance().getBoatAddress();
            int num = UserSession.getInstance().getBoatNum();
            // A stored boat number of -1 selects divisors 0.25 and 1.0; otherwise, for example 2
            // gives 2.0 and 4.0.
            if (num == -1) {
                baseBoatNum = 0.25f;
                baseBoatSpm = 1.0f;
            } else {
                baseBoatNum = num;
                baseBoatSpm = num * 2;
            }
        } else {
            // Prefers the main bicycle address and falls back to the other one; bikeType records
            // which was used and so selects the wheel length in dataProcess.
            address = !UserSession.getInstance().getBicycleAddress().equals("") ? UserSession.getInstance().getBicycleAddress() : UserSession.getInstance().getOtherBicycleAddress();
            bikeType = !UserSession.getInstance().getBicycleAddress().equals("") ? "1" : "2";
        }

        // Octets 5 and 6 of the MAC become macOctet5 and macOctet6 for the checksum.
        String octet5 = address.split(":")[4];
        String octet6 = address.split(":")[5];

        macOctet5 = Integer.parseInt(HexUtil.toDecimalString(octet5, 16));
        macOctet6 = Integer.parseInt(HexUtil.toDecimalString(octet6, 16));

        // The heart setup must come before connectDevice so that addressHeart is set when the
        // heart connect runs.
        initble();
        initHeartBLE();
        connectDevice();
        initNetwork();

    }

    /**
     * Releases dialogs, stops every Handler callback (both RSSI polls and the 40-second check),
     * tears down both Bluetooth links, the network receiver and the timer, and resets the time
     * counter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        DebugLogger.log("onDestroy=======   ");
        if (liveDialog != null) {
            liveDialog.release();
            liveDialog.dismiss();
            liveDialog = null;
        }
        if (musicDialog != null) {
            musicDialog.release();
            musicDialog.dismiss();
        }
        // Removing callbacks before nulling mHandler stops the self-reposting RSSI runnables.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        DestoryBlueToothService();
        destoryHeartBlueToothService();
        address = null;
        unRegisterNetworkReceiver();
        if (earphoneTimer != null) {
            earphoneTimer.cancel();
            earphoneTimer = null;
        }

        if (earphoneTask != null) {
            earphoneTask.cancel();
            earphoneTask = null;
        }
        totalTimes = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the acquire in onResume, which creates a new lock on every resume.
        if (null != wakeLock)
            wakeLock.release();

    }

    android.os.PowerManager.WakeLock wakeLock;

    /**
     * Holds a bright-screen wake lock while in the foreground and registers the heart receiver the
     * first time only, since the field stays set afterwards.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onResume() {
        super.onResume();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ContentValues");
        wakeLock.acquire();

        if (mHeartGattUpdateReceiver == null) {
            RegisterHeartBroadcastReceiver();
            registerAppReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
        }
    }


    /**
     * On the UI thread, sends clearData, disconnects the bike and quits the Unity player before
     * the normal back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                DebugLogger.log("QQQQQ" + "   " + 242);
                DestoryBlueToothService();
                mUnityPlayer.quit();
            }
        });

        super.onBackPressed();
    }

    /**
     * Called on connect, disconnect and every data packet, but does nothing.
     */
    public void updateConnectionState(int resourceId) {

    }


    /**
     * Creates the heart-rate receiver, which keeps mHeartConnected and currentHeart current;
     * onResume registers it with heartIntentFilter.
     */
    public void RegisterHeartBroadcastReceiver() { //声明一个广播接收器
        mHeartGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                final String action = intent.getAction();

                if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) { //蓝牙连接
                    mHeartConnected = true;
                    DebugLogger.log("ccccccccccccccccccccccccc    77555 蓝牙已连接了  ");

                } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) { //蓝牙断开连接
                    mHeartConnected = false;
                    // Resetting to "0" makes the Unity messages report no heart rate while the
                    // strap is disconnected.
                    currentHeart = "0";
                    DebugLogger.log("ccccccccccccccccccccccccc    77555  未连接 ");
                } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Show all the supported services and characteristics on the user interface.
                    try {
                        displayHeartGattServices(mHeartBluetoothService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {

                    // Data also implies a live link, and the trimmed payload is stored as is in
                    // currentHeart for the Unity messages.
                    mHeartConnected = true;
                    String data = intent.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA");
                    data = data.trim();
                    currentHeart = data;
                    DebugLogger.log(currentHeart + "   ccccccccccccccccccccccccc    77555   " + data);

                }
            }
        };
    }

    String heartrate;

    /**
     * Static, set by mHeartServiceConnection; null until the bind completes and after teardown.
     */
    public static HeartBluetoothService mHeartBluetoothService;

    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;

    private BluetoothGattCharacteristic mHeartWriteCharacteristic;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    public String addressHeart;

    public boolean mHeartConnected = false;

    private BroadcastReceiver mHeartGattUpdateReceiver;

    /**
     * Heart-strap version of displayGattServices: it uses GattUuidUtils and matches only one
     * notify UUID and one write UUID. A notify match enables the notifications that drive the
     * heart data broadcasts.
     */
    @SuppressLint("NewApi")
    @TargetApi(18)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service); //未知
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic); //未知
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>(); //服务
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>(); //特性
        mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, GattUuidUtils.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            // 构造特性列表
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // 循环特性
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, GattUuidUtils.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                final int charaProp = gattCharacteristic.getProperties();

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.NOTIFY_UUID) == 0) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        mHeartBluetoothService.enableNotification(gattCharacteristic, true);
                    }


                }
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuidUtils.WRITE_UUID) == 0) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }

                }

            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);

        }
    }

    /**
     * Polls the heart strap's RSSI every 200 ms on the shared mHandler, reposting even while the
     * service is unbound.
     */
    Runnable runnableHeart = new Runnable() {
        @Override
        public void run() {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.readRssi();

            }
            mHandler.postDelayed(this, 200);
        }
    };
    /**
     * Set by sendCommand when clearData goes out and cleared by the parsers once the device shows
     * zeroed counters.
     */
    boolean isClearZeroStatus = false; //用于判断指令是否已下发

    /**
     * Heart rate text appended as the last field of every Unity data message; "0" when unknown.
     */
    public String currentHeart = "0";

    /**
     * Reads the stored strap address, binds HeartBluetoothService, whose connection callback
     * connects, and starts its RSSI poll.
     */
    private void initHeartBLE() {
        addressHeart = UserSession.getInstance().getHeartAddress();

        Intent heartgattServiceIntent = new Intent(this, HeartBluetoothService.class);

        bindService(heartgattServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);

    }

    /**
     * Initializes the heart service and connects to addressHeart once bound, as onCreate's
     * connectHeartDevice may run before this.
     */
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {

        @Override

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service).getService();
            mHeartBluetoothService.initialize();

            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart); //连接addressHeart对应的设备

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };

    /**
     * One try covers all steps, so a failure, such as unregistering a receiver never registered,
     * skips unbinding and clearing the address.
     */
    public void destoryHeartBlueToothService() {
        try {
            unConnectHeartDevice();
            unregisterReceiver(mHeartGattUpdateReceiver);
            unbindService(mHeartServiceConnection);
            mHeartBluetoothService = null;
            addressHeart = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from Unity when riding starts. It enables packet parsing, reconnects and zeroes the
     * machine, and restarts the one-second clock from 0.
     */
    public void isBiking(String str) {
        DebugLogger.log(" " + "isBiking   15766666666666666666    " + str);

        isStartCount = true;
        connectDevice();  //重新连接
        // This repeats the clearData from connectDevice; both only go out when the link is already
        // up.
        sendCommand(clearData); //归零

        totalTimes = 0;
        earphoneSportTime();

        DebugLogger.log("是否在主线程：" + AppUtils.isMainThread());

    }

    /**
     * Replaces any earlier network receiver with a new one and registers it.
     */
    public void initNetwork() {
        unRegisterNetworkReceiver();
        mNetworkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mNetworkAvailable = NetworkUtils.isNetworkAvailable(BicycleFor3DAndBLEActivity.this);

                    if (mNetworkAvailable == false) {

                        // Only online PK scene "8" tells Unity about the lost connection; other
                        // scenes ignore it.
                        if (scenseType.equals("8")) {
                            UnityPlayer.UnitySendMessage("movePlayer", "brokenNetwork", "");

                        }

                    }
                }
            }
        };
        registerNetworkReceiver();
    }

}
