/*
 * config.AppFlags.isFullscreen under the obfuscated build's name (MyJzvdStd keeps both).
 */
package o;

public class f_2 {
    public static boolean E0;
}
