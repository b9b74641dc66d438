/*
 * Sends one like request for a ranking entry off the main thread. It has the server's returned
 * count and like state recorded in the fragment's ranks list at the given position on the main
 * thread. It then passes the same values to LikeUiUpdate on the UI thread to redraw that row's
 * count view.
 */
package app.ranking;

import android.widget.TextView;

import com.android.dk.yingerjian.bean.Ranks;

import org.json.JSONObject;

import user.UserSession;
import net.ApiUrls;
import net.HttpClient;
import app.util.DebugLogger;

class RankLikeTask implements Runnable {
        final String accountId;
        final int position;
        final TextView likeView;
        final RankFragment2 fragment;

        RankLikeTask(RankFragment2 fragment, String accountId, int position, TextView likeView) {
            this.fragment = fragment;
            this.accountId = accountId;
            this.position = position;
            this.likeView = likeView;
        }

        @Override
        public void run() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("accountId", accountId);
                // accountId is the liked entry; fromId is the logged-in user sending the like.
                jo.put("fromId", UserSession.getInstance().getAccountId());
                String response = HttpClient.post(ApiUrls.like, jo);
                DebugLogger.log("第一个页面299   " + response);
                // A body of two characters or fewer, or any exception, ends the task with no
                // change to the list or the views.
                if (!(response == null || response.length() <= 2)) {
                    final long likeCount = new JSONObject(response).optLong("like");
                    final boolean isLike;
                    // Only the result "likeSuccess" counts as liked; any other or missing result
                    // marks the row unliked.
                    if ((new JSONObject(response).optString("result")).equals("likeSuccess"))
                        isLike = true;
                    else isLike = false;

                    // The entry's count and flag are updated on the main thread and stored back at
                    // the same position, so the adapter sees them on its next bind.
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (position >= fragment.ranks.size()) return;
                            Ranks l = fragment.ranks.get(position);
                            l.setLike("" + likeCount);
                            l.setLike(isLike);
                            fragment.ranks.set(position, l);
                        }
                    });
                    fragment.getActivity().runOnUiThread(new  LikeUiUpdate(this,isLike, likeCount));
                }
            } catch (Exception e) {
            }
        }
    }
