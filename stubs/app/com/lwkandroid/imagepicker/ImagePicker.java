// A stand-in for the lwkandroid ImagePicker library, which no registry serves: it opens the system's
// picking (ImagePickerActivity) and answers with the picked file in the library's result form.
package com.lwkandroid.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.lwkandroid.imagepicker.data.ImagePickType;
import com.lwkandroid.imagepicker.utils.GlideImagePickerDisplayer;

public class ImagePicker {
    // The result extra: an ArrayList of ImageBean.
    public static final String INTENT_RESULT_DATA = "ImageBeans";

    private String cachePath;

    // One image is picked; camera, crop and the grid's look are the library's own screens, not played here.
    public ImagePicker pickType(ImagePickType type) {
        return this;
    }

    public ImagePicker maxNum(int maxNum) {
        return this;
    }

    public ImagePicker needCamera(boolean needCamera) {
        return this;
    }

    public ImagePicker cachePath(String cachePath) {
        this.cachePath = cachePath;
        return this;
    }

    public ImagePicker doCrop(int aspectX, int aspectY, int outputX, int outputY) {
        return this;
    }

    public ImagePicker doCrop(Object cropParams) {
        return this;
    }

    public ImagePicker displayer(GlideImagePickerDisplayer displayer) {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class)
                .putExtra("cachePath", cachePath), requestCode);
    }
}
