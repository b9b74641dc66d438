/*
 * cn.jzvd.Jzvd's statics under the names LiveActivity uses.
 */
package player;

import cn.jzvd.Jzvd;

public class NetworkUtil {
    // cleared before a live stream plays (a flag of the player library)
    public static boolean enabled;

    public static void stop() {
        Jzvd.releaseAllVideos();
    }

    public static boolean handleBack() {
        return Jzvd.backPress();
    }
}
