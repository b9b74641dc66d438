// Replacement for the live room's socket.io server, which can't be had: netty-socketio (speaks the
// protocol of the app's socket.io-client 2.x) with the events the app listens for and emits.
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One room: a viewer joins with whoComing and gets the live info (content.json "live"), its
 * announcement and, when the class sells products (IsSportLive), IsLiving; chat goes to every viewer unless the sender's account is black-listed; every join
 * and leave sends the viewer count; a change of the live state (setLive) sends Liveing or LiveEnd.
 */
public class LiveRoomServer {
    private final SocketIOServer io;
    private final JSONObject live;
    private final String files;
    private final JSONArray blacklist;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private volatile boolean isLive;

    private LiveRoomServer(StubServer s, int port) throws Exception {
        live = s.content.getJSONObject("live");
        blacklist = s.content.getJSONArray("blacklist");
        isLive = live.getBoolean("IsLive");
        files = "http://127.0.0.1:" + s.port() + "/files/";
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        io = new SocketIOServer(config);
        io.addEventListener("whoComing", Map.class, (client, data, ack) -> {
            viewers.add(client.getSessionId());
            client.sendEvent("liveInfo", liveInfo());
            client.sendEvent("system", map("message", live.getString("announcement")));
            if (live.getBoolean("IsSportLive")) client.sendEvent("IsLiving", map());
            sendCount();
        });
        io.addDisconnectListener(client -> {
            if (viewers.remove(client.getSessionId())) sendCount();
        });
        io.addEventListener("broadcastMessage", Map.class, (client, data, ack) -> {
            if (blacklisted(String.valueOf(data.get("accountId")))) {
                client.sendEvent("pullBlackList", map());
                return;
            }
            Map<String, Object> line = map("userName", data.get("userName"), "chateMessage", data.get("chateMessage"), "sex", data.get("sex"));
            io.getBroadcastOperations().sendEvent("chatMessge", map("data", line));
        });
        io.addEventListener("userGoBuyMessage", Map.class, (client, data, ack) ->
                io.getBroadcastOperations().sendEvent("systemMsgAndType", map("message", data.get("nickName") + " 正在去购买")));
        io.start();
    }

    /** Starts the room on the port (0: a free one) with the stub server's content. */
    public static LiveRoomServer start(StubServer s, int port) {
        try {
            if (port == 0) {
                try (ServerSocket free = new ServerSocket(0)) {
                    port = free.getLocalPort();
                }
            }
            return new LiveRoomServer(s, port);
        } catch (Exception e) {
            throw new IllegalStateException("live room server did not start", e);
        }
    }

    public int port() {
        return io.getConfiguration().getPort();
    }

    /** The stream goes on or off: every viewer is told. */
    public void setLive(boolean on) {
        isLive = on;
        io.getBroadcastOperations().sendEvent(on ? "Liveing" : "LiveEnd", map());
    }

    public void stop() {
        io.stop();
    }

    /** Both servers on their usual ports (8080 and 8383, or the two arguments). */
    public static void main(String[] a) {
        StubServer s = StubServer.start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        LiveRoomServer room = start(s, a.length > 1 ? Integer.parseInt(a[1]) : 8383);
        System.out.println("StubServer on port " + s.port() + ", live room on port " + room.port());
    }

    private Map<String, Object> liveInfo() throws Exception {
        return map("liveAddress", live.getString("liveAddress"), "liveBroadcastTime", live.getString("liveBroadcastTime"),
                "announcement", live.getString("announcement"), "noticeImg", files + live.getString("noticeImg"),
                "IsLive", isLive, "IsSportLive", live.getBoolean("IsSportLive"));
    }

    private void sendCount() {
        io.getBroadcastOperations().sendEvent("liveNumber", map("userCount", viewers.size()));
    }

    private boolean blacklisted(String accountId) throws Exception {
        for (int i = 0; i < blacklist.length(); i++) {
            if (blacklist.getString(i).equals(accountId)) return true;
        }
        return false;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
