/*
 * Hosts the app's main screen: four pages behind a bottom tab bar, plus the chores run at
 * start-up. onCreate finds the views, wires the tab bar and a pager that can't be swiped, then
 * runs the version check, turns Bluetooth on and runs the daily notice fetch. Both network fetches
 * run on plain threads, write their results into fields, and post a what-code to the main-thread
 * handler: 0 for an update, 2 for a notice. The handler then shows the matching dialog. Day stamps
 * kept in UserSession limit each fetch to once per calendar day, and pressing Back twice within
 * three seconds ends the process.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.NoScrollViewPager;

import adapter.TabPagerAdapter;
import base.AppManager;
import base.BaseActivity2;
import user.LocalDataStore;
import user.UserSession;
import app.ranking.HomeTabFragment;
import app.ranking.ProfileFragment;
import app.ranking.WebFragment;
import app.ranking.WebPageFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import net.ApiUrls;
import net.HttpClient;

import upload.RecordUploader;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.MarketLauncher;

/*
 * 内容·框架的主activity
 * */
@SuppressLint("ResourceAsColor")
public class MainActivity extends BaseActivity2 implements View.OnClickListener {
    /******连按两次返回键退出程序*******/
    private long lastBackPressTime = 0;

    /******底部四个滑动模块*******/
    private int currentTab = 0;
    private NoScrollViewPager viewPager;       // 底部四个自定义viewpager
    private TabPagerAdapter pagerAdapter;      // 底部四个自定义viewpager对应的适配器


    private List<Fragment> fragments;          // 底部四个viewpager滑动显示的内容
    private LinearLayout homeTab; // 主页
    private LinearLayout discoverTab; // 内容
    private LinearLayout mineTab; // 我的
    private LinearLayout mallTab; // 购物，直播
    private ImageButton homeIcon; // 第一个tab 图标
    private ImageButton discoverIcon; // 第二个tab 图标
    private ImageButton mallIcon; // 第三个tab 图标
    private ImageButton mineIcon; // 第四个tab 图标

    private TextView homeLabel; // 首页标签
    private TextView discoverLabel; // 发现标签
    private TextView mallLabel; // 购物标签
    private TextView mineLabel; // 我标签

    /*-------------   获取版本更新参数  ---------------- */
    LocalDataStore helper = new LocalDataStore();
    private PackageInfo packageInfo;
    private String token;
    private String latestVersionName;//  发布的app的版本号
    private String versionName;// 本地app的版本号
    /**
     * Holds the server's forceVersion string; "1" removes the remind-later choice from the update
     * dialog.
     */
    String forceVersion;// 是否强制更新版本
    private int localVersionCode;//  本地app的版本号
    private String updateMessage;//  发布的app版本的描述信息
    private String updateUrl;//  发布的app版本的地址

    private String apkPath = Environment.getExternalStorageDirectory().getPath() + "/download/"+"DKRide.apk";

    /**
     * Stays -1 until fetchUpdateInfo parses a response, which always happens before message 0 is
     * posted.
     */
    private int remoteVersionCode = -1; // 从服务器获取的app的版本号
    private AlertDialog dialog;
    private boolean checked = false;

    /**
     * A ten-character yyyy-MM-dd string, so substring(0,10) returns it whole; checkVersion sets it
     * before any fetch starts, and the handler and dialogs rely on that.
     */
    private String today;
    /**
     * Runs on the main thread, where the dialogs are shown; onDestroy clears and nulls it, and
     * both fetch threads check for null before posting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            /******对message信息进行的处理********/
            switch (message.what) {
                case 0:
                    DebugLogger.log("SSSSS   "+localVersionCode+"    "+remoteVersionCode);
                    // The update-check day is stamped only here, after a response was parsed, so a
                    // failed request is tried again on the next launch that day.
                    UserSession.getInstance().setUpdateCheckDate(today.substring(0,10));
                    // Example: local code 12 and server code 13 shows the dialog; equal or lower
                    // server codes show nothing.
                    if (localVersionCode < remoteVersionCode) showUpdateDialog();
                    break;
                case 2:
                    showNoticeDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * noticeMessage and noticeUrl are written by fetchNotice's thread before message 2 is posted,
     * so showNoticeDialog reads the new values.
     */
    String  noticeMessage;//  指定通告信息
    String noticeUrl;//  指定通告链接



    /*---------------    获取版本更新参数 over  ---------------- */
    private void checkVersion() {
        // If the package lookup fails, localVersionCode stays 0, so any positive server code
        // counts as newer.
        try {
            PackageManager packageManager = getPackageManager();
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            localVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DebugLogger.log("SSSSS====  "+localVersionCode+"    "+versionName);
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
        today = dateFormat.format(new Date(System.currentTimeMillis()));

        // Fetches only when the stored check date differs from today, so at most one successful
        // check runs per day.
        if(!today.substring(0,10).equals(UserSession.getInstance().getUpdateCheckDate())){
            fetchUpdateInfo();
        }
    }



    // 重置四个按钮图标及文字字体颜色
    private void resetTabStyles() {
        // Puts all four tabs in their unselected look; callers run this before selectTab so only
        // one tab stays highlighted.
        homeIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_default));
        discoverIcon.setImageDrawable(getResources().getDrawable(R.drawable.discover_default));
        mallIcon.setImageDrawable(getResources().getDrawable(R.drawable.mall_default));
        mineIcon.setImageDrawable(getResources().getDrawable(R.drawable.me_default));

        homeLabel.setTextColor(getResources().getColor(R.color.primary_text_light));
        discoverLabel.setTextColor(getResources().getColor(R.color.primary_text_light));
        mallLabel.setTextColor(getResources().getColor(R.color.primary_text_light));
        mineLabel.setTextColor(getResources().getColor(R.color.primary_text_light));
    }



