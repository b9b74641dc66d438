/*
 * Shows a paged list of mall products in a RecyclerView inside an XRefreshView, and opens a
 * product's link when it is tapped. requestProducts runs on a worker thread, parses one page and
 * reports the outcome with a what-code, through applyProducts, which first puts the page into the
 * beans list the adapter shows on the main thread, or through sendUiMessage. The main-thread
 * handler then notifies the adapter and updates the refresh view. The
 * page field drives both the request URL and the outcome code, and pageCount from the last
 * response decides how far loading goes.
 */
package com.android.dk.yingerjian.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.MallBean;
import com.andview.refreshview.XRefreshView;

import adapter.NewsLoader;
import base.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.ApiUrls;
import net.HttpClient;

import app.adapter.LoadMoreFooterView;
import app.adapter.MallAdapter;

import app.util.DebugLogger;
import app.util.AppUtils;

public class MallActivity extends BaseActivity {

    private app.util.TitleBar titleBar;
    private MallAdapter mallAdapter;
    private List<MallBean> beans=new ArrayList<>();
    private ArrayList<View> views;
    private NewsLoader bannerAdapter;
    /**
     * Zero-based page index sent to the server; page 0 means a fresh load that replaces beans.
     */
    private int page=0;
    private int pageSize=10;


    XRefreshView refreshView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    String  type="1";
    /**
     * totalPages from the latest response; a value of 0 ends the load with message 0.
     */
    private int pageCount;

