/*
 * Network check used by the 3D screens; the same check as AppUtils.isNetworkAvailable.
 */
package app.util;

import android.content.Context;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }
}
