/*
 * The same socket as socket.SocketClient under the obfuscated build's names:
 * e = on, d = off, a = emit, y = connect, A = close.
 */
package s1;

import org.json.JSONObject;

import java.net.URISyntaxException;

import socket.SocketClient;
import t1.a_2;

public class e_2 extends SocketClient {

    public e_2(String uri) throws URISyntaxException {
        super(uri);
    }

    public void e(String event, a_2.a_3 listener) {
        on(event, listener);
    }

    public void d(String event, a_2.a_3 listener) {
        off(event, listener);
    }

    public void a(String event, JSONObject data) {
        emit(event, data);
    }

    public void y() {
        connect();
    }

    public void A() {
        close();
    }
}
