/*
 * Shows a paged PK ranking list under a header that holds the current user's own rank, time, area
 * and like count. Two worker threads fetch the data. loadMyRank fills the header through message
 * 3. loadTotalRank posts the parsed Ranks for the shared rankList and code 0, 1, 2 or 5 to the
 * main-thread handler, which refreshes the adapter and the refresh view. onCreateView must run
 * first so rankType comes from the "id" argument before onActivityCreated builds the views and
 * starts the first loads.
 */
package app.ranking;

import android.content.Intent;
import android.content.res.Resources;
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
import app.util.DebugLogger;
import app.util.ImageLoader;
import util.UiUtil;
import net.ApiUrls;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

public class PkRankFragment extends LifecycleLoggingFragment implements View.OnClickListener {
    XRefreshView refreshView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    RelativeLayout likeLayout;
    TextView rankText;
    TextView nameText;
    TextView timeText;
    TextView likeText;
    TextView areaText;
    BorderImageView avatarView;
    Typeface typeface;
    private View rootView;
    private View headerView;
    private RankAdapter adapter;
    /**
     * Overwritten in onCreateView from the "id" argument, and set to 0 when there are no
     * arguments, so the 1 here holds only until then.
     */
    int rankType = 1;
    /**
     * A 1-based page number. After each list response it is replaced by the server's
     * "currentPage", and the load-more listener increments it.
     */
    private int currentPage = 1;
    /**
     * Sent as the page length with each list request and used to turn a row index into an
     * absolute rank number.
     */
    private int pageSize=10;
    /**
     * The same list object is handed to RankAdapter in initViews. The loader thread and LikeTask
     * post their changes to the main thread, where the list is changed in place, and the adapter
     * shows those changes only after a notifyDataSetChanged call.
     */
    List<Ranks> rankList = new ArrayList<>();
    /**
     * Taken from the response's "total" field; the load-more listener compares currentPage against
     * it.
     */
    private int totalPages;


    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so this
     * code runs there rather than on the loader threads. Cases that break fall through to
     * stopLoadMore() at the end; cases that return skip it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped, because the
            // adapter, views and resources may no longer be usable.
            if (isAdded()) {
                switch (msg.what) {
                    case 1:
                        DebugLogger.log("第一个页面182  handler  第一次加载数据   type :  " +
                                "" + rankType + "  page:  " + currentPage + " totalpage:   " + totalPages);
                        // With an empty list it returns without touching the adapter or calling
                        // stopRefresh().
                        if (rankList.size() != 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            return;
                        }
                        refreshView.stopRefresh();
                        return;
                    case 2:
                        DebugLogger.log("第一个页面202  handler  已有数据重新加载   type :  " +
                                "" + rankType + "  page:  " + currentPage + " totalpage:   " + totalPages);
                        adapter.notifyDataSetChanged();
                        break;
                    case 3:
                        DebugLogger.log("第一个页面219   handler  加载我的排名    type :  " +
                                "" + rankType + "  page:  " + currentPage + " totalpage:   " + totalPages);
                        try {
                            // msg.obj is the raw JSON string that loadMyRank posts.
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            // spendTime is a count of seconds split into minutes and seconds. For
                            // example, 125 gives 125/60 = 2 and 125%60 = 5; each part goes through
                            // a UiUtil formatter and the two are joined with a colon.
                            long spendTime = jsonObject.optLong("spendTime");
                            setSpendTime(UiUtil.formatMinutes(spendTime / 60) + ":" + UiUtil.formatSeconds(spendTime % 60), timeText);
                            // The server returns a relative image path, which is appended to a
                            // fixed base address.
                            ImageLoader.load(getActivity(), ApiUrls.IMAGE_URL + jsonObject.optString("imageUrl"), avatarView);
                            nameText.setText(jsonObject.optString("userName"));
                            rankText.setText(jsonObject.optString("myRanking"));
                            // The area comes from the locally stored user row, not from the
                            // response. Columns 13 and 14 are joined, and the line is skipped when
                            // column 13 is empty or is the literal string "null".
                            LocalDataStore localDataStore = new LocalDataStore();
                            Object[] ob = localDataStore.getUserRow();
                            if (!ob[13].toString().equals("null") && ob[13].toString().length() > 0) {
                                areaText.setText(ob[13].toString() + " " + ob[14].toString());
                            }
                            // optLong gives 0 when "like" is missing. A count above 0 shows the up
                            // icon; 0 shows the down icon.
                            long like = jsonObject.optLong("like");
                            if (like > 0) {
                                setLikeState(true, likeText, like);
                            } else {
                                setLikeState(false, likeText, like);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    case 0:
                        DebugLogger.log("第一个页面174  handler  00   无数据     type :  " +
                                "" + rankType + "  page:  " + currentPage + " totalpage:   " + totalPages);
                        break;
                    // Posted both when the last page has loaded and when load-more asks for a page
                    // past totalPages.
                    case 5:
                        DebugLogger.log("第一个页面242  handler  05  总页数   type :  " +
                                "" + rankType + "  page:  " + currentPage + " totalpage:   " + totalPages);
                        adapter.notifyDataSetChanged();
                        refreshView.g0(false);
                        return;
                    default:
                        return;
                }
                refreshView.stopLoadMore();
            }
        }
    };

