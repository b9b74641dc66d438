/*
 * Hosts a barcode scanning screen. The layout's DecoratedBarcodeView is handed to a CaptureManager
 * configured from the launching intent and any saved state, and the lifecycle, permission, key and
 * save-state callbacks are forwarded to the manager or the view.
 */
package com.android.dk.yingerjian.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.android.dk.yingerjian.R;
import app.util.TitleBar;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import base.BaseActivity;

public class ScanActivity extends BaseActivity{
    private com.journeyapps.barcodescanner.CaptureManager capture;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        },null);
        titleBar.setRightButton(R.string.flashlight, this);
        titleBar.setBackIcon(R.drawable.icon_back);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        capture = new com.journeyapps.barcodescanner.CaptureManager(this, barcodeView);
        // Must run before the following capture call, since it reads the intent and restores state
        // saved by onSaveInstanceState.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees keys first; only keys it does not handle reach the base activity.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards permission results to the capture manager without calling super.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }
}
