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
            stub = server.StubServer.start(Integer.getInteger("yej.port", 0));
            System.setProperty("yej.server", "http://127.0.0.1:" + stub.port());
            liveRoom = server.LiveRoomServer.start(stub, 0);
            System.setProperty("yej.live.port", String.valueOf(liveRoom.port()));
        }
    }

    static server.StubServer stub;

    /** The stub server taken off its port (the app can't reach it) or put back, its data kept. */
    public static void serverReachable(boolean reachable) throws java.io.IOException {
        stub.setReachable(reachable);
    }

    /** Verbs that play a device or engine through its stand-in; false when the verb is unknown. */
    static boolean device(String[] w, Start start) throws Exception {
        switch (w[0]) {
            case "server-down":
                serverReachable(false);
                return true;
            case "server-up":
                serverReachable(true);
                return true;
            case "earphone-plug":
                EarphoneSensor.plug(true);
                return true;
            case "earphone-unplug":
                EarphoneSensor.plug(false);
                return true;
            case "earphone-pulses":
                EarphoneSensor.pulses(Double.parseDouble(w[1]));
                return true;
            case "live-state":
                // the live room's stream goes on or off: live-state on|off
                liveRoom.setLive(w[1].equals("on"));
                return true;
            case "unity":
                // the engine calls the scene: unity METHOD ARGS...
                UnityEngine.call(start.top(), w[1], w.length > 2 ? w[2] : "");
                start.settle(100);
                UnityEngine.printMessages();
                return true;
            case "unity-messages":
                UnityEngine.printMessages();
                return true;
            case "music-file":
                // a song on the phone: music-file NAME [SECONDS]
                PhoneMusic.add(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 180);
                return true;
            default:
                return false;
        }
    }
}
