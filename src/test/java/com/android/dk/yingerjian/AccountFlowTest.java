/*
 * Drives the app's real screens under Robolectric through sign-up, profile editing, login and
 * logout, password replacement, connection choice, the main tabs, the settings screen and account
 * reset. Each result is checked on screen, in UserSession, in the local user table and on the
 * server through HttpClient. Before each test the session and local tables are emptied and the
 * click guard's timestamp is pushed back, and each test takes a new phone number from a static
 * counter so that no two tests in one run share an account. A screen the app starts is taken from
 * the shadow application's queue of started intents and built with that same intent by open, so
 * navigation runs as the system would run it. Because the app also works on its own threads, the
 * helpers alternate main-looper time and real sleeps until a screen, toast or dialog appears or a
 * limit runs out.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.android.dk.yingerjian.activity.AboutUsActivity;
import com.android.dk.yingerjian.activity.AddDeviceActivity;
import com.android.dk.yingerjian.activity.BicycleForLineActivity;
import com.android.dk.yingerjian.activity.BicycleTM3DBLEActivity;
import com.android.dk.yingerjian.activity.BicycleTMBleActivity;
import com.android.dk.yingerjian.activity.ChoseConnectActivity;
import com.android.dk.yingerjian.activity.DeviceManagerActivity;
import com.android.dk.yingerjian.activity.DynamicActivity;
import com.android.dk.yingerjian.activity.ForgotPwdActivity;
import com.android.dk.yingerjian.activity.GuideActivity;
import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.HistoryActivity;
import com.android.dk.yingerjian.activity.LicensingActivity;
import com.android.dk.yingerjian.activity.LoginActivity;
import com.android.dk.yingerjian.activity.MainActivity;
import com.android.dk.yingerjian.activity.MallActivity;
import com.android.dk.yingerjian.activity.PKHistoryActivity;
import com.android.dk.yingerjian.activity.RankActivity;
import com.android.dk.yingerjian.activity.RankPKActivity;
import com.android.dk.yingerjian.activity.RankRadomActivity;
import com.android.dk.yingerjian.activity.RegisterActivity;
import com.android.dk.yingerjian.activity.SceneSettingActivity;
import com.android.dk.yingerjian.activity.SettingActivity;
import com.android.dk.yingerjian.activity.SplashActivity;
import com.android.dk.yingerjian.activity.UserInfoActivity;
import com.android.dk.yingerjian.bean.UserDeviceBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.AppUtils;
import app.util.ClickGuard;
import data.UserDaoIm;
import net.ApiUrls;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs through the screens, from the launcher on (phones 1350000xxxx). */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    /**
     * Static so the count carries over the fresh instance JUnit makes for each test; only phone()
     * changes it.
     */
    private static int phones;
    /**
     * The current test's application; started screens and shown toasts are read from it through
     * shadowOf(app).
     */
    private Application app;

    @BeforeClass
    public static void server() {
        host.StartSupport.serverUp();
    }

    @Before
    public void freshPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared first so the session built for this test's application starts with every getter
        // at its default.
        UserSession.getInstance().clear();
        new LocalDataStore().deleteAllUsers();
        new LocalDataStore().deleteAllUserDevices();
        // Declares Bluetooth LE present on the shadow package manager, so the code under test sees
        // the feature as available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Without this, the first guarded tap of a test could fall inside the guard's one-second
        // window counted from the previous test's taps.
        tapLater();
    }

    @Test
    public void firstLaunchLeadsThroughGuideAndLicenceToRegistrationAndTheProfileForm() throws Exception {
        // The launcher moves on after one second of main-looper time, and on a first run its next
        // screen is the guide.
        open(SplashActivity.class, null);
        idle(1000);
        GuideActivity guide = (GuideActivity) follow();
        ViewPager pages = guide.findViewById(R.id.viewpager_page);
        View enter = guide.findViewById(R.id.enter_button);
        assertEquals(View.GONE, enter.getVisibility());
        // The enter button stays hidden on the first two pages; reaching index 2, the third page,
        // is what shows it.
        pages.setCurrentItem(1, false);
        pages.setCurrentItem(2, false);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        assertTrue(UserSession.getInstance().hasSeenGuide());

        LicensingActivity licence = (LicensingActivity) follow();
        licence.findViewById(R.id.button_agree).performClick();
        assertTrue(UserSession.getInstance().isLicenseAccepted());

        RegisterActivity register = (RegisterActivity) follow();
        String phone = phone();
        type(register, R.id.editText_phone, phone);
        register.findViewById(R.id.button_getVerifyCode).performClick();
        // Lets the code request finish so that its log line exists before smsCode reads the log.
        idle(50);
        type(register, R.id.editText_verifyCode, smsCode(phone));
        idle(50);
        type(register, R.id.editText_password, "run2024");
        // the agreement box of the form must be ticked before anything is sent
        register.findViewById(R.id.button_startAuthenticate).performClick();
        assertEquals(register.getString(R.string.read_agree), ShadowToast.getTextOfLatestToast());
        // 200 ms is eight polls of startedWithin, and no screen may start during them.
        assertNull(startedWithin(200));
        register.findViewById(R.id.agree_icon).performClick();
        register.findViewById(R.id.button_startAuthenticate).performClick();

        UserInfoActivity form = (UserInfoActivity) follow();
        // A fresh account has no nickname yet, so the form shows the empty placeholder.
        assertEquals(form.getString(R.string.empty), text(form, R.id.nick_text));
        assertEquals(phone, UserSession.getInstance().getPhone());
        // Logging in on the server with the same password proves the account exists, and its
        // accountId must equal the one the session saved.
        assertEquals(phone, login(phone, "run2024").getString("phone"));
        assertEquals(UserSession.getInstance().getAccountId(), login(phone, "run2024").getString("accountId"));
    }

    @Test
    public void registrationTakesOnlyTheTextedCode() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, null);
        String phone = phone();
        type(register, R.id.editText_phone, phone);
        register.findViewById(R.id.button_getVerifyCode).performClick();
        idle(50);
        String code = smsCode(phone);
        // Whatever the real code is, this picks one that differs: "1111" if it is "0000",
        // otherwise "0000".
        type(register, R.id.editText_verifyCode, code.equals("0000") ? "1111" : "0000");
        idle(50);
        assertEquals(register.getString(R.string.code_wrong), ShadowToast.getTextOfLatestToast());
        type(register, R.id.editText_password, "run2024");
        register.findViewById(R.id.agree_icon).performClick();
        register.findViewById(R.id.button_startAuthenticate).performClick();
        // Half a second with no new screen, and a server login that returns empty text, show that
        // the wrong code created no account.
        assertNull(startedWithin(500));
        assertTrue(TextUtils.isEmpty(HttpClient.postJson(ApiUrls.LOGIN, credentials(phone, "run2024"))));

        type(register, R.id.editText_verifyCode, code);
        idle(50);
        type(register, R.id.editText_password, "run2024");
        // The guard would drop this second tap on the same button so soon after the first;
        // tapLater makes it count.
        tapLater();
        register.findViewById(R.id.button_startAuthenticate).performClick();
        assertTrue(follow() instanceof UserInfoActivity);
        assertEquals(phone, login(phone, "run2024").getString("phone"));
    }

    @Test
    public void profileFormSavesEveryFieldOnTheServerAndThePhoneThenOpensMain() throws Exception {
        String phone = phone();
        // Only registered, with no profile saved, so the form starts empty.
        String account = registered(phone, "run2024");
        UserInfoActivity form = open(UserInfoActivity.class, null);

        form.findViewById(R.id.nick_layout).performClick();
        // The nickname screen is built from the intent the form started, and answer then hands its
        // result back to the form, as onActivityResult would.
        Intent toNick = started();
        Activity nick = open(toNick);
        type(nick, R.id.name_input, "晨跑者");
        nick.findViewById(R.id.bt_save).performClick();
        answer(form, toNick, nick);

        form.findViewById(R.id.sex_layout).performClick();
        ListView sexes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row index 1 of the sex list; the server later reports sex "1".
        sexes.performItemClick(sexes.getAdapter().getView(1, null, sexes), 1, 1);

        form.findViewById(R.id.height_layout).performClick();
        ((NumberPicker) dialog().findViewById(R.id.picker_whole)).setValue(175);
        // Each picker is read from the latest dialog, so it must be looked up right after the tap
        // that opened it and then confirmed with picker_ok.
        dialog().findViewById(R.id.picker_ok).performClick();
        form.findViewById(R.id.weight_layout).performClick();
        ((NumberPicker) dialog().findViewById(R.id.picker_whole)).setValue(65);
        ((NumberPicker) dialog().findViewById(R.id.picker_decimal)).setValue(5);
        dialog().findViewById(R.id.picker_ok).performClick();
        form.findViewById(R.id.birthday_layout).performClick();
        ((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(1992, 4, 20);
        // DatePicker months count from zero, so month index 4 comes back as 05 in the saved
        // birthday.
        dialog().findViewById(R.id.picker_ok).performClick();

        form.findViewById(R.id.address_layout).performClick();
        Intent toProvince = started();
        Activity provinces = open(toProvince);
        tapRow((ListView) provinces.findViewById(R.id.listView), "浙江省");
        // Choosing a province starts the city screen; the city result goes to the province screen
        // first and that screen's result to the form, and this order is what fills area_text.
        Intent toCity = started();
        Activity cities = open(toCity);
        tapRow((ListView) cities.findViewById(R.id.list_city), "杭州市");
        answer(provinces, toCity, cities);
        answer(form, toProvince, provinces);
        assertEquals("浙江省 杭州市", text(form, R.id.area_text));
        // The form shows whole centimetres and one decimal of kilograms, while the server stores
        // the height as 175.0 and the local table keeps 175.
        assertEquals("175厘米", text(form, R.id.height_text));
        assertEquals("65.5公斤", text(form, R.id.weight_text));

        form.findViewById(R.id.save_button).performClick();
        assertTrue(follow() instanceof MainActivity);

        // Posting an empty object to this account's and phone's user URL reads the saved record
        // back.
        JSONObject user = new JSONObject(HttpClient.postJson(ApiUrls.USER_URL + account + "/" + phone, new JSONObject()));
        assertEquals("晨跑者", user.getString("nickName"));
        assertEquals("1", user.getString("sex"));
        assertEquals("175.0", user.getString("height"));
        assertEquals("65.5", user.getString("weight"));
        assertEquals("1992-05-20", user.getString("birthday"));
        assertEquals("浙江省", user.getString("province"));
        assertEquals("杭州市", user.getString("city"));
        // The same fields must also be in the local user table, and the nickname in the session.
        UserDaoIm local = new UserDaoIm();
        assertEquals("晨跑者", local.getUserColumn("nickName"));
        assertEquals("175", local.getUserColumn("height"));
        assertEquals("65.5", local.getUserColumn("weight"));
        assertEquals("1992-05-20", local.getUserColumn("birthday"));
        assertEquals("杭州市", local.getUserColumn("city"));
        assertEquals("晨跑者", UserSession.getInstance().getUserName());
    }

    @Test
    public void logoutThenOnlyTheRightPasswordLogsBackIn() throws Exception {
        String phone = phone();
        signedUp(phone, "run2024", "老王");
        SettingActivity settings = open(SettingActivity.class, null);
        // Logout goes through a confirm dialog, and its positive button does the work.
        settings.findViewById(R.id.btnLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginActivity login = (LoginActivity) follow();
        // After logout both the session id and the local nickname are empty.
        assertEquals("", UserSession.getInstance().getAccountId());
        assertEquals("", new UserDaoIm().getUserColumn("nickName"));

        // With the wrong password the eye is tapped on this first try only, since it stays open
        // afterwards; logIn returns null once the app has shown two more toasts.
        assertNull(logIn(login, phone, "run2025", true));
        assertEquals(login.getString(R.string.toast_illegal_operation), ShadowToast.getTextOfLatestToast());

        // The right password restores the nickname into the session and the local table and shows
        // the connection chooser; confirm there saves "line".
        ChoseConnectActivity chooser = (ChoseConnectActivity) logIn(login, phone, "run2024", false);
        assertEquals("老王", UserSession.getInstance().getUserName());
        assertEquals("老王", new UserDaoIm().getUserColumn("nickName"));
        chooser.findViewById(R.id.confirm).performClick();
        assertTrue(follow() instanceof MainActivity);
        assertEquals("line", UserSession.getInstance().getConnectType());
    }

    @Test
    public void forgottenPasswordIsReplacedAndOnlyTheNewOneLogsIn() throws Exception {
        String phone = phone();
        signedUp(phone, "run2024", "小李");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.tv_forgot_pwd).performClick();
        ForgotPwdActivity forgot = (ForgotPwdActivity) follow();
        type(forgot, R.id.phone_input, phone);
        forgot.findViewById(R.id.get_code_button).performClick();
        idle(50);
        type(forgot, R.id.code_input, smsCode(phone));
        idle(50);
        type(forgot, R.id.password_input, "swim2025");
        // Submitting the new password returns to the login screen, where the old password must now
        // fail.
        forgot.findViewById(R.id.submit_button).performClick();

        login = (LoginActivity) follow();
        // The old password is refused, and the new one reaches the chooser.
        assertNull(logIn(login, phone, "run2024", true));
        assertTrue(logIn(login, phone, "swim2025", false) instanceof ChoseConnectActivity);
    }

    @Test
    public void chosenConnectionRoutesTheHomeTabsButtons() throws Exception {
        signedUp(phone(), "run2024", "阿强");
        // Set before the launcher runs; the first test shows that without it the launcher opens
        // the guide.
        UserSession.getInstance().setGuideShown(true);
        // the launcher: a signed-in user with no connection chosen yet gets the chooser first
        open(SplashActivity.class, null);
        idle(1000);
        ChoseConnectActivity chooser = (ChoseConnectActivity) follow();
        // Leaving the chooser by its back button still saves "ble" and moves on to the main
        // screen.
        chooser.findViewById(R.id.back).performClick();
        assertEquals("ble", UserSession.getInstance().getConnectType());
        MainActivity main = (MainActivity) follow();
        // With a type saved, a second launch goes straight to MainActivity; started() only reads
        // its intent, so main above stays the screen under test.
        open(SplashActivity.class, null);
        idle(1000);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        // Bluetooth with no bike bound: the PK button asks for a device first
        main.findViewById(R.id.pk_layout).performClick();
        assertEquals(AddDeviceActivity.class.getName(), started().getComponent().getClassName());

        // a bound YEJ-Bike is a TM bike: the ride button and the 3-D tiles open the TM screens
        UserDeviceBean bike = new UserDeviceBean();
        bike.setDeviceId("AA:BB:CC:00:01:01");
        bike.setDeviceName("YEJ-Bike01");
        bike.setType("ble-TM");
        bike.setAccountId(UserSession.getInstance().getAccountId());
        // The device must be both in the local table under this account and the session's bike
        // address before the PK tap routes to the TM screen.
        new LocalDataStore().insertUserDevice(bike);
        UserSession.getInstance().setDeviceId(bike.getDeviceId());
        main.findViewById(R.id.pk_layout).performClick();
        assertEquals(BicycleTMBleActivity.class.getName(), started().getComponent().getClassName());
        main.findViewById(R.id.tm_sport).performClick();
        assertEquals(BicycleTM3DBLEActivity.class.getName(), started().getComponent().getClassName());

        SettingActivity settings = open(SettingActivity.class, null);
        // btnClock reopens the chooser; with "ble" saved its tip reads ble_tip, and confirm
        // switches to "line" and closes the chooser.
        settings.findViewById(R.id.btnClock).performClick();
        chooser = (ChoseConnectActivity) follow();
        assertEquals(chooser.getString(R.string.ble_tip), text(chooser, R.id.main_tip));
        chooser.findViewById(R.id.confirm).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals("line", UserSession.getInstance().getConnectType());

        // The same PK button now opens the line-connected bike screen.
        main.findViewById(R.id.pk_layout).performClick();
        assertEquals(BicycleForLineActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void mainTabsShowHomeCommunityMessagesAndTheProfileWithCounts() throws Exception {
        String account = signedUp(phone(), "run2024", "小周");
        // One post is made on the server first, so the profile's post count later reads 1.
        HttpClient.postJson(ApiUrls.HOST + "/wx/boat/releaseInfo",
                new JSONObject().put("accountId", account).put("releaseContent", "今天骑了二十公里"));
        MainActivity main = open(MainActivity.class, null);
        ViewPager tabs = main.findViewById(R.id.view_pager);
        // Lets the tabs' first posted work run before any tap.
        idle(300);

        main.findViewById(R.id.home).performClick();
        assertEquals(0, tabs.getCurrentItem());
        // The home tab holds a nested pager with three machine pages.
        ViewPager machines = firstInnerPager(tabs);
        assertEquals(3, machines.getAdapter().getCount());

        main.findViewById(R.id.discovery).performClick();
        assertEquals(1, tabs.getCurrentItem());
        assertTrue(((WebView) main.findViewById(R.id.web_view)).getUrl().endsWith("pages/dynamic/index?accountId=" + account));
        // the feed keeps the community title while its page loads
        WebView feed = main.findViewById(R.id.web_view);
        // Calls the installed WebViewClient's onLoadResource directly, as a page load would, and
        // the title must still be the community title afterwards.
        shadowOf(feed).getWebViewClient().onLoadResource(feed, feed.getUrl());
        View bar = feed;
        // Climbs the parents of the web view up to the first ancestor that contains the title bar.
        while (bar.findViewById(R.id.actiontitle) == null) {
            bar = (View) bar.getParent();
        }
        assertEquals(main.getString(R.string.dynamic_title), ((TextView) bar.findViewById(R.id.actiontitle)).getText().toString());

        main.findViewById(R.id.mall_tab).performClick();
        assertEquals(2, tabs.getCurrentItem());
        // the tapped tab is the highlighted one
        assertEquals(main.getColor(R.color.base_blue), ((TextView) main.findViewById(R.id.message_tv)).getCurrentTextColor());
        assertEquals(main.getColor(R.color.primary_text_light), ((TextView) main.findViewById(R.id.setting_tv)).getCurrentTextColor());
        assertTrue(((WebView) main.findViewById(R.id.webView)).getUrl().endsWith("pages/mine/message/index?accountId=" + account));
        // the messages page's title-bar button opens the user's own community page
        View page = main.findViewById(R.id.webView);
        while (page.findViewById(R.id.actionbar_right) == null) {
            page = (View) page.getParent();
        }
        // The right-hand button starts a screen whose extras carry the homepage title and a URL
        // with this account as both viewer and viewee.
        page.findViewById(R.id.actionbar_right).performClick();
        Activity own = open(started());
        assertEquals(own.getString(R.string.homepage_title), own.getIntent().getStringExtra("title"));
        assertTrue(own.getIntent().getStringExtra("url").endsWith("homepage/index?accountId=" + account + "&vieweeId=" + account));

        main.findViewById(R.id.mine).performClick();
        assertEquals(3, tabs.getCurrentItem());
        assertEquals("小周", text(main, R.id.name));
        // the counts come from the server on the profile's own thread
        TestSupport.await(() -> text(main, R.id.posts_count).equals("1"));
        // Fans and follows are read only after TestSupport.await has seen the posts count arrive.
        assertEquals("0", text(main, R.id.fans_count));
        assertEquals("0", text(main, R.id.follows_count));
    }

    @Test
    public void everyProfileTileOpensItsScreen() throws Exception {
        signedUp(phone(), "run2024", "小吴");
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.mine).performClick();
        // LinkedHashMap keeps the listed order, so tiles are tapped top to bottom and a failure
        // names the tile by its resource entry name.
        Map<Integer, Class<?>> tiles = new LinkedHashMap<>();
        tiles.put(R.id.avtar, UserInfoActivity.class);
        tiles.put(R.id.homepage, DynamicActivity.class);
        tiles.put(R.id.headline, DynamicActivity.class);
        tiles.put(R.id.vip, DynamicActivity.class);
        tiles.put(R.id.diy_member, DynamicActivity.class);
        tiles.put(R.id.module_device, DeviceManagerActivity.class);
        tiles.put(R.id.module_report, HistoryActivity.class);
        tiles.put(R.id.module_rank, RankActivity.class);
        tiles.put(R.id.module_rank_pk, RankPKActivity.class);
        tiles.put(R.id.module_rank_random, RankRadomActivity.class);
        tiles.put(R.id.module_hold_cup, PKHistoryActivity.class);
        tiles.put(R.id.module_shopping, MallActivity.class);
        tiles.put(R.id.module_guide, GuideActivity.class);
        tiles.put(R.id.module_helper, HelpPageActivity.class);
        tiles.put(R.id.module_sw, HelpPageActivity.class);
        tiles.put(R.id.settings, SettingActivity.class);
        for (Map.Entry<Integer, Class<?>> tile : tiles.entrySet()) {
            // Each tap comes within the guard's window of the one before, so the timestamp is
            // pushed back first.
            tapLater();
            main.findViewById(tile.getKey()).performClick();
            // Only the intent is checked and the started screen is never built, so main stays in
            // front for the next tile.
            Intent next = started();
            assertNotNull(main.getResources().getResourceEntryName(tile.getKey()), next);
            assertEquals(main.getResources().getResourceEntryName(tile.getKey()),
                    tile.getValue().getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void settingsKeepTheirChoicesAndOpenTheirScreens() throws Exception {
        signedUp(phone(), "run2024", "小郑");
        SettingActivity settings = open(SettingActivity.class, null);

        settings.findViewById(R.id.btnLottery).performClick();
        ListView times = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row index 2 is the three-times choice: the setting then reads three_time and
        // getLotteryTimes returns 3.
        times.performItemClick(times.getAdapter().getView(2, null, times), 2, 2);
        settings.findViewById(R.id.btnAppOverlay).performClick();
        // The overlay tile opens the system's overlay-permission page, and reopened settings show
        // the overlay as open.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().getAction());
        settings.findViewById(R.id.btnAppNotice).performClick();
        // Confirming the notice dialog turns notices off; idle(10) lets its posted work run before
        // settings are reopened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);

        // A new SettingActivity reads the stored choices back, so these checks show they were
        // saved, not just displayed.
        SettingActivity again = open(SettingActivity.class, null);
        assertEquals(again.getString(R.string.three_time), text(again, R.id.tvLotteryTimes));
        assertEquals(again.getString(R.string.open), text(again, R.id.tvAppOverlay));
        assertEquals(again.getString(R.string.close), text(again, R.id.tvAppNotice));
        assertEquals(3, UserSession.getInstance().getLotteryTimes());

        again.findViewById(R.id.btnClearCache).performClick();
        // "0kb" is what CacheUtil.formatSize returns for fewer than 1024 bytes.
        assertEquals("0kb", text(again, R.id.tvCacheSize));
        assertEquals(again.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

        again.findViewById(R.id.btnCheckVersion).performClick();
        AlertDialog version = null;
        // Up to 100 rounds of 20 ms looper time and a 20 ms sleep, about two seconds real, for the
        // version check to answer; an older dialog that is no longer showing does not count.
        for (int i = 0; i < 100 && version == null; i++) {
            idle(20);
            Thread.sleep(20);
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            version = latest != null && latest.isShowing() ? latest : null;
        }
        assertNotNull(version);
        assertEquals(again.getString(R.string.latest_app), shadowOf(version).getTitle().toString());
        version.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        again.findViewById(R.id.btnScene).performClick();
        assertEquals(SceneSettingActivity.class.getName(), started().getComponent().getClassName());
        again.findViewById(R.id.btnAboutUs).performClick();
        assertEquals(AboutUsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void accountResetRemovesTheAccountAndReturnsToRegistration() throws Exception {
        String phone = phone();
        signedUp(phone, "run2024", "小钱");
        // initToken fills the login token later, so the loop waits up to 100 × 20 ms for it to be
        // non-empty before the reset.
        net.AccountUtils.initToken();
        for (int i = 0; i < 100 && UserSession.getInstance().getLoginToken().isEmpty(); i++) {
            Thread.sleep(20);
        }
        SettingActivity settings = open(SettingActivity.class, null);
        settings.findViewById(R.id.btnReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reset leads to registration and empties the session id, and the same phone and password
        // can no longer log in on the server.
        assertTrue(follow() instanceof RegisterActivity);
        assertEquals("", UserSession.getInstance().getAccountId());
        assertTrue(TextUtils.isEmpty(HttpClient.postJson(ApiUrls.LOGIN, credentials(phone, "run2024"))));
    }

    // ---- the phone's side: screens started as the system starts them ----

    private static String phone() {
        // Pre-increment, so the first call gives suffix 0001; %04d pads to four digits, and from
        // 10000 on the suffix would be five digits long.
        return String.format("1350000%04d", ++phones);
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume until visible; with no
        // intent given, an explicit one for cls is built.
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        // The intent must name its component: the class is loaded from that name, and the same
        // intent, extras included, is handed to the new screen.
        return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** The next screen the app started (waiting for the app's own threads), or null. */
    private Intent started() throws InterruptedException {
        // Five seconds is 200 polls of startedWithin.
        return startedWithin(5000);
    }

    private Intent startedWithin(long ms) throws InterruptedException {
        // Each round runs 10 ms of looper time and then sleeps 15 ms, and ms / 25 rounds are made:
        // 200 ms gives 8 rounds, 5000 ms gives 200.
        for (int i = 0; i < ms / 25; i++) {
            idle(10);
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // reported only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(15);
        }
        return null;
    }

    private Activity follow() throws Exception {
        // Fails the test with "no screen started" instead of returning null, then builds that
        // screen.
        Intent next = started();
        assertNotNull("no screen started", next);
        return open(next);
    }

    /** The started screen finished: its result goes back to the screen that asked. */
    private static void answer(Activity requester, Intent asked, Activity done) {
        // The finished screen's result code and intent are delivered to requester for the intent
        // it started, which is how the nickname and address screens report back.
        assertTrue(done.isFinishing());
        shadowOf(requester).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /**
     * Login as the user does it: the account, the password, the eye (the first time: it stays
     * open), the button; the next screen, or null when the app refuses.
     */
    private Activity logIn(LoginActivity login, String phone, String password, boolean eye) throws Exception {
        tapLater();
        type(login, R.id.et_user_name, phone);
        type(login, R.id.et_password, password);
        if (eye) {
            login.findViewById(R.id.img_eye).performClick();
        }
        // Toasts already shown are counted first, so only new ones decide the outcome.
        int toasts = shadowOf(app).getShownToasts().size();
        login.findViewById(R.id.btn_login).performClick();
        Intent next = null;
        // Up to 300 rounds of 10 ms looper time and a 15 ms sleep, about 4.5 seconds real; more
        // than one new toast ends the wait at once with null, and so does running out of rounds.
        for (int i = 0; i < 300 && next == null; i++) {
            idle(10);
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(15);
            if (shadowOf(app).getShownToasts().size() > toasts + 1) {
                return null;
            }
        }
        return next == null ? null : open(next);
    }

    /** An account made as the register screen makes it; the session holds it as registration leaves it. */
    private static String registered(String phone, String password) throws Exception {
        // The server's registration response carries the new id; only that id and the phone go
        // into the session, so the user is neither logged in nor named.
        JSONObject user = new JSONObject(HttpClient.postJson(ApiUrls.REGISTER, credentials(phone, password)));
        UserSession.getInstance().setUserId(user.getString("id"));
        UserSession.getInstance().setUsername(phone);
        return user.getString("id");
    }

    /** Registered, profile saved, logged in on this phone. */
    private static String signedUp(String phone, String password, String nick) throws Exception {
        String account = registered(phone, password);
        // The profile is saved on the server with nick, sex "0" and height "160", and the local
        // row mirrors those; optString gives "" when the response has no imageUrl.
        JSONObject u = new JSONObject(HttpClient.postJson(ApiUrls.USER_URL + account + "/" + phone,
                new JSONObject().put("nickName", nick).put("sex", "0").put("height", "160")));
        new LocalDataStore().insertUser(account, "", nick, u.optString("imageUrl"), phone, "", "", "0", "160",
                "", "", "", "", "", "", "", "", "");
        UserSession.getInstance().setNickName(nick);
        UserSession.getInstance().setLoggedIn(true);
        return account;
    }

    private static JSONObject credentials(String phone, String password) throws Exception {
        // The password goes through AppUtils.encryptPassword, so the server receives the same form
        // the app's screens send.
        return new JSONObject().put("username", phone).put("password", AppUtils.encryptPassword(password));
    }

    private static JSONObject login(String phone, String password) throws Exception {
        return new JSONObject(HttpClient.postJson(ApiUrls.LOGIN, credentials(phone, password)));
    }

    /** The code of the last SMS to this phone, as the stand-in's log line shows it. */
    private static String smsCode(String phone) {
        String code = null;
        // Every matching log line overwrites the code, so the last one wins when a code was sent
        // twice; the code is the text after the final space.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("SMSSDK".equals(item.tag) && item.msg.contains(" " + phone + ": ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        assertNotNull("no SMS to " + phone, code);
        return code;
    }

    /**
     * Depth-first in child order; v itself is not tested, so passing a ViewPager returns a pager
     * nested inside it, not v.
     */
    private static ViewPager firstInnerPager(View v) {
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof ViewPager) {
                    return (ViewPager) c;
                }
                ViewPager inner = firstInnerPager(c);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals against text, so the adapter's items must be the row
            // strings themselves; no match fails the test.
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static Dialog dialog() {
        // Robolectric's most recently shown dialog, whichever screen opened it.
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A second has passed since the last guarded tap. */
    private static void tapLater() throws Exception {
        // The static lastClickTime is set to -10000 by reflection, so the guard sees far more than
        // a second since the last tap; setLong needs a long field, and the null target works
        // because the field is static.
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -10_000);
    }

    private static void idle(long ms) {
        // Advances only the main looper's clock and runs what falls due; app threads are not
        // waited for, which is why callers pair it with Thread.sleep.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }
}
