/*
 * Robolectric tests that drive the account screens (choosing a province and then a city, editing
 * the nickname, opening help pages from the about screen) and check the region list data. Each
 * screen test builds an activity and taps its views. It then reads the result or started intent
 * from the Robolectric shadow instead of waiting for another screen to run. In the region flow the
 * city screen's result is passed back to the province screen by hand. The nickname tests set
 * UserSession before building the editor, because the editor fills its input from the session.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.dk.yingerjian.activity.AboutUsActivity;
import com.android.dk.yingerjian.activity.CityActivity;
import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.ProvinceActivity;
import com.android.dk.yingerjian.activity.UpdateNickActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import region.CityRepository;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs once before any test in this class, so every test runs after host.StartSupport.serverUp
     * has been called.
     */
    @BeforeClass
    public static void server() {
        host.StartSupport.serverUp();
    }

    /** Scrolls the list to the row that shows text and taps it, as the user does. */
    private static void tapRow(ListView list, String text) {
        // Finds the first adapter position whose item equals text; the items themselves must be
        // the strings shown, since they are compared with equals.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.setSelection(i);
                // setSelection only asks the list to scroll; idling the main looper for 100 ms
                // lets the list lay out the new rows before its children are read.
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                // getChildAt indexes visible children only, so the adapter position is shifted by
                // the first visible one: position 20 with position 15 on top is child 5.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // The tap only counts if the row is really laid out and visible, as a user's tap
                // would be; otherwise the test fails naming the row.
                assertTrue("row " + text + " not shown", list.getChildCount() > 1 && row.isShown());
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Reached only when no adapter item matches the text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void provinceThenCityComesBackAsTheRegion() {
        ProvinceActivity provinces = Robolectric.buildActivity(ProvinceActivity.class).setup().get();
        tapRow((ListView) provinces.findViewById(R.id.listView), "广东省");
        // The province tap must start CityActivity; its intent is reused below so the city screen
        // sees the same extras.
        Intent toCity = shadowOf(provinces).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), toCity.getComponent().getClassName());

        CityActivity cities = Robolectric.buildActivity(CityActivity.class, toCity).setup().get();
        tapRow((ListView) cities.findViewById(R.id.list_city), "广州市");
        // Picking a city finishes the city screen at once.
        assertTrue(cities.isFinishing());
        ShadowActivity city = shadowOf(cities);
        // Robolectric does not deliver activity results between screens, so the city screen's code
        // and intent are handed to the province screen, keyed by the intent it started.
        shadowOf(provinces).receiveResult(toCity, city.getResultCode(), city.getResultIntent());

        assertTrue(provinces.isFinishing());
        // The province screen then finishes too, returning both names as the "province" and "city"
        // extras.
        assertEquals(Activity.RESULT_OK, shadowOf(provinces).getResultCode());
        Intent region = shadowOf(provinces).getResultIntent();
        assertEquals("广东省", region.getStringExtra("province"));
        assertEquals("广州市", region.getStringExtra("city"));
    }

    @Test
    public void nickEditorReturnsTheNewNick() {
        // Must be set before the activity is built, because the input is filled from the session
        // on creation.
        UserSession.getInstance().setNickName("小明");
        UpdateNickActivity activity = Robolectric.buildActivity(UpdateNickActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.name_input);
        Button save = activity.findViewById(R.id.bt_save);
        assertEquals("小明", input.getText().toString());
        // Save stays disabled while the text equals the current nick.
        assertFalse(save.isEnabled());

        input.setText("跑步的小明");
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The new nick comes back in the "nickname" extra with RESULT_OK.
        assertEquals("跑步的小明", shadowOf(activity).getResultIntent().getStringExtra("nickname"));
    }

    @Test
    public void aboutPageOpensItsHelpPages() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The user agreement entry must open HelpPageActivity with the title resource and a fixed
        // page URL as extras.
        activity.findViewById(R.id.nav_about_us_useragreement).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpPageActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(activity.getString(R.string.nav_useragreement), help.getStringExtra("title"));
        assertEquals("https://apis.vendor.example/privacy/index_user.html", help.getStringExtra("url"));
    }

    @Test
    public void regionListGivesCitiesOrNoneForAProvince() {
        CityRepository regions = CityRepository.getInstance();
        // init loads the data from the application context and must run before any lookup.
        regions.init(RuntimeEnvironment.getApplication());
        assertEquals(34, regions.getProvinces().size());
        assertEquals("北京市", regions.getProvinces().get(0));
        assertEquals("广州市", regions.getCities("广东省").get(0));
        // getCities returns null, not an empty list, both for a listed province without cities and
        // for an unknown name.
        assertNull(regions.getCities("香港特别行政区"));
        assertNull(regions.getCities("火星"));
    }

    @Test
    public void nickEditorKeepsTwoToFifteenCharacters() {
        UserSession.getInstance().setNickName("小明");
        UpdateNickActivity activity = Robolectric.buildActivity(UpdateNickActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.name_input);
        Button save = activity.findViewById(R.id.bt_save);
        // One character is below the minimum of two, so save is off; two characters turn it on.
        input.setText("a");
        assertFalse(save.isEnabled());
        input.setText("ab");
        assertTrue(save.isEnabled());
        input.setText("一二三四五六七八九十一二三四五");
        assertTrue(save.isEnabled());
        // A sixteenth character is cut off, so the text stays at fifteen.
        input.setText("一二三四五六七八九十一二三四五六");
        assertEquals("一二三四五六七八九十一二三四五", input.getText().toString());
    }
}
