/*
 * The same image loader under the util package (app.util.ImageLoader).
 */
package util;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoader extends app.util.ImageLoader {

    public static void loadImageWithContext(Context context, String url, ImageView target) {
        load(context, url, target);
    }
}
