/*
 * Backend addresses. HOST is the one setting (system property "yej.server", default this
 * machine); every URL below is built from it. Bases end with "/" because callers append endpoint
 * names ("obtainWeekPkRank", "userdevice/bindDeviceForBLE", ...); RESET_PASSWORD, USER_URL and
 * VERIFY_ACCOUNT get a path part appended, MALL_PRODUCTS_URL a query.
 */
package net;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;

public class ApiUrls {
    public static final String HOST = System.getProperty("yej.server", "http://127.0.0.1:8080");

    public static final String BASE_URL = HOST + "/api/";
    public static final String baseUrl = BASE_URL;
    public static final String RANKING_URL = BASE_URL;

    public static final String MY_RANK_URL = HOST + "/api/rank/my";
    public static final String myRank = MY_RANK_URL;
    public static final String PKRANK_URL = HOST + "/api/pk/myRank";

    public static final String LIKE_URL = HOST + "/api/like";
    public static final String like = LIKE_URL;
    public static final String like_url = LIKE_URL;
    public static final String LIKE_LIST_URL = HOST + "/api/like/list";
    public static final String LIKE_PK_LIST_URL = HOST + "/api/like/pkList";

    public static final String PK_HISTORY_URL = HOST + "/api/pk/history";
    public static final String NEWS_LIST_URL = HOST + "/api/news/list";
    public static final String MALL_PRODUCTS_URL = HOST + "/api/mall/products?";

    public static final String CHECK_PHONE = HOST + "/api/user/checkPhone";
    public static final String CHECK_REGISTRABLE = CHECK_PHONE;
    public static final String REGISTER = HOST + "/api/user/register";
    public static final String LOGIN = HOST + "/api/user/login";
    public static final String RESET_PASSWORD = HOST + "/api/user/resetPassword/";
    public static final String USER_URL = HOST + "/api/user/info/";
    public static final String VERIFY_ACCOUNT = HOST + "/api/user/verify/";
    public static final String UPTOKEN_URL = HOST + "/api/user/uptoken";

    public static final String APK_INFO_URL = HOST + "/api/app/apkInfo";
    public static final String CHECK_VERSION = HOST + "/api/app/checkVersion";
    public static final String deviceInfoUrl = HOST + "/api/app/deviceInfo";

    // For the classes written in place of missing ones (record uploader, account helper) and for
    // image keys: the server serves an uploaded key at IMAGE_URL + key.
    public static final String RECORD_UPLOAD_URL = HOST + "/api/record/upload";
    public static final String INIT_TOKEN_URL = HOST + "/api/user/token";
    public static final String USER_ID_URL = HOST + "/api/user/id";
    public static final String IMAGE_URL = HOST + "/files/";

    // The Qiniu SDK's uploads go to this server's form-upload route instead of Qiniu's cloud.
    public static final Configuration UPLOAD_CONFIG = new Configuration.Builder()
            .zone(new FixedZone(new String[]{HOST.replaceFirst("^https?://", "") + "/upload"})).build();

    // The live room's socket.io server: this machine's host on its own port (system property
    // "yej.live.port", default 8383).
    public static final String LIVE_SOCKET_URL = HOST.replaceFirst(":\\d+$", "") + ":" + System.getProperty("yej.live.port", "8383");
}
