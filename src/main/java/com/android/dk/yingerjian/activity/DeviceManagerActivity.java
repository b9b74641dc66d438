/*
 * Shows the account's bound Bluetooth devices from LocalDataStore as a vertical list of item views
 * and lets the user unbind one. onResume calls reloadDevices, which resets the list, container and
 * index state and rebuilds every row through addDeviceViews. Tapping a row opens a confirm dialog.
 * Confirming runs unbindDevice on a worker thread, which posts to the server and, on success,
 * deletes the local record; then, on the UI thread, it removes the row and clears the matching
 * device address in UserSession. The add-device button checks for BLE, turns the adapter on and
 * opens AddDeviceActivity.
 */
package com.android.dk.yingerjian.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.UserDeviceBean;

import user.LocalDataStore;
import user.UserSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import net.ApiUrls;
import net.HttpClient;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.TitleBar;

import dialog.ConfirmDialog;

import base.BaseActivity;

public class DeviceManagerActivity extends BaseActivity implements View.OnClickListener {
    TitleBar titleBar;
    LinearLayout deviceContainer;
    LocalDataStore deviceManager;

    List<UserDeviceBean> devices = new ArrayList<>();

    /**
     * Row views keyed by their position in the last reload. The same number is stored as each
     * view's tag so that unbindDevice can find the row to remove.
     */
    HashMap<Integer, View> itemViews = new HashMap<>();
    int viewCount = 0;


    /**
     * Container position for the next row added. It goes up for each row added and down when one
     * is removed, so it stays equal to the number of rows shown.
     */
    private int insertIndex = 0;

