/*
 * Formats a command value as two upper-case hex digits, e.g. 5 -> "05", 100 -> "64", for the %s
 * of command templates such as "A5 50 %s 5A".
 */
package app.util;

public class HexFormatter {

    public static String toHex(int value) {
        return String.format("%02X", value);
    }
}
