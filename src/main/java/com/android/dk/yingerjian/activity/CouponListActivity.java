/*
 * Shows the current account's coupons in a RecyclerView. Coupons are fetched as a JSON array on a
 * background thread and carried in message 1 to handler, which appends them to the shared coupons
 * list that the adapter also reads. The worker never touches views or that list: it posts a
 * numbered message to handler, which runs on the main thread, refreshes the adapter and calls the
 * XRefreshView completion methods. onCreate builds the views before the first refreshCoupons, and
 * onDestroy nulls the handler so late results from a running thread are dropped.
 */
package com.android.dk.yingerjian.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Coupon;
import com.andview.refreshview.XRefreshView;

import app.adapter.LoadMoreFooterView;

import base.BaseActivity;

import coupon.CouponAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.HttpClient;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.TitleBar;

import user.UserSession;

public class CouponListActivity extends BaseActivity{
    private TitleBar titleBar;
    /**
     * Filled on the main thread from the loader thread's message 1 and read by the adapter there;
     * loadCoupons only ever appends to it.
     */
    private List<Coupon> coupons = new ArrayList<>();
    RecyclerView recyclerView;
    private CouponAdapter couponAdapter;
    LinearLayoutManager layoutManager;
    XRefreshView refreshView;

    private void initView() {
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CouponListActivity.this.finish();
            }
        }, null);
        titleBar.setTitle(getString(R.string.coupon));
        titleBar.setBackIcon(R.drawable.icon_left);

        refreshView = findViewById(R.id.refreshView);
        refreshView.setPullLoadEnable(true);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        couponAdapter = new CouponAdapter(CouponListActivity.this, coupons);
        couponAdapter.setOnCouponActionListener(new CouponAdapter.OnCouponActionListener() {
            @Override
            public void onCouponResult(String action, boolean success, String token, String code, String message) {
                // A failed coupon action shows the message it reports and closes the whole screen.
                if (!success) {
                    AppUtils.showAlert(CouponListActivity.this, message);
                    CouponListActivity.this.finish();
                }
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(couponAdapter);

        //以下是配置xRefreshView
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        couponAdapter.n(new LoadMoreFooterView(this));
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setPullRefreshEnable(false);
        // These last two calls override the earlier setPullLoadEnable(true), leaving both pull
        // gestures off. Loading then starts from onCreate and from the listener below.
        refreshView.setPullLoadEnable(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(CouponListActivity.this, DividerItemDecoration.VERTICAL));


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
        // Listener method onRefresh reloads through refreshCoupons, while onLoadMore only posts
        // message 5 so the adapter is refreshed and g0(false) is called.
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                refreshCoupons();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                sendHandlerMessage(5);
            }
        });
    }

    /**
     * Main-thread handler that turns worker results into UI updates. 1 means coupons were parsed,
     * 0 means nothing was loaded, and 5 comes from listener onLoadMore. Case 2 has no break, so
     * it also runs case 0's stopLoadMore().
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    coupons.addAll((List<Coupon>) msg.obj);
                    // With an empty list the view is left as it is, and stopRefresh is not called.
                    if (coupons.size() == 0) {
                        return;
                    }

                    couponAdapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2:
                    couponAdapter.notifyDataSetChanged();
                case 0:
                    refreshView.stopLoadMore();
                    break;
                case 5:
                    couponAdapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    break;
            }
        }
    };

    private void loadCoupons() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The account id from UserSession goes into the query string, and the request runs
                // on this new thread, not the main thread.
                String url = net.ApiUrls.HOST + "/yej/coupon/obtainMyTodayCouponList?accountId="
                        + UserSession.getInstance().getAccountId();
                try {
                    String response = HttpClient.get(url);

                    DebugLogger.log(UserSession.getInstance().getAccountId() + "   vvvvvvvvvvv   " + response);

                    // A null or empty body counts as no data and is reported as message 0.
                    if (response == null || response.length() <= 0) {
                        sendHandlerMessage(0);
                        return;
                    }

                    try {
                        // The body must be a JSON array of coupon objects, and missing fields
                        // default to empty strings or false. A parse error is printed and reported
                        // as message 0.
                        JSONArray records = new JSONArray(response);
                        List<Coupon> loaded = new ArrayList<>();

                        if (records.length() > 0) {
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);

                                Coupon coupon = new Coupon(record.optString("couponName", ""), record.optBoolean("isUsed", false),
                                        record.optString("redeemCode", ""), record.optString("denomination", ""), record.optString("taobaoUrl", ""));
                                loaded.add(coupon);
                            }

                            sendHandlerMessage(1, loaded);

                        } else {
                            sendHandlerMessage(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendHandlerMessage(0);
                    }
                } catch (IOException ignored) {
                    // A network failure is reported the same way as an empty result.
                    sendHandlerMessage(0);
                }
            }
        }).start();
    }

    /**
     * Copies the field into a local so the null check and the send use the same reference. Once
     * onDestroy has set handler to null, results from a still-running thread are silently dropped.
     */
    private void sendHandlerMessage(int msgId) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            Message message = currentHandler.obtainMessage(msgId);
            message.sendToTarget();
        }
    }

    private void sendHandlerMessage(int msgId, Object obj) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            Message message = currentHandler.obtainMessage(msgId, obj);
            message.sendToTarget();
        }
    }

    private void refreshCoupons() {
        // Offline, no thread starts; stopRefresh is called and a no-network toast is shown.
        if (AppUtils.isNetworkAvailable(this)) {
            loadCoupons();
        } else {
            refreshView.stopRefresh();
            AppUtils.showToast(getResources().getString(R.string.no_net));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);
        initView();
        refreshCoupons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops queued messages and nulls the field so sendHandlerMessage stops posting.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
