/*
 * The same HTTP helper as net.HttpClient under the name LiveActivity imports.
 */
package http;

import java.io.IOException;
import java.util.Map;

public class HttpClient extends net.HttpClient {

    public static String getWithParams(String url, Map<String, String> params) throws IOException {
        return get(url, params);
    }
}
