/*
 * Shows a paged list of the account's exercise records below a summary header, filled by two
 * background HTTP requests. refreshHistory starts loadHistoryPage and loadSummary, each on a new
 * thread; they parse the JSON and report back through messageHandler with the codes 0 to 3 and 5.
 * postRecords queues changes to the records list on that same handler, so the list is only changed
 * on the main thread, in order with the messages. The worker threads and the XRefreshView listener
 * share currentPage and totalCount: pull-down resets the page to 1, and load-more increments it
 * until it passes totalCount. onDestroy clears and nulls the handler so that results from threads
 * still running are dropped.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.XRefreshView;
import com.android.dk.yingerjian.R;

import app.adapter.LoadMoreFooterView;
import app.adapter.RecordAdapter2;
import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.TimeUtils;
import app.util.TitleBar;
import base.BaseActivity;
import user.LocalDataStore;
import user.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import network.ApiUrls;
import network.HttpClient;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HistoryActivity extends BaseActivity {
    TitleBar titleBar;
    TextView emptyView;

    TextView durationView;
    TextView mileageView;
    TextView calorieView;
    TextView summaryLabel;
    TextView dayView;
    LinearLayoutManager layoutManager;
    private View headerView;
    RecyclerView recyclerView;
    private RecordAdapter2 adapter;
    XRefreshView refreshView;
    private boolean isLoading = false;
    /**
     * The page to request next; after each response it is overwritten with the server's
     * "currentPage".
     */
    private int currentPage = 1;
    private int pageSize = 10;
    /**
     * Compared directly with page numbers here and in onLoadMore, so the server's "total" is
     * treated as a page count.
     */
    private int totalCount;
    LocalDataStore dataStore = new LocalDataStore();

    /**
     * The list handed to RecordAdapter2 in initViews; it changes only through postRecords.
     */
    ArrayList<HashMap<String, Object>> records = new ArrayList<>();

    private void loadHistoryPage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                // For example, page 2 produces "?page=2&accountId=<id>&pageSize=10" after the
                // history endpoint.
                String url = ApiUrls.historyList + "?page=" + currentPage + "&" + "accountId=" + UserSession.getInstance().getAccountId() + "&pageSize=" + pageSize;
                DebugLogger.log("KKKKKKKKKKKKKKK  " + url);
                try {
                    result = HttpClient.get(url);
                    DebugLogger.log("ZZZZZ  " + result);
                    // A null or empty body ends the thread without sending any message.
                    if (result == null) return;

                    if (result.length() <= 0) {
                        return;
                    }

                    try {
                        // A total of zero sends code 0, which shows the empty view, and skips
                        // parsing the rows.
                        totalCount = new JSONObject(result).optInt("total");
                        currentPage = new JSONObject(result).optInt("currentPage");
                        if (totalCount == 0) {
                            sendMessage(0);
                            return;
                        }

                        // The decision is captured on the worker thread but applied in
                        // postRecords, so a first-page response replaces the list and any later
                        // page appends to it.
                        final boolean clearRecords = currentPage == 1 && records != null;
                        final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
                        JSONArray array = new JSONObject(result).getJSONArray("data");
                        if (array != null && array.length() > 0) {

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Each element becomes one row map; sumDuration is stored as an
                                // int and every other field as a string, which optString makes
                                // empty when the field is absent.
                                HashMap<String, Object> record = new HashMap<>();
                                record.put("sumMileage", object.optString("sumMileage"));
                                record.put("sumCalorie", object.optString("sumCalorie"));
                                record.put("sumCircle", object.optString("sumCircle"));
                                record.put("sumDuration", object.optInt("sumDuration"));
                                record.put("startTime", object.optString("startTime"));
                                record.put("endTime", object.optString("endTime"));
                                record.put("deviceType", object.optString("deviceType"));
                                record.put("avgSpeed", object.optString("avgSpeed"));
                                record.put("avgCadence", object.optString("avgCadence"));
                                rows.add(record);

                            }

                            // postRecords and sendMessage queue onto the same main-thread handler
                            // in order, so the list is updated before handleMessage calls
                            // notifyDataSetChanged.
                            postRecords(clearRecords, rows);
                            // Page 1 sends 1; a later page equal to totalCount sends 3, meaning
                            // all loaded; otherwise 2. For example, with totalCount 3, page 2
                            // sends 2 and page 3 sends 3.
                            if (currentPage == 1) {
                                sendMessage(1);
                            } else {
                                if(totalCount == currentPage) {
                                    sendMessage(3);
                                } else {
                                    sendMessage(2);
                                }
                            }
                        } else {
                            // An empty data array still clears the list when it is page 1, then
                            // shows the empty view.
                            postRecords(clearRecords, rows);
                            sendMessage(0);
                        }
                        //数据返回完毕


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures show the empty view, while JSON errors in the inner catch
                    // only print a stack trace.
                    sendMessage(0);
                }
            }
        }).start();
    }

    private void initViews() {
        refreshView = findViewById(R.id.refreshView);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        adapter = new RecordAdapter2(this, records);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The header is inflated through the adapter, so the summary views are looked up in the
        // header rather than in the activity layout.
        headerView = adapter.addHeaderView(R.layout.history_header, recyclerView);
        durationView = headerView.findViewById(R.id.duration_view);
        calorieView = headerView.findViewById(R.id.calorie_view);
        mileageView = headerView.findViewById(R.id.mileage_view);
        summaryLabel = headerView.findViewById(R.id.summary_label);
        dayView = headerView.findViewById(R.id.day_view);

        // The asset font goes on the three summary numbers and the label, but not on dayView.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        durationView.setTypeface(typeface);
        calorieView.setTypeface(typeface);
        mileageView.setTypeface(typeface);
        summaryLabel.setTypeface(typeface);
        summaryLabel.setText(TimeUtils.currentDate());

        recyclerView.setAdapter(adapter);

        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);

        adapter.setLoadMoreFooter(new LoadMoreFooterView(this));

        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // Resetting to page 1 makes loadHistoryPage replace the list rather than append to
                // it.
                currentPage = 1;
                refreshHistory();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // The page is incremented before the check: with totalCount 3 and currentPage 3 it
                // becomes 4, no request is made, and code 3 is sent from a short-lived thread.
                currentPage++;
                if(totalCount >= currentPage) {
                    // Every accepted load-more also reloads the summary through refreshHistory.
                    refreshHistory();
                }  else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage(3);
                        }
                    }).start();
                }
            }
        });
    }

    // 0: 无数据, 1: 首页加载完成, 2: 加载更多完成, 3: 已全部加载, 5: 汇总数据
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // emptyView is assigned in onCreate after initViews and before any request starts,
                // so it is set when these messages arrive.
                case 0: {
                    emptyView.setVisibility(View.VISIBLE);
                    refreshView.stopLoadMore();
                    break;
                }
                case 1: {
                    emptyView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                }
                case 2: {
                    adapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                }
                case 3: {
                    adapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    break;
                }
                // msg.obj is the parsed summary from loadSummary; optDouble yields NaN and optInt
                // yields 0 for missing fields.
                case 5: {
                    JSONObject summary = (JSONObject) msg.obj;
                    calorieView.setText(AppUtils.calorieFormat.format(summary.optDouble("sumCalorie")));
                    mileageView.setText(AppUtils.mileageFormat.format(summary.optDouble("sumMileage")));
                    durationView.setText(TimeUtils.formatDuration(summary.optInt("sumDuration")));
                    dayView.setText(TimeUtils.formatDate(summary.optString("day")));
                    break;
                }
            }
        }
    };

    /**
     * Copying the handler to a local variable and checking it for null drops messages once
     * onDestroy has nulled the field.
     */
    private void sendMessage(int what) {
        Handler handler = messageHandler;
        if (handler != null)
            handler.obtainMessage(what).sendToTarget();
    }

    // records is only changed on the main thread, ahead of the message sent after this call.
    private void postRecords(final boolean clear, final ArrayList<HashMap<String, Object>> rows) {
        Handler handler = messageHandler;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a first-page response clears the list.
                    if (clear)
                        records.clear();
                    records.addAll(rows);
                }
            });
    }

    /**
     * Called from onCreate, from a tap on the empty view, from pull-down and from load-more; when
     * offline it shows the network error text and stops the refresh indicator without making any
     * request.
     */
    private void refreshHistory() {
        if (AppUtils.isNetworkAvailable(this)) {
            emptyView.setVisibility(View.GONE);
            loadHistoryPage();
            loadSummary();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(R.string.network_error));
            refreshView.stopRefresh();
        }
    }

    private void loadSummary() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                // The account id is appended directly to the summary endpoint, with no separator
                // added.
                String url = ApiUrls.summary + UserSession.getInstance().getAccountId();
                try {
                    result = HttpClient.get(url);
                    DebugLogger.log("ZZZZZ  " + result);
                    if (result == null) return;

                    if (result.length() <= 0) {
                        return;
                    }

                    try {
                        JSONObject summary = new JSONObject(result);
                        // Uses the same null check as sendMessage, so a summary that arrives after
                        // onDestroy is discarded.
                        if(messageHandler != null)
                            messageHandler.obtainMessage(5, summary).sendToTarget();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        initViews();

        // emptyView is found after initViews and doubles as a retry button.
        emptyView = findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshHistory();
            }
        });

        titleBar = new TitleBar(this, view -> finish(), null);
        titleBar.setLeftIcon(R.drawable.top_back);
        titleBar.setRightButton(R.string.edit, this);

        // When offline at start, only a toast appears; the list loads once the user taps the empty
        // view or pulls down.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getString(R.string.network_error));
        } else {
            refreshHistory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending messages and queued postRecords runnables; nulling the field then makes
        // the helpers ignore worker threads that are still running.
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
    }
}
