/*
 * Logging entry point; log has an empty body, so messages are discarded.
 */
package app.util;

/**
 * 日志输出封装 <br>
 */
public class DebugLogger {

    public static void log(String logStr) {
    }
}
