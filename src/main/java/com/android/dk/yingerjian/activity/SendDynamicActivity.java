/*
 * Lets the user write a text post, optionally attach one picture, and publish both to the server.
 * A picture arrives through onActivityResult, either from the image picker or from the crop flow
 * of ImageCropHelper. processImage or handleCameraResult then decodes and recompresses it on a
 * worker thread, calls fetchUploadToken and passes the bitmap to uploadBitmap, which uploads the
 * bytes and keeps the returned key in imageUrl. submitDynamic later sends the text and that key
 * from another thread, and its outcome is reported through handler, whose message codes drive
 * toasts and closing the screen.
 */
package com.android.dk.yingerjian.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.BorderImageView;
import com.bumptech.glide.Glide;
import com.lwkandroid.imagepicker.ImagePicker;
import com.lwkandroid.imagepicker.data.ImageBean;
import com.lwkandroid.imagepicker.data.ImagePickType;
import com.lwkandroid.imagepicker.utils.GlideImagePickerDisplayer;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import base.BaseActivity;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import callback.ResultListener;
import dialog.ConfirmDialog;
import net.HttpClient;
import permission.PermissionRequester;
import permission.PermissionResult;
import user.UserSession;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.ImageCropHelper;
import app.util.TimeUtils;
import app.util.TitleBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class SendDynamicActivity extends BaseActivity implements View.OnClickListener {
    TitleBar titleBar;
    BorderImageView photoView;
    EditText contentInput;
    TextView submitButton;
    /**
     * Request codes for the crop-helper flow, which onActivityResult routes on. Both cropImage
     * calls ask for their answer under REQUESTCODE_CUTTING.
     */
    private static final int REQUESTCODE_SYSPIC = 10001;
    private static final int REQUESTCODE_CUTTING = 10002;
    private static final int REQUESTCODE_CAMERA = 10003;
    /**
     * Request code passed to ImagePicker.start; its result carries the chosen images under the
     * "ImageBeans" extra.
     */
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 112;
    private ImageCropHelper photoHelper;
    /**
     * Source of a system-picked image. imagePath is filled on API levels above LOLLIPOP_MR1 and
     * imageUri below that, and photoHelper.setSource receives both. imagePath is also the fallback
     * that processImage and handleCameraResult decode when the compressed picture is tiny.
     */
    private Uri imageUri;
    private String imagePath;
    /**
     * Output file of the last cropImage call; handleCameraResult decodes it once the crop returns.
     */
    private File cameraFile;
    private String cachePath;
    /**
     * Storage key of the uploaded picture, or empty when there is none. It decides whether tapping
     * the photo offers an upload or a clear, and whether submitDynamic sends releaseImages.
     */
    String imageUrl = "";
    /**
     * Worker threads post results here so toasts and finish run on the thread that built the
     * activity. 0 means the server refused the post, 1 means success and closes the screen, and 2
     * means the request threw.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 0:
                    AppUtils.showToast(getResources().getString(R.string.publish_fail));
                    break;
                case 1:
                    AppUtils.showToast(getResources().getString(R.string.publish_success));
                    finish();
                    break;
                case 2:
                    AppUtils.showToast(getResources().getString(R.string.send_failed));
                    break;
            }
        }
    };
    /**
     * Written by fetchUploadToken on the picture's worker thread and read by uploadBitmap. It
     * stays empty until a reply with code 200 arrives.
     */
    private String uploadToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_dynamic);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUESTCODE_SYSPIC:
                DebugLogger.log("zzzzzz  userinfo  52999");
                if (data != null && resultCode == Activity.RESULT_OK) {

                    Uri uri = data.getData();
                    DebugLogger.log("5555555   " + uri);
                    // Q is above LOLLIPOP_MR1, so the test holds on every level above
                    // LOLLIPOP_MR1. Those levels resolve the uri to a file path, while older ones
                    // keep the uri itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        imagePath = AppUtils.getRealPath(this, uri);
                    } else {
                        imageUri = data.getData();
                    }

                    // Only one of the two fields is set just above, so the other one passes
                    // whatever it held from an earlier pick.
                    photoHelper.setSource(imagePath, imageUri);


                    DebugLogger.log("XXXXXXXXXXXXXXX  237    ");
                    // The crop answers under REQUESTCODE_CUTTING, which leads to
                    // handleCameraResult reading the returned cameraFile.
                    cameraFile = photoHelper.cropImage(true, REQUESTCODE_CUTTING);
                    DebugLogger.log("zzzzzz  userinfo  52999   " + imagePath + "   " + imageUri + "  " + cameraFile);
                }
                break;
            // handleCameraResult checks the result code and data itself before decoding
            // cameraFile.
            case REQUESTCODE_CUTTING:
                // 取得裁剪后的图片

                handleCameraResult(resultCode, data);

                break;
            case REQUESTCODE_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // After a camera shot, the helper crops with false as its first argument,
                    // unlike the gallery path, which passes true.
                    cameraFile = photoHelper.cropImage(false, REQUESTCODE_CUTTING);
                    DebugLogger.log("XXXXXXXXXXXXXXX  245");
                }
                break;

            case REQUEST_CODE_CHOOSE_PHOTO:
                if (resultCode == RESULT_OK && data != null) {
                    //返回的结果
                    List<ImageBean> imageBeanList = data.getParcelableArrayListExtra("ImageBeans");
                    DebugLogger.log("    =========选择的图片：" + imageBeanList.toString());
                    String path = "";
                    // With maxNum(1) the list holds one entry; if it held more, only the last path
                    // would be kept.
                    for (ImageBean imageBean : imageBeanList) {
                        path = imageBean.getImagePath();
                    }
                    processImage(path);
                    DebugLogger.log("    =========******选择的图片：" + path);
                }
                break;
        }
        // Called after the switch so the base class also receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the file at imagePah off the main thread and re-encodes it as JPEG at quality 70
     * only to measure its size. The image is uploaded only when the network is available.
     */
    private void processImage(String imagePah) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap bm = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {

                    bm = android.graphics.BitmapFactory.decodeFile(imagePah);

                    DebugLogger.log("272   XXXXXXXXX  " + imagePah);
                    if (bm != null) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    }
                    // A result of 10 × 1024 = 10240 bytes or less makes it decode the imagePath
                    // field instead of the parameter. A failed decode also counts, since it leaves
                    // 0 bytes. That field is the path set by the system-picker branch.
                    if (baos.toByteArray().length <= 10 * 1024 && imagePath != null) {
                        bm = BitmapFactory.decodeFile(imagePath);
                    }
                    DebugLogger.log("2822222 " + bm);
                    if (AppUtils.isNetworkAvailable(SendDynamicActivity.this)) {
                        // fetchUploadToken runs on this thread, so the token has arrived before
                        // uploadBitmap below runs.
                        fetchUploadToken();
                        if (bm != null) {
                            Bitmap cropBitmap = ImageCropHelper.compressSmall(bm);
                            uploadBitmap(cropBitmap);
                        } else {
                            DebugLogger.log("290  XXX  ");
                        }

                    } else {
                        AppUtils.showToast(AppUtils.getString(R.string.network_unavailable));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Builds the JSON body from the text box, the account id and, if an image was uploaded, its
     * storage key prefixed with the file host. The body is posted on a new thread.
     */
    private void submitDynamic() {
        DebugLogger.log("WWWWWWW11111");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DebugLogger.log("WWWWWWW2222222  " + contentInput.getText().toString() + "   cccc  " + imageUrl +
                            "       ccc    " + UserSession.getInstance().getAccountId());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("releaseContent", contentInput.getText().toString());
                    if (!imageUrl.equals("")) {
                        jsonObject.put("releaseImages", net.ApiUrls.IMAGE_URL + imageUrl);
                    }
                    jsonObject.put("accountId", UserSession.getInstance().getAccountId());
                    DebugLogger.log("WWWWWWW3333333  ");
                    String response = HttpClient.post(net.ApiUrls.HOST + "/wx/boat/releaseInfo", jsonObject);
                    DebugLogger.log("WWWWWWW4444    " + response);
                    // A null or empty reply posts no message, so nothing is shown. A parsed reply
                    // maps code 1 to message 1 and any other code to message 0.
                    if (response != null && response.length() > 0) {
                        JSONObject responseObject = new JSONObject(response);
                        int code = responseObject.optInt("code");
                        Message msg = null;
                        if (code == 1) {

                            msg = handler.obtainMessage(1);

                        } else {
                            msg = handler.obtainMessage(0);

                        }
                        msg.sendToTarget();
                    }
                } catch (Exception ex) {
                    // Any exception, including a reply that is not valid JSON, is reported as
                    // message 2.
                    Handler target = handler;
                    if (target != null) {
                        Message msg = target.obtainMessage(2);
                        msg.sendToTarget();
                    }
                    ex.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Shrinks the bitmap with a 1080 by 1080 bound, converts it to bytes and uploads them through
     * UploadManager with the current uploadToken.
     */
    private void uploadBitmap(Bitmap cropBitmap) {
        UploadManager uploadManager = new UploadManager(net.ApiUrls.UPLOAD_CONFIG);
        Bitmap bm = ImageCropHelper.shrinkBitmap(cropBitmap, 1080, 1080);
        int width = bm.getWidth();
        int height = bm.getHeight();
        DebugLogger.log(bm.getByteCount() + "  HHHHHHHHHHHHHHHHH   " + width + "   " + height);
        byte[] bytes = AppUtils.bitmapToBytes(bm);

        // The key joins the encoded account id with the current time, so each upload gets a fresh
        // name of the form dynamic/yej/icon_<encoded id>_v<time>.
        String key = "dynamic/yej" + "/icon_" + AppUtils.
                encodeId(UserSession.getInstance().getAccountId()) + "_v" + TimeUtils.now();
        DebugLogger.log("CCCCCCC    " + key);

        uploadManager.put(bytes, key, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                DebugLogger.log("   key  322222  " + key + "    CCCCC  " + res + "    " + info);
                // On success only the key goes into imageUrl. The preview loads it under the file
                // host, and submitDynamic adds the same prefix.
                if (info.isOK()) {

                    imageUrl = key;
                    DebugLogger.log(imageUrl + "   30000111   " + net.ApiUrls.IMAGE_URL + imageUrl);

                    Glide.with(SendDynamicActivity.this).load(net.ApiUrls.IMAGE_URL + imageUrl)
                            .centerCrop().placeholder(R.drawable.ic_launcher).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(photoView);
                } else {
                    AppUtils.showToast(AppUtils.getString(R.string.upload_image_failed));
                }

            }

        }, null);
    }

    /**
     * 处理裁剪后的图片
     */
    private void handleCameraResult(final int resultCode, final Intent data) {
        // A cancelled crop or missing data uploads nothing and leaves cameraFile as it was.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        // Same pipeline as processImage, except it decodes cameraFile, which must have been set by
        // the cropImage call that started this crop.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap bm = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    DebugLogger.log(cameraFile.getPath());
                    bm = android.graphics.BitmapFactory.decodeFile(cameraFile.getPath());
                    DebugLogger.log("272   XXXX  ");
                    if (bm != null) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    }
                    // The same 10240-byte threshold and imagePath fallback as in processImage
                    // apply.
                    if (baos.toByteArray().length <= 10 * 1024 && imagePath != null) {
                        bm = BitmapFactory.decodeFile(imagePath);
                    }

                    DebugLogger.log("2822222VVV " + bm);
                    if (AppUtils.isNetworkAvailable(SendDynamicActivity.this)) {
                        fetchUploadToken();
                        if (bm != null) {
                            Bitmap cropBitmap = ImageCropHelper.compressSmall(bm);
                            uploadBitmap(cropBitmap);
                        } else {
                            DebugLogger.log("290  XXX  ");
                        }
                    } else {
                        AppUtils.showToast(AppUtils.getString(R.string.network_unavailable));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Asks for the camera permission and both storage permissions. Only a granted result opens the
     * picker. A denial that may be asked again is only logged, and a permanent denial shows a
     * toast.
     */
    private void requestPermissions() {
        PermissionRequester permissionRequester = new PermissionRequester(this);

        permissionRequester.permissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new ResultListener<PermissionResult>() {
            @Override
            public void accept(PermissionResult result) throws Exception {
                if (result.granted) {
                    // 用户已经同意该权限
                    openImagePicker();
                    DebugLogger.log("Exception 用户已经同意该权限" + " ***  " + result.name + " is granted.");
                } else if (result.shouldShowRationale) {
                    // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                    DebugLogger.log("Exception 没有选中『不再询问』 ***  " + result.name + " is denied. More info should be provided.");

                } else {
                    // 用户拒绝了该权限，并且选中『不再询问』
                    AppUtils.showToast(getResources().getString(R.string.need_able_this_permission));
                    DebugLogger.log("Exception 不再询问" + " ***  " + result.name + " is denied.");
                }
            }
        });
    }

    /**
     * Builds the title bar, whose back action closes the screen, and wires clicks for the photo
     * and the submit button. Submit stays disabled until the text is long enough.
     */
    private void initViews() {
        photoHelper = new ImageCropHelper(this);
        titleBar = new TitleBar(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.send_dynamic);
        titleBar.setRightIcon(R.drawable.icon_history);
        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        photoView = findViewById(R.id.photo_view);
        photoView.setOnClickListener(this);
        contentInput = findViewById(R.id.text_input);
        submitButton.setEnabled(false);
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At least two characters are needed: "a" leaves submit disabled and "ab" enables
                // it. Deleting back to one character disables it again.
                if (s.length() > 1) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Opens the library picker for a single image, with a camera entry and no cropping. The choice
     * returns under REQUEST_CODE_CHOOSE_PHOTO.
     */
    public void openImagePicker() {
        new ImagePicker()
                .pickType(ImagePickType.SINGLE)
                .maxNum(1)
                .needCamera(true)
                .cachePath(cachePath)
                .doCrop(null)
                .displayer(new GlideImagePickerDisplayer())
                .start(this, REQUEST_CODE_CHOOSE_PHOTO);
    }

    /**
     * 清除已上传的图片
     */
    public void showClearImageDialog() {
        // Confirming empties imageUrl, which drops releaseImages from the next submit. It also
        // reloads photoView with an empty address and the default dynamic drawable.
        ConfirmDialog confirmDialog =
                new ConfirmDialog(this, "", getString(R.string.clear_headimage_dialog_content), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        imageUrl = "";
                        Glide.with(SendDynamicActivity.this).load(imageUrl).centerCrop().placeholder(R.drawable.default_dynamic_icon).
                                diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(photoView);
                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The other button reaches into the dialog's superclass by reflection.
                            // If the field is missing or inaccessible, the exception is only
                            // printed.
                            Field field = dialog.getClass()
                                    .getSuperclass().getDeclaredField(
                                            "mShowing");
                            field.setAccessible(true);
                            // 将mShowing设为true，阻止对话框关闭
                            field.set(dialog, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        confirmDialog.show();
    }
    @Override
    public void onClick(View view) {
        // A photo tap offers an upload while no image is stored and a clear otherwise. Submit is
        // refused during fast repeat clicks, as judged by ClickGuard, and needs a network
        // connection before submitDynamic starts.
        int id = view.getId();
        switch (id) {
            case R.id.photo_view:
                if (imageUrl.equals("")) {
                    showPhotoDialog();
                } else {
                    showClearImageDialog();
                }
                break;
            case R.id.submit_button:
                if (!ClickGuard.isFastClick()) {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        submitDynamic();
                        return;
                    } else {
                        AppUtils.showToast(getString(R.string.network_error));
                    }
                } else {
                    AppUtils.showToast(getString(R.string.error_click_tips));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages and the handler so no toast or finish is handled after
        // destruction, and photoHelper gives up its context.
        super.onDestroy();
        if (photoHelper != null) {
            photoHelper.clearContext();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Requests an upload token for the current account on the calling thread. Success here is code
     * 200, unlike the code 1 that submitDynamic expects. Any other code or an empty reply shows a
     * toast and leaves the previous token in place.
     */
    public void fetchUploadToken() {
        try {
            String response = HttpClient.get(net.ApiUrls.HOST + "/wx/boat/obtainQiniuToken?accountId="
                    + UserSession.getInstance().getAccountId());
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    uploadToken = jsonObject.optString("uptoken");
                } else {
                    AppUtils.showToast(AppUtils.getString(R.string.get_qi_niu_token_failed));
                }
                DebugLogger.log("  179   " + !TextUtils.isEmpty(uploadToken));
            } else {
                AppUtils.showToast(AppUtils.getString(R.string.get_qi_niu_token_failed));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Explains why picture access is needed. Confirming starts requestPermissions, and the other
     * button uses the same reflection as showClearImageDialog.
     */
    public void showPhotoDialog() {
        ConfirmDialog confirmDialog =
                new ConfirmDialog(this, getString(R.string.open_permission_image_title), getString(R.string.open_permission_image_tips), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions();

                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Field field = dialog.getClass()
                                    .getSuperclass().getDeclaredField(
                                            "mShowing");
                            field.setAccessible(true);
                            // 将mShowing设为true，阻止对话框关闭
                            field.set(dialog, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        confirmDialog.show();
    }

}
