/*
 * Shows a paged ranking list for one device type, topped by a header with the current user's own
 * rank, distance, location and likes, and lets the user like other entries. onActivityCreated
 * builds the list and header in initViews, then, when the network is up, starts fetchMyRank and
 * fetchRanks on background threads. Those threads parse JSON, update the paging counters, hand
 * parsed rows to handler for the shared ranks list, and post numbered messages to handler, which
 * refreshes the adapter and header.
 * A like click runs RankLikeTask off the main thread, patches the matching Ranks entry, then
 * updates the tapped TextView through runOnUiThread.
 */
package app.ranking;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.LikeRankAdapter;
import app.adapter.LoadMoreFooterView;
import app.network.ApiUrls;
import app.network.HttpClient;
import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.ImageLoader;
import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.LikeListActivity;
import com.android.dk.yingerjian.bean.Ranks;
import com.android.dk.yingerjian.views.BorderImageView;
import com.andview.refreshview.XRefreshView;
import user.LocalDataStore;
import user.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, used only for the header's liked area.
 */
public class RankFragment extends LifecycleLoggingFragment implements View.OnClickListener {


    /**
     * Ranking type sent with the my-rank request and to LikeListActivity; onCreateView replaces it
     * from the "id" argument, setting it to 0 when there are no arguments.
     */
    private int type = 1;
    /**
     * Device code that picks the ranking endpoint in fetchRanks: "1" the bicycle endpoint, "3" the
     * rowing machine one, "7" the elliptical one. It stays "1" when no arguments are given.
     */
    String deviceType = "1";
    private View rootView, headerView;
    RelativeLayout likeLayout;
    TextView rankingText, nameText, distanceText, locationText, likeText;
    BorderImageView avatarView;
    Typeface typeface;
    /**
     * Paging counters written by the fetch thread from the response's "currentPage" and "total"
     * fields and read by the refresh callbacks and the handler's log lines.
     */
    private int currentPage = 1, totalPage;
    private int pageSize = 10;
    /**
     * Shared with LikeRankAdapter, which is built on this same list, so entries are changed in
     * place with clear, add and set rather than by replacing the list.
     */
    List<Ranks> ranks = new ArrayList<>();
    private LikeRankAdapter adapter;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    XRefreshView refreshView;


    /**
     * Opens LikeListActivity with the current ranking type when the header's liked area is tapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_liked: {
                startActivity(new Intent(getActivity(), LikeListActivity.class).putExtra("type", type));
                break;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_rank, container, false);
        }
        //缓存的rootView需要判断是否已经被加载过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        Bundle argument = getArguments();
        // Arguments are read on every view creation, so type and deviceType follow the current
        // arguments even though the view tree is reused.
        type = argument != null ? argument.getInt("id") : 0;
        deviceType = argument != null ? argument.getString("deviceType") : deviceType;
        DebugLogger.log("第一个页面73 zzzzz onCreateView " + type);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Downloads one page of rankings on a new thread and reports to handler with a message code: 0
     * for failure, no data or a JSON error, 1 for the first page, 2 for a middle page, 5 for the last
     * page. A null or empty body ends the thread without any message.
     */
    private void fetchRanks() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "";

                // Any other deviceType leaves url without a path.
                if (deviceType.equals("1")) {
                    url = ApiUrls.RANK_BASE_URL + "obtainDynamicBicycleDayRank";
                } else if (deviceType.equals("3")) {
                    url = ApiUrls.RANK_BASE_URL + "obtainRowingMachineDayRank";
                } else if (deviceType.equals("7")) {
                    url = ApiUrls.RANK_BASE_URL + "obtainEllipticalMachineDayRank";

                }
                url = url + "?page=" + currentPage + "&pageSize=" + pageSize;

