/*
 * Scans for Bluetooth LE devices, lists those whose advertised names fit the equipment mode given
 * by the launching intent's "type" extra, and binds a chosen device to the signed-in account on
 * the server. onCreate reads that extra into startFrom, prepares the adapter and calls startScan,
 * which clears the list and runs a scan that stopScanThread ends about three seconds later.
 * Results arrive through mLeScanCallback, are filtered by startFrom on the UI thread and kept in
 * DeviceListAdapter ordered by signal strength. Tapping a row's connect button stores the address
 * in UserSession and calls onDeviceSelected, which runs bindDevice on a worker thread whose
 * outcome returns to the UI thread through messageHandler.
 */
package com.android.dk.yingerjian.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.UserDeviceBean;

import permission.PermissionRequest;
import permission.PermissionResult;

import base.BaseActivity;

import callback.ResultCallback;

import model.ScanDevice;

import user.LocalDataStore;
import user.UserSession;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

import net.ApiUrls;
import net.HttpClient;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.TitleBar;

import dialog.ConfirmDialog;

@SuppressLint("NewApi")
public class BLEDeviceScanActivity extends BaseActivity
{

    /**
     * Default Bluetooth adapter taken from BluetoothManager in onCreate; it stays null when the
     * device lacks BLE support, which is why setScanning(false) and onDestroy check it before
     * stopping the scan.
     */
    private BluetoothAdapter mAdapter;
    private DeviceListAdapter mDeviceAdapter;
    /**
     * True while a scan runs; onDeviceSelected reads it to decide whether the pending
     * stopScanThread must be removed.
     */
    private boolean mScanning;
    TitleBar titleBar;
    /**
     * Static flag that is true from onCreate until onDestroy of the most recent instance.
     */
    public static boolean active = false;
    private ImageView mIvScanning;
    private TextView mTvScanning;
    private Button mBtnScan;
    /**
     * Name prefix checked by the boat filter and the default filter in mLeScanCallback; onCreate
     * replaces it with "FUSE" in heart mode.
     */
    private String tmSmartName = "Smart";


    private String ycBoatProName = "BoatPro";
    ListView mlv;


    private String ycEllipticalName = "YEJ-Bike";
    private String ycBoatName = "YEJ-QM";


    private String ycRpName = "ROPE";
    private String wheelName = "jfl";
    private Handler handler = new Handler();
    /**
     * Set to false once the user presses the scan button, so the extra status-text check in
     * stopScanThread applies only to the automatic first scan.
     */
    public boolean firstIn = true;
    public boolean connectIng = false;
    /**
     * Equipment mode copied from the intent's "type" extra; it picks the title, the name filter,
     * the UserSession setter and the type sent to the server, and bindDevice may overwrite it with
     * "ble-TM".
     */
    String startFrom = "";

