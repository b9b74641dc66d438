/*
 * Converts a digit string in a given base to a decimal value, reading one character at a time
 * through digitValue.
 */
package app.util;

public class HexUtil {
    public static int digitValue(String s) {
        for (int i = 0; i < 10; i++) {
            if (s.equals(String.valueOf(i)))
                return i;
        }
        if (s.equals("A") || s.equals("a"))
            return 10;
        if (s.equals("B") || s.equals("b"))
            return 11;
        if (s.equals("C") || s.equals("c"))
            return 12;
        if (s.equals("D") || s.equals("d"))
            return 13;
        if (s.equals("E") || s.equals("e"))
            return 14;
        if (s.equals("F") || s.equals("f"))
            return 15;
        // Anything else, including empty or multi-character strings, maps to 0.
        return 0;
    }

    public static String toDecimalString(String s, int i) {
        int j = 0;
        for (int k = 0; k < s.length(); k++)
            j = (int) ((double) j + (double) digitValue(s.substring(k, k + 1)) * Math.pow(i, s.length() - k - 1));

        return String.valueOf(j);
    }

    public static int toDecimal(String s, int i) {
        int j = 0;
        for (int k = 0; k < s.length(); k++)
            j = (int) ((double) j + (double) digitValue(s.substring(k, k + 1)) * Math.pow(i, s.length() - k - 1));

        return j;
    }

    public static int parseRadix(String s, int i) { return toDecimal(s, i); }
}
