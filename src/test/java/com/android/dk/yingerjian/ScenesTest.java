/*
 * Robolectric tests that drive the app's ride scenes from end to end. Each test registers a fresh
 * account through HttpClient and sets up fake BLE machines, a heart strap, the earphone sensor or
 * phone songs through the host helpers. It then builds a scene activity with a "type" extra and
 * checks four things: the calls the scene posts to UnityPlayer.MESSAGES, the frames it writes to
 * the fake devices, the dialogs it opens, and the records the server holds afterwards. Time moves
 * in two ways: idle() and await() advance the main looper's virtual clock, while realTime() also
 * lets wall-clock time pass for the scenes' Timer threads. UnityPlayer.MESSAGES is static, shared
 * state that is cleared before each test and read through last(), messages() and body().
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.yingerjian.activity.BicycleActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndBLEActivity;
import com.android.dk.yingerjian.bean.UserDeviceBean;
import com.android.dk.yingerjian.activity.BicycleFor3DAndLastBLEActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndLineActivity;
import com.android.dk.yingerjian.activity.BicycleTM3DBLEActivity;
import com.android.dk.yingerjian.activity.BoatBox3DBLEActivity;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.live.MyJzvdStd;
import com.unity3d.player.UnityPlayer;

import cn.jzvd.Jzvd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import bridge.JsBridge;
import dialog.LiveRoomDialog;
import dialog.MusicDialog;
import host.BleDevices;
import host.EarphoneSensor;
import host.PhoneMusic;
import net.ApiUrls;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    /**
     * Fake machine addresses that are given both to the fake devices and to UserSession, so each
     * scene connects to the device the test controls.
     */
    private static final String BIKE = "AA:BB:CC:DD:EE:01";
    private static final String STRAP = "AA:BB:CC:DD:EE:02";
    private static final String BOAT = "AA:BB:CC:DD:EE:03";
    /** 80 turns a minute, 1000 turns in all, byte 10 = 05: 20.6 km/h, 4.30 km, 64.5 kcal at 4.3 m a turn. */
    private static final String RIDE_FRAME = "00 00 00 50 00 00 00 00 03 E8 05 00 00 00 00 00 00 00 00 00";

    /**
     * Set by signIn before every test; records() uses it so that only this test's uploads are
     * counted.
     */
    private String accountId;

    @BeforeClass
    public static void server() {
        // Runs once, before any per-test sign-in posts to the server.
        host.StartSupport.serverUp();
    }

    @Before
    public void signIn() throws Exception {
        Map<String, String> form = new HashMap<>();
        // A new username per test, so each test starts with an empty record history; the modulo
        // keeps the suffix to at most eight digits, and there is no zero padding.
        form.put("username", "139" + (System.nanoTime() % 100000000L));
        form.put("password", "pw");
        accountId = new JSONObject(HttpClient.post(ApiUrls.REGISTER, form)).getString("accountId");
        UserSession.getInstance().setAccountId(accountId);
        // Without this, last() and messages() would also see calls left over from earlier tests,
        // because the list is static.
        UnityPlayer.MESSAGES.clear();
    }

    @After
    public void quiet() {
        // Clears any source left on Robolectric's shadow AudioRecord, so it cannot carry over into
        // the next test.
        ShadowAudioRecord.clearSource();
    }

    // ---- jobs ----

    /** The BLE scene: isBiking zeroes the bike, frames reach the engine, the result is uploaded. */
    @Test
    public void bleSceneRidesAndUploadsTheRecord() throws Exception {
        BleDevices.Device bike = BleDevices.machine("YEJ-Bike01", BIKE, -60);
        BleDevices.Device strap = BleDevices.strap("Heart-01", STRAP, -55);
        UserSession.getInstance().setBleDeviceId(BIKE);
        UserSession.getInstance().setHeartAddress(STRAP);
        int points = UserSession.getInstance().getPoints();
        // Scene type "5" is used for the bike scenes and "6" for the rowing scenes.
        BicycleFor3DAndBLEActivity scene = scene(BicycleFor3DAndBLEActivity.class, "5").get();
        assertTrue(bike.isNotifying());
        assertEquals("5", scene.getSceneType());
        assertEquals(accountId, scene.getAccountId());

        // Starting the ride makes the scene write the bike's zeroing command, which is checked two
        // lines below.
        scene.isBiking("");
        idle(1);
        assertTrue(bike.written().contains("15 55 03 55"));
        strap.heartRate(72);
        bike.notify("00 00 00 00 00 00 00 00 00 00 05 00 00 00 00 00 00 00 00 00");   // zeroed
        idle(1);
        bike.notify(RIDE_FRAME);
        idle(1);
        // Fields in order are speed, turns, kcal, km, byte 10 as hex, cadence and the strap's
        // heart rate. For example, 80 turns a minute × 4.3 m × 60 gives 20 640 m/h, shown as 20.6.
        // The kcal figure 64.5 is 15 times the 4.30 km.
        assertEquals("movePlayer.obtainDataByBLE(20.6,1000,64.5,4.30,05,80,72)", last());

        scene.getUnity3DSportResult("2026-12-16 10:00:00", "4.30", "12:30", "64.5", "2026-12-16 10:12:30", "00", "true");
        // The upload runs off the main thread, so the test polls the server until the record
        // appears.
        await(() -> records().length() == 1);
        JSONObject rec = records().getJSONObject(0);
        assertEquals("4.30", rec.getString("sumMileage"));
        // The duration "12:30" is read as minutes and seconds: 12 × 60 + 30 = 750.
        assertEquals(750, rec.getInt("sumDuration"));
        assertEquals("1000", rec.getString("sumCircle"));
        assertEquals("2", rec.getString("deviceType"));
        assertEquals("20.6", rec.getString("avgSpeed"));
        assertEquals("80", rec.getString("avgCadence"));
        // A successful upload adds exactly one point to the session.
        assertEquals(points + 1, UserSession.getInstance().getPoints());
    }

    /** The SMART bike sends no GATT data: the scene reads its advertisements. */
    @Test
    public void smartSceneRidesOnTheBikesAdvertisements() throws Exception {
        BleDevices.Device bike = BleDevices.machine("SMART-01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        // The advertisement is installed before the scene starts, because the scene reads it from
        // the scan and never connects over GATT.
        bike.scanRecord(smartRecord(0x50, 100, 0));
        BicycleFor3DAndLastBLEActivity scene = scene(BicycleFor3DAndLastBLEActivity.class, "5").get();
        assertEquals("movePlayer.hideBLETipsPanel()", UnityPlayer.MESSAGES.get(0));

        // the bike's count in the ride's first three seconds is the base; its turns since then are counted
        scene.isBiking("");
        // The first count (100) becomes the base, so the turns, kcal and km fields stay at 0 while
        // cadence 0x50 still gives 20.6.
        awaitMessage("movePlayer.obtainDataByBLE(20.6,0,0.0,0.00,0,80,0)");
        realTime(3000);
        bike.scanRecord(smartRecord(0x50, 200, 0));
        // 200 − 100 = 100 turns give 0.43 km at 4.3 m a turn, and 0.43 × 15 = 6.45, shown as 6.5.
        // The heart field stays 0 because no strap is set.
        awaitMessage("movePlayer.obtainDataByBLE(20.6,100,6.5,0.43,0,80,0)");
    }

    /** The earphone-line scene: the sensor's pulses become speed; unplugging aborts the count. */
    @Test
    public void lineSceneGetsItsSpeedFromPulsesAndAbortsOnUnplug() throws Exception {
        BleDevices.Device strap = BleDevices.strap("Heart-01", STRAP, -55);
        UserSession.getInstance().setHeartAddress(STRAP);
        // The pulse count is set before the scene is built.
        EarphoneSensor.pulses(5);
        ActivityController<BicycleFor3DAndLineActivity> c = scene(BicycleFor3DAndLineActivity.class, "5");
        EarphoneSensor.plug(true);
        idle(1);
        strap.heartRate(75);
        idle(1);
        try {
            c.get().isBiking("true");
            // Waits for the first earphone message whose first field, the speed, is above zero,
            // because earlier messages can still carry 0.
            await(() -> !messages("obtainDataByEarphone").isEmpty()
                    && Double.parseDouble(body(last()).split(",")[0]) > 0);
            assertEquals("75", body(last()).split(",")[3]);

            EarphoneSensor.plug(false);
            idle(1);
            assertEquals("movePlayer.abortCountToUnity()", last());
        } finally {
            // The sensor's plug and pulse settings are static, so they are reset even if an
            // assertion fails, to keep them from leaking into later tests.
            EarphoneSensor.plug(false);
            EarphoneSensor.pulses(0);
            c.pause().stop().destroy();
        }
    }

    /** The BoatPro scene connects the rowing machine and sends the engine its decoded frames. */
    @Test
    public void boatSceneSendsTheRowersFrames() throws Exception {
        BleDevices.Device boat = BleDevices.machine("BoatPro01", BOAT, -60);
        UserSession.getInstance().setBoatAddress(BOAT);
        // Unlike the bike scene, this scene starts notifying while it is being built, with no
        // isBiking call.
        ActivityController<BoatBox3DBLEActivity> c = scene(BoatBox3DBLEActivity.class, "6");
        assertTrue(boat.isNotifying());
        assertEquals("movePlayer.hideBLETipsPanel()", last());
        boat.notify("AA 05 00 0A 03 04 0C 05 00 64 03 04 D2 01 00 12 02 00 0B 55");
        idle(1);
        assertEquals("movePlayer.sendBoatDataToUnity(3,12.5,10,100.30,1.23,0,3,0,4,1)", last());
        c.pause().stop().destroy();
    }

    /** The 3-D rowing scene with a YEJ-QM rower: its fifteen-byte frames reach the engine. */
    @Test
    public void rowingSceneSendsTheQmRowersFrames() throws Exception {
        BleDevices.Device boat = BleDevices.machine("YEJ-QM3", BOAT, -60);
        UserSession.getInstance().setBoatAddress(BOAT);
        UserDeviceBean qm = new UserDeviceBean();
        qm.setDeviceId(BOAT);
        qm.setDeviceName("YEJ-QM3");
        qm.setType("boat-ble");
        qm.setAccountId(accountId);
        // The stored rower device with type "boat-ble" is what sends this scene down its rowing
        // path, even though the scene type is a bike activity's.
        new LocalDataStore().insertUserDevice(qm);
        try {
            BicycleFor3DAndBLEActivity scene = scene(BicycleFor3DAndBLEActivity.class, "6").get();
            scene.isBiking("");
            // Here the connection only starts after isBiking, so the test waits for notifications
            // before sending a frame.
            await(boat::isNotifying);
            boat.notify("A5 00 5A 10 27 00 00 00 34 12 E8 03 00 0C 05");
            idle(1);
            assertEquals("movePlayer.sendBoatDataToUnity(4,12.05,10000,4660,1.00,0,90,0)", last());
        } finally {
            // The device row is stored on the phone, so it is removed even if the test fails.
            new LocalDataStore().deleteAllUserDevices();
        }
    }

    /** showMusic opens the music dialog over the scene; closing it gives the engine its own music back. */
    @Test
    public void showMusicOpensTheMusicDialog() throws Exception {
        // The second argument is the song's length in seconds, which
        // musicDialogPlaysThePhonesSongs relies on when a 120-second song ends after idle(121).
        PhoneMusic.add("a晨跑.mp3", 120);
        BleDevices.machine("YEJ-Bike01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        BicycleFor3DAndBLEActivity scene = scene(BicycleFor3DAndBLEActivity.class, "5").get();
        scene.showMusic();
        idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MusicDialog);
        assertTrue(dialog.isShowing());
        assertEquals(1, ((ListView) dialog.findViewById(R.id.music_list)).getAdapter().getCount());
        dialog.findViewById(R.id.music_close).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog posts this call, which hands music back to the engine.
        assertEquals("Globa.showInnerMusic()", last());
    }

    /** showWatchLive opens the live room over the scene, with the room's stream in the player. */
    @Test
    public void showWatchLiveOpensTheLiveRoomWithItsStream() throws Exception {
        BleDevices.machine("YEJ-Bike01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        BicycleFor3DAndBLEActivity scene = scene(BicycleFor3DAndBLEActivity.class, "5").get();
        scene.showWatchLive();
        idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LiveRoomDialog);
        assertTrue(dialog.isShowing());
        MyJzvdStd player = dialog.findViewById(R.id.player);
        // The room's stream arrives asynchronously, so the test polls until the player has a data
        // source.
        await(() -> player.jzDataSource != null);
        assertEquals("rtmp://live.example/yej/room1", player.jzDataSource.getCurrentUrl().toString());

        dialog.findViewById(R.id.btn_back).performClick();                // back to the scene
        assertFalse(dialog.isShowing());
        // The same dialog instance is shown again. This time the player starts preparing at once
        // instead of waiting for the stream lookup.
        scene.showWatchLive();                                             // the stream is known now: it plays
        idle(1);
        assertTrue(dialog.isShowing());
        assertEquals(Jzvd.STATE_PREPARING, player.state);
        ((LiveRoomDialog) dialog).release();
    }

    /** The web-page bike scene: the page starts the ride, the bike's frames reach it, its result is uploaded. */
    @Test
    public void webSceneFeedsThePageAndUploadsItsResult() throws Exception {
        BleDevices.Device bike = BleDevices.machine("YEJ-Bike01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        // This scene is built without a "type" extra and reports through its web page rather than
        // through UnityPlayer.
        ActivityController<BicycleActivity> c = Robolectric.buildActivity(BicycleActivity.class).setup();
        idle(2);
        WebView web = c.get().findViewById(R.id.web_Engine);
        assertEquals("file:///android_asset/bicycle/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(bike.isNotifying());
        // The page's bridge object is taken from the WebView under the name it was registered
        // with, so the test can call it the way the page's script would.
        JsBridge page = (JsBridge) shadowOf(web).getJavascriptInterface("html_show_fingure");

        page.setStarted("true");
        idle(1);
        assertTrue(bike.written().contains("15 55 03 55"));
        // The page scene waits for the bike to echo the zeroing command before it counts, whereas
        // the BLE scene is zeroed by an all-zero data frame.
        bike.notify("15 55 03 55");                                        // the bike's zeroing answer
        idle(1);
        bike.notify(RIDE_FRAME);
        idle(1);
        // Only speed, turns, kcal and km reach the page, each followed by a comma.
        assertEquals("javascript:obtainDataByBLE('20.6,1000,64.5,4.30,')", shadowOf(web).getLastLoadedUrl());

        page.getUnity3DSportResult("2026-12-16 10:00:00", "4.30", "12:30", "64.5", "2026-12-16 10:12:30", "00");
        await(() -> records().length() == 1);
        assertEquals("2", records().getJSONObject(0).getString("deviceType"));
        page.backToAndroid("");
        // backToAndroid finishes the activity; the controller is still torn down afterwards to
        // release it.
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    /** The TM bike's scene: its frames reach the engine, the engine's upDrag/downDrag set the bike's resistance, the result is uploaded. */
    @Test
    public void tmSceneRidesSetsTheResistanceAndUploadsTheRecord() throws Exception {
        BleDevices.Device bike = BleDevices.machine("YEJ-Bike01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        ActivityController<BicycleTM3DBLEActivity> c = scene(BicycleTM3DBLEActivity.class, "5");
        BicycleTM3DBLEActivity scene = c.get();
        assertTrue(bike.isNotifying());

        // Starting the ride sends the TM bike its start command.
        scene.isBiking("true");
        idle(1);
        assertTrue(bike.written().contains("A5 55 AA 5A"));
        // a frame without the mode and heart bytes
        bike.notify("A5 55 00 50 00 1E 00 00 00 0A");
        idle(1);
        // The 10-byte frame has no mode or heart bytes, so the heart field is 0. Resistance 0x1E =
        // 30 is the last field.
        assertEquals("movePlayer.obtainDataByBLE(20.6,10,0.6,0.04,5,80,0,0,30)", last());
        // cadence 80, resistance 30, 1000 turns, mode 1, heart 75 (no strap)
        bike.notify("A5 55 00 50 00 1E 00 00 03 E8 01 4B");
        idle(1);
        assertEquals("movePlayer.obtainDataByBLE(20.6,1000,64.5,4.30,5,80,75,0,30)", last());

        scene.upDrag();
        // Each step changes resistance by 3 from 30: up gives 33 (0x21), then down twice gives 30
        // and 27 (0x1B).
        assertEquals("A5 50 21 5A", bike.written().get(bike.written().size() - 1));
        scene.downDrag();
        scene.downDrag();
        assertEquals("A5 50 1B 5A", bike.written().get(bike.written().size() - 1));

        scene.getUnity3DSportResult("2026-12-16 10:00:00", "4.30", "12:30", "64.5", "2026-12-16 10:12:30", accountId, "true");
        await(() -> records().length() == 1);
        JSONObject rec = records().getJSONObject(0);
        assertEquals("4.30", rec.getString("sumMileage"));
        assertEquals(750, rec.getInt("sumDuration"));
        assertEquals("1000", rec.getString("sumCircle"));
        assertEquals("2", rec.getString("deviceType"));
        assertEquals("20.6", rec.getString("avgSpeed"));
        assertEquals("80", rec.getString("avgCadence"));
        c.pause().stop().destroy();

        // the next ride's scene gets the bike's frames too
        ActivityController<BicycleTM3DBLEActivity> next = scene(BicycleTM3DBLEActivity.class, "5");
        // After the first scene is destroyed, the new scene must pick up the same fake bike's
        // notifications again.
        next.get().isBiking("true");
        idle(1);
        bike.notify("A5 55 00 50 00 1E 00 00 00 0A 01 4B");
        idle(1);
        assertEquals("movePlayer.obtainDataByBLE(20.6,10,0.6,0.04,5,80,75,0,30)", last());
        next.pause().stop().destroy();
    }

    /** As a scene's showMusic does it: the phone's songs listed, then play, pause, next, close. */
    @Test
    public void musicDialogPlaysThePhonesSongs() throws Exception {
        PhoneMusic.add("a晨跑.mp3", 120);
        PhoneMusic.add("b夜骑.mp3", 60);
        // A plain Activity is enough to host the dialog; no scene is involved.
        Activity scene = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] closed = {false};
        MusicDialog dialog = new MusicDialog(scene, R.style.audioDialog);
        dialog.setOnCloseListener(new MusicDialog.MusicDialogCloseListener() {
            @Override
            public void onClose() {
                closed[0] = true;
            }
        });
        dialog.show();
        // The calls follow the order a scene uses: show, then load the list, then set up the
        // views.
        dialog.loadMusicList();
        dialog.initView();

        ListView list = dialog.findViewById(R.id.music_list);
        TextView title = dialog.findViewById(R.id.music_title);
        TextView play = dialog.findViewById(R.id.music_play);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("b夜骑", list.getAdapter().getItem(1));
        assertEquals("播放", play.getText().toString());

        play.performClick();
        assertEquals("a晨跑", title.getText().toString());
        assertEquals("暂停", play.getText().toString());
        play.performClick();
        assertEquals("播放", play.getText().toString());
        // While the song is paused, 200 seconds of looper time do not move to the next song.
        idle(200);
        assertEquals("a晨跑", title.getText().toString());

        play.performClick();
        // Once the 120-second song has played through, the dialog moves to the next song and keeps
        // playing.
        idle(121);
        assertEquals("b夜骑", title.getText().toString());
        assertEquals("暂停", play.getText().toString());
        // With two songs, "next" from the last one wraps back to the first.
        dialog.findViewById(R.id.music_next).performClick();
        assertEquals("a晨跑", title.getText().toString());

        dialog.findViewById(R.id.music_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(closed[0]);
        assertEquals("暂停", play.getText().toString());
    }


    // ---- the scenes' rules ----

    /** BLE scene frames: the 0xC8 checksum over the bike's address, paused frames, the 60 km/h cap, the other bike's wheel. */
    @Test
    public void bleSceneDecodesFramesByTheirRules() throws Exception {
        BleDevices.Device bike = BleDevices.machine("YEJ-Bike01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        BicycleFor3DAndBLEActivity scene = scene(BicycleFor3DAndBLEActivity.class, "5").get();
        scene.isBiking("");
        idle(1);
        // checksum frames: (b3 + 0xEE) % 7 + (b9 + 0x01) % 2 + (b8 + 0x6A) % 19 must equal b18
        bike.notify("00 00 00 50 00 00 00 00 00 0A 05 00 00 00 00 00 00 C8 05 00");   // 5 is wrong
        bike.notify("00 00 00 50 00 00 00 00 00 0A 05 00 02 00 00 00 00 00 00 00");   // byte 12 = 2: ignored
        idle(1);
        // Neither the frame with the bad checksum nor the paused frame produced a message.
        assertTrue(messages("obtainDataByBLE").isEmpty());
        bike.notify("00 00 00 50 00 00 00 00 00 0A 05 00 00 00 00 00 00 C8 0F 00");   // 3 + 1 + 11 = 15
        idle(1);
        assertEquals("movePlayer.obtainDataByBLE(20.6,10,0.6,0.04,05,80,0)", last());
        bike.notify("00 00 01 00 00 00 00 00 00 0A 05 00 00 00 00 00 00 00 00 00");   // 256 turns/min
        idle(1);
        // Cadence bytes 2–3 = 0x0100 = 256 would give 66 km/h at 4.3 m a turn, so the speed is
        // capped at 60.0.
        assertEquals("movePlayer.obtainDataByBLE(60.0,10,0.6,0.04,05,256,0)", last());
    }

    /** Rowing frames: marker bytes and checksum, and the resistance that stays at its first value. */
    @Test
    public void boatSceneDecodesFramesByTheirRules() throws Exception {
        BleDevices.Device boat = BleDevices.machine("BoatPro01", BOAT, -60);
        UserSession.getInstance().setBoatAddress(BOAT);
        ActivityController<BoatBox3DBLEActivity> c = scene(BoatBox3DBLEActivity.class, "6");
        boat.notify("AA 05 00 0A 03 04 0C 05 00 64 03 04 D2 01 00 12 02 00 0C 55");   // checksum 12, not 11
        boat.notify("AA 05 00 0A 03 04 0C 05 00 64 03 04 D2 01 00 13 02 00 0B 55");   // marker 19, not 18
        idle(1);
        // Both frames are dropped, one for a bad checksum and one for a wrong marker.
        assertTrue(messages("sendBoatDataToUnity").isEmpty());
        boat.notify("AA 05 00 0A 03 04 0C 05 00 64 03 04 D2 01 00 12 02 00 0B 55");
        // resistance 7 (b5) now: (0+3+0)%5 + (7+0)%3 + (20+99)%17 = 3 + 1 + 0 = 4; elapsed 0x14 = 20
        boat.notify("AA 05 00 14 03 07 01 00 01 00 00 00 00 02 00 12 02 00 04 55");
        idle(1);
        // Only the second good frame's message is checked, since last() returns the newest call.
        assertEquals("movePlayer.sendBoatDataToUnity(3,1.0,20,256.00,0.00,0,3,0,4,2)", last());
        c.pause().stop().destroy();
    }

    /** SMART advertisements: the checksum in byte 13, and byte 17 at 79 or more meaning the bike is gone. */
    @Test
    public void smartSceneReadsAdvertisementsByTheirRules() throws Exception {
        BleDevices.Device bike = BleDevices.machine("SMART-01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        byte[] bad = smartRecord(0x50, 100, 0);
        // Raising the checksum byte from 85 to 86 makes the record fail the check.
        bad[13]++;
        bike.scanRecord(bad);
        BicycleFor3DAndLastBLEActivity scene = scene(BicycleFor3DAndLastBLEActivity.class, "5").get();
        scene.isBiking("");
        // The wait spans at least one tick of the one-second clock, so the bad record has had a
        // chance to be read, yet no message may appear.
        realTime(1500);                                   // the scene's clock lets one record through a second
        assertTrue(messages("obtainDataByBLE").isEmpty());
        bike.scanRecord(smartRecord(0x50, 100, 79));
        awaitMessage("movePlayer.abortCountToUnity()");
    }

    /** Results: too short or too fast is not uploaded, an interim report is kept on the phone. */
    @Test
    public void sceneResultsAreUploadedOnlyWithinTheLimits() throws Exception {
        BleDevices.machine("YEJ-Bike01", BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        BicycleFor3DAndBLEActivity scene = scene(BicycleFor3DAndBLEActivity.class, "5").get();
        scene.isBiking("");
        // Too short: 0.09 km is not uploaded.
        scene.getUnity3DSportResult("2026-12-16 10:00:00", "0.09", "10:00", "1.0", "2026-12-16 10:10:00", "00", "true");
        scene.isBiking("");
        // Too fast: 9 km in 10 minutes is 54 km/h, which is refused with the speed error toast.
        scene.getUnity3DSportResult("2026-12-16 11:00:00", "9.00", "10:00", "9.0", "2026-12-16 11:10:00", "00", "true");
        assertEquals(scene.getString(R.string.speed_src_err), ShadowToast.getTextOfLatestToast());
        scene.isBiking("");
        // The final "false" keeps this report on the phone instead of uploading it. 2 km in 6
        // minutes gives the stored average of 20.0 km/h.
        scene.getUnity3DSportResult("2026-12-16 12:00:00", "2.00", "06:00", "30.0", "2026-12-16 12:06:00", "00", "false");
        List<BicycleUploadBean> kept = new LocalDataStore().getUnuploadedSportData();
        assertEquals(1, kept.size());
        assertEquals("2.00", kept.get(0).getSumMileage());
        assertEquals("20.0", kept.get(0).getAvgSpeed());
        idle(1);
        // None of the three results reached the server.
        assertEquals(0, records().length());
    }

    // ---- helpers ----

    private static <T extends Activity> ActivityController<T> scene(Class<T> type, String sceneType) {
        // The scene reads its type from the intent's "type" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("type", sceneType);
        // setup() runs create, start and resume; the idle after it lets work the scene posted
        // during startup run.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle(2);
        return c;
    }

    /** A SMART advertisement: cadence (b12), turns (b15-16), state (b17), with its checksum (b13). */
    private static byte[] smartRecord(int cadence, int turns, int state) {
        // The checksum for cadence 0x50 and 100 turns is ((16 + 80) % 7 + 80 + 0) % 256 = 85. For
        // 200 turns the high byte is still 0, so it is also 85.
        byte[] r = new byte[20];
        r[11] = 0x10;
        r[12] = (byte) cadence;
        r[15] = (byte) (turns >> 8);
        r[16] = (byte) turns;
        r[17] = (byte) state;
        r[13] = (byte) (((0x10 + cadence) % 7 + cadence + (turns >> 8)) % 256);
        return r;
    }

    private JSONArray records() throws Exception {
        // The server returns the account's history in its "data" array; this uses network.ApiUrls,
        // not the net.ApiUrls used for registering.
        return new JSONObject(HttpClient.get(network.ApiUrls.historyList + "?accountId=" + accountId)).getJSONArray("data");
    }

    private static String last() {
        // Throws IndexOutOfBoundsException if no message has been posted yet.
        return UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
    }

    private static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        // Copies matches while holding the list's monitor, so the caller gets a snapshot while
        // scene timers may still be posting.
        synchronized (UnityPlayer.MESSAGES) {
            for (String m : UnityPlayer.MESSAGES) {
                // Matching up to the opening parenthesis keeps a method name from also matching
                // longer names that start with it.
                if (m.startsWith("movePlayer." + method + "(")) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    private static String body(String message) {
        // Strips the call down to its arguments: "movePlayer.f(1,2)" gives "1,2".
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    /** Polls (idling the main looper) until the condition holds or 5 s pass. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any waiting, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper 100 ms in virtual time but sleeps only 20 ms in real
            // time, giving background threads a chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Real time passes (the scenes' one-second clocks are java.util.Timers), the main looper kept running. */
    private static void realTime(long ms) throws Exception {
        // Virtual looper time moves faster than the wall clock here, about 100 ms for every 20 ms
        // of sleep.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static void awaitMessage(String message) throws Exception {
        // Needs an exact match of the whole message, anywhere in the list.
        await(() -> UnityPlayer.MESSAGES.contains(message));
    }

    private static void idle(int seconds) {
        // Only runs main-looper tasks that are due within the span; it does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }
}