    private void requestProducts(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String string=null;
                // Example: page 2 with size 10 appends page=2&size=10 to the base URL.
                String url=ApiUrls.MALL_PRODUCTS_URL+"page="+page+"&size="+pageSize;
                try {
                    string=HttpClient.get(url);
                    DebugLogger.log(string+"   XXXXX");
                    // A null or empty body sends message 0, which calls stopLoadMore without
                    // notifying the adapter.
                    if(!(string!=null&&string.length()>0)){
                        sendUiMessage(0);
                    }else {
                        pageCount = new JSONObject(string).optInt("totalPages");
                        if (pageCount == 0)
                            sendUiMessage(0);
                        else {
                            // Page 0 replaces the list rather than adding to it.
                            final boolean replace = page==0&&beans!=null;
                            final List<MallBean> loaded = new ArrayList<>();
                            JSONArray jsonArray = new JSONObject(string).getJSONArray("content");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int a = 0; a < jsonArray.length(); a++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(a);
                                    // Missing keys become empty strings: the first four through
                                    // the explicit default, the rest through optString's own
                                    // default.
                                    MallBean mallBean = new MallBean(jsonObject.optString("title", ""),jsonObject.optString("productImageUrl", ""),jsonObject.optString("detailUrl", ""),jsonObject.optString("keyword", ""),jsonObject.optString("shopName"),
                                            jsonObject.optString("originalPrice"),jsonObject.optString("price"),jsonObject.optString("shopCity"));
                                    loaded.add(mallBean);
                                }
                                // Outcome codes: 1 after the first page, 5 when this page is the
                                // last, 2 otherwise; e.g. with totalPages 3, page 2 gives 5 and
                                // page 1 gives 2.
                                if (page == 0)
                                    applyProducts(replace, loaded, 1);
                                else {
                                    if (pageCount == page + 1)
                                        applyProducts(replace, loaded, 5);
                                    else
                                        applyProducts(replace, loaded, 2);
                                }
                            }else {
                                applyProducts(replace, loaded, 0);
                            }

                        }
                    }
                } catch (IOException e) {
                    // Network errors and other exceptions send message 0.
                    e.printStackTrace();
                    sendUiMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUiMessage(0);
                }

            }
        }).start();

    }

    private void initViews() {
        titleBar=new app.util.TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MallActivity.this.finish();
            }
        }, null);
        titleBar.setTitle(getString(R.string.mall));
        titleBar.setLeftIcon(R.drawable.ic_back);
        refreshView = findViewById(R.id.mall_refresh_view);
        refreshView.setPullLoadEnable(true);
        recyclerView = findViewById(R.id.mall_list);
        recyclerView.setHasFixedSize(true);
        // The adapter gets the beans list that requestProducts fills; new items appear after the
        // handler calls notifyDataSetChanged.
        mallAdapter=new MallAdapter(this,beans);
        mallAdapter.setOnItemClickListener(new MallAdapter.OnMallItemClickListener() {
            @Override
            public void onItemClick(String title,  String link,int position) {
                // The title and position are ignored; only the link is passed on, with an empty
                // package name.
                openProductLink("",link);
            }
        });
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        views=new ArrayList<>();
        bannerAdapter=new NewsLoader(this,views);


        recyclerView.setAdapter(mallAdapter);


        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        mallAdapter.n(new LoadMoreFooterView(this));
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
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // Callback onRefresh resets to page 0 and reloads from the start.
                page=0;
                loadProductsIfOnline();

            }

            @Override
            public void onLoadMore(boolean isSilence) {
                page=page+1;
                // Example: with pageCount 3, page moves to 1 and then 2 and each loads; at 3 the
                // check 3 > 3 fails, so message 5 is sent. The page is advanced before the check
                // either way.
                if(pageCount>page)
                    loadProductsIfOnline();
                else
                    sendUiMessage(5);
            }

        });

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    if(page>0)
                        page=page-1;
                    refreshView.stopLoadMore();
                    break;
                case 1:
                    // If the first page yielded no items, nothing is notified and stopRefresh is
                    // not called.
                    if(beans.size()==0)
                        return;
                    mallAdapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    break;
                case 2:
                    mallAdapter.notifyDataSetChanged();
                    refreshView.stopLoadMore();
                    break;
                case 5:
                    mallAdapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The handler is null after onDestroy, so a worker that finishes late posts nothing.
     */
    private void sendUiMessage(int request){
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(request).sendToTarget();
        }

    }

    private void applyProducts(final boolean replace, final List<MallBean> loaded, final int what){
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (replace)
                        beans.clear();
                    beans.addAll(loaded);
                    h.handleMessage(h.obtainMessage(what));
                }
            });
        }
    }

    private void loadProductsIfOnline(){
        // When offline, no request starts; stopRefresh is called and a toast reports the network
        // problem.
        if(AppUtils.isNetworkAvailable(MallActivity.this))
            requestProducts();
        else {
            if(page>0)
                page=page-1;
            refreshView.stopRefresh();
            AppUtils.showToast(getResources().getString(R.string.network_connection_abnormal));
        }
    }

    public void openProductLink(String packageName, String link){

        Intent intent=null;
        // When the checked package is installed, the link goes out as a plain ACTION_VIEW intent;
        // otherwise a chooser asks which browser to use.
        if ( isAppInstalled(this,"com.taobao.taobao")){
            intent=new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(link);
            intent.setData(content_url);
        }else {
            Intent webIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent=Intent.createChooser(webIntent, getString(R.string.select_browser));
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall);
        // type is read from the launching intent and is null when the extra is absent.
        type=getIntent().getStringExtra("type");
        initViews();
        refreshView.startRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages and nulling the handler stops a worker that finishes after
        // destruction from updating the views.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
    public  boolean isAppInstalled(Context context, String packagename) {
        // Null or empty names return false; otherwise getApplicationInfo throws
        // NameNotFoundException for unknown packages, which becomes false.
        // GET_UNINSTALLED_PACKAGES also counts packages that were removed but kept their data.
        if(packagename==null||"".equals(packagename))
            return false;
        try{
            ApplicationInfo info =  context.getPackageManager().getApplicationInfo(packagename,PackageManager.GET_UNINSTALLED_PACKAGES
            );
            return  true;
        }catch(PackageManager.NameNotFoundException e){
            return  false;
        }
    }
}
