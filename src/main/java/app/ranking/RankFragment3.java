/*
 * Shows a paged PK ranking list under a header that holds the current user's own rank, inside an
 * XRefreshView container. onCreateView inflates or reuses the root view and reads the rank type
 * from the arguments; onActivityCreated then builds the views and, when the network is up, starts
 * two background threads, one for the user's own rank and one for a page of the list. Both threads
 * only post Messages to messageHandler, which updates the header views or notifies the adapter.
 * rankList is shared: worker threads hand their changes to the main thread, which fills or edits it
 * while the adapter reads it, so the adapter learns of changes only through the handler or
 * LikeResultCallback.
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.LikePKListActivity;
import com.android.dk.yingerjian.activity.VSActivity;
import com.android.dk.yingerjian.bean.Ranks;
import com.android.dk.yingerjian.views.BorderImageView;
import com.andview.refreshview.XRefreshView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.LoadMoreFooterView;
import app.adapter.RankAdapter;
import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.ImageLoader;
import net.ApiUrls;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

/**
 * Ranking 排行榜碎片
 */

public class RankFragment3 extends LifecycleLoggingFragment implements View.OnClickListener {
    XRefreshView refreshView;
    RecyclerView recyclerView;
    private View headerView;
    private RankAdapter adapter;
    private View rootView;
    LinearLayoutManager layoutManager;
    TextView myRankView;
    TextView userNameView;
    TextView spendTimeView;
    TextView likeCountView;
    BorderImageView avatarView;
    RelativeLayout likeLayout;
    /**
     * Starts at 1 but onCreateView overwrites it with the "id" argument, or 0 without arguments;
     * it is sent to RankAdapter, the my-rank query, like requests and LikePKListActivity.
     */
    int rankType = 1;
    /**
     * totalPage and currentPage are written by the list thread from the response's "total" and
     * "currentPage", and read by the load-more callback to decide whether another page exists.
     */
    private int totalPage;
    private int currentPage = 1;
    /**
     * Sent as the page length with each list request and used to number rows, as
     * (currentPage - 1) * pageSize + 1 + i.
     */
    private int pageSize = 10;
    /**
     * The same list instance is handed to RankAdapter and never reassigned, so edits show once the
     * adapter is notified.
     */
    List<Ranks> rankList = new ArrayList<>();
    TextView rankView;
    Typeface typeface;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Codes: 0 no data, 1 first page, 2 middle page, 3 own-rank JSON in obj,
     * 5 last page or no page left.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies can arrive after the fragment is detached; touching views or resources then
            // is skipped.
            if (!RankFragment3.this.isAdded()) {
                return;
            }
            switch (msg.what) {
                case 1//第一次加载
                    :
                    DebugLogger.log("第一个页面182  handler  第一次加载数据   type :  " + rankType + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    // A first page that produced no rows returns without notifying the adapter or
                    // calling refreshView.
                    if (rankList.size() == 0) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    return;
                // Cases 2 and 0 break out of the switch so they reach the stopLoadMore call at the
                // end; every other case returns before it.
                case 2://如果有数据 重新加载
                    DebugLogger.log("第一个页面202  handler  已有数据重新加载   type :  " + rankType + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    adapter.notifyDataSetChanged();
                    break;
                case 3://加载我的排名
                    DebugLogger.log("第一个页面219   handler  加载我的排名    type :  " + rankType + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    try {
                        // obj is the raw response string posted by loadMyRank.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // spendTime is split into two parts for display: 125 gives 125 / 60 = 2
                        // for formatMinutes and 125 % 60 = 5 for formatSeconds.
                        long time = jsonObject.optLong("spendTime");
                        setBigText(AppUtils.formatMinutes(time / 60) + ":" + AppUtils.formatSeconds(time % 60), spendTimeView);
                        ImageLoader.loadImage(getActivity(), ApiUrls.IMAGE_URL + jsonObject.optString("imageUrl"), avatarView);
                        userNameView.setText(jsonObject.optString("userName"));
                        myRankView.setText(jsonObject.optString("myRanking"));
                        // getUserRow returns an Object array; entries 13 and 14 are shown joined
                        // by a space, only when entry 13 is non-empty and not the text "null",
                        // otherwise rankView keeps its old text.
                        Object o[] = new LocalDataStore().getUserRow();
                        if (!o[13].toString().equals("null") && o[13].toString().length() > 0) {
                            rankView.setText(o[13].toString() + " " + o[14].toString());
                        }
                        long count = jsonObject.optLong("like");
                        // A positive count picks the zan drawable, zero or less picks zan02.
                        if (count > 0) {
                            setLikeCount(true, likeCountView, count);
                        } else {
                            setLikeCount(false, likeCountView, count);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                // Sent both when the last page arrives and when load-more finds no page left;
                // false is passed to g0.
                case 5://总页数                                                                                                                                      小于页面显示数据
                    DebugLogger.log("第一个页面242  handler  05  总页数   type :  " + rankType + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    adapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    return;
                case 0: //无数据
                    DebugLogger.log("第一个页面174  handler  00   无数据     type :  " + rankType + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    break;
                default:
                    return;
            }
            refreshView.stopLoadMore();
        }
    };

    //加载我的PK排名数据
    private void loadMyRank() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The rank type chosen in onCreateView decides which ranking the own-rank request
                // asks for.
                String url = ApiUrls.MY_RANK_URL + "?accountId=" + UserSession.getInstance().getAccountId() + "&type=" + rankType;
                try {
                    String response = HttpClient.get(url);
                    DebugLogger.log("url:url:url:mymymy  " + rankType + "   " + response);
                    // Responses of two characters or fewer are dropped, so an empty body such as
                    // {} never reaches the header and no message is sent.
                    if (response != null && response.length() > 2) {
                        messageHandler.obtainMessage(3, response).sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //加载PK排行表
    private void loadRankList() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The request asks for currentPage; the page number used below is the one the server
                // reports back.
                String url = ApiUrls.BASE_URL + "obtainWeekPkRank?page=" + currentPage + "&pageSize=" + pageSize;
                try {
                    String response = HttpClient.get(url);
                    DebugLogger.log("url:url:url:  " + rankType + response);
                    if (response == null) {
                        return;
                    }
                    if (response.length() <= 0) {
                        return;
                    }
                    try {
                        // The response text is parsed into a new JSONObject for each field read.
                        totalPage = new JSONObject(response).optInt("total");
                        currentPage = new JSONObject(response).optInt("currentPage");
                        // A total of 0 posts message 0 before the list is cleared, so rows already
                        // shown stay.
                        if (totalPage == 0) {
                            messageHandler.obtainMessage(0).sendToTarget();//无数据
                            return;
                        }
                        // Only page 1 clears the list; later pages append to it.
                        final boolean clearList = currentPage == 1 && rankList != null;
                        final List<Ranks> rows = new ArrayList<>();
                        JSONArray array = new JSONObject(response).getJSONArray("data");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                // The rank number comes from page and index: page 2, index 0 with
                                // pageSize 10 gives 11.
                                Ranks rank = new Ranks(jsonObject.optString("_id", ""),
                                        (currentPage - 1) * pageSize + 1 + i,
                                        jsonObject.optString("imageUrl", ""),
                                        jsonObject.optString("province", ""),
                                        jsonObject.optString("city", ""),
                                        jsonObject.optString("nickName", ""),
                                        jsonObject.optString("spendTime", "0"),
                                        jsonObject.optString("like", ""),
                                        jsonObject.optBoolean("isLike", false),
                                        jsonObject.optString("instruction", ""));
                                rows.add(rank);
                            }
                            messageHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (clearList) {
                                        rankList.clear();
                                    }
                                    rankList.addAll(rows);
                                }
                            });
                            DebugLogger.log("第一个页面type:  " + rankType + "  page :  " + currentPage + "  totalPage :  " + totalPage);
                            // Page 1 always takes message 1, even when it is also the last page;
                            // with total 3, page 2 posts 2 and page 3 posts 5.
                            if (currentPage == 1) {
                                messageHandler.obtainMessage(1).sendToTarget();
                            } else if (totalPage == currentPage) {
                                messageHandler.obtainMessage(5).sendToTarget();
                            } else {
                                messageHandler.obtainMessage(2).sendToTarget();
                            }
                        } else {
                            // A data array that is present but empty counts as no data.
                            messageHandler.obtainMessage(0).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageHandler.obtainMessage(0).sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures post message 0 so the handler still reaches its stopLoadMore
                    // call.
                    messageHandler.obtainMessage(0).sendToTarget();
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Needs rootView, so it must run after onCreateView; it is called from onActivityCreated.
     */
    private void initViews() {
        refreshView = rootView.findViewById(R.id.pullToRefresh);
        refreshView.setPullLoadEnable(true);
        recyclerView = rootView.findViewById(R.id.rankListRecyclerView);

        recyclerView.setHasFixedSize(true);
        adapter = new RankAdapter(getActivity(), rankList, rankType);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The header views below come from the layout RankAdapter inflates as its header, not from
        // rootView.
        headerView = adapter.setHeaderView(R.layout.rank_listview_header_item, recyclerView); //头部控件
        likeLayout = headerView.findViewById(R.id.header_like_layout);
        myRankView = headerView.findViewById(R.id.header_my_ranking);
        userNameView = headerView.findViewById(R.id.header_user_name);
        avatarView = headerView.findViewById(R.id.header_avatar);
        spendTimeView = headerView.findViewById(R.id.header_day_speed);
        likeCountView = headerView.findViewById(R.id.header_like_count);
        likeLayout.setOnClickListener(this);
        rankView = headerView.findViewById(R.id.header_wan_level);
        // The typeface is loaded from assets on each call and applied to the spend time and
        // my-rank header texts.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");
        spendTimeView.setTypeface(typeface);
        myRankView.setTypeface(typeface);
        recyclerView.setAdapter(adapter);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        adapter.setCustomLoadMoreView(new LoadMoreFooterView(getActivity()));
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setPullRefreshEnable(false);//设置刷新不可用
        // Both setPullLoadEnable(true) calls above are overridden here, leaving pull refresh and
        // pull load off while setAutoLoadMore stays on.
        refreshView.setPullLoadEnable(false);  //设置加载不可用
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }
        adapter.setOnRankClickListener(new RankAdapter.OnRankClickListener() {
            @Override
            public void onLikeClick(String accountId, TextView likeView, int position) {
                startLike(accountId, likeView, position);
            }

            @Override
            public void onAvatarClick(String fromId, String spendTime) {
                // Opens a PK screen only against another user; tapping the current user's own row
                // does nothing.
                if (!UserSession.getInstance().getAccountId().equals(fromId)) {
                    startActivity(new Intent(getActivity(), VSActivity.class).putExtra("type", "1").putExtra("enemyId", fromId).putExtra("spendTime", spendTime));
                }
            }
        });
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) //相当于下拉reload
            {
                // Resetting to page 1 makes the next list response clear rankList before adding
                // rows.
                currentPage = 1;
                loadMyRank();
                loadData();
            }

            @Override
            public void onLoadMore(boolean isSilence) //相当于上拉loadmore
            {
                // The page is advanced before the check: with totalPage 2 and currentPage 2 it
                // becomes 3, and since 2 >= 3 is false, message 5 is posted. currentPage stays 3
                // until a list response overwrites it.
                currentPage++;
                if (totalPage >= currentPage) {
                    loadData();
                } else {
                    messageHandler.obtainMessage(5).sendToTarget();
                }
            }
        });
    }

    /**
     * Runs on the main thread, called from messageHandler and LikeResultCallback; returns early
     * once the fragment is detached because getResources needs an attached fragment.
     */
    final void setLikeCount(boolean b, TextView textView, long count) {
        if (!isAdded()) return;
        textView.setText(" " + count);
        if (b) {
            Drawable drawableRight = getResources().getDrawable(R.drawable.zan);
            // setCompoundDrawables draws nothing without bounds, so each drawable is sized to its
            // minimum width and height before being placed in the bottom slot.
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            textView.setCompoundDrawables(null, null, null, drawableRight);
        } else {
            Drawable drawableRight = getResources().getDrawable(R.drawable.zan02);
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            textView.setCompoundDrawables(null, null, null, drawableRight);
        }
    }

    //加载数据
    private void loadData() {
        // When offline, no request is made and stopRefresh is called on refreshView.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadRankList();
        } else {
            refreshView.stopRefresh();
        }
    }

