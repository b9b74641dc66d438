/*
 * Loads an image URL into an ImageView with Glide.
 */
package app.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {

    public static void load(Context context, String url, ImageView target) {
        Glide.with(context).load(url).into(target);
    }

    public static void loadImage(Context context, String url, ImageView target) {
        load(context, url, target);
    }
}
