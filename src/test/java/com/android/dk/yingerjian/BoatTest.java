/*
 * Drives the rowing dashboards under Robolectric. Each test signs in, binds a rower and often a
 * heart strap to the UserSession, opens the screen and lets it connect. It then pushes notify
 * frames and checks three things: the text views, the commands written to the rower, and the
 * single record uploaded on stop. The frame helpers place values at fixed byte offsets and render
 * them as spaced hex. freezeClock must run before tick, because tick calls the screen's TimerTask
 * directly, and aSecondLater precedes any guarded tap that follows another within a second.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.dk.yingerjian.activity.BoatActivity;
import com.android.dk.yingerjian.activity.BoatBoxProActivity;
import com.android.dk.yingerjian.activity.BoatHuaweiActivity;
import com.android.dk.yingerjian.activity.BoatZhanYueActivity;
import com.android.dk.yingerjian.activity.LiveActivity;
import com.android.dk.yingerjian.views.CircleProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ClickGuard;
import host.BleDevices;
import host.StartSupport;
import user.UserSession;

import static com.android.dk.yingerjian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The four rowing-machine dashboards, each fed by the BLE device stand-in (a rower bound as
 * "boat-ble" and a heart strap). The screens count time with a java.util.Timer; the tests stop
 * that timer and run its one-second task themselves (tick), so time on the screen's clock is
 * exact.
 */
@RunWith(RobolectricTestRunner.class)
public class BoatTest {
    /**
     * Shared by rower and strap and incremented before each use, so the first device gets last
     * address byte 01 and no two devices made while this class runs share an address; past 255 the
     * %02X suffix would grow to three digits.
     */
    private static int devices;

    @BeforeClass
    public static void server() {
        // Started once for the whole class, before the first test, rather than once per test.
        StartSupport.serverUp();
    }

