/*
 * Runs the content screens under Robolectric against the server started once for the class: a post
 * with a picture, paged news, coupons, the lottery wheel, the disease and drug lists, the plank
 * web page, the code scanner and the help screens. Work the app does on its own threads is awaited
 * by waitFor, which alternates real sleeps with main-looper time. Results are checked on screen
 * and, for posts and prizes, again by asking the server through HttpClient. Permission answers and
 * activity results are passed between screens by hand through Robolectric shadows, in the order
 * the screens expect them.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.activity.CouponListActivity;
import com.android.dk.yingerjian.activity.DiseaseActivity;
import com.android.dk.yingerjian.activity.DiseaseDetailActivity;
import com.android.dk.yingerjian.activity.FlatplateSupportActivity;
import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.LotteryActivity;
import com.android.dk.yingerjian.activity.Main3dSettingActivity;
import com.android.dk.yingerjian.activity.NewsActivity;
import com.android.dk.yingerjian.activity.NewsMainActivity;
import com.android.dk.yingerjian.activity.QAActivity;
import com.android.dk.yingerjian.activity.ScanActivity;
import com.android.dk.yingerjian.activity.ScanVRActivity;
import com.android.dk.yingerjian.activity.SendDynamicActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.lwkandroid.imagepicker.ImagePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import bridge.JsBridge;
import disease.DiseaseItem;
import net.ApiUrls;
import net.HttpClient;
import user.UserSession;

import static com.android.dk.yingerjian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @BeforeClass
    public static void server() {
        // Started once before the first test; several tests read their results back from it with
        // HttpClient.
        host.StartSupport.serverUp();
    }

    /** Lets the app's own threads run while the main looper keeps going, until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 30 ms sleep and 30 ms of looper time, about three seconds of wall
        // clock, stopping as soon as the condition holds; the final assert turns a timeout into a
        // failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void postWithTextAndPictureIsPublished() throws Exception {
        // The account from signIn is put in the session so the post is made under it and the
        // home-page count below is read for it.
        String accountId = signIn();
        UserSession.getInstance().setAccountId(accountId);
        SendDynamicActivity post = Robolectric.buildActivity(SendDynamicActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.text_input)).setText("今天骑了二十公里");
        // The photo button asks through a dialog, and its positive button leads on to the
        // permission request.
        post.findViewById(R.id.photo_view).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the system asks the person; nothing happens until the answer comes back to the screen
        ShadowActivity.PermissionsRequest asked = shadowOf(post).getLastRequestedPermission();
        // Three permissions are asked for at once; the request is recorded as a started activity,
        // which is taken off the queue here so the next started activity is the picker.
        assertEquals(3, asked.requestedPermissions.length);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(post).getNextStartedActivity().getAction());
        assertNull(shadowOf(post).peekNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        // Permissions are granted in the application before the answer is delivered; new int[3]
        // holds three zeros, which is PackageManager.PERMISSION_GRANTED for each.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        post.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);

        // the picker asks the system for an image and hands the file back
        Intent pickerIntent = shadowOf(post).getNextStartedActivity();
        // The picker is built from the exact intent the post screen started, so its result can be
        // routed back under that same intent.
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        // (the permission stand-in answers once per permission, so the picker was asked for three times)
        Intent system = shadowOf(picker).getNextStartedActivity();
        // Intents that name a component are the picker's own permission requests and are skipped
        // until the implicit content request comes up.
        while (system.getComponent() != null) {
            system = shadowOf(picker).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        // A 200 by 200 opaque red PNG at full quality is written to a temp file and handed back as
        // the chosen content.
        File photo = File.createTempFile("photo", ".png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        // The picker's result code and data go back to the post screen under the request it made.
        shadowOf(post).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        java.lang.reflect.Field imageUrl = SendDynamicActivity.class.getDeclaredField("imageUrl");
        imageUrl.setAccessible(true);
        // The upload runs off the main thread, and the submit tap carries the picture only once
        // imageUrl has been set.
        waitFor(() -> {
            try {
                return !imageUrl.get(post).equals("");
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        post.findViewById(R.id.submit_button).performClick();
        // The screen finishes once the server accepts the post; then the toast and the account's
        // post count are checked.
        waitFor(post::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject top = new JSONObject(HttpClient.get(ApiUrls.HOST + "/wx/boat/obtainHomePageTopInfo?accountId=" + accountId));
        assertEquals(1, top.getJSONObject("data").getInt("posts"));
        // the picture is kept where the post points
        String key = ((String) imageUrl.get(post)).replace(" ", "%20");
        assertTrue(HttpClient.get(ApiUrls.IMAGE_URL + key).length() > 1000);
    }

    /**
     * Takes any root view, so it serves decor views, list rows and dialog windows alike.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newsListOfATypePagesAndOpensAnArticle() throws Exception {
        // The link starts the list screen with an intent carrying the news type, and that intent
        // is replayed to build NewsActivity.
        NewsMainActivity main = Robolectric.buildActivity(NewsMainActivity.class).setup().get();
        main.findViewById(R.id.lose_weight_link).performClick();
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, listIntent).setup().get();
        RecyclerView list = news.findViewById(R.id.recycler_view);
        // The second row being bound means the first page has loaded.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("减脂资讯", text(news.getWindow().getDecorView(), R.id.actiontitle));
        // the two articles of type 2, then the footer
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("椭圆机减脂训练计划", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.news_title));
        assertEquals("控制饮食的三个小习惯", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.news_title));

        // asking for the next page: there is none
        news.findViewById(R.id.footer_text_click_action).performClick();
        waitFor(() -> news.findViewById(R.id.footer_text_message).getVisibility() == View.VISIBLE);
        assertEquals("没有更多数据", text(news.getWindow().getDecorView(), R.id.footer_text_message));

        // a page that fails to load is asked for again by the next load-more
        java.lang.reflect.Field totalPages = NewsActivity.class.getDeclaredField("totalPages");
        java.lang.reflect.Field page = NewsActivity.class.getDeclaredField("page");
        totalPages.setAccessible(true);
        page.setAccessible(true);
        totalPages.setInt(news, 3);
        int before = page.getInt(news);
        host.StartSupport.serverReachable(false);
        try {
            news.findViewById(R.id.footer_text_click_action).performClick();
            // The load-more control showing again marks the end of the failed request; page is
            // unchanged, so the same page is asked for next time.
            waitFor(() -> news.findViewById(R.id.footer_text_click_action).getVisibility() == View.VISIBLE);
            assertEquals(before, page.getInt(news));
        } finally {
            // Restored in finally so later tests reach the server even when an assertion fails.
            host.StartSupport.serverReachable(true);
        }

        // Tapping the first row opens HelpPageActivity with the article's title and page address
        // in the extras.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(HelpPageActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("椭圆机减脂训练计划", article.getStringExtra("title"));
        assertEquals("https://apis.fitness.example/fitness_article/fitness_cut_wight_8.html", article.getStringExtra("url"));
    }

    @Test
    public void couponsListTodaysCoupons() throws Exception {
        // A coupon is saved for the account straight through the server, and the list screen then
        // reads it back.
        String accountId = signIn();
        UserSession.getInstance().setAccountId(accountId);
        JSONObject won = new JSONObject().put("accountId", accountId).put("userName", "13900000011")
                .put("redeemCode", "YEJ12345678").put("couponName", "运动水杯").put("denomination", "10元")
                .put("taobaoUrl", "https://shop.example/item/2001");
        HttpClient.post(ApiUrls.HOST + "/yej/coupon/saveMyCoupon", won);

        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        RecyclerView list = coupons.findViewById(R.id.recyclerView);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The first row shows the saved name, the denomination and the code with its prefix.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("运动水杯", text(row, R.id.coupon_name));
        assertEquals("10元", text(row, R.id.coupon_denomination));
        assertEquals("兑换码：YEJ12345678", text(row, R.id.coupon_code));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void lotterySpendsAPointAndSavesThePrize() throws Exception {
        String accountId = signIn();
        UserSession.getInstance().setAccountId(accountId);
        UserSession.getInstance().setDistanceLevel(20, true);
        LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class).setup().get();
        GridView grid = lottery.findViewById(R.id.gridView);
        waitFor(() -> grid.getChildCount() == 9);
        assertEquals("积分：20", text(grid.getChildAt(4), R.id.pointsText));

        // Each spin costs one point and the second tap during a spin costs none, so the balance is
        // 20 less the spin count.
        int spins = spinsToPrize(grid);
        Dialog prize = ShadowDialog.getLatestDialog();
        assertEquals(20 - spins, UserSession.getInstance().getPoints());
        String name = text(prize.getWindow().getDecorView(), R.id.product);
        // The code is read without its prefix so it can match the redeemCode saved on the server.
        String code = text(prize.getWindow().getDecorView(), R.id.code).replace("兑换码：", "");

        String url = ApiUrls.HOST + "/yej/coupon/obtainMyTodayCouponList?accountId=" + accountId;
        // The prize is saved in the background, so today's coupon list on the server is polled
        // until it holds exactly one.
        waitFor(() -> {
            try {
                return new JSONArray(HttpClient.get(url)).length() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JSONObject saved = new JSONArray(HttpClient.get(url)).getJSONObject(0);
        assertEquals(name, saved.getString("couponName"));
        assertEquals(code, saved.getString("redeemCode"));

        // leaving while the wheel turns: no prize comes up on the closed screen
        org.robolectric.android.controller.ActivityController<LotteryActivity> again = Robolectric.buildActivity(LotteryActivity.class).setup();
        GridView grid2 = again.get().findViewById(R.id.gridView);
        waitFor(() -> grid2.getChildCount() == 9);
        grid2.performItemClick(grid2.getChildAt(4), 4, 4);
        Thread.sleep(100);
        again.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(prize, ShadowDialog.getLatestDialog());
    }

    /** Spins (a spin stops after 2 to 5 s; the corner cell 8 is no prize) until a prize shows; the number of spins. */
    private static int spinsToPrize(GridView grid) throws InterruptedException {
        // Each round taps the centre twice, gives the spin's thread 100 ms to post, then runs six
        // seconds of looper time, longer than the five-second longest spin; the first round that
        // leaves a dialog showing returns its number.
        for (int spins = 1; spins <= 20; spins++) {
            grid.performItemClick(grid.getChildAt(4), 4, 4);
            // a second tap while the wheel turns takes no point
            grid.performItemClick(grid.getChildAt(4), 4, 4);
            Thread.sleep(100);   // the spin's first step runs on a thread of its own
            shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) {
                return spins;
            }
        }
        throw new AssertionError("no prize in 20 spins");
    }

    @Test
    public void lotteryTellsWhenThePrizeIsNotSaved() throws Exception {
        // With the server cut off the prize cannot be saved, and the screen says so with a toast;
        // the finally block restores the server.
        UserSession.getInstance().setAccountId(signIn());
        UserSession.getInstance().setDistanceLevel(20, true);
        LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class).setup().get();
        GridView grid = lottery.findViewById(R.id.gridView);
        waitFor(() -> grid.getChildCount() == 9);
        host.StartSupport.serverReachable(false);
        try {
            spinsToPrize(grid);
            waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            host.StartSupport.serverReachable(true);
        }
    }

    private static List<String> names(ListView list) {
        // Every item the adapter holds, after any filter, given as its name in adapter order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((DiseaseItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void wikiListsByPinyinFiltersAndOpensDetails() {
        // Without extras the screen lists diseases, in the order asserted here.
        DiseaseActivity diseases = Robolectric.buildActivity(DiseaseActivity.class).setup().get();
        ListView list = diseases.findViewById(R.id.country_lvcountry);
        assertEquals("[感冒, 高血压, 骨质疏松症, 肩周炎, 颈椎病, 糖尿病, 腰椎间盘突出症]", names(list).toString());
        EditText search = diseases.findViewById(R.id.filter_edit);
        // A Latin-letter query matches by pinyin and a Chinese one by characters in the name;
        // clearing it brings back the full list before the row tap.
        search.setText("jian");
        assertEquals("[肩周炎]", names(list).toString());
        search.setText("病");
        assertEquals("[颈椎病, 糖尿病]", names(list).toString());
        search.setText("");

        // The first row's id extra, 1, opens the detail screen, which is built from that same
        // intent; idling the looper lets it fill its sections.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(diseases).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("id"));
        DiseaseDetailActivity detail = Robolectric.buildActivity(DiseaseDetailActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("感冒", text(detail.getWindow().getDecorView(), R.id.actiontitle));
        ExpandableListView sections = detail.findViewById(R.id.list_disease);
        // Seven section groups for a disease, and the first child of group 5 holds the treatment
        // text.
        assertEquals(7, sections.getExpandableListAdapter().getGroupCount());
        assertEquals("临床表现", sections.getExpandableListAdapter().getGroup(0));
        assertTrue(((String) sections.getExpandableListAdapter().getChild(5, 0)).contains("对症治疗"));

        // mode 2 switches the same activity to the drug list, whose detail screen has six groups
        // with different headings.
        Intent drugsIntent = new Intent(RuntimeEnvironment.getApplication(), DiseaseActivity.class).putExtra("mode", 2);
        DiseaseActivity drugs = Robolectric.buildActivity(DiseaseActivity.class, drugsIntent).setup().get();
        ListView drugList = drugs.findViewById(R.id.country_lvcountry);
        assertEquals("药品百科", text(drugs.getWindow().getDecorView(), R.id.actiontitle));
        assertEquals("[阿司匹林, 布洛芬, 对乙酰氨基酚, 二甲双胍, 双氯芬酸钠, 硝苯地平]", names(drugList).toString());
        drugList.performItemClick(drugList.getAdapter().getView(1, null, drugList), 1, 1);
        DiseaseDetailActivity drug = Robolectric.buildActivity(DiseaseDetailActivity.class,
                shadowOf(drugs).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("布洛芬", text(drug.getWindow().getDecorView(), R.id.actiontitle));
        ExpandableListView drugSections = drug.findViewById(R.id.list_disease);
        assertEquals(6, drugSections.getExpandableListAdapter().getGroupCount());
        assertEquals("主治", drugSections.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void plankPageLoadsAndKeepsItsRecord() throws Exception {
        // The page comes from the app's assets, and its script calls the bridge by the name
        // registered on the WebView.
        FlatplateSupportActivity plank = Robolectric.buildActivity(FlatplateSupportActivity.class).setup().get();
        WebView web = plank.findViewById(R.id.webView);
        assertEquals("file:///android_asset/plank/index.html", shadowOf(web).getLastLoadedUrl());
        InputStream page = plank.getAssets().open("plank/index.html");
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("window.html_show_fingure"));

        // what the page does through its bridge when a hold beats the record
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("html_show_fingure");
        // setRecord stores the hold, and a fresh screen's bridge reads it back, so the record
        // outlives the screen.
        bridge.setRecord("95");
        bridge.toast("新纪录：95 秒");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新纪录：95 秒", ShadowToast.getTextOfLatestToast());
        // a volume key while holding the plank leaves the page open
        plank.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        plank.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(plank.isFinishing());

        FlatplateSupportActivity again = Robolectric.buildActivity(FlatplateSupportActivity.class).setup().get();
        JsBridge next = (JsBridge) shadowOf((WebView) again.findViewById(R.id.webView)).getJavascriptInterface("html_show_fingure");
        assertEquals("95", next.getRecord());
    }

    @Test
    public void scannedCodeIsShown() {
        // Opening ScanVRActivity starts ScanActivity at once, and the scanner is built from that
        // intent.
        ScanVRActivity scanVr = Robolectric.buildActivity(ScanVRActivity.class).setup().get();
        Intent scanIntent = shadowOf(scanVr).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        assertEquals("请扫描二维码", text(scan.getWindow().getDecorView(), R.id.zxing_status_view));

        // the camera reads a code (what the start command's `scan` verb plays)
        Result code = new Result("https://example.org/device/42", null, null, BarcodeFormat.QR_CODE);
        // The result intent is made the way the scanner library makes it and passed back under the
        // original request; the first screen shows the code's text in a toast.
        scan.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(code, null), null));
        scan.finish();
        shadowOf(scanVr).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("https://example.org/device/42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void questionsAndThreeDSettingsOpen() {
        // The FAQ link may first warn, depending on the network state, and its positive button
        // goes on; either way, the next started screen is the help page with its title.
        QAActivity qa = Robolectric.buildActivity(QAActivity.class).setup().get();
        assertEquals("常见问题", text(qa.getWindow().getDecorView(), R.id.actiontitle));
        qa.findViewById(R.id.btn_faq_website).performClick();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        if (warn != null && warn.isShowing()) {
            // not on Wi-Fi: the user agrees to go on
            warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent faq = shadowOf(qa).getNextStartedActivity();
        assertEquals(HelpPageActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("常见问题解答", faq.getStringExtra("title"));

        Main3dSettingActivity settings = Robolectric.buildActivity(Main3dSettingActivity.class).setup().get();
        assertEquals("3D设置", text(settings.getWindow().getDecorView(), R.id.actiontitle));
    }
}
