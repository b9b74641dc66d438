/*
 * UI helpers for the home, PK-rank and earphone-sensor code; all but getDensity are the
 * AppUtils helpers under another class name.
 */
package util;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils;

public class UiUtil {

    public static void showToast(String text) {
        AppUtils.showToast(text);
    }

    public static String getString(int resId) {
        return AppUtils.getString(resId);
    }

    public static boolean isNetworkAvailable(FragmentActivity activity) {
        return AppUtils.isNetworkAvailable(activity);
    }

    public static String formatMinutes(long minutes) {
        return AppUtils.formatMinutes(minutes);
    }

    public static String formatSeconds(long seconds) {
        return AppUtils.formatSeconds(seconds);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
