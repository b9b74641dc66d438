/*
 * Starts a QR-code scan as soon as the screen is created and shows the decoded text in a toast.
 * onCreate configures an IntentIntegrator to launch ScanActivity, and the scan result comes back
 * through onActivityResult.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.dk.yingerjian.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import base.BaseActivity;
import app.util.DebugLogger;
import app.util.TitleBar;

public class ScanVRActivity extends BaseActivity {
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent intent) {
        // parseActivityResult returns null for request codes the integrator did not issue, so
        // those results are ignored here.
        IntentResult result = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (result != null) {
            String content = result.getContents();
            DebugLogger.log("AAAAAA  "+ content);
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);

        titleBar.setMenu(R.string.scan_vr, this);
        titleBar.setRightIcon(R.drawable.icon_history);

        // The scan accepts QR formats only, uses the rear camera, beeps on success and saves no
        // image of the code. initiateScan starts ScanActivity for a result, which lands in
        // onActivityResult above.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setPrompt("请扫描二维码");
        // 前置摄像头：1，后置：0
        integrator.setCameraId(0);
        // 扫描成功的Beep声
        integrator.setBeepEnabled(true);
        // 是否保留扫码成功时候的截图
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }
}
