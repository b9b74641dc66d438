/*
 * Helps prepare avatar images: it compresses bitmaps to JPEG under size limits, rescales them and
 * launches the system crop activity. A caller constructs it with an Activity, calls setSource with
 * the picked image and then calls cropImage. cropImage sends a square 1080x1080 crop request and
 * returns the file the cropper should write to. The result arrives in the activity's
 * onActivityResult with the given request code. The static helpers share no state with instances.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class ImageCropHelper {
    /**
     * Static, so each new instance overwrites the context seen by all instances; clearContext
     * nulls it but leaves the activity field set.
     */
    private static Context appContext;

    private File filesDir;
    private Activity activity;
    private File outputFile;
    private Fragment fragment = null;
    private String imagePath;
    private Uri sourceUri;

    public ImageCropHelper(Context appContext) {
        ImageCropHelper.appContext = appContext;
        this.filesDir = appContext.getFilesDir();

        // The context must be an Activity, because it is cast here and later used to start the
        // crop and grant URI access.
        this.activity = (Activity) ImageCropHelper.appContext;
    }

    public static Bitmap compressSmall(Bitmap bmp1) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 70;
        bmp1.compress(Bitmap.CompressFormat.JPEG, options, baos);// 质量压缩方法，把压缩后的数据存放到baos中
        if (baos.toByteArray().length / 1024 > 700) { // 判断压缩后图片是否大于700kb,大于继续压缩
            // Quality scales with how far the first pass overshot: a 1400 KB result gives
            // (700/1400)*100 = 50. The byte length is divided into whole KB first.
            options = (int) ((700f / (baos.toByteArray().length / 1024)) * 100);
            baos.reset();
            bmp1.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        // RGB_565 stores 2 bytes per pixel instead of 4, so the returned bitmap uses less memory
        // but has no alpha.
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);// 把ByteArrayInputStream数据生成图片

        return bitmap;
    }

    public static Bitmap compressLarge(Bitmap bmp1) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 70;
        bmp1.compress(Bitmap.CompressFormat.JPEG, options, baos);// 质量压缩方法，把压缩后的数据存放到baos中
        if (baos.toByteArray().length / 1024 > 1024) { // 判断压缩后图片是否大于1M,大于继续压缩
            options = (int) ((1024f / (baos.toByteArray().length / 1024)) * 100);
            baos.reset();
            bmp1.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 1080f;
        float ww = 1080f;
        // The sample factor is the longer side divided by 1080, truncated, so 4000x3000 gives 3.
        // Square images match neither branch and keep a factor of 1.
        int be = 1;
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);// 把ByteArrayInputStream数据生成图片

        return bitmap;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        float xScale = ((float) width) / oldWidth;
        float yScale = ((float) height) / oldHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(xScale, yScale);
        // Each axis is scaled independently to reach width x height exactly, so the aspect ratio
        // changes unless the targets match it.
        return Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
    }

    public static Bitmap shrinkBitmap(Bitmap bitmap, int width, int height) {
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        // A single factor, 70% of width over the old width, is used for both axes. A
        // 1000-pixel-wide bitmap with width 500 becomes 350 wide, and its height shrinks by the
        // same ratio.
        float xScale = ((float) width) / oldWidth * 7f / 10f;
        Matrix matrix = new Matrix();
        matrix.postScale(xScale, xScale);
        return Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
    }


    public File cropImage(boolean isOpenCameraFlag, int requestCode) {

        File avatarFile = new File(Environment.getExternalStorageDirectory().getPath());
        if (!avatarFile.exists()) {
            avatarFile.mkdir();
        }
        // A millisecond timestamp in the name gives each crop its own file under dk/avatar in
        // external storage.
        outputFile = new File(avatarFile, "/dk/avatar/" + System.currentTimeMillis() + ".jpg");
        outputFile.getParentFile().mkdirs();

        DebugLogger.log("2877777   media");
        Uri uri;
        Uri uri1;
        Intent intent = new Intent("com.android.camera.action.CROP");

        int sysVision = Build.VERSION.SDK_INT;
        // Above API 22 both URIs come from UiUtil.getUriForFile and the source is always
        // imagePath. On older releases plain file URIs are used, and the camera flag picks
        // sourceUri instead.
        if (sysVision > Build.VERSION_CODES.LOLLIPOP_MR1) {
            uri = UiUtil.getUriForFile(activity, outputFile);
            uri1 = UiUtil.getUriForFile(activity, new File(imagePath));
        } else {
            uri = Uri.fromFile(outputFile);
            uri1 = isOpenCameraFlag ? sourceUri : Uri.fromFile(new File(imagePath));
        }
        DebugLogger.log("   338  " + uri1 + "   " + uri + "   " + outputFile);

        intent.setDataAndType(uri1, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 1080);
        intent.putExtra("outputY", 1080);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);// no face detection
        // Every activity that resolves the crop intent is granted read and write access to the
        // output URI, so whichever cropper runs can save there.
        if (sysVision > Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<ResolveInfo> activityList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : activityList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        activity.startActivityForResult(intent, requestCode);


        return outputFile;
    }

    public void clearContext() {
        appContext = null;
    }

    /**
     * Must be called before cropImage, which builds a File from imagePath.
     */
    public void setSource(String imagePath, Uri sourceUri) {
        this.imagePath = imagePath;
        this.sourceUri = sourceUri;
    }
}
