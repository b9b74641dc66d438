/*
 * Checks the upload of finished rides, the earphone pulse service, the local sensor-data cache and
 * the links opened from the navigation screen, all against a server started once for the class.
 * Upload tests sign in, hand a ride to RecordUploader, then poll the server's records and
 * LocalDataStore's pending list until they settle. The pulse test binds EarphoneSpeedService
 * directly and collects every listener report in a thread-safe list. The link tests set the active
 * network type first, because the navigation screen asks for confirmation off Wi-Fi.
 */
package com.android.dk.yingerjian;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.android.dk.yingerjian.activity.NavigationActivity;
import com.android.dk.yingerjian.activity.VideoActivity;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.bean.SportCacheDataEntity;
import com.android.dk.yingerjian.bean.SportDataCache;
import com.android.dk.yingerjian.services.EarphoneSpeedService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.EarphoneSensor;
import host.StartSupport;
import upload.RecordUploader;
import user.LocalDataStore;

import static com.android.dk.yingerjian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BikeTest {
    @BeforeClass
    public static void server() {
        // Started once so that each test can sign in and read its own records back from the
        // server.
        StartSupport.serverUp();
    }

    @After
    public void quiet() {
        // Drops any shadow audio source after each test, so the next test does not inherit the
        // pulse input from an earlier one.
        ShadowAudioRecord.clearSource();
    }

    private static BicycleUploadBean ride(String start) {
        // Only the start time varies, so a test can tell its record apart; the first test shows
        // "2.40" arriving as sumMileage, "600" as sumDuration, "1" as deviceType and "56" as
        // avgCadence.
        return new BicycleUploadBean("00", "2.40", "36.0", "560", "600", start, "2026-12-16 10:10:00",
                "1", "14.4", "", "56");
    }

    // ---- records upload ----

    @Test
    public void finishedRideIsUploadedToTheServer() throws Exception {
        final String id = signIn();
        RecordUploader.upload(ride("2026-12-16 10:00:00"));
        await(() -> serverRecords(id).length() == 1);
        JSONObject rec = serverRecords(id).getJSONObject(0);
        assertEquals("2.40", rec.getString("sumMileage"));
        assertEquals(600, rec.getInt("sumDuration"));
        assertEquals("2026-12-16 10:00:00", rec.getString("startTime"));
        assertEquals("1", rec.getString("deviceType"));
        assertEquals("56", rec.getString("avgCadence"));
        // A successful upload leaves nothing pending in the local store.
        assertEquals(0, new LocalDataStore().getUnuploadedSportData().size());
    }

    @Test
    public void rideThatCannotReachTheServerIsKeptAndSentByTheNextUpload() throws Exception {
        final String id = signIn();
        // The finally block restores the server even if the wait times out, so later tests still
        // reach it.
        StartSupport.serverReachable(false);
        try {
            RecordUploader.upload(ride("2026-12-16 11:00:00"));
            // The failed upload is kept locally as one pending record rather than dropped.
            await(() -> new LocalDataStore().getUnuploadedSportData().size() == 1);
        } finally {
            StartSupport.serverReachable(true);
        }
        assertEquals(0, serverRecords(id).length());

        // The no-argument upload sends what was kept; the record keeps its original start time,
        // and the pending list empties.
        RecordUploader.upload();
        await(() -> serverRecords(id).length() == 1);
        assertEquals("2026-12-16 11:00:00", serverRecords(id).getJSONObject(0).getString("startTime"));
        await(() -> new LocalDataStore().getUnuploadedSportData().isEmpty());
    }

    // ---- earphone-line sensor ----

    private static void setMember(boolean member) {
        // nothing in the app makes a member: only a test sets the stored flag
        RuntimeEnvironment.getApplication().getSharedPreferences("com.android.dk.yingerjian.share", Context.MODE_PRIVATE)
                .edit().putBoolean("Member", member).commit();
    }

    @Test
    public void earphonePulsesGiveSpeedCountAndRate() throws Exception {
        final List<double[]> reports = new CopyOnWriteArrayList<>();
        // Starts as a non-member so that the divided count is seen first.
        setMember(false);
        EarphoneSensor.pulses(4);
        // The service is only created, not started; its binder from onBind gives the instance
        // whose listener is set below.
        ServiceController<EarphoneSpeedService> controller = Robolectric.buildService(EarphoneSpeedService.class).create();
        EarphoneSpeedService service = ((EarphoneSpeedService.EarphoneSpeedBinder) controller.get().onBind(new Intent())).getService();
        service.setSportDataListener((speed, count, rate) -> reports.add(new double[]{speed, count, rate}));
        try {
            // non-members: the count is divided by five
            await(() -> reports.size() >= 5);
            int nonMember = reports.size();
            // At member rate each report adds one to the count (see below), so the raw count at
            // index 3 is 4, and 4 / 5 gives 0; at index 4 it is 5, and 5 / 5 gives 1.
            assertEquals(0.0, reports.get(3)[1], 0);
            assertEquals(1.0, reports.get(4)[1], 0);

            setMember(true);
            // Seven more reports give the member rate time to show in the latest values.
            await(() -> reports.size() >= nonMember + 7);
            double[] last = reports.get(reports.size() - 1);
            // a pulse every 250 ms of a 4.3 m wheel: 15480 / 250 = 61.9 km/h, 60000 / 250 = 240 a minute
            assertEquals(reports.size(), last[1], 0);
            // Loose tolerances (5 km/h, 20 a minute) allow for the real-time pulse spacing.
            assertEquals(61.9, last[0], 5);
            assertEquals(240, last[2], 20);
        } finally {
            // Destroyed and reset in finally so that the sampling keeps running in no later test
            // and each test starts as a non-member.
            controller.destroy();
            setMember(false);
        }
    }

    // ---- local cache of sensor data ----

    private static SportCacheDataEntity cached(String start, String data) {
        SportCacheDataEntity e = new SportCacheDataEntity();
        e.setData_cache(data);
        e.setDevice_type("1");
        e.setSensor_type("line");
        e.setStart_time(start);
        e.setUpload_flag(0);
        return e;
    }

    @Test
    public void sportDataCacheKeepsPendingRowsUntilFlagged() {
        SportDataCache cache = new SportDataCache(RuntimeEnvironment.getApplication());
        // With no pending rows the lookup gives null, not an empty list.
        assertNull(cache.getUnUploadDataByGroup("1", "line"));
        cache.insertSportData(cached("t1", "a"));
        cache.insertSportData(cached("t1", "b"));
        cache.insertSportData(cached("t2", "c"));

        // Three rows under two start times give two groups.
        assertEquals(2, cache.getUnUploadDataByGroup("1", "line").size());
        List<SportCacheDataEntity> t1 = cache.getUnUploadDataByType("1", "line", "t1");
        assertEquals(2, t1.size());
        assertNull(cache.getUnUploadDataByType("4", "", ""));

        // Flagging one row as uploaded takes it out of the pending lookups without deleting it.
        cache.updateSportFlag(t1.get(0).get_id());
        assertEquals(1, cache.getUnUploadDataByType("1", "line", "t1").size());
        cache.deleteUploadData("1", "line", "t1");
        // Once the t1 rows are deleted, nothing is found for t1 at all.
        assertNull(cache.getUnUploadDataByType("", "", "t1"));
        // The t2 row is still found with empty device and sensor arguments, so here they do not
        // narrow the query.
        assertEquals(1, cache.getUnUploadDataByGroup("", "").size());
    }

    // ---- links during a workout ----

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is connected Wi-Fi or mobile; the navigation screen decides on this
        // type whether to ask first.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void trainingVideoOpensInTheVideoPage() {
        network(ConnectivityManager.TYPE_WIFI);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // On Wi-Fi the training video opens directly, with no dialog.
        nav.findViewById(R.id.guitar_spinal_curvature3).performClick();
        Intent next = shadowOf(nav).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
        WebView web = video.findViewById(R.id.webView);
        assertEquals("https://apis.vendor.example/yej/video/video_xinfei.html", shadowOf(web).getLastLoadedUrl());
        // a link of another site goes to the browser, not into the page with its bridge
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/video");
        assertEquals("https://apis.vendor.example/yej/video/video_xinfei.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://other.example/video", shadowOf(video).getNextStartedActivity().getDataString());
    }

    @Test
    public void offWifiASiteOpensOnlyAfterConfirming() {
        network(ConnectivityManager.TYPE_MOBILE);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        nav.findViewById(R.id.youku).performClick();
        // On mobile data the click starts nothing until the dialog is confirmed.
        assertNull(shadowOf(nav).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(nav.getString(R.string.netStatus), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming opens a chooser whose EXTRA_INTENT holds the site's address.
        Intent chooser = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent site = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youku.com", site.getDataString());
    }
}