    public void startLike(final String accountId, final TextView likeView, final int position) {
        // The like request runs on its own thread; the row update comes back through LikeTask and
        // LikeResultCallback.
        new Thread(new LikeTask(this, accountId, position, likeView)).start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are built even when offline; only the first data load is skipped, with a toast.
        initViews();
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getString(R.string.noNetWorkConnect));
            return;
        }
        loadMyRank();
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_like_layout:
                startActivity(new Intent(getActivity(), LikePKListActivity.class).putExtra("type", rankType));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is kept across view recreation, so it is inflated only once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_rank, container, false);
        }
        // A reused rootView may still sit in its old container, and a View can have only one
        // parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        Bundle bundle = getArguments();
        // Read on every onCreateView, so rankType always follows the current arguments.
        rankType = bundle != null ? bundle.getInt("id") : 0;
        DebugLogger.log("第一个页面73 zzzzz onCreateView " + rankType);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setBigText(String txt, TextView view) {
        SpannableString spannableString = new SpannableString(txt);
        // The true flag makes 20 a size in dip, applied to the whole string.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
        spannableString.setSpan(sizeSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        view.setText(spannableString);
    }

    /*
     * Sends a like request for one ranking row on a worker thread, writes the server's answer into the
     * fragment's shared rankList on the main thread and hands the view update to LikeResultCallback there.
     * It reads rankType and rankList straight from RankFragment3.
     */
    static class LikeTask implements Runnable {
       final RankFragment3 fragment;
       final String accountId;
       final int position;
       final TextView likeView;

       LikeTask(RankFragment3 fragment, String accountId, int position, TextView likeView) {
          this.fragment = fragment;
          this.accountId = accountId;
          this.position = position;
          this.likeView = likeView;
       }

       @Override
       public void run() {
          try {
             JSONObject request = new JSONObject();
             request.put("accountId", this.accountId);
             request.put("likeType", "" + this.fragment.rankType);
             request.put("fromId", UserSession.getInstance().getAccountId());
             String response = HttpClient.postJson(ApiUrls.LIKE_URL, request);
             DebugLogger.log("第一个页面299   " + response);
             // Short or null responses leave the row and its view untouched.
             if (response != null && response.length() > 2) {
                boolean liked = false;
                long likeCount = (new JSONObject(response)).optLong("like");
                // Only the result "likeSuccess" marks the row liked; any other result stores false.
                if ((new JSONObject(response)).optString("result").equals("likeSuccess")) {
                   liked = true;
                }

                final boolean likedRow = liked;
                final long likeCountRow = likeCount;
                // position indexes rankList directly, so it must still match the row that was tapped.
                this.fragment.messageHandler.post(new Runnable() {
                   @Override
                   public void run() {
                      if (position < fragment.rankList.size()) {
                         Ranks rank = fragment.rankList.get(position);
                         rank.setLike("" + likeCountRow);
                         rank.setLike(likedRow);
                         fragment.rankList.set(position, rank);
                      }
                   }
                });
                // Views may only be touched on the main thread, so the update is posted there.
                this.fragment.getActivity().runOnUiThread(new LikeResultCallback(this, liked, likeCount));
             }
          } catch (Exception e) {
          }

       }
    }
}
