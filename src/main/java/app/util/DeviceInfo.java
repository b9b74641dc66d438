/*
 * Phone and app facts sent with login, register and device-info uploads: brand, model, Android
 * release and the app's version name.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import com.android.dk.yingerjian.DKApplication;

public class DeviceInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** Android release, e.g. "10". */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOsVersion() {
        return getSystemVersion();
    }

    public static String getPhoneBrand() {
        return getBrand();
    }

    public static String getPhoneModel() {
        return getModel();
    }

    /** The app's versionName, or "" if the package cannot be read. */
    public static String getSoftVersion() {
        Context context = DKApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
