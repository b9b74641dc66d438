/*
 * The same HTTP helper as net.HttpClient under the name some screens import.
 */
package network;

import java.io.IOException;
import java.util.Map;

public class HttpClient extends net.HttpClient {

    public static String request(String url, Map<String, String> params) throws IOException {
        return get(url, params);
    }
}
