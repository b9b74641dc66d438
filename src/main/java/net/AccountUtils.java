/*
 * Account calls made in the background without a screen waiting: the session's missing user id
 * looked up by the login phone, and the account's token fetched after login.
 */
package net;

import org.json.JSONObject;

import java.util.HashMap;

import user.UserSession;

public class AccountUtils {

    /**
     * Returns at once. The lookup runs on a new thread, so the session's user id changes some time
     * later, and code reading it straight after this call may still see the old value.
     */
    public static void fetchUserId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("phone", UserSession.getInstance().getPhone());
                    String result = HttpClient.get(ApiUrls.USER_ID_URL, params);
                    // The length check skips empty replies and bodies of two characters or fewer,
                    // such as "{}". A failed HTTP status arrives here as null.
                    if (result != null && result.length() > 2) {
                        // optString yields "" when the reply has no "id" key, and that empty
                        // string is still stored.
                        UserSession.getInstance().setUserId(new JSONObject(result).optString("id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Works the same way as fetchUserId, sending the session's accountId and storing the reply's
     * "token" field.
     */
    public static void initToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("accountId", UserSession.getInstance().getAccountId());
                    String result = HttpClient.get(ApiUrls.INIT_TOKEN_URL, params);
                    if (result != null && result.length() > 2) {
                        UserSession.getInstance().setInitToken(new JSONObject(result).optString("token"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
