/*
 * Lets the user unbind a BLE TM device by sending a hex command over GATT and, once the device
 * answers with the stop sequence, asking the server to unbind it. onCreate builds the views and
 * then binds BicycleBluetoothService. onServiceConnected connects to the session's device id.
 * gattReceiver tracks the connection state and calls processServices when services are discovered,
 * which selects the write and notify characteristics. A data notification containing stopCommand
 * starts requestUnbind. Success there deletes the local record, clears the session device id and
 * finishes the activity. onDestroy disconnects, unregisters the receiver and unbinds.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;

import user.LocalDataStore;
import user.UserSession;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.TitleBar;

import base.BaseActivity;
import gatt.GattUuids;
import net.ApiUrls;
import net.HttpClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class UnbindTMBleActivity extends BaseActivity {
    TitleBar titleBar;
    TextView statusText;
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");

    /**
     * Set by processServices when a discovered characteristic's UUID matches one of the configured
     * write or notify UUIDs; sendCommand writes only when writeCharacteristic is non-null.
     */
    private BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    /**
     * Replaced on every service discovery, holding one inner list per GATT service in discovery
     * order.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<>();

    /**
     * Static, so every instance of this activity shares it; set when the binding connects and set
     * to null on service disconnect or in releaseService.
     */
    public static BicycleBluetoothService bicycleService;
    /**
     * Set by the connected and data-available broadcasts and cleared on disconnect; the unbind
     * button and sendCommand both check it before writing.
     */
    public boolean connected = false;;
    public BluetoothAdapter bluetoothAdapter;
    public String deviceId;
    public Handler handler = new Handler();
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    /**
     * Space-separated hex pairs parsed by sendCommand; an incoming notification whose text
     * contains this exact string triggers the server unbind.
     */
    public final String stopCommand = "A5 55 03 5A";

    public final String startCommand = "A5 55 02 5A";
    /**
     * Always false here, so sendCommand always takes the hex-pair parsing branch rather than
     * writing the string's own bytes.
     */
    boolean rawMode = false;


    // Service binding/unbinding service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // deviceId is read in bindBleService before bindService is called, so it is already set
        // when this callback runs and the connection starts at once.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            bicycleService = ((BicycleBluetoothService.BicycleBinder) rawBinder).getService();
            bicycleService.initialize();
            if (deviceId != null) {
                bicycleService.connect(deviceId);
            }
        }

        public void onServiceDisconnected(ComponentName classname) {

            bicycleService = null;
        }
    };


    /**
     * Registered in bindBleService and unregistered in releaseService; it drives the connected
     * flag, characteristic selection and the start of the unbind request.
     */
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED".equals(action)) {

                connected = true;
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;

                // On disconnect the adapter is turned back on if it is off; any exception here is
                // only printed.
                try {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                try {
                    // Picking the write and notify characteristics at this point is what allows
                    // sendCommand to write and notifications to arrive later.
                    processServices(bicycleService.getServices());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                connected = true;

                DebugLogger.log(intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA") + "   uuuuuuuuuuuuuuuu");

                // The flag is cleared before the request is posted, so further matching
                // notifications don't start more requests; requestUnbind sets it back to true on
                // any failure.
                if (waitingUnbind && intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA").contains(stopCommand)) {
                    waitingUnbind = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestUnbind();
                        }
                    });
                }

            }
        }
    };

    /**
     * Reads RSSI every 200 ms by re-posting itself on handler; the first post is made in
     * bindBleService, and while the service is null the read is skipped but the loop continues.
     */
    Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {

            if (bicycleService != null) {
                bicycleService.readRssi();
            }
            handler.postDelayed(pollRunnable, 200);
        }
    };

    /**
     * Starts true; cleared in gattReceiver when a request starts and restored by requestUnbind on
     * failure.
     */
    boolean waitingUnbind = true;

    /**
     * The HTTP call runs on a new thread because Android forbids network access on the main
     * thread; the session and UI updates are posted back with runOnUiThread.
     */
    private void requestUnbind() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("accountId", UserSession.getInstance().getAccountId());
                    jsonObject.put("deviceId", UserSession.getInstance().getDeviceId());
                    jsonObject.put("type", "ble-TM");
                    String response = HttpClient.postJson(ApiUrls.BASE_URL
                            + "userdevice/unbindDeviceForBLE", jsonObject);
                    // A null response, or one of two characters or fewer such as "{}", counts as
                    // failure and re-arms waitingUnbind so the next stop notification retries.
                    if (response != null && response.length() > 2) {
                        JSONObject responseJO = new JSONObject(response);
                        boolean success = responseJO.optBoolean("success");
                        if (success) {
                            // The local ble-TM record is deleted on the worker thread first;
                            // clearing the session device id, the toast and finish then run on the
                            // UI thread.
                            LocalDataStore localDataStore = new LocalDataStore();
                            localDataStore
                                    .deleteUserDevice(UserSession.getInstance().getDeviceId(), "ble-TM");
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    UserSession.getInstance().setDeviceId("");
                                    AppUtils.showToast(getResources().getString(
                                            R.string.toast_bind_success));
                                    UnbindTMBleActivity.this.finish();
                                }
                            });
                        } else {
                            waitingUnbind = true;
                        }
                    } else
                        waitingUnbind = true;
                } catch (Exception e) {
                    waitingUnbind = true;
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    private void processServices(List<BluetoothGattService> theGattServices) {
        // A null list leaves the previous characteristic lists and selections untouched.
        if (theGattServices == null) return;

        String uuid;
        String unknownServiceString = getResources().getString(R.string.unidentified);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : theGattServices) {

            HashMap<String, String> currentServiceData = new HashMap<String, String>();

            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, GattUuids.lookup(uuid, unknownServiceString));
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
                currentCharaData.put(nameKey, GattUuids.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                int mProp = gattCharacteristic.getProperties();
                if ((mProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // Only characteristics whose UUID equals one of the two notify UUIDs, ignoring
                    // case, are kept and get notifications enabled; if several match, the last in
                    // discovery order wins.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.NOTIFY_UUID_ALT) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        bicycleService.enableNotification(gattCharacteristic, true);
                    }
                }
                if ((mProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (mProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    // The write characteristic is chosen the same way against the two write UUIDs;
                    // if no discovery ever matches, it stays null and sendCommand writes nothing.
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(GattUuids.WRITE_UUID_ALT) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            characteristicLists.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }


    /**
     * binding ble service
     */
    private void bindBleService() {
        // Must be read before bindService so onServiceConnected can connect right away.
        deviceId = UserSession.getInstance().getDeviceId();

        try {

            // Without BLE support the method returns before binding, polling or registering the
            // receiver.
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
            // BIND_AUTO_CREATE creates the service if needed; initialize and connect run later in
            // onServiceConnected, not here.
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            handler.postDelayed(pollRunnable, 200);

            registerReceiver(gattReceiver, buildIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * initViews
     */
    private void initViews() {
        statusText=findViewById(R.id.statusText);

        // With a stored TM smart ble device the fixed model text plus the session device id is
        // shown; otherwise the stored name of the ble-TM device is shown.
        if(new LocalDataStore().hasTmSmartDevice("ble")){
            statusText.setText(getString(R.string.bind_TM_SMART_S) + "TM-SMART-S" + UserSession.getInstance().getDeviceId());
        }else{
            statusText.setText(getString(R.string.bind_TM_SMART_S) + " " + new LocalDataStore().getDeviceNameByType("ble-TM"));
        }

        titleBar = new TitleBar(UnbindTMBleActivity.this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.text_unbind);
        titleBar.setBackground(R.color.white);



        findViewById(R.id.btUnbindTM).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                /**
                 * send command
                 */
                if(connected) {
                    // When connected, startCommand is sent if a TM smart ble device is stored and
                    // stopCommand otherwise; when not connected a click only starts a connection
                    // attempt, so a second click is needed to send.
                    if(new LocalDataStore().hasTmSmartDevice("ble")){
                        sendCommand(startCommand);
                    }else{
                        sendCommand(stopCommand);
                    }
                } else {
                    connectDevice();
                }
            }
        });

    }


    /**
     * GATT service filter
     */
    private IntentFilter buildIntentFilter() {
        // Must list exactly the actions gattReceiver compares against, or those broadcasts never
        // reach it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }


    public void disconnectBle(){
        try {
            if (bicycleService != null) {
                bicycleService.disconnect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_tm);
        initViews();
        // Views come first; binding then reads the device id and starts the service connection.
        bindBleService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pollRunnable);
        releaseService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * bicycleService is null until binding completes, so a call before then throws a
     * NullPointerException, which is caught and printed.
     */
    public void connectDevice(){
        try {
            if (deviceId != null) {
                bicycleService.connect(deviceId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * All steps share one try block, so an exception in an earlier step skips the later ones.
     */
    public void releaseService() {
        try {
            disconnectBle();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            bicycleService = null;
            deviceId = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * check command hex string
     */
    public boolean isHexString(String str) {
        // Accepts only 0-9, a-f and A-F; an empty string returns true.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
                return false;
            }
        }
        return true;
    }


    /**
     * Does nothing unless connected; when connected it writes if it can, unless a non-hex pair
     * aborts it first. The screen stays open for the device's answer.
     */
    public void sendCommand(String command){
        DebugLogger.log("circle: ===========   "+command);
        if (connected) {

            String commandString = command;
            if (writeCharacteristic != null) {
                if (commandString.length() == 0) {
                    return;
                }

                if (!rawMode) {
                    // Parse space-separated hex pairs ("A5 55 03 5A") into bytes
                    int length = commandString.length() / 3;
                    if (commandString.length() % 3 != 0) {
                        length++;
                    }
                    byte[] escape = new byte[length];
                    int index = 0;
                    int buflen = 0;
                    while (index < commandString.length()) {
                        int next_index = index + 2;
                        // The last pair is cut at the end of the string, so a trailing single
                        // digit such as "A5 5" yields the bytes 0xA5 and 0x05.
                        if (next_index > commandString.length()) {
                            next_index = commandString.length();
                        }
                        String strbyte = commandString.substring(index, next_index);
                        // The character between pairs is skipped without being checked, so any
                        // single separator works, not only a space.
                        if (isHexString(strbyte)) {
                            if (buflen < length) {
                                escape[buflen] = (byte) Integer.parseInt(strbyte, 16);
                                buflen++;
                            } else {

                                break;
                            }
                        } else {

                            // A non-hex pair returns before writing and before finish, so the
                            // activity stays open.
                            return;
                        }
                        index = index + 3;
                    }
                    if (writeCharacteristic != null) {
                        if(bicycleService != null) {
                            bicycleService.writeCharacteristic(writeCharacteristic, escape);
                        }
                    }
                } else {

                    // The preallocated array is replaced by getBytes, which encodes with the
                    // platform default charset.
                    byte[] allbytes = new byte[commandString.length()];
                    allbytes = commandString.getBytes();
                    bicycleService.writeCharacteristic(writeCharacteristic, allbytes);
                }
            }
        }
    }

}