    private void unbindDevice(final UserDeviceBean device, final View deviceItemView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("accountId", UserSession.getInstance().getAccountId());
                    json.put("deviceId", device.getDeviceId());
                    json.put("type", device.getType());

                    // The request body carries the account id, device id and device type, and the
                    // call runs off the main thread.
                    String response = HttpClient.post(ApiUrls.BASE_URL + "userdevice/unbindDeviceForBLE", json);

                    DebugLogger.log(device.getDeviceId()+"  ID:  "+device.getType()+" TYPE "+UserSession.getInstance().getAccountId() + "   %%%%% " + response);

                    // A body of two characters or fewer, such as "{}", is treated as no answer,
                    // and nothing changes locally or on screen.
                    if (response == null || response.length() <= 2)
                        return;

                    JSONObject result = new JSONObject(response);

                    // Only success true removes anything; otherwise the row stays and no message
                    // is shown.
                    if (result.optBoolean("success")) {
                        // The local record is deleted on the worker thread before the UI update is
                        // posted, so it is already gone when the row disappears.
                        deviceManager.deleteUserDevice(device.getDeviceId(),device.getType());

                        DeviceManagerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tag was set to the row's loop index in addDeviceViews, which
                                // is also its key in itemViews.
                                final int index = (int)deviceItemView.getTag();
                                deviceContainer.removeView(itemViews.get(index));
                                itemViews.remove(index);

                                insertIndex--;
                                DebugLogger.log(index+"   191  ");
                                // Clears the saved address for this kind of device. "ble" and
                                // "ble-TM" share one address, and "ble-TM" also resets its mode to
                                // 0; other types leave UserSession untouched.
                                if (device.getType().equals("ble")){
                                    UserSession.getInstance().setBleAddress("");
                                }else if (device.getType().equals("ble-TM")){
                                    UserSession.getInstance().setBleAddress("");
                                    UserSession.getInstance().setBleTmMode(0);
                                }else if (device.getType().equals("boat-ble")){
                                    UserSession.getInstance().setBoatAddress("");
                                }else if (device.getType().equals("heart-ble")){
                                    UserSession.getInstance().setHeartAddress("");
                                }else if (device.getType().equals("elliptical-ble")){
                                    UserSession.getInstance().setEllipticalAddress("");
                                }else if (device.getType().equals("rope-ble")){
                                    UserSession.getInstance().setRopeAddress("");
                                }else if (device.getType().equals("wheel-ble")){
                                    UserSession.getInstance().setWheelAddress("");
                                }

                                AppUtils.showToast(getResources().getString(R.string.ble_remove));
                            }
                        });
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Resets all row state together so the tags and map keys built in addDeviceViews start again
     * from 0 and insertIndex matches an empty container.
     */
    private void reloadDevices() {
        devices.clear();
        deviceContainer.removeAllViews();
        viewCount = 0;
        insertIndex=0;
        itemViews.clear();

        for (UserDeviceBean device : deviceManager.getUserDevices()) {
            devices.add(device);
        }

        addDeviceViews();
    }

    private void addDeviceViews() {
        for (int i = 0; i < devices.size(); i++) {
            final UserDeviceBean device = devices.get(i);

            View deviceItemView = getLayoutInflater().inflate(R.layout.item_device, null);
            DebugLogger.log(device.getDeviceName()+"  "+device.getType()+"  "+device.getDeviceId());

            ImageView icon = deviceItemView.findViewById(R.id.icon);
            // The type string picks the icon and label. An unknown type keeps the layout's
            // defaults, and "wheel-ble" reuses the elliptical icon.
            if (device.getType().equals("ble")) {
                icon.setImageResource(R.drawable.device_radio);
                ((TextView) deviceItemView.findViewById(R.id.tv_type)).setText(getResources().getString(R.string.connect_bt));
            } else if (device.getType().equals("ble-TM")) {
                icon.setImageResource(R.drawable.device_tm);
                ((TextView) deviceItemView.findViewById(R.id.tv_type)).setText(getResources().getString(R.string.ble_tm));
            } else if (device.getType().equals("boat-ble")) {
                icon.setImageResource(R.drawable.device_boat);
                ((TextView) deviceItemView.findViewById(R.id.tv_type)).setText(getResources().getString(R.string.boat_chair));
            } else if (device.getType().equals("heart-ble")) {
                icon.setImageResource(R.drawable.device_heart);
                ((TextView) deviceItemView.findViewById(R.id.tv_type)).setText(getResources().getString(R.string.ble_hrm));
            } else if (device.getType().equals("elliptical-ble")) {
                icon.setImageResource(R.drawable.ble_elliptical);
                ((TextView) deviceItemView.findViewById(R.id.tv_type)).setText(getResources().getString(R.string.elliptical_chair));
            }else if (device.getType().equals("rope-ble")) {
                icon.setImageResource(R.drawable.vory);
                ((TextView) deviceItemView.findViewById(R.id.tv_type)).setText(getResources().getString(R.string.ropeSkipping));
            }else if (device.getType().equals("wheel-ble")) {
                icon.setImageResource(R.drawable.ble_elliptical);
                ((TextView) deviceItemView.findViewById(R.id.tv_type)).setText(getResources().getString(R.string.mewheel));
            }

            ((TextView) deviceItemView.findViewById(R.id.tv_device_id)).setText(device.getDeviceId());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            deviceItemView.setLayoutParams(lp);
            // Margins are in pixels and are set on the same params object already attached to the
            // view.
            lp.setMargins(24, 24, 24, 24);

            // Because viewCount was reset to 0 before this loop, tag i and key viewCount hold the
            // same number for every row.
            deviceItemView.setTag(Integer.valueOf(i));
            deviceItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnbindDialog(device, v);
                }
            });

            itemViews.put(viewCount, deviceItemView);
            deviceContainer.addView(deviceItemView, insertIndex);
            insertIndex++;
            viewCount++;
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.add_device) {
            // Without BLE support the add screen is never opened.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The adapter is switched on directly if it is off, then AddDeviceActivity starts at
            // once without waiting for the adapter to come up.
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            Intent intent = new Intent(this, AddDeviceActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_manager);

        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManagerActivity.this.finish();
            }
        }, null);
        titleBar.setRightButton(R.string.add_device, this);
        titleBar.setBackIcon(R.drawable.icon_left);

        deviceContainer = findViewById(R.id.container_devices);

        findViewById(R.id.add_device).setOnClickListener(this);

        deviceManager = new LocalDataStore();

        // The early return only skips turning the adapter on; the list is still loaded in
        // onResume.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    @Override
    protected void onResume() {
        // Rebuilding here refreshes the list each time the screen comes back to the foreground.
        super.onResume();
        DebugLogger.log("####  224444444 devicemanager");
        reloadDevices();
    }

    /**
     * The positive button starts unbindDevice for this device and its row view. The negative
     * button uses reflection to set the mShowing field declared on the dialog's superclass to
     * true; any failure to find or set that field is only printed.
     */
    public void showUnbindDialog(final UserDeviceBean device, final View deviceItemView) {
        ConfirmDialog dialog = new ConfirmDialog(this, "", getString(R.string.ble_remove_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbindDevice(device, deviceItemView);
                    }
                }, new DialogInterface.OnClickListener() {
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

        dialog.showDialog();
    }
}
