package com.android.dk.yingerjian;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.dk.yingerjian.activity.BicycleForBleActivity;
import com.android.dk.yingerjian.activity.BicycleForLastBleActivity;
import com.android.dk.yingerjian.activity.BicycleForLineActivity;
import com.android.dk.yingerjian.activity.BicycleTMBleActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.BleDevices;
import host.EarphoneSensor;
import host.StartSupport;
import user.UserSession;

import static com.android.dk.yingerjian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 2-D bike dashboards driven through their screens with the device stand-ins. The screens'
 * ride clocks are java.util.Timers (real time): a ride that must pass the 5-second threshold waits
 * for it; the threshold rules themselves are checked on the shown clock the stop path reads.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeRideTest {
    private static final String BIKE = "AA:BB:CC:DD:3A:01";
    private static final String STRAP = "AA:BB:CC:DD:EE:02";
    private static final String STOP = "15 55 03 55";

    @BeforeClass
    public static void server() {
        StartSupport.serverUp();
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Opens a screen; it is closed after the test (its sensor service and links go with it). */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        screens.add(c);
        return c.get();
    }

    @After
    public void quiet() {
        for (ActivityController<? extends Activity> c : screens) {
            if (!c.get().isDestroyed()) {
                c.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();
        UserSession.getInstance().setStarted(false);
        UserSession.getInstance().setOverlayEnabled(false);
    }

    // ---- helpers ----

    /** Real time passes with the main looper idled (the screens' timers and guards are real-time). */
    private static void pass(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a guarded button: the guard takes taps a second apart. */
    private static void tap(Activity a, int id) throws Exception {
        pass(1000);
        click(a, id);
    }

    /** Holds an icon down for holdMs, lets go, and waits out the hold thread's last step. */
    private static void pressAndRelease(View v, long holdMs) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pass(holdMs);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, 0, 0, 0));
        pass(200);
    }

    /**
     * Stops the ride with the shown clock at `clock` (what the stop path reads): the clock is set
     * after the click guard's second has passed, right before the tap, so no tick comes between.
     */
    private static void stopAt(Activity a, String clock, int stopId) throws Exception {
        pass(1000);
        ((TextView) a.findViewById(R.id.time)).setText(clock);
        click(a, stopId);
    }

    private static void setMember(boolean member) {
        // nothing in the app makes a member: only a test sets the stored flag
        RuntimeEnvironment.getApplication().getSharedPreferences("com.android.dk.yingerjian.share", Context.MODE_PRIVATE)
                .edit().putBoolean("Member", member).commit();
    }

    private static String hex(int[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** A bike frame "15 55 03 55" family: 20 bytes, rpm in 2-3, count in 6-9, byte 12, marker 17, check 18. */
    private static String bikeFrame(int rpm, long count, int b12, int marker, int check) {
        int[] f = new int[20];
        f[0] = 0x15;
        f[2] = rpm >> 8;
        f[3] = rpm;
        f[6] = (int) (count >> 24);
        f[7] = (int) (count >> 16);
        f[8] = (int) (count >> 8);
        f[9] = (int) count;
        f[12] = b12;
        f[17] = marker;
        f[18] = check;
        return hex(f);
    }

    /** The check byte a marked frame (byte 17 = 200) carries for the bike at BIKE (octets 3A, 01). */
    private static int bikeCheck(int rpm, long count) {
        return ((rpm & 0xff) + 0x3A) % 7 + ((int) (count & 0xff) + 0x01) % 2 + ((int) ((count >> 8) & 0xff) + 106) % 19;
    }

    /** A TM frame: cadence in 3, resistance in 4-5, count in 6-9, status 10, heart 11. */
    private static String tmFrame(int cadence, int resistance, long count, int heart) {
        return hex(new int[]{0xA5, 0x55, 0, cadence, resistance >> 8, resistance,
                (int) (count >> 24), (int) (count >> 16), (int) (count >> 8), (int) count, 1, heart});
    }

    /** A SMART bike advertisement: rpm in 11-12 (12 read), check 13, counter 15-16, state 17. */
    private static byte[] advert(int b11, int rpm, int counter, int state, boolean goodCheck) {
        byte[] r = new byte[20];
        r[11] = (byte) b11;
        r[12] = (byte) rpm;
        r[15] = (byte) (counter >> 8);
        r[16] = (byte) counter;
        r[17] = (byte) state;
        r[13] = (byte) ((((b11 + rpm) % 7) + rpm + (counter >> 8)) % 256 + (goodCheck ? 0 : 1));
        return r;
    }

    private static BleDevices.Device bike(String name) {
        BleDevices.Device bike = BleDevices.machine(name, BIKE, -60);
        UserSession.getInstance().setBleDeviceId(BIKE);
        return bike;
    }

    private static BleDevices.Device strap() {
        BleDevices.Device strap = BleDevices.strap("Polar H7", STRAP, -55);
        UserSession.getInstance().setHeartDeviceId(STRAP);
        return strap;
    }

    // ---- BLE bike (GATT frames) ----

    @Test
    public void bleBikeRideShowsTheFramesPausesAndUploadsOneRecord() throws Exception {
        String account = signIn();
        BleDevices.Device bike = bike("YEJ-Bike01");
        BleDevices.Device strap = strap();
        BicycleForBleActivity a = open(BicycleForBleActivity.class);
        idle(1000);
        assertTrue(bike.isNotifying());
        assertTrue(strap.isNotifying());
        assertEquals(a.getString(R.string.connected), text(a, R.id.connect_status));

        tap(a, R.id.save);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertTrue(bike.written().contains(STOP));
        // 60 a minute of a 4.3 m wheel: 15.48 km/h; 25 revolutions: 0.1075 km, 15 kcal a km
        bike.notify(bikeFrame(60, 25, 0, 0, 0));
        strap.heartRate(72);
        idle(10);
        assertEquals("15.5", text(a, R.id.speed));
        assertEquals("60", text(a, R.id.rpm));
        assertEquals("25", text(a, R.id.count));
        assertEquals("0.11", text(a, R.id.distance));
        assertEquals("1.6", text(a, R.id.kcal));
        assertEquals("72", text(a, R.id.heart));

        // the clock runs while the wheel turns; a pause stops it and the frames
        await(() -> text(a, R.id.time).equals("00:02"));
        click(a, R.id.pause);
        bike.notify(bikeFrame(60, 40, 0, 0, 0));
        pass(1500);
        assertEquals("00:02", text(a, R.id.time));
        assertEquals("25", text(a, R.id.count));
        click(a, R.id.back);
        await(() -> text(a, R.id.time).equals("00:08"));

        // stopped from the pause (the clock holds while the stop waits for the click guard)
        click(a, R.id.pause);
        tap(a, R.id.save);
        assertEquals("00:00", text(a, R.id.time));
        await(() -> serverRecords(account).length() == 1);
        JSONObject rec = serverRecords(account).getJSONObject(0);
        assertEquals("2", rec.getString("deviceType"));
        assertEquals("0.11", rec.getString("sumMileage"));
        assertEquals("1.6", rec.getString("sumCalorie"));
        assertEquals("25", rec.getString("sumCircle"));
        assertEquals(8, rec.getInt("sumDuration"));
        assertEquals("49.5", rec.getString("avgSpeed"));
        assertEquals("187", rec.getString("avgCadence"));
    }

    @Test
    public void bleBikeFramesAreCheckedBeforeTheyAreShown() throws Exception {
        bike("YEJ-Bike01");
        BleDevices.Device bike = BleDevices.get(BIKE);
        BicycleForBleActivity a = open(BicycleForBleActivity.class);
        idle(1000);
        tap(a, R.id.save);

        // marked frames (byte 17 = 200) carry a check of the bike's address octets
        bike.notify(bikeFrame(100, 1000, 0, 200, bikeCheck(100, 1000)));
        idle(10);
        assertEquals("25.8", text(a, R.id.speed));
        assertEquals("1000", text(a, R.id.count));
        assertEquals("4.30", text(a, R.id.distance));
        assertEquals("64.5", text(a, R.id.kcal));
        bike.notify(bikeFrame(100, 1100, 0, 200, bikeCheck(100, 1100) + 1));
        idle(10);
        assertEquals("1000", text(a, R.id.count));
        // unmarked frames with byte 12 in 2..29 are interrupted readings
        bike.notify(bikeFrame(100, 1200, 2, 0, 0));
        bike.notify(bikeFrame(100, 1200, 29, 0, 0));
        idle(10);
        assertEquals("1000", text(a, R.id.count));
        bike.notify(bikeFrame(100, 1300, 30, 0, 0));
        idle(10);
        assertEquals("1300", text(a, R.id.count));
        // a count read as one 4-byte number; speed capped at 60 km/h
        bike.notify(bikeFrame(300, 0x01020304L, 0, 0, 0));
        idle(10);
        assertEquals("60.0", text(a, R.id.speed));
        assertEquals(String.valueOf(0x01020304L), text(a, R.id.count));
        // shorter frames are dropped
        bike.notify("15 55 03 55");
        idle(10);
        assertEquals(String.valueOf(0x01020304L), text(a, R.id.count));
    }

    /** The stop path judges the ride by the shown clock and distance. */
    @Test
    public void bleBikeUploadThresholds() throws Exception {
        String account = signIn();
        BleDevices.Device bike = bike("YEJ-Bike01");
        BicycleForBleActivity a = open(BicycleForBleActivity.class);
        idle(1000);
        TextView clock = a.findViewById(R.id.time);

        // too short: some distance under 0.1 km in under 5 s -> the message, no record
        tap(a, R.id.save);
        bike.notify(bikeFrame(60, 10, 0, 0, 0));
        stopAt(a, "00:03", R.id.save);
        assertEquals(a.getString(R.string.got_it), ShadowToast.getTextOfLatestToast());

        // above 50 km/h on average (0.43 km in 6 s) -> the message, no record
        tap(a, R.id.save);
        bike.notify(bikeFrame(60, 100, 0, 0, 0));
        stopAt(a, "00:06", R.id.save);
        assertEquals(a.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());

        // 0.1 km is not above 0.1, 5 s is not above 5: nothing, silently
        ShadowToast.reset();
        tap(a, R.id.save);
        bike.notify(bikeFrame(60, 23, 0, 0, 0));
        stopAt(a, "01:00", R.id.save);
        tap(a, R.id.save);
        bike.notify(bikeFrame(60, 100, 0, 0, 0));
        stopAt(a, "00:05", R.id.save);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverRecords(account).length());

        // exactly 50 km/h (0.25 km in 18 s) is kept
        tap(a, R.id.save);
        bike.notify(bikeFrame(60, 58, 0, 0, 0));
        stopAt(a, "00:18", R.id.save);
        await(() -> serverRecords(account).length() == 1);
        assertEquals("0.25", serverRecords(account).getJSONObject(0).getString("sumMileage"));
        assertEquals("50.0", serverRecords(account).getJSONObject(0).getString("avgSpeed"));
    }

    // ---- SMART bike (advertisements) ----

    @Test
    public void smartBikeRideReadsTheAdvertisementsAndUploadsOneRecord() throws Exception {
        String account = signIn();
        BleDevices.Device bike = bike("SMART-B1");
        BleDevices.Device strap = strap();
        bike.scanRecord(advert(0x10, 30, 0, 0, true));
        BicycleForLastBleActivity a = open(BicycleForLastBleActivity.class);
        idle(1000);
        assertEquals(a.getString(R.string.connecting), text(a, R.id.connection_state));
        assertTrue(strap.isNotifying());

        tap(a, R.id.reset_page);
        // 30 a minute: 7.74 km/h
        await(() -> text(a, R.id.txt_speed).equals("7.7"));
        strap.heartRate(80);
        bike.scanRecord(advert(0x10, 30, 5, 0, true));
        await(() -> text(a, R.id.txt_rprm).equals("5"));
        assertEquals("30", text(a, R.id.txt_cfu_b));
        assertEquals("0.02", text(a, R.id.txt_cfas));
        assertEquals("80", text(a, R.id.txt_bmp));

        // a pause keeps the counters and the clock
        click(a, R.id.start_pause_page);
        bike.scanRecord(advert(0x10, 30, 9, 0, true));
        String clock = text(a, R.id.time);
        pass(1500);
        assertEquals(clock, text(a, R.id.time));
        assertEquals("5", text(a, R.id.txt_rprm));
        click(a, R.id.reset_data_page);

        // 26 revolutions (past the first 3 counted seconds, which set a baseline): 0.1118 km, 1.7 kcal
        await(() -> text(a, R.id.time).compareTo("00:04") >= 0);
        bike.scanRecord(advert(0x10, 30, 26, 0, true));
        await(() -> text(a, R.id.txt_rprm).equals("26") && text(a, R.id.time).equals("00:08"));
        assertEquals("1.7", text(a, R.id.txt_cfty));
        click(a, R.id.start_pause_page);
        tap(a, R.id.reset_page);
        await(() -> serverRecords(account).length() == 1);
        JSONObject rec = serverRecords(account).getJSONObject(0);
        assertEquals("2", rec.getString("deviceType"));
        assertEquals("0.11", rec.getString("sumMileage"));
        assertEquals("26", rec.getString("sumCircle"));
        assertEquals(8, rec.getInt("sumDuration"));
        assertEquals("195", rec.getString("avgCadence"));
        assertEquals("0", text(a, R.id.txt_rprm));
    }

    @Test
    public void smartBikeAdvertisementsAreCheckedAndTheEndStateEndsTheRide() throws Exception {
        BleDevices.Device bike = bike("SMART-B1");
        bike.scanRecord(advert(0x10, 60, 3, 0, false));
        BicycleForLastBleActivity a = open(BicycleForLastBleActivity.class);
        idle(1000);
        tap(a, R.id.reset_page);
        // a wrong check byte is ignored
        pass(1500);
        assertEquals("0", text(a, R.id.txt_cfu_b));
        // the right one: 60 a minute (15.5 km/h); the counter in bytes 15-16 (0x0102 = 258), and
        // more than 10 revolutions in the first 2 counted seconds show as zeros
        bike.scanRecord(advert(0x22, 60, 0x0102, 0, true));
        await(() -> text(a, R.id.txt_speed).equals("15.5"));
        assertEquals("0", text(a, R.id.txt_rprm));
        assertEquals("0", text(a, R.id.txt_cfu_b));
        // more than 12 in the first 3 counted seconds becomes the baseline later counts start from
        pass(1100);
        bike.scanRecord(advert(0x22, 60, 0x0107, 0, true));
        await(() -> text(a, R.id.txt_rprm).equals("5"));
        assertEquals("60", text(a, R.id.txt_cfu_b));
        // byte 17 at 79 or above: the bike stops, the ride ends
        bike.scanRecord(advert(0x22, 60, 11, 79, true));
        await(() -> !UserSession.getInstance().isStarted());
        assertEquals(a.getString(R.string.disconnected), text(a, R.id.connection_state));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reset_page).getVisibility());
    }

    // ---- TM bike ----

    @Test
    public void tmBikeShowsItsFramesAndSendsTheResistanceTheRiderSets() throws Exception {
        BleDevices.Device bike = bike("YEJ-TM01");
        BicycleTMBleActivity a = open(BicycleTMBleActivity.class);
        idle(1000);
        assertEquals(a.getString(R.string.connected), text(a, R.id.status_text));
        tap(a, R.id.start_button);
        assertTrue(bike.written().contains("A5 55 AA 5A"));

        // no strap: the frame's own heart byte is shown; resistance capped at 100
        bike.notify(tmFrame(100, 0x0120, 1000, 75));
        idle(10);
        assertEquals("100", text(a, R.id.rpm));
        assertEquals("25.8", text(a, R.id.speed));
        assertEquals("100", text(a, R.id.resistance));
        assertEquals("1000", text(a, R.id.total_count));
        assertEquals("4.30", text(a, R.id.distance));
        assertEquals("64.5", text(a, R.id.kcal));
        assertEquals("75", text(a, R.id.heart_rate));
        bike.notify(tmFrame(20, 30, 1000, 75));
        idle(10);
        assertEquals("30", text(a, R.id.resistance));
        assertEquals("5.2", text(a, R.id.speed));

        // a tap steps once and sends the level: "A5 50 1F 5A" is level 31
        pressAndRelease(a.findViewById(R.id.iv_add), 50);
        assertEquals("31", text(a, R.id.resistance));
        assertEquals("A5 50 1F 5A", last(bike.written()));
        pressAndRelease(a.findViewById(R.id.iv_reduce), 50);
        assertEquals("30", text(a, R.id.resistance));
        assertEquals("A5 50 1E 5A", last(bike.written()));
        // holding steps every 100 ms, then sends the level reached once
        int sent = bike.written().size();
        pressAndRelease(a.findViewById(R.id.iv_add), 550);
        int level = Integer.parseInt(text(a, R.id.resistance));
        assertTrue(level > 32);
        assertEquals(String.format("A5 50 %02X 5A", level), last(bike.written()));
        assertEquals(sent + 1, bike.written().size());
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void tmBikePauseStopsTheClockAndATooShortRideIsNotKept() throws Exception {
        String account = signIn();
        BleDevices.Device bike = bike("YEJ-TM01");
        BicycleTMBleActivity a = open(BicycleTMBleActivity.class);
        idle(1000);
        tap(a, R.id.start_button);
        bike.notify(tmFrame(60, 10, 5, 0));
        await(() -> text(a, R.id.time).equals("00:01"));
        click(a, R.id.pause_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.control_panel).getVisibility());
        bike.notify(tmFrame(60, 10, 9, 0));
        pass(1500);
        assertEquals("00:01", text(a, R.id.time));
        assertEquals("5", text(a, R.id.total_count));
        click(a, R.id.resume_button);
        await(() -> text(a, R.id.time).equals("00:02"));

        tap(a, R.id.stop_button);
        assertEquals(a.getString(R.string.insufficient_exercise_time_and_volume), ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", text(a, R.id.time));
        pass(300);
        assertEquals(0, serverRecords(account).length());
    }

    // ---- earphone-line sensor ----

    private BicycleForLineActivity lineScreen() {
        setMember(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EarphoneSensor.pulses(0);
        BicycleForLineActivity a = open(BicycleForLineActivity.class);
        EarphoneSensor.plug(true);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void lineSensorCountsPulsesIntoSpeedAndDistanceAndUploadsTheRide() throws Exception {
        String account = signIn();
        UserSession.getInstance().setCountUploaded(false);
        BicycleForLineActivity a = lineScreen();
        idle(100);
        click(a, R.id.iv_pause);
        assertEquals(View.VISIBLE, a.findViewById(R.id.start_button).getVisibility());

        // 2.5 pulses a second: 4.3 m each, 15480 / 400 ms = 38.7 km/h
        EarphoneSensor.pulses(2.5);
        await(() -> Integer.parseInt(text(a, R.id.calories_number_view)) >= 24 && text(a, R.id.time).compareTo("00:10") >= 0);
        double speed = Double.parseDouble(text(a, R.id.speed_text_view));
        assertEquals(38.7, speed, 4);
        int count = Integer.parseInt(text(a, R.id.calories_number_view));
        assertEquals(String.format("%.2f", count * 4.3 / 1000), text(a, R.id.distance_number_view));
        assertEquals(String.format("%.1f", count * 4.3 / 1000 * 15), text(a, R.id.calories_text_view));
        EarphoneSensor.pulses(0);

        // pulling the earphone out ends the ride: a line record (type 1) and the phone's details once
        EarphoneSensor.plug(false);
        idle(10);
        assertEquals("00:00", text(a, R.id.time));
        await(() -> serverRecords(account).length() == 1);
        JSONObject rec = serverRecords(account).getJSONObject(0);
        assertEquals("1", rec.getString("deviceType"));
        assertTrue(Double.parseDouble(rec.getString("sumMileage")) >= 0.1);
        assertTrue(rec.getInt("sumDuration") >= 9);
        await(() -> UserSession.getInstance().isCountUploaded());
    }

    @Test
    public void lineRideMirrorsItsNumbersOnTheFloatingDisplay() throws Exception {
        UserSession.getInstance().setOverlayEnabled(true);
        BleDevices.Device strap = strap();
        BicycleForLineActivity a = lineScreen();
        idle(1000);
        assertTrue(strap.isNotifying());
        click(a, R.id.iv_pause);
        TextView window = a.findViewById(R.id.display_window);
        assertEquals("速度：0.0\n心率：0\n踏频：0\n里程：0.0\n时间：00:00", window.getText().toString());

        strap.heartRate(88);
        EarphoneSensor.pulses(4);
        await(() -> !text(a, R.id.calories_number_view).equals("0") && !text(a, R.id.distance_text_view).equals("0"));
        String[] lines = window.getText().toString().split("\n");
        assertEquals("心率：88", lines[1]);
        assertEquals("踏频：" + text(a, R.id.distance_text_view), lines[2]);
        assertTrue(lines[0].startsWith("速度："));
        EarphoneSensor.pulses(0);

        // the ride ends: the window goes
        pass(1000);
        click(a, R.id.start_button);
        tap(a, R.id.settings_icon);
        assertNull(a.findViewById(R.id.display_window));
        assertFalse(UserSession.getInstance().isStarted());
    }

    @Test
    public void lineUploadThresholds() throws Exception {
        String account = signIn();
        BicycleForLineActivity a = lineScreen();
        idle(100);
        TextView clock = a.findViewById(R.id.time);
        // the service's reports (speed, revolutions, rate) as its sampling thread gives them
        // 0.1 km in 9 s: 40 km/h, kept
        click(a, R.id.iv_pause);
        lineStopAt(a, 24, "00:09");
        await(() -> serverRecords(account).length() == 1);
        assertEquals("0.10", serverRecords(account).getJSONObject(0).getString("sumMileage"));
        assertEquals("160", serverRecords(account).getJSONObject(0).getString("avgCadence"));
        // above 40 km/h: the message, no record
        click(a, R.id.iv_pause);
        lineStopAt(a, 24, "00:08");
        assertEquals(a.getString(R.string.speed_error_data), ShadowToast.getTextOfLatestToast());
        // too short
        click(a, R.id.iv_pause);
        lineStopAt(a, 10, "00:04");
        assertEquals(a.getString(R.string.distance_short), ShadowToast.getTextOfLatestToast());
        pass(300);
        assertEquals(1, serverRecords(account).length());
    }

    private static void lineStopAt(BicycleForLineActivity a, int revolutions, String clock) throws Exception {
        pass(1000);
        a.getSportData(20.0, revolutions, 120);
        ((TextView) a.findViewById(R.id.time)).setText(clock);
        click(a, R.id.settings_icon);
    }
}
