/*
 * Shows the user's competition records as a paged list. initViews connects a RecyclerView and
 * RecordAdapter to the shared records list and hooks XRefreshView callbacks that reset or advance
 * the one-based currentPage and call loadRecords. fetchRecords requests one page for the session's
 * account on a background thread and turns each item into a HashMap of display strings. It then
 * posts the maps and a status code to the handler, which puts the maps into records and updates
 * emptyView, the adapter and the refresh view on the main thread. onCreate starts the first load
 * when a network is present, and tapping emptyView retries.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.andview.refreshview.XRefreshView;

import app.adapter.LoadMoreFooterView;
import app.adapter.RecordAdapter;
import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.TimeUtils;
import app.util.TitleBar;
import base.BaseActivity;
import net.ApiUrls;
import net.HttpClient;
import user.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 竞技记录
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PKHistoryActivity extends BaseActivity {

    TitleBar titleBar;
    TextView emptyView;
    /**
     * Passed by reference to RecordAdapter. Each map holds createTime, nickName, spendTime,
     * imageUrl and result, with both times already formatted as text.
     */
    ArrayList<HashMap<String, Object>> records = new ArrayList<HashMap<String, Object>>();
    int offset = 0;
    private boolean loading = false;
    private int counter = 0;
    private boolean autoLoad = true;

    private boolean refreshing = false;

    /**
     * One-based page index, where only page 1 clears records. Each response that gets past the
     * null and empty checks overwrites it with the server's currentPage.
     */
    private int currentPage = 1;
    private int pageSize = 10;
    /**
     * Compared directly against currentPage when deciding whether more pages exist, so it acts as
     * a page count here.
     */
    private int total;
    private RecordAdapter adapter;
    LinearLayoutManager layoutManager;
    XRefreshView refreshView;
    RecyclerView recyclerView;

    /**
     * Built on the thread that creates the activity, so it can update views. The codes are 0 to
     * show emptyView, 1 for the first page loaded with emptyView hidden, 2 for a middle page, and
     * 3 for the last page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    emptyView.setVisibility(View.VISIBLE);
                    refreshView.stopLoadMore();
                    break;
                case 1:
                    //加载成功
                    emptyView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2://刷新
                    adapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Skips posting once onDestroy has set handler to null, so a fetch that finishes after the
     * activity is gone changes nothing.
     */
    private void sendMessage(int what) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what).sendToTarget();
        }

    }

    /**
     * Clears and fills records on the handler's thread, ahead of the message sent next, so the
     * adapter's list is never changed by the fetch thread. Dropped like sendMessage after onDestroy.
     */
    private void postRecords(final boolean clear, final ArrayList<HashMap<String, Object>> rows) {
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (clear) {
                        records.clear();
                    }
                    records.addAll(rows);
                }
            });
        }
    }

    /**
     * Uses emptyView, which onCreate assigns after initViews, so any load must come after that
     * point. Without a network emptyView shows the no_network text.
     */
    private void loadRecords() {
        if (AppUtils.isNetworkAvailable(PKHistoryActivity.this)) {
            emptyView.setVisibility(View.GONE);
            fetchRecords();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(R.string.no_network));
            refreshView.stopRefresh();
        }

    }

    private void fetchRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query uses currentPage, pageSize and the UserSession account id as they are
                // when the thread runs, for example page=1 and pageSize=10.
                String url = ApiUrls.PK_HISTORY_URL + "?page=" + currentPage + "&accountId=" + UserSession.getInstance().getAccountId() + "&pageSize=" + pageSize;
                String response;
                try {
                    response = HttpClient.get(url);
                    DebugLogger.log("ZZZZZ  " + response);
                    if (response == null) {
                        return;
                    }
                    if (response.length() <= 0) {
                        return;
                    }
                    try {

                        total = new JSONObject(response).optInt("total");

                        // The server's page number replaces the local one, so later load-more
                        // steps continue from what the server reported. A missing key gives 0.
                        currentPage = new JSONObject(response).optInt("currentPage");
                        // With total 0 nothing is parsed and emptyView is shown, while the old
                        // records stay in the list.
                        if (total == 0) {
                            sendMessage(0);
                            return;
                        }
                        // Clearing only after a nonzero total arrives keeps the earlier rows when
                        // a refresh comes back empty.
                        //首页加载时清空以往数据
                        final boolean clear = currentPage == 1 && records != null;
                        final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
                        JSONArray data = new JSONObject(response).getJSONArray("data");
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                HashMap<String, Object> record = new HashMap<String, Object>();
                                // Times pass through TimeUtils before storage, so the adapter
                                // receives ready-made text.
                                record.put("createTime", TimeUtils.formatTime(item.optString("createTime")));
                                record.put("nickName", item.optString("nickName"));
                                record.put("spendTime", TimeUtils.formatSpendTime(item.optInt("spendTime")));
                                record.put("imageUrl", item.optString("imageUrl"));
                                record.put("result", item.optString("result"));
                                rows.add(record);
                            }
                            postRecords(clear, rows);
                        } else {//无数据刷新一次
                            // An empty data array shows emptyView and returns before any adapter
                            // notification.
                            postRecords(clear, rows);
                            sendMessage(0);
                            return;
                        }
                        // For example, with total 3: page 1 sends 1, page 2 sends 2, and page 3
                        // matches total and sends 3.
                        if (currentPage == 1) {//首次加载
                            sendMessage(1);
                        } else if (total == currentPage) {
                            //加载最后一页
                            sendMessage(3);
                        } else {
                            //加载中间页
                            sendMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure shows emptyView through code 0.
                    sendMessage(0);
                }
            }
        }).start();

    }

    /**
     * Does not touch emptyView or titleBar; onCreate sets those up afterwards.
     */
    private void initViews() {

        refreshView = findViewById(R.id.xrefreshview);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        /**
         * 初始化Adapter和RecylerView
         */
        adapter = new RecordAdapter(this, records);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        /**
         * xRefreshView
         */
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        adapter.n(new LoadMoreFooterView(this));

        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);

        refreshView.setOnRecyclerViewScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Callback onRefresh restarts from page 1. Callback onLoadMore advances first and fetches
        // while total is at least the new page. With total 2, the first onLoadMore moves to 2 and
        // fetches; the next moves to 3, fails 2 >= 3 and sends 3 without a request.
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                currentPage = 1;
                loadRecords();
            }


            @Override
            public void onLoadMore(boolean isSilence) {
                currentPage = currentPage + 1;
                if ((total >= currentPage)) {
                    loadRecords();
                } else {
                    sendMessage(3);
                }

            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pk_history_layout);
        initViews();
        //点击空白提示重新加载
        emptyView = (TextView) findViewById(R.id.empty_view);
        // Tapping the empty view retries loadRecords with the current page.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRecords();
            }
        });
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);

        titleBar.setLeftIcon(R.mipmap.back_black);
        titleBar.setRightButton(R.string.my_competition_title, this);
        // Without a network only a toast appears here. loadRecords is not called until emptyView
        // is tapped or a refresh callback runs.
        if (!AppUtils.isNetworkAvailable(PKHistoryActivity.this)) {
            AppUtils.showToast(getString(R.string.no_network));
            return;
        } else {
            loadRecords();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is dereferenced without a null check because this is the only place that sets it
        // to null.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }


}
