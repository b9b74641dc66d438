/*
 * Runs a cycling screen that connects to a bike over Bluetooth LE and passes parsed readings into
 * a local web page through JavaScript calls. onCreate loads the page, picks the MAC address
 * (session value first, intent extra "mac" as fallback) and binds BicycleBluetoothService; the
 * binding callback then initializes the service and connects. A broadcast receiver registered in
 * onResume tracks connection state, picks the notify and write characteristics once services are
 * discovered, and either hands each data frame to handleData or resends the 15 55 03 55 command.
 * setStarted, getUnity3DSportResult and backToAndroid start a ride, take its result for upload and
 * close the screen; onDestroy releases the device, receiver and binding.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;

import base.BaseActivity2;

import gatt.GattUuids;

import user.UserSession;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bridge.JsBridge;

import upload.RecordUploader;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.HexUtil;
import app.util.TimeUtils;

/**
 * 单车骑行界面，通过蓝牙读取单车数据并交给网页显示
 */
@SuppressLint("NewApi")
public class BicycleActivity extends BaseActivity2 {
    WebView webView; // 页面显示的webView
    private JsBridge jsBridge; // 客户端和web通信的桥梁
    String startUrl = "file:///android_asset/bicycle/index.html"; // 起始页面的路径
    /**
     * Its fifth and sixth octets are parsed into macByte4 and macByte5 in onCreate, so a malformed
     * address fails there.
     */
    public String macAddress; // 启动时连接蓝牙设备的MAC地址
    /**
     * Set in populateGattServices to the last characteristic that has the notify property and
     * matches one of the two notify UUIDs; notifications are enabled on it there.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Null until services are discovered, and while null sendCommand writes nothing.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BroadcastReceiver gattReceiver;
    /**
     * One inner list per GATT service, rebuilt from scratch on every service discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups;
    /**
     * Static, so one reference is shared by all instances of this activity; set when the binding
     * completes and cleared on disconnect or release.
     */
    public static BicycleBluetoothService bluetoothService; // 服务类
    // 服务绑定后初始化并连接单车
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type; binding any other service here
            // would throw ClassCastException.
            bluetoothService = ((BicycleBluetoothService.BicycleBinder) service).getService();
            bluetoothService.initialize();
            connectDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };
    // MAC地址的第5、6字节，用于数据校验
    int macByte4;
    int macByte5;
    /**
     * Stays 0 until a non-checksummed frame reports a state from 2 to 29; it is then set to -1,
     * and every later frame of that kind is dropped.
     */
    int retryState;
    String speed;
    String distance;
    String calories;
    /**
     * When true, sendCommand writes the command string's bytes as they are instead of parsing hex
     * pairs.
     */
    boolean rawMode;

    /**
     * Set true on GATT connect and on every data frame, false on disconnect; sendCommand writes
     * only while it is true.
     */
    public boolean connected;
    boolean awaitingResponse; // 已发送结束指令，等待设备回应
    /**
     * While false, every incoming frame is answered with the 15 55 03 55 command instead of being
     * parsed.
     */
    boolean started;
    /**
     * rawTotal is rawHigh * 65536 + rawLow; it outlives the ride so getUnity3DSportResult can
     * upload it, and onDestroy resets all three.
     */
    long rawTotal;
    long rawHigh;
    long rawLow;
    /**
     * One decimal place, for example 12.345 becomes "12.3".
     */
    DecimalFormat distanceFormat = new DecimalFormat("#####0.0"); // 速度格式
    /**
     * onDestroy clears its pending callbacks and sets it to null.
     */
    public Handler handler = new Handler();
    Runnable connectCheckTask;

    /**
     * 10秒后仍未连接则通知页面中止计数
     */
    private void scheduleAbortCheck() {
        // Posted to the UI thread so the check can be scheduled from the receiver or from the page
        // side alike.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new local Handler, not the field, so onDestroy's removeCallbacksAndMessages
                // does not cancel this check.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Connection is checked only when the 10 seconds have passed; each call
                        // schedules its own independent check.
                        if (connected == false) {
                            webView.loadUrl("javascript:abortCountToUnity()");
                        }
                    }
                }, 10 * 1000);
            }
        });
    }

    /**
     * Parses one data frame, a string of space-separated hex byte tokens such as "0A 1F ...",
     * checks it, and pushes speed, distance and calories to the page.
     */
    private void handleData(Intent intent) {
        String extraData = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
        String[] extraBytes = extraData.split(" ");
        DebugLogger.log(extraBytes.length + "    " + macByte4 + "    " + macByte5 + "     " + "vvvvvvvvvvvvv215  " + extraData);

        // In this mode, bytes 6 to 9 give the counter; for example 00 01 00 20 gives rawHigh 1,
        // rawLow 32, rawTotal 65568. Waiting ends when the frame echoes the command or the counter
        // is below 100; otherwise the command is sent again.
        if (awaitingResponse == true) {
            if (extraBytes.length >= 20) {
                rawHigh = Long.parseLong(HexUtil.toDecimalString(extraBytes[6] + extraBytes[7], 16));
                rawLow = Long.parseLong(HexUtil.toDecimalString(extraBytes[8] + extraBytes[9], 16));
                rawTotal = rawHigh * 65536 + rawLow;
            }
            if (extraData.contains("15 55 03 55") || rawTotal < 100) {
                awaitingResponse = false;
            } else {//再来一次
                sendCommand("15 55 03 55");
            }
        }

        // Frames with fewer than 20 tokens skip parsing, but the waiting logic above has already
        // run on them.
        if (extraBytes.length < 20) { // 长度不足20的数据不处理

        } else {
            int state;
            // Byte 17 equal to 200 marks a checksummed frame. Example: byte 3 = 16 and macByte4 =
            // 42 give 58 % 7 = 2; byte 9 = 5 and macByte5 = 3 give 8 % 2 = 0; byte 8 = 0 gives 106
            // % 19 = 11; so byte 18 must be 13, or the frame is dropped.
            if (Integer.parseInt(HexUtil.toDecimalString(extraBytes[17], 16)) == 200) {// 校验数据
                int veriCode1 = (Integer.valueOf(HexUtil.toDecimalString(extraBytes[3], 16)) + macByte4) % 7;
                int veriCode2 = (Integer.valueOf(HexUtil.toDecimalString(extraBytes[9], 16)) + macByte5) % 2;
                int veriCode3 = (Integer.valueOf(HexUtil.toDecimalString(extraBytes[8], 16)) + 106) % 19;
                if (veriCode1 + veriCode2 + veriCode3 != Integer.parseInt(HexUtil.toDecimalString(extraBytes[18], 16)))
                    return;
            } else {
                // Any other frame reads its state from byte 12.
                state = Integer.valueOf(HexUtil.toDecimalString(extraBytes[12], 16));
                if (retryState != 0) {
                    return;
                } else if (state > 1 && state < 30) {
                    // Marks the retry and drops the link; from then on these frames are ignored by
                    // the check just above.
                    retryState = -1;
                    disconnectDevice();
                    return;
                }
            }

            // Only frames whose byte 12 is 0 or 1 continue to the display step.
            if (Integer.parseInt(HexUtil.toDecimalString(extraBytes[12], 16)) >= 2) {
                return;
            }

            if (Integer.parseInt(HexUtil.toDecimalString(extraBytes[12], 16)) >= 155) {
                scheduleAbortCheck();
            } else {
                // Bytes 2 and 3 form a 16-bit count scaled by 60 * 4.3 / 1000; for example 0x0064
                // = 100 gives 25.8, and any result above 60 is capped at 60.
                double tmpSpeed = Double.parseDouble(HexUtil.toDecimalString(extraBytes[2] + extraBytes[3], 16)) * 60 * 4.3 / 1000;
                if (tmpSpeed > 60) {
                    tmpSpeed = 60;
                }
                speed = distanceFormat.format(tmpSpeed);
                rawHigh = Long.parseLong(HexUtil.toDecimalString(extraBytes[6] + extraBytes[7], 16));
                rawLow = Long.parseLong(HexUtil.toDecimalString(extraBytes[8] + extraBytes[9], 16));
                rawTotal = rawHigh * 65536 + rawLow;
                // Example: rawTotal 1000 gives distance 4.3 and calories 15 * 4.3 = 64.5 before
                // formatting.
                double currentDistance = 1.0 * rawTotal * 4.3 / 1000; // 总里程
                calories = AppUtils.caloriesFormat.format(15 * currentDistance); // 卡路里
                distance = AppUtils.distanceFormat.format(currentDistance); // 展示的距离
                // The page receives "speed,rawLow,calories,distance," with a trailing comma; it is
                // sent rawLow, not rawTotal.
                webView.loadUrl("javascript:obtainDataByBLE('"
                        + (speed + "," + rawLow + "," + calories + "," + distance + ","
                        + "')"));
            }
        }
    }

    // 查找通知特征和写特征
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void populateGattServices(List<BluetoothGattService> gattServices) {
        // A null list returns early, so the characteristics from any earlier discovery stay in
        // use.
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            String serviceName = GattUuids.lookup(uuid, unknownServiceString);
            currentServiceData.put("NAME", serviceName);
            currentServiceData.put("UUID", uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                String name = GattUuids.lookup(uuid, unknownCharaString);
                currentCharaData.put("NAME", name);
                currentCharaData.put("UUID", uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                final int charaProp = gattCharacteristic.getProperties();
                // A characteristic must have the notify property and match either notify UUID; if
                // several match, the last one seen is kept.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.ALT_NOTIFY_UUID) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        bluetoothService.enableNotification(gattCharacteristic, true);
                    }
                }
                //写特征
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    // Either write property qualifies, and as with notify, the last matching
                    // characteristic wins.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID) == 0 ||
                            gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.ALT_WRITE_UUID) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            characteristicGroups.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * 绑定蓝牙服务
     */
    private void bindBleService() {
        // Any exception from the checks or the bind is caught and printed, so the screen stays
        // open without a device.
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Turns Bluetooth on directly if it is off, without a user prompt.
            if (!mBluetoothAdapter.isEnabled()) mBluetoothAdapter.enable();
            Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback runs later,
            // so initialization and connection happen there, not here.
            bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            handler.postDelayed(connectCheckTask, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true for an empty string and false at the first character outside 0-9, a-f or A-F;
     * for example "1G" gives false.
     */
    public static boolean isHexString(String s) {
        boolean ret = true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) {
            } else {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * The four actions match exactly the branches handled in createGattReceiver.
     */
    private IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        jsBridge = new JsBridge(this);
        // The page reaches jsBridge under the name "html_show_fingure", so renaming it breaks the
        // page's calls.
        webView.addJavascriptInterface(jsBridge, "html_show_fingure");
        // 启用js
        settings.setJavaScriptEnabled(true);
        // 启用内置缩放控件
        settings.setBuiltInZoomControls(true);
        // 允许访问本地文件
        settings.setAllowFileAccess(true);
        // 提高渲染优先级
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        // 开始加载页面
        webView.loadUrl(startUrl);
        // 设置WebViewClient
        webView.setWebViewClient(new CyclingWebViewClient());
        // Returning true consumes long presses, so the WebView shows no default long-press
        // behavior.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    // 网页要求返回时关闭界面
    @JavascriptInterface
    public void backToAndroid(String result) {
        finish();
    }

    /**
     * All steps share one try, so a failure in an earlier step, such as an unregistered receiver,
     * skips the steps after it.
     */
    public void releaseResources() {
        try {
            disconnectDevice();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            bluetoothService = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void createGattReceiver() {
        gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    // Only sets the flag; showing status and sending commands wait for data
                    // frames.
                    connected = true;
                } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    connected = false;
                    // A disconnect starts a 10-second check that tells the page to abort if no
                    // reconnection follows.
                    scheduleAbortCheck();
                    showStatus(R.string.disconnected);
                } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // Exceptions here, for example from a null service, are caught so the
                        // receiver keeps working.
                        populateGattServices(bluetoothService.getServices());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Any data frame counts as proof of connection.
                    connected = true;
                    showStatus(R.string.connected);
                    // After the ride starts, frames go to handleData unless an echo of the command
                    // is awaited; in that case a frame without the echo triggers a resend.
                    if (started) {
                        if (!awaitingResponse) {
                            handleData(intent);
                        } else {
                            String extraData = intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA");
                            if (extraData.contains("15 55 03 55")) {
                                awaitingResponse = false;
                            } else {//再来一次
                                sendCommand("15 55 03 55");
                            }
                        }
                    } else {
                        sendCommand("15 55 03 55");
                    }
                }
            }
        };
    }

    // 网页回传的骑行结果
    @JavascriptInterface
    public void getUnity3DSportResult(String startTime, String distance, String runtime, String calories, String endTime, String giftNum) {
        // Clearing started makes later frames answer with the command instead of being parsed.
        started = false;
        String[] timeParts = runtime.split(":");
        // Runtime is "minutes:seconds"; for example "12:30" gives 750 seconds. Any other shape
        // throws.
        int currentSeconds = Integer.valueOf(timeParts[0]) * 60 + Integer.valueOf(timeParts[1]);
        // Results under 0.1 km or of 5 seconds or less are neither checked nor uploaded.
        if (Double.parseDouble(distance) >= 0.1 && currentSeconds > 5) {
            // Kilometres per hour; for example 5 km in 750 seconds gives 5 * 3600 / 750 = 24.
            String speed = AppUtils.speedFormat.format(Double.valueOf(distance) * 3600 / (double) currentSeconds); //速度km每小时
            // Above 50 km/h only a prompt is shown and nothing is uploaded.
            if (Double.valueOf(distance) * 3600 / (double) currentSeconds > 50) {
                AppUtils.showMessage(getResources().getString(R.string.auth_cycling_prompt));
            } else {
                // 1 up to 5 km passes level 1 to updateUser, 5 km or more passes level 2, and
                // under 1 km passes nothing.
                if (Double.valueOf(distance) >= 1 && Double.valueOf(distance) < 5) {
                    UserSession.getInstance().updateUser(1, true);
                } else if (Double.valueOf(distance) >= 5) {
                    UserSession.getInstance().updateUser(2, true);
                }
                // The last field is the counter per minute; for example rawTotal 1500 over 750
                // seconds gives 1500 / 750 * 60 = 120.
                BicycleUploadBean bean = new BicycleUploadBean(giftNum, distance, calories, rawTotal + "", currentSeconds + "",
                        TimeUtils.formatTime(startTime), TimeUtils.formatTime(endTime), "2",
                        speed, "",
                        ((int) (1.0f * rawTotal / currentSeconds * 60)) + "");
                RecordUploader.upload(bean);
            }
            DebugLogger.log("ssssssssssssss   " + "street 运动结束 startTime: " + startTime + " distance: " + distance + " totalTimes: " + runtime + " kcal: " + calories + " end " + endTime);
        }
        // Sent for every result, uploaded or not.
        sendCommand("15 55 03 55");
    }

    // 连接单车设备
    public void connectDevice() {
        // Exceptions, including those from a service that is not bound yet, are caught and
        // printed.
        try {
            bluetoothService.connect(macAddress);
            // sendCommand writes only if already connected with a write characteristic, so right
            // after connect() this usually writes nothing.
            sendCommand("15 55 03 55");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setStarted(String started) {
        // Only "true", in any letter case, starts the ride; any other string sets false.
        this.started = Boolean.parseBoolean(started);
        scheduleAbortCheck();

        // connectDevice already sends the command, so this sends it a second time.
        connectDevice();//连接
        sendCommand("15 55 03 55");
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before setContentView, or requesting the window feature throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cyclebar);
        AppUtils.initActivity(this);
        webView = this.findViewById(R.id.web_Engine);

        setupWebView();

        String imsiTemp = UserSession.getInstance().getMacAddress();
        // A non-empty MAC in the user session wins over the intent extra "mac".
        macAddress = imsiTemp.equals("") ? this.getIntent().getStringExtra("mac") : UserSession.getInstance().getMacAddress();
        // For a MAC like AA:BB:CC:DD:EE:FF this parses "EE" to 238 and "FF" to 255; fewer than six
        // parts throws here.
        macByte4 = Integer.parseInt(HexUtil.toDecimalString(macAddress.split(":")[4], 16));
        macByte5 = Integer.parseInt(HexUtil.toDecimalString(macAddress.split(":")[5], 16));
        bindBleService();
        // Runs before the binding completes, so it uses whatever bluetoothService holds at this
        // moment; the binding callback connects again once it is ready.
        connectDevice(); // 连接设备
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks on the field handler are removed before it is set to null, so none of
        // them runs afterward.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        rawTotal = 0;
        rawHigh = 0;
        rawLow = 0;
        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created and registered once per instance and stays registered across
        // pauses until releaseResources unregisters it.
        if (gattReceiver == null) {
            createGattReceiver();
            registerReceiver(gattReceiver, buildIntentFilter());
        }
    }

    /**
     * Nothing is written unless the device is connected and a write characteristic is known; an
     * empty command returns early.
     */
    public void sendCommand(String command) {
        if (connected) {
            if (writeCharacteristic != null) {
                if (command.length() == 0) {
                    return;
                }

                if (rawMode) {
                    byte[] rawBytes = new byte[command.length()];
                    rawBytes = command.getBytes();
                    bluetoothService.writeCharacteristic(writeCharacteristic, rawBytes);
                } else {
                    byte[] data = new byte[0];
                    // Tokens are two hex digits plus one separator, so for "15 55 03 55" (11
                    // characters) 11 / 3 = 3 with remainder 2 gives 4 bytes.
                    int numBytes = (command.length() / 3);
                    if ((command.length() % 3) != 0)
                        numBytes++;

                    data = new byte[numBytes];
                    int byteIndex = 0;
                    int startLocation = 0;
                    int endLocation = 2;
                    int temp;
                    // Reads the windows at 0-2, 3-5, 6-8 and so on, parsing each as base 16; a
                    // window that is not hex returns without writing anything.
                    do {
                        if (endLocation > command.length())
                            endLocation = command.length();

                        String txValue = command.substring(startLocation, endLocation);
                        if (isHexString(txValue) == false) {
                            return;
                        } else {
                            if (byteIndex >= data.length)
                                break;

                            temp = Integer.parseInt(txValue, 16);
                            data[byteIndex] = (byte) temp;
                        }
                        startLocation = endLocation + 1;
                        endLocation = endLocation + 3;
                        byteIndex++;
                    } while (startLocation < command.length());

                    if ((writeCharacteristic != null) && (bluetoothService != null)) {
                        bluetoothService.writeCharacteristic(writeCharacteristic, data);
                    }

                }
            }

            // Reached only while connected; an early return above skips it, but a missing write
            // characteristic does not.
            if (command.contains("15 55 03 55")) {
                awaitingResponse = true;
            }
        }
    }

    // 断开单车设备连接
    public void disconnectDevice() {
        // Exceptions, including those from a null service, are caught and printed.
        try {
            bluetoothService.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showStatus(int actionId) {
    }

    private class CyclingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation loads inside this same WebView rather than in an outside browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On a load error the whole WebView is hidden.
            webView.setVisibility(View.GONE);
        }
    }
}
