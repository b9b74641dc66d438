/*
 * cn.jzvd.Jzvd's statics under the obfuscated build's names: A = releaseAllVideos, b = backPress.
 */
package d;

import cn.jzvd.Jzvd;

public class r_2 {
    // cleared before a live stream plays (a flag of the player library)
    public static boolean L;

    public static void A() {
        Jzvd.releaseAllVideos();
    }

    public static boolean b() {
        return Jzvd.backPress();
    }
}
