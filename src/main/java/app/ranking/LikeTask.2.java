/*
 * Sends a like request for one ranking row on a worker thread, writes the server's answer into the
 * fragment's shared rankList and hands the view update to LikeResultCallback on the main thread.
 * It reads rankType and rankList straight from RankFragment3.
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

            // position indexes rankList directly, so it must still match the row that was tapped.
            Ranks rank = (Ranks)this.fragment.rankList.get(this.position);
            rank.setLike("" + likeCount);
            rank.setLike(liked);
            this.fragment.rankList.set(this.position, rank);
            // Views may only be touched on the main thread, so the update is posted there.
            this.fragment.getActivity().runOnUiThread(new LikeResultCallback(this, liked, likeCount));
         }
      } catch (Exception e) {
      }

   }
}