    // 选中对应的底部栏目
    private void selectTab(int index) {
        // Highlights the tab for the index and sets the status bar colour (index 0 uses
        // home_bar_bg, the others app_bg), then moves the pager and records currentTab; an index
        // outside 0–3 only moves the pager.
        switch (index) {
            case 0:
                homeIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_press));
                homeLabel.setTextColor(getResources().getColor(R.color.base_blue));
                setStatusBarColorRes(R.color.home_bar_bg);
                break;
            case 1:
                discoverIcon.setImageDrawable(getResources().getDrawable(R.drawable.discover_press));
                discoverLabel.setTextColor(getResources().getColor(R.color.base_blue));
                setStatusBarColorRes(R.color.app_bg);
                break;
            case 2:
                mallIcon.setImageDrawable(getResources().getDrawable(R.drawable.mall_press));
                mallLabel.setTextColor(getResources().getColor(R.color.base_blue));
                setStatusBarColorRes(R.color.app_bg);
                break;
            case 3:
                mineIcon.setImageDrawable(getResources().getDrawable(R.drawable.me_press));
                mineLabel.setTextColor(getResources().getColor(R.color.base_blue));
                setStatusBarColorRes(R.color.app_bg);
                break;
        }
        viewPager.setCurrentItem(index);
        currentTab = index;
    }

    /*---------------  初始化底部按钮，重置四个按钮图标及文字字体颜色 end  ---------------- */
    private void showNoticeDialog(){
        // Back or the cancel button closes the dialog; only the jump button acts on noticeUrl.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppManager.currentActivity());
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(noticeMessage);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.jump), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The jump goes ahead only if at least one of the three listed packages is
                // installed; otherwise a toast asks the user to install and noticeUrl is not
                // opened.
                if (!isAppInstalled(MainActivity.this, "com.ss.android.ugc.aweme")&&
                    !isAppInstalled(MainActivity.this, "com.ss.android.article.video") &&
                    !isAppInstalled(MainActivity.this, "com.ss.android.ugc.live")) { // 抖音app
                    AppUtils.showToast(getString(R.string.prompt_to_install)); //提示手机上没有这个app，请安装。
                    return ;
                }

                Intent intent=new Intent();
                intent.setData(Uri.parse(noticeUrl));//Url 就是你要打开的网址
                // NEW_TASK starts the target activity in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(intent);
            }
        });
        // showUpdateDialog uses the same dialog field, so it holds whichever dialog was shown
        // last.
        dialog = builder.create();
        dialog.show();
    }
    /*---------------   通知用户有版本更新   ---------------- */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppManager.currentActivity());
        builder.setTitle(getString(R.string.new_version));
        builder.setMessage(updateMessage);
        // Not cancelable: Back and outside touches can't close it, so the user has to pick a
        // button.
        builder.setCancelable(false);
        String updateString = getString(R.string.update_on_market);

        // When forceVersion is "1" the remind-later button is left out, leaving only the browser
        // and market choices; remind-later stamps today again so the dialog stays away until the
        // next day.
        if (!forceVersion.equals("1")) builder.setNeutralButton(R.string.remind_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                UserSession.getInstance().setUpdateCheckDate(today.substring(0,10));
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens updateUrl through a chooser so the user picks which browser downloads it.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
                startActivity(Intent.createChooser(intent, getString(R.string.select_browser)));
            }
        });

        builder.setNegativeButton(getString(R.string.market_update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Opens this app's own package in a market app, with an empty extra argument.
                MarketLauncher.openMarketApp(MainActivity.this, "com.android.dk.yingerjian", "");
            }
        });
        dialog = builder.create();
        dialog.show();


    }
    /*---------------   通知用户有版本更新     end  ---------------- */


    private boolean isAppInstalled(Context context, String packagename) {
        // Returns false for a null or empty name without asking the package manager; otherwise it
        // scans every installed package for an exact name match.
        if (packagename == null || packagename.isEmpty()) return false;


        List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(0);

        if (packageInfo != null && !packageInfo.isEmpty()) {

            for (int i = 0; i < packageInfo.size(); i++) {

                if (packagename.equals(packageInfo.get(i).packageName)) return true;
            }

        }
        return false;

    }

    private void enableBluetooth(){
        // getAdapter gives null on devices without Bluetooth, which the check below handles with a
        // toast and an early return.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device; if it is off, turns it on directly.
        if (adapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!adapter.isEnabled()){
            adapter.enable();
        }


    }

    // 每天只获取一次通告信息
    private void checkNoticeOncePerDay() {
        // Unlike checkVersion, this stamps the date as soon as the request starts, so a failed or
        // empty notice response still counts for the day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        today = dateFormat.format(new Date(System.currentTimeMillis()));

        if (!today.substring(0, 10).equals(UserSession.getInstance().getNoticeDate())) {
            fetchNotice();
            UserSession.getInstance().setNoticeDate(today.substring(0, 10));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setPageName("主页");
        DebugLogger.log("50 ============    mainActivity    oncreate");

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Closes every activity AppManager tracks and then registers this one, so the main screen
        // is the only one left.
        AppManager.getInstance().finishAllActivities();
        AppManager.getInstance().addActivity(this);
        token = UserSession.getInstance().getToken();
        // The view lookup must come before bindClickListeners and initViewPager, which use the
        // views it finds.
        findViews();
        bindClickListeners() ;
        initViewPager();
        // checkVersion sets today before it starts its fetch; checkNoticeOncePerDay then sets it
        // again to the same value.
        checkVersion();
        enableBluetooth();
        checkNoticeOncePerDay();

    }

    /*------------------- 初始化底部按钮  开始------------------- */
    private void findViews() {

        viewPager = findViewById(R.id.view_pager);

        // The bottom bar's id comes from cn.smssdk.R, not from the app's own R.
        bottomBar = findViewById(cn.smssdk.R.id.bottom);

        homeTab = findViewById(R.id.home);
        discoverTab = findViewById(R.id.discovery);
        mineTab = findViewById(R.id.mine);
        mallTab = findViewById(R.id.mall_tab);

        homeIcon = findViewById(R.id.image1);
        discoverIcon = findViewById(R.id.image2);
        mallIcon = findViewById(R.id.image4);
        mineIcon = findViewById(R.id.image3);

        homeLabel  = findViewById(R.id.favorite_tv);
        discoverLabel  = findViewById(R.id.recommend_tv);
        mallLabel  = findViewById(R.id.message_tv);
        mineLabel  = findViewById(R.id.setting_tv);

    }
    View bottomBar;
    /**
     * Shows or hides the bottom bar; GONE also removes its layout space. findViews must have run
     * first, or bottomBar is null.
     */
    public void setBottomBarVisible(boolean visible){
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    private void bindClickListeners() {

        homeTab.setOnClickListener(this);
        discoverTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
        mallTab.setOnClickListener(this);

    }

    /*------------------- 初始化底部按钮 end------------------- */
    /*------------------- 当用户按下某个按钮时，底部栏的图标及字体颜色改变 对应的相应栏目切换------------------- */
    @Override
    public void onClick(View v) {
        // Resets every tab first so the old selection loses its highlight; clicks map discovery to
        // 1, mall_tab to 2, mine to 3 and home to 0.
        resetTabStyles();
        switch (v.getId()) {
            case R.id.discovery:

                selectTab(1);
                break;
            case R.id.mall_tab:
                selectTab(2);
                break;
            case R.id.mine:
                selectTab(3);
                break;
            case R.id.home:
                selectTab(0);
                break;
            default:
                break;
        }

    }

    /*------------------- 当用户按下某个按钮时，底部栏的图标及字体颜色改变对应的相应栏目切换------------------- */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLogger.log("199  mainActivity    ondestory");
        UserSession.getInstance().setMainRunning(false);
        // Removing pending messages and nulling the handler stops late fetch results from opening
        // dialogs after destruction, since both threads check for null.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /*------------------- 初始化底部四个滑动界面 开始------------------- */
    private void initViewPager() {
        /*---新建四个fragment---*/
        fragments = new ArrayList<Fragment>();
        fragments.clear();

        // The order of adds sets the tab indexes: 0 HomeTabFragment, 1 WebFragment, 2
        // WebPageFragment, 3 ProfileFragment.
        fragments.add(new HomeTabFragment());




        fragments.add(new WebFragment());

        fragments.add(new WebPageFragment());

        fragments.add(new ProfileFragment());

        /*********    底部四个滑动栏框架的适配器*******/

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                viewPager.setCurrentItem(i);
                // Keeps the bar in step when the page changes other than by a tab click.
                resetTabStyles();
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // A limit of 3 keeps all three pages that aren't visible alive, so none of the four
        // fragments is destroyed when tabs switch.
        viewPager.setOffscreenPageLimit(3);//设置每次预加载几个界面
        // Swiping is off, so pages change only through the tab bar or code.
        viewPager.setNoScroll(true);// 底部4界面禁止滑动切换。
        // currentTab is still 0 here, so the home tab starts selected.
        selectTab(currentTab);
    }

    /*------------------- 初始化底部四个滑动界面 end------------------- */

    /*------------------- 主界面，用户点击退出键退出操作------------------- */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a first press at time t shows the toast and stores t; a second press before
            // t+3000 ms exits; after 3000 ms it counts as a first press again.
            if ((System.currentTimeMillis() - lastBackPressTime) > 3000) {
                Toast.makeText(this, getString(R.string.double_click_to_exit), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                UserSession.getInstance().setRunState(0);
                AppManager.getInstance().exitApp();
                // After the run state is cleared and AppManager's exit runs, the process is killed
                // and the VM exited, so nothing keeps running.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            // Back is consumed in both branches, so the default handling never finishes the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*------------------- 主界面，用户点击退出键退出操作 end------------------- */
    @Override
    protected void onPause() {
        super.onPause();
        DebugLogger.log("199  mainActivity    onpause");
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onResume() {
        super.onResume();
        // The upload runs on every resume, not only after onCreate.
        RecordUploader.upload();

        DebugLogger.log("###   划船机个数 " + UserSession.getInstance().getRowerCount());
    }

    public void fetchNotice() {
        // 启动一个线程，去网站上面获取通告信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    // The notice uses the same endpoint as the update check; apkName picks which
                    // record comes back.
                    params.put("apkName", "live");

                    String body = HttpClient.post(ApiUrls.APK_INFO_URL, params);
                    DebugLogger.log("VVVVVVVVVVVV  "+body);
                    if (body != null && body.length() > 0) {
                        JSONObject jsonVersionObject = new JSONObject(body);
                        noticeMessage = jsonVersionObject.getString("instruction"); // 描述信息
                        // Here verCode acts as a flag: only 1 posts message 2. A missing field
                        // throws JSONException, which the catch below absorbs, so no dialog
                        // appears.
                        int verCode = jsonVersionObject.getInt("verCode");
                        noticeUrl = jsonVersionObject.getString("url");
                        if (handler != null && verCode==1 ) {
                            handler.sendEmptyMessage(2);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();// 线程启动。
    }
    public void fetchUpdateInfo() {
        // 启动提示更新的进程，启动一个进程，去网站上面获取最新版本的app
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("apkName", "yejRide");

                    String body = HttpClient.post(ApiUrls.APK_INFO_URL, params);
                    DebugLogger.log(body);
                    if (body != null && body.length() > 0) {
                        JSONObject jsonVersionObject = new JSONObject(body);
                        latestVersionName = jsonVersionObject.getString("verName"); // fetch the version number serversite.
                        forceVersion = jsonVersionObject.getString("forceVersion");
                        // verCode is read as a double and cut down to an int, e.g. 13.0 becomes
                        // 13.
                        double code = jsonVersionObject.getDouble("verCode");// 版本号
                        remoteVersionCode = (int) code;
                        updateMessage = jsonVersionObject.getString("instruction"); // 描述信息
                        updateUrl = jsonVersionObject.getString("url");
                        if (handler != null) {
                            // All fields are written before posting, so the handler sees the new
                            // values when message 0 runs.
                            handler.sendEmptyMessage(0);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();// 线程启动。
    }



}
