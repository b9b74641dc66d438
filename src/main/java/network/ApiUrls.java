/*
 * The same URL constants as net.ApiUrls under the name some screens import.
 */
package network;

public class ApiUrls extends net.ApiUrls {
    public static final String historyList = HOST + "/api/record/history";
    public static final String summary = HOST + "/api/record/summary/";
    public static final String PK_LIST_URL = HOST + "/api/pk/overview";
    public static final String DEVICE_UPLOAD_URL = deviceInfoUrl;
}