    /** Each test is a fresh app start: the process-wide tap guard starts over too. */
    @Before
    public void freshTapClock() throws Exception {
        // lastClickTime is a static field of ClickGuard, so it is set with a null receiver; left
        // alone it would carry the last tap of the previous test into this one and could swallow
        // the first guarded tap.
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Half of Long.MIN_VALUE makes the time since the last tap enormous while keeping a
        // subtraction from the current millisecond clock inside the long range, where
        // Long.MIN_VALUE itself would wrap the difference round to a negative number.
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    // ---- the jobs ----

    @Test
    public void boatBoxShowsTheFramesPausesResumesAndUploadsTheRow() throws Exception {
        // The account is kept so the record uploaded by the stop tap can be found for it.
        String account = signIn();
        BleDevices.Device rower = rower("YEJ-Boat01");
        BleDevices.Device strap = strap();
        BoatActivity screen = open(BoatActivity.class);
        assertTrue(rower.isNotifying());
        assertEquals("已连接", text(screen, R.id.con_tips));

        // The start tap; exactly one command must reach the rower from it, checked once the
        // screen's Timer has been stopped.
        click(screen, R.id.btn_set_end);
        freezeClock(screen);
        assertEquals(Collections.singletonList("15 55 03 55"), rower.written());
        // boatFrame(30, 10, 0) carries stroke count 10 in bytes 8 and 9 and status 0, which the
        // circle view shows as it is.
        rower.notify(boatFrame(30, 10, 0));
        strap.heartRate(72);
        idle(50);
        assertEquals("10", text(screen, R.id.circle));

        // While paused, linear_bottom shows; a frame with count 99 and three ticks change neither
        // the count nor the clock, which still reads 00:00.
        click(screen, R.id.btn_pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_bottom).getVisibility());
        rower.notify(boatFrame(30, 99, 0));
        idle(50);
        tick(screen, 3);
        assertEquals("10", text(screen, R.id.circle));
        assertEquals("00:00", text(screen, R.id.time));
        // Resuming brings the pause button back; only frames and ticks from here on count toward
        // the session.
        click(screen, R.id.btn_continute);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_pause).getVisibility());

        // One frame and twenty ticks after resuming: the clock reads 00:20, and speed, distance
        // and calories follow from count 20 as worked in the line comments.
        rower.notify(boatFrame(20, 20, 0));
        idle(50);
        tick(screen, 20);
        assertEquals("20", text(screen, R.id.circle));        // strokes
        assertEquals("9.0", text(screen, R.id.speed));        // 20 x 60 x 1.88 m / 1000 / 0.25
        assertEquals("0.15", text(screen, R.id.distance));    // 20 x 1.88 m / 1000 / 0.25
        assertEquals("2.3", text(screen, R.id.kcal));         // 15 x km
        assertEquals("20", text(screen, R.id.rpm));
        assertEquals("72", text(screen, R.id.bpm));
        assertEquals("00:20", text(screen, R.id.time));
        assertEquals(22, ((CircleProgressBar) screen.findViewById(R.id.circleProgressBar)).getmProgress());

        // The stop button is guarded like the start button, so a real second must pass after the
        // resume tap or the stop would be ignored.
        aSecondLater();
        click(screen, R.id.btn_stop);
        // Stopping uploads one record for the account; mileage, calories and strokes match the
        // screen, and the duration is the twenty resumed seconds, not the three ticked while
        // paused.
        JSONObject record = onlyRecord(account);
        assertEquals("4", record.getString("deviceType"));
        assertEquals("0.15", record.getString("sumMileage"));
        assertEquals("2.3", record.getString("sumCalorie"));
        assertEquals("20", record.getString("sumCircle"));
        assertEquals(20, record.getInt("sumDuration"));
        assertEquals("27.0", record.getString("avgSpeed"));
        assertEquals("60", record.getString("avgCadence"));
        // After the upload the clock is reset to 00:00 and the start button is offered again.
        assertEquals("00:00", text(screen, R.id.time));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_set_end).getVisibility());
    }

    @Test
    public void boatBoxSessionAfterADropWhilePausedCountsTheFrames() throws Exception {
        signIn();
        BleDevices.Device rower = rower("YEJ-Boat01");
        BoatActivity screen = open(BoatActivity.class);
        // Start, stop the clock, then pause, so the link is lost in the middle of a paused
        // session.
        click(screen, R.id.btn_set_end);
        freezeClock(screen);
        click(screen, R.id.btn_pause);

        // The rower disappears; the screen must report the loss before it is brought back.
        rower.gone();
        idle(50);
        assertEquals("设备已断开", text(screen, R.id.con_tips));
        // The same name and address come back as a new device object, and later frames must be
        // sent through it.
        BleDevices.Device back = BleDevices.machine(rower.name, rower.address, -60);
        aSecondLater();
        click(screen, R.id.btn_set_end);                          // connects again
        // Gives the reconnection time to complete before the next guarded tap.
        idle(1000);
        aSecondLater();
        // After another guarded second this tap starts a session on the new connection, and its
        // Timer is stopped again so no real tick interferes.
        click(screen, R.id.btn_set_end);
        freezeClock(screen);
        // Count 50 on screen shows that frames from the reconnected device reach the new session.
        back.notify(boatFrame(30, 50, 0));
        idle(50);
        assertEquals("50", text(screen, R.id.circle));
    }

    @Test
    public void boatProShowsTheFramesPausesResumesAndUploadsTheRow() throws Exception {
        String account = signIn();
        BleDevices.Device rower = rower("BoatPro-7");
        BleDevices.Device strap = strap();
        BoatBoxProActivity screen = open(BoatBoxProActivity.class);
        // Stopped right after opening, so every tick in this test is one run by hand.
        freezeClock(screen);
        assertTrue(rower.isNotifying());
        assertEquals("已连接", text(screen, R.id.connectionText));

        // Starting a workout writes one command; the frame that follows is checksummed by
        // proFrame, so the screen accepts it and shows its 100 strokes.
        click(screen, R.id.btnModeToWorkout);
        assertEquals(Collections.singletonList("AA 05 01 01 01 55"), rower.written());
        rower.notify(proFrame(100, 70, 3, 10, 0, 10, 0, 50, 3));
        strap.heartRate(88);
        idle(50);
        assertEquals("100", text(screen, R.id.strokeText));

        // btnMode pauses on this screen: the settings panel shows, and a frame with 200 strokes
        // plus three ticks leave both strokes and clock as they were.
        click(screen, R.id.btnMode);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsPanel).getVisibility());
        rower.notify(proFrame(200, 70, 3, 11, 0, 20, 0, 90, 3));
        idle(50);
        tick(screen, 3);
        assertEquals("100", text(screen, R.id.strokeText));
        assertEquals("00:00", text(screen, R.id.time));
        // btnStop resumes the session, bringing btnMode back.
        click(screen, R.id.btnStop);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnMode).getVisibility());

        // A fixed frame whose fields are worked out in the line comments below; twenty ticks
        // follow it.
        rower.notify("AA 01 01 10 48 03 0C 05 00 19 03 00 96 03 00 12 02 00 10 55");
        idle(50);
        tick(screen, 20);
        assertEquals("272", text(screen, R.id.strokeText));   // t2t3
        assertEquals("12.5", text(screen, R.id.speedText));   // t6 + t7/10
        assertEquals("0.15", text(screen, R.id.distanceText)); // t11t12 / 1000
        assertEquals("25.3", text(screen, R.id.calories));    // t8t9 + t10/10
        assertEquals("72", text(screen, R.id.heartrateText)); // t4
        assertEquals("88", text(screen, R.id.speedtext));     // the strap
        assertEquals("00:20", text(screen, R.id.time));
        assertEquals(40, ((CircleProgressBar) screen.findViewById(R.id.progressBar)).getmProgress());

        // Pause first, wait out the tap guard, then btnStart ends the workout and uploads the
        // record.
        click(screen, R.id.btnMode);
        aSecondLater();
        click(screen, R.id.btnStart);
        JSONObject record = onlyRecord(account);
        assertEquals("4", record.getString("deviceType"));
        assertEquals("0.15", record.getString("sumMileage"));
        assertEquals("25.3", record.getString("sumCalorie"));
        assertEquals("272", record.getString("sumCircle"));
        assertEquals(20, record.getInt("sumDuration"));
        assertEquals("27.0", record.getString("avgSpeed"));
        assertEquals("816", record.getString("avgCadence"));
        // Counts back from the end of the written list and checks the command just before the last
        // one.
        assertEquals("15 51 00 55", last(rower.written(), 2));
    }

    @Test
    public void boatProResistanceButtonsSendTheLevelBetweenOneAndFive() throws Exception {
        signIn();
        BleDevices.Device rower = rower("BoatPro-7");
        BoatBoxProActivity screen = open(BoatBoxProActivity.class);
        freezeClock(screen);

        // Before a workout a resistance tap only raises a toast.
        click(screen, R.id.tvincrease);
        assertEquals("请先开始运动再调节阻力", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.btnModeToWorkout);
        // This frame's byte 5 of 3 sets the shown level, so the taps below step up from 3.
        rower.notify(proFrame(10, 70, 3, 10, 0, 1, 0, 20, 3));
        idle(50);
        assertEquals("3", text(screen, R.id.resistanceLabel));
        // Writes made so far are counted so the sublist below holds only the resistance commands.
        int sent = rower.written().size();

        // From 3 to 4: the hint and the adjust panel show while the machine has not yet reached
        // the asked level.
        click(screen, R.id.tvincrease);
        assertEquals("阻力增加中，请稍候", text(screen, R.id.hint_show));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adjustPanel).getVisibility());
        // From 4 to 5, then a third tap at 5 is refused with a toast and sends nothing, so the
        // taps write three commands in all, for up, up and down.
        click(screen, R.id.tvincrease);
        click(screen, R.id.tvincrease);
        assertEquals("已是最大阻力", ShadowToast.getTextOfLatestToast());
        assertEquals("5", text(screen, R.id.resistanceLabel));
        click(screen, R.id.tvdecrease);
        assertEquals("4", text(screen, R.id.resistanceLabel));
        assertEquals(Arrays.asList("AA 06 01 04 04 55", "AA 06 01 05 05 55", "AA 06 01 04 04 55"),
                rower.written().subList(sent, rower.written().size()));

        // the machine reaches the asked level: the indicator goes away
        rower.notify(proFrame(12, 70, 4, 10, 0, 1, 0, 20, 4));
        idle(50);
        assertEquals(View.GONE, screen.findViewById(R.id.adjustPanel).getVisibility());
    }

    @Test
    public void boatProProgrammeCountsDownTenMinutesAndSendsItsCommands() throws Exception {
        signIn();
        BleDevices.Device rower = rower("BoatPro-7");
        BoatBoxProActivity screen = open(BoatBoxProActivity.class);
        freezeClock(screen);

        // The programme button opens a dialog whose buttons drive this part of the session.
        click(screen, R.id.btnModeWorkout1);
        Dialog programme = ShadowDialog.getLatestDialog();
        assertTrue(programme.isShowing());
        // Writes made before the programme starts are left out of the sublist checked at the end.
        int sent = rower.written().size();

        // One tick takes the ten-minute countdown to 09:59 and its ring to 99; 599 more reach 600
        // seconds, where the text reads 0 and the start button shows again.
        programme.findViewById(R.id.startWorkBtn).performClick();
        tick(screen, 1);
        assertEquals("09:59", text(programme, R.id.countdowntext));
        assertEquals(99, ((CircleProgressBar) programme.findViewById(R.id.progressBar)).getmProgress());
        tick(screen, 599);
        assertEquals("0", text(programme, R.id.countdowntext));
        assertEquals(View.VISIBLE, programme.findViewById(R.id.startWorkBtn).getVisibility());

        // After stopLoseWorkBtn, the rower's replies drive the countdown text: the first shows
        // 30%, the second brings it back to 0.
        programme.findViewById(R.id.stopLoseWorkBtn).performClick();
        rower.notify("15 51 01 55 00 82 00");
        idle(50);
        assertEquals("30%", text(programme, R.id.countdowntext));
        rower.notify("15 51 01 55 00 64 00");
        idle(50);
        assertEquals("0", text(programme, R.id.countdowntext));

        // Start, pause and constButton close the dialog; over all the dialog's taps six commands
        // are written, in the order asserted.
        programme.findViewById(R.id.startWorkBtn).performClick();
        programme.findViewById(R.id.pauseWorkBtn).performClick();
        programme.findViewById(R.id.constButton).performClick();
        assertFalse(programme.isShowing());
        assertEquals(Arrays.asList("15 50 01 55", "15 51 00 55", "15 51 01 55", "15 50 01 55", "15 51 00 55", "15 51 00 55"),
                rower.written().subList(sent, rower.written().size()));
    }

    @Test
    public void qmBoatShowsTheFramesPausesResumesAndUploadsTheRow() throws Exception {
        String account = signIn();
        BleDevices.Device rower = rower("YEJ-QM3");
        BleDevices.Device strap = strap();
        BoatHuaweiActivity screen = open(BoatHuaweiActivity.class);
        assertTrue(rower.isNotifying());
        assertEquals("已连接", text(screen, R.id.connect_state));

        // The go tap starts the session and writes one command.
        click(screen, R.id.go);
        freezeClock(screen);
        assertEquals(Collections.singletonList("15 55 03 55"), rower.written());
        // The stroke count lands in the heart_rate view as the ids stand; the field layout is
        // worked out in the comments further down.
        rower.notify("A5 00 1E 64 00 00 00 00 05 00 32 00 00 0A 19");
        strap.heartRate(75);
        idle(50);
        assertEquals("100", text(screen, R.id.heart_rate));
        assertEquals("10.25", text(screen, R.id.speedText));

        // Pausing shows the control bar and zeroes the speed; a later frame with a higher count
        // leaves 100 on screen.
        click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.control).getVisibility());
        assertEquals("0.0", text(screen, R.id.speedText));
        rower.notify("A5 00 1E C8 00 00 00 00 09 00 64 00 00 0B 00");
        idle(50);
        assertEquals("100", text(screen, R.id.heart_rate));
        // lock resumes the session, and the pause button shows again.
        click(screen, R.id.lock);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        rower.notify("A5 00 1E 2C 01 00 00 00 19 00 96 00 00 0C 32");
        idle(50);
        tick(screen, 20);
        assertEquals("300", text(screen, R.id.heart_rate));   // count t6t5t4t3
        assertEquals("12.5", text(screen, R.id.speedText));   // t13 + t14/100
        assertEquals("0.15", text(screen, R.id.distance));    // t12t11t10 / 1000
        assertEquals("25", text(screen, R.id.calories));      // t9t8
        assertEquals("30", text(screen, R.id.cadence));       // t2
        assertEquals("75", text(screen, R.id.bpm));
        assertEquals("00:20", text(screen, R.id.time));

        // The stop is guarded too, so a real second passes before it.
        aSecondLater();
        click(screen, R.id.stop);
        JSONObject record = onlyRecord(account);
        assertEquals("4", record.getString("deviceType"));
        assertEquals("0.15", record.getString("sumMileage"));
        assertEquals("25", record.getString("sumCalorie"));
        assertEquals("300", record.getString("sumCircle"));
        assertEquals(20, record.getInt("sumDuration"));
        assertEquals("27.0", record.getString("avgSpeed"));
        assertEquals("900", record.getString("avgCadence"));
    }

    @Test
    public void zhanYueBoatShowsTheFramesAndUploadsTheRow() throws Exception {
        String account = signIn();
        BleDevices.Device rower = rower("ZYBLE-pro2");
        BleDevices.Device strap = strap();
        BoatZhanYueActivity screen = open(BoatZhanYueActivity.class);
        assertTrue(rower.isNotifying());
        assertEquals("已连接", text(screen, R.id.status_text_view));

        // The one action button starts the ride, relabels itself to end it, and writes one
        // command.
        click(screen, R.id.action_btn);
        freezeClock(screen);
        assertEquals("结束运动", text(screen, R.id.action_btn));
        assertEquals(Collections.singletonList("AA 05 01 01 01 55"), rower.written());
        strap.heartRate(80);
        // 20 strokes at 20 a minute, the machine sending each stroke's frame twice
        for (int stroke = 1; stroke <= 20; stroke++) {
            // Each duplicate carries the same stroke number, and the count stays 20 rather than
            // 40, as the uploaded sumCircle confirms.
            rower.notify(zyFrame(stroke, 20, 100, 0));
            rower.notify(zyFrame(stroke, 20, 100, 0));
        }
        idle(50);
        tick(screen, 30);
        assertEquals("7.2", text(screen, R.id.speed_text_view));      // 20 x 0.36
        assertEquals("20spm", text(screen, R.id.cadence));
        assertEquals("0.12km", text(screen, R.id.distance_unit));     // 20 strokes x 6 m
        assertEquals("14.3kcal", text(screen, R.id.calorie));
        assertEquals("80", text(screen, R.id.distance_text_view));    // the strap
        assertEquals("00:30", text(screen, R.id.time));
        // No alert means every one of the forty frames passed the checksum.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        aSecondLater();
        // The same button ends the ride, uploads the record, restores its start label and resets
        // the distance to 0.00km.
        click(screen, R.id.action_btn);
        JSONObject record = onlyRecord(account);
        assertEquals("4", record.getString("deviceType"));
        assertEquals("0.12", record.getString("sumMileage"));
        assertEquals("14.3", record.getString("sumCalorie"));
        assertEquals("20", record.getString("sumCircle"));
        assertEquals(30, record.getInt("sumDuration"));
        assertEquals("14.4", record.getString("avgSpeed"));
        assertEquals("40", record.getString("avgCadence"));
        assertEquals("开始运动", text(screen, R.id.action_btn));
        assertEquals("0.00km", text(screen, R.id.distance_unit));

        aSecondLater();
        // A new ride after the reset: two frames in, calories read 0.0kcal, so nothing from the
        // last ride carries over.
        click(screen, R.id.action_btn);
        rower.notify(zyFrame(1, 20, 100, 0));
        rower.notify(zyFrame(2, 20, 100, 0));
        idle(50);
        assertEquals("0.0kcal", text(screen, R.id.calorie));     // the next ride starts from nothing
    }

    @Test
    public void zhanYueLiveButtonOpensTheLiveRoom() throws Exception {
        signIn();
        rower("ZYBLE-pro2");
        BoatZhanYueActivity screen = open(BoatZhanYueActivity.class);
        // The button with id live_aty_close starts LiveActivity, which the next started intent
        // names.
        click(screen, R.id.live_aty_close);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- the frame layouts ----

    @Test
    public void boatBoxFrameNeedsTwentyBytesAndARunningStatusAndCapsTheRate() throws Exception {
        signIn();
        BleDevices.Device rower = rower("YEJ-Boat01");
        BoatActivity screen = open(BoatActivity.class);
        click(screen, R.id.btn_set_end);
        freezeClock(screen);

        // Both the shortened frame and the frame with status 5 are dropped, so the count stays 0.
        rower.notify("A5 55 00 14 00 00 00 00 00 14 00 00 00 00 00 00 00 00 00");   // 19 bytes
        rower.notify(boatFrame(20, 20, 5));                                         // status 5: interrupted
        idle(50);
        assertEquals("0", text(screen, R.id.circle));
        // boatFrame(111, 0x0102, 1) puts 00 6F in bytes 2 and 3 and 01 02 in bytes 8 and 9, so the
        // count is 1 x 256 + 2 = 258; rate 111 fills the ring to 100.
        rower.notify(boatFrame(111, 0x0102, 1));
        idle(50);
        assertEquals("258", text(screen, R.id.circle));      // t8t9 (t6t7 x 65536 added)
        assertEquals("50.0", text(screen, R.id.speed));      // 50.08 capped
        assertEquals("111", text(screen, R.id.rpm));
        assertEquals(100, ((CircleProgressBar) screen.findViewById(R.id.circleProgressBar)).getmProgress());
        rower.notify("A5 55 00 14 00 00 00 01 00 02 00 00 00 00 00 00 00 00 00 00");
        idle(50);
        assertEquals("65538", text(screen, R.id.circle));    // 1 x 65536 + 2
    }

    @Test
    public void boatProFrameNeedsItsMarkerAndChecksumAndAdoptsTheMachineLevelWhenIdle() throws Exception {
        signIn();
        BleDevices.Device rower = rower("BoatPro-7");
        BoatBoxProActivity screen = open(BoatBoxProActivity.class);
        freezeClock(screen);

        // idle: a checked frame only sets the resistance shown, from t5
        rower.notify(proFrame(5, 60, 2, 8, 0, 1, 0, 10, 2));
        idle(50);
        assertEquals("2", text(screen, R.id.resistanceLabel));
        assertEquals("0", text(screen, R.id.strokeText));

        // After starting, three frames each fail one check and none changes the stroke count; the
        // unchanged good frame then shows 272.
        click(screen, R.id.btnModeToWorkout);
        String good = "AA 01 01 10 48 03 0C 05 00 19 03 00 96 03 00 12 02 00 10 55";
        rower.notify(good.replace(" 00 10 55", " 00 11 55"));                   // checksum 17 for 16
        rower.notify(good.replace(" 00 12 02 ", " 00 11 02 "));                 // marker t15 17
        rower.notify(proFrame(50, 60, 0, 8, 0, 1, 0, 10, 0));                   // t5 0: not shown
        idle(50);
        assertEquals("0", text(screen, R.id.strokeText));
        rower.notify(good);
        idle(50);
        assertEquals("272", text(screen, R.id.strokeText));
        assertEquals("12.5", text(screen, R.id.speedText));
    }

    @Test
    public void qmBoatFrameIsLittleEndianAndNeedsFifteenBytes() throws Exception {
        signIn();
        BleDevices.Device rower = rower("YEJ-QM3");
        BoatHuaweiActivity screen = open(BoatHuaweiActivity.class);
        click(screen, R.id.go);
        freezeClock(screen);

        // Fourteen bytes of three characters each, less the trailing space, make 41 characters, so
        // the cut keeps exactly 14 whole bytes.
        rower.notify("A5 00 1E 10 27 00 00 00 05 00 E8 03 00 0C 32".substring(0, 41));   // 14 bytes
        idle(50);
        assertEquals("0", text(screen, R.id.heart_rate));
        rower.notify("A5 00 5A 10 27 00 00 00 34 12 E8 03 00 0C 05");
        idle(50);
        assertEquals("10000", text(screen, R.id.heart_rate));   // 00 00 27 10
        assertEquals("1.00", text(screen, R.id.distance));      // 00 03 E8 = 1000 m
        assertEquals("4660", text(screen, R.id.calories));      // 12 34
        assertEquals("90", text(screen, R.id.cadence));
        assertEquals("12.05", text(screen, R.id.speedText));
    }

    @Test
    public void zhanYueFrameTakesHeartFromTheMachineAndReportsABadChecksum() throws Exception {
        signIn();
        BleDevices.Device rower = rower("ZYBLE-pro2");
        BoatZhanYueActivity screen = open(BoatZhanYueActivity.class);
        click(screen, R.id.action_btn);
        freezeClock(screen);

        // With no strap bound, the heart figure comes from byte 14 of the frame, 95.
        rower.notify(zyFrame(1, 200, 100, 95));
        idle(50);
        assertEquals("60.0", text(screen, R.id.speed_text_view));    // 200 x 0.36 = 72, capped
        assertEquals("95", text(screen, R.id.distance_text_view));   // no strap: t14
        assertEquals("0.01km", text(screen, R.id.distance_unit));    // 60 / 200 x 60 x 10 / 36 m
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // zyFrame(2, 200, 100, 95) has checksum (0+200+100)%7 + (0+0)%2 + (2+106)%19 = 6 + 0 + 13
        // = 19, hex 13; replacing the last five characters sets byte 18 to 00, so the frame fails
        // and the mismatch alert appears.
        String bad = zyFrame(2, 200, 100, 95);
        rower.notify(bad.substring(0, bad.length() - 5) + "00 55");
        idle(50);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals("协议不匹配", shadowOf(error).getTitle().toString());
        assertEquals("0.01km", text(screen, R.id.distance_unit));    // 0.005, the bad frame not counted
    }

    // ---- frames as the machines send them ----

    /** Boat box: t2t3 rate, t8t9 count, t12 status. */
    private static String boatFrame(int rate, int count, int status) {
        // Twenty bytes, zero except the A5 55 header and the three fields; rate and count are
        // split big-endian, so 0x0102 gives 01 at byte 8 and 02 at byte 9. A rate or count past
        // 0xFFFF, or a status past 0xFF, would print as more than two hex digits.
        int[] b = new int[20];
        b[0] = 0xA5;
        b[1] = 0x55;
        b[2] = rate >> 8;
        b[3] = rate & 0xFF;
        b[8] = count >> 8;
        b[9] = count & 0xFF;
        b[12] = status;
        return hex(b);
    }

    /** BoatPro: marker 12 02 at t15 t16 and the checksum at t18. */
    private static String proFrame(int strokes, int heart, int level, int speed, int tenth, int kcal, int kcalTenth, int meters, int measured) {
        // Strokes, calories and metres are split big-endian over two bytes; heart, level, speed,
        // its tenth, the calorie tenth and the measured level take one byte each.
        int[] b = new int[20];
        b[0] = 0xAA;
        b[1] = 0x01;
        b[2] = strokes >> 8;
        b[3] = strokes & 0xFF;
        b[4] = heart;
        b[5] = level;
        b[6] = speed;
        b[7] = tenth;
        b[8] = kcal >> 8;
        b[9] = kcal & 0xFF;
        b[10] = kcalTenth;
        b[11] = meters >> 8;
        b[12] = meters & 0xFF;
        b[13] = measured;
        b[15] = 0x12;
        b[16] = 0x02;
        // Byte 17 stays 0 here. For proFrame(100, 70, 3, 10, 0, 10, 0, 50, 3): (0+70+0)%5 +
        // (3+0)%3 + (100+99)%17 = 0 + 0 + 12 = 12. The terms stay below 5, 3 and 17, so the sum is
        // at most 22 and fits one byte.
        b[18] = (b[2] + b[4] + b[7]) % 5 + (b[5] + b[17]) % 3 + (b[3] + 99) % 17;
        b[19] = 0x55;
        return hex(b);
    }

    /** ZhanYue: header 5A, marker 11 01 at t15 t16 and the checksum at t18. */
    private static String zyFrame(int ticks, int rpm, int cadence, int heart) {
        // Ticks and cadence are big-endian over two bytes; rpm and heart take one byte each, and
        // byte 1 stays 0 after the 5A header.
        int[] b = new int[20];
        b[0] = 0x5A;
        b[2] = ticks >> 8;
        b[3] = ticks & 0xFF;
        b[4] = rpm;
        b[5] = cadence >> 8;
        b[6] = cadence & 0xFF;
        b[14] = heart;
        b[15] = 0x11;
        b[16] = 0x01;
        // For zyFrame(1, 20, 100, 0): (0+20+100)%7 + (0+0)%2 + (1+106)%19 = 1 + 0 + 12 = 13. The
        // terms stay below 7, 2 and 19, so the sum is at most 25.
        b[18] = (b[2] + b[4] + b[6]) % 7 + (b[5] + b[17]) % 2 + (b[3] + 106) % 19;
        b[19] = 0x55;
        return hex(b);
    }

    private static String hex(int[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int v : bytes) {
            // Each value becomes two upper-case hex digits, with a space before all but the first,
            // so {0xA5, 0x55} gives "A5 55"; this is the form compared against the rower's written
            // list.
            s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", v));
        }
        return s.toString();
    }

    // ---- helpers ----

    /** A rowing machine bound as the user's boat. */
    private static BleDevices.Device rower(String name) {
        // The address ends in the shared counter, and it is bound as the boat device before any
        // screen opens in these tests.
        BleDevices.Device d = BleDevices.machine(name, String.format("AA:BB:CC:06:00:%02X", ++devices), -60);
        UserSession.getInstance().setBoatDeviceId(d.address);
        return d;
    }

    private static BleDevices.Device strap() {
        BleDevices.Device d = BleDevices.strap("Polar H7", String.format("AA:BB:CC:06:01:%02X", ++devices), -55);
        // Bound as the heart device the same way, with its own address from the same counter.
        UserSession.getInstance().setHeartDeviceId(d.address);
        return d;
    }

    /** The screen as the phone opens it, once it has connected and found its characteristics. */
    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume; the wait after it comes
        // before any assertion.
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle(1000);
        return activity;
    }

    /** Stops the screen's one-second Timer; tick then runs its task, one call a second. */
    private static void freezeClock(Activity screen) throws Exception {
        // Looks up the screen's Timer field by type; it may still be null, and then nothing is
        // cancelled.
        Timer timer = (Timer) field(screen, Timer.class);
        if (timer != null) {
            timer.cancel();
        }
        // cancel() does not stop a task already running, so the short sleep lets one in flight
        // finish, and the idle runs whatever it posted.
        Thread.sleep(30);
        idle(10);
    }

    private static void tick(Activity screen, int seconds) throws Exception {
        // Runs the screen's TimerTask on the test thread once per second asked for; this still
        // works on a cancelled Timer, because run() is called directly.
        TimerTask task = (TimerTask) field(screen, TimerTask.class);
        for (int i = 0; i < seconds; i++) {
            task.run();
        }
    }

    private static Object field(Object owner, Class<?> type) throws Exception {
        // Only fields declared on the activity's own class are searched, and the first whose type
        // is the asked type or a subtype wins; getDeclaredFields has no set order, so the lookup
        // relies on one such field per class.
        for (Field f : owner.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f.get(owner);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + owner.getClass().getSimpleName());
    }

    /** The screens refuse a second tap on their guarded buttons within a second (real time). */
    private static void aSecondLater() throws InterruptedException {
        // A real sleep, because the tap guard counts wall-clock time, followed by idle time for
        // the work the wait let through.
        Thread.sleep(1000);
        idle(1000);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // A short idle after each tap lets the screen's posted work run before the views are read.
        idle(10);
    }

    private static String text(Activity screen, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String last(List<String> list, int n) {
        // n counts back from the end: 1 is the last item, 2 the one before it.
        return list.get(list.size() - n);
    }

}
