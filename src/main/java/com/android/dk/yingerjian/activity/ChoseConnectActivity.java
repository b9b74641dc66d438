/*
 * Lets the user switch the stored connection type between "ble" and "line" with two buttons, then
 * closes. initView reads the current type from UserSession to pick the tip text. onClick compares
 * the choice with that cached value: picking the active type just finishes, and picking the other
 * one writes it back to UserSession. When the activity is started with the from_connect extra
 * equal to 3, the title bar gets no back handler, and a successful switch also starts MainActivity
 * before finishing.
 */
package com.android.dk.yingerjian.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dk.yingerjian.R;

import base.BaseActivity;

import user.UserSession;

import app.util.DebugLogger;
import app.util.TitleBar;

public class ChoseConnectActivity extends BaseActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private ImageView backButton;
    private ImageView confirmButton;
    private TextView tipView;
    /**
     * Snapshot of the session's connection type taken once in initView. onClick compares against
     * this copy rather than a fresh read and calls equals on it, so it must be non-null.
     */
    private String connectType;
    boolean fromConnect=false;

    private void initView() {

        // Extra value 3 gives a title bar with no back action. The same check in onClick decides
        // whether MainActivity is started after a switch.
        if(getIntent().getIntExtra("from_connect",0)==3){
            titleBar = new TitleBar(this,null,null);
        }else {
            titleBar = new TitleBar(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChoseConnectActivity.this.finish();
                }
            }, null);
            titleBar.setBackIcon(R.drawable.icon_left);
        }
        titleBar.setTitle(R.string.connect_way);

        backButton = findViewById(R.id.back);
        confirmButton = findViewById(R.id.confirm);
        tipView = findViewById(R.id.main_tip);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        connectType = UserSession.getInstance().getConnectType();
        // Any value other than "ble" or "line" hides the tip entirely.
        if (connectType.equals("ble")) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(getResources().getString(R.string.ble_tip));
        } else if (connectType.equals("line")) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(getResources().getString(R.string.line_tip));
        } else {
            tipView.setVisibility(View.GONE);
        }

        DebugLogger.log("chose   :" + connectType);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int i = v.getId();
        // The view with id back selects BLE, and the one with id confirm selects "line".
        if (i == R.id.back) {
            if (connectType.equals("ble")) {
                finish();
                return;
            } else {
                // Any exception while setting up the adapter, such as a null manager or adapter,
                // is only printed; the flow still falls through to saving "ble".
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

                    // Without BLE hardware support it returns before the type is saved or the
                    // screen is finished, so the user stays on this screen.
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BluetoothAdapter.getDefaultAdapter();
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    // Turns the adapter on directly when it is off, without asking the user, and
                    // does not wait for it to finish turning on.
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                }


                UserSession.getInstance().setConnectType("ble");
                if (getIntent().getIntExtra("from_connect", 0) == 3) {
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
            }
            finish();
        } else if (i == R.id.confirm) {
            if (connectType.equals("line")) {
                finish();
                return;
            } else {
                UserSession.getInstance().setConnectType("line");
                if (getIntent().getIntExtra("from_connect", 0) == 3) {
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_connect);

        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