    /**
     * Ends a scan and restores the idle UI; startScan posts it 3000 ms after the scan starts, and
     * onDeviceSelected removes it if a device is picked first.
     */
    Runnable stopScanThread = new Runnable()
    {
        @Override
        public void run()
        {
            mScanning = false;
            mIvScanning.clearAnimation();
            // On the first scan the status text is hidden only when devices were found and their
            // count differs from the count captured by startScan before the list was cleared.
            if (firstIn && mDeviceAdapter.getCount() != 0)
            {
                if (previousCount != mDeviceAdapter.getCount())
                {
                    mTvScanning.setVisibility(View.INVISIBLE);
                }
            }
            mIvScanning.setVisibility(View.INVISIBLE);

            // Only when the scan button was GONE does it first become INVISIBLE, taking its space
            // again, while the list slides from 40 pixels above into its place over 500 ms and
            // keeps that end position because fill-after is on.
            if (mBtnScan.getVisibility() == View.GONE)
            {
                mBtnScan.setVisibility(View.INVISIBLE);

                TranslateAnimation animation2 = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.ABSOLUTE, -40, Animation.RELATIVE_TO_SELF, 0f);
                animation2.setDuration(500);
                animation2.setFillEnabled(true);
                animation2.setFillAfter(true);
                mlv.startAnimation(animation2);
                animation2.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }
                });
            }
            // The button is re-enabled and the scan stopped whatever the number of devices found.
            mBtnScan.setEnabled(true);
            mAdapter.stopLeScan(mLeScanCallback);
            mBtnScan.setVisibility(View.VISIBLE);
            // With no matches the status text becomes the no-device notice in the notice colour;
            // otherwise it is removed from the layout.
            if (mDeviceAdapter.getCount() == 0)
            {
                mIvScanning.setVisibility(View.INVISIBLE);
                mTvScanning.setTextColor(getResources().getColor(R.color.normal_notice));
                mTvScanning.setText(R.string.scan_no_device);
            } else
            {
                mTvScanning.setVisibility(View.GONE);
            }

        }
    };
    /**
     * Receives each advertisement on a Bluetooth thread and hands it to the UI thread, because
     * DeviceListAdapter feeds the list view and views may only be changed there.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
        {
            DebugLogger.log(rssi + "  GGGGGGGGGGG  name:" + device.getName() + "  address: " + device.getAddress() + "   ");
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ScanDevice sDevice = new ScanDevice(device, rssi);
                    try
                    {
                        // Every accepting branch requires a non-null name, so the adapter never
                        // holds a nameless device; heart mode matches fixed substrings anywhere in
                        // the name, while the other modes match prefixes. Any mode not listed,
                        // such as "elliptical-ble" or "ble-TM", falls into the last branch.
                        if (startFrom.equals("heart-ble"))
                        {
                            if (device != null && device.getName() != null
                                    &&
                                    (device.getName().contains("HRM706")
                                            || device.getName().contains("Cardiosport") || device.getName().contains("Polar") || device.getName().contains("BD") || device.getName().contains("LINK") || device.getName().contains("GS")
                                            || device.getName().contains(heartNamePrefix) || device.getName().contains("Heart")))
                            {
                                mDeviceAdapter.addDevice(sDevice);
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                        } else if (startFrom.equals("boat-ble"))
                        {
                            if (device != null && device.getName() != null
                                    && (device.getName().startsWith(ycBoatProName) || device.getName().startsWith(boatNamePrefix) || device.getName().startsWith(tmSmartName) || device.getName().startsWith(ycBoatName)))
                            {
                                mDeviceAdapter.addDevice(sDevice);
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                        } else if (startFrom.equals("rope-ble"))
                        {
                            if (device != null && device.getName() != null
                                    && device.getName().startsWith(ycRpName))
                            {
                                mDeviceAdapter.addDevice(sDevice);
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                        } else if (startFrom.equals("wheel-ble"))
                        {
                            if (device != null && device.getName() != null
                                    && device.getName().startsWith(wheelName))
                            {
                                mDeviceAdapter.addDevice(sDevice);
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                        } else
                        {
                            if (device != null && device.getName() != null
                                &&
                                    ((device.getName().startsWith(ycEllipticalName) || device.getName().startsWith("TM-SMART-S") || device.getName().startsWith(tmSmartName) || device.getName().startsWith("SMART"))))

                            {
                                mDeviceAdapter.addDevice(sDevice);
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                        }


                    } catch (Exception e)
                    {
                        // An exception in a filter or in the adapter is printed and only that
                        // result is dropped, so scanning goes on.
                        e.printStackTrace();
                    }
                }
            });
        }

    };

    /**
     * Sends the bind request for the picked device on a new thread because HttpClient.post blocks;
     * the outcome goes through sendResult since this thread must not touch views.
     */
    private void bindDevice(final BluetoothDevice device)
    {

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final String selectedDeviceId = device.getAddress();
                try
                {
                    JSONObject obj = new JSONObject();
                    obj.put("accountId", UserSession.getInstance().getAccountId());
                    obj.put("deviceId", device.getAddress());
                    obj.put("deviceName", device.getName());
                    // A name starting with ycEllipticalName is always sent as type "ble-TM", and
                    // startFrom is changed too, so the session setter and stored record below take
                    // the "ble-TM" path; for example, a device named "YEJ-Bike01" picked in
                    // "elliptical-ble" mode leads to setBleDeviceId, not setEllipticalDeviceId.
                    if (device.getName().startsWith(ycEllipticalName))
                    {
                        obj.put("type", "ble-TM");
                        startFrom = "ble-TM";
                    } else
                    {
                        obj.put("type", startFrom);
                    }

                    String result = HttpClient.post(ApiUrls.baseUrl + "userdevice/bindDeviceForBLE", obj);
                    DebugLogger.log(device.getName() + "   ========######  " + result);
                    // A null reply, or one of two characters or fewer, is reported to
                    // messageHandler as a failure.
                    if (result != null && result.length() > 2)
                    {
                        JSONObject resultObj = new JSONObject(result);
                        boolean isSuccess = resultObj.optBoolean("success");
                        // optBoolean yields false when "success" is missing, so such a reply
                        // reports failure; on success the address is recorded in UserSession for
                        // the current mode and a bound UserDeviceBean is stored locally before the
                        // success message is sent.
                        if (isSuccess)
                        {
                            UserDeviceBean userDevice = new UserDeviceBean();
                            userDevice.setBinding(true);
                            if (startFrom.equals("ble") || startFrom.equals("ble-TM"))
                            {
                                // selectedDeviceId is this thread's local copy of this device's
                                // address.
                                UserSession.getInstance().setBleDeviceId(selectedDeviceId);
                            } else if (startFrom.equals("boat-ble"))
                            {
                                UserSession.getInstance().setBoatDeviceId(selectedDeviceId);
                            } else if (startFrom.equals("elliptical-ble"))
                            {
                                UserSession.getInstance().setEllipticalDeviceId(selectedDeviceId);
                            } else if (startFrom.equals("rope-ble"))
                            {
                                UserSession.getInstance().setRopeDeviceId(selectedDeviceId);
                            } else if (startFrom.equals("wheel-ble"))
                            {
                                UserSession.getInstance().setWheelDeviceId(selectedDeviceId);
                            } else if (startFrom.equals("heart-ble"))
                            {
                                UserSession.getInstance().setHeartDeviceId(selectedDeviceId);
                            }
                            userDevice.setDeviceName(device.getName());
                            userDevice.setType(startFrom);
                            DebugLogger.log("=======452452  " + device.getName() + "   " + selectedDeviceId);
                            userDevice.setDeviceAlias("");
                            userDevice.setDeviceId(selectedDeviceId);
                            userDevice.setAccountId(UserSession.getInstance().getAccountId());
                            userDevice.setInstruction("");
                            LocalDataStore localUser = new LocalDataStore();
                            localUser.insertUserDevice(userDevice);
                            sendResult(1);

                        } else
                        {
                            sendResult(0);
                        }

                    } else
                    {
                        sendResult(0);
                    }
                } catch (Exception e1)
                {
                    // Network or JSON errors are printed and reported as a failure.
                    e1.printStackTrace();
                    sendResult(0);
                }

            }
        }).start();

    }

    /**
     * Device count read by startScan just before the list is cleared, so it holds the count from
     * the previous scan.
     */
    int previousCount;
    /**
     * Address of the device last passed to onDeviceSelected.
     */
    String selectedDeviceId;


    /**
     * Public mutable prefixes read by the heart and boat filters in mLeScanCallback.
     */
    public static String heartNamePrefix = "ZY-HEART-";
    public static String boatNamePrefix = "ZYBLE-pro";
    /**
     * Asks for fine and coarse location; the callback runs once per permission result. Only a
     * refusal that may not be asked again shows a toast; the other outcomes are just logged.
     */
    private void requestLocationPermission()
    {
        PermissionRequest permissionRequest = new PermissionRequest(this);
        permissionRequest.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(new ResultCallback<PermissionResult>()
        {
            @Override
            public void accept(PermissionResult permission) throws Exception
            {
                if (permission.granted)
                {
                    // The permission is granted.
                    DebugLogger.log("Exception 用户已经同意该权限" + " ***  " + permission.name + " is granted.");
                } else if (permission.shouldShowRationale)
                {
                    // The permission is denied and when you ask for this permission next time,
                    // should provide more info about the permission.
                    DebugLogger.log("Exception 没有选中『不再询问』" + " ***  " + permission.name + " is denied. More info should be provided.");
                } else
                {
                    AppUtils.showToast(getResources().getString(R.string.ble_location_permission_denied));
                    DebugLogger.log("Exception 不再询问" + " ***  " + permission.name + " is denied.");
                }
            }
        });
    }

    /**
     * Spins mIvScanning around its centre, one 0 to 359 degree turn per 1000 ms at constant speed,
     * until stopScanThread or connnectTimeout clears the animation.
     */
    private void startSpinAnimation()
    {
        RotateAnimation rani = new RotateAnimation(0f, 359f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rani.setRepeatMode(RotateAnimation.RESTART);
        rani.setDuration(1000);
        rani.setRepeatCount(RotateAnimation.INFINITE);
        rani.setInterpolator(new LinearInterpolator());

        mIvScanning.startAnimation(rani);
    }

    /**
     * Starts a fresh scan. previousCount must be read before clearDevices, or it would always be
     * zero and stopScanThread could not compare with the prior result. The button stays disabled
     * until stopScanThread re-enables it, so the button cannot start overlapping scans.
     */
    private void startScan()
    {
        startSpinAnimation();
        previousCount = mDeviceAdapter.getCount();
        handler.postDelayed(stopScanThread, 3000);
        mBtnScan.setEnabled(false);
        mTvScanning.setTextColor(getResources().getColor(R.color.activity_heading_color));
        mTvScanning.setText(R.string.scan_scanning);
        mTvScanning.setVisibility(View.VISIBLE);
        mIvScanning.setVisibility(View.VISIBLE);

        mDeviceAdapter.clearDevices();
        // Setting the adapter again makes the list redraw from the now empty data.
        mlv.setAdapter(mDeviceAdapter);
        setScanning(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        active = true;
        DebugLogger.log("vvvvvvvvvvvvvvv  " + AppUtils.isLocationEnabled(this));
        // The explanation dialog is shown before the layout is set; its confirm button leads to
        // the location permission request.
        showPermissionDialog();
        setContentView(R.layout.activity_scan_ble);

        mlv = findViewById(R.id.listView1);
        titleBar = new TitleBar(this, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        }, null);
        titleBar.setLeftIcon(R.drawable.selector_back);
        titleBar.setTitle(R.string.ble_devices);
        // Only the listed modes change the title; any other value keeps the generic BLE title.
        startFrom = getIntent().getStringExtra("type");
        if (startFrom.equals("boat-ble"))
        {
            titleBar.setTitle(R.string.ble_boat);
        } else if (startFrom.equals("elliptical-ble"))
        {
            titleBar.setTitle(R.string.ble_elliptical);
        }else  if (startFrom.equals("rope-ble"))
        {
            titleBar.setTitle(R.string.ble_rope);
        }
        else  if (startFrom.equals("wheel-ble"))
        {
            titleBar.setTitle(R.string.ble_wheel);
        }else if (startFrom.equals("heart-ble"))
        {
            titleBar.setTitle(R.string.ble_heart);
            tmSmartName = "FUSE";
        }


        mIvScanning = (ImageView) findViewById(R.id.ivScanning);
        mTvScanning = findViewById(R.id.tvScanning);
        mBtnScan = findViewById(R.id.btnScan);
        // Without BLE support the method returns after a toast, leaving mAdapter and
        // mDeviceAdapter null and no scan started.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();

            return;
        }

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // Asks for Bluetooth to be switched on before the adapter is fetched and the first scan
        // starts.
        ba.enable();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = bluetoothManager.getAdapter();

        mDeviceAdapter = new DeviceListAdapter();

        // The first scan runs with firstIn still true.
        startScan();

        mBtnScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                firstIn = false;
                startScan();
            }
        });

        // On API 23 and later coarse location is requested directly with request code 1 when not
        // yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]
                        {
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 1);
            }
        }
        // If location services are off, a dialog offers to open the system location settings.
        if (!AppUtils.isLocationEnabled(this))
        {
            showLocationSettingsDialog(this);
        }
    }


    /**
     * Backing data for the list: ScanDevice entries unique by address, re-sorted by RSSI after
     * every add.
     */
    private class DeviceListAdapter extends BaseAdapter
    {
        private ArrayList<ScanDevice> devices;
        private LayoutInflater inflater;

        public DeviceListAdapter()
        {
            super();
            devices = new ArrayList<ScanDevice>();
            inflater = getLayoutInflater();
        }

        /**
         * Adds a result unless its address is already listed; a repeat sighting keeps the RSSI
         * from the first one, yet the list is still re-sorted.
         */
        public void addDevice(ScanDevice scanDev)
        {
            boolean adddAble = true;
            for (int k = 0; k < devices.size(); k++)
            {
                if (devices.get(k).device.getAddress().equals(scanDev.device.getAddress()))
                {
                    adddAble = false;
                    break;
                }
            }
            if (adddAble)
            {
                devices.add(scanDev);
            }

            // Keep the list ordered by signal strength, strongest first
            for (int k = 0; k < devices.size(); k++)
            {
                // Each pass k swaps in any later, stronger entry, so index k ends with the
                // strongest of the rest; for example RSSI -80, -50, -70 becomes -50, -80, -70
                // after k=0 and -50, -70, -80 after k=1.
                for (int m = k + 1; m < devices.size(); m++)
                {
                    ScanDevice dev0 = devices.get(k);
                    ScanDevice dev1 = devices.get(m);
                    if (dev0.rssi < dev1.rssi)
                    {
                        devices.set(k, dev1);
                        devices.set(m, dev0);
                    }
                }
            }
        }

        public void clearDevices()
        {
            if (devices != null)
            {
                devices.clear();
            }
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int i)
        {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The id is the position, so an entry's id changes whenever sorting moves it.
            return i;
        }

        /**
         * Recycled rows reuse their ViewHolder; a new click listener is set on every bind so the
         * button acts on the device now at this position.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup)
        {
            try
            {

                ViewHolder viewHolder;
                if (view == null)
                {
                    view = inflater.inflate(R.layout.item_list_ble, null);
                    viewHolder = new ViewHolder();
                    // The deviceName field holds the view that shows the address, and
                    // deviceAddress the one that shows the name, as filled in below.
                    viewHolder.deviceName = (TextView) view.findViewById(R.id.tvAMAC);
                    viewHolder.deviceAddress = view.findViewById(R.id.tvAName);
                    viewHolder.connectBtn = view.findViewById(R.id.connectBtn);
                    viewHolder.itemLayout = view.findViewById(R.id.listViewLayout);
                    view.setTag(viewHolder);
                } else
                {
                    viewHolder = (ViewHolder) view.getTag();
                }

                final BluetoothDevice device = devices.get(i).device;
                String deviceName = device.getName();
                if (deviceName != null && deviceName.length() > 0)
                {
                    viewHolder.deviceAddress.setText(deviceName);
                } else
                {
                    // Reached only for an empty name, since the scan filters already drop null
                    // names.
                    viewHolder.deviceAddress.setText(R.string.ble_unknown_device);
                }
                viewHolder.deviceName.setText(device.getAddress());
                viewHolder.connectBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // When ClickGuard.isFastClick reports a rapid repeat, only a toast is
                        // shown and nothing is bound.
                        if (!ClickGuard.isFastClick())
                        {
                            // The address is written to UserSession for the current mode before
                            // the server answers; bindDevice writes it again on success.
                            if (startFrom.equals("boat-ble"))
                            {
                                UserSession.getInstance().setBoatDeviceId(device.getAddress());
                            } else if (startFrom.equals("elliptical-ble"))
                            {
                                UserSession.getInstance().setEllipticalDeviceId(device.getAddress());
                            } else if (startFrom.equals("rope-ble"))
                            {
                                UserSession.getInstance().setRopeDeviceId(device.getAddress());
                            } else if (startFrom.equals("wheel-ble"))
                            {
                                UserSession.getInstance().setWheelDeviceId(device.getAddress());
                            } else if (startFrom.equals("heart-ble"))
                            {
                                UserSession.getInstance().setHeartDeviceId(device.getAddress());
                            } else
                            {
                                UserSession.getInstance().setBleDeviceId(device.getAddress());
                            }
                            onDeviceSelected(device);
                        } else
                        {
                            AppUtils.showToast(getResources().getString(R.string.does_not_click_frequently));
                        }

                    }
                });

            } catch (Exception e)
            {
                // Errors while binding are printed and the row is still returned, possibly only
                // partly filled.
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Holds a row's views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder
    {
        TextView deviceName;
        TextView deviceAddress;
        Button connectBtn;
        RelativeLayout itemLayout;
    }

    /**
     * Starting invalidates the list before startLeScan; stopping is what onPause uses and needs no
     * pending task.
     */
    private void setScanning(boolean enable)
    {
        if (enable)
        {
            mlv.setEnabled(true);
            // This stop is separate from stopScanThread, so it still ends the scan after 3000 ms
            // even when onDeviceSelected has removed stopScanThread.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mlv.setEnabled(true);
                    mScanning = false;
                    mAdapter.stopLeScan(mLeScanCallback);
                }
            }, 3000);
            mDeviceAdapter.notifyDataSetInvalidated();
            mScanning = true;
            mAdapter.startLeScan(mLeScanCallback);
        } else
        {
            mlv.setEnabled(true);
            mScanning = false;
            if (mAdapter != null)
            {
                mAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Moves the UI into a connecting state and starts binding. Removing stopScanThread keeps its
     * idle-UI reset from overwriting the connecting state; the scan itself is still ended by the
     * stop posted in setScanning.
     */
    private void onDeviceSelected(final BluetoothDevice device)
    {
        DebugLogger.log("sssssss     " + device.getAddress());
        if (mScanning)
        {
            handler.removeCallbacks(stopScanThread);
        }
        connectIng = true;
        mBtnScan.setVisibility(View.VISIBLE);
        mBtnScan.setEnabled(true);
        mlv.setClickable(true);
        selectedDeviceId = device.getAddress();
        startSpinAnimation();
        mTvScanning.setVisibility(View.VISIBLE);
        mTvScanning.setTextColor(getResources().getColor(R.color.activity_heading_color));
        // Clears any connnectTimeout still queued before the bind starts.
        handler.removeCallbacks(connnectTimeout);
        bindDevice(device);

    }











    /**
     * Puts the screen into a failed-connection state: scan button and list usable again, failure
     * notice shown, spinner stopped and hidden.
     */
    private Runnable connnectTimeout = new Runnable()
    {

        @Override
        public void run()
        {
            connectIng = false;
            mBtnScan.setEnabled(true);
            mlv.setClickable(true);
            mTvScanning.setTextColor(getResources().getColor(R.color.normal_notice));
            mTvScanning.setText(R.string.failedconnect);
            mIvScanning.clearAnimation();
            mIvScanning.setVisibility(View.GONE);
        }

    };

    /**
     * Called from bindDevice's worker thread; the message's what field carries 1 for success or 0
     * for failure to messageHandler.
     */
    private void sendResult(int result)
    {
        Handler resultHandler = messageHandler;
        if (resultHandler != null)
            resultHandler.obtainMessage(result).sendToTarget();
    }



    /**
     * Built as a field, so it is bound to the looper of the thread constructing the activity, the
     * main thread; success shows a toast and closes the screen, failure shows a toast and runs
     * connnectTimeout, and any other code is ignored.
     */
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    AppUtils.showToast(getResources().getString(R.string.com_device_bind));
                    finish();
                    break;
                case 0:
                    Toast.makeText(BLEDeviceScanActivity.this, getResources().getString(R.string.com_device_failed), Toast.LENGTH_SHORT).show();
                    connnectTimeout.run();
                    break;
            }
        }
    };

    public void showLocationSettingsDialog(final Context context)
    {
        // The dialog uses the context from AppUtils.getDialogContext, while the settings screen is
        // started from the passed context; Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(context));
        builder.setMessage(getString(R.string.ble_scan_error));
        builder.setPositiveButton(context.getString(R.string.setting), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {

            }
        });
        builder.show();
    }

    public void showPermissionDialog()
    {
        // The first listener starts requestLocationPermission; the second keeps the dialog up
        // instead of closing it.
        new ConfirmDialog(this, getString(R.string.ble_instruction), getString(R.string.ble_which_instruction), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                requestLocationPermission();
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // The field is looked up on the superclass of the dialog's runtime class; any
                // failure, such as the field being absent, is printed and ignored.
                try
                {
                    // Mark the dialog as still showing so it is not closed by this button
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled result (result code 0, Activity.RESULT_CANCELED) for request code 1 closes
        // this screen without reaching the base class; every other result goes to super.
        if (requestCode == 1 && resultCode == 0)
        {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // The flag is cleared and the scan stopped before teardown, so the callback stops
        // receiving results for a destroyed screen.
        active = false;
        if (mAdapter != null)
        {
            mAdapter.stopLeScan(mLeScanCallback);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back finishes the screen at once and is consumed, so the base class never sees it.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {

        super.onPause();
        // Leaving the screen stops scanning; onResume does not restart it, so a new scan needs the
        // scan button.
        setScanning(false);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
