/*
 * Runs on a worker thread started by sendLike. It posts a like from the current user to accountId
 * for the fragment's rankType, then writes the returned count and state into the fragment's
 * rankList at position. The visible update is handed to LikeUiUpdater on the main thread.
 */
package app.ranking;

import android.widget.TextView;

import com.android.dk.yingerjian.bean.Ranks;

import org.json.JSONObject;

import app.util.DebugLogger;
import net.ApiUrls;
import net.HttpClient;
import user.UserSession;

class LikeTask implements Runnable {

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
                long like = new JSONObject(json).optLong("like");
                // Only a result of exactly "likeSuccess" counts as liked; any other result is
                // shown as not liked.
                boolean isLike = new JSONObject(json).optString("result").equals("likeSuccess");

                Ranks rank = fragment.rankList.get(position);
                rank.setLike("" + like);
                // The two setLike overloads store the count as a string and the liked state as a
                // boolean.
                rank.setLike(isLike);
                fragment.rankList.set(position, rank);

                fragment.getActivity().runOnUiThread(
                        new LikeUiUpdater(this, isLike, like));
            }
        } catch (Exception ignored) {}
    }
}
