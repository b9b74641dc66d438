package com.android.dk.yingerjian;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.ApiUrls;
import net.HttpClient;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What several tests do the same way: a fresh account, the server's records, waiting. */
final class TestSupport {
    private static int phones;

    private TestSupport() {
    }

    /** A fresh account on the server (its own phone number), signed in on the phone. */
    static String signIn() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("username", "1300000" + String.format("%04d", ++phones));
        form.put("password", "pw");
        String id = new JSONObject(HttpClient.post(ApiUrls.REGISTER, form)).getString("accountId");
        UserSession.getInstance().setAccountId(id);
        return id;
    }

    static JSONArray serverRecords(String accountId) throws Exception {
        return new JSONObject(HttpClient.get(network.ApiUrls.historyList + "?accountId=" + accountId)).getJSONArray("data");
    }

    /** Waits for the uploader's thread; the account must then hold exactly one record. */
    static JSONObject onlyRecord(String accountId) throws Exception {
        await(() -> serverRecords(accountId).length() > 0);
        JSONArray rows = serverRecords(accountId);
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Polls in real time (idling the main looper) until the condition holds or 15 s pass. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(20);
        }
    }
}
