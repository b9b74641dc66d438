/*
 * Uri of a local file for other apps (the crop intent), through the app's FileProvider
 * (authority <package>.fileprovider).
 */
package app.util;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class UiUtil {

    public static Uri getUriForFile(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }
}
