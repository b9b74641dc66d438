/*
 * Shows a paged list of like records for the signed-in account, fetched from the like-list
 * endpoint with a page number, page size and a type passed in the launching intent. onCreate
 * builds the views and calls refreshData, which checks connectivity and then loadData. loadData
 * fetches and parses one page on a background thread and posts its rows with a result code to the
 * main-thread handler. The handler appends them to the shared ranks list, attaches or refreshes
 * the adapter and clears the loading indicators. onLoadMore and onRefresh move the page counter
 * and repeat the same path.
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

public class LikeListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    TitleBar titleBar;
    TextView emptyView;
    ListView listView;
    RefreshLayout refreshLayout;

    /**
     * Lives inside the list footer, so it shows the loading state under the last row rather than
     * over the list.
     */
    TextView loadingText;

    /**
     * Read from the intent extra "type" in onCreate, defaulting to 1, and sent unchanged as the
     * "type" query parameter.
     */
    private int type = 1;

    /**
     * Written by both threads: onLoadMore and onRefresh set it on the main thread, and loadData
     * overwrites it with the server's "currentPage" after each response.
     */
    private int page = 1;

    private int pageSize = 10;

    /**
     * Taken from the response's "total" and compared with page, so the code treats it as the last
     * page number; 0 means there is nothing to show.
     */
    private int total;

    /**
     * One list shared by the handler, which appends the loader's rows and clears it, and by
     * RankAdapter, which holds the same reference.
     */
    private List<Ranks> ranks;

    private BaseAdapter adapter;

    View footerView;

    /**
     * Created on the main thread, so its messages run there and may touch the list and views; codes
     * 0 to 4 come from loadData through sendMessage and sendPage.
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
                // Used when a later page turns out to be the last (total == page); the footer text
                // is hidden so no further loading is shown.
                case 0: // last page loaded
                    if (adapter != null) adapter.notifyDataSetChanged();
                    loadingText.setVisibility(View.GONE);
                    refreshLayout.setLoading(false);
                    if (!refreshLayout.isRefreshing()) {
                        break;
                    }
                    refreshLayout.setRefreshing(false);
                    break;
                // Sent only when currentPage is 1; a new adapter is built over the shared list
                // each time, so a pull-to-refresh also replaces the adapter.
                case 1: // first page loaded
                    emptyView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    // Pull-to-refresh works from the first page on.
                    refreshLayout.setEnabled(true);
                    /*
                     * 实例化BaseAdapter
                     */
                    adapter = new RankAdapter((ArrayList<Ranks>) ranks, LikeListActivity.this);
                    // 适配
                    listView.setAdapter(adapter);
                    // With total 1 and page 1 there is nothing more to load, so the loading footer
                    // is hidden at once.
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
                // Covers an empty total, an empty "data" array and any parse error: the list is
                // hidden and the empty view is shown instead.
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

        // Extras are read before the first load because loadData places type in the request URL.
        if (getIntent() != null) type = getIntent().getIntExtra("type", 1);

        // Must exist before refreshData starts the loader thread, which appends to it.
        ranks = new ArrayList<>();

        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);

        refreshLayout = this.findViewById(R.id.refresh_layout);
        /**
         * 初始化Footer
         */
        footerView = getLayoutInflater().inflate(R.layout.list_footer, null);
        loadingText = footerView.findViewById(R.id.loading_text);
        // The footer is added before any adapter is set; the adapter is only attached later in
        // handler case 1.
        listView.addFooterView(footerView);

        refreshLayout.setChildView(listView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);
        // The layout is disabled before the first load starts, until the first page is in.
        refreshLayout.setEnabled(false);
        refreshData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any spinner still showing is stopped on the way out.
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if (handler != null) {
            // Clearing and nulling the handler makes later sendMessage calls from a still-running
            // loader thread do nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Runs the request on a new thread each call; nothing stops two loads from overlapping if
     * onLoadMore fires again before one finishes.
     */
    private void loadData() {
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(this.getString(R.string.loading));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // page and pageSize are read at request time, so the page number used is whatever
                // onLoadMore or onRefresh last set.
                String requester = ApiUrls.LIKE_LIST_URL + "?page=" + page + "&accountId=" + UserSession.getInstance().getAccountId() + "&pageSize=" + pageSize + "&type="+type;
                try {
                    String responseStr = HttpClient.get(requester);
                    DebugLogger.log("ZZZZZ  "+type + responseStr);
                    // A null or empty body ends the thread with a failure code, which resets the
                    // loading footer and spinners.
                    if (responseStr == null || responseStr.length() <= 0) {
                        sendMessage(4);
                        return;
                    }
                    try {
                        total = new JSONObject(responseStr).optInt("total");
                        // The server's currentPage replaces the local counter, so page reflects
                        // the page actually returned.
                        page = new JSONObject(responseStr).optInt("currentPage");

                        if (total == 0) {
                            sendMessage(3);
                            return;
                        }

                        // Page 1 means a fresh load, so the handler drops earlier rows before the
                        // new ones are appended.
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
                            // Missing fields default to an empty string; the first constructor
                            // argument is always null here.
                            Ranks ranks0 = new Ranks(null,jsonObject1.optString("imageUrl", ""), jsonObject1.optString("province", ""), jsonObject1.optString("city",""), jsonObject1.optString("nickName",""), jsonObject1.optString("createTime", ""));
                            loaded.add(ranks0);
                        }


                        // Example: total 3: currentPage 1 sends 1, currentPage 2 sends 2,
                        // currentPage 3 sends 0.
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
                        // Any JSON or parse failure is shown as the empty state.
                        sendMessage(3);
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // A network failure prints the stack trace and sends a failure code.
                    e.printStackTrace();
                    sendMessage(4);
                }
            }
        }).start();
    }

    /**
     * Guarded because onDestroy nulls the handler while a loader thread may still be running.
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
     * Without a connection no request is made and the no-connection text is shown in the empty
     * view.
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
        // Advances the counter before the check. Example: total 3, page 2 becomes 3, which is
        // within range, so it loads; page 3 becomes 4, which is past total, so only the footer is
        // hidden and page stays at 4 until a response resets it.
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
        // Resetting to 1 makes the handler clear the list and build a new adapter.
        page = 1;
        refreshData();
    }

    /**
     * Reads straight from the activity's list, so notifyDataSetChanged after an append is enough
     * to show new rows.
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
            // The local variable hides the field of the same name; below, ranks means this row's
            // item.
            Ranks ranks = this.ranks.get(position);
            if (contentView == null) {
                contentView = LayoutInflater.from(context).inflate(R.layout.item_list_like, parent, false);
            }
            TextView nickName = (TextView) ViewHolder.get(contentView, R.id.team_name);
            BorderImageView iconView = (BorderImageView) ViewHolder.get(contentView, R.id.team_logo);
            TextView addressView = (TextView) ViewHolder.get(contentView, R.id.team_slogan);
            TextView timeView =(TextView)ViewHolder.get(contentView, R.id.time_text);
            // Reads the outer activity list, which is the same object this adapter holds, so it
            // gives the same row.
            timeView.setText(TimeUtils.formatTime(LikeListActivity.this.ranks.get(position).getCreateTime()));

            // The literal text "null" is replaced by the unknown-nickname string; an empty
            // nickname is shown as is.
            nickName.setText("null".equals(ranks.getNickName()) ? context.getString(R.string.unknown_nickname) : ranks.getNickName());

            // Both province and city must be other than "null" to be shown, joined by a space;
            // otherwise the unknown-address string is used.
            addressView.setText((!ranks.getProvince().equals("null")&&!ranks.getCity().equals("null"))?(ranks.getProvince() + " " + ranks.getCity()) : context.getString(R.string.unknown_address));

            String s = ranks.getImageUrl();
            // The stored imageUrl is used as a path after a fixed base address.
            String IMAGE_URL = ApiUrls.IMAGE_URL + s;
            ImageLoader.loadImage(context, IMAGE_URL, iconView);

            return contentView;
        }
    }

}
