/*
 * Blocking HTTP calls to the backend; every method returns the reply body as text, or null when
 * the server answers with a status other than 2xx. Callers run them on their own threads. Wire
 * forms: get sends its parameters in the query string, post(url, Map) as a urlencoded form, and
 * every (url, JSONObject) method as a JSON body. A failed connection throws IOException.
 */
package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {
    /**
     * Milliseconds: ten seconds to connect, then twenty seconds allowed for each read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    public static String get(String url) throws IOException {
        return send("GET", url, null, null);
    }

    public static String get(String url, Map<String, String> params) throws IOException {
        // With null or empty params the URL is sent unchanged, with no trailing "?".
        if (params == null || params.isEmpty()) {
            return get(url);
        }
        return get(url + (url.contains("?") ? "&" : "?") + encode(params));
    }

    public static String requestWithParams(String url, Map<String, String> params) throws IOException {
        return get(url, params);
    }

    public static String post(String url, JSONObject body) throws IOException {
        return send("POST", url, "application/json; charset=utf-8", body.toString());
    }

    public static String post(String url, Map<String, String> params) throws IOException {
        // An empty map still sends a body: an empty string with its Content-Type and a length of
        // 0.
        return send("POST", url, "application/x-www-form-urlencoded; charset=utf-8", encode(params));
    }

    public static String postJson(String url, JSONObject body) throws IOException {
        return post(url, body);
    }

    public static String postJsonRaw(String url, JSONObject body) throws IOException {
        return post(url, body);
    }

    public static String requestWithJson(String url, JSONObject body) throws IOException {
        return post(url, body);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Guards against a missing connectivity service, and reports no network when there is no
        // active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Pairs are joined in the map's iteration order. A null value is sent as an empty string, so
     * {phone: null} becomes "phone=".
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
            sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String send(String method, String url, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // GET calls pass a null body, so no output stream is opened and no Content-Type is
            // set.
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // The length is counted in UTF-8 bytes, not characters. For example, "é" counts as
                // 2, so the declared length matches what is written.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // This call is what actually sends the request and waits for the status, within the
            // timeouts.
            int code = conn.getResponseCode();
            // On a non-2xx status the error body is never read; callers only see null.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            // The reply is always decoded as UTF-8, whatever charset the server declares.
            return buf.toString("UTF-8");
        } finally {
            // Runs on every path, including a thrown IOException, so the connection is always
            // released.
            conn.disconnect();
        }
    }
}
