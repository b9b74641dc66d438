/*
 * io.socket.client.IO.socket(String) under the name LiveActivity uses.
 */
package socket;

import java.net.URISyntaxException;

public class SocketFactory {

    public static SocketClient create(String uri) throws URISyntaxException {
        return new SocketClient(uri);
    }
}
