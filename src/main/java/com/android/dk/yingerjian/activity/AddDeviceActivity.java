/*
 * Lets the user pick a fitness device type to pair. Every tile goes through onClick: if the
 * session holds no device of that type (an empty string), BLEDeviceScanActivity is started with a
 * "type" extra naming the scan mode and this screen finishes, so back returns past it; if one is
 * already stored, only a toast is shown and nothing is launched.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.ble.BLEDeviceScanActivity;

import base.BaseActivity;

import user.LocalDataStore;
import user.UserSession;

import app.util.AppUtils;
import app.util.TitleBar;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    TitleBar titleBar;
    LocalDataStore localDataStore;

    /**
     * Each case follows the same check, launch and finish pattern; only the UserSession getter and
     * the type string differ, e.g. the treadmill sends plain "ble" while the others add a prefix
     * such as "boat-ble".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dev_rope: //跳绳
                // An empty stored value is the only case that opens the scanner; any other value,
                // even whitespace, counts as already added.
                if (UserSession.getInstance().getRopeDevice().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                    // finish() comes after startActivity so the scan screen opens first and this
                    // chooser is removed from the back stack.
                    finish();
                }else {
                    AppUtils.showToast(getResources().getString(R.string.dev_already_added));
                }
                break;
            case R.id.dev_treadmill: //跑步机
                if (UserSession.getInstance().getTreadmillDevice().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "ble"));
                    finish();
                }else {
                    AppUtils.showToast(getResources().getString(R.string.dev_already_added));
                }
                break;
            case R.id.dev_oar_machine: //划船机
                if (UserSession.getInstance().getRowingDevice().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "boat-ble"));
                    finish();
                }else {
                    AppUtils.showToast(getResources().getString(R.string.dev_already_added));
                }
                break;
            case R.id.dev_elliptical_machine: //椭圆机
                if (UserSession.getInstance().getEllipticalDevice().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "elliptical-ble"));
                    finish();
                }else {
                    AppUtils.showToast(getResources().getString(R.string.dev_already_added));
                }
                break;
            case R.id.dev_wheel:
                if (UserSession.getInstance().getWheelDevice().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "wheel-ble"));
                    finish();
                }else {
                    AppUtils.showToast(getResources().getString(R.string.dev_already_added));
                }
                break;

            // The heart-rate strap is checked independently of the machines, so it can be added
            // alongside any of them.
            case R.id.dev_heart: //心率带
                if (UserSession.getInstance().getHeartRateDevice().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "heart-ble"));
                    finish();
                }else {
                    AppUtils.showToast(getResources().getString(R.string.dev_already_added));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_device);

        // The title bar's button only finishes the activity, returning to whatever started it.
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.title_add_device, this);
        titleBar.setButtonBackground(R.drawable.title_menu_btu_bg);

        // Every listed view shares this activity as its listener, so clicks are dispatched by view
        // id in onClick.
        findViewById(R.id.dev_oar_machine).setOnClickListener(this);
        findViewById(R.id.dev_treadmill).setOnClickListener(this);
        findViewById(R.id.dev_heart).setOnClickListener(this);
        findViewById(R.id.dev_elliptical_machine).setOnClickListener(this);
        findViewById(R.id.dev_wheel).setOnClickListener(this);
        findViewById(R.id.dev_rope).setOnClickListener(this);
        findViewById(R.id.dev_weight).setOnClickListener(this);


        localDataStore = new LocalDataStore();
    }
}
