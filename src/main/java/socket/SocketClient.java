/*
 * io.socket.client.Socket under the name LiveActivity uses (on/off/emit/connect/close are the
 * library's own): a socket on the default namespace of its own connection to the address.
 */
package socket;

import io.socket.client.Manager;
import io.socket.client.Socket;

import java.net.URI;
import java.net.URISyntaxException;

public class SocketClient extends Socket {

    public SocketClient(String uri) throws URISyntaxException {
        super(new Manager(new URI(uri)), "/", new Manager.Options());
    }
}