                String result;
                try {
                    result = HttpClient.get(url);
                    DebugLogger.log("url:url:url:  " + url + "     " + type + result);
                    if (result == null) {
                        return;
                    }
                    if (result.length() <= 0) {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network failure reports code 0, which the handler logs before reaching its
                    // final refreshView call.
                    handler.obtainMessage(0).sendToTarget();
                    return;
                }
                try {
                    // totalPage of 0 means there is nothing to show and reports code 0.
                    totalPage = new JSONObject(result).optInt("total");
                    currentPage = new JSONObject(result).optInt("currentPage");
                    if (totalPage == 0) {
                        handler.obtainMessage(0).sendToTarget();
                        return;
                    }

                    // A response for page 1 replaces the list; later pages are appended after the
                    // existing entries.
                    final boolean firstPage = currentPage == 1;
                    final List<Ranks> pageRanks = new ArrayList<>();
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject object;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            object = jsonArray.getJSONObject(i);
                            // Rank numbers continue across pages: with pageSize 10, the fifth
                            // entry (i = 4) of page 3 gets (3 - 1) * 10 + 1 + 4 = 25. Missing
                            // string fields become empty text and a missing isLike becomes false.
                            Ranks rank = new Ranks(object.optString("_id", ""), (currentPage - 1) * pageSize + 1 + i,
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
                        // The shared list is changed on the handler's thread, ahead of the message below.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (firstPage) {
                                    ranks.clear();
                                }
                                ranks.addAll(pageRanks);
                            }
                        });
                        DebugLogger.log("第一个页面type:  " + type + "  page :  " + currentPage + "  totalPage :  " + totalPage);
                        // Page 1 is tested first, so a single-page result (currentPage 1, total 1)
                        // reports code 1, not 5.
                        if (currentPage == 1) {
                            handler.obtainMessage(1).sendToTarget();
                        } else if (totalPage == currentPage) {
                            handler.obtainMessage(5).sendToTarget();
                        } else {
                            handler.obtainMessage(2).sendToTarget();
                        }
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(0).sendToTarget();
                    return;
                }
                // Reached when the data array is empty, which reports code 0.
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();

    }

    /**
     * Loads the current user's own rank for the header on a new thread and sends the raw body to
     * handler as code 3; null bodies, bodies of two characters or fewer, and network errors send
     * nothing.
     */
    private void fetchMyRank() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.MY_RANK_URL + "?accountId=" + UserSession.getInstance().getAccountId() + "&type=" + type + "&deviceType=" + deviceType;

                String result;
                try {
                    result = HttpClient.get(url);
                    DebugLogger.log("url:url:url:mymymy  " + type + "   " + result);

                    if (result == null) {
                        return;
                    }

                    if (result.length() <= 2) {
                        return;
                    }

                    handler.obtainMessage(3, result).sendToTarget();

                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }


    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; all widget updates from the fetch threads go through it. The isAdded check
     * drops messages that arrive after the fragment is detached, before any view or getActivity
     * use.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            // Cases 1, 3 and 5 and the default return early; only case 0 and case 2 reach the
            // refreshView call at the end.
            switch (msg.what) {
                case 0:
                    DebugLogger.log("第一个页面174  handler  00   无数据     type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    break;
                case 1: // 刷新 ranking 数据
                    DebugLogger.log("第一个页面182  handler  第一次加载数据   type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    // An empty list leaves the adapter and refreshView untouched for this message.
                    if (ranks.size() == 0) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    return;
                case 2://  加载更多数据
                    DebugLogger.log("第一个页面202  handler  已有数据重新加载   type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    adapter.notifyDataSetChanged();
                    break;
                // Sent both by fetchRanks for the final page and by the load-more callback once
                // currentPage passes totalPage.
                case 5://  已加载到最后一页
                    DebugLogger.log("第一个页面242  handler  05  总页数   type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    adapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    return;
                case 3: //排行榜单 顶部 “我的排行”显示（ 仅限于个人排名） 如： 排名 距离 点赞
                    DebugLogger.log("第一个页面219   handler  加载我的排名    type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);

                    try {
                        // The body is parsed again from msg.obj; a JSON error only logs and leaves
                        // the header as it was.
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // sumMileage is formatted by AppUtils.DISTANCE_FORMAT, then setDistance
                        // splits it into a large number and a small unit.
                        setDistance(AppUtils.DISTANCE_FORMAT.format(object.optDouble("sumMileage")), distanceText);
                        // imageUrl from the response is used as a path and prefixed with a fixed
                        // host.
                        String headImageUrl = ApiUrls.IMAGE_URL + object.optString("imageUrl");
                        ImageLoader.loadImage(getActivity(), headImageUrl, avatarView);
                        nameText.setText(object.optString("userName"));
                        rankingText.setText(object.optString("myRanking"));
                        // Location comes from locally stored user info rather than the response:
                        // two entries are joined with a space, and only when the first is neither
                        // empty nor the text "null".
                        Object[] myObjects = new LocalDataStore().getUserRow();
                        if (!myObjects[13].toString().equals("null") && myObjects[13].toString().length() > 0) {
                            locationText.setText(myObjects[13].toString() + " " + myObjects[14].toString());
                        }
                        // Any positive count shows the bold like icon; zero or less shows the
                        // light one.
                        long like = object.optLong("like");
                        if (like > 0) {
                            updateLike(true, likeText, like);
                        } else {
                            updateLike(false, likeText, like);
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                default:
                    return;
            }
            refreshView.stopLoadMore();
        }
    };


    /**
     * 更新“喜欢”文本内容
     *
     * @param isLike   是否已点赞
     * @param likeText 显示点赞数的TextView
     * @param like     点赞数
     */
    final void updateLike(boolean isLike, TextView likeText, long like) {

        // Returns before touching resources when detached, since getResources needs an attached
        // fragment.
        if (!isAdded()) {
            return;
        }
        // The text is the count with a leading space, e.g. 12 becomes " 12", which keeps it apart
        // from the icon on its left.
        likeText.setText(" " + like);
        Drawable likeDraw;
        if (isLike) {
            likeDraw = getResources().getDrawable(R.drawable.like_bold);
        } else {
            likeDraw = getResources().getDrawable(R.drawable.like_light);
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set to its
        // minimum size first; without this the icon would have empty bounds and not show.
        likeDraw.setBounds(0, 0, likeDraw.getMinimumWidth(), likeDraw.getMinimumHeight());
        likeText.setCompoundDrawables(likeDraw, null, null, null);
    }

    /**
     * 网络可用时加载排行数据，否则结束刷新
     */

    private void startFetch() {
        // Only the list is fetched here; the header's own rank is fetched separately by
        // fetchMyRank.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchRanks();
        } else {
            refreshView.stopRefresh();
        }
    }


    /**
     * 点击喜欢任务线程
     *
     * @param accId    ：用户ID
     * @param view     ：显示点赞数的TextView
     * @param position ：列表中的位置
     */
    public void likeUser(String accId, TextView view, int position) {

        // Each click starts its own thread; position is the index into ranks used to patch the
        // entry when the response arrives.
        new Thread(new RankLikeTask(this, accId, position, view)).start();
    }

    /**
     * Holds the fragment so the worker can reach ranks, deviceType and getActivity after the
     * click.
     */
    class RankLikeTask implements Runnable {

        final String accountId;
        final int position;
        final TextView view;
        final RankFragment fragment;

        RankLikeTask(RankFragment context, String accId, int position, TextView v) {
            view = v;
            fragment = context;
            accountId = accId;
            this.position = position;
        }


        @Override
        public void run() {

            try {

                JSONObject param = new JSONObject();
                param.put("accountId", accountId);
                param.put("fromId", UserSession.getInstance().getAccountId());
                // likeType "3" is added only for deviceType "3"; other device types send no
                // likeType.
                if (fragment.deviceType.equals("3")) {
                    param.put("likeType", "3");
                }
                String result = HttpClient.postJson(ApiUrls.LIKE_URL, param);
                DebugLogger.log("第一个页面299   " + result);
                if (result == null) {
                    return;
                }

                // Null bodies and bodies of two characters or fewer end the task without changing
                // the list or the UI.
                if (result.length() <= 2) {
                    return;
                }
                final long like = new JSONObject(result).optLong("like");
                // isLike is true only when "result" is exactly "likeSuccess"; any other value
                // marks the entry as not liked while still storing the returned count.
                final boolean isLike = new JSONObject(result).optString("result").equals("likeSuccess");

                // The count is stored as text and the flag separately; set writes back the same
                // object at the position given at click time, on the main thread.
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position >= fragment.ranks.size()) return;
                        Ranks rank = fragment.ranks.get(position);
                        rank.setLike(like + "");
                        rank.setLike(isLike);
                        fragment.ranks.set(position, rank);
                    }
                });


                // Any exception in this method, from the request, the parsing or the list index,
                // is swallowed and the UI is left unchanged.
                fragment.getActivity().runOnUiThread(new LikeUiUpdater(this, isLike, like));

            } catch (Exception ignored) {
            }
        }

        /**
         * Carries the result to the main thread and updates only the tapped TextView, not the
         * adapter.
         */
        class LikeUiUpdater implements Runnable {

            final RankLikeTask task;
            final boolean liked;
            final long likeCount;

            LikeUiUpdater(RankLikeTask t, boolean isLiked, long likeCount) {
                task = t;
                liked = isLiked;
                this.likeCount = likeCount;
            }

            @Override
            public void run() {
                // Skips the update when the fragment was detached while the request ran.
                if (task.fragment.isAdded()) {
                    task.fragment.updateLike(liked, task.view, likeCount);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews runs before the network check so the list and header exist even offline; the
        // handler relies on adapter, refreshView and the header views being set.
        initViews();
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getString(R.string.network_bad));
            return;
        }
        // The header and the list are fetched on separate threads, so their messages can reach
        // handler in either order.
        fetchMyRank();//获取我排行参数 如： 排名 距离 点赞
        startFetch();
    }

    /**
     * Creates the adapter on the shared ranks list, takes the header view from the adapter and
     * finds every header widget inside it, then sets the rank font, the footer and the refresh
     * callbacks.
     */
    private void initViews() {
        refreshView = rootView.findViewById(R.id.rootRefreshView);
        refreshView.setPullLoadEnable(true);
        recyclerView = rootView.findViewById(R.id.rv_staff);
        recyclerView.setHasFixedSize(true);

        // type is passed as read in onCreateView, which runs before this method.
        adapter = new LikeRankAdapter(getActivity(), ranks, type);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        headerView = adapter.o(R.layout.item_rank_head, recyclerView);

        likeLayout = headerView.findViewById(R.id.rl_liked);
        rankingText = headerView.findViewById(R.id.tv_rank_number);
        nameText = headerView.findViewById(R.id.tv_name);
        avatarView = headerView.findViewById(R.id.bi_avatar);
        distanceText = headerView.findViewById(R.id.tv_distance);
        likeText = headerView.findViewById(R.id.tv_liked);
        likeLayout.setOnClickListener(this);
        locationText = headerView.findViewById(R.id.tv_location);

        // One bold condensed font asset is loaded and used for both the distance and the rank
        // number.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");
        distanceText.setTypeface(typeface);
        rankingText.setTypeface(typeface);
        recyclerView.setAdapter(adapter);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        adapter.n(new LoadMoreFooterView(getActivity()));
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setPullRefreshEnable(false);
        // The last setPullLoadEnable call here passes false, and pull refresh is also set to
        // false.
        refreshView.setPullLoadEnable(false);

        // Like taps inside list rows reach likeUser with the row's account id, its like TextView
        // and its position.
        adapter.setListener(new LikeRankAdapter.OnLikeClickListener() {
            @Override
            public void onLikeClick(String accId, TextView view, int position) {
                likeUser(accId, view, position);
            }
        });

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                // Pull-down resets currentPage to 1 before checking the network, then fetches both
                // the header and the list again.
                currentPage = 1;
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showToast(getString(R.string.network_bad));
                    return;
                }
                fetchMyRank();//初次加载数据需要获取我排行的参数 如： 排名 距离 点赞
                startFetch();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // The page counter advances before the check; e.g. with totalPage 3 and
                // currentPage 3 it becomes 4, 3 >= 4 fails, and code 5 is sent without a request.
                currentPage = currentPage + 1;
                if (totalPage >= currentPage) {
                    startFetch();
                } else {
                    handler.obtainMessage(5).sendToTarget();
                }
            }
        });
    }


    public void setDistance(String distance, TextView view) { //参数 distance参数 需转为String
        SpannableString spannableString = new SpannableString(distance + "km");
        // Appends "km" and sizes the two parts in dp: for "12.34" the text "12.34km" has length 7,
        // so 20 dp covers 0 to 5 ("12.34") and 15 dp covers 5 to 7 ("km").
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0, spannableString.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), spannableString.length() - 2, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        view.setText(spannableString);
    }
}
