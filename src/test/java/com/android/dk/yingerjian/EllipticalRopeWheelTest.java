/*
 * Drives four workout screens (two elliptical kinds, a jump rope and a wheel) under Robolectric
 * with simulated BLE devices from BleDevices. Each screen is fed advertisement records or
 * notification frames, and the test checks its readouts and the record fetched through onlyRecord.
 * The GATT-style screens get frames through send, which notifies and then idles. The advertisement
 * screen has its java.util.Timer cancelled by stopClock, so seconds can run the tick task by hand
 * and elapsed time is exact. Every button goes through click, which rewinds ClickGuard's static
 * timestamp so back-to-back taps are not swallowed.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.dk.yingerjian.activity.EllipticalForBleActivity;
import com.android.dk.yingerjian.activity.EllipticalForLastBleActivity;
import com.android.dk.yingerjian.activity.MallActivity;
import com.android.dk.yingerjian.activity.RopeActivity;
import com.android.dk.yingerjian.activity.WheelActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ClickGuard;
import host.BleDevices;
import user.UserSession;

import static com.android.dk.yingerjian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EllipticalRopeWheelTest {
    @BeforeClass
    public static void server() {
        // Runs once for the whole class, before any test, instead of once per test.
        host.StartSupport.serverUp();
    }

    // ---- jobs ----

    @Test
    public void smartEllipticalWorkoutFromAdvertisementsIsUploaded() throws Exception {
        String account = signIn();
        BleDevices.Device machine = BleDevices.machine("SMART-E1", "AA:BB:CC:00:07:01", -60);
        BleDevices.Device strap = BleDevices.strap("Polar H7", "AA:BB:CC:00:07:02", -50);
        UserSession.getInstance().setEllipticalDeviceId(machine.address);
        UserSession.getInstance().setHeartDeviceId(strap.address);
        // setup() takes the activity through create, start and resume; the idle(1000) that follows
        // lets the scan and connection finish before the status is read.
        EllipticalForLastBleActivity screen = Robolectric.buildActivity(EllipticalForLastBleActivity.class).setup().get();
        // The clock is stopped before any idling, so the real Timer never adds seconds on its own
        // and every elapsed second below comes from seconds().
        TimerTask tick = stopClock(screen);
        idle(1000);
        assertEquals("已连接", text(screen, R.id.tv_machine_status));
        assertTrue(strap.heartRate(72));
        idle(50);
        assertEquals("72", text(screen, R.id.tv_bpm));

        click(screen.findViewById(R.id.btn_stop));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause_btn).getVisibility());
        // smart(0x32, 10, 0) yields bytes 11-17 "10 32 35 00 00 0A 00". The check byte is (0x10 +
        // 0x32) % 7 + 0x32 + 0 = 3 + 50 = 53 = 0x35, and the count 10 is stored in bytes 15-16.
        machine.scanRecord(smart(0x32, 10, 0));
        seconds(screen, tick, 3);
        // Speed byte 0x32 = 50 shows 17.4 km/h, about 0.348 km/h per unit, the same ratio that
        // turns 0xD0 into 72.4 further down.
        assertEquals("17.4", text(screen, R.id.sd_num));
        assertEquals("50", text(screen, R.id.dkl_num));
        assertEquals("10", text(screen, R.id.rq_num));
        assertEquals("0.06", text(screen, R.id.cal_num));
        assertEquals("0.9", text(screen, R.id.kcal_num));
        assertEquals("00:02", text(screen, R.id.time));

        click(screen.findViewById(R.id.pause_btn));
        // While paused, the new count of 30 arrives but the readout keeps 10 and the clock stays
        // at 00:02. Both catch up only after btn_mode resumes the workout.
        machine.scanRecord(smart(0x32, 30, 0));
        seconds(screen, tick, 2);
        assertEquals("0.0", text(screen, R.id.sd_num));
        assertEquals("10", text(screen, R.id.rq_num));
        assertEquals("00:02", text(screen, R.id.time));
        click(screen.findViewById(R.id.btn_mode));
        seconds(screen, tick, 12);
        assertEquals("30", text(screen, R.id.rq_num));
        assertEquals("00:14", text(screen, R.id.time));

        click(screen.findViewById(R.id.btn_stop));
        JSONObject rec = onlyRecord(account);
        assertEquals("0.17", rec.getString("sumMileage"));
        assertEquals("2.6", rec.getString("sumCalorie"));
        assertEquals("30", rec.getString("sumCircle"));
        assertEquals(14, rec.getInt("sumDuration"));
        // 0.17 km over 14 s is 0.17 × 3600 / 14 = 43.7 km/h. 30 counts over 14/60 min is 128.57,
        // stored as 128, so here the cadence fraction is dropped rather than rounded.
        assertEquals("43.7", rec.getString("avgSpeed"));
        assertEquals("128", rec.getString("avgCadence"));
        assertEquals("7", rec.getString("deviceType"));
        // Stopping also resets the on-screen clock.
        assertEquals("00:00", text(screen, R.id.time));
    }

    @Test
    public void gattEllipticalWorkoutFromFramesIsUploaded() throws Exception {
        String account = signIn();
        BleDevices.Device machine = BleDevices.machine("YEJ-E2", "AA:BB:CC:00:07:11", -60);
        BleDevices.Device strap = BleDevices.strap("Polar H7", "AA:BB:CC:00:07:12", -50);
        UserSession.getInstance().setEllipticalDeviceId(machine.address);
        UserSession.getInstance().setHeartDeviceId(strap.address);
        EllipticalForBleActivity screen = Robolectric.buildActivity(EllipticalForBleActivity.class).setup().get();
        idle(1000);
        assertTrue(machine.isNotifying());
        assertEquals("已连接", text(screen, R.id.tv_machine_status));
        assertTrue(strap.heartRate(88));
        idle(50);
        assertEquals("88", text(screen, R.id.tv_bpm));

        click(screen.findViewById(R.id.btn_stop));
        idle(100);
        // Starting the workout writes exactly one command to the machine, so the list prints with
        // a single entry.
        assertEquals("[15 55 03 55]", machine.written().toString());
        // rpm bytes 0x0032 = 50 and count 0x00000028 = 40. Byte 17 is 00, not C8, so no check byte
        // applies.
        send(machine, gatt("00 32", "00 00 00 28", "00", "00", "00"));
        // Twenty seconds of looper time drive the screen's own clock to 00:20, because this screen
        // has no timer stopped by the test.
        idle(20_000);
        assertEquals("17.4", text(screen, R.id.sd_num));
        assertEquals("50", text(screen, R.id.dkl_num));
        assertEquals("40", text(screen, R.id.rq_num));
        assertEquals("0.23", text(screen, R.id.cal_num));
        assertEquals("3.5", text(screen, R.id.kcal_num));
        assertEquals("00:20", text(screen, R.id.time));

        click(screen.findViewById(R.id.pause_btn));
        send(machine, gatt("00 32", "00 00 00 64", "00", "00", "00"));
        idle(10_000);
        assertEquals("0.0", text(screen, R.id.sd_num));
        assertEquals("40", text(screen, R.id.rq_num));
        assertEquals("00:20", text(screen, R.id.time));
        click(screen.findViewById(R.id.btn_mode));
        send(machine, gatt("00 32", "00 00 00 64", "00", "00", "00"));
        idle(30_000);
        assertEquals("100", text(screen, R.id.rq_num));
        assertEquals("00:50", text(screen, R.id.time));

        click(screen.findViewById(R.id.btn_stop));
        JSONObject rec = onlyRecord(account);
        assertEquals("0.58", rec.getString("sumMileage"));
        assertEquals("8.7", rec.getString("sumCalorie"));
        assertEquals("100", rec.getString("sumCircle"));
        assertEquals(50, rec.getInt("sumDuration"));
        // 0.58 km over 50 s is 41.76 km/h, shown as 41.8. 100 counts over 50/60 min gives 120.
        assertEquals("41.8", rec.getString("avgSpeed"));
        assertEquals("120", rec.getString("avgCadence"));
        assertEquals("7", rec.getString("deviceType"));
    }

    @Test
    public void ropeSessionFromFramesIsUploaded() throws Exception {
        String account = signIn();
        BleDevices.Device rope = BleDevices.machine("ROPE-1", "AA:BB:CC:00:04:01", -60);
        UserSession.getInstance().setRopeDeviceId(rope.address);
        RopeActivity screen = Robolectric.buildActivity(RopeActivity.class).setup().get();
        idle(1000);
        assertTrue(rope.isNotifying());
        assertEquals("已连接", text(screen, R.id.statusText));

        click(screen.findViewById(R.id.startButton));
        idle(100);
        assertEquals("结束", text(screen, R.id.startButton));
        // written() holds every command sent to the rope, so contains only checks that the start
        // command is among them.
        assertTrue(rope.written().contains("AA 05 01 01 01 55"));
        // Distance is bytes 5-6, 0x00C8 = 200 m, shown as 0.20km. Bytes 7-8 are minutes and
        // seconds (01:00). kcal is bytes 9-10 (0x000A) plus byte 11 in tenths, giving 10.0. Byte
        // 12, 0x64, is 100 spm and byte 13 is 8. Check: (0 + 10 + 0) % 7 + 0 + (0 + 136) % 29 = 3
        // + 20 = 0x17.
        send(rope, "AA 00 00 00 00 00 C8 01 00 00 0A 00 64 08 00 03 03 00 17 55");
        assertEquals("0.20km", text(screen, R.id.distanceText));
        assertEquals("01:00", text(screen, R.id.time));
        assertEquals("10.0kcal", text(screen, R.id.caloriesText));
        assertEquals("100spm", text(screen, R.id.cadenceText));
        assertEquals("8", text(screen, R.id.speedText));
        // 0x0258 = 600 m, time 02:00, and kcal 0x19 + 5/10 = 25.5. Check: (25 + 5) % 7 + 0 + (2 +
        // 136) % 29 = 2 + 22 = 0x18.
        send(rope, "AA 00 00 00 00 02 58 02 00 00 19 05 78 0A 00 03 03 00 18 55");
        assertEquals("0.60km", text(screen, R.id.distanceText));
        assertEquals("02:00", text(screen, R.id.time));

        click(screen.findViewById(R.id.startButton));
        JSONObject rec = onlyRecord(account);
        assertEquals("0.60", rec.getString("sumMileage"));
        assertEquals("25.5", rec.getString("sumCalorie"));
        assertEquals("600", rec.getString("sumCircle"));
        assertEquals(120, rec.getInt("sumDuration"));
        // 0.60 km in 120 s is 18.0 km/h, and 600 counts in 2 min is 300 per minute.
        assertEquals("18.0", rec.getString("avgSpeed"));
        assertEquals("300", rec.getString("avgCadence"));
        assertEquals("4", rec.getString("deviceType"));
        assertEquals("开始", text(screen, R.id.startButton));
        assertEquals("00:00", text(screen, R.id.time));
    }

    @Test
    public void ropeReadoutWithoutAStrapOpensTheMall() {
        // No rope id is stored and nothing idles, so the status shows the disconnected text.
        RopeActivity screen = Robolectric.buildActivity(RopeActivity.class).setup().get();
        assertEquals("设备已断开", text(screen, R.id.statusText));
        UserSession.getInstance().setHeartDeviceId("AA:BB:CC:00:04:02");
        screen.findViewById(R.id.avgSpeedText).performClick();
        // While a heart strap id is stored, tapping the readout starts nothing. Once the id is
        // cleared, the same tap opens the mall and finishes the rope screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        UserSession.getInstance().setHeartDeviceId("");
        screen.findViewById(R.id.avgSpeedText).performClick();
        assertEquals(MallActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wheelRideFromFramesIsUploaded() throws Exception {
        String account = signIn();
        BleDevices.Device wheel = BleDevices.machine("jfl-1", "AA:BB:CC:00:05:01", -60);
        UserSession.getInstance().setWheelDeviceId(wheel.address);
        WheelActivity screen = Robolectric.buildActivity(WheelActivity.class).setup().get();
        idle(1000);
        assertTrue(wheel.isNotifying());
        assertEquals("已连接", text(screen, R.id.status_txt));

        click(screen.findViewById(R.id.action_btn));
        idle(100);
        assertEquals("结束", text(screen, R.id.action_btn));
        assertTrue(wheel.written().contains("15 55 03 55"));
        // Revolutions are bytes 4-5, 0x0028 = 40, and 40 × 4.3 m = 172 m shows as 0.17km. Byte 6,
        // 0x37, is 55 spm, bytes 7-8 give 00:40, and kcal is 5 + 0/10. Check: (0 + 5 + 0) % 7 + 0
        // + (40 + 156) % 37 = 5 + 11 = 0x10.
        send(wheel, "AA 00 00 00 00 28 37 00 28 00 05 00 00 00 00 12 02 00 10 55");
        assertEquals("40", text(screen, R.id.tv_speed));
        assertEquals("0.17km", text(screen, R.id.tv_distance));
        assertEquals("00:40", text(screen, R.id.time));
        assertEquals("5.0kcal", text(screen, R.id.tv_kcal));
        assertEquals("55spm", text(screen, R.id.tv_spm));
        // 100 revolutions are 430 m, time is 01:30 and kcal is 12 + 5/10 = 12.5. Check: (0 + 12 +
        // 5) % 7 + 0 + 256 % 37 = 3 + 34 = 0x25.
        send(wheel, "AA 00 00 00 00 64 3C 01 1E 00 0C 05 00 00 00 12 02 00 25 55");
        assertEquals("0.43km", text(screen, R.id.tv_distance));
        assertEquals("01:30", text(screen, R.id.time));

        click(screen.findViewById(R.id.action_btn));
        JSONObject rec = onlyRecord(account);
        assertEquals("0.43", rec.getString("sumMileage"));
        assertEquals("12.5", rec.getString("sumCalorie"));
        assertEquals("100", rec.getString("sumCircle"));
        assertEquals(90, rec.getInt("sumDuration"));
        // 0.43 km over 90 s is 17.2 km/h. 100 revolutions over 1.5 min is 66.7, stored as 66.
        assertEquals("17.2", rec.getString("avgSpeed"));
        assertEquals("66", rec.getString("avgCadence"));
        assertEquals("4", rec.getString("deviceType"));
    }

    // ---- frame layouts ----

    @Test
    public void smartEllipticalAdvertisementRules() throws Exception {
        BleDevices.Device machine = BleDevices.machine("SMART-E3", "AA:BB:CC:00:07:21", -60);
        UserSession.getInstance().setEllipticalDeviceId(machine.address);
        EllipticalForLastBleActivity screen = Robolectric.buildActivity(EllipticalForLastBleActivity.class).setup().get();
        TimerTask tick = stopClock(screen);
        idle(1000);
        click(screen.findViewById(R.id.btn_stop));
        // checksum ((b11 + b12) % 7 + b12 + b15) % 256 == b13: 0x10, 0x32, 0x01 give (66 % 7) + 50 + 1 = 0x36;
        // a first count above 10 (0x0100) is hidden while it becomes the baseline
        machine.scanRecord(record("10 32 36 00 01 00 00"));
        seconds(screen, tick, 1);
        assertEquals("17.4", text(screen, R.id.sd_num));
        assertEquals("0", text(screen, R.id.rq_num));
        // Count bytes 01 03 = 259, less the 0x0100 baseline, show 3.
        machine.scanRecord(record("10 32 36 00 01 03 00"));
        seconds(screen, tick, 1);
        assertEquals("3", text(screen, R.id.rq_num));
        // a wrong check byte, or a record shorter than 18 bytes, is ignored
        machine.scanRecord(record("10 32 37 00 01 09 00"));
        seconds(screen, tick, 1);
        assertEquals("3", text(screen, R.id.rq_num));
        machine.scanRecord(new byte[]{0x02, 0x01, 0x06});
        seconds(screen, tick, 1);
        assertEquals("3", text(screen, R.id.rq_num));
        // speed byte 0xD0 (208) gives 72.4, held at 60
        machine.scanRecord(record("10 D0 D1 00 01 05 00"));
        seconds(screen, tick, 1);
        assertEquals("60.0", text(screen, R.id.sd_num));
        // a status byte of 0x4F or more ends the workout
        machine.scanRecord(record("10 32 36 00 01 05 4F"));
        seconds(screen, tick, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_stop).getVisibility());
        assertEquals("00:00", text(screen, R.id.time));
        assertEquals("准备就绪", text(screen, R.id.tv_machine_status));
        // After the workout ends, further ticks leave the clock at zero.
        seconds(screen, tick, 3);
        assertEquals("00:00", text(screen, R.id.time));
    }

    @Test
    public void gattEllipticalFrameRules() throws Exception {
        BleDevices.Device machine = BleDevices.machine("YEJ-E4", "AA:BB:CC:DD:3A:01", -60);
        UserSession.getInstance().setEllipticalDeviceId(machine.address);
        EllipticalForBleActivity screen = Robolectric.buildActivity(EllipticalForBleActivity.class).setup().get();
        idle(1000);
        click(screen.findViewById(R.id.btn_stop));
        // byte 17 = C8: byte 18 = (b3 + 0x3A) % 7 + (b9 + 0x01) % 2 + (b8 + 106) % 19 = 4 + 0 + 11 = 0x0F
        send(machine, gatt("00 10", "00 00 00 05", "00", "C8", "0F"));
        assertEquals("5.6", text(screen, R.id.sd_num));
        assertEquals("5", text(screen, R.id.rq_num));
        // Count 6 turns (b9 + 1) % 2 into 1, so the expected check becomes 0x10. The unchanged
        // 0x0F rejects the frame and the count stays 5.
        send(machine, gatt("00 10", "00 00 00 06", "00", "C8", "0F"));
        assertEquals("5", text(screen, R.id.rq_num));
        // without C8, byte 12 from 2 to 29 marks an interrupted frame
        send(machine, gatt("00 10", "00 00 00 09", "05", "00", "00"));
        assertEquals("5", text(screen, R.id.rq_num));
        send(machine, gatt("00 10", "00 00 00 09", "01", "00", "00"));
        assertEquals("9", text(screen, R.id.rq_num));
        // fewer than 20 bytes are dropped; 200 rpm gives 69.6 km/h, held at 60
        send(machine, "00 00 00 C8 00 00 00 00 00 0B");
        assertEquals("9", text(screen, R.id.rq_num));
        // Count bytes 00 00 01 00 read as 256 in one value, so the counter spans all four bytes.
        send(machine, gatt("00 C8", "00 00 01 00", "00", "00", "00"));
        assertEquals("60.0", text(screen, R.id.sd_num));
        assertEquals("256", text(screen, R.id.rq_num));
        assertEquals("1.48", text(screen, R.id.cal_num));
        assertEquals("22.3", text(screen, R.id.kcal_num));
    }

    @Test
    public void ropeFrameRules() throws Exception {
        BleDevices.Device rope = BleDevices.machine("ROPE-2", "AA:BB:CC:00:04:11", -60);
        UserSession.getInstance().setRopeDeviceId(rope.address);
        RopeActivity screen = Robolectric.buildActivity(RopeActivity.class).setup().get();
        idle(1000);
        click(screen.findViewById(R.id.startButton));
        // AA, bytes 15-16 = 03 03, byte 18 = (b3 + b10 + b11) % 7 + (b9 + b17) % 2 + (b5 + 136) % 29
        // = (2 + 3) % 7 + 1 % 2 + 137 % 29 = 5 + 1 + 21 = 0x1B; kcal = 0x0102 + 3 / 10
        send(rope, "AA 00 00 00 00 01 F4 03 07 01 02 03 5A 0C 00 03 03 00 1B 55");
        assertEquals("0.50km", text(screen, R.id.distanceText));
        assertEquals("03:07", text(screen, R.id.time));
        assertEquals("258.3kcal", text(screen, R.id.caloriesText));
        assertEquals("90spm", text(screen, R.id.cadenceText));
        assertEquals("12", text(screen, R.id.speedText));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // shorter frames are dropped; a wrong check byte brings the error dialog, whose button closes the screen
        send(rope, "AA 00 00 00 00 02 58 02 00 00 19 05 78 0A 00 03 03 00 18");
        assertEquals("0.50km", text(screen, R.id.distanceText));
        // The same frame as the valid one in the rope workout, but with check byte 0x19 where 0x18
        // is expected.
        send(rope, "AA 00 00 00 00 02 58 02 00 00 19 05 78 0A 00 03 03 00 19 55");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("数据校验失败，请使用正品设备", shadowOf(error).getMessage().toString());
        assertEquals("0.50km", text(screen, R.id.distanceText));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wheelFrameRules() throws Exception {
        BleDevices.Device wheel = BleDevices.machine("jfl-2", "AA:BB:CC:00:05:11", -60);
        UserSession.getInstance().setWheelDeviceId(wheel.address);
        WheelActivity screen = Robolectric.buildActivity(WheelActivity.class).setup().get();
        idle(1000);
        click(screen.findViewById(R.id.action_btn));
        // AA, bytes 15-16 = 12 02, byte 18 = (b3 + b10 + b11) % 7 + (b9 + b17) % 2 + (b5 + 156) % 37
        // = 0 + 0 + 256 % 37 = 0x22; revolutions 0x0164 = 356 give 356 x 4.3 m
        send(wheel, "AA 00 00 00 01 64 50 0A 05 00 00 00 00 00 00 12 02 00 22 55");
        assertEquals("356", text(screen, R.id.tv_speed));
        assertEquals("1.53km", text(screen, R.id.tv_distance));
        assertEquals("80spm", text(screen, R.id.tv_spm));
        assertEquals("10:05", text(screen, R.id.time));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // bytes 15-16 other than 12 02 bring the error dialog
        send(wheel, "AA 00 00 00 01 64 50 0A 05 00 00 00 00 00 00 03 03 00 22 55");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("数据校验失败，请使用正品设备", shadowOf(error).getMessage().toString());
    }

    // ---- helpers ----

    /** One frame from the device, then what the app does with it. */
    private static void send(BleDevices.Device device, String frame) {
        // Fails the test if the device refuses to notify.
        assertTrue(device.notify(frame));
        idle(50);
    }

    /** The frame of the bike layout that the GATT elliptical sends: rpm bytes 2-3, count 6-9, byte 12, 17, 18. */
    private static String gatt(String rpm, String count, String b12, String b17, String b18) {
        // Builds 20 bytes: 0-1 zero, 2-3 rpm, 4-5 zero, 6-9 count, 10-11 zero, 12 b12, 13-16 zero,
        // 17 b17, 18 b18, 19 zero. The rpm and count strings must hold exactly two and four hex
        // bytes, or the offsets shift.
        return "00 00 " + rpm + " 00 00 " + count + " 00 00 " + b12 + " 00 00 00 00 " + b17 + " " + b18 + " 00";
    }

    /** A SMART elliptical advertisement whose bytes 11 to 17 are given. */
    private static byte[] record(String b11to17) {
        // Eighteen bytes, so the record just meets the minimum length; bytes 0-10 stay zero.
        byte[] r = new byte[18];
        String[] b = b11to17.split(" ");
        for (int i = 0; i < b.length; i++) {
            // Each token is parsed as hex and narrowed to a byte, so values 0x80-0xFF become
            // negative Java bytes.
            r[11 + i] = (byte) Integer.parseInt(b[i], 16);
        }
        return r;
    }

    /** An advertisement with a right check byte: speed byte, count, status. */
    private static byte[] smart(int speed, int count, int status) {
        int b11 = 0x10;
        // The high byte of the count goes into byte 15 and into the check sum. Counts above 0xFFFF
        // would not fit, since only count & 0xff and count >> 8 are written.
        int b15 = count >> 8;
        return record(String.format("%02X %02X %02X 00 %02X %02X %02X", b11, speed,
                ((b11 + speed) % 7 + speed + b15) % 256, b15, count & 0xff, status));
    }

    /** The SMART screen counts time on a java.util.Timer; the test stops it and plays the seconds itself. */
    private static TimerTask stopClock(EllipticalForLastBleActivity screen) throws Exception {
        ((Timer) field(screen, "tickTimer")).cancel();
        // Only reflection reaches the task; running it directly stands in for one timer period.
        return (TimerTask) field(screen, "elapsedTask");
    }

    /** Each second: the screen's tick, then the advertisements of the next 600 ms. */
    private static void seconds(Activity screen, TimerTask tick, int n) {
        for (int i = 0; i < n; i++) {
            // The tick runs before the idle, so advertisements sent before this call are handled
            // with the new second already counted.
            tick.run();
            idle(600);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared on the activity class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A guarded button, tapped a second after the last guarded tap. */
    private static void click(View v) throws Exception {
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // setLong(null, ...) works only because lastClickTime is static. Moving it a second into
        // the past makes every call look like the first tap after a pause.
        last.setLong(null, System.currentTimeMillis() - 1000);
        v.performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

}
