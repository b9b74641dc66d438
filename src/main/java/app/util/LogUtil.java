/*
 * Logging entry point; log has an empty body, so messages are discarded.
 */
package app.util;

public class LogUtil {
    public static void log(String log) {
    }

    public static void debug(String log) {
        log(log);
    }
}
