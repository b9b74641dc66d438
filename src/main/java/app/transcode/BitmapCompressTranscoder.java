/*
 * Converts a decoded Bitmap resource into a byte array resource by compressing it into memory with
 * a fixed format and quality.
 */
package app.transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.resource.bytes.BytesResource;

public class BitmapCompressTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;
    public BitmapCompressTranscoder() {
        // The no-argument form uses JPEG at quality 100.
        this(Bitmap.CompressFormat.JPEG, 100);
    }
    public BitmapCompressTranscoder(@NonNull Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        toTranscode.get().compress(compressFormat, quality, os);
        // The input resource is recycled once the bytes are written, so the caller must not use
        // that bitmap resource afterwards.
        toTranscode.recycle();
        return new BytesResource(os.toByteArray());
    }
}
