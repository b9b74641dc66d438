/*
 * Drives the settings screen: onCreate sets up the title bar and calls initViews, which wires
 * every row to onClick and fills the labels from UserSession and the measured cache size. A
 * version check runs on a worker thread, stores the server's reply in instance fields, then posts
 * a message to messageHandler so the local and remote version codes are compared on the main
 * thread. Account reset and logout follow the same teardown: wipe LocalDataStore tables, finish
 * every activity AppManager tracks, clear UserSession, and open the register or login screen.
 * Lottery, overlay and notice rows write their choice straight into UserSession.
 */
package com.android.dk.yingerjian.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.DKApplication;
import com.android.dk.yingerjian.R;

import app.util.AppUtils;
import util.CacheUtil;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.MarketLauncher;
import app.util.TitleBar;

import dialog.ConfirmDialog;

import base.AppManager;
import base.BaseActivity;

import net.ApiUrls;
import net.HttpClient;

import user.LocalDataStore;
import user.UserSession;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout cacheLayout;
    private TextView cacheSizeText;
    private TextView overlayText;
    private TextView noticeText;
    private TextView lotteryText;
    private ImageView updateBadge;
    /**
     * Last cache size shown on screen: the text from CacheUtil.getSize, an empty string if
     * measuring threw, or "0kb" after a clear.
     */
    private String cacheSize;
    /**
     * Hidden by default; initViews only ever makes it visible, when a stored bike or a "ble" smart
     * device exists.
     */
    TextView unbindText;
    private PackageInfo packageInfo;//应用APK对象
    private String versionName;//客户端版本号
    /**
     * Stays 0 if the package lookup fails, so any positive server code then counts as newer.
     */
    private int versionCode;//客户端版本号
    private String remoteVersionName;//服务器版本号
    /**
     * Starts at -1 and is only replaced when checkVersion parses a reply, so the comparisons in
     * messageHandler use server data once a message arrives.
     */
    private int remoteVersionCode = -1;//服务器版本号
    /**
     * Server-supplied text shown as the message in both the update and the already-latest dialogs.
     */
    private String updateInstruction;
    /**
     * Server-supplied link opened by the update dialog's online button.
     */
    String downloadUrl;
    private boolean updateDialogShown = false;//是否已经显示版本更新对话框
    private String apkPath = Environment.getExternalStorageDirectory().getPath() + "/download/DKRide.apk";
    String currentDate;
    /**
     * Zero-based position of the current choice in the 11-entry lottery list: 0 to 9 stand for 1
     * to 10 times, 10 stands for the reset entry (stored as -1).
     */
    int lotteryIndex = 0;
    /**
     * Runs on the main thread and receives the worker thread's result. Message 0 shows a dialog
     * and message 1 only toggles the update badge.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // When ClickGuard reports a fast click, this reply is dropped and no dialog is
                    // shown.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    // Example: installed code 12 and server code 13 give the update dialog; 13
                    // against 13 gives the already-latest dialog.
                    if (versionCode < remoteVersionCode) {
                        showUpdateDialog();
                    } else {
                        showLatestVersionDialog();
                    }
                    break;
                }
                case 1: {
                    // INVISIBLE rather than GONE, so the row keeps its layout when there is no
                    // update.
                    updateBadge.setVisibility(versionCode < remoteVersionCode ? View.VISIBLE : View.INVISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * Clears through CacheUtil and writes "0kb" directly instead of measuring the cache again.
     */
    private void clearCache() {
        CacheUtil.clear(getApplicationContext());
        cacheSize = "0kb";
        cacheSizeText.setText("0kb");
        AppUtils.showToast(getString(R.string.cache_cleared));
    }

    /**
     * Logout teardown. The login screen is started before the tracked activities are finished, so
     * the app keeps a visible screen; this activity itself is finished last.
     */
    private void logout() {
        new LocalDataStore().deleteAllUsers();//清空数据库用户信息
        startActivity(new Intent(this, LoginActivity.class));
        Iterator<Activity> iterator = AppManager.getInstance().getActivities().iterator();
        while (iterator.hasNext()) {
            iterator.next().finish();
        }
        new LocalDataStore().deleteAllUserDevices();//清空数据库设备数据
        new LocalDataStore().deleteAllSportData();
        AppManager.getInstance().clearActivities();
        //卸载session
        SharedPreferences preferences = DKApplication.getInstance().getSharedPreferences("com.android.dk.yingerjian.share", 0);
        String s = preferences.getString("LotteryTimes", "");
        int x = UserSession.getInstance().getLotteryTimes();
        UserSession.getInstance().clear();
        UserSession.getInstance().setLotteryRecord(s);
        UserSession.getInstance().setLotteryTimes(x);
        finish();
    }

    /**
     * Returns an empty string if CacheUtil.getSize throws, so the label shows blank rather than
     * crashing the screen.
     */
    private String getCacheSize() {
        String dataSize = "";
        try {
            dataSize = CacheUtil.getSize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataSize;
    }

    //获取客户端信息
    private void loadPackageInfo() {

        // On NameNotFoundException the trace is printed and versionName and versionCode keep their
        // old values, which start as null and 0.
        try {
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every row to onClick, then fills the cache, overlay, notice and lottery labels from
     * current state. It must run after setContentView, because it looks up views.
     */
    private void initViews() {
        findViewById(R.id.btnReset).setOnClickListener(this);//账户重置
        findViewById(R.id.btnAboutUs).setOnClickListener(this);//关于我们
        unbindText = findViewById(R.id.btnUnbindBLEDevice);
        unbindText.setOnClickListener(this);
        // Either check alone makes the unbind row visible; the row stays hidden only when neither
        // device type is stored.
        if (new LocalDataStore().hasYejBike()) {
            unbindText.setVisibility(View.VISIBLE);
        }
        if (new LocalDataStore().hasTmSmartDevice("ble")) {
            unbindText.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnScene).setOnClickListener(this);//场景设置
        findViewById(R.id.btnLottery).setOnClickListener(this);
        findViewById(R.id.btnAppOverlay).setOnClickListener(this);
        findViewById(R.id.btnAppNotice).setOnClickListener(this);
        findViewById(R.id.btnClock).setOnClickListener(this);//闹钟提醒
        findViewById(R.id.btnCheckVersion).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);//退出登录

        cacheLayout = findViewById(R.id.btnClearCache);//清除缓存
        overlayText = findViewById(R.id.tvAppOverlay);
        noticeText = findViewById(R.id.tvAppNotice);
        lotteryText = findViewById(R.id.tvLotteryTimes);//大转盘
        cacheLayout.setOnClickListener(this);
        cacheSizeText = findViewById(R.id.tvCacheSize);
        updateBadge = findViewById(R.id.iconUpdateBadge);

        // Measured once here; the label is not refreshed later except by clearCache.
        cacheSize = getCacheSize();
        cacheSizeText.setText(cacheSize);

        if (UserSession.getInstance().isOverlayEnabled()) {
            overlayText.setText(getString(R.string.open));
        } else {
            overlayText.setText(getString(R.string.close));
        }

        // The session stores a "notice disabled" flag, so true shows the close label and false
        // shows open, unlike the overlay flag above.
        if (UserSession.getInstance().isNoticeDisabled()) {
            noticeText.setText(getString(R.string.close));
        } else {
            noticeText.setText(getString(R.string.open));
        }
        // Maps the stored count to the dialog index and label: count n from 1 to 10 gives index
        // n-1 (4 gives index 3 and four_time), and -1 gives index 10 and the reset label.
        if (UserSession.getInstance().getLotteryTimes() == 1) {
            lotteryIndex = 0;
            lotteryText.setText(getResources().getString(R.string.one_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 2) {
            lotteryIndex = 1;
            lotteryText.setText(getResources().getString(R.string.two_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 3) {
            lotteryIndex = 2;
            lotteryText.setText(getResources().getString(R.string.three_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 4) {
            lotteryIndex = 3;
            lotteryText.setText(getResources().getString(R.string.four_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 5) {
            lotteryIndex = 4;
            lotteryText.setText(getResources().getString(R.string.five_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 6) {
            lotteryIndex = 5;
            lotteryText.setText(getResources().getString(R.string.six_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 7) {
            lotteryIndex = 6;
            lotteryText.setText(getResources().getString(R.string.seven_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 8) {
            lotteryIndex = 7;
            lotteryText.setText(getResources().getString(R.string.eight_time));
        }else  if (UserSession.getInstance().getLotteryTimes() == 9) {
            lotteryIndex = 8;
            lotteryText.setText(getResources().getString(R.string.night_time));
        }else if (UserSession.getInstance().getLotteryTimes() == 10){
             lotteryIndex = 9;
            lotteryText.setText(getResources().getString(R.string.ten_time));
        }else if (UserSession.getInstance().getLotteryTimes() == -1){
             lotteryIndex = 10;
            lotteryText.setText(getResources().getString(R.string.reset_time));
        }else{
            // Any other stored count leaves lotteryIndex at 0 and the lottery label untouched.
            return;
        }
    }

    /**
     * Single-choice dialog whose 11 labels are in the same order as the indexes used by initViews,
     * with the current lotteryIndex pre-selected.
     */
    private void showLotteryDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(true)

                .setSingleChoiceItems(
                        new String[]{getResources().getString(R.string.one_time),getResources().getString(R.string.two_time) ,getResources().getString(R.string.three_time),getResources().getString(R.string.four_time),getResources().getString(R.string.five_time),getResources().getString(R.string.six_time),getResources().getString(R.string.seven_time),getResources().getString(R.string.eight_time),getResources().getString(R.string.night_time) , getResources().getString(R.string.ten_time),getResources().getString(R.string.reset_time)},
                        lotteryIndex,
                        new DialogInterface.OnClickListener() {
                            // which is the tapped position: positions 0 to 9 store which+1 times
                            // (position 2 stores 3) and position 10 stores -1. Index, session
                            // value and label are all updated together before the dialog is
                            // dismissed.
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    lotteryIndex = 0;
                                    UserSession.getInstance().setLotteryTimes(1);
                                    lotteryText.setText(getResources().getString(R.string.one_time));

                                }else if (which == 1) {
                                    lotteryIndex = 1;
                                    UserSession.getInstance().setLotteryTimes(2);
                                    lotteryText.setText(getResources().getString(R.string.two_time));
                                }else if (which == 2) {
                                    lotteryIndex = 2;
                                    UserSession.getInstance().setLotteryTimes(3);
                                    lotteryText.setText(getResources().getString(R.string.three_time));
                                }else if (which == 3) {
                                    lotteryIndex = 3;
                                    UserSession.getInstance().setLotteryTimes(4);
                                    lotteryText.setText(getResources().getString(R.string.four_time));
                                }else if (which == 4) {
                                    lotteryIndex = 4;
                                    UserSession.getInstance().setLotteryTimes(5);
                                    lotteryText.setText(getResources().getString(R.string.five_time));
                                }else if (which == 5) {
                                    lotteryIndex = 5;
                                    UserSession.getInstance().setLotteryTimes(6);
                                    lotteryText.setText(getResources().getString(R.string.six_time));
                                }else if (which == 6) {
                                    lotteryIndex = 6;
                                    UserSession.getInstance().setLotteryTimes(7);
                                    lotteryText.setText(getResources().getString(R.string.seven_time));
                                }else if (which == 7) {
                                    lotteryIndex = 7;
                                    UserSession.getInstance().setLotteryTimes(8);
                                    lotteryText.setText(getResources().getString(R.string.eight_time));
                                }else if (which == 8) {
                                    lotteryIndex = 8;
                                    UserSession.getInstance().setLotteryTimes(9);
                                    lotteryText.setText(getResources().getString(R.string.night_time));
                                }else if (which == 9) {
                                    lotteryIndex = 9;
                                    UserSession.getInstance().setLotteryTimes(10);
                                    lotteryText.setText(getResources().getString(R.string.ten_time));
                                }else if (which == 10) {
                                    lotteryIndex = 10;
                                    UserSession.getInstance().setLotteryTimes(-1);
                                    lotteryText.setText(getResources().getString(R.string.reset_time));
                                }else {
                                    // A position outside 0 to 10 only closes the dialog and leaves
                                    // every value unchanged.
                                    dialog.dismiss();
                                    return;
                                }
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert1 = builder1.create();
        alert1.show();
    }

    /**
     * Shown when the server's code is not newer; OK only closes it.
     */
    private void showLatestVersionDialog() {
        AlertDialog.Builder buider = new AlertDialog.Builder(AppUtils.getDialogContext(this));
        buider.setTitle(getString(R.string.latest_app));
        buider.setMessage(updateInstruction);
        buider.setCancelable(true);
        buider.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        buider.show();
    }

    /**
     * The null check drops results that arrive from a worker thread after onDestroy has cleared
     * the handler.
     */
    private void notifyHandler(int what) {
        Handler handler = messageHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Reloads the installed version before starting the check, so the comparison in messageHandler
     * uses fresh local values. Passing false leads to message 0, which shows a dialog.
     */
    private void refreshSettings() {
        loadPackageInfo();
        checkVersion(false);
        // Stores today as yyyy-MM-dd text in currentDate.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        currentDate = formatter.format(curDate);
    }

    /**
     * Three ways out: cancel closes the dialog, the positive button opens downloadUrl through a
     * chooser, and the negative button asks MarketLauncher to open this package in an app market.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder buider = new AlertDialog.Builder(AppUtils.getDialogContext(this));
        buider.setTitle(getString(R.string.check_version));
        buider.setMessage(updateInstruction);
        buider.setCancelable(true);
        buider.setNeutralButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        buider.setPositiveButton(getString(R.string.online_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uri.parse is given whatever URL the server sent; the chooser lets the user pick
                // the app that opens it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                startActivity(Intent.createChooser(intent, getString(R.string.play_store)));
            }
        });
        buider.setNegativeButton(getString(R.string.install_from_market), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MarketLauncher.openMarketApp(SettingActivity.this, "com.android.dk.yingerjian", "");
            }
        });
        buider.show();
    }

    /**
     * The title bar's left button acts as back. initViews runs after setContentView so its view
     * lookups find the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        TitleBar bar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removes the entry at index 1 of AppManager's list before finishing; a list
                    // that is too short throws, and the exception is only printed.
                    AppManager.getInstance().getActivities().remove(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            }
        }, null);
        bar.setTitle(R.string.setting_activity_title, this);
        bar.setLeftIcon(R.drawable.back_icon);
        initViews();
    }

    /* 验证是否有账户 */
    private void verifyAccount() {
        // Network call on a new thread. Only the success path switches to the UI thread; the
        // failure toasts are raised from the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The login token is appended straight onto the verify URL.
                String url = ApiUrls.VERIFY_ACCOUNT + UserSession.getInstance().getLoginToken();
                try {
                    String response = HttpClient.get(url);
                    DebugLogger.log(response+"   XXXXX");
                    // A null or empty body is treated the same as a negative answer.
                    if (null == response || response.length() <= 0) {
                        AppUtils.showToast(getString(R.string.verifyAccount_no));
                        return;
                    }
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        // Only a "code" of exactly "1" starts the reset; a missing code gives ""
                        // from optString and takes the negative branch.
                        if (responseJSON.optString("code").equals("1")) {
                            // 提示用户，就要删除所有用户数据
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast(getString(R.string.verifyAccount_ok));
                                    {// 清空本地用户数据
                                        LocalDataStore ds = new LocalDataStore();
                                        ds.deleteAllUsers();
                                    }
                                    // Same teardown order as logout: start the register screen
                                    // first, then finish every tracked activity, wipe device and
                                    // sport data, and clear the tracked list and the session.
                                    // Unlike logout, the lottery values are not restored here.
                                    startActivity(new Intent(SettingActivity.this, RegisterActivity.class));
                                    Iterator<Activity> iterator = AppManager.getInstance().getActivities().iterator();
                                    while (iterator.hasNext()) {
                                        iterator.next().finish();
                                    }
                                    //删除数据
                                    new LocalDataStore().deleteAllUserDevices();//清空数据库设备数据
                                    new LocalDataStore().deleteAllSportData();
                                    AppManager.getInstance().clearActivities();
                                    //卸载session
                                    UserSession.getInstance().clear();
                                    finish();
                                }
                            });
                        } else {
                            // Any other code shows the negative result and leaves all data in
                            // place.
                            AppUtils.showToast(getString(R.string.verifyAccount_no));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Drops any queued version message and nulls the handler, so notifyHandler ignores replies
     * that arrive later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 检查App版本信息
     */
    public void checkVersion(final boolean showDialog) {
        // Posts apkName "yejRide" to the version endpoint. Parse or network failures are printed
        // only, and then no message is posted and the UI stays unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("apkName", "yejRide");
                    String response = HttpClient.post(ApiUrls.CHECK_VERSION, map);
                    DebugLogger.log(response);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // An empty JSON object also posts no message.
                        if (jsonObject.length() > 0) {
                            remoteVersionName = jsonObject.getString("verName");
                            double TmRemoteCode = jsonObject.getDouble("verCode");
                            // verCode is read as a double and truncated, so 13.0 and 13.9 both
                            // become 13.
                            remoteVersionCode = (int) TmRemoteCode;
                            updateInstruction = jsonObject.getString("instruction");
                            downloadUrl = jsonObject.getString("url");
                            // 发Message 给handler
                            if (showDialog) {
                                notifyHandler(1);
                            } else {
                                notifyHandler(0);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On confirm starts the server-side account check. The second listener uses reflection to set
     * the private "mShowing" field of the dialog's superclass to true; a missing field only prints
     * the exception.
     */
    public void confirmAccountReset() {
        new ConfirmDialog(this, "", getString(R.string.verifyAccount), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verifyAccount();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Confirm runs logout; the second listener sets the dialog's inherited "mShowing" field to
     * true, as in confirmAccountReset.
     */
    public void confirmLogout() {
        new ConfirmDialog(this, "", getString(R.string.ask_quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Confirm stores notices as disabled and shows the close label; the second listener sets the
     * inherited "mShowing" field to true the same way.
     */
    public void confirmDisableNotice() {
        new ConfirmDialog(this, "", getString(R.string.setting_notice_close_description), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserSession.getInstance().setNoticeDisabled(true);
                noticeText.setText(getString(R.string.close));
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches by view id. The reset, logout and notice-disable actions go through
        // confirmation dialogs; the others act at once.
        switch (v.getId()) {
            case R.id.btnReset://账户重置
                confirmAccountReset();
                break;
            case R.id.btnLogout://退出登录
                confirmLogout();
                break;
            case R.id.btnScene://场景设置
                intent = new Intent(SettingActivity.this, SceneSettingActivity.class);
                startActivity(intent);
                break;

            case R.id.btnClock://闹钟提醒
                // "ble" and "line" lead to the same screen with from_connect 4, but only while the
                // session is not busy. Any other connect type does nothing.
                if (UserSession.getInstance().getConnectType().equals("ble")) {

                    if (!UserSession.getInstance().isBusy()) {
                        intent = new Intent(SettingActivity.this, ChoseConnectActivity.class);
                        intent.putExtra("from_connect", 4);
                        startActivity(intent);
                    } else {
                        AppUtils.showToast(getString(R.string.bluetooth_warn2));
                    }
                } else if (UserSession.getInstance().getConnectType().equals("line")) {
                    if (!UserSession.getInstance().isBusy()) {
                        intent = new Intent(SettingActivity.this, ChoseConnectActivity.class);
                        intent.putExtra("from_connect", 4);
                        startActivity(intent);
                    } else {
                        AppUtils.showToast(getString(R.string.bluetooth_warn2));
                    }
                }
                break;
            case R.id.btnClearCache://清除缓存
                clearCache();
                break;
            case R.id.btnCheckVersion://检查版本更新
                if (AppUtils.isNetworkAvailable(this)) {
                    refreshSettings();
                } else {
                    AppUtils.showToast(getString(R.string.check_network));
                }
                break;
            case R.id.btnAboutUs://关于我们
                intent = new Intent(SettingActivity.this, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.btnLottery://活动
                showLotteryDialog();
                break;
            case R.id.btnAppOverlay://通知栏弹窗
                if (!UserSession.getInstance().isBusy()) {
                    // The current state is read back from the label text, so the label must always
                    // hold exactly the open or close string.
                    if (overlayText.getText().equals(getString(R.string.close))) {
                        UserSession.getInstance().setOverlayEnabled(true);
                        overlayText.setText(getString(R.string.open));
                        // Both branches flip the stored flag and then open the system
                        // overlay-permission screen, where the user changes the actual permission.
                        Intent intents = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        startActivity(intents);
                    } else {
                        UserSession.getInstance().setOverlayEnabled(false);
                        overlayText.setText(getString(R.string.close));
                        Intent intents = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        startActivity(intents);
                    }
                } else {
                    AppUtils.showToast(getResources().getString(R.string.device_no_connect));
                }

                break;
            case R.id.btnAppNotice://通知栏权限
                // Turning notices off asks for confirmation first; turning them back on is
                // immediate.
                if (noticeText.getText().equals(getString(R.string.open))) {
                    confirmDisableNotice();
                } else {
                    UserSession.getInstance().setNoticeDisabled(false);
                    noticeText.setText(getString(R.string.open));
                }
                break;
            case R.id.btnUnbindBLEDevice:
                // Both device kinds lead to the same unbind screen; with neither stored, a toast
                // is shown instead.
                if (new LocalDataStore().hasYejBike()) {
                    intent = new Intent(SettingActivity.this, UnbindTMBleActivity.class);
                    startActivity(intent);
                } else if (new LocalDataStore().hasTmSmartDevice("ble")) {
                    intent = new Intent(SettingActivity.this, UnbindTMBleActivity.class);
                    startActivity(intent);
                } else
                    AppUtils.showToast(getResources().getString(R.string.no_indoor_no));
                break;
            default:
                break;
        }
    }
}
