// The start command's links to the stand-ins: the stub server it runs, the log tags it shows,
// and the verbs that play an outside device or engine.
package host;

import java.util.Arrays;
import java.util.List;

public final class StartSupport {
    /** Log lines a person at the start command must see (e.g. an SMS code). */
    static final List<String> SHOWN_LOG_TAGS = Arrays.asList("SMSSDK");

    private StartSupport() {
    }

    /** The live room's socket.io server, running beside the stub server. */
    public static server.LiveRoomServer liveRoom;

    /** Starts the stub server once per JVM on a free port of this machine and points the app at it. */
    public static synchronized void serverUp() {
        if (System.getProperty("yej.server") == null) {
            server.StubServer stub = server.StubServer.start(Integer.getInteger("yej.port", 0));
            int port = stub.port();
            System.setProperty("yej.server", "http://127.0.0.1:" + port);
            liveRoom = server.LiveRoomServer.start(stub, 0);
            System.setProperty("yej.live.port", String.valueOf(liveRoom.port()));
        }
    }

    /** Verbs that play a device or engine through its stand-in; false when the verb is unknown. */
    static boolean device(String[] w, Start start) throws Exception {
        if (w[0].equals("live-state")) {
            // the live room's stream goes on or off: live-state on|off
            liveRoom.setLive(w[1].equals("on"));
            return true;
        }
        return false;
    }
}
