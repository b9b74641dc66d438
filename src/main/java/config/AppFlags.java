/*
 * Whether the live player is full screen (MyJzvdStd keeps it).
 */
package config;

public class AppFlags {
    public static boolean isFullscreen;
}
