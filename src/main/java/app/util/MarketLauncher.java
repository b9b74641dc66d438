/*
 * Opens an app's details page through a market URI view intent, optionally pinned to one store
 * package. Empty package names do nothing, and any exception from building or starting the intent
 * is caught and printed.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 启动市场App方法的工具类.
 */
public class MarketLauncher {

    /**
     * 打开指定包名的市场App
     */
    public static void openMarketApp(Context context, String appPackage, String marketPackage) {
        try {
            if (TextUtils.isEmpty(appPackage)) {
                return;
            }

            Uri uri = Uri.parse("market://details?id=" + appPackage);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPackage)) {
                goToMarket.setPackage(marketPackage);
            }
            // Starting an activity from a non-Activity context requires a new task, so this flag
            // lets any Context be passed.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goToMarket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
