/*
 * Shows one ranking list fetched over HTTP. onCreate builds the views and then calls refresh,
 * which checks connectivity and starts a worker thread. The thread parses the JSON reply into a
 * new list and sends it with a message code to handler, which adds it to ranks and updates the
 * title and the adapter on the main thread. raceDate and handler are shared between that thread
 * and the UI.
 * onDestroy clears and nulls the handler so that later sends are dropped.
 */
package com.android.dk.yingerjian.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Ranks;
import com.andview.refreshview.XRefreshView;

import app.adapter.LoadMoreFooterView;
import app.adapter.RankAdapter2;
import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.TitleBar;

import base.BaseActivity;

import loader.NewsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.HttpClient;

public class RankRadomActivity extends BaseActivity {
    /**
     * The same list object is passed to RankAdapter2; handler message 1 appends the worker's rows
     * to it on the main thread and tells the adapter about them.
     */
    private List<Ranks> ranks = new ArrayList<Ranks>();
    LinearLayout headerLayout;
    RecyclerView recyclerView;
    private RankAdapter2 ranksAdapter;
    XRefreshView refreshView;
    LinearLayoutManager layoutManager;
    private NewsLoader viewListAdapter;
    private ArrayList<View> views;
    private TitleBar titleBar;
    /**
     * Written by the worker thread and read in handler case 1 to prefix the title.
     */
    String raceDate = "";
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The worker sends 0 when loading fails or finds no rows and 1 when rows were added;
            // codes 2 and 5 are never sent by this class.
            switch (msg.what) {
                case 0: {
                    refreshView.stopLoadMore();
                }
                break;
                case 1: {
                    if (msg.obj != null)
                        ranks.addAll((List<Ranks>) msg.obj);
                    // With no rows, the title and list are left unchanged.
                    if(ranks.size()==0)
                        return ;
                    titleBar.setTitleText(raceDate+getResources().getString(R.string.rank_tab_2));
                    ranksAdapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                }
                break;
                case 2: {
                    ranksAdapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                }
                break;
                case 5:{
                    ranksAdapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void initViews() {
        headerLayout = findViewById(R.id.header_layout);
        headerLayout.setBackgroundColor(0xff232323);
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setTitleText(getString(R.string.rank_tab_2));
        titleBar.setLeftIcon(R.drawable.title_bar_edit_follow);
        refreshView = findViewById(R.id.xrefreshview);
        refreshView.setPullLoadEnable(true);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        ranksAdapter = new RankAdapter2(this, ranks);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        views = new ArrayList<View>();
        viewListAdapter = new NewsLoader(this, views);
        recyclerView.setAdapter(ranksAdapter);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);

        ranksAdapter.setLoadMoreView(new LoadMoreFooterView(this));
        refreshView.K(false);
        refreshView.J(false);
        refreshView.I(true);
        // Pull-load was enabled earlier in this method, but these two calls leave both
        // pull-refresh and pull-load turned off.
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));
        refreshView
                .setOnRecyclerViewScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView,
                                                     int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx,
                                           int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                // This callback reloads the list through refresh.
                refresh();
            }

            @Override
            public void onLoadMore(boolean isSilence) {

            }
        });
    }

    private void sendMessage(int msgWhat) {
        // onDestroy nulls handler while a worker thread may still be running, so late results are
        // dropped here.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(msgWhat).sendToTarget();
        }
    }

    private void sendMessage(int msgWhat, Object obj) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(msgWhat, obj).sendToTarget();
        }
    }

    private void refresh() {
        if (AppUtils.isNetworkAvailable(this)) {
            loadRanks();
        } else {
            // Offline, no thread is started and only a toast explains why.
            refreshView.stopRefresh();
            AppUtils.showToast(getResources().getString(R.string.no_conn_tip));
        }
    }

    private void loadRanks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = net.ApiUrls.HOST + "/race/obtianRaceRank";
                try {
                    String response = HttpClient.get(url);
                    DebugLogger.log(response+"   XXXXX");
                    if (response != null && response.length() > 0) {
                        try{
                            // raceDate becomes empty when the key is missing.
                            raceDate = new JSONObject(response).optString("raceDate");
                            // getJSONArray throws when "rankList" is missing; the catch below
                            // prints the error and sends code 0.
                            JSONArray ranksJsonArr = new JSONObject(response).getJSONArray("rankList");
                            if (ranksJsonArr != null && ranksJsonArr.length() > 0) {
                                List<Ranks> loaded = new ArrayList<Ranks>();
                                for (int i = 0; i < ranksJsonArr.length(); i++) {
                                    JSONObject rankObject = ranksJsonArr.getJSONObject(i);
                                    // The rank number is the 1-based array position; missing
                                    // fields default to empty strings, and raceTime defaults to
                                    // "0".
                                    Ranks ranks2 = new Ranks(i + 1, rankObject.optString("avator", ""), rankObject.optString("nickName", ""), rankObject.optString("raceTime", "0"));
                                    loaded.add(ranks2);
                                }
                                // 给handler发消息
                                sendMessage(1, loaded);
                                return;
                            } else {
                                sendMessage(0);
                            }
                        }catch (Exception exc){
                            // A parse error prints and is reported to the handler as code 0.
                            exc.printStackTrace();
                            sendMessage(0);
                        }
                    } else {
                        // 给handler发消息
                        sendMessage(0);
                    }
                } catch (IOException e) {
                    // Network errors are reported to the handler as code 0.
                    e.printStackTrace();
                    // 给handler发消息
                    sendMessage(0);
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_random);
        initViews();
        // initViews runs first because refresh uses refreshView in its offline branch.
        refresh();
    }

    /**
     * 销毁Handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing pending messages stops handleMessage from touching views after the activity
            // is destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
