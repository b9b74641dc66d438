/*
 * Drives the app's ride-record, ranking, like and PK/VS screens end to end under Robolectric,
 * against a local server started once for the class. Each test makes fresh accounts with signIn
 * (server registration, profile, session account id and local user row), posts rides with upload
 * or race, then builds an activity and polls its views with waitFor until the background loads
 * land. rows binds every data item of a RecyclerView's adapter, so assertions see all rows and not
 * just the laid-out ones, and page finds the fragment root that holds a view id. Server data and
 * the phones counter persist across tests, so rankings also hold riders from other tests, and most
 * ranking checks compare relative positions rather than whole lists.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.activity.HistoryActivity;
import com.android.dk.yingerjian.activity.LikeListActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndBLEActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndLastBLEActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndLineActivity;
import com.android.dk.yingerjian.activity.BicycleTM3DBLEActivity;
import com.android.dk.yingerjian.activity.LikePKListActivity;
import com.android.dk.yingerjian.activity.PKHistoryActivity;
import com.android.dk.yingerjian.activity.PKListActivity;
import com.android.dk.yingerjian.activity.RankActivity;
import com.android.dk.yingerjian.activity.RankPKActivity;
import com.android.dk.yingerjian.activity.RankRadomActivity;
import com.android.dk.yingerjian.activity.VSActivity;
import com.android.dk.yingerjian.bean.UserDeviceBean;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import api.ApiUrls;
import host.BleDevices;
import host.EarphoneSensor;
import host.StartSupport;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Counter behind each generated phone number; it is pre-incremented in signIn, so the first
     * account ends in 0001, and because it is static no two sign-ins in one run reuse a username.
     */
    private static int phones;

    /**
     * Runs once before any test; nothing here clears what the server stores, so every later test
     * sees the accounts and rides of the earlier ones.
     */
    @BeforeClass
    public static void server() {
        host.StartSupport.serverUp();
    }

    // ---- the jobs ----

    @Test
    public void historyListsMyUploadedRidesWithTotals() throws Exception {
        // A new account, so its history holds only these three rides, whatever other tests have
        // uploaded.
        String me = signIn("骑手甲", "浙江", "杭州");
        // Totals come from all three rides: 2.50 + 1.20 + 3.00 = 6.70 km, and 1800 + 600 + 900 =
        // 3300 s, which is 55 minutes, shown as 00:55:00.
        upload(me, "2", "2.50", "1800", "", minutesAgo(30));
        upload(me, "4", "1.20", "600", "22", minutesAgo(20));
        upload(me, "7", "3.00", "900", "60", minutesAgo(10));

        // setup() creates, starts and resumes the activity, but its data arrives from a worker
        // thread, hence the polling below.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TextView mileage = history.findViewById(R.id.mileage_view);
        waitFor(() -> mileage.getText().toString().equals("6.70"));
        assertEquals("00:55:00", text(history, R.id.duration_view));

        RecyclerView list = history.findViewById(R.id.recyclerView);
        // Waits for all three data rows; rows skips the header and footer items.
        waitFor(() -> rows(list, R.id.mileage).size() == 3);
        // newest first; each machine gets its label, and an empty cadence shows 0
        assertEquals(list(history.getString(R.string.riding_bike), history.getString(R.string.treadmill),
                history.getString(R.string.running)), rows(list, R.id.type));
        // The ride started 10 minutes ago is newest, so its 3.00 km heads the list and the
        // 30-minute-old ride comes last.
        assertEquals(list("3.00", "1.20", "2.50"), rows(list, R.id.mileage));
        // Each duration is the uploaded seconds as hours, minutes and seconds, e.g. 900 s gives
        // 00:15:00.
        assertEquals(list("00:15:00", "00:10:00", "00:30:00"), rows(list, R.id.duration));
        assertEquals(list("60", "22", "0"), rows(list, R.id.cadence));
    }

    @Test
    public void rankingsListRidersByMileageForEachMachineWithMyRankInTheHeader() throws Exception {
        // This rider's 9.00 km must rank above the 6.00 km signed in next, so the order check
        // holds even with other tests' riders in the list.
        String far = signIn("远骑", "江苏", "南京");
        upload(far, "2", "9.00", "3600", "", minutesAgo(5));
        String me = signIn("近骑", "浙江", "杭州");
        // The type 1 ride is what the default tab counts, as the 6.00km header shows; the type 4
        // ride appears only on the second machine tab.
        upload(me, "1", "6.00", "1200", "", minutesAgo(4));
        upload(me, "4", "4.00", "1200", "", minutesAgo(3));

        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        // The day page is found through the fragment that holds rv_staff; its header and list
        // share that root.
        View day = page(rank, R.id.rv_staff);
        RecyclerView dayList = day.findViewById(R.id.rv_staff);
        waitFor(() -> rows(dayList, R.id.nickName).contains("近骑"));
        List<String> names = rows(dayList, R.id.nickName);
        assertTrue(names.indexOf("远骑") < names.indexOf("近骑"));
        // The header loads apart from the list, so it is polled on its own.
        waitFor(() -> text(day, R.id.tv_name).equals("近骑"));
        // The header rank is the 1-based position in the full list; a rider at index 3 shows rank
        // 4.
        assertEquals(String.valueOf(names.indexOf("近骑") + 1), text(day, R.id.tv_rank_number));
        assertEquals("6.00km", text(day, R.id.tv_distance));
        // Location is province and city joined by one space.
        assertEquals("浙江 杭州", text(day, R.id.tv_location));

        // the week page counts the same rides
        View week = page(rank, R.id.refresh);
        // The week page uses other ids, a refresh container and a recyclerView, so it is looked up
        // by its own container.
        RecyclerView weekList = week.findViewById(R.id.recyclerView);
        waitFor(() -> rows(weekList, R.id.nickName).contains("近骑"));

        // the rowing tab: only my rowing ride counts
        ((ViewGroup) rank.findViewById(R.id.sub_container)).getChildAt(1).performClick();
        View rowing = page(rank, R.id.rv_staff);
        RecyclerView rowingList = rowing.findViewById(R.id.rv_staff);
        waitFor(() -> text(rowing, R.id.tv_distance).equals("4.00km"));
        waitFor(() -> rows(rowingList, R.id.nickName).contains("近骑"));
        // The far rider only has a type 2 ride, so the rowing tab must not list them.
        assertTrue(!rows(rowingList, R.id.nickName).contains("远骑"));
    }

    @Test
    public void dayRankingLoadsItsNextPageOfRiders() throws Exception {
        // eleven short rides: more riders than a page holds, below the other tests' riders
        for (int i = 0; i < 11; i++) {
            // Each sign-in makes a new account with no location; at 0.50 km these rides rank below
            // the longer rides of other tests.
            upload(signIn("百里" + i, "null", "null"), "2", "0.50", "600", "", minutesAgo(1));
        }
        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        View day = page(rank, R.id.rv_staff);
        RecyclerView list = day.findViewById(R.id.rv_staff);
        // The first page holds exactly ten riders, even though at least eleven ride today.
        waitFor(() -> rows(list, R.id.nickName).size() == 10);
        scrollToEnd(list);
        // The footer's click action asks for the next page once the list is scrolled to its end.
        day.findViewById(R.id.footer_text_click_action).performClick();
        waitFor(() -> rows(list, R.id.nickName).size() > 10);
        // Comparing list size to the size of a set of the names checks that no rider repeats
        // across the two pages.
        assertEquals(rows(list, R.id.nickName).size(), new java.util.HashSet<>(rows(list, R.id.nickName)).size());
    }

    @Test
    public void likingFromTheDayRankingTogglesTheCountAndTheLikedListShowsWho() throws Exception {
        // The liked rider gets a 50.00 km ride so they surely appear on the day ranking.
        String liked = signIn("被赞者", "广东", "深圳");
        upload(liked, "2", "50.00", "3600", "", minutesAgo(2));
        // Signing in last leaves the session on the liker, so clicks below like as them.
        signIn("点赞者", "浙江", "宁波");

        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        RecyclerView list = page(rank, R.id.rv_staff).findViewById(R.id.rv_staff);
        waitFor(() -> rows(list, R.id.nickName).contains("被赞者"));
        View row = row(list, R.id.nickName, "被赞者");
        TextView count = row.findViewById(R.id.like);
        // Counts are shown with a leading space.
        assertEquals(" 0", count.getText().toString());
        // Each click on the row toggles the like: 0 to 1, back to 0, then 1 again, leaving exactly
        // one like from this liker.
        row.findViewById(R.id.rankItem).performClick();
        waitFor(() -> count.getText().toString().equals(" 1"));
        row.findViewById(R.id.rankItem).performClick();
        waitFor(() -> count.getText().toString().equals(" 0"));
        row.findViewById(R.id.rankItem).performClick();
        waitFor(() -> count.getText().toString().equals(" 1"));

        // the liked rider opens "who liked me" from the header of their day ranking
        UserSession.getInstance().setAccountId(liked);
        RankActivity theirs = Robolectric.buildActivity(RankActivity.class).setup().get();
        View header = page(theirs, R.id.rv_staff);
        waitFor(() -> text(header, R.id.tv_liked).equals(" 1"));
        header.findViewById(R.id.rl_liked).performClick();
        // Robolectric records started activities instead of launching them, so the like list is
        // built by hand from the recorded intent.
        Intent opened = shadowOf(theirs).getNextStartedActivity();
        assertEquals(LikeListActivity.class.getName(), opened.getComponent().getClassName());
        LikeListActivity likes = Robolectric.buildActivity(LikeListActivity.class, opened).setup().get();
        ListView likers = likes.findViewById(R.id.list_view);
        // The adapter counts one item beyond the liker rows, as the 1 + 1 checks in the PK like
        // tests show, so more than one means the liker has arrived.
        waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getCount() > 1);
        View first = likers.getAdapter().getView(0, null, likers);
        assertEquals("点赞者", ((TextView) first.findViewById(R.id.team_name)).getText().toString());
        assertEquals("浙江 宁波", ((TextView) first.findViewById(R.id.team_slogan)).getText().toString());
        // Pull-to-refresh is enabled once the list has loaded.
        assertTrue(likes.findViewById(R.id.refresh_layout).isEnabled());
    }

    @Test
    public void pkHistoryListsMyRacesWithWinOrLose() throws Exception {
        String rival = signIn("对手", "湖北", "武汉");
        String me = signIn("挑战者", "浙江", "杭州");
        // the rival's best race: 200 s
        race(rival, me, "200");
        // I beat an opponent with no time yet, then lose to the rival's 200 s, then give up
        race(me, signIn("新手", "null", "null"), "300");
        race(me, rival, "300");
        // A time of 0 is a race given up; it still counts as a race in the history.
        race(me, rival, "0");
        UserSession.getInstance().setAccountId(me);

        PKHistoryActivity history = Robolectric.buildActivity(PKHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // Child views are also awaited because the icon checks below read laid-out children, not
        // rebound copies.
        waitFor(() -> rows(list, R.id.nick_name).size() == 3 && list.getChildCount() >= 3);
        // Newest first: the given-up race, the lost race, then the first win.
        assertEquals(list("对手", "对手", "新手"), rows(list, R.id.nick_name));
        // The given-up race shows a message string instead of a time; 300 s shows as 05:00.
        assertEquals(list(history.getString(R.string.break_record_warm), "05:00", "05:00"), rows(list, R.id.spend_time));
        View lost = list.getChildAt(1);
        // The lost race is marked with the record icon, checked through the resource id the
        // drawable was made from.
        assertEquals(R.drawable.record_icon, shadowOf(((android.widget.ImageView) lost.findViewById(R.id.result_icon)).getDrawable()).getCreatedFromResId());
        View won = list.getChildAt(2);
        assertEquals(R.drawable.success_icon, shadowOf(((android.widget.ImageView) won.findViewById(R.id.result_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void raceRankingListsTheLatestDaysRacesFastestFirst() throws Exception {
        String slow = signIn("慢车", "null", "null");
        String fast = signIn("快车", "null", "null");
        // Each racer races the other, so both have a time on the latest day: 150 s and 95 s.
        race(slow, fast, "150");
        race(fast, slow, "95");

        RankRadomActivity rank = Robolectric.buildActivity(RankRadomActivity.class).setup().get();
        RecyclerView list = rank.findViewById(R.id.recyclerview);
        waitFor(() -> rows(list, R.id.nickName).contains("慢车"));
        List<String> names = rows(list, R.id.nickName);
        assertTrue(names.indexOf("快车") < names.indexOf("慢车"));
        // 95 s shows as minutes and seconds, 01:35.
        assertEquals("01:35", rows(list, R.id.spendTime).get(names.indexOf("快车")));
        // The title ends with the second rank tab's label.
        assertTrue(text(rank, R.id.actiontitle).endsWith(rank.getString(R.string.rank_tab_2)));
    }

    @Test
    public void pkLikeListShowsOnlyTheLikesOfItsPkRanking() throws Exception {
        String racer = signIn("赛手", "null", "null");
        String fan = signIn("周榜粉丝", "四川", "成都");
        // the like a PK week ranking row sends (RankFragment3's LikeTask), then one from the total ranking
        HttpClient.postJson(ApiUrls.LIKE_URL, new JSONObject().put("accountId", racer).put("likeType", "1").put("fromId", fan));
        HttpClient.postJson(ApiUrls.like_url, new JSONObject().put("accountId", racer).put("likeType", "2")
                .put("fromId", signIn("总榜粉丝", "null", "null")));
        UserSession.getInstance().setAccountId(racer);

        // what the week ranking's header opens
        Intent week = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LikePKListActivity.class).putExtra("type", 1);
        LikePKListActivity likes = Robolectric.buildActivity(LikePKListActivity.class, week).setup().get();
        ListView likers = likes.findViewById(R.id.list_view);
        // One liker row plus one more item; the total ranking's like must not be counted.
        waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getCount() == 1 + 1);
        View first = likers.getAdapter().getView(0, null, likers);
        assertEquals("周榜粉丝", ((TextView) first.findViewById(R.id.team_name)).getText().toString());
        assertEquals("四川 成都", ((TextView) first.findViewById(R.id.team_slogan)).getText().toString());
        // pull-to-refresh works once the list is in
        assertTrue(likes.findViewById(R.id.refresh_layout).isEnabled());
    }

    @Test
    public void pkLikeListThatCannotReachTheServerStopsShowingLoading() throws Exception {
        signIn("断网赛手", "null", "null");
        // While the server is unreachable the list's load fails, and the loading text must still
        // be hidden.
        StartSupport.serverReachable(false);
        try {
            Intent week = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LikePKListActivity.class).putExtra("type", 1);
            LikePKListActivity likes = Robolectric.buildActivity(LikePKListActivity.class, week).setup().get();
            View loading = likes.findViewById(R.id.loading_text);
            waitFor(() -> loading.getVisibility() == View.GONE);
        } finally {
            // Restored in finally, because every later test shares this server.
            StartSupport.serverReachable(true);
        }
    }


    @Test
    public void pkRankingsListRacersByRaceTimeWithMyRankInTheHeaderForTheWeekAndInTotal() throws Exception {
        String slow = signIn("慢赛手", "null", "null");
        String fast = signIn("快赛手", "null", "null");
        String me = signIn("中赛手", "浙江", "温州");
        // Times of 400 s, 100 s and 250 s give the order fast, me, slow on both tabs.
        race(slow, fast, "400");
        race(fast, slow, "100");
        race(me, slow, "250");

        RankPKActivity rank = Robolectric.buildActivity(RankPKActivity.class).setup().get();
        View week = page(rank, R.id.rankListRecyclerView);
        RecyclerView weekList = week.findViewById(R.id.rankListRecyclerView);
        waitFor(() -> rows(weekList, R.id.gl_nick).contains("慢赛手"));
        List<String> names = rows(weekList, R.id.gl_nick);
        assertTrue(names.indexOf("快赛手") < names.indexOf("中赛手") && names.indexOf("中赛手") < names.indexOf("慢赛手"));
        // 250 s shows as 04:10, both in my row and in the week header.
        assertEquals("04:10", rows(weekList, R.id.gl_shape_time).get(names.indexOf("中赛手")));
        waitFor(() -> text(week, R.id.header_user_name).equals("中赛手"));
        // The header rank is my 1-based position in the week list.
        assertEquals(String.valueOf(names.indexOf("中赛手") + 1), text(week, R.id.header_my_ranking));
        assertEquals("04:10", text(week, R.id.header_day_speed));
        assertEquals("浙江 温州", text(week, R.id.header_wan_level));

        // the total tab: the same races, the header from the total PK ranking
        ((ViewGroup) rank.findViewById(R.id.tab_container)).getChildAt(1).performClick();
        View total = page(rank, R.id.recyclerview);
        RecyclerView totalList = total.findViewById(R.id.recyclerview);
        waitFor(() -> rows(totalList, R.id.gl_nick).contains("慢赛手"));
        List<String> all = rows(totalList, R.id.gl_nick);
        assertTrue(all.indexOf("快赛手") < all.indexOf("中赛手") && all.indexOf("中赛手") < all.indexOf("慢赛手"));
        // The fast racer's 100 s shows as 01:40.
        assertEquals("01:40", rows(totalList, R.id.gl_shape_time).get(all.indexOf("快赛手")));
        waitFor(() -> text(total, R.id.txt_username).equals("中赛手"));
        assertEquals(String.valueOf(all.indexOf("中赛手") + 1), text(total, R.id.txt_myrank));
        assertEquals("04:10", text(total, R.id.txt_spend_time));
        assertEquals("浙江 温州", text(total, R.id.txt_area));
    }

    @Test
    public void likingFromThePkRankingsTogglesTheCountAndThePkLikeListShowsWho() throws Exception {
        String racer = signIn("被赞赛手", "null", "null");
        // One race puts the racer on both the week and the total PK rankings.
        race(racer, signIn("陪跑", "null", "null"), "180");
        // The fan signs in last, so the session likes as the fan.
        signIn("PK粉丝", "福建", "厦门");

        RankPKActivity rank = Robolectric.buildActivity(RankPKActivity.class).setup().get();
        RecyclerView week = page(rank, R.id.rankListRecyclerView).findViewById(R.id.rankListRecyclerView);
        waitFor(() -> rows(week, R.id.gl_nick).contains("被赞赛手"));
        TextView weekCount = row(week, R.id.gl_nick, "被赞赛手").findViewById(R.id.gl_like_num);
        assertEquals(" 0", weekCount.getText().toString());
        // Clicking the count toggles the week like: 0 to 1, then back to 0.
        weekCount.performClick();
        waitFor(() -> weekCount.getText().toString().equals(" 1"));
        weekCount.performClick();
        waitFor(() -> weekCount.getText().toString().equals(" 0"));
        // the total ranking counts its own likes
        RecyclerView total = page(rank, R.id.recyclerview).findViewById(R.id.recyclerview);
        waitFor(() -> rows(total, R.id.gl_nick).contains("被赞赛手"));
        TextView totalCount = row(total, R.id.gl_nick, "被赞赛手").findViewById(R.id.gl_like_num);
        totalCount.performClick();
        waitFor(() -> totalCount.getText().toString().equals(" 1"));

        // the racer opens who liked them from the header of their total ranking
        UserSession.getInstance().setAccountId(racer);
        RankPKActivity theirs = Robolectric.buildActivity(RankPKActivity.class).setup().get();
        View header = page(theirs, R.id.layout_like_detail);
        waitFor(() -> text(header, R.id.txt_like).equals(" 1"));
        View weekHeader = page(theirs, R.id.header_like_layout);
        waitFor(() -> text(weekHeader, R.id.header_user_name).equals("被赞赛手"));
        assertEquals(" 0", text(weekHeader, R.id.header_like_count));
        // Only the total header's like layout is clicked, so the opened list carries the total
        // ranking's likes.
        header.findViewById(R.id.layout_like_detail).performClick();
        Intent opened = shadowOf(theirs).getNextStartedActivity();
        assertEquals(LikePKListActivity.class.getName(), opened.getComponent().getClassName());
        LikePKListActivity likes = Robolectric.buildActivity(LikePKListActivity.class, opened).setup().get();
        ListView likers = likes.findViewById(R.id.list_view);
        // Exactly one liker row plus one more item: the withdrawn week like is gone.
        waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getCount() == 1 + 1);
        View first = likers.getAdapter().getView(0, null, likers);
        assertEquals("PK粉丝", ((TextView) first.findViewById(R.id.team_name)).getText().toString());
        assertEquals("福建 厦门", ((TextView) first.findViewById(R.id.team_slogan)).getText().toString());
    }

    @Test
    public void pkListShowsMyRaceCountsAndOpensThePkRankings() throws Exception {
        String me = signIn("列表赛手", "null", "null");
        // The opponent has no time yet, so this race is a win: one race, one win.
        race(me, signIn("列表对手", "null", "null"), "120");
        UserSession.getInstance().setAccountId(me);

        PKListActivity pk = Robolectric.buildActivity(PKListActivity.class).setup().get();
        waitFor(() -> text(pk, R.id.pk_nike_name_first).equals("列表赛手"));
        // The count line is the race count, its label, the win count and its label, joined with no
        // spaces.
        assertEquals("1" + pk.getString(R.string.msg_pk_count) + "1" + pk.getString(R.string.msg_win_count), text(pk, R.id.pk_count_text));
        pk.findViewById(R.id.btn_rank).performClick();
        // The rank button opens the PK rankings; the started intent is only recorded, not run.
        assertEquals(RankPKActivity.class.getName(), shadowOf(pk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRacersIconOpensVsWhichStartsTheRaceSceneAndTheSceneResultEndsTheRace() throws Exception {
        // a rider of the server's content (content.json): one race, won in 600 s
        String rival = new JSONObject(HttpClient.get(net.ApiUrls.HOST + "/api/user/id?username=13900000001")).getString("id");
        String me = signIn("VS挑战者", "null", "null");
        // Registers a BLE machine at the BIKE address; the session then connects by BLE to that
        // device, which decides the scene VS starts.
        BleDevices.machine("YEJ-Bike01", BIKE, -60);
        UserSession.getInstance().setConnectType("ble");
        UserSession.getInstance().setBleDeviceId(BIKE);

        RankPKActivity rank = Robolectric.buildActivity(RankPKActivity.class).setup().get();
        RecyclerView list = page(rank, R.id.rankListRecyclerView).findViewById(R.id.rankListRecyclerView);
        waitFor(() -> rows(list, R.id.gl_nick).contains("骑行阿峰"));
        // The row's icon opens VS against that racer rather than liking them.
        row(list, R.id.gl_nick, "骑行阿峰").findViewById(R.id.gl_like_icon).performClick();
        Intent vsIntent = shadowOf(rank).getNextStartedActivity();
        assertEquals(VSActivity.class.getName(), vsIntent.getComponent().getClassName());

        VSActivity vs = Robolectric.buildActivity(VSActivity.class, vsIntent).setup().get();
        waitFor(() -> text(vs, R.id.nickName2Text).equals("骑行阿峰"));
        assertEquals("VS挑战者", text(vs, R.id.nickName1Text));
        String total = vs.getString(R.string.vs_dialog_total), won = vs.getString(R.string.vs_dialog_success);
        // Each score is races, a label, wins and a label: none for me, one race and one win for
        // the rival.
        assertEquals("0" + total + "0" + won, text(vs, R.id.score1Text));
        assertEquals("1" + total + "1" + won, text(vs, R.id.score2Text));
        // VS waits about three seconds before starting the scene and finishing, so the looper is
        // advanced by that much.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent sceneIntent = shadowOf(vs).getNextStartedActivity();
        assertEquals(BicycleFor3DAndBLEActivity.class.getName(), sceneIntent.getComponent().getClassName());
        assertTrue(vs.isFinishing());

        // the scene gives the engine the race, then reports the ride: 200 s beats the rival's 600 s
        BicycleFor3DAndBLEActivity scene = Robolectric.buildActivity(BicycleFor3DAndBLEActivity.class, sceneIntent).setup().get();
        // getPKInfo is the JSON the scene hands the engine, with the opponent's name, account id
        // and best time.
        JSONObject pk = new JSONObject(scene.getPKInfo());
        assertEquals("骑行阿峰", pk.getString("oppnentNickNameStr"));
        assertEquals(rival, pk.getString("oppnentAccountIdStr"));
        assertEquals("600", pk.getString("oppnentSpendTimeStr"));
        scene.isBiking("");
        // The engine's result: a 1.00 km ride of 03:20, which is 200 s, so it beats the rival's
        // 600 s.
        scene.getUnity3DSportResult(minutesAgo(4), "1.00", "03:20", "15.0", minutesAgo(1), "00", "true");
        // The server's PK history is polled until the race is recorded, before the history screen
        // is opened.
        waitFor(() -> HttpClient.get(net.ApiUrls.PK_HISTORY_URL + "?accountId=" + me).contains("骑行阿峰"));

        PKHistoryActivity history = Robolectric.buildActivity(PKHistoryActivity.class).setup().get();
        RecyclerView races = history.findViewById(R.id.recycler_view);
        waitFor(() -> rows(races, R.id.nick_name).size() == 1 && races.getChildCount() >= 1);
        assertEquals(list("骑行阿峰"), rows(races, R.id.nick_name));
        assertEquals(list("03:20"), rows(races, R.id.spend_time));
        // The win shows the success icon.
        assertEquals(R.drawable.success_icon, shadowOf(((android.widget.ImageView) races.getChildAt(0)
                .findViewById(R.id.result_icon)).getDrawable()).getCreatedFromResId());
    }

    // ---- the rules they rest on ----

    @Test
    public void vsStartsTheSceneOfMyConnectionAndMachine() throws Exception {
        signIn("场景对手", "null", "null");
        signIn("场景骑手", "null", "null");
        UserSession.getInstance().setConnectType("ble");
        // No device is stored yet, so BLE with this device id starts the plain BLE scene.
        UserSession.getInstance().setBleDeviceId(BIKE);
        assertEquals(BicycleFor3DAndBLEActivity.class.getName(), sceneAfterVs());
        LocalDataStore store = new LocalDataStore();
        // Storing the device id under this name with type ble changes the scene VS starts.
        store.insertUserDevice(device("SMART-01", "ble"));
        assertEquals(BicycleFor3DAndLastBLEActivity.class.getName(), sceneAfterVs());
        // The same device id under this name with type ble-TM switches to the treadmill scene.
        store.insertUserDevice(device("YEJ-Bike01", "ble-TM"));
        assertEquals(BicycleTM3DBLEActivity.class.getName(), sceneAfterVs());

        // the earphone line: only with the sensor plugged in
        UserSession.getInstance().setConnectType("line");
        // Line mode without the earphone sensor plugged in closes VS with a toast and starts no
        // scene.
        assertNull(sceneAfterVs());
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.please_insert_earphone),
                ShadowToast.getTextOfLatestToast());
        assertEquals(BicycleFor3DAndLineActivity.class.getName(), sceneAfterVs(true));
    }

    @Test
    public void vsThatCannotReachTheServerSaysSoAndItsButtonLeaves() throws Exception {
        signIn("断网骑手", "null", "null");
        StartSupport.serverReachable(false);
        try {
            Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VSActivity.class).putExtra("type", "2");
            VSActivity vs = Robolectric.buildActivity(VSActivity.class, intent).setup().get();
            // The failed load shows an alert dialog, which is polled until it appears.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(vs.getString(R.string.cant_connect_server), shadowOf(dialog).getMessage().toString());
            // The positive button closes VS; the looper is idled so the finish is processed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(vs.isFinishing());
        } finally {
            // Restored in finally, because every later test shares this server.
            StartSupport.serverReachable(true);
        }
    }

    @Test
    public void historyPagesUntilTheLastPageThenSaysNoMore() throws Exception {
        String me = signIn("多次骑", "null", "null");
        for (int i = 0; i < 12; i++) {
            // Start times of 60 down to 49 minutes ago make each later ride newer than the one
            // before.
            upload(me, "2", "1.00", "60", "", minutesAgo(60 - i));
        }
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // The adapter count is a header, ten rows and a footer, so the first page holds ten of the
        // twelve rides.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 10 + 1);
        // at the end of the list the footer offers the next page; the last one ends the list
        scrollToEnd(list);
        ((TextView) history.findViewById(R.id.footer_text_click_action)).performClick();
        // The second page adds the last two rides: 1 + 12 + 1 items.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 12 + 1);
        assertEquals(12, rows(list, R.id.mileage).size());
        // Scrolling to the end after the last page shows the footer message instead of the load
        // action.
        scrollToEnd(list);
        TextView message = history.findViewById(R.id.footer_text_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("没有更多数据", message.getText().toString());
    }

    // ---- helpers ----

    private static final String BIKE = "AA:BB:CC:DD:EE:41";

    /** A random VS match (type 2) as the VS screen makes it: the scene it starts 3 s later, or null when it closes without one. */
    private static String sceneAfterVs() throws Exception {
        // Without the earphone, so line mode ends with no scene.
        return sceneAfterVs(false);
    }

    /** The same, with the earphone-line sensor plugged in while the VS screen shows. */
    private static String sceneAfterVs(boolean plugEarphone) throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VSActivity.class).putExtra("type", "2");
        VSActivity vs = Robolectric.buildActivity(VSActivity.class, intent).setup().get();
        // The sensor is plugged after setup, while VS is showing.
        if (plugEarphone) EarphoneSensor.plug(true);
        waitFor(() -> text(vs, R.id.nickName2Text).length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(vs.isFinishing());
        Intent started = shadowOf(vs).getNextStartedActivity();
        if (started == null) return null;
        // Every scene started from a random VS match carries type 8.
        assertEquals("8", started.getStringExtra("type"));
        return started.getComponent().getClassName();
    }

    /**
     * A stored device row for the BIKE address under the given name and type, owned by the
     * session's account, so it must be built after signIn.
     */
    private static UserDeviceBean device(String name, String type) {
        UserDeviceBean bean = new UserDeviceBean();
        bean.setDeviceId(BIKE);
        bean.setDeviceName(name);
        bean.setDeviceAlias("");
        bean.setType(type);
        // Read from the session, so the row belongs to whoever signed in last.
        bean.setAccountId(UserSession.getInstance().getAccountId());
        bean.setInstruction("");
        return bean;
    }

    /** A new account with a profile, signed in here with its local user row. */
    private static String signIn(String nick, String province, String city) throws Exception {
        // Four zero-padded digits keep phone numbers the same length, e.g. the 7th call gives
        // 13700000007.
        String phone = "1370000" + String.format("%04d", ++phones);
        JSONObject user = new JSONObject(HttpClient.postJson(ApiUrls.REGISTER,
                new JSONObject().put("username", phone).put("password", "secret1")));
        String id = user.getString("accountId");
        JSONObject profile = new JSONObject().put("nickName", nick);
        // The string "null" means no location: the profile then has no province or city, though
        // the local row still stores that string.
        if (!province.equals("null")) profile.put("province", province).put("city", city);
        HttpClient.postJson(ApiUrls.USER_URL + id + "/" + phone, profile);
        UserSession.getInstance().setAccountId(id);
        // Most columns are blank; only the id, nickname, phone, province and city vary.
        new LocalDataStore().insertUser(id, "", nick, "null", phone, "", "", "", "", "", "", "",
                province, city, "", "", "", "");
        return id;
    }

    /** What the app's record uploader posts at the end of a ride. */
    private static void upload(String accountId, String deviceType, String km, String seconds, String cadence, String start) throws Exception {
        // The km and seconds strings pass straight through, so rankings and history see exactly
        // these values.
        HttpClient.postJson(ApiUrls.RECORD_UPLOAD_URL, new JSONObject().put("accountId", accountId).put("modelId", "00")
                .put("sumMileage", km).put("sumCalorie", "80").put("sumCircle", "100").put("sumDuration", seconds)
                .put("startTime", start).put("endTime", start).put("deviceType", deviceType)
                .put("avgSpeed", "12.0").put("avgHeart", "0").put("avgCadence", cadence));
    }

    /** A VS pairing as the VS screen asks for it, then the ride that ends the race. */
    private static void race(String me, String enemy, String seconds) throws Exception {
        HttpClient.get(ApiUrls.enemyMatchUrl + "?accountId=" + me + "&enemyId=" + enemy);
        upload(me, "2", "1.00", seconds, "", minutesAgo(1));
    }

    /**
     * A time the given number of minutes before now, in the format the server stores.
     */
    private static String minutesAgo(int minutes) {
        // The multiplier is a long: minutes * 60000 as int would overflow past about 35,791
        // minutes.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** The root view of the ranking page that holds the given view. */
    private static View page(androidx.fragment.app.FragmentActivity rank, int id) throws Exception {
        // A one-slot array lets the lambda set the result; when several fragments match, the last
        // one in the manager's list wins.
        View[] found = new View[1];
        waitFor(() -> {
            for (androidx.fragment.app.Fragment f : rank.getSupportFragmentManager().getFragments()) {
                if (f.isAdded() && !f.isDetached() && f.getView() != null && f.getView().findViewById(id) != null) found[0] = f.getView();
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id in every data row of the list (bound as the list would), top to bottom. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rows(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int p = 0; adapter != null && p < adapter.getItemCount(); p++) {
            int type = adapter.getItemViewType(p);
            // Negative view types are the header and footer, which are skipped, so the output
            // holds data rows only.
            if (type < 0) continue;   // header and footer
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, p);
            View v = holder.itemView.findViewById(id);
            // Rows where the id is missing or not a TextView add nothing, so the list can be
            // shorter than the data.
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The shown row whose view with this id has this text, scrolled into sight. */
    private static View row(RecyclerView list, int id, String text) {
        // The index counts data rows only; adding one skips the header item. A missing text gives
        // -1 and scrolls to the top.
        int index = rows(list, id).indexOf(text);
        list.scrollToPosition(index + 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** The user drags the list up until its last row shows. */
    private static void scrollToEnd(RecyclerView list) {
        // Scrolls to the last item, the footer, so the list shows its load-more or end message.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> list(String... items) {
        List<String> out = new ArrayList<>();
        for (String s : items) out.add(s);
        return out;
    }

    /** Lets the app's worker threads and the main looper run until the condition holds (5 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition runs on the test thread after each idle, so it sees the views as the
            // main looper last left them.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
