// A replacement for the Qiniu Android SDK's UploadManager (the cloud can't be had): posts the bytes to
// the app's server under the key (net.ApiUrls.UPLOAD_URL), which then serves them at IMAGE_URL + key.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.ApiUrls;

public class UploadManager {

    // Uploads on its own thread and answers on the main thread, as the SDK does; options (UploadOptions) are not used.
    public void put(final byte[] data, final String key, String token, final UpCompletionHandler handler, Object options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ApiUrls.UPLOAD_URL + "?key="
                            + URLEncoder.encode(key, "UTF-8")).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setFixedLengthStreamingMode(data.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(data);
                    out.close();
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        for (int n; (n = in.read(chunk)) != -1; ) {
                            buf.write(chunk, 0, n);
                        }
                        in.close();
                        response = new JSONObject(buf.toString("UTF-8"));
                    }
                    conn.disconnect();
                    info = new ResponseInfo(code, code == 200 ? null : "http " + code);
                } catch (Exception e) {
                    info = new ResponseInfo(-1, e.toString());
                }
                final ResponseInfo result = info;
                final JSONObject body = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, result, body);
                    }
                });
            }
        }).start();
    }
}
