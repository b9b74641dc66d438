/*
 * Produces a byte array resource by copying the GifDrawable's buffer with ByteBufferUtil.toBytes.
 * Unlike the bitmap compressor, it does not recycle the input resource.
 */
package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import options.Options;

import resource.Resource;

import bytes.BytesResource;

import gif.GifDrawable;

import util.ByteBufferUtil;

public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
        GifDrawable gifData = toTranscode.get();

        return new BytesResource(ByteBufferUtil.toBytes(gifData.getBuffer()));
    }
}
