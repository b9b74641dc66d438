/*
 * Estimates the mean red level of an NV21 frame by converting each pixel from YUV to RGB in
 * integer fixed point and keeping only the red byte. averageRed returns 0 for null data and
 * otherwise divides the sum from sumRedValues by width*height. sumRedValues walks the luma plane
 * in order while reading chroma from the interleaved plane after it.
 */
package app.util;

/**
 * Yuv相关的图像工具集 <br>
 */
public abstract class YuvUtil {

    /**
     * Calculates the average of the red color in the NV21 format image. <br>
     * If the input value <code>data</code> equals <code>null</code>, the
     * method will return 0.
     *
     * @param data
     *            the byte array of the NV21 format image data.
     * @param imageWidth
     *            the width of the NV21 format image.
     * @param imageHeight
     *            the height of the NV21 format image.
     * @return the average of the red color of the NV21 format image.
     */
    public static int averageRed(byte[] data, int imageWidth, int imageHeight) {
        if (data == null) {
            return 0;
        }
        return sumRedValues(data, imageWidth, imageHeight)
                / (imageWidth * imageHeight);
    }

    /**
     * Sums the red color value in the specified NV21 format image.
     *
     * @param data        the byte array of the NV21 format image data.
     * @param imageWidth  the width of the NV21 format image.
     * @param imageHeight the height of the NV21 format image.
     * @return the sum of the red color value in the NV21 format image.
     */
    private static int sumRedValues(byte[] data, int imageWidth, int imageHeight) {
        if (data == null) {
            return 0;
        }
        int sum = 0;
        final int frameSize = imageWidth * imageHeight;
        int y1192, r, g, b;
        for (int j = 0, yp = 0; j < imageHeight; j++) {
            // Chroma starts after the width*height luma bytes, and rows j and j+1 share one chroma
            // row, so row 5 reads from frameSize + 2*width.
            int uvp = frameSize + (j >> 1) * imageWidth;
            int u = 0, v = 0;
            for (int i = 0; i < imageWidth; i++, yp++) {
                int y = (0xff & data[yp]) - 16;
                if (y < 0) {
                    y = 0;
                }

                // One V,U byte pair (V first) serves two neighbouring pixels, so it is read on
                // even columns and reused on odd ones.
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }

                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
                // Only red survives: ((r << 6) & 0xff0000) >> 16 equals r >> 10, and the other
                // bits are shifted or masked off. For example, Y byte 235 with V byte 128 gives r
                // = 1192*219 = 261048, which yields 254.
                int rgb = (0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | b & 0xFF) >> 16 & 0xff;
                sum = sum + rgb;
            }
        }
        return sum;
    }

}
