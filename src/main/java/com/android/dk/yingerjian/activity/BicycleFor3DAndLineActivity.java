/*
 * Runs a Unity 3D cycling scene and feeds it live ride data and user details through public
 * methods that the Unity side calls by name. onCreate registers headset-plug, GATT and
 * connectivity receivers and binds the earphone speed service and the heart-rate Bluetooth
 * service; onDestroy undoes this setup. While isStartCount is set, each getSportData callback
 * sends speed, turn count, time and the latest heart-rate string to the Unity object "movePlayer".
 * When a ride ends, getUnity3DSportResult checks distance and average speed, then either uploads
 * the record and grants rewards or only saves it locally, depending on the start flag.
 */
package com.android.dk.yingerjian.activity;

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
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.android.dk.unity3d.UnityPlayerActivity;
import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.android.dk.yingerjian.services.EarphoneSpeedService;
import com.unity3d.player.UnityPlayer;

import user.UserSession;
import user.LocalDataStore;

import dialog.LiveRoomDialog;
import dialog.MusicDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import network.ApiUrls;
import network.HttpClient;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.DeviceInfo;
import app.util.MediaButtonReceiver;
import app.util.NetworkUtils;
import app.util.TimeUtils;
import app.util.LogUtil;

import gatt.GattUuidUtils;
import receiver.EarphoneBroadcastReceiver;
import upload.RecordUploader;

public class BicycleFor3DAndLineActivity extends UnityPlayerActivity implements EarphoneSpeedService.EarphoneSpeedCallback, EarphoneBroadcastReceiver.EarphoneListener {

    /**
     * Static handle to the live activity. It is set in onCreate and cleared in onDestroy, so
     * getInstance returns null outside that window.
     */
    private static BicycleFor3DAndLineActivity unity3dContext;

    public BicycleFor3DAndLineActivity() {
    }

    /**
     * Lets code without a Context reach the running activity; callers must cope with null once it
     * is destroyed.
     */
    public static BicycleFor3DAndLineActivity getInstance() {
        return unity3dContext;
    }

    private ComponentName mComponentName;
    /**
     * Set and cleared by the headset listener callbacks; isBiking refuses to start counting while
     * it is false.
     */
    public boolean isConnextEarphone = false; // 是否连接了耳机
    /**
     * Gates getSportData: while false, speed callbacks only update speed and earphoneCircle, and
     * nothing is sent to Unity.
     */
    private boolean isStartCount = false; // 是否开始计数
    private double weight = 60; // 体重,目前写死
    /**
     * Formatted kilometres and calories, recomputed as strings on each counted speed callback.
     */
    String distance = "0.00";
    String kcal = "0";
    private EarphoneSpeedService speedService; // 用于获取耳机线速度
    private AudioManager mAudioManager;
    private boolean mEarphoneConnect = false;
    private double speed;
    private double maxSpeed;
    /**
     * Cumulative turn count from the speed service, reused by getUnity3DSportResult for the record
     * and the cadence field.
     */
    private int earphoneCircle;
    private long firstime = 0;
    EarphoneBroadcastReceiver earphoneBroadcast; // 用于获取耳机插拔信息,自动开始,停止运动
    public boolean isAlive = true;
    MusicDialog musicDialog;
    /**
     * 场景类型
     */
    private String scenseType = "1";

    PowerManager.WakeLock wakeLock;// 唤醒锁

