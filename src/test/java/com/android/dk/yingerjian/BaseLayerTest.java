/*
 * Robolectric tests for the help web page, scene settings, the local data store, hex parsing and
 * the length limiter. Each activity test checks its effect by what it persists or starts. A second
 * activity instance reads back the scene choice, and the store is read through its own getters.
 * The store test sets the session account id before using a new LocalDataStore. Within that test,
 * saving a ride twice leaves one pending row, and updating its average heart rate by start time
 * leaves no pending rides.
 */
package com.android.dk.yingerjian;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.SceneSettingActivity;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.bean.UserDeviceBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.util.EditTextLengthLimiter;
import app.util.HexUtil;
import user.LocalDataStore;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseLayerTest {
    @BeforeClass
    public static void server() {
        host.StartSupport.serverUp();
    }

    @Test
    public void helpPageLoadsTheUrlItIsGiven() {
        // HelpPageActivity takes its page title and URL from the "title" and "url" extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpPageActivity.class)
                .putExtra("title", "帮助").putExtra("url", "https://example.org/help");
        HelpPageActivity activity = Robolectric.buildActivity(HelpPageActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());
        assertEquals("帮助", ((TextView) activity.findViewById(R.id.actiontitle)).getText().toString());

        // a link of the same site opens in the page; one of another site goes to the browser
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/help/2");
        assertEquals("https://example.org/help/2", shadowOf(web).getLastLoadedUrl());
        // No activity is started for a link on the same site.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page");
        assertEquals("https://example.org/help/2", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sceneSettingKeepsWhatIsChosen() {
        SceneSettingActivity activity = Robolectric.buildActivity(SceneSettingActivity.class).setup().get();
        activity.findViewById(R.id.container_change_custom_scene).performClick();
        // Item 3 of the scene dialog is chosen; a second dialog for the reference follows, and the
        // main looper is idled so posted work finishes before the session is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        activity.findViewById(R.id.container_change_reference).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing item 3 stores scene value 4.
        assertEquals(4, UserSession.getInstance().getSceneValue());

        // A new instance must show the stored choice, value "4" with the name from scene_name_3,
        // so the value is read back, not kept in the old activity.
        SceneSettingActivity again = Robolectric.buildActivity(SceneSettingActivity.class).setup().get();
        assertEquals("4", ((TextView) again.findViewById(R.id.current_scene_value)).getText().toString());
        assertEquals(again.getString(R.string.scene_name_3),
                ((TextView) again.findViewById(R.id.current_scene_name)).getText().toString());
    }

    @Test
    public void localStoreKeepsUserDeviceAndRide() {
        UserSession.getInstance().setAccountId("u1");
        LocalDataStore store = new LocalDataStore();
        // Eighteen string fields; the third is the nickname read back below through the "nickName"
        // column.
        store.insertUser("u1", "", "小明", "null", "13800000001", "", "", "男", "175", "", "", "",
                "浙江", "杭州", "", "1990-01-01", "65", "");
        assertEquals("小明", store.getUserColumn("nickName"));

        UserDeviceBean device = new UserDeviceBean();
        device.setDeviceId("AA:BB:CC:DD:EE:01");
        device.setDeviceName("YEJ-Bike01");
        device.setDeviceAlias("单车");
        device.setType("ble");
        device.setAccountId("u1");
        device.setInstruction("");
        store.insertUserDevice(device);
        ArrayList<UserDeviceBean> devices = store.getUserDevices();
        assertEquals(1, devices.size());
        assertEquals("AA:BB:CC:DD:EE:01", devices.get(0).getDeviceId());

        BicycleUploadBean ride = new BicycleUploadBean("00", "2.00", "80", "2000", "10",
                "2026-12-16 10:00:00", "2026-12-16 10:10:00", "1", "12.0", "0", "60");
        store.saveSportData(ride);
        // Saving the same ride twice still leaves one unuploaded row.
        store.saveSportData(ride);
        ArrayList<BicycleUploadBean> rides = store.getUnuploadedSportData();
        assertEquals(1, rides.size());
        assertEquals("2.00", rides.get(0).getSumMileage());
        // Updating the average heart rate for the ride's start time takes it out of the unuploaded
        // list.
        store.updateAvgHeart("2026-12-16 10:00:00", "98");
        assertEquals(0, store.getUnuploadedSportData().size());
    }

    @Test
    public void hexUtilReadsDigitsInAnyBaseAndZeroForJunk() {
        assertEquals(255, HexUtil.toDecimal("ff", 16));
        assertEquals("4660", HexUtil.toDecimalString("1234", 16));
        assertEquals(5, HexUtil.toDecimal("101", 2));
        assertEquals(0, HexUtil.digitValue("G"));
        // A digit that is not valid counts as zero instead of failing: "1x" in base 16 is 1 × 16 +
        // 0 = 16.
        assertEquals(16, HexUtil.toDecimal("1x", 16));
    }

    @Test
    public void lengthLimiterCutsAtTheBudget() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        EditTextLengthLimiter limiter = new EditTextLengthLimiter(edit, 4);
        // The limiter acts only once it is registered as a text watcher on the field it was built
        // with.
        edit.addTextChangedListener(limiter);
        edit.setText("abcd");
        assertEquals("abcd", edit.getText().toString());
        edit.setText("中文字符超长");
        // With a budget of 4, four Chinese characters fit but eight Latin letters also fit, so a
        // Latin letter costs half a unit.
        assertEquals("中文字符", edit.getText().toString());
        edit.setText("abcdefghij");
        assertEquals("abcdefgh", edit.getText().toString());
        // Three Chinese characters plus one letter measure 3, so the half unit of a single letter
        // is dropped.
        assertEquals(3, limiter.measureLength("中文字a".toCharArray()));
    }
}
