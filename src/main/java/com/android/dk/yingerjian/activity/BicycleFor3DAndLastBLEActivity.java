/*
 * Runs a bike or rowing session in a Unity scene by reading the trainer's counts from its BLE
 * advertisement packets, without connecting to it, and reading heart rate through a bound
 * HeartBluetoothService. onCreate picks the device address from the "type" extra, starts the heart
 * service, the LE scan with a one-second timer, and the network listener. Each timer tick sets
 * isCheckDataOn, and the scan callback parses at most one valid packet per tick once isStartCount
 * is set. It then sends speed, laps, kcal, distance and heart rate to the "movePlayer" object.
 * getUnity3DSportResult later uploads or stores the finished record and resets the lap counters.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import com.android.dk.yingerjian.ble.HeartBluetoothService;
import com.unity3d.player.UnityPlayer;

import user.AppState;
import user.LocalDataStore;

import dialog.LiveRoomDialog;
import dialog.MusicDialog;

import gatt.GattUuidUtils;
import gatt.HexUtil;

import upload.RecordUploader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.NetworkUtils;
import app.util.TimeUtils;

@SuppressLint("NewApi")
public class BicycleFor3DAndLastBLEActivity extends UnityPlayerActivity {
	/**
	 * isIntoScence is set only by getBLESatatus; isStartCount gates packet parsing and is set by
	 * isBiking and cleared when a finished result arrives.
	 */
	boolean isIntoScence = false;
	boolean isStartCount = false;
	private String scenseType = "1";

	/**
	 * onCreate overwrites both for scene types "6" and "7": a stored boat number of -1 gives 0.25
	 * and 1, and any other number n gives n and 2n (3 gives 3 and 6).
	 */
	float baseBoatNum = 2f;
	float baseBoatSpm = 4f;
	/**
	 * "2" when the second bike address is used; it switches the wheel perimeter from 4.3 to 5.8
	 * and the non-rowing sport mode from "2" to "7".
	 */
	String bikeType = "1";
	/*
	 * 手机网络接收器
	 */
	private BroadcastReceiver mNetworkReceiver;
	private boolean mNetworkAvailable;

	PowerManager.WakeLock wakeLock;

	MusicDialog musicDialog;
	static LiveRoomDialog liveDialog;

	public String address;// 蓝牙地址
	public String addressHeart;// 心率蓝牙地址

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scene type must be present; every later branch calls equals on it.
		this.scenseType = getIntent().getStringExtra("type");

		// Types "6" and "7" read the boat address; all others prefer the first bike address and
		// fall back to the second one when the first is empty.
		if (scenseType.equals("6") || scenseType.equals("7")) {
			address = AppState.getInstance().getBoatAddress();
			int myrowingBoatNum = AppState.getInstance().getBoatNum();
			if (myrowingBoatNum == -1) {
				baseBoatNum = 0.25f;
				baseBoatSpm = 1f;
			} else {
				baseBoatNum = myrowingBoatNum;
				baseBoatSpm = myrowingBoatNum * 2;
			}
		} else {
			if (!AppState.getInstance().getBikeAddress().equals("")) {
				address = AppState.getInstance().getBikeAddress();
			} else {
				address = AppState.getInstance().getSecondBikeAddress();
				bikeType = "2";
			}
		}

		// The heart service is bound first so that its RSSI polling starts before the trainer scan
		// and the timer begin.
		initHeartBLE();
		initble();// 初始化蓝牙
		initNetwork();
	}

	double speedForSecond;
	double sportKcal;

	/**
	 * Returns "1" unless column 8 of the stored user row holds a non-empty value other than "null"
	 * and "1", in which case it returns "0".
	 */
	public String getSex() {
		LocalDataStore la = new LocalDataStore();
		Object[] users = la.getUserRow();
		if (users == null || users.length <= 2
				|| "null".equals(users[8].toString())
				|| !(users[8].toString().length() > 0)) {
			return "1";

		} else {
			if (users[8].toString().equals("1")) {
				return "1";
			} else {
				return "0";
			}
		}
	}

	/**
	 * Restarting totalTimes at zero reopens the three-tick window in which the timer takes the
	 * device's running count as the baseline.
	 */
	public void isBiking(String numberStr) {
		DebugLogger.log(mConnected + " isBiking  3333333319 ======  ");
		isStartCount = true;
		totalTimes = 0;
	}

	/**
	 * The spent time arrives as "minutes:seconds", so "12:30" gives 750 seconds; with distance
	 * "5.2" the speed is 5.2*3600/750 = 24.96, under the limit of 50. A finished result is
	 * uploaded and clears the counters, while an unfinished one is stored locally with "0" in the
	 * field where the upload passes "".
	 */
	public void getUnity3DSportResult(String startTimeStr, String distance,
			String jointSpendTimeStr, String kcal, String endTimeStr,
			String userAccountId, String isFinish) {

		// 1、分割时间
		String[] split = jointSpendTimeStr.split(":");
		// 分 秒
		int combineTime = Integer.valueOf(split[0]) * 60
				+ Integer.valueOf(split[1]);
		// Sport mode is "4" for scene types "6", "7" and "20", "7" for the second bike type, and
		// "2" otherwise.
		String sportmode = "2";
		if (scenseType.equals("6") || scenseType.equals("7")
				|| scenseType.equals("20")) {
			sportmode = "4";
		} else {
			if (bikeType.equals("2")) {
				sportmode = "7";
			}
		}

		NumberFormat nf = AppUtils.SPEED_FORMAT;
		// isFinish is parsed with Boolean.parseBoolean, so anything other than a case-insensitive
		// "true" takes the store branch.
		if (Boolean.parseBoolean(isFinish)) {

			// 上传，清空计圈
			if (Double.parseDouble(distance) >= 0.1 && combineTime > 5) {
				// Records need at least 0.1 distance and more than 5 seconds, so the division by
				// combineTime never sees zero here.
				String speed = nf.format(Double.valueOf(distance) * 3600
						/ combineTime);
				// 速度过快时不上传
				double runSpeedTimeStr = Double.valueOf(distance) * 3600
						/ combineTime;
				// A speed above 50 shows a warning and skips both the distance-level flags and the
				// upload.
				if (runSpeedTimeStr > 50) {
					AppUtils.showToast(getResources().getString(
							R.string.warning_net_speed));
				} else {

					// Distance from 1 up to 5 marks level 1, and 5 or more marks level 2; 5.2
					// marks level 2.
					if (Double.valueOf(distance) >= 1
							&& Double.valueOf(distance) < 5) {
						AppState.getInstance().setDistanceLevel(1, true);
					} else if (Double.valueOf(distance) >= 5) {
						AppState.getInstance().setDistanceLevel(2, true);
					}
					// The last field is laps per minute, cast to int: 900 laps over 750 seconds
					// gives 900/750*60 = 72.
					RecordUploader.upload(new BicycleUploadBean(userAccountId,
							distance, kcal, "" + sumCircle, ""
									+ combineTime, TimeUtils
									.formatTime(startTimeStr), TimeUtils
									.formatTime(endTimeStr), sportmode,
							speed, "", (int) (sumCircle
									* 1.0f / combineTime * 60) + ""));
				}

			}
			// The counters are reset even when nothing was uploaded, so the next session starts
			// from zero laps.
			isStartCount = false;
			circleBoat = 0;
			upCircle = 0;
			sumCircle = 0;
		} else {
			// 存放数据
			if (Double.parseDouble(distance) >= 0.1 && combineTime > 5) {
				String speed = nf.format(Double.valueOf(distance) * 3600
						/ combineTime);
				// 速度过快时不保存
				double runSpeedTimeStr = Double.valueOf(distance) * 3600
						/ combineTime;
				// This branch uses the same speed limit of 50 as the upload branch, and only a
				// speed within it is saved.
				if (!(runSpeedTimeStr > 50)) {
					LocalDataStore ld = new LocalDataStore();

					ld.saveSportData(new BicycleUploadBean(userAccountId,
							distance, kcal, "" + sumCircle, ""
									+ combineTime, TimeUtils
									.formatTime(startTimeStr), TimeUtils
									.formatTime(endTimeStr), sportmode,
							speed, "0", (int) (sumCircle
									* 1.0f / combineTime * 60) + ""));
				}

			}
		}

	}

	// *********************** 处理蓝牙功能 Begin**************

	// 与本地蓝牙设备交互的对象
	public BluetoothAdapter mBluetoothAdapter;

	/**
	 * 计算哪一圈开始算速度
	 */
	long lastCircle = 0;

	/**
	 * A missing LE feature shows a toast and returns before the adapter, scan or timer are set up,
	 * so mBluetoothAdapter stays null.
	 */
	private void initble() {
		try {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, R.string.ble_not_supported,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Initializes Bluetooth adapter.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (!mBluetoothAdapter.isEnabled()) {
				// The scan below fails while the adapter is still turning on, so it starts again once
				// the adapter reports it is on.
				registerReceiver(adapterStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				// This flag tells onDestroy whether the state receiver was registered, because
				// unregistering a receiver that was never registered throws
				// IllegalArgumentException.
				stateReceiverRegistered = true;
				mBluetoothAdapter.enable();
			}
			// 开始扫描蓝牙设备
			scanLeDevice(true);
			// The one-second timer starts even when the scan has not started yet, and it records
			// the session start time.
			earphoneSportTime();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean stateReceiverRegistered = false;

	private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the transition to STATE_ON restarts the scan; other state changes are ignored.
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
					== BluetoothAdapter.STATE_ON) {
				scanLeDevice(true);
			}
		}
	};

	/**
	 * The scan is unfiltered, so the callback sees every nearby advertiser and has to match the
	 * address itself.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// 蓝牙适配器开始扫描设备
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			// 蓝牙适配器停止扫描设备
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				final byte[] scanRecord) {
			// Packets from any address other than the chosen trainer are dropped before any work
			// is posted to the UI thread.
			if (device != null) {
				if (device.getAddress().equals(address)) {
					DebugLogger.log(mConnected + "   isStartCount:  "
							+ isStartCount
							+ " mLeScanCallback  3333333319 ======  isIntoScence："
							+ isIntoScence);
					// Parsing runs on the UI thread, so the fields the timer task changes are read
					// and written on one thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The first matching advertisement counts as the connection and hides
							// the not-connected panel once; a later abort can set mConnected back
							// to false.
							if (!mConnected) {
								mConnected = true;
								DebugLogger.log("2222   隱藏未连接弹框");
								UnityPlayer.UnitySendMessage("movePlayer",
										"hideBLETipsPanel", "");
							}

							String ble = HexUtil.bytesToHex(scanRecord);
							// The code expects the hex text to be space-separated bytes, so each
							// array entry is one byte in base 16.
							String[] split = ble.split(" ");

							// 开始校验数据
							if (isStartCount
									&& isCheckDataOn) {

								// Index 17 is the highest byte read, so shorter packets are
								// skipped without clearing isCheckDataOn.
								if (split.length <= 17) {
									return;
								}

								// Checksum: ((byte11 + byte12) % 7 + byte12 + byte15) % 256 must
								// equal byte 13; bytes 0x10, 0x05 and 0x02 give (21 % 7 + 5 + 2) =
								// 7, so byte 13 must be 0x07.
								int isR = ((Integer.valueOf(split[11], 16)
										+ Integer.valueOf(split[12], 16)) % 7
										+ Integer
												.valueOf(split[12], 16)
										+ Integer.valueOf(
												split[15], 16)) % 256;
								if (isR == Integer.valueOf(
										split[13], 16)) {
									// 校验和
								} else {
									// A failed checksum leaves isCheckDataOn set, so another
									// packet can still be taken in the same second.
									return;
								}

								int valueInt2 = Integer
										.valueOf(split[17], 16);
								// A byte 17 of 79 or more clears mConnected and tells the scene to
								// abort the count instead of sending data.
								if (valueInt2 >= 79) {
									mConnected = false;

									// 链接断开
									UnityPlayer.UnitySendMessage("movePlayer",
											"abortCountToUnity", "");
								} else {
									// 解析圈数
									long value = Integer
											.valueOf(split[15] + split[16],
													16);
									// 3、计算实时速度

									sumCircle = value - lastCircle;

									// Laps are counted from the baseline in lastCircle, and a
									// count that falls below the baseline is clamped to zero
									// rather than going negative.
									sumCircle = sumCircle <= 0 ? 0 : sumCircle;
									// 1、先格式化数据
									int speedValue = Integer.valueOf(split[12], 16);

									// Byte 12 is a per-second value; 5 becomes 300 per minute, and
									// 300 * 4.3 / 1000 gives 1.29 as the live speed, which df
									// shows as "1.3".
									double wheelPerimeter = 4.3;
									if(!bikeType.equals("1")){
										wheelPerimeter = 5.8;
									}
									
									// 1、计算出圈速度
									double currentSpeedF = wheelPerimeter
											* sumCircle / 1000.0;
									
									// 先乘60，变成分钟速度
									int value2 = speedValue * 60;
									// 再计算出公里实时速度
									double valueNewSpeed = value2
											* wheelPerimeter / 1000.0;

									// The live speed shown is capped at 60.
									if(valueNewSpeed > 60){
										valueNewSpeed = 60;
									}

									String newSpeed = df.format(valueNewSpeed);

									// Distance is laps times the wheel perimeter in kilometres, so
									// 300 laps give 1.29, and kcal is that distance times 15, here
									// 19.35.
									kcal = AppUtils.KCAL_FORMAT
											.format(currentSpeedF * 15);
									distance = AppUtils.DISTANCE_FORMAT.format(currentSpeedF);

									// The message holds seven comma-separated fields: speed, laps,
									// kcal, distance, 0, raw byte 12 and heart rate. During the
									// first two ticks, a jump of more than 10 laps is sent as
									// zeros because the baseline has not been taken yet.
									UnityPlayer.UnitySendMessage(
											"movePlayer",
											"obtainDataByBLE",
											totalTimes <= 2
													&& sumCircle > 10 ? newSpeed
													+ ",0"
													+ ",0"
													+ ","
													+ 0.0
													+ ",0"
													+ ","
													+ 0
													+ ","
													+ currentHeart
													: newSpeed
															+ ","
															+ sumCircle
															+ ","
															+ kcal
															+ ","
															+ distance
															+ ","
															+ 0
															+ ","
															+ speedValue
															+ ","
															+ currentHeart);

									// Clearing the flag limits the scene to one update per timer
									// tick.
									isCheckDataOn = false;
								}
							}
						}
					});
				}
			}
		}
	};

	/**
	 * The timer increments this count each second; isBiking and onDestroy reset it.
	 */
	private int totalTimes;

	// *********************** 处理蓝牙功能 Over**************

	private class EarphoneSportTask extends TimerTask {

		@Override
		public void run() {
			// 每一秒中的任务
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Re-arming the flag each second lets the scan callback handle one more
					// packet.
					isCheckDataOn = true;
					SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");

					totalTimes++;

					// 前3秒内记录起始圈数
					if (totalTimes <= 3 && sumCircle > 12) {
						// In the first three ticks, a count above 12 is folded into the baseline;
						// since sumCircle equals value minus lastCircle, lastCircle then equals
						// the device's running count, and laps start from zero.
						lastCircle += sumCircle;
						sumCircle = 0;
					}

				}

			});
		}

	}

	/**
	 * Tells the "Globa" object to show its own music control when the music dialog closes.
	 */
	public void closeMusic() {
		UnityPlayer.UnitySendMessage("Globa", "showInnerMusic", "");
	}

	private Timer earphoneTimer;
	private EarphoneSportTask earphoneTask;
	public String startTime = null, // 开始时间
			endTime;
	/**
	 * sumCircle holds laps since the baseline and is read by both the timer and
	 * getUnity3DSportResult; all three counters are cleared when a finished result arrives.
	 */
	long sumCircle = 0;
	long upCircle = 0;
	long circleBoat = 0;
	/**
	 * Formats to one decimal place, for example 1.29 becomes "1.3".
	 */
	DecimalFormat df = new DecimalFormat("#####0.0");
	String kcal = "0";
	String distance = "0.00";
	String circle = "0";
	String sp = "0";
	private BroadcastReceiver mHeartGattUpdateReceiver;

	/**
	 * 开始计时记录数据
	 */
	private void earphoneSportTime() {
		// 获取开始时间
		startTime = TimeUtils.getCurrentTime();
		// The task runs immediately and then every 1000 ms until onDestroy cancels the timer.
		earphoneTimer = new Timer();
		earphoneTask = new EarphoneSportTask();
		earphoneTimer.schedule(earphoneTask, 0, 1000);
	}

	/**
	 * This flag means that a matching advertisement has been seen, not that a GATT link exists;
	 * getBLESatatus returns it.
	 */
	public boolean mConnected = false;

	/**
	 * The field initializer runs when the activity is constructed, so posted runnables run on that
	 * thread; onDestroy clears it and sets it to null.
	 */
	public Handler mHandler = new Handler(); // 主线程handle

	@SuppressLint("InvalidWakeLockTag")
	@Override
	public void onResume() {
		super.onResume();

		// 设置成常亮
		PowerManager pm = (PowerManager) getSystemService(getApplicationContext().POWER_SERVICE);
		// A new lock is acquired on every resume and released in onPause, so the screen stays
		// bright only while the activity is in front.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "ContentValues");
		wakeLock.acquire();

		// The heart receiver is created and registered only once; destoryHeartBlueToothService
		// unregisters it.
		if (mHeartGattUpdateReceiver == null) {
			// 注册心率广播
			RegisterHeartBroadcastReceiver();
			registerReceiver(mHeartGattUpdateReceiver, heartIntentFilter());
		}
	}

	String uid;
	private BluetoothGattCharacteristic mHeartNotifyCharacteristic;
	private BluetoothGattCharacteristic mHeartWriteCharacteristic;

	/**
	 * Walks every discovered service and characteristic, turns on notifications for the heart
	 * notify characteristic, and keeps the heart write characteristic. The list of characteristics
	 * is rebuilt on each discovery, and mHeartBluetoothService must be bound before this runs.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayHeartGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		/** 蓝牙服务和特征值 **/
		String uuid = null;
		/** 服务名 **/
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		/** 特征名 **/
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);

		ArrayList<Map<String, String>> gattServiceData = new ArrayList<Map<String, String>>();
		ArrayList<ArrayList<Map<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<Map<String, String>>>();
		mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// 遍历服务
		for (BluetoothGattService gattService : gattServices) {
			// 获取服务列表
			Map<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(
					"NAME",
					GattUuidUtils.lookup(uuid,
							unknownServiceString));
			currentServiceData.put("UUID", uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<Map<String, String>> gattCharacteristicGroupData = new ArrayList<Map<String, String>>();
			// 获取特征列表
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			// 遍历特征
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				Map<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(
						"NAME",
						GattUuidUtils.lookup(uuid,
								unknownCharaString));
				currentCharaData.put("UUID", uuid);
				gattCharacteristicGroupData.add(currentCharaData);
				// 若该特征可Notify，则开启Notify
				final int charaProp = gattCharacteristic.getProperties();
				// A characteristic is enabled only when it can notify and its UUID matches the
				// heart notify UUID, ignoring case.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(
							GattUuidUtils.HEART_NOTIFY_UUID) == 0) {
						mHeartNotifyCharacteristic = gattCharacteristic;
						mHeartBluetoothService.enableNotification(
								gattCharacteristic, true);
					}
				}
				// 若该特征可Write或Write_no_response,则作为发送特征
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
						|| (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					// The write characteristic is chosen only when its UUID matches the heart
					// write UUID and it supports either kind of write.
					if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(
							GattUuidUtils.HEART_WRITE_UUID) == 0) {
						mHeartWriteCharacteristic = gattCharacteristic;
					}
				}
			}
			mHeartGattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * 心率
	 * 连接蓝牙服务
	 */
	private ServiceConnection mHeartServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// initialize must run before connect; the connection is tried only when a heart device
			// address is stored.
			mHeartBluetoothService = ((HeartBluetoothService.HeartBinder) service)
					.getService();

			mHeartBluetoothService.initialize();

			if (null != addressHeart) {
				mHeartBluetoothService.connect(addressHeart);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference stops the RSSI polling from calling a service that is gone.
			mHeartBluetoothService = null;
		}
	};

	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	
	/**
	 * 心率
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHeartGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	public boolean mHeartConnected = false;
	/**
	 * Kept as the text from the last heart data broadcast, reset to "0" on disconnect, and sent as
	 * the last field of each scene update.
	 */
	public String currentHeart = "0";// 心率

	@Override
	protected void onPause() {
		super.onPause();
		if (null != wakeLock) {
			wakeLock.release();
		}
	}
	
	/**
	 * 连接心率设备
	 */
	public void connectHeartDevice() {
		// This needs the service to be bound already; any exception is caught and printed.
		try {
		if (null != addressHeart)
			mHeartBluetoothService.connect(addressHeart);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 断开心率设备
	 */
	public void unConnectHeartDevice() {
		try {
			if (mHeartBluetoothService != null)
				mHeartBluetoothService.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 销毁心率服务
	 */
	public void destoryHeartBlueToothService() {
		try {
			unConnectHeartDevice();
			// All steps share one try, so an exception in an earlier step skips the ones after it.
			unregisterReceiver(mHeartGattUpdateReceiver);
			unbindService(mHeartServiceConnection);
			mHeartBluetoothService = null;
			addressHeart = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHeartBLE() {
		// 读取心率设备地址
		addressHeart = AppState.getInstance().getHeartAddress();

		// BIND_AUTO_CREATE starts the service if needed; the reference arrives later in
		// onServiceConnected.
		Intent gattServiceIntent = new Intent(this,
				HeartBluetoothService.class);
		bindService(gattServiceIntent, mHeartServiceConnection,
				Context.BIND_AUTO_CREATE);
		// Polling starts right away and does nothing until the service reference is set.
		mHandler.postDelayed(runnableHeart, 200);
	}

	/**
	 * 蓝牙服务
	 */
	static public HeartBluetoothService mHeartBluetoothService;

	/**
	 * Reads the heart device RSSI every 200 ms and always re-posts itself, so it stops only when
	 * onDestroy removes the handler's callbacks.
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

	boolean isCheckDataOn = false;

	/**
	 * Has to be called before heartIntentFilter is registered; onResume does both only while the
	 * receiver is still null.
	 */
	public void RegisterHeartBroadcastReceiver() {
		mHeartGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				if ("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED"
						.equals(action)) {
					mHeartConnected = true;

					DebugLogger
							.log("ccccccccccccccccccccccccc    77555 蓝牙已连接了  ");
				} else if ("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					// A disconnect resets the heart rate to "0" so the scene does not keep showing
					// a stale value.
					mHeartConnected = false;
					currentHeart = "0";

					DebugLogger
							.log("ccccccccccccccccccccccccc    77555  未连接 ");

				} else if ("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					try {
						// Discovery is handled inside try because the service reference can be
						// null after an unbind.
						displayHeartGattServices(mHeartBluetoothService.getServices());
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				} else if ("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					mHeartConnected = true;
					// Data also sets mHeartConnected, so a missed connect broadcast is recovered
					// by the first reading.
					String heart = intent
							.getStringExtra("com.bluetooth.yej.heart.EXTRA_DATA").trim();
					currentHeart = heart;
					DebugLogger.log(currentHeart
							+ "   ccccccccccccccccccccccccc    77555   "
							+ heart);
				}
			}
		};
	}

	public void connectDevice() {
		try {
			connectHeartDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回蓝牙连接状态
	 */
	public boolean getBLESatatus() {
		// Besides returning the scan-based connection flag, this call marks that the scene has
		// been entered.
		isIntoScence = true;
		DebugLogger.log(mConnected + " getBLESatatus  3333333319 ======  ");
		return mConnected;
	}

	public void unConnectDevice() {
	}

	/**
	 * These four actions must match the ones the receiver compares against.
	 */
	private IntentFilter heartIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_CONNECTED");
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.bluetooth.yej.heart.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.bluetooth.yej.heart.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (musicDialog != null) {
			musicDialog.release();
			musicDialog.dismiss();
		}
		if (liveDialog != null) {
			liveDialog.release();
			liveDialog.dismiss();
			liveDialog = null;
		}
		// Removing all callbacks stops runnableHeart before the handler is set to null.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;

		if (mBluetoothAdapter != null) {
			scanLeDevice(false);
		}
		// Unregisters the adapter state receiver only if initble registered it.
		if (stateReceiverRegistered) {
			unregisterReceiver(adapterStateReceiver);
			stateReceiverRegistered = false;
		}
		destoryHeartBlueToothService();
		address = null;
		unRegisterNetworkReceiver();
		// The timer and its task are both cancelled, so no further tick re-arms packet parsing.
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

	/**
	 * 管理员帐号返回5，否则返回0
	 */
	public int getAdministrators() {
		DebugLogger.log("tttttttttttttttttt  "
				+ AppState.getInstance().getAccountInfo());
		// Returns 5 when the stored phone number equals either of two fixed values and 0
		// otherwise.
		if (AppState.getInstance().getPhoneNumber().equals("10000000001")
				|| AppState.getInstance().getPhoneNumber().equals("10000000002")
		) {
			return 5;
		} else {
			return 0;
		}
	}

	/**
	 * 获取游戏难度 1 2 3
	 */
	public String getGameLevel() {
		// The stored level is compared with the localized level names, and any other value falls
		// back to "1".
		String levelStr = "1";
		if (AppState.getInstance().getGameLevel().equals(
				getString(R.string.simple))) {
			levelStr = "1";
		} else if (AppState.getInstance().getGameLevel()
				.equals(getString(R.string.intermediate))) {
			levelStr = "2";
		} else if (AppState.getInstance().getGameLevel()
				.equals(getString(R.string.advanced))) {
			levelStr = "3";
		}

		return levelStr;
	}

	/**
	 * 获取完赛游戏时间完成回合数
	 */
	public String getGameRounds() {
		return AppState.getInstance().getGameRounds() + "";
	}

	/**
	 * 返回昵称
	 */
	public String getNicknameToUnity() {
		/**
		 * 暱称
		 */
		String nikeNameStr = AppState.getInstance().getNickname();
		return nikeNameStr;
	}

	public void showMusic() {
		DebugLogger.log("sssssssss   showWatchLive");
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (musicDialog == null) {
					musicDialog = new MusicDialog(
							BicycleFor3DAndLastBLEActivity.this,
							R.style.commonDialog);
					DebugLogger
							.log("CCCCCCCCCCCCCCCC 1111  ");
				} else {
					DebugLogger
							.log("CCCCCCCCCCCCCCCC    2222222222222   ");
				}
				musicDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								musicDialog.pause();
								musicDialog.hide();
							}
						});

				// Listeners are set again on each call because the dialog instance is reused;
				// cancelling only pauses and hides it so it can be shown again.
				musicDialog.setCloseListener(new MusicDialog.MusicDialogCloseListener() {
					@Override
					public void onClose() {
						closeMusic();
					}
				});
				musicDialog.show();
				musicDialog.updateView();
				musicDialog.startMusic();

			}
		});

	}

	public void showWatchLive() {
		DebugLogger.log("sssssssss   showWatchLive");
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// liveDialog is static and created once, then reused until onDestroy releases it
				// and sets it to null.
				if (liveDialog == null) {
					liveDialog = new LiveRoomDialog(
							BicycleFor3DAndLastBLEActivity.this,
							R.style.commonDialog);
				}
				liveDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

	@Override
	public void onBackPressed() {
		// Quitting the Unity player is posted to the UI thread before the default back handling
		// runs.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DebugLogger.log("QQQQQ   242");
				mUnityPlayer.quit();
			}
		});
		super.onBackPressed();
	}

	/**
	 * 返回场景类型
	 * 
	 * @return
	 */
	public String getSceneType() {
		return scenseType;
	}

	public String getPKInfo() {
		JSONObject object = null;
		// Only scene type "8" builds the JSON from intent extras; every other type returns an
		// empty string.
		if (scenseType.equals("8")) {
			try {
				object = new JSONObject();
				object.put("selfAccountIdStr", AppState.getInstance().getAccountId());
				object.put("selfHeadImageUrlStr", getIntent()
						.getStringExtra("selfHeadImageUrlStr"));
				object.put("oppnentNickNameStr", getIntent()
						.getStringExtra("oppnentNickNameStr"));
				object.put("oppnentAccountIdStr", getIntent()
						.getStringExtra("oppnentAccountIdStr"));
				object.put("oppentHeadImageUrlStr", getIntent()
						.getStringExtra("oppentHeadImageUrlStr"));
				object.put("oppnentSpendTimeStr", getIntent()
						.getStringExtra("oppnentSpendTimeStr"));
				DebugLogger
						.log(getIntent().getStringExtra("oppnentSpendTimeStr")
								+ " ccccc");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object == null ? "" : object.toString();
	}

	/**
	 * 返回用户accoundID
	 */
	public String getAccountId() {

		return AppState.getInstance().getAccountId();
	}

	public String getUserAvatar() {
		String img = new LocalDataStore().getUserColumn("imageUrl");
		DebugLogger.log(img + "          xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		// An empty value, null or the text "null" selects the default avatar path; otherwise the
		// stored path is appended to the image base URL.
		if (img != null && !"".equals(img) && !"null".equals(img)) {
			DebugLogger.log("xxxxxxxxxxxxxx11111  " + net.ApiUrls.IMAGE_URL + img);
			return net.ApiUrls.IMAGE_URL + img;
		} else {
			DebugLogger.log("xxxxxxxxxxxxxx2222  " + net.ApiUrls.IMAGE_URL + "avatar/default_avatar.png");
			return net.ApiUrls.IMAGE_URL + "avatar/default_avatar.png";
		}
	}

	/**
	 * 监听网络
	 */
	public void initNetwork() {
		// The old receiver is unregistered first, so calling this again does not register two
		// receivers.
		unRegisterNetworkReceiver();
		mNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!intent.getAction().equalsIgnoreCase(
						ConnectivityManager.CONNECTIVITY_ACTION)) {
					return;
				}
				mNetworkAvailable = NetworkUtils.isNetworkAvailable(BicycleFor3DAndLastBLEActivity.this);
				// Losing the network only matters in scene type "8", where the scene is told the
				// network is broken.
				if (!mNetworkAvailable && scenseType.equals("8")) {
					UnityPlayer.UnitySendMessage("movePlayer",
							"brokenNetwork", "");
				}
			}
		};
		registerNetworkReceiver();
	}

	/**
	 * 注册网络监听
	 */
	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filter);
	}

	/**
	 * 反注册
	 */
	public void unRegisterNetworkReceiver() {
		// Setting the field to null makes a second call do nothing instead of unregistering twice.
		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
	}
}
