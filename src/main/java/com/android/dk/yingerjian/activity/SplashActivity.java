/*
 * Shows a full-screen splash and, after a delay, sends the user to one screen chosen from
 * UserSession: the guide, the license or register screen, the profile form, the main screen, or
 * the connection chooser. The delay is 1000 ms, or 4000 ms when a user name is stored but the user
 * id is empty, which gives AccountUtils.fetchUserId time to run before routing. After routing, the
 * handler marks the first launch as done, dismisses the DisplayManager window if it is still up,
 * and finishes the splash.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.dk.yingerjian.R;

import app.util.DebugLogger;

import window.DisplayManager;

import net.AccountUtils;

import user.UserSession;

public class SplashActivity extends Activity {
    /**
     * Milliseconds before message 0 is handled; onCreate may raise it to 4000.
     */
    long splashDelay = 1000;
    @SuppressLint("InlinedApi")
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Checks run in order: the guide first, then an empty account (license or
                    // register), then a logged-in user.
                    if (!UserSession.getInstance().hasSeenGuide()) {
                        startActivity(new Intent(SplashActivity.this, GuideActivity.class).putExtra("type", 0));
                    } else if (UserSession.getInstance().getAccount().equals("")) {
                        if (UserSession.getInstance().isLicenseAccepted()) {
                            startActivity(new Intent(SplashActivity.this, RegisterActivity.class));
                        } else {
                            startActivity(new Intent(SplashActivity.this, LicensingActivity.class));
                        }
                    } else {
                        // A stored account counts as logged in. An empty user name sends the user
                        // to the profile form before anything else.
                        UserSession.getInstance().setLoggedIn(true);
                        if (UserSession.getInstance().getUserName().equals("")) {
                            startActivity(new Intent(SplashActivity.this, UserInfoActivity.class));
                        } else {
                            // A missing id triggers another fetch, and routing continues without
                            // waiting for it.
                            if(UserSession.getInstance().getUserId().equals("")){
                                AccountUtils.fetchUserId();
                            }
                            // The main screen needs a chosen connect type; with none, the chooser
                            // opens with from_connect 3.
                            if (!UserSession.getInstance().getConnectType().equals("")) {
                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            } else {
                                startActivity(new Intent(SplashActivity.this, ChoseConnectActivity.class).putExtra("from_connect", 3));
                            }
                        }
                    }
                    // Cleared on every routing pass, whichever screen was chosen.
                    UserSession.getInstance().setFirstLaunch(false);

                    if (!DisplayManager.getInstance().isWindowDismissed) {
                        DebugLogger.log("  181   isWindowDismiss  false");

                        DisplayManager.getInstance().dismissWindow();
                    }
                    SplashActivity.this.finish();
                    break;
                // Shows a toast telling the user to get the new version from the app store, then
                // closes the splash without routing.
                case 2:
                    Toast.makeText(SplashActivity.this, "请到应用商店下载新版本", Toast.LENGTH_LONG).show();
                    SplashActivity.this.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_splash);
        DebugLogger.log("ssssss  "+UserSession.getInstance().getUserId());
        // Same condition that later triggers a second fetch in the handler; the longer delay gives
        // this fetch time to fill the id.
        if (!UserSession.getInstance().getUserName().equals("") && UserSession.getInstance().getUserId().equals("")) {
            splashDelay = 4000;
            AccountUtils.fetchUserId();
        }
        DebugLogger.log(UserSession.getInstance().hasSeenGuide()+"          777777");
        splashHandler.sendEmptyMessageDelayed(0, splashDelay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending routing message so no screen is started after the splash has been
        // destroyed, for example when the user leaves during the delay.
        splashHandler.removeCallbacksAndMessages(null);
        splashHandler = null;
    }
}
