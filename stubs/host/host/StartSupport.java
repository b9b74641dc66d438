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

    /** Starts the stub server once per JVM on a free port of this machine and points the app at it. */
    public static synchronized void serverUp() {
        if (System.getProperty("yej.server") == null) {
            int port = server.StubServer.start(Integer.getInteger("yej.port", 0)).port();
            System.setProperty("yej.server", "http://127.0.0.1:" + port);
        }
    }

    /** Verbs that play a device or engine through its stand-in; false when the verb is unknown. */
    static boolean device(String[] w, Start start) throws Exception {
        return false;
    }
}
