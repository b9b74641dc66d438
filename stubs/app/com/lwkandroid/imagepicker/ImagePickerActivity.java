// Part of the ImagePicker stand-in: asks the system for one image (ACTION_GET_CONTENT), copies it into
// the cache folder and returns its path as the library does (RESULT_OK, "ImageBeans").
package com.lwkandroid.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lwkandroid.imagepicker.data.ImageBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Unlike the library's picking screen, which has its own image grid, camera and crop, this
 * activity shows nothing itself. A cancelled pick or any failed copy gives RESULT_CANCELED with no
 * data.
 */
public class ImagePickerActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            String cachePath = getIntent().getStringExtra("cachePath");
            File dir = cachePath == null ? getCacheDir() : new File(cachePath);
            dir.mkdirs();
            File file = new File(dir, "pick_" + System.currentTimeMillis() + ".jpg");
            InputStream in = "file".equals(data.getData().getScheme()) ? new FileInputStream(data.getData().getPath())
                    : getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            out.close();
            ArrayList<ImageBean> beans = new ArrayList<>();
            beans.add(new ImageBean(file.getPath()));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(ImagePicker.INTENT_RESULT_DATA, beans));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
