/*
 * Shows a paged weekly ranking list for one device type, with a header card holding the current
 * user's own rank. Two worker threads fetch the data. loadRanks parses pages of entries into the
 * shared ranks list, and loadMyRank fetches the header data. Both report back through numbered
 * handler messages, so views are only touched on the main thread. Arguments are read in
 * onCreateView before onActivityCreated builds the views and starts both loads. Like taps in rows
 * go to RankLikeTask, which updates ranks and hands a LikeUiUpdate back to the UI thread.
 */
package app.ranking;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.ImageLoader;
import net.ApiUrls;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

public class RankFragment2 extends LifecycleLoggingFragment implements View.OnClickListener {
    /**
     * Page count taken from the server's "total"; compared with currentPage to decide whether
     * load-more fetches again.
     */
    private int totalPage;//总页数
    private View rootView, headerView;
    XRefreshView refreshView;
    RecyclerView recyclerView;
    private LikeRankAdapter adapter;
    LinearLayoutManager layoutManager;
    RelativeLayout likeButton;
    TextView rankingText;
    TextView userNameText;
    BorderImageView avatarImage;
    TextView distanceText;
    TextView likeCountText;
    TextView tagText;
    /**
     * Read from the "id" argument. It is sent as the type query in loadMyRank and passed to the
     * adapter and LikeListActivity.
     */
    private int type = 1;
    /**
     * Chooses the ranking endpoint in loadRanks: "1", "3" and "7" each map to a different
     * week-rank URL.
     */
    private String deviceType = "1";
    /**
     * Set to 1 on refresh and incremented on load-more, then overwritten by the "currentPage" the
     * server returns.
     */
    private int currentPage = 1;
    /**
     * Sent as the page length with each list request and used to number entries, so rank numbers
     * run on across pages.
     */
    private int pageSize = 10;
    Typeface typeface;
    /**
     * Filled on the main thread from pages loadRanks parses, drawn by the adapter and edited by
     * RankLikeTask. The adapter holds this same list instance, so it is cleared and added to, never
     * replaced.
     */
    List<Ranks> ranks = new ArrayList<>();
    /**
     * Message codes: 0 no data or fetch failure, 1 first page loaded, 2 a middle page loaded, 3
     * my-rank JSON in obj, 5 last page reached. Codes 0 and 2 break out of the switch and reach
     * refreshView.stopLoadMore(); the others return before it.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Workers can finish after the fragment is detached, when views and getActivity() are
            // no longer usable.
            if (!isAdded()) return;
            switch (msg.what) {
                case 0:
                    DebugLogger.log("第一个页面174  handler  00   无数据     type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    break;
                case 1://第一次加载数据
                    DebugLogger.log("第一个页面182  handler  第一次加载数据   type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    // An empty first page leaves the list and the refresh view untouched.
                    if (ranks.size() == 0) return;
                    adapter.notifyDataSetChanged();
                    refreshView.stopRefresh();
                    return;
                case 2:
                    DebugLogger.log("第一个页面202  handler  已有数据重新加载   type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    DebugLogger.log("第一个页面219   handler  加载我的排名    type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    try {
                        JSONObject jo = new JSONObject(msg.obj.toString());
                        showDistance(AppUtils.decimalFormat.format(jo.optDouble("sumMileage")), distanceText);
                        ImageLoader.load(getActivity(), ApiUrls.IMAGE_URL + jo.optString("imageUrl"), avatarImage);
                        userNameText.setText(jo.optString("userName"));
                        rankingText.setText(jo.optString("myRanking"));

                        // Columns 13 and 14 of the local user row, joined by a space, form the tag
                        // text. This happens only when column 13 is non-empty and not the text
                        // "null"; otherwise the tag keeps its layout text.
                        Object[] o = new LocalDataStore().getUserRow();
                        if(!o[13].toString().equals("null")&&o[13].toString().length() >0) {
                            String type = o[13].toString()+" "+ o[14].toString();
                            tagText.setText(type);
                        }

                        // Any positive count shows the liked icon; zero, or a missing field for
                        // which optLong gives 0, shows the unliked icon.
                        long like = jo.optLong("like");
                        if (like > 0) {
                            setLikeState(true, likeCountText, like);
                        } else {
                            setLikeState(false, likeCountText, like);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                case 5:
                    DebugLogger.log("第一个页面242  handler  05  总页数   type :  " + type + "  page:  " + currentPage + " totalpage:   " + totalPage);
                    adapter.notifyDataSetChanged();
                    refreshView.g0(false);
                    return;
                default:
                    return;
            }
            refreshView.stopLoadMore();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation and detached from any previous parent
        // so it can be attached again.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_rank2, container, false);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) parent.removeView(rootView);
        Bundle b = getArguments();
        // Without arguments, type becomes 0 and deviceType keeps its default "1".
        type = b != null ? b.getInt("id") : 0;
        deviceType = b != null ? b.getString("deviceType") : deviceType;
        DebugLogger.log("第一个页面73 zzzzz onCreateView " + type);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are built before the network check, so the header and list exist even when the
        // first load is skipped offline.
        initViews();
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getString(R.string.network_fail));
            return;
        }
        loadMyRank();
        refreshData();
    }

    private void initViews() {
        refreshView = rootView.findViewById(R.id.refresh);
        refreshView.setPullLoadEnable(true);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        adapter = new LikeRankAdapter(getActivity(), ranks,type);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The header is inflated through the adapter and sits inside the list's first row, so all
        // header lookups use headerView, not rootView.
        headerView = adapter.inflateHeaderView(R.layout.rank_header, recyclerView);
        likeButton = headerView.findViewById(R.id.click_like);
        rankingText = headerView.findViewById(R.id.ranking_number);
        userNameText = headerView.findViewById(R.id.user_name);
        avatarImage = headerView.findViewById(R.id.user_avatar);
        distanceText = headerView.findViewById(R.id.distance);
        likeCountText = headerView.findViewById(R.id.like_count);
        likeButton.setOnClickListener(this);
        tagText = headerView.findViewById(R.id.type_text);
        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/DINCond-Bold.otf");
        distanceText.setTypeface(typeface);
        rankingText.setTypeface(typeface);
        recyclerView.setAdapter(adapter);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        // Later calls override these: the final setPullLoadEnable(false) is the setting that
        // holds, and pull-to-refresh is turned off as well.
        refreshView.setPullLoadEnable(true);


        adapter.setFooter(new LoadMoreFooterView(getActivity()));
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);

        adapter.setListener(new LikeRankAdapter.OnLikeClickListener() {
            @Override
            public void onLikeClick(String accountId, TextView likeCount, int position) {
                likeRank(accountId, likeCount, position);
            }
        });
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            // refresh
            @Override
            public void onRefresh(boolean isPullDown) {
                // Reset so the next load-more counts from page 1; loadRanks then replaces it with
                // the page number the server returns.
                currentPage = 1;
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showToast(getString(R.string.network_fail));
                } else {
                    loadMyRank();
                    refreshData();
                }
            }

            // load more
            @Override
            public void onLoadMore(boolean isSilence) {
                // Example: with totalPage 3 and currentPage 3, the increment gives 4, which
                // exceeds 3. No fetch is made, and message 5 finishes loading.
                currentPage++;
                if (totalPage >= currentPage) {
                    refreshData();
                } else {
                    handler.obtainMessage(5).sendToTarget();
                }
            }
        });
    }

    /**
     * getResources() needs an attached fragment, hence the isAdded guard. setCompoundDrawables
     * draws with the bounds already set on the drawable, so they are set first to its own minimum
     * size.
     */
    final void setLikeState(boolean isLike, TextView likeCount, long likeCounts) {
        if (isAdded()) {
            likeCount.setText(" " + likeCounts);
            Drawable drawable = isLike ? getResources().getDrawable(R.mipmap.liked) : getResources().getDrawable(R.mipmap.unlike);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            likeCount.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Each call starts a new thread; the results only reach the views through handler messages.
     */
    final private void loadRanks() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    String url = "";
                    if (deviceType.equals("1"))
                        url = ApiUrls.baseUrl + "obtainDynamicBicycleWeekRank";
                    else if (deviceType.equals("3"))
                        url = ApiUrls.baseUrl + "obtainRowingMachineWeekRank";
                    else if (deviceType.equals("7"))
                        url = ApiUrls.baseUrl + "obtainEllipticalMachineWeekRank";
                    url = url + "?page=" + currentPage + "&pageSize=" + pageSize;

                    response = HttpClient.get(url);
                    DebugLogger.log("url:url:url:  " + type + response);
                    // A null or empty body ends the thread without sending any message.
                    if (response == null || response.length() <= 0) {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures are reported as code 0, the same as an empty result.
                    handler.obtainMessage(0).sendToTarget();
                    return;
                }
                try {
                    // The same response text is parsed again for each field read.
                    totalPage = new JSONObject(response).optInt("total");
                    currentPage = new JSONObject(response).optInt("currentPage");
                    if (totalPage == 0) {
                        handler.obtainMessage(0).sendToTarget();
                        return;
                    }
                    // Page 1 replaces the list; later pages append to it.
                    final boolean replace = currentPage == 1;
                    final List<Ranks> page = new ArrayList<>();
                    JSONArray ja = new JSONObject(response).getJSONArray("data");
                    if (ja == null || ja.length() <= 0) {
                        postPage(replace, page);
                        handler.obtainMessage(0).sendToTarget();
                        return;
                    }
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        // Rank numbers run on across pages: page 2, i 3 and pageSize 10 give
                        // (2-1)*10+1+3 = 14.
                        Ranks ranks = new Ranks(jo.optString("_id", ""), (currentPage - 1) * pageSize + 1 + i, jo.optString("imageUrl", ""),jo.optString("province", ""),jo.optString("city", ""), jo.optString("nickName", ""), jo.optDouble("sumMileage"), jo.optString("like", ""), jo.optBoolean("isLike", false), jo.optString("instruction",""));
                        page.add(ranks);
                    }
                    postPage(replace, page);
                    DebugLogger.log("第一个页面" + "type:  " + type + "  page :  " + currentPage + "  totalPage :  " + totalPage);
                    // Example with totalPage 3: page 1 sends 1, page 2 sends 2 and page 3 sends 5.
                    // When the total is 1, page 1 sends 1, because the first test wins.
                    if (currentPage == 1) handler.obtainMessage(1).sendToTarget();
                    else if (totalPage == currentPage) handler.obtainMessage(5).sendToTarget();
                    else handler.obtainMessage(2).sendToTarget();
                } catch (Exception e) {
                    // A parse error is reported as code 0, like a network failure.
                    e.printStackTrace();
                    handler.obtainMessage(0).sendToTarget();
                }
            }
        });
        t.start();
    }

    /**
     * Applies a parsed page to ranks on the main thread, where the adapter reads it.
     */
    private void postPage(final boolean replace, final List<Ranks> page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (replace && ranks != null) ranks.clear();
                ranks.addAll(page);
            }
        });
    }

    /**
     * Offline, no fetch is made and only the refresh view is updated.
     */
    private void refreshData() {
        if (AppUtils.isNetworkAvailable(getActivity()))
            loadRanks();
        else refreshView.stopRefresh();
    }

    private void loadMyRank() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The query carries the logged-in account, the ranking type and deviceType.
                String url = ApiUrls.myRank + "?accountId=" + UserSession.getInstance().getAccountId() + "&type=" + type + "&deviceType=" + deviceType;
                try {
                    String response = HttpClient.get(url);
                    DebugLogger.log("url:url:url:mymymy  " + type + "   " + response);
                    // Bodies of two characters or fewer, such as "{}", are skipped, and the header
                    // keeps its previous content.
                    if (response == null || response.length() <= 2) return;
                    handler.obtainMessage(3, response).sendToTarget();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    public void likeRank(String accountId, TextView likeView, int position) {
        // Each tap gets its own thread. The row position and its like-count view travel with the
        // task so it can update that row.
        new Thread(new RankLikeTask(this, accountId, position, likeView)).start();
    }

    /**
     * Builds "<d>km". For example, "12.50" gives "12.50km": "12.50" is sized 20 and the final two
     * characters "km" 15. The true flag makes these density-independent pixels.
     */
    public void showDistance(String d, TextView distance) {
        SpannableString ss = new SpannableString(d + "km");
        AbsoluteSizeSpan numberSize = new AbsoluteSizeSpan(20, true);
        ss.setSpan(numberSize, 0, ss.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan kmSize = new AbsoluteSizeSpan(15, true);
        ss.setSpan(kmSize, ss.length() - 2, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        distance.setText(ss);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.click_like:
                // Opens the like list for this ranking type.
                startActivity(new Intent(getActivity(), LikeListActivity.class).putExtra("type", type));
                break;
        }
    }
}
