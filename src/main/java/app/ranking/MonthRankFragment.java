/*
 * Shows a paged monthly ranking list for one device type, with a header that holds the current
 * user's own rank. Worker threads fetch JSON over HTTP, hand parsed rows or the raw reply to the
 * handler thread, and post numbered messages to the handler, which then updates the views. onCreateView
 * must run first to inflate rootView and read the arguments; onActivityCreated then builds the
 * views and starts both loads. The paging counters currentPage and totalPages are written by
 * worker threads and read by the load-more callback.
 */
package app.ranking;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.LikeListActivity;
import com.android.dk.yingerjian.bean.Ranks;
import com.android.dk.yingerjian.views.BorderImageView;
import com.andview.refreshview.XRefreshView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.LikeRankAdapter;
import app.adapter.LoadMoreFooterView;
import api.ApiUrls;
import api.HttpClient;
import user.LocalDataStore;
import user.UserSession;
import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.ImageLoader;

/**
 * Displays the monthly ranking list and the current user's own ranking.
 */
public class MonthRankFragment extends LifecycleLoggingFragment implements View.OnClickListener {
    XRefreshView refreshView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private LikeRankAdapter adapter;
    /**
     * Passed to the adapter and the like-list screen, and sent as the type query parameter;
     * onCreateView sets it from the "id" argument, or to 0 when there are no arguments.
     */
    private int type = 1;
    /**
     * Selects the ranking endpoint in loadRanks, where "1", "3" and "7" pick the bicycle, rowing
     * machine and elliptical machine URLs; it is also sent with the my-rank request.
     */
    private String deviceType = "1";
    /**
     * Page counter that is reset to 1 on refresh, incremented on load-more, and overwritten by the
     * server's currentPage after each list response.
     */
    private int currentPage=1;
    /**
     * Used to turn a page number and a row index into an overall rank position.
     */
    private int pageSize=10;
    /**
     * Backing list shared with the adapter; rows parsed by worker threads are added to it on the
     * handler thread, which then notifies the adapter.
     */
    List<Ranks> ranks = new ArrayList<Ranks>();
    private View headerView;
    private View rootView;//避免重复创建
    RelativeLayout likeLayout;
    TextView rankText, nameText, mileageText, likeText, deviceText;
    BorderImageView avatarView;
    Typeface typeface;
    /**
     * Page count taken from the server's "total" field; load-more requests another page only while
     * this is at least currentPage.
     */
    private int totalPages;
    /**
     * Bound to the looper of the thread that constructs the fragment; workers post what 0 for no
     * data, 1 for the first page, 2 for a middle page, 5 for the last page or past the end, and 3
     * with the own-rank JSON in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Every update is skipped once the fragment is detached, because the views and
            // resources belong to an activity that may be gone.
            if (isAdded()) {
                switch (msg.what) {
                    // Leaves the list as it was.
                    case 0:{
                        DebugLogger.log("第一个页面174  handler  00   无数据     type :  " + type +"  page:  "+ currentPage +" totalpage:   "+totalPages);
                        break;
                    }
                    case 2: {
                        DebugLogger.log("第一个页面202  handler  已有数据重新加载   type :  " + type +"  page:  "+ currentPage +" totalpage:   "+ totalPages);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case 1: {
                        DebugLogger.log("第一个页面182  handler  第一次加载数据   type :  " + type +"  page:  "+ currentPage +" totalpage:   "+ totalPages);
                        // If a first-page load produced an empty list, the refresh view is left
                        // untouched.
                        if (ranks.size()==0)
                            return;
                        adapter.notifyDataSetChanged();
                        refreshView.stopRefresh();
                        return;
                    }
                    case 5: {
                        DebugLogger.log("第一个页面242  handler  05  总页数   type :  " + type +"  page:  "+ currentPage +" totalpage:   "+ totalPages);
                        adapter.notifyDataSetChanged();
                        refreshView.g0(false);
                        return;
                    }
                    case 3: {
                        DebugLogger.log("第一个页面219   handler  加载我的排名    type :  " + type +"  page:  "+ currentPage +" totalpage:   "+ totalPages);
                        try {
                            // The raw reply from loadMyRank arrives in msg.obj and is parsed here
                            // on the handler thread.
                            JSONObject rankJson = new JSONObject(msg.obj.toString());
                            setDistanceText(AppUtils.decimalFormat.format(rankJson.optDouble("sumMileage")), mileageText);
                            // The avatar path from the reply is appended to a fixed host to form
                            // the full URL.
                            ImageLoader.loadImage(getActivity(),ApiUrls.IMAGE_URL +
                                    rankJson.optString("imageUrl"), avatarView);
                            nameText.setText(rankJson.optString("userName"));
                            rankText.setText(rankJson.optString("myRanking"));
                            LocalDataStore testDB = new LocalDataStore();
                            Object[] userInfo = testDB.getUserRow();
                            // The device text comes from the locally stored user row, not from the
                            // reply, and is set only when entry 13 is non-empty and not the string
                            // "null".
                            if (!userInfo[13].toString().equals("null") && userInfo[13].toString().length()>0)deviceText.setText(userInfo[13].toString() + " " + userInfo[14].toString());
                            // The filled icon is chosen whenever the like count is above zero, so
                            // a count of 0 shows the plain icon.
                            if (rankJson.optLong("like")>0) {
                                setLikeState(true,likeText, rankJson.optLong("like"));
                            } else {
                                setLikeState(false,likeText,rankJson.optLong("like"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    default:
                        return;
                }
                // only the empty and reload cases stop the refresh here
                refreshView.stopLoadMore();
            }
        }
    };


    /**
     * Loads ranking results from platform (web service).
     *
     */
    private void loadRanks() {
        // Runs on a worker thread because network calls are not allowed on the main thread;
        // results reach the UI only through handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json;
                String url="";
                if (deviceType.equals("1"))
                    url=ApiUrls.BASE_URL+"obtainDynamicBicycleMonthRank";
                else  if (deviceType.equals("3"))
                    url=ApiUrls.BASE_URL+"obtainRowingMachineMonthRank";
                else  if (deviceType.equals("7"))
                    url=ApiUrls.BASE_URL+"obtainEllipticalMachineMonthRank";
                url=url+"?page="+currentPage+"&pageSize="+pageSize;

                try {
                    json = HttpClient.get(url);
                    DebugLogger.log("url:url:url:  " + MonthRankFragment.this.type+   json);
                    // An empty reply posts no message at all.
                    if (json == null || json.length() <= 0)
                        return;

                    Message msg;
                    try{
                        // The reply is parsed again for each field, and "total" is treated as a
                        // page count.
                        totalPages = new JSONObject(json).optInt("total");
                        currentPage =new JSONObject(json).optInt("currentPage");
                        // A total of 0 posts what 0 and leaves the list unchanged.
                        if (totalPages==0){
                            handler.obtainMessage(0).sendToTarget();
                        }else {
                            // Page 1 replaces the list, while later pages append to it.
                            final boolean firstPage = currentPage==1;
                            final List<Ranks> pageRanks = new ArrayList<Ranks>();
                            JSONArray array = new JSONObject(json).getJSONArray("data");
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // The overall rank is (currentPage - 1) * pageSize + 1 + i, so
                                    // page 2 at index 0 gives 11; missing strings default to empty
                                    // and isLike defaults to false.
                                    final JSONObject object = array.getJSONObject(i);
                                    //获取data 数据

                                    Ranks rank =
                                            new Ranks(object.optString("_id", ""),
                                                    (currentPage - 1) * pageSize + 1 + i,
                                                    object.optString("imageUrl", ""),
                                                    object.optString("province", ""),
                                                    object.optString("city", ""),
                                                    object.optString("nickName", ""),
                                                    object.optDouble("sumMileage"),
                                                    object.optString("like", ""),
                                                    object.optBoolean("isLike", false),
                                                    object.optString("instruction", "")
                                            );
                                    pageRanks.add(rank);
                                }
                                DebugLogger.log("第一个页面"   +"type:  " +type+"  page :  "  + currentPage +"  totalPage :  "+totalPages);
                                // Page 1 gives what 1, the last page gives 5 and any other page
                                // gives 2; for example, total 3 with currentPage 3 gives 5.
                                msg=currentPage==1?handler.obtainMessage(1):
                                        (totalPages==currentPage?handler.obtainMessage(5):handler.obtainMessage(2));

                            } else {
                                    msg = handler.obtainMessage(0);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (firstPage && ranks != null) ranks.clear();
                                    ranks.addAll(pageRanks);
                                }
                            });
                            msg.sendToTarget();
                        }
                    }catch (Exception e){
                        // Parse errors are printed, and what 0 is posted.
                        e.printStackTrace();
                        handler.obtainMessage(0).sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network failure posts what 0.
                    handler.obtainMessage(0).sendToTarget();
                }
            }
        }).start();
    }
    /**
     * Fetches the current user's rank for this type and deviceType on a worker thread and hands
     * the raw JSON to handler case 3.
     */
    private void loadMyRank() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json;
                try {
                    json = HttpClient.get(ApiUrls.MY_RANK_URL + "?accountId=" + UserSession.getInstance().getAccountId() + "&type=" + type+ "&deviceType=" + MonthRankFragment.this.deviceType);
                    DebugLogger.log("url:url:url:mymymy  " + MonthRankFragment.this.type+  "   " +  json);
                    // Replies of two characters or fewer, such as an empty object, are ignored,
                    // and the header keeps its previous content.
                    if (json != null && json.length() > 2) {
                        handler.obtainMessage(3, json).sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Must run after onCreateView because it looks up views in rootView; it also creates the
     * adapter over the shared ranks list, plus the header whose views the handler fills.
     */
    private void initViews() {
        refreshView=rootView.findViewById(R.id.custom_view);
        refreshView.setPullLoadEnable(true);

        recyclerView = rootView.findViewById(R.id.pull_refresh_list);
        recyclerView.setHasFixedSize(true);
        adapter = new LikeRankAdapter(getActivity(),ranks,type);
        layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The header views below come from the inflated header, not from rootView.
        headerView = adapter.setHeaderView(R.layout.layout_like_rank_header,recyclerView);
        likeLayout = headerView.findViewById(R.id.rank_like_layout);
        rankText = headerView.findViewById(R.id.tv_rank);
        nameText = headerView.findViewById(R.id.tv_name);
        avatarView = headerView.findViewById(R.id.iv_avatar);
        mileageText = headerView.findViewById(R.id.tv_mileage);
        likeText = headerView.findViewById(R.id.tv_like);
        likeLayout.setOnClickListener(this);
        deviceText = headerView.findViewById(R.id.tv_dangan_desc);
        // Loads a typeface from the app assets for the rank and mileage numbers.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");
        mileageText.setTypeface(typeface);
        rankText.setTypeface(typeface);
        recyclerView.setAdapter(adapter);

        refreshView.setAutoLoadMore(true);

        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        adapter.setLoadMoreView(new LoadMoreFooterView(getActivity()));
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);
        // Like clicks from rows go to likeRank with the row position, which LikeTask uses to
        // update the same list entry.
        adapter.setListener(new LikeRankAdapter.OnLikeClickListener() {
            @Override
            public void onLikeClick(String accountId, TextView likeText, int position) {
                MonthRankFragment.this.likeRank(accountId, likeText, position);
            }
        });
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // This callback restarts at page 1 and reloads both the user's rank and the list.
                currentPage=1;
                loadMyRank();
                refreshData();
            }
            @Override
            public void onLoadMore(boolean isSilence) {
                // Moves to the next page, and once past totalPages it posts what 5 without a
                // request; for example, totalPages 3 with currentPage 3 becomes 4 and posts 5.
                currentPage++;
                if (totalPages>=currentPage){
                    refreshData();
                }else {
                    handler.obtainMessage(5).sendToTarget();
                }
            }

        });


    }

    /**
     * Shows the count after a space, with either the filled or the plain icon; bounds must be set
     * because setCompoundDrawables draws with the drawable's own bounds.
     */
    final void setLikeState(boolean liked, TextView likeText, long like) {
        if (isAdded()) {
            likeText.setText(" " + like);
            Drawable left;
            if (liked) {
                left = getResources().getDrawable(R.drawable.ic_action_good);
            } else {
                left = getResources().getDrawable(R.drawable.ic_good);
            }
            left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
            likeText.setCompoundDrawables(left, null, null, null);
        }
    }

    /**
     * Loads the list only when a network is available.
     */
    private void refreshData() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadRanks();
        } else {
            refreshView.stopRefresh();
        }
    }

    /**
     * Runs the like request on its own thread, and the result is applied back through
     * LikeUiUpdater.
     */
    public void likeRank(String accountId, TextView likeText, int position) {
        new Thread(new LikeTask(this,accountId,position,likeText)).start();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadMyRank();
            refreshData();
        } else {
            AppUtils.showToast(getString(R.string.network_unavailable));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rank_like_layout: {
                startActivity(new Intent(getActivity(), LikeListActivity.class)
                        .putExtra("type", type));
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused; it is detached from any earlier parent because a
        // view that has a parent cannot be added again.
        if (rootView == null) {
            rootView=inflater.inflate(R.layout.fragment_month_rank, container, false);
        }
        ViewGroup parent=(ViewGroup)rootView.getParent();
        if (parent!=null){
            parent.removeView(rootView);
        }
        Bundle arg = getArguments();
        type = arg != null ? arg.getInt("id") : 0;
        // Without arguments, deviceType keeps its current value.
        deviceType = arg != null ? arg.getString("deviceType") : deviceType;
        DebugLogger.log("第一个页面73 zzzzz onCreateView " +type);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Appends "km", sizing the number at 20dp and the unit at 15dp; for example, "5.20" becomes
     * "5.20km", with characters 0 to 4 at 20dp and 4 to 6 at 15dp.
     */
    public void setDistanceText(String mileage, TextView mileageText) {
        SpannableString mileageSpan = new SpannableString(mileage + "km");
        mileageSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, mileageSpan.length() - 2, Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);
        mileageSpan.setSpan(new AbsoluteSizeSpan(15, true), mileageSpan.length() - 2, mileageSpan
                .length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mileageText.setText(mileageSpan);
    }
}