    /**
     * On connect the activity registers itself as listener and zeroes the counters, so a ride
     * begins from zero.
     */
    private ServiceConnection mSpeedConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            speedService = ((EarphoneSpeedService.EarphoneSpeedBinder) service).getService();
            speedService.setSportDataListener(BicycleFor3DAndLineActivity.this);
            mEarphoneConnect = true;
            // 开始运动前需要清零
            speedService.resetCounters();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is cleared before the reference is dropped, so the service no longer
            // calls back into this activity.
            speedService.setSportDataListener(null);
            mEarphoneConnect = false;
            speedService = null;
        }
    };

    public Handler mHandler = new Handler();
	/*
	 * 心率设备方面
	 */
    public static HeartBluetoothService mHeartBluetoothService; /* 心率蓝牙连接管理 */

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Read from UserSession in initHeartBLE; while null, neither the bind callback nor
     * connectHeartDevice attempts a connection.
     */
    public String addressHeart;
    /**
     * Latest heart rate as text, appended to each Unity data message; it is reset to "0" on
     * disconnect so Unity does not keep showing an old value.
     */
    public String currentHeart="0";

    private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
    private BluetoothGattCharacteristic mHeartWriteCharacteristic;

    /**
     * Connects immediately if an address is already known, because bindService completes
     * asynchronously after initHeartBLE has returned.
     */
    private ServiceConnection mHeartServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHeartBluetoothService = ((HeartBluetoothService.HeartBluetoothBinder) service).getService();
            mHeartBluetoothService.initialize();
            if (addressHeart != null) {
                mHeartBluetoothService.connect(addressHeart);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHeartBluetoothService = null;
        }
    };

    /**
     * Tracks link state and heart rate from the service's broadcasts. The services-discovered step
     * finds the characteristics and turns on notifications, after which data broadcasts arrive.
     */
    private BroadcastReceiver mHeartGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED".equals(action)) {
                mHeartConnected = true;
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED".equals(action)) {
                mHeartConnected = false;
                currentHeart = "0";
            } else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // The catch keeps any failure here, such as a null service reference after
                    // unbinding, from escaping onReceive.
                    displayHeartGattServices(mHeartBluetoothService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE".equals(action)) {
                mHeartConnected = true;
                // The extra is stored as trimmed text without parsing, so Unity receives it as the
                // service formatted it.
                String heartRate = intent
                        .getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA")
                        .trim();
                currentHeart = heartRate;
            }
        }
    };

    /**
     * Rebuilt on each discovery, with one inner list per service in the order the services were
     * reported.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Walks every service and characteristic and names each UUID through GattUuidUtils, with a
     * fallback string for unknown ones. It picks out the notify and write characteristics by
     * case-insensitive UUID match. Enabling notification on the notify characteristic is what
     * starts the ACTION_DATA_AVAILABLE broadcasts. Null input returns early and keeps the previous
     * characteristic list.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // The list is replaced rather than appended to, so a second discovery does not duplicate
        // earlier entries.
        mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME,
                    GattUuidUtils.resolveName(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME,
                        GattUuidUtils.resolveName(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                //get characteristic when uuid matches notify/write UUID
                final int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // Matching uses the full UUID string; compareToIgnoreCase returns 0 when the
                    // two differ at most in letter case.
                    if (gattCharacteristic.getUuid()
                            .toString()
                            .compareToIgnoreCase(GattUuidUtils.NOTIFY_CHARACTERISTIC_UUID) == 0) {
                        mHeartNotifyCharacteristic = gattCharacteristic;
                        mHeartBluetoothService.enableNotification(mHeartNotifyCharacteristic, true);
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (gattCharacteristic.getUuid()
                            .toString()
                            .compareToIgnoreCase(GattUuidUtils.WRITE_CHARACTERISTIC_UUID) == 0) {
                        mHeartWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
            mHeartGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Set on connect and on every data broadcast, and cleared on disconnect.
     */
    public boolean mHeartConnected = false;


    /**
     * Reschedules itself every 200 ms. The null check lets it run before the service is bound and
     * after it is released.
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

    private IntentFilter heartIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Order: read the address, bind (the bind callback then connects), start the RSSI poll, then
     * listen for GATT broadcasts.
     */
    private void initHeartBLE() {
        addressHeart = UserSession.get().getHeartAddress();
        Intent gattHeartServiceIntent = new Intent(this, HeartBluetoothService.class);
        bindService(gattHeartServiceIntent, mHeartServiceConnection, BIND_AUTO_CREATE);
        mHandler.postDelayed(runnableHeart, 200);
        registerReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
    }

    /**
     * Reconnects to the stored address; the catch covers calls made before the service has bound,
     * while the reference is still null.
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

    public void unConnectHeartDevice() {
        try {
            if (mHeartBluetoothService != null) {
                mHeartBluetoothService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects first, then unregisters the receiver and unbinds. All steps share one try, so a
     * failure in an early step skips the later ones, including clearing the fields.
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
     * The scene type comes from the "type" intent extra and selects the scene-"8"-only behaviour
     * in getPKInfo and in the network receiver. The earphone receiver, heart service, speed
     * service and network receiver are set up in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unity3dContext = this; //getInstance()可以获取context了
        this.setTitle(R.string.watch_riding_title);
        scenseType = getIntent().getStringExtra("type"); // 场景类型
        DebugLogger.log(scenseType + "    120120120120");
        initEarPhone();
	    /*
	     * 需要加心率数据、网络链接等等
	     */
        initHeartBLE();
        registerEarphone();
        /*
         * 初始化网络监听
         */
        initNetwork();
    }


    /**
     * Releases the music dialog, heart service, headset receiver, counters and network receiver.
     * It clears the static instance last, so getInstance stays valid during teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicDialog != null) {
            musicDialog.release();
            musicDialog.dismiss();
        }
        isAlive = false;
        destoryHeartBlueToothService();
        if (earphoneBroadcast != null) {
            unregisterReceiver(earphoneBroadcast);
        }
        clearEarphoneSportData();
        if (speedService != null) {
            speedService.setSportDataListener(null);
        }
        unRegisterEarphoneSpeedService();
        unRegisterNetworkReceiver();
        mHandler.removeCallbacks(runnableHeart);
        if (mAudioManager != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
        }
        if (liveDialog != null) {
            liveDialog.release();
            liveDialog.dismiss();
            liveDialog = null;
        }
        unity3dContext = null;
    }

    @Override
    public void onBackPressed() {
        // Unity 播放器需在 UI 线程退出
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.quit();
            }
        });
        // super runs at once, while the quit is only queued on the UI thread.
        super.onBackPressed();
    }


    /* 清除耳机已有的计数数据 */
    private void clearEarphoneSportData() {
        // Null when the speed service never bound or has disconnected; in that case nothing is
        // reset.
        if (speedService != null) {
            speedService.resetCounters();
        }

    }


    /**
     * Registers for headset-plug broadcasts with this activity as listener for connect and
     * disconnect, then registers MediaButtonReceiver for media button events. A failure leaves the
     * later steps undone and is only logged.
     */
    public void initEarPhone(){
        try {
            // 关于mediabutton启动发射
            earphoneBroadcast = new EarphoneBroadcastReceiver();
            IntentFilter headSetFilter = new IntentFilter();
            headSetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(earphoneBroadcast, headSetFilter);
            earphoneBroadcast.setListener(this);

            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mComponentName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
            mAudioManager.registerMediaButtonEventReceiver(mComponentName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void initNetwork(){
        // 注销已有的网络广播接收器
        unRegisterNetworkReceiver();

        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each connectivity change refreshes the availability flag. Only in scene type "8"
                // does a lost network reach Unity, as "brokenNetwork" sent to "movePlayer".
                if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mNetworkAvailable = NetworkUtils.isNetworkAvailable(BicycleFor3DAndLineActivity.this);
                    // 网络连接已经断开时通知PK场景
                    if (!mNetworkAvailable) {
                        if (scenseType.equals("8")) {
                            UnityPlayer.UnitySendMessage("movePlayer", "brokenNetwork", "");
                        }
                    }
                }
            }

        };
        registerNetworkReceiver();
    }


    /**
     * A new wake lock is created and acquired on every resume and released in onPause, so the
     * screen stays bright only while the activity is in front.
     */
    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onResume() {
        super.onResume();
        // 获取唤醒锁,保持屏幕常亮
        PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ContentValues");
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    // 注册耳机
    private void registerEarphone() {

        // 绑定耳机测速服务
        registerEarphonSpeedService();
    }

    /* 供Unity3D调用 */
    public String getAccountId() {
        return UserSession.get().getAccountId();
    }

    public void exitCurrentPage(String dismiss) {
    }

    /**
     * Unbinding a connection that is not bound throws IllegalArgumentException, which the catch
     * logs.
     */
    public void unRegisterEarphoneSpeedService() {
        try {
            if (mSpeedConnection != null) {
                unbindService(mSpeedConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field makes a second call do nothing, instead of unregistering a receiver that
     * is no longer registered.
     */
    public void unRegisterNetworkReceiver() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }

    /**
     * Expects mNetworkReceiver to have just been assigned by initNetwork.
     */
    private void registerNetworkReceiver() {
        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, mFilter);
    }

    public void registerEarphonSpeedService() {
        try {
            bindService(new Intent(this, EarphoneSpeedService.class), mSpeedConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //提供给Unity3D使用
    public String getGameLevel() {
        // Maps the stored level name to "1", "2" or "3" by comparing it with the localized mode
        // strings; any unmatched name falls back to "1".
        String gameLeave = "1";
        if (UserSession.get().getGameLevelName().equals(getString(R.string.game_simple_mode))) {
            gameLeave = "1";
        } else if (UserSession.get().getGameLevelName().equals(getString(R.string.game_normal_mode))) {
            gameLeave = "2";
        } else if (UserSession.get().getGameLevelName().equals(getString(R.string.game_hard_mode))) {
            gameLeave = "3";
        }
        return gameLeave;
    }


    /**
     * 【 在 PK模式下返回对战双方 信息 】
     */
    public String getPKInfo() {
        // Only scene type "8" builds a JSON object holding the own account id and the face-off
        // fields copied from intent extras; other scenes get an empty string. A missing extra
        // comes back null, and JSONObject.put with null removes the key, so absent extras are left
        // out.
        JSONObject json = null;
        if (scenseType.equals("8")) {
            json = new JSONObject();
            try {
                json.put("selfAccountIdStr", UserSession.get().getAccountId());
                json.put("selfHeadImageUrlStr", getIntent().getStringExtra("selfHeadImageUrlStr"));
                json.put("oppnentNickNameStr", getIntent().getStringExtra("oppnentNickNameStr"));
                json.put("oppnentAccountIdStr", getIntent().getStringExtra("oppnentAccountIdStr"));
                json.put("oppentHeadImageUrlStr", getIntent().getStringExtra("oppentHeadImageUrlStr"));
                json.put("oppnentSpendTimeStr", getIntent().getStringExtra("oppnentSpendTimeStr"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json == null) {
            return "";
        }
        return json.toString();
    }

    //提供给Unity3D使用
    public String getGameRounds() {
        // The round count from UserSession is returned as text for Unity.
        String gameRounds = "" + UserSession.get().getRounds();
        return gameRounds;
    }

    //提供给Unity3D使用，获取昵称
    public String getNicknameToUnity() {
        DebugLogger.log("CCCC   场景调用" + UserSession.get().getNickname());
        return UserSession.get().getNickname();
    }

    /**
     * 判断性别
     *
     * @return
     */
    public String getSex() {
        // Reads column 8 of the stored user row. "1" gives "1", any other non-empty value except
        // the literal "null" gives "0", and an empty or "null" value, or no row, gives "1".
        String Sex = "1";
        Object[] uerRowRecord = new LocalDataStore().getUserRow();
        if (uerRowRecord != null && uerRowRecord.length > 2) {
            if (!"null".equals(uerRowRecord[8].toString()) && uerRowRecord[8].toString().length() > 0) {
                if (uerRowRecord[8].toString().equals("1")) {
                    Sex = "1";
                } else {//女生为0
                    Sex = "0";
                }
            } else {
                Sex = "1";
            }
        }
        return Sex;
    }

    /**
     * 获取头像
     */
    public String getUserAvatar() {
        // A stored image path is appended to the server base. A null or empty value, or the
        // literal text "null", returns the default avatar path instead.
        String avatar = new LocalDataStore().getUserColumn("imageUrl");
        DebugLogger.log(avatar + "          xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        if (avatar != null && !"".equals(avatar) && !"null".equals(avatar)) {
            DebugLogger.log("xxxxxxxxxxxxxx11111  " + net.ApiUrls.IMAGE_URL + avatar);
            return net.ApiUrls.IMAGE_URL + avatar;
        } else {
            DebugLogger.log("xxxxxxxxxxxxxx2222  " + net.ApiUrls.IMAGE_URL + "avatar/default_avatar.png");
            return net.ApiUrls.IMAGE_URL + "avatar/default_avatar.png";
        }
    }

    /**
     * 获取管理权限
     */
    public int getAdministrators() {
        DebugLogger.log("tttttttttttttttttt  " + UserSession.get().getSessionInfo());
        // Returns 5 only when the session phone equals one of the two listed values, otherwise 0.
        if (UserSession.get().getPhone().equals("00000000001") || UserSession.get().getPhone().equals("00000000002")) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * 获取场景类型
     */
    public String getSceneType() {
        return scenseType;
    }

    /**
     * 是否开始计时
     */
    public void isBiking(String type) {
        // Unity passes "true" or "false", and anything other than "true" (ignoring case) parses as
        // false. Without a connected earphone, counting is forced off and Unity is told to abort.
        // Otherwise the speed counters are zeroed, so the ride counts from this call.
        isStartCount = Boolean.parseBoolean(type);
        if (!isConnextEarphone) {
            isStartCount = false;
            UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
            return;
        }
        if (speedService != null) {
            speedService.resetCounters();
        }
    }


    /**
     * The speed argument is parsed as "minutes:seconds" into mTime; for example "06:00" gives 360.
     * A ride counts only with at least 0.1 km and more than 5 seconds. Average speed is
     * distance*3600/mTime, so 2.00 km in 360 s gives 20, and any value above 40 is rejected. When
     * start is "true" the record is uploaded; otherwise it is only saved locally.
     */
    public void getUnity3DSportResult(String times, String distance, String speed, String calorie,
                                      String speedMax, String type, String start) {
        String[] ftime = speed.split(":");
        int mTime = Integer.valueOf(ftime[0]) * 60 + Integer.valueOf(ftime[1]);
        boolean isSpeedType = Boolean.parseBoolean(start);

        if (isSpeedType) {
            if (Double.parseDouble(distance) >= 0.1 && mTime > 5) {
                String speedText = AppUtils.SPEED_FORMAT.format(Double.valueOf(distance) * 3600 / mTime);
                DebugLogger.log("ssssssssssssss   " + speedText + "    " + distance + "     " + mTime);
                // 进行上传
                if (Double.valueOf(distance) * 3600 / mTime > 40) {
                    AppUtils.showToast(getResources().getString(R.string.ride_start_code_100));
                } else {
                    // 根据里程区分奖励
                    if (Double.valueOf(distance) >= 1 && Double.valueOf(distance) < 5) {
                        UserSession.get().addReward(1, true);
                    } else if (Double.valueOf(distance) >= 5) {
                        UserSession.get().addReward(2, true);
                    }
                    LogUtil.log("3D 场景  单车线  运动完上传数据  ");
                    // The last field is turns per minute: 600 turns over 360 s gives
                    // (int)(600/360*60) = 100.
                    RecordUploader.upload(new BicycleUploadBean(type, distance, calorie, "" + earphoneCircle, mTime + "",
                            TimeUtils.toMillis(times), TimeUtils.toMillis(speedMax), "1", speedText, "", "" + (int) (earphoneCircle * 1.0f / mTime * 60.0f)));
                }
                // Runs whether or not the record passed the speed check, so the next ride starts
                // from zeroed counters.
                isStartCount = false;
                clearEarphoneSportData();
                uploadDeviceForLine();
                // Counts qualifying rides of 1 km or more. A count below 4 is incremented; once it
                // reaches 4, every later qualifying ride calls uploadAll instead, because the
                // count is never raised past 4.
                int uploadLineCount = UserSession.get().getUploadCount();
                if (uploadLineCount < 5 && Double.parseDouble(distance) >= 1) {
                    DebugLogger.log("######251111  " + UserSession.get().getUploadCount());
                    if (uploadLineCount == 4) {
                        RecordUploader.uploadAll();
                    } else if (uploadLineCount < 4) {
                        UserSession.get().setUploadCount(uploadLineCount + 1);
                    }
                }
            }
        } else {
            if (Double.parseDouble(distance) >= 0.1 && mTime > 5) {
                String speedText = AppUtils.SPEED_FORMAT.format(Double.valueOf(distance) * 3600 / mTime);
                if (!(Double.valueOf(distance) * 3600 / mTime > 40)) {
                    // The offline path saves locally with "0" in the field the upload path leaves
                    // empty. Over-speed records are dropped without a toast.
                    new LocalDataStore().saveSportData(new BicycleUploadBean(type, distance, calorie, "" + earphoneCircle, mTime + "",
                            TimeUtils.toMillis(times), TimeUtils.toMillis(speedMax), "1", speedText, "0", "" + (int) (earphoneCircle * 1.0f / mTime * 60.0f)));
                }
            }
        }


    }

    /**
     * Posts phone brand, model and software version on a background thread until UserSession
     * records success. The flag is set only when the post returns non-null and exceptions are
     * swallowed, so a failed attempt is retried after the next uploaded ride.
     */
    public void uploadDeviceForLine() {
        if (!UserSession.get().isDeviceInfoUploaded()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("phoneBrand", DeviceInfo.getPhoneBrand());
                        json.put("phoneModel", DeviceInfo.getPhoneModel());
                        json.put("softVersion", DeviceInfo.getSoftVersion());
                        json.put("userCount", 1);
                        if (HttpClient.post(ApiUrls.DEVICE_UPLOAD_URL, json) != null) {
                            UserSession.get().setDeviceInfoUploaded(true);
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    /**
     * 耳机已连接
     */
    @Override
    public void connectEarphopne() {
        // Plugging in the headset both marks the earphone connected and starts counting.
        isConnextEarphone = true;
        isStartCount = true;
    }

    /**
     * Called when the music dialog closes; tells the Unity object "Globa" to show its own music
     * control.
     */
    public void closeMusic() {
        UnityPlayer.UnitySendMessage("Globa", "showInnerMusic", "");
    }

    /**
     * 耳机已断开
     */
    @Override
    public void disconnectEarphone() {
        // Stops counting and notifies Unity so the scene aborts its count.
        isConnextEarphone = false;
        isStartCount = false;
        UnityPlayer.UnitySendMessage("movePlayer", "abortCountToUnity", "");
    }

    /**
     * Speed is capped before it is stored. While counting, distance is turns*4.3/1000 km and kcal
     * is distance*15; for example, 1000 turns give 4.3 km and 64.5 before formatting. Unity
     * receives "speed,turns,time,heart" as one comma-separated string.
     */
    @Override
    public void getSportData(double speed, int circle, int time) {
        // 速度上限为60
        this.speed = speed >= 60 ? 60 : speed;
        this.earphoneCircle = circle;
        if (isStartCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    /* earphoneCircle*4.3 ————> 周长*周数=里程 */
                    double distanceKM = earphoneCircle * 4.3 / 1000;
                    kcal = AppUtils.CALORIE_FORMAT.format(distanceKM * 15);
                    distance = AppUtils.DISTANCE_FORMAT.format(distanceKM);
                    UnityPlayer.UnitySendMessage("movePlayer", "obtainDataByEarphone",
                            BicycleFor3DAndLineActivity.this.speed + "," + earphoneCircle + "," + time + "," + currentHeart);
                    DebugLogger.log("xxxxxxxxxxxxxxxxxx   " + BicycleFor3DAndLineActivity.this.speed + "   " + earphoneCircle);
                }
            });
        }
    }


    /**
     * Refreshed by the network receiver on every connectivity change.
     */
    private boolean mNetworkAvailable;
    private BroadcastReceiver mNetworkReceiver;

    /**
     * Reuses one dialog across calls and reattaches its listeners each time. Cancel only stops and
     * hides, so the same instance can be shown again. Close hands control back to Unity through
     * closeMusic.
     */
    public void showMusic() {
        DebugLogger.log("sssssssss   showWatchLive");

        runOnUiThread(new Runnable() {
            public void run() {
                if (musicDialog == null) {
                    musicDialog = new MusicDialog(BicycleFor3DAndLineActivity.this, R.style.dialog);
                    DebugLogger.log("CCCCCCCCCCCCCCCC 1111  ");
                } else {
                    DebugLogger.log("CCCCCCCCCCCCCCCC    2222222222222   ");
                }

                musicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        musicDialog.stop();
                        musicDialog.hide();

                    }
                });
                musicDialog.setCloseListener(new MusicDialog.MusicDialogCloseListener() {
                    @Override
                    public void onClose() {
                        closeMusic();
                    }
                });

                musicDialog.show();
                musicDialog.play();
                musicDialog.load();
            }
        });

    }


    /**
     * Static and created lazily on the first showWatchLive; onDestroy releases it.
     */
    static LiveRoomDialog liveDialog;

    /**
     * The dialog is created on the UI thread on first use. Cancel stops playback and hides rather
     * than dismisses, so later calls can show and play the same dialog again.
     */
    public void showWatchLive() {
        DebugLogger.log("sssssssss   showWatchLive");

        runOnUiThread(new Runnable() {
            public void run() {
                if (liveDialog == null) {
                    liveDialog = new LiveRoomDialog(
                            BicycleFor3DAndLineActivity.this, R.style.dialog);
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

}