    /**
     * Fetches the user's own rank for the current rankType. Responses of two characters or fewer
     * are ignored and leave the header unchanged. An IOException is only printed.
     */
    private void loadMyRank() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.PKRANK_URL + "?accountId=" + UserSession.getInstance().getAccountId() + "&type=" + rankType;
                String json = null;
                try {
                    json = HttpClient.get(url);
                    DebugLogger.log("url:url:url:mymymy  " + rankType + "   " + json);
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
     * The request asks for currentPage, which is then read back from the response, so the
     * server's page number replaces the value the listeners set.
     */
    private void loadTotalRank() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.RANKING_URL + "obtainTotalPkRank?page=" + currentPage + "&pageSize=" + pageSize;
                String json = null;
                try {
                    json = HttpClient.get(url);
                    DebugLogger.log("url:url:url:  " + rankType + json);
                    // A null response returns without posting any message.
                    if (json == null) return;
                    if (json.length() > 0) {
                        try {
                            totalPages = new JSONObject(json).optInt("total");
                            currentPage = new JSONObject(json).optInt("currentPage");
                            // A total of 0 posts code 0 and parses no rows.
                            if (totalPages == 0) {
                                handler.obtainMessage(0).sendToTarget();
                                return;
                            }
                            // Page 1 clears the list, so a refresh replaces the rows instead of
                            // adding to them.
                            final boolean clearList = currentPage == 1 && rankList != null;
                            final List<Ranks> rows = new ArrayList<>();
                            JSONArray jsonArray = new JSONObject(json).getJSONArray("data");
                            Message message;
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Ranks rank = new Ranks(
                                            jsonObject.optString("_id", ""),
                                            (currentPage - 1) * pageSize + 1 + i,
                                            jsonObject.optString("imageUrl", ""),
                                            jsonObject.optString("province", ""),
                                            jsonObject.optString("city", ""),
                                            jsonObject.optString("nickName", ""),
                                            jsonObject.optString("spendTime", "0"),
                                            jsonObject.optString("like", ""),
                                            jsonObject.optBoolean("isLike", false),
                                            jsonObject.optString("instruction", "")
                                    );
                                    rows.add(rank);
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (clearList) {
                                            rankList.clear();
                                        }
                                        rankList.addAll(rows);
                                    }
                                });
                                DebugLogger.log("第一个页面" + "type:  " + rankType + "  page :  " + currentPage + "  totalPage :  " + totalPages);
                                // Page 1 always posts 1, even when totalPages is also 1. The last
                                // page posts 5, and every other page posts 2.
                                if (currentPage == 1) {
                                    message = handler.obtainMessage(1);
                                } else if (totalPages == currentPage) {
                                    message = handler.obtainMessage(5);
                                } else {
                                    message = handler.obtainMessage(2);
                                }

                            } else {
                                message = handler.obtainMessage(0);
                            }
                            message.sendToTarget();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.obtainMessage(0).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a network failure, code 0 makes the handler reach stopLoadMore().
                    handler.obtainMessage(0).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Must run after onCreateView, because the adapter is built with the current rankType. The
     * header is inflated by the adapter itself, so its widgets are looked up under headerView and
     * not under rootView.
     */
    private void initViews() {
        refreshView = rootView.findViewById(R.id.refreshView);
        refreshView.setPullLoadEnable(true);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        adapter = new RankAdapter(getActivity(), rankList, rankType);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        headerView = adapter.setHeaderView(R.layout.layout_pk_myinfo, recyclerView);
        likeLayout = headerView.findViewById(R.id.layout_like_detail);
        rankText = headerView.findViewById(R.id.txt_myrank);
        nameText = headerView.findViewById(R.id.txt_username);

        avatarView = headerView.findViewById(R.id.img_avatar);
        timeText = headerView.findViewById(R.id.txt_spend_time);
        likeText = headerView.findViewById(R.id.txt_like);
        likeLayout.setOnClickListener(this);
        areaText = headerView.findViewById(R.id.txt_area);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");
        timeText.setTypeface(typeface);
        rankText.setTypeface(typeface);
        recyclerView.setAdapter(adapter);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        adapter.setLoadMoreView(new LoadMoreFooterView(getActivity()));
        // The later setPullLoadEnable(false) call is the one that lasts. It leaves both
        // pull-refresh and pull-load off, with setAutoLoadMore(true) set earlier.
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter.setOnRankClickListener(new RankAdapter.OnRankClickListener() {
            @Override
            public void onLikeClick(String accountId, TextView likeText, int pos) {
                sendLike(accountId, likeText, pos);
            }

            @Override
            public void onAvatarClick(String accountID, String spendTime) {
                // Tapping your own row does nothing. Any other row opens VSActivity with type "1",
                // the row's account id and its spendTime.
                if (!UserSession.getInstance().getAccountId().equals(accountID))
                    startActivity(new Intent(getActivity(), VSActivity.class).putExtra("type", "1").putExtra("enemyId", accountID).putExtra("spendTime", spendTime));
            }
        });
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                currentPage = 1;
                loadMyRank();
                loadData();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                currentPage++;
                if (totalPages >= currentPage) {
                    loadData();
                } else {
                    handler.obtainMessage(5).sendToTarget();
                }
            }
        });
    }

    /**
     * The boolean in AbsoluteSizeSpan makes the 20 a dip value. The span covers the whole string.
     */
    public void setSpendTime(String mSpendTime, TextView timeText) {
        SpannableString ss = new SpannableString(mSpendTime);
        //AbsoluteSizeSpan（）设置绝对字体大小
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(20, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeText.setText(ss);
    }

    /**
     * Called from both the handler and LikeUiUpdater. isAdded guards getResources, which needs an
     * attached fragment.
     */
    final void setLikeState(boolean liked, TextView likeText, long like) {
        if (isAdded()) {
            likeText.setText(" " + like);
            Drawable drawable = liked ? getResources().getDrawable(R.drawable.icon_pklist_up) : getResources().getDrawable(R.drawable.icon_pklist_down);
            // setCompoundDrawables draws nothing without explicit bounds. The icon is placed below
            // the count, which has a leading space.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            likeText.setCompoundDrawables(null, null, null, drawable);
        }
    }

    /**
     * When offline it skips the request and calls stopRefresh() directly.
     */
    private void loadData() {
        if (UiUtil.isNetworkAvailable(getActivity()))
            loadTotalRank();
        else
            refreshView.stopRefresh();
    }

    /**
     * pos must be a valid index into rankList. LikeTask uses it to update that row and the passed
     * TextView.
     */
    public void sendLike(String accountId, TextView likeText, int pos) {
        new Thread(new LikeTask(this, accountId, pos, likeText)).start();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // When offline the views are still built, but nothing is loaded until a later refresh.
        if (UiUtil.isNetworkAvailable(getActivity())) {
            loadMyRank();
            loadData();
        } else {
            UiUtil.showToast(getString(R.string.string_error_net));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_like_detail) {
            // The rankType goes as an int extra named "type".
            startActivity(new Intent(getActivity(), LikePKListActivity.class).putExtra("type", rankType));
        }
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // The root view is cached across view recreation. It is detached from any previous parent
        // because a View can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_ranklist, container, false);
        }

        // 保证只有一个 parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        Bundle args = getArguments();
        // Read on every onCreateView, so rankType follows the latest arguments.
        rankType = (args != null) ? args.getInt("id") : 0;
        DebugLogger.log("第一个页面73 zzzzz " + "onCreateView " + rankType);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*
     * Runs on a worker thread started by sendLike. It posts a like from the current user to accountId
     * for the fragment's rankType, then has the returned count and state written into the fragment's
     * rankList at position on the main thread. The visible update is handed to LikeUiUpdater there.
     */
    static class LikeTask implements Runnable {

        final PkRankFragment fragment;
        final String accountId;
        final int position;
        final TextView view;

        LikeTask(PkRankFragment fragment, String accountId, int position,TextView view) {
            this.fragment = fragment;
            this.accountId = accountId;
            this.position = position;
            this.view = view;
        }

        @Override
        public void run() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("accountId", accountId);
                obj.put("likeType", "" + fragment.rankType);
                obj.put("fromId", UserSession.getInstance().getAccountId());

                String json = HttpClient.postJson(ApiUrls.like_url, obj);
                DebugLogger.log("第一个页面299   " + json);

                // Responses of two characters or fewer leave the row and the view untouched.
                if (json != null && json.length() > 2) {
                    final long like = new JSONObject(json).optLong("like");
                    // Only a result of exactly "likeSuccess" counts as liked; any other result is
                    // shown as not liked.
                    final boolean isLike = new JSONObject(json).optString("result").equals("likeSuccess");

                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (position >= fragment.rankList.size()) return;
                            Ranks rank = fragment.rankList.get(position);
                            rank.setLike("" + like);
                            // The two setLike overloads store the count as a string and the liked state as a
                            // boolean.
                            rank.setLike(isLike);
                            fragment.rankList.set(position, rank);
                        }
                    });

                    fragment.getActivity().runOnUiThread(
                            new LikeUiUpdater(this, isLike, like));
                }
            } catch (Exception ignored) {}
        }
    }

    /*
     * Runs on the main thread and applies the count and icon to the TextView held by the LikeTask, but
     * only while the fragment is still attached.
     */
    static class LikeUiUpdater implements Runnable {

        final LikeTask task;
        final boolean liked;
        final long likeCount;

        LikeUiUpdater(LikeTask task, boolean liked, long likeCount) {
            this.task = task;
            this.liked = liked;
            this.likeCount = likeCount;
        }

        @Override
        public void run() {
            if (task.fragment.isAdded()) {
                task.fragment.setLikeState(liked, task.view, likeCount);
            }
        }
    }
}
