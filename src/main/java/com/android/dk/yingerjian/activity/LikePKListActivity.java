/*
 * Shows a paged list of like records for the signed-in account, fetched from the PK like-list
 * endpoint, with the intent's type sent as the "likeType" parameter. Setup in onCreate leads to
 * refreshData, which checks the network and starts loadData. loadData fetches and parses a page on
 * a worker thread and posts its rows with a result code to the handler. The handler, running on
 * the main thread, adds them to the ranks list shared with the adapter, sets or refreshes the
 * adapter and resets the footer and spinners; onLoadMore and onRefresh change page and start the
 * same path again.
 */
package com.android.dk.yingerjian.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Ranks;
import com.android.dk.yingerjian.views.BorderImageView;
import com.android.dk.yingerjian.views.RefreshLayout;

import user.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.ApiUrls;
import net.HttpClient;

import app.util.TimeUtils;
import util.ImageLoader;
import app.util.DebugLogger;
import app.util.AppUtils;
import app.util.ViewHolder;
import app.util.TitleBar;

import base.BaseActivity;

/**
 *
 * 点赞列表
 */

public class LikePKListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    TitleBar titleBar;
    TextView emptyView;
    ListView listView;
    RefreshLayout refreshLayout;

    /**
     * Part of the footer view added to the list, so the loading message appears below the rows.
     */
    TextView loadingText;

    /**
     * Filled from the intent extra "type" (default 1) and sent as "likeType" in every request.
     */
    private int type = 1;

    /**
     * Shared between threads: the main thread advances or resets it, and the loader sets it from
     * "currentPage" in each response.
     */
    private int page = 1;

    private int pageSize = 10;

    /**
     * Set from "total" in the response and compared with page, so it acts as the last page number;
     * 0 triggers the empty state.
     */
    private int total;

    /**
     * Appended and cleared by the handler with the loader's rows and read by RankAdapter through
     * the same reference.
     */
    private List<Ranks> ranks;

    private BaseAdapter adapter;

    View footerView;

    /**
     * Built on the main thread, so list updates and view updates for result codes 0 to 4 run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLogger.log("msg   100002   " + msg.what);
            if (msg.obj instanceof List) {
                if (msg.arg1 == 1) ranks.clear();
                ranks.addAll((List<Ranks>) msg.obj);
            }
            switch (msg.what) {
                // Posted when a page after the first is the final one; the footer is hidden
                // because no more pages follow.
                case 0: // last page loaded
                    if (adapter != null) adapter.notifyDataSetChanged();
                    loadingText.setVisibility(View.GONE);
                    refreshLayout.setLoading(false);
                    if (!refreshLayout.isRefreshing()) {
                        break;
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                // Posted for currentPage 1 only; a fresh adapter over the shared list is attached,
                // including after a refresh.
                case 1: // first page loaded
                    emptyView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    // Pull-to-refresh works from the first page on.
                    refreshLayout.setEnabled(true);
                    /*
                     * 实例化BaseAdapter
                     */
                    adapter = new RankAdapter((ArrayList<Ranks>) ranks, LikePKListActivity.this);
                    // 适配
                    listView.setAdapter(adapter);
                    // When everything fits on one page (total 1), the footer is hidden right away.
                    if (page == total) {
                        loadingText.setVisibility(View.GONE);
                    }
                    refreshLayout.setLoading(false);
                    if (!refreshLayout.isRefreshing()) {
                        break;
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                case 2: // further page loaded
                    if (adapter != null) adapter.notifyDataSetChanged();
                    loadingText.setVisibility(View.GONE);
                    refreshLayout.setLoading(false);
                    if (!refreshLayout.isRefreshing()) {
                        break;
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                // Reached on total 0, an empty "data" array or any parse exception; the list area
                // is swapped for the empty view.
                case 3: // nothing to show
                    emptyView.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    refreshLayout.setLoading(false);
                    break;
                case 4: // request failed
                    loadingText.setVisibility(View.GONE);
                    refreshLayout.setLoading(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_list);

        titleBar = new TitleBar(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setLeftIcon(R.drawable.back);
        titleBar.setTitle(R.string.detail_list, this);

        emptyView = findViewById(R.id.empty_view);
        listView = findViewById(R.id.list_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Read before loading because the request URL includes it.
        if (getIntent() != null) type = getIntent().getIntExtra("type", 1);

        // Created before the first load, since the loader appends to it.
        ranks = new ArrayList<>();

        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);

        refreshLayout = this.findViewById(R.id.refresh_layout);
        /**
         * 初始化Footer
         */
        footerView = getLayoutInflater().inflate(R.layout.list_footer, null);
        loadingText = footerView.findViewById(R.id.loading_text);
        // The footer is in place before the adapter is attached in handler case 1.
        listView.addFooterView(footerView);

        refreshLayout.setChildView(listView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        // The layout starts out disabled, before refreshData is called, until the first page is in.
        refreshLayout.setEnabled(false);
        refreshData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if (handler != null) {
            // After this, sendMessage from a loader still running is ignored, so no view is
            // updated after destroy.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Each call starts its own thread; overlapping calls are not prevented.
     */
    private void loadData() {
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(this.getString(R.string.loading));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built when the thread runs, so it uses the current page; the type goes out under
                // the name "likeType".
                String requester = ApiUrls.LIKE_PK_LIST_URL + "?page=" + page + "&accountId=" + UserSession.getInstance().getAccountId() + "&pageSize=" + pageSize + "&likeType="+type;
                try {
                    String responseStr = HttpClient.get(requester);
                    DebugLogger.log("ZZZZZ  "+type + responseStr);
                    // On a null or empty body the thread posts a failure code, which resets the
                    // footer and spinners.
                    if (responseStr == null || responseStr.length() <= 0) {
                        sendMessage(4);
                        return;
                    }
                    try {
                        total = new JSONObject(responseStr).optInt("total");
                        // The local page counter is replaced by the page the server reports.
                        page = new JSONObject(responseStr).optInt("currentPage");

                        if (total == 0) {
                            sendMessage(3);
                            return;
                        }

                        // A first-page response replaces the old rows, so the handler clears them
                        // before appending.
                        final boolean clearOld = page == 1 && ranks != null;//清空
                        List<Ranks> loaded = new ArrayList<>();

                        JSONObject jsonObject = new JSONObject(responseStr);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray == null || jsonArray.length() <= 0) {
                            sendMessage(3);
                            return;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            // Absent fields become empty strings; the first argument to Ranks is
                            // always null.
                            Ranks ranks0 = new Ranks(null,jsonObject1.optString("imageUrl", ""), jsonObject1.optString("province", ""), jsonObject1.optString("city",""), jsonObject1.optString("nickName",""), jsonObject1.optString("createTime", ""));
                            loaded.add(ranks0);
                        }


                        // Example: total 2: currentPage 1 posts 1, currentPage 2 posts 0; code 2
                        // appears only when total is 3 or more.
                        if (page == 1) {
                            sendPage(1, clearOld, loaded);
                        } else {
                            if (total == page) {
                                sendPage(0, clearOld, loaded);
                            } else {
                                sendPage(2, clearOld, loaded);
                            }
                        }

                    } catch (Exception e) {
                        // Parse failures fall through to the empty state.
                        sendMessage(3);
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // On a network exception the stack trace is printed and a failure code is posted.
                    e.printStackTrace();
                    sendMessage(4);
                }
            }
        }).start();
    }

    /**
     * Checks for null because the handler is cleared in onDestroy.
     */
    private void sendMessage(int msgId) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(msgId).sendToTarget();
        }
    }

    private void sendPage(int msgId, boolean clearOld, List<Ranks> loaded) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(msgId, clearOld ? 1 : 0, 0, loaded).sendToTarget();
        }
    }

    /**
     * Offline, no thread is started; the empty view shows the no-connection text instead.
     */
    private void refreshData() {
        loadingText.setVisibility(View.GONE);
        if (AppUtils.isNetworkAvailable(this)) {
            emptyView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            loadData();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            emptyView.setText(this.getString(R.string.no_connect));
            if (page > 1) page--;
            refreshLayout.setLoading(false);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Incremented before the check. Example: total 2, page 1 becomes 2 and loads; page 2
        // becomes 3, past total, so nothing is requested.
        page++;
        if (total >= page) {
            refreshData();
        } else {
            DebugLogger.log("3155555  ");
            loadingText.setVisibility(View.GONE);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Page 1 makes the handler clear old rows and rebuild the adapter.
        page = 1;
        refreshData();
    }

    /**
     * Holds the activity's list by reference, so appended rows appear after notifyDataSetChanged.
     */
    class RankAdapter extends BaseAdapter {

        private ArrayList<Ranks> ranks;
        private Context context;

        public RankAdapter(ArrayList<Ranks> ranks, Context context) {
            this.ranks = ranks;
            this.context = context;
        }


        @Override
        public int getCount() {
            return ranks.size();
        }

        @Override
        public Object getItem(int position) {
            return ranks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // This local hides the field; from here ranks is the row item.
            Ranks ranks = this.ranks.get(position);
            if (contentView == null) {
                contentView = LayoutInflater.from(context).inflate(R.layout.item_list_like, parent, false);
            }
            TextView nickName = (TextView) ViewHolder.get(contentView, R.id.team_name);
            BorderImageView iconView = (BorderImageView) ViewHolder.get(contentView, R.id.team_logo);
            TextView addressView = (TextView) ViewHolder.get(contentView, R.id.team_slogan);
            TextView timeView =(TextView)ViewHolder.get(contentView, R.id.time_text);
            // Reads the activity's list at the same position, which is the same list the adapter
            // holds.
            timeView.setText(TimeUtils.formatTime(LikePKListActivity.this.ranks.get(position).getCreateTime()));

            // The text "null" becomes the unknown-nickname string; any other value, even empty, is
            // shown.
            nickName.setText("null".equals(ranks.getNickName()) ? context.getString(R.string.unknown_nickname) : ranks.getNickName());

            // Shows "province city" only when neither is "null"; otherwise the unknown-address
            // string.
            addressView.setText((!ranks.getProvince().equals("null")&&!ranks.getCity().equals("null"))?(ranks.getProvince() + " " + ranks.getCity()) : context.getString(R.string.unknown_address));

            String s = ranks.getImageUrl();
            // The row's imageUrl is appended as a path to a fixed base address before loading.
            String IMAGE_URL = ApiUrls.IMAGE_URL + s;
            ImageLoader.loadImage(context, IMAGE_URL, iconView);

            return contentView;
        }
    }

}
