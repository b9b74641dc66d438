/*
 * Runs a Unity scene and feeds it live readings from two Bluetooth LE peripherals: an exercise
 * machine and a heart-rate sensor. Each peripheral has its own bound service, broadcast receiver,
 * set of discovered characteristics and 200 ms RSSI poll, and both polls share one handler.
 * Machine frames arrive as space-separated hex tokens. dataProcess checks and decodes each frame,
 * adds the latest heart rate and sends one comma-separated message to the Unity object movePlayer.
 * Commands go the other way, as hex text that sendCommand turns into bytes; onCreate binds the
 * services, onResume registers the receivers and onDestroy tears everything down.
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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.android.dk.unity3d.UnityPlayerActivity;
import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.ble.BicycleBluetoothService;
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.unity3d.player.UnityPlayer;

import gatt.GattUuidUtils;
import gatt.GattUuids;

import user.UserSession;

import dialog.LiveRoomDialog;
import dialog.MusicDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.HexUtil;
import app.util.NetworkUtils;

@SuppressLint("NewApi") public class BoatBox3DBLEActivity extends
		UnityPlayerActivity
{
	/**
	 * Assigned only in initble, so it stays null on an instance that skipped initble because
	 * bicycleService was already bound.
	 */
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Speed always gets one decimal digit, e.g. 12.5 gives "12.5" and 12 gives "12.0".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
	String speed;
	String cadence = "0.00";
	String distance = "0";
	String pulse = "0";
	String calories = "0";
	/**
	 * Holds the last decoded elapsed-time field; dataProcess reads it before decoding, so that
	 * check sees the previous frame's value.
	 */
	long elapsedTime = 0;
	private boolean networkConnected;
	private BroadcastReceiver networkReceiver;
	
	private Timer timer;
	
	private int tickCount;
	
	public String deviceName = null;
	/**
	 * Holds one inner list per discovered GATT service, in discovery order, and is replaced on
	 * every discovery.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> bicycleCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	private BluetoothGattCharacteristic notifyCharacteristic;
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * sendCommand does nothing while this is false; CONNECTED and data broadcasts set it and
	 * DISCONNECTED clears it.
	 */
	public boolean bicycleConnected = false;
	public String deviceAddress;
	public Handler handler = new Handler();
	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	/**
	 * Static, so it outlives this instance; onCreate binds only while it is null, and
	 * DestoryBlueToothService clears it.
	 */
	public static BicycleBluetoothService bicycleService; // 运动车主服务端
	/**
	 * sendCommand turns this into the six bytes AA 05 01 01 01 55, and any command containing this
	 * text sets startCommandSent.
	 */
	public final String startCommand = "AA 05 01 01 01 55";
	public final String setCommandFormat = "AA 06 01 %s %s 55";

	/**
	 * Static, so onResume registers a receiver only when none is held; DestoryBlueToothService
	 * nulls it so the next resume registers again.
	 */
	private static BroadcastReceiver gattUpdateReceiver; // 运动车数据接收

	PowerManager.WakeLock wakeLock;
	String heartRate = "0";
	/**
	 * When true, sendCommand writes the text's own bytes instead of parsing hex pairs.
	 */
	boolean rawTextMode = false;

	int retryCount = 0;
	/**
	 * Latched from decoded frames in dataProcess and reported to Unity instead of each frame's
	 * value.
	 */
	int resistance = 0;
	int powerlevel;

	static LiveRoomDialog loadingDialog;
	MusicDialog tipsDialog;

	// Nothing here sets it, so it starts set: a connection hides Unity's Bluetooth tips panel.
	boolean tipsPanelActive = true;

	/**
	 * While false, machine data broadcasts still mark the link as connected, but frames are
	 * neither decoded nor sent to Unity. Nothing here clears or sets it, so it starts open.
	 */
	public boolean dataProcessEnabled = true;
	private String activityType = "1";

	public static HeartBluetoothService heartService; // 心跳服务端

	private BluetoothGattCharacteristic heartWriteCharacteristic;
	private BluetoothGattCharacteristic heartNotifyCharacteristic;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> heartCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	public String heartAddress;
	public boolean heartConnected = false;

	private BroadcastReceiver heartReceiver; // 心跳数据接收
	int maxLevel = 100;
	int minLevel = 1;
	public final String heartCommand = "15 51 00 55";

	/**
	 * Decodes one machine notification. The EXTRA_DATA string is split on single spaces, so each
	 * token is one hex byte. Frames with fewer than 20 tokens are dropped, and so are frames whose
	 * two marker bytes or checksum don't match.
	 */
	private void dataProcess(Intent intent) {

		String[] strArray = intent
				.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA").split(" ");

		DebugLogger
				.log("vvvvvvvvvvvvv215  "
						+ intent.getStringExtra("com.bluetooth.yej.bicycle.EXTRA_DATA"));
		// Runs before the length and checksum checks, so every data broadcast can resend the start
		// command. Once the elapsed time from the previous frame is below 100, the pending flag is
		// cleared instead.
		if (startCommandSent ) {
			if(elapsedTime < 100 )
			{
				startCommandSent = false;
			}else {
				sendCommand(startCommand);
			}
		}
		// Checksum: (b2+b4+b7)%5 + (b5+b17)%3 + (b3+99)%17 must equal b18, and b15 and b16 must be
		// 18 and 2. Example: b2=0, b4=3, b7=5 gives 8%5=3; b5=4, b17=0 gives 4%3=1; b3=10 gives
		// 109%17=7; so b18 must be 11 (0B).
		if (strArray.length < 20) {
			return;
		}
		// 校验：第15、16字节为固定标识，第18字节为校验和
		if (Integer.parseInt(HexUtil.toDecimalString(strArray[15], 16)) == 18
				&& Integer.parseInt(HexUtil
						.toDecimalString(strArray[16], 16)) == 2
				&& (Integer.valueOf(HexUtil.toDecimalString(strArray[2], 16))
						+ Integer.valueOf(HexUtil
								.toDecimalString(strArray[4], 16)) + Integer
								.valueOf(HexUtil.toDecimalString(strArray[7], 16)))
						% 5
						+ (Integer.valueOf(HexUtil.toDecimalString(
								strArray[5], 16)) + Integer
								.valueOf(HexUtil
										.toDecimalString(strArray[17], 16)))
						% 3
						+ (Integer.valueOf(HexUtil.toDecimalString(
								strArray[3], 16)) + 99)
						% 17 == Integer.parseInt(HexUtil
						.toDecimalString(strArray[18], 16))) {
			// Bytes 2 and 3 are joined into one two-byte hex number, e.g. "01" and "2C" give
			// 0x012C = 300.
			elapsedTime = Long.parseLong(HexUtil.toDecimalString(
					strArray[2] + strArray[3], 16));
			int level = Integer.parseInt(HexUtil.toDecimalString(
					strArray[4], 16));
			// This local shadows the field of the same name; the field is only set below.
			int resistance = Integer.parseInt(HexUtil.toDecimalString(
					strArray[5], 16));
			// Speed is byte 6 as the whole part plus byte 7 in tenths: 0C and 05 give 12 + 0.5 =
			// "12.5".
			speed = decimalFormat.format(Long.parseLong(HexUtil
					.toDecimalString(strArray[6], 16))
					+ Double.parseDouble(HexUtil.toDecimalString(
							strArray[7], 16)) / 10);
			// Distance is bytes 8 and 9 as a two-byte whole part plus byte 10 in tenths, e.g. 00
			// 64 and 03 give 100.3 before AppUtils.distanceFormat.
			distance = AppUtils.distanceFormat
					.format((Long.parseLong(HexUtil.toDecimalString(
							strArray[8] + strArray[9], 16)) + Double
							.parseDouble(HexUtil.toDecimalString(
									strArray[10], 16)) / 10));
			// Cadence is bytes 11 and 12 as a two-byte value divided by 1000, e.g. 04 D2 (1234)
			// gives 1.234 before cadenceFormat.
			cadence = AppUtils.cadenceFormat
					.format(Double.parseDouble(HexUtil.toDecimalString(strArray[11]
							+ strArray[12], 16)) / 1000.0);
			powerlevel = Integer.parseInt(HexUtil.toDecimalString(
					strArray[13], 16));
			// The field takes a frame's resistance only while it is still 0, so the first nonzero
			// value stays fixed and later changes never reach Unity.
			if(this.resistance == 0)
			{
				this.resistance = resistance;
			}
			// Field order: the constant 3, speed, elapsedTime, distance, cadence, a constant 0,
			// level, the heart receiver's latest heartRate, the latched resistance, powerlevel.
			UnityPlayer.UnitySendMessage("movePlayer",
					"sendBoatDataToUnity", "3," + speed + "," + elapsedTime
							+ "," + distance + "," + cadence + "," + 0 + ","
							+ level + "," + heartRate + "," + this.resistance + ","+powerlevel);
			DebugLogger.log("============  3  " + speed + ","
					+ elapsedTime + "," + distance + "," + cadence + ","
					+ 0 + "," + level + "," + heartRate + "," + this.resistance + ","+powerlevel);
		}
	}

	@Override
	public void onBackPressed() {
		// onBackPressed runs on the UI thread, so runOnUiThread runs the teardown and the Unity
		// quit at once, before super.onBackPressed. onDestroy later runs the Bluetooth teardown
		// again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DestoryBlueToothService(); // 断开连接释放资源

				mUnityPlayer.quit();
			}
		});
		super.onBackPressed();

	}

	public void DestoryBlueToothService() // 断开运动车服务
	{
		// Order matters: the start command is written while the link and write characteristic
		// still exist, then it disconnects, unregisters and unbinds. A throw at any step skips the
		// steps after it and is only printed.
		try {
			sendCommand(startCommand);
			unConnectDevice(); // 断开连接
			unregisterReceiver(gattUpdateReceiver); // 解除数据接收服务
			gattUpdateReceiver = null;
			unbindService(bicycleConnection); // 解除服务
			bicycleService = null; // 释放服务
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destoryHeartBlueToothService() // 断开心跳服务
	{
		// Clearing heartAddress at the end makes later connectHeartDevice calls do nothing.
		try {
			unConnectHeartDevice();
			unregisterReceiver(heartReceiver);
			unbindService(heartConnection);
			heartService = null;
			heartAddress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent sectionIntent = getIntent();
		String intentString = sectionIntent.getStringExtra("type");
		// The value comes from the "type" extra and is null when that extra is missing.
		activityType = intentString;
		DebugLogger.log(activityType + "  vvvvv    lastssssssssss ");
		UserSession db = UserSession.getInstance();
		deviceAddress = db.getBoatAddress();

		// Binding is asynchronous, so bicycleService may still be null when connectDevice runs
		// below. That call's exception is caught, and bicycleConnection connects again once the
		// bind completes.
		if (bicycleService == null) // 开启运动车服务
		{
			initble();
		}
		initHeartBLE();

		connectDevice();

		initNetwork();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
			loadingDialog.release();
			loadingDialog.dismiss();
		}
		if (tipsDialog != null) {
			tipsDialog.release();
			tipsDialog.dismiss();
		}
		// Removing every callback stops bicyclePollTask and heartPollTask, which otherwise re-post
		// themselves forever.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		DestoryBlueToothService();
		destoryHeartBlueToothService();
		deviceAddress = null;

		unRegisterNetworkReceiver();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		tickCount = 0;

	}

	public void unRegisterNetworkReceiver() {
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	/**
	 * Replaces any earlier receiver. On CONNECTIVITY_ACTION it checks availability again and tells
	 * Unity only about a loss, never about recovery.
	 */
	public void initNetwork() {
		unRegisterNetworkReceiver();
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
					networkConnected = NetworkUtils
							.isNetworkAvailable(BoatBox3DBLEActivity.this);
					if (!networkConnected) {
						UnityPlayer.UnitySendMessage("movePlayer",
								"brokenNetwork", "");
					}
				}

			}
		};
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The lock is released on every pause and a new one is acquired on every resume, so it is
		// held between those two callbacks.
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	@SuppressLint("InvalidWakeLockTag")
	@Override
	public void onResume() {
		super.onResume();

		// Keeps the screen bright while the activity is in the foreground.
		PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 0x20000000, "ContentValues");
		wakeLock.acquire();

		// Registration depends on the reference being null; because gattUpdateReceiver is static,
		// one left by another instance stops registration here.
		if (gattUpdateReceiver == null) {
			RegisterBroadcastReceiver();
			registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
		}

		if (heartReceiver == null) {
			RegisterHeartBroadcastReceiver();
			registerReceiver(heartReceiver, heartIntentFilter());
		}
	}

	public void RegisterBroadcastReceiver() // 运动车数据接收广播
	{
		gattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED"
						.equals(action)) {
					bicycleConnected = true;
					// Unity's tips panel is hidden only while tipsPanelActive is set; otherwise a
					// connection just sets the flag.
					if(!tipsPanelActive)
					{
					return;
					}
					
					UnityPlayer.UnitySendMessage("movePlayer",
							"hideBLETipsPanel", "");

				} else if ("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					bicycleConnected = false;
					try {
						// If the adapter is off it is turned back on, then Unity is told to abort
						// its count; clearing the flag also makes sendCommand ignore writes.
						if (!bluetoothAdapter.isEnabled()) {
							bluetoothAdapter.enable();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					UnityPlayer.UnitySendMessage("movePlayer",
							"abortCountToUnity", "");

				} else if ("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					try {
						displayGattServices(bicycleService.getServices()); // 显示连接服务
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				else if ("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE" //运动车数据处理
						.equals(action)) {

					// A data broadcast shows the link is up, so the flag is set even if CONNECTED
					// was missed.
					bicycleConnected = true;
					if (dataProcessEnabled)
						dataProcess(intent);
				}

			}
		};
	}

	/**
	 * Must list every action the receiver checks; an action missing here never reaches onReceive.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_CONNECTED");
		intentFilter
				.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.bluetooth.yej.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter
				.addAction("com.bluetooth.yej.bicycle.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Runs when the bind from initble completes: it initializes the service and connects if a
	 * saved address exists. A disconnect only clears the static reference.
	 */
	private ServiceConnection bicycleConnection = new ServiceConnection() {
	@SuppressLint("NewApi")
	@Override
	public void onServiceConnected(ComponentName componentName,
			IBinder iBinder) {
		bicycleService = ((BicycleBluetoothService.BicycleBinder) iBinder)
				.getService();
		bicycleService.initialize(); // 初始化
		if (BoatBox3DBLEActivity.this.deviceAddress != null) {
			bicycleService
					.connect(BoatBox3DBLEActivity.this.deviceAddress); // 连接
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {

		bicycleService = null;

	}
	};

	private void initble() {
		try {

			// Without BLE support a toast is shown, and the method returns without binding the
			// service or starting the poll.
			if (!this.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (!bluetoothAdapter.isEnabled()) // 蓝牙未开启则开启
			{
				bluetoothAdapter.enable();
			}

			Intent gattServiceIntent = new Intent(this, BicycleBluetoothService.class);

			this.bindService(gattServiceIntent, bicycleConnection,  1); // 进行服务连接

			handler.postDelayed(bicyclePollTask, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null list returns early and leaves the previous characteristics in place. For each
	 * characteristic, a UUID match picks the notify and write handles; if several match, the later
	 * one wins.
	 */
	@SuppressLint("NewApi")
	@TargetApi(18)
	private void displayGattServices(List<BluetoothGattService> services) {
		if (services == null) {
			return;
		}

		HashMap serviceMap = null;
		String unknownServiceName = getResources().getString(R.string.com_string_uuid_unknown_service);
		String unknownCharName = getResources().getString(R.string.com_string_uuid_unknown_characteristic);
		ArrayList serviceData = new ArrayList();
		ArrayList characteristicData = new ArrayList();
		this.bicycleCharacteristics = new ArrayList();

		for (BluetoothGattService gattService : services) {
			serviceMap = new HashMap();
			String serviceUuid = gattService.getUuid().toString();
			serviceMap.put(LIST_NAME, GattUuids.lookup(serviceUuid, unknownServiceName)); // 放置服务
			serviceMap.put(LIST_UUID, serviceUuid);
			serviceData.add(serviceMap);

			ArrayList charDataGroup = new ArrayList();
			List characteristics = gattService.getCharacteristics();
			ArrayList charList = new ArrayList();

			Iterator iterator = characteristics.iterator();
			while (iterator.hasNext()) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iterator
						.next();
				charList.add(characteristic);
				HashMap charMap = new HashMap();
				String charUuid = characteristic.getUuid()
						.toString();
				charMap.put(LIST_NAME, GattUuids.lookup(charUuid, unknownCharName)); // 服务下的具体特征
				charMap.put(LIST_UUID, charUuid);
				charDataGroup.add(charMap);

				int properties = characteristic.getProperties();
				if ((properties & 0x10) > 0) {
					if ((characteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(
									GattUuids.ALT_NOTIFY_UUID) == 0)
							|| characteristic
									.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.NOTIFY_UUID) == 0) {
						this.notifyCharacteristic = characteristic;
						// Notification is turned on right away through bicycleService, so data
						// broadcasts can start once this characteristic is found.
						bicycleService.enableNotification(
								this.notifyCharacteristic, true);
					}
				}
				if ((properties & 0x8) > 0 || (properties & 0x4) > 0) {
					if ((characteristic
							.getUuid()
							.toString()
							.compareToIgnoreCase(
									GattUuids.ALT_WRITE_UUID) == 0)
							|| characteristic
									.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.WRITE_UUID) == 0) {
						// sendCommand writes nothing until this is set.
						this.writeCharacteristic = characteristic;
					}
				}
			}
			this.bicycleCharacteristics.add(charList);
			characteristicData.add(charDataGroup);
		}
	}

	/**
	 * While the service is bound, reads RSSI every 200 ms. It re-posts itself unconditionally, so
	 * only removing the handler's callbacks stops it.
	 */
	private final Runnable bicyclePollTask = new Runnable() {

		@Override
		public void run() {
			if (bicycleService != null) {
				bicycleService.readRssi();

			}
			handler.postDelayed(this, 200);
		}

	};

	/**
	 * Returns false on the first character outside 0-9, a-f and A-F.
	 */
	public static boolean is_hex_char(String c) {
		for (int i = 0; i < c.length(); i++) {
			char vv = c.charAt(i);
			if (vv < '0' || vv > '9') {
				if (vv < 'a' || vv > 'f') {
					if (vv < 'A' || vv > 'F') {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Set when the start command goes out; dataProcess clears it once elapsed time is below 100,
	 * and until then resends the command.
	 */
	boolean startCommandSent = false;

	/**
	 * Ignored unless bicycleConnected is set. In hex mode, two-character tokens are read every
	 * three positions: "AA 05 01 01 01 55" has 17 characters, so 17/3 = 5, plus 1 for the
	 * remainder, gives 6 bytes from i = 0, 3, ... 15.
	 */
	public void sendCommand(String sentCommand) // 发送到运动车服务
	{
		if (!bicycleConnected) {
			return;
		}

		if (writeCharacteristic != null) {
			if (sentCommand.length() == 0)
				return;

			if (!rawTextMode) {
				int cnt = 0;
				cnt = sentCommand.length() / 3;
				if (sentCommand.length() % 3 != 0)
					cnt++;
				byte[] buf = new byte[cnt];

				for (int i = 0, j = 0; i < sentCommand.length(); i += 3, j++) {
					// Clamps the last token when the text has no trailing space.
					int end = i + 2 > sentCommand.length() ? sentCommand
							.length() : i + 2;
					String s = sentCommand.substring(i, end);

					if (!is_hex_char(s)) // 判断是否为16进制
					{
						// Any non-hex token drops the whole command: nothing is written and
						// startCommandSent is not set.
						return;
					}

					if (j >= cnt) {
						break;
					}

					buf[j] = (byte) Integer.parseInt(s, 16);
				}

				if (writeCharacteristic != null) {
					BicycleBluetoothService service = bicycleService;
					if (service != null) {
						service.writeCharacteristic(writeCharacteristic, buf);
					}
				}
			} else {
				byte[] buf = new byte[sentCommand.length()];
				buf = sentCommand.getBytes();
				bicycleService.writeCharacteristic(writeCharacteristic, buf);
			}
		}

		// The flag is set whenever the link is up and parsing didn't abort, even if no write
		// characteristic was found.
		if (!sentCommand.contains(startCommand))// 判断是否是开始读取运动车状态
		{
			return;
		}
		startCommandSent = true;
	}

	public void unConnectDevice() // 运动车断开连接
	{
		try {
			bicycleService.disconnect(); // 运动车关闭连接
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Connects the machine and sends the start command, then the heart sensor; if the machine step
	 * throws, the heart connect is skipped too.
	 */
	public void connectDevice() {
		try {
			if (deviceAddress != null) {
				bicycleService.connect(deviceAddress);
				sendCommand(startCommand);
			}
			connectHeartDevice();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Binds the heart service whether or not BLE support was confirmed, and starts its RSSI poll.
	 */
	private void initHeartBLE() {
		UserSession session = UserSession.getInstance();
		heartAddress = session.getHeartAddress();
		Intent gattServiceIntent = new Intent(this,
				HeartBluetoothService.class);
		bindService(gattServiceIntent, heartConnection, 1);

		handler.postDelayed(heartPollTask, 200);
	}

	public void RegisterHeartBroadcastReceiver() // 心跳数据接收广播
	{
		heartReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED"
						.equals(action)) {
					heartConnected = true;
				} else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					heartConnected = false;
					// Reset so that later Unity messages report 0 instead of the last reading.
					heartRate = "0";
				} else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					try {
						displayHeartGattServices(heartService.getServices()); // 显示连接服务
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					heartConnected = true;
					String temp = intent
							.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA")
							.trim();
					// The trimmed text is stored as it came, and dataProcess puts it into the next
					// Unity message as is.
					heartRate = temp;

					DebugLogger.log(heartRate + "   ccccccccccccccccccccccccc    77555   " + temp);
				}
			}
		};
	}

	/**
	 * Must list every action the heart receiver checks, or those broadcasts never arrive.
	 */
	private IntentFilter heartIntentFilter() // 心跳数据接收广播意图
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Like bicycleConnection: initializes the heart service and connects if heartAddress is set; a
	 * disconnect only clears the static reference.
	 */
	private ServiceConnection heartConnection = new ServiceConnection() {
		@SuppressLint("NewApi")
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			heartService = ((HeartBluetoothService.HeartBinder) iBinder)
					.getService();
			heartService.initialize();
			if (heartAddress != null) {
				heartService.connect(heartAddress);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

			heartService = null;

		}
	};

	public void unConnectHeartDevice() {
		try {
			if (heartService != null) {
				heartService.disconnect();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void connectHeartDevice() {

		try {
			if (heartAddress != null) {
				// Unlike unConnectHeartDevice, this doesn't check heartService for null; a throw
				// is caught and printed.
				heartService.connect(heartAddress);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Heart twin of bicyclePollTask: reads RSSI every 200 ms while bound and re-posts until the
	 * handler is cleared.
	 */
	private final Runnable heartPollTask = new Runnable() {

		@Override
		public void run() {
			if (heartService != null) {
				heartService.readRssi();

			}
			handler.postDelayed(this, 200);
		}

	};

	/**
	 * Works like displayGattServices, but uses GattUuidUtils and exactly one notify UUID and one
	 * write UUID, and enables notification through heartService.
	 */
	@SuppressLint("NewApi")
	@TargetApi(18)
	private void displayHeartGattServices(
			List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		HashMap serviceMap = null;
		String unknownServiceName = getResources().getString(
				R.string.com_string_uuid_unknown_service);
		String unknownCharName = getResources().getString(
				R.string.com_string_uuid_unknown_characteristic);
		ArrayList serviceData = new ArrayList();
		ArrayList characteristicData = new ArrayList();
		this.heartCharacteristics = new ArrayList();

		for (BluetoothGattService gattService : gattServices) {
			serviceMap = new HashMap();
			String serviceUuid = gattService.getUuid().toString();
			serviceMap.put(LIST_NAME, GattUuidUtils.lookup(serviceUuid, unknownServiceName));
			serviceMap.put(LIST_UUID, serviceUuid);
			serviceData.add(serviceMap);

			ArrayList charDataGroup = new ArrayList();
			List characteristics = gattService.getCharacteristics();
			ArrayList charList = new ArrayList();

			Iterator iterator = characteristics.iterator();
			while (iterator.hasNext()) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iterator
						.next();
				charList.add(characteristic);
				HashMap charMap = new HashMap();
				String charUuid = characteristic.getUuid()
						.toString();
				charMap.put(LIST_NAME, GattUuidUtils.lookup(charUuid, unknownCharName));
				charMap.put(LIST_UUID, charUuid);
				charDataGroup.add(charMap);

				int properties = characteristic.getProperties();
				if ((properties & 0x10) > 0) {
					if (characteristic
							.getUuid().toString()
							.compareToIgnoreCase(GattUuidUtils.NOTIFY_UUID) == 0) {
						this.heartNotifyCharacteristic = characteristic;
						heartService.enableNotification(
								this.heartNotifyCharacteristic,
								true);

					}
				}
				if ((properties & 0x8) > 0 || (properties & 0x4) > 0) {
					if (characteristic
							.getUuid().toString()
							.compareToIgnoreCase(GattUuidUtils.WRITE_UUID) == 0) {
						this.heartWriteCharacteristic = characteristic;
					}
				}
			}
			this.heartCharacteristics.add(charList);
			characteristicData.add(charDataGroup);
		}
	}
}
