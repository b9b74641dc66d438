/*
 * Sends a like from the current user to another account on a worker thread. It then stores the
 * returned count and liked flag in the fragment's ranks entry at the given position and hands the
 * view update to the UI thread through LikeUiUpdater.
 */
package app.ranking;

import android.widget.TextView;

import com.android.dk.yingerjian.bean.Ranks;

import org.json.JSONObject;

import api.ApiUrls;
import api.HttpClient;
import user.UserSession;
import app.util.DebugLogger;

class LikeTask implements Runnable {

    /**
     * Read by LikeUiUpdater.
     */
    final TextView view;
    private final String accountId;
    final MonthRankFragment fragment;
    private final int position;

    LikeTask(MonthRankFragment fragment,  String rankId,
             int position, TextView view) {
        this.fragment = fragment;
        this.accountId = rankId;
        this.position = position;
        this.view = view;
    }
    @Override
    public void run() {
        try {

            JSONObject object = new JSONObject();
            object.put("accountId", accountId);
            object.put("fromId", UserSession.getInstance().getAccountId());
            String result;
            result = HttpClient.post(ApiUrls.LIKE_URL, object);
            DebugLogger.log("第一个页面299   " + result);
            // Replies of two characters or fewer change nothing, liked is true only when result
            // equals "likeSuccess", and any exception is logged.
            if (result != null && result.length() > 2) {
                final long like = new JSONObject(result).optLong("like");
                final boolean liked = new JSONObject(result).optString("result").equals("likeSuccess");

                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position >= fragment.ranks.size()) return;
                        Ranks ranks = fragment.ranks.get(position);
                        ranks.setLike(like+"");
                        ranks.setLike(liked);
                        fragment.ranks.set(position, ranks);
                    }
                });
                this.fragment.getActivity().runOnUiThread(new LikeUiUpdater(this, liked, like));
            }
        } catch (Exception e) {
            DebugLogger.log("LikeTask failed: " + e);
        }
    }
}
