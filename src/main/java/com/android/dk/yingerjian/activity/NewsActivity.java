/*
 * Shows a paged news list for one category and loads its pages from the server. initViews wires a
 * RecyclerView and adapter to the shared newsList and hooks XRefreshView callbacks that reset or
 * advance the zero-based page and call loadNews. fetchNews requests the page on a background
 * thread, parses NewsBean items, and posts them and a numbered status to the handler, which
 * appends them to newsList and refreshes the adapter and the refresh view on the main thread.
 * onDestroy clears and nulls the handler, so sendMessage drops results from a thread that finishes
 * late.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.NewsBean;
import com.andview.refreshview.XRefreshView;

import app.adapter.LoadMoreFooterView;
import app.util.AppUtils;
import app.util.TitleBar;
import base.BaseActivity;
import net.ApiUrls;
import net.HttpClient;
import news.NewsAdapter;
import news.NewsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻列表
 */
public class NewsActivity extends BaseActivity {

    private TitleBar titleBar;

    private NewsAdapter newsAdapter;
    /**
     * The same list instance is handed to NewsAdapter, so items added here appear once the adapter
     * is notified. The list is never replaced, only cleared and appended to.
     */
    private List<NewsBean> newsList = new ArrayList<>();
    private List<NewsBean> cachedNews = new ArrayList<>();
    /**
     * Zero-based page index sent to the server. 0 means the first page and is the only value that
     * clears newsList.
     */
    private int page = 0;
    private int pageSize = 10;
    /**
     * Page count from the last response, which load-more compares against the next page index.
     */
    private int totalPages;
    /**
     * Category sent as the type query parameter. onCreate replaces this default with the "type"
     * extra.
     */
    String newsType = "1";
    private NewsLoader newsLoader;
    private ArrayList<View> viewList;

    XRefreshView refreshView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;


    /**
     * Created on the thread that builds the activity, so handleMessage runs there and can touch
     * views; background threads reach it only through sendMessage. The codes are 1 for the first
     * page loaded, 2 for a middle page, 5 for the last page, and 0 for nothing to show or a
     * failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //加载成功
                    if (newsList.size() == 0) {
                        return;
                    }
                    newsAdapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2:
                    newsAdapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                // The page that was not loaded is asked for again by the next load-more.
                case 0:
                    if (page > 0)
                        page = page - 1;
                    refreshView.stopLoadMore();
                    break;
                case 5:
                    newsAdapter.notifyDataSetChanged();
                    refreshView.g0(false);//到底了
                    break;
                default:
                    break;
            }
        }
    };


    private void initViews() {
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);
        // The title comes from the "title" extra set by the launching screen.
        titleBar.setTitleText(getIntent().getStringExtra("title"));
        titleBar.setLeftIcon(R.mipmap.back_black);
        refreshView = findViewById(R.id.xrefreshview);
        refreshView.setPullLoadEnable(true);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        newsAdapter = new NewsAdapter(this, newsList);
        // A tapped item opens HelpPageActivity with that item's title and url as extras.
        newsAdapter.setOnItemClickListener(new NewsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String title, String url, int position) {
                Intent intent = new Intent(NewsActivity.this, HelpPageActivity.class)
                        .putExtra("title", title)
                        .putExtra("url", url);
                startActivity(intent);
            }
        });
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        viewList = new ArrayList<>();

        // viewList starts empty when it is passed to NewsLoader.
        newsLoader = new NewsLoader(this, viewList);
        recyclerView.setAdapter(newsAdapter);

        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        newsAdapter.n(new LoadMoreFooterView(this));

        refreshView.K(false);

        refreshView.J(true);
        refreshView.I(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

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

        // Callback onRefresh restarts from page 0. Callback onLoadMore advances the page first and
        // requests it only while it is below totalPages. With totalPages 3, pages 0, 1 and 2 are
        // fetched; the next onLoadMore raises page to 3, fails 3 > 3 and sends 5 without a request.
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                page = 0;
                loadNews();
            }


            @Override
            public void onLoadMore(boolean isSilence) {
                page = page + 1;
                if ((totalPages > page)) {
                    loadNews();
                } else {
                    sendMessage(5);
                }

            }
        });
    }

    /**
     * The null check matters after onDestroy, which sets handler to null while a fetch thread may
     * still finish and call here.
     */
    private void sendMessage(int what) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * Clears and fills newsList on the handler's thread, ahead of the status sent next, so the
     * adapter's list is never changed by the fetch thread. Dropped like sendMessage after onDestroy.
     */
    private void postNews(final boolean clear, final List<NewsBean> items) {
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (clear) {
                        newsList.clear();
                    }
                    newsList.addAll(items);
                }
            });
        }
    }


    /**
     * Without a network no request is made: a load-more's page goes back, refreshView.stopRefresh is
     * called and a toast is shown.
     */
    private void loadNews() {
        if (AppUtils.isNetworkAvailable(NewsActivity.this)) {
            fetchNews();
        } else {
            if (page > 0)
                page = page - 1;
            refreshView.stopRefresh();
            AppUtils.showToast(getResources().getString(R.string.no_network));
        }

    }

    /**
     * page, pageSize and newsType are read when the thread runs, so the request uses the values
     * current at that moment. For example, the query tail is ?page=2&size=10&type=1.
     */
    private void fetchNews() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.NEWS_LIST_URL + "?page=" + page + "&size=" + pageSize + "&type=" + newsType;

                String response;
                try {
                    response = HttpClient.get(url);
                    // A null or empty body ends the fetch with code 0.
                    if (response == null) {
                        sendMessage(0);
                        return;
                    }

                    if (response.length() <= 0) {
                        sendMessage(0);
                        return;
                    }

                    try {
                        // A totalPages of 0, including a missing key since optInt yields 0, means
                        // no pages. Code 0 is then sent before newsList is touched.
                        totalPages = new JSONObject(response).optInt("totalPages");
                        if (totalPages == 0) {
                            sendMessage(0);
                            return;
                        }

                        // Clearing only after a usable response arrives keeps the old items
                        // visible when a first-page request fails.
                        //首页加载时清空以往数据
                        final boolean clear = page == 0 && newsList != null;
                        final List<NewsBean> items = new ArrayList<>();

                        // The response is parsed a second time here. getJSONArray throws if
                        // "content" is missing, and that lands in the catch below.
                        JSONArray data = new JSONObject(response).getJSONArray("content");

                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                // Missing text fields become empty strings.
                                NewsBean bean = new NewsBean(
                                        item.optString("title", ""),
                                        item.optString("subtitle", ""),
                                        item.optString("newsUrl", ""),
                                        item.optString("keyword", ""),
                                        item.optString("newsImageUrl")
                                );
                                items.add(bean);
                            }
                            postNews(clear, items);

                            // For example, with totalPages 3: page 0 sends 1, page 1 sends 2, and
                            // page 2 satisfies 3 == 2 + 1 and sends 5.
                            if (page == 0) {//首次加载
                                sendMessage(1);
                            } else if (totalPages == page + 1) {
                                //加载最后一页
                                sendMessage(5);
                            } else {//加载中间页
                                sendMessage(2);
                            }

                        } else {//无数据刷新一次
                            postNews(clear, items);
                            sendMessage(0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        sendMessage(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure sends code 0.
                    sendMessage(0);
                }
            }

        }).start();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity);
        // This category is used in the query, so it must be set before initViews starts any
        // loading.
        newsType = getIntent().getStringExtra("type");
        initViews();
        // Called only after initViews, which assigns refreshView.
        refreshView.startRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages and nulling the handler stops posted results from reaching the
        // views of a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
