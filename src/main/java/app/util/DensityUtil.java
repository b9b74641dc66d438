/*
 * dp to pixel conversion with the screen density, rounded to the nearest pixel.
 */
package app.util;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }
}
