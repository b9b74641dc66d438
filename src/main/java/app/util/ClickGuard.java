/*
 * Guards buttons against repeated taps: a tap that comes less than MIN_INTERVAL ms after the last
 * accepted tap is reported as too fast (and does not count as a new accepted tap). One clock is
 * shared by every guarded button; the six names are one check.
 */
package app.util;

public class ClickGuard {
    private static final long MIN_INTERVAL = 1000;
    // starts one interval before time 0, so the very first tap always passes
    private static long lastClickTime = -MIN_INTERVAL;

    /** True when this tap follows the last accepted one by less than MIN_INTERVAL ms. */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isBlocked() {
        return isFastClick();
    }

    public static boolean isBusy() {
        return isFastClick();
    }

    public static boolean isDoubleClick() {
        return isFastClick();
    }

    public static boolean isFastDoubleClick() {
        return isFastClick();
    }

    public static boolean isRapidClick() {
        return isFastClick();
    }
}
