/*
 * Exercises the mall list, the load-more footer, the live room screen and the live room dialog
 * under Robolectric against the host server started once per class. Each test signs in first,
 * storing a session account and, when no user row exists yet, inserting one. Work done on the
 * app's own HTTP and socket threads is awaited by waitFor, which alternates idling the main looper
 * with short real sleeps until a condition holds. Tests that change shared server state
 * (reachability, live status) restore it in finally blocks so later tests see the normal server.
 */
package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.activity.LiveActivity;
import com.android.dk.yingerjian.activity.MallActivity;
import com.android.dk.yingerjian.live.MyJzvdStd;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.adapter.LoadMoreFooterView;
import app.adapter.MallAdapter;
import cn.jzvd.Jzvd;
import dialog.LiveRoomDialog;
import user.LocalDataStore;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveMallTest {
    private static final String STREAM = "rtmp://live.example/yej/room1";

    @BeforeClass
    public static void server() {
        host.StartSupport.serverUp();
    }

    @Before
    public void signedIn() {
        // Runs before every test. Some tests sign in again with another account, replacing the
        // session values.
        signIn("u-live", "小明");
    }

    private static void signIn(String accountId, String name) {
        UserSession.getInstance().setAccountId(accountId);
        UserSession.getInstance().setNickName(name);
        LocalDataStore store = new LocalDataStore();
        // A user row is inserted only when none is stored, so repeated sign-ins reuse the existing
        // row instead of adding a second one.
        if (store.getUserRow() == null) {
            store.insertUser(accountId, "", name, "null", "13800000002", "", "", "1", "175", "",
                    "", "", "浙江", "杭州", "", "1990-01-01", "65", "");
        }
    }

    @Test
    public void mallListsProductsPageByPageAndOpensTheTappedOne() throws Exception {
        MallActivity mall = Robolectric.buildActivity(MallActivity.class).setup().get();
        RecyclerView list = mall.findViewById(R.id.mall_list);
        // Eleven items means the first page of 10 products plus the footer row.
        waitFor(() -> list.getAdapter().getItemCount() == 11);     // the first 10 products + footer
        assertEquals("家用静音动感单车", text(row(list, 0), R.id.gl_title));
        assertEquals("¥1599", text(row(list, 0), R.id.gl_price));

        list.scrollBy(0, 100000);                                  // swiped to the end: next page
        // Thirteen items means 12 products plus the footer. Row 11 is the last product and row 12
        // is the footer showing that no more data exists.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        // Scrolling only requests the position; settle lets layout bind the rows so row() can find
        // them.
        settle();
        assertEquals("运动水壶", text(row(list, 11), R.id.gl_title));
        assertEquals("没有更多数据", text(row(list, 12), R.id.footer_text_message));

        row(list, 11).findViewById(R.id.gl_item_container).performClick();
        // Tapping a product opens its link through a chooser wrapping ACTION_VIEW.
        assertOpened(mall, "https://shop.example/item/1012");
    }

    @Test
    public void aLoadMoreThatFailsIsRetriedOnTheSamePage() throws Exception {
        MallActivity mall = Robolectric.buildActivity(MallActivity.class).setup().get();
        RecyclerView list = mall.findViewById(R.id.mall_list);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        ConnectivityManager cm = (ConnectivityManager) mall.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the scroll to the end asks for nothing, and the list keeps 11
        // items.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.scrollBy(0, 100000);                                  // offline: nothing is asked for
        shadowOf(cm).setActiveNetworkInfo(online);
        TextView more = mall.findViewById(R.id.footer_text_click_action);
        // The server is made unreachable only around the first tap, and the finally block restores
        // it even if the wait times out.
        host.StartSupport.serverReachable(false);
        try {
            more.performClick();                                   // the server can't be reached
            // After the failed request, the footer's retry action becomes visible. Tapping it
            // again loads the same second page, ending at 13 items.
            waitFor(() -> more.getVisibility() == View.VISIBLE);
        } finally {
            host.StartSupport.serverReachable(true);
        }
        more.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        settle();
        assertEquals("运动水壶", text(row(list, 11), R.id.gl_title));
    }

    @Test
    public void liveRoomShowsTheStreamChatsAndSellsProducts() throws Exception {
        ActivityController<LiveActivity> first = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity live = first.get();
        MyJzvdStd player = live.findViewById(R.id.fullScreenVideoPlayer);
        TextView count = live.findViewById(R.id.userCountText);
        // Waits until the stream source, start time, viewer count and enabled send button have all
        // arrived from the server.
        waitFor(() -> player.jzDataSource != null && !text(live, R.id.timeText).isEmpty()
                && !count.getText().toString().isEmpty() && live.findViewById(R.id.sendButton).isEnabled());
        assertEquals(STREAM, player.jzDataSource.getCurrentUrl().toString());
        assertEquals(Jzvd.STATE_NORMAL, player.state);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("2026-12-16 20:00", text(live, R.id.timeText));
        assertTrue(text(live, R.id.chatTextView).contains("今晚八点骑行课"));
        // The starting viewer count comes from the server, so the later check compares against
        // this value plus one instead of a fixed number.
        int viewers = Integer.parseInt(count.getText().toString());

        // a second viewer joins: both see the count, and a line sent reaches both
        LiveActivity other = Robolectric.buildActivity(LiveActivity.class).setup().get();
        waitFor(() -> count.getText().toString().equals(String.valueOf(viewers + 1)));
        ((EditText) live.findViewById(R.id.editTextInput)).setText("大家好");
        live.findViewById(R.id.sendButton).performClick();
        waitFor(() -> text(live, R.id.chatTextView).contains("小明：大家好")
                && text(other, R.id.chatTextView).contains("小明：大家好"));
        // The last sent line also appears as danmaku on the player.
        assertEquals("大家好", player.danmaku.getText().toString());

        // products: the list shows the server's live products; "buy" opens the link and tells the room
        live.findViewById(R.id.shopButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView products = sheet.findViewById(R.id.product_list);
        // Waits for three items and for the first row to be bound. Row 1 is the second product,
        // and its buy label carries the number 2.
        waitFor(() -> products.getAdapter().getItemCount() == 3 && row(products, 0) != null);
        assertEquals("磁控划船机", text(row(products, 1), R.id.gl_title));
        assertEquals("2号商品去购买", text(row(products, 1), R.id.gl_buy));
        row(products, 1).findViewById(R.id.gl_buy).performClick();
        assertOpened(live, "https://shop.example/item/1002");
        waitFor(() -> text(other, R.id.chatTextView).contains("小明 正在去购买"));

        // the stream ends and comes back
        try {
            // Turning the room off hides the player and shop button and shows the tip text. The
            // finally block turns the room back on so later tests get a live stream.
            host.StartSupport.liveRoom.setLive(false);
            waitFor(() -> player.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, live.findViewById(R.id.placeTipText).getVisibility());
            assertEquals(View.GONE, live.findViewById(R.id.shopButton).getVisibility());
        } finally {
            host.StartSupport.liveRoom.setLive(true);
        }
        waitFor(() -> player.getVisibility() == View.VISIBLE);
        // Tears down the first activity explicitly, ending its connections. The second viewer's
        // activity is left to the runner.
        first.pause().stop().destroy();
    }

    @Test
    public void aBlackListedAccountCannotChat() throws Exception {
        signIn("u-muted", "小黑");
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        EditText input = live.findViewById(R.id.editTextInput);
        // The muted account's input is disabled once the server's answer is handled, and its text
        // is replaced by the tip0 string.
        waitFor(() -> !input.isEnabled());
        assertEquals(live.getString(R.string.tip0), input.getText().toString());
        assertFalse(live.findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void liveRoomDialogShowsTheStreamAndChats() throws Exception {
        Activity ride = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity is enough as the dialog's host, so the dialog is tested apart from
        // LiveActivity.
        LiveRoomDialog room = new LiveRoomDialog(ride, android.R.style.Theme_Dialog);
        room.show();
        MyJzvdStd player = room.findViewById(R.id.player);
        TextView count = room.findViewById(R.id.user_count_text);
        waitFor(() -> player.jzDataSource != null && !count.getText().toString().isEmpty()
                && room.findViewById(R.id.btn_send).isEnabled());
        assertEquals(STREAM, player.jzDataSource.getCurrentUrl().toString());
        assertEquals("2026-12-16 20:00开播", text(room.findViewById(R.id.txt_live_time)));
        assertEquals(View.VISIBLE, room.findViewById(R.id.button_watch_item).getVisibility());

        ((EditText) room.findViewById(R.id.edit_input)).setText("一起骑");
        room.findViewById(R.id.btn_send).performClick();
        waitFor(() -> text(room.findViewById(R.id.txt_chat_content)).contains("小明：一起骑"));
        // Releases the dialog's player and connections before the test ends.
        room.release();
    }

    @Test
    public void loadMoreFooterShowsOneStateAtATimeAndCollapses() {
        LoadMoreFooterView footer = new LoadMoreFooterView(Robolectric.buildActivity(Activity.class).setup().get());
        TextView message = footer.findViewById(R.id.footer_text_message);
        TextView action = footer.findViewById(R.id.footer_text_click_action);
        View progress = footer.findViewById(R.id.footer_layout_progress);
        View content = footer.findViewById(R.id.footer_layout_text);

        // true shows the empty-list message and false shows the end-of-list message; either way
        // the action text is hidden.
        footer.showNoMore(true);
        assertEquals("暂无数据", message.getText().toString());
        footer.showNoMore(false);
        assertEquals("没有更多数据", message.getText().toString());
        assertEquals(View.GONE, action.getVisibility());
        footer.showRetry();
        assertEquals("加载失败，请重试", message.getText().toString());
        footer.showEndHint();
        assertEquals(View.GONE, message.getVisibility());
        assertEquals("松开加载更多", action.getText().toString());

        // Collapsing sets the content height to 0 and isShowing reports false. showLoading below
        // restores WRAP_CONTENT and shows only the progress view.
        footer.setContentExpanded(false);
        assertEquals(0, content.getLayoutParams().height);
        assertFalse(footer.isShowing());
        footer.showLoading();                                  // loading opens the footer again
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, content.getLayoutParams().height);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, action.getVisibility());
    }

    @Test
    public void mallTagsSplitOnEverySingleSpace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MallAdapter adapter = new MallAdapter(activity, new ArrayList<>());
        // The FrameLayout only serves as a parent for inflation; the holder is never attached to a
        // list.
        MallAdapter.MallViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0, true);
        LinearLayout tags = holder.itemView.findViewById(R.id.gl_tags);
        adapter.addTags(holder, "静音 家用");
        assertEquals(2, tags.getChildCount());
        // Splitting on each single space turns two spaces into three parts, the middle one empty,
        // so three tag views appear.
        adapter.addTags(holder, "静音  家用");                // a double space gives an empty tag between
        assertEquals(3, tags.getChildCount());
        assertEquals("", text(tags.getChildAt(1)));
        assertEquals("家用", text(tags.getChildAt(2)));
    }

    // ---- helpers ----

    private static void assertOpened(Activity activity, String url) {
        // Fails with a NullPointerException instead of an assertion if nothing was started, since
        // getAction is called on the result directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null for positions not yet laid out, which is why waitFor conditions also check
        // row(...) != null.
        return holder == null ? null : holder.itemView;
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void settle() {
        // Advances only simulated main-looper time; the app's background threads are not affected.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }

    /** Lets the main looper and the app's own threads (HTTP, socket) run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms looper time plus a 25 ms real sleep, about 5 s of real
        // waiting, before failing with "timed out".
        for (int i = 0; i < 200; i++) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives the app's HTTP and socket threads time to post their results to
            // the main looper.
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
