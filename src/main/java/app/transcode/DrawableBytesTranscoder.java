/*
 * Turns a Drawable resource into bytes by checking its runtime type and passing it to one of two
 * injected transcoders. A BitmapDrawable goes to the bitmap transcoder and a GifDrawable goes to
 * the gif transcoder.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(@NonNull BitmapPool bitmapPool, @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
                                   @NonNull ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Drawable> toTranscode, @NonNull Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // The bitmap inside the drawable is wrapped in a new BitmapResource tied to the pool,
            // so the bitmap transcoder works on a Bitmap resource.
            return bitmapTranscoder.transcode(
                    BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            return gifTranscoder.transcode(castToGifResource(toTranscode), options);
        } else {
            // Any other kind of drawable returns null, which means no byte form is produced.
            return null;
        }
    }

    @NonNull
    private static Resource<GifDrawable> castToGifResource(@NonNull Resource<Drawable> toTranscode) {
        // Going through the raw Resource type lets the generic cast compile. The cast holds only
        // because transcode checks instanceof GifDrawable before calling this method.
        return (Resource<GifDrawable>) (Resource) toTranscode;
    }
}
