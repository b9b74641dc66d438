/*
 * Lets the signed-in user, or a new user with no account name yet, view and edit their profile:
 * avatar, sex, nickname, height, weight, birthday and area. Stored values are read from the local
 * user table into the labels, and each edit is recorded in the changedValues map. On save, that
 * map is posted as JSON on a worker thread and written back locally, then a sign-in call runs.
 * Worker threads reach the UI only through the handler, which is nulled in onDestroy. A new avatar
 * goes through crop or picker results, is decoded and compressed, is uploaded with a fetched
 * token, and its key is saved as imageUrl.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.BorderImageView;
import com.android.dk.yingerjian.views.DatePickerDialog;
import com.android.dk.yingerjian.views.HeightPickerDialog;
import com.android.dk.yingerjian.views.WeightPickerDialog;
import com.google.gson.Gson;
import com.lwkandroid.imagepicker.ImagePicker;
import com.lwkandroid.imagepicker.data.ImageBean;
import com.lwkandroid.imagepicker.data.ImagePickType;
import com.lwkandroid.imagepicker.utils.GlideImagePickerDisplayer;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import data.UserDaoIm;
import user.UserSession;
import dialog.ConfirmDialog;
import function.ResultConsumer;
import net.ApiUrls;
import net.HttpClient;
import permission.PermissionRequester;
import permission.PermissionResult;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.ImageCropHelper;
import app.util.ImageLoader;
import app.util.TimeUtils;
import app.util.TitleBar;

/**
 * The class keeps one shared state: the changedValues map and the per-field changed flags. Picker
 * callbacks and onActivityResult fill that state, and submitChanges reads it. The request codes
 * below must match the ones checked in onActivityResult, which compares some of them by literal
 * value.
 */
@SuppressLint({"NewApi"})
public class UserInfoActivity extends BaseActivity {
    private static final int REQUEST_PROVINCE = 10005;
    private static final int REQUEST_UPDATE_NICK = 1002;
    private static final int REQUEST_CAMERA = 10002;
    private static final int REQUEST_IMAGE = 10009;
    // This is sent after sign-in when the user already had an account, and the handler just closes
    // the screen.
    public static final int UPDATE_IMAGE = 304;
    // When the profile post returns an empty result, or a new user's response has nickName "null",
    // the handler shows a server-error toast.
    private static final int UPDATE_INFO_FAIL = 293;
    // After a successful profile save, the handler starts userSignIn.
    private static final int UPDATE_INFO_SUCCESS = 291;
    // For a user who had no account, sign-in ends here, and the handler opens MainActivity and
    // then closes this screen.
    private static final int UPDATE_SIGNIN_SUCCESS = 297;
    // When this code reaches the handler, it shows the no-network message.
    private static final int UPDATE_UPLOAD_SUCCESS = 1;
    private TextView areaText;
    BorderImageView avatarView;
    private TextView birthdayText;
    // Maps server field names (sex, nickName, height, weight, birthday, province, city) to string
    // values, and its Gson JSON form is the body of the save request. It is partly filled from the
    // stored row at load, so it can be non-empty before the user edits anything.
    private HashMap<String, String> changedValues = new HashMap<>();
    // cameraFile holds the file returned by the crop helper, and handleCameraResult decodes it
    // once the crop result comes back.
    private File cameraFile, tempFile;
    // Each changed flag is set only by a user edit. For a user with no account, submitChanges
    // requires all six flags to be set.
    boolean heightChanged = false;
    private TextView heightText;
    // Holds the stored user row as an untyped array. It is null when no account name exists, and
    // loadUserInfo then fills no labels.
    Object[] userInfoRow;
    // imagePath is the path of the chosen image on SDK 23 and later, and the decode code falls
    // back to it when the compressed bitmap is very small.
    private String imagePath, cachePath;
    private ImageCropHelper imageHelper;
    private int loadState = 0;
    private TextView nickNameText;
    private TextView saveButton;
    int sex;
    private TextView sexText;
    private String weightValue;
    private TextView weightText;
    // On SDK 22 and below, the chosen image is kept as a Uri rather than as a path.
    private Uri photoUri;
    boolean sexChanged = false;
    boolean nickNameChanged = false;

    boolean weightChanged = false;
    boolean birthdayChanged = false;
    boolean areaChanged = false;
    private UserDaoIm userInfoDao;
    // Tells the two paths apart: true means update the existing user and merge fields locally, and
    // false means a first-time profile whose server response replaces the local row.
    private boolean hasAccount = false;

    TitleBar titleBar;

    // Runs on the thread whose looper it was built on and turns worker-thread results into UI
    // actions. Message codes that match no branch, such as 0, are ignored.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_INFO_SUCCESS) {
                UserInfoActivity.this.userSignIn();
            }
            if (msg.what == UPDATE_INFO_FAIL) {
                AppUtils.showToast(UserInfoActivity.this.getResources().getString(R.string.toast_server_error));
            }
            if (msg.what == UPDATE_UPLOAD_SUCCESS) {
                AppUtils.showMessage(UserInfoActivity.this.getString(R.string.toast_unconnect_network));
            }
            if (msg.what == UPDATE_SIGNIN_SUCCESS) {
                UserInfoActivity.this.startActivity(new Intent(UserInfoActivity.this, MainActivity.class));
                UserInfoActivity.this.finish();
            }

            if (msg.what == UPDATE_IMAGE) {
                UserInfoActivity.this.finish();
            }
        }
    };
    // One listener serves every row and the save button, branching on the view id. Each picker
    // callback updates the label, records the value in changedValues and sets the field's changed
    // flag.
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.save_button) {
                // A second tap within the guard's window does nothing. With no network, the user
                // gets a message and nothing is submitted.
                if (!ClickGuard.isDoubleClick()) {
                    if (AppUtils.hasNetwork(UserInfoActivity.this.getApplicationContext())) {
                        UserInfoActivity.this.submitChanges();
                        return;
                    }
                    AppUtils.showMessage(UserInfoActivity.this.getString(R.string.toast_check_network));
                }
            } else if (id == R.id.address_layout) {
                Intent intent = new Intent();
                intent.setClass(UserInfoActivity.this.getApplicationContext(), ProvinceActivity.class);
                // The chosen province and city come back in onActivityResult under
                // REQUEST_PROVINCE.
                UserInfoActivity.this.startActivityForResult(intent, REQUEST_PROVINCE);
            } else if (id == R.id.photo_layout) {
                UserInfoActivity.this.showPermissionDialog();
            } else if (id == R.id.birthday_layout) {
                String birthday = UserInfoActivity.this.birthdayText.getText().toString();
                // When the label still shows the empty placeholder, the date picker opens at a
                // fixed default date instead of parsing the placeholder text.
                String initialDate = birthday.equals(UserInfoActivity.this.getResources().getString(R.string.empty))
                        ? "1990-08-12" : birthday;
                new DatePickerDialog(UserInfoActivity.this, initialDate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setDateSelectListener(new DatePickerDialog.OnDateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        UserInfoActivity.this.birthdayText.setText(date);
                        UserInfoActivity.this.changedValues.put("birthday", date);
                        UserInfoActivity.this.birthdayChanged = true;
                    }
                });
            } else if (id == R.id.height_layout) {
                // Turns the label back into a bare number for the picker: "170" plus the centi
                // unit is cut back to "170", and an empty label opens at "170".
                String height = UserInfoActivity.this.heightText.getText().toString();
                // the displayed height ends with a two-character unit
                String initialHeight = height.equals(UserInfoActivity.this.getResources().getString(R.string.empty))
                        ? "170" : height.substring(0, height.length() - 2);
                // The dialog's positive button listener does nothing, so the value arrives only
                // through the height select listener.
                new HeightPickerDialog(UserInfoActivity.this, initialHeight, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setHeightSelectListener(new HeightPickerDialog.OnHeightSelectListener() {
                    @Override
                    public void onHeightSelected(String value) {
                        UserInfoActivity.this.heightText.setText(value
                                + UserInfoActivity.this.getResources().getString(R.string.centi));
                        UserInfoActivity.this.changedValues.put("height", value);
                        UserInfoActivity.this.heightChanged = true;
                    }
                });
            } else if (id == R.id.nick_layout) {
                Intent intent = new Intent();
                intent.setClass(UserInfoActivity.this.getApplicationContext(), UpdateNickActivity.class);
                // The new nickname comes back in onActivityResult under REQUEST_UPDATE_NICK, in
                // the "nickname" extra.
                UserInfoActivity.this.startActivityForResult(intent, REQUEST_UPDATE_NICK);
            } else if (id == R.id.sex_layout) {
                UserInfoActivity.this.showSexDialog();
            } else if (id == R.id.weight_layout) {
                // The weight text is stored in weightValue, with its unit cut off, so that the
                // picker opens at the current value.
                UserInfoActivity.this.weightValue = UserInfoActivity.this.weightText.getText().toString();
                if (!UserInfoActivity.this.weightValue.equals(UserInfoActivity.this.getResources().getString(R.string.empty))
                        && !UserInfoActivity.this.weightValue.equals("0.0")) {
                    // the displayed weight ends with a two-character unit
                    UserInfoActivity.this.weightValue = UserInfoActivity.this.weightValue.substring(0,
                            UserInfoActivity.this.weightValue.length() - 2);
                } else {
                    // Both an empty label and a stored weight of "0.0" open the picker at 60.0.
                    UserInfoActivity.this.weightValue = "60.0";
                }
                new WeightPickerDialog(UserInfoActivity.this, UserInfoActivity.this.weightValue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setWeightSelectListener(new WeightPickerDialog.OnWeightSelectListener() {
                    @Override
                    public void onWeightSelected(String value) {
                        UserInfoActivity.this.weightText.setText(value
                                + UserInfoActivity.this.getResources().getString(R.string.weight_unit));
                        UserInfoActivity.this.weightValue = value;
                        // The value is stored without its unit, so the server gets e.g. "65.0" and
                        // not the text shown on screen.
                        UserInfoActivity.this.changedValues.put("weight", UserInfoActivity.this.weightValue);
                        UserInfoActivity.this.weightChanged = true;
                    }
                });
            }
        }
    };
    // Written by fetchUploadToken's worker thread and read by uploadAvatar. It stays "" until a
    // token response is parsed.
    private String uploadToken = "";
    private Thread tokenThread;

    // Handles the crop result that the crop helper delivers under REQUEST_CAMERA. It decodes
    // cameraFile off the main thread and uploads it as the avatar. Nothing happens when data is
    // null or the result is not RESULT_OK (-1).
    private void handleCameraResult(int resultCode, Intent data) {
        if (data != null) {
            if (resultCode == -1) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Bitmap bitmap;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            DebugLogger.log("598   " + UserInfoActivity.this.cameraFile.getPath());
                            bitmap = BitmapFactory.decodeFile(UserInfoActivity.this.cameraFile.getPath());
                            DebugLogger.log("272   XXXX  ");
                            if (bitmap != null) {
                                // The JPEG at quality 70 is written only to measure its size, and
                                // the bytes themselves are never uploaded.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                            }
                            // When the compressed cropped image is 10240 bytes or less, e.g. 8000
                            // bytes, the bitmap is decoded again from imagePath, if that path is
                            // set.
                            if (baos.toByteArray().length <= 10240 && UserInfoActivity.this.imagePath != null) {
                                bitmap = BitmapFactory.decodeFile(UserInfoActivity.this.imagePath);
                            }
                            DebugLogger.log("2822222 " + bitmap);

                            if (AppUtils.hasNetwork(UserInfoActivity.this)) {
                                // This starts the token request on its own thread and waits for
                                // it to end, so the upload below reads the fetched uploadToken.
                                UserInfoActivity.this.fetchUploadToken();
                                UserInfoActivity.this.tokenThread.join();
                                if (bitmap != null) {
                                    UserInfoActivity.this.uploadAvatar(ImageCropHelper.compressLarge(bitmap));
                                } else {
                                    DebugLogger.log("290  XXX  ");
                                }
                            } else {
                                // This message is shown from the worker thread.
                                AppUtils.showMessage(AppUtils.getStringById(R.string.toast_unconnect_network));

                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    // Must run after initViews, because it writes into the labels and avatar view that initViews
    // looks up. The DAO is created first because loadAvatar reads from it.
    private void loadUserInfo() {
        this.userInfoDao = new UserDaoIm();
        loadAvatar();
        // An empty account name means a first-time user. No row is loaded, and sex defaults to 1,
        // which is also the preselected item in the sex dialog.
        if (UserSession.getInstance().getUserName().equals("")) {
            this.sex = 1;
            this.hasAccount = false;
        } else {
            this.hasAccount = true;
            this.userInfoRow = this.userInfoDao.getUserRow();
        }
        // The row is read by fixed index: 8 sex, 16 birthday, 9 height, 17 weight, 3 nickname, 13
        // province, 14 city. A stored value whose text is "null" or empty shows the empty
        // placeholder.
        Object[] row = this.userInfoRow;
        if (row != null && row.length > 2) {
            // Stored sex is copied into changedValues even when unchanged, so a save always
            // resends it when it is present.
            if (!"null".equals(row[8].toString()) && this.userInfoRow[8].toString().length() > 0) {
                if (this.userInfoRow[8].toString().equals("1")) {
                    this.sex = 1;
                    this.sexText.setText(getResources().getString(R.string.yes));
                    HashMap<String, String> values = this.changedValues;
                    StringBuilder sb = new StringBuilder();
                    sb.append(this.sex);
                    sb.append("");
                    values.put("sex", sb.toString());
                } else {
                    this.sex = 0;
                    this.sexText.setText(getResources().getString(R.string.no));
                    HashMap<String, String> values = this.changedValues;
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(this.sex);
                    sb2.append("");
                    values.put("sex", sb2.toString());
                }
            }
            if (!this.userInfoRow[16].toString().equals("null") && this.userInfoRow[16].toString().length() > 0) {
                this.birthdayText.setText(this.userInfoRow[16].toString());
            } else {
                this.birthdayText.setText(getString(R.string.empty));
            }
            // A stored height of "0.0" is treated like a missing one, and the label shows the
            // placeholder.
            if (!this.userInfoRow[9].toString().equals("null") && !this.userInfoRow[9].toString().equals("0.0") && this.userInfoRow[9].toString().length() > 0) {
                this.heightText.setText(this.userInfoRow[9].toString() + getResources().getString(R.string.centi));
            } else {
                this.heightText.setText(getResources().getString(R.string.empty));
            }
            if (!this.userInfoRow[17].toString().equals("null") && !this.userInfoRow[17].toString().equals("0.0") && this.userInfoRow[17].toString().length() > 0) {
                // The weight is reformatted through AppUtils.decimalFormat before the unit is
                // added, so the label matches the text the weight picker later trims.
                this.weightText.setText(AppUtils.decimalFormat.format(Double.valueOf(this.userInfoRow[17].toString())) + getResources().getString(R.string.weight_unit));
            } else {
                this.weightText.setText(getResources().getString(R.string.empty));
            }
            if (!this.userInfoRow[3].toString().equals("null") && this.userInfoRow[3].toString().length() > 0) {
                this.nickNameText.setText(this.userInfoRow[3].toString());
            } else {
                this.nickNameText.setText(getResources().getString(R.string.empty));
            }
            // If there is no province the method returns early, and province and city are then not
            // put into changedValues.
            if (this.userInfoRow[13].toString().equals("null") || this.userInfoRow[13].toString().length() <= 0) {
                this.areaText.setText(getResources().getString(R.string.empty));
                return;
            }
            // Province and city are shown joined by a space and seeded into changedValues, so a
            // save resends the stored area.
            this.areaText.setText(this.userInfoRow[13].toString() + " " + this.userInfoRow[14].toString());
            this.changedValues.put("province", this.userInfoRow[13].toString());
            this.changedValues.put("city", this.userInfoRow[14].toString());
        }
    }

    // Asks for camera and storage access once the explanation dialog is confirmed. Only a granted
    // result opens the image picker.
    private void requestPermissions() {
        new PermissionRequester(this).request("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").subscribe(new ResultConsumer<PermissionResult>() {
            @Override
            public void accept(PermissionResult permissionResult) throws Exception {
                if (permissionResult.granted) {
                    UserInfoActivity.this.pickImage();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Exception 用户已经同意该权限 ***  ");
                    sb.append(permissionResult.name);
                    sb.append(" is granted.");
                    DebugLogger.log(sb.toString());
                } else if (permissionResult.shouldShowRationale) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("Exception 没有选中『不再询问』 ***  ");
                    sb2.append(permissionResult.name);
                    sb2.append(" is denied. More info should be provided.");
                    DebugLogger.log(sb2.toString());
                } else {
                    // Denied with "don't ask again": the user is told that the permission was
                    // cancelled.
                    AppUtils.showMessage(UserInfoActivity.this.getResources().getString(R.string.canceled_permission));
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("Exception 不再询问 ***  ");
                    sb3.append(permissionResult.name);
                    sb3.append(" is denied.");
                    DebugLogger.log(sb3.toString());
                }
            }
        });
    }

    // Builds the title bar and wires every editable row to clickListener.
    private void initViews() {
        // A first-time user gets no back action, so the screen can only be left through save and
        // sign-in.
        if (UserSession.getInstance().getUserName().equals("")) {
            this.titleBar = new TitleBar(this, (View.OnClickListener) null, (View.OnClickListener) null);
        } else {
            this.titleBar = new TitleBar(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfoActivity.this.finish();
                }
            }, (View.OnClickListener) null);
            this.titleBar.setLeftImage(R.mipmap.icon_back);
        }
        this.titleBar.setTitle(R.string.title_user_info);
        RelativeLayout weightBtn = findViewById(R.id.weight_layout);
        RelativeLayout heightBtn = findViewById(R.id.height_layout);
        RelativeLayout birthdayBtn = findViewById(R.id.birthday_layout);
        RelativeLayout nickBtn = findViewById(R.id.nick_layout);
        this.heightText = findViewById(R.id.height_text);
        this.birthdayText = findViewById(R.id.birthday_text);
        this.weightText = findViewById(R.id.weight_text);
        this.nickNameText = findViewById(R.id.nick_text);
        this.saveButton = findViewById(R.id.save_button);
        weightBtn.setOnClickListener(this.clickListener);
        heightBtn.setOnClickListener(this.clickListener);
        birthdayBtn.setOnClickListener(this.clickListener);
        this.saveButton.setOnClickListener(this.clickListener);
        nickBtn.setOnClickListener(this.clickListener);
        this.areaText = findViewById(R.id.area_text);
        this.sexText = findViewById(R.id.sex_text);
        findViewById(R.id.sex_layout).setOnClickListener(this.clickListener);
        findViewById(R.id.address_layout).setOnClickListener(this.clickListener);
        this.avatarView = findViewById(R.id.head_image);
        findViewById(R.id.photo_layout).setOnClickListener(this.clickListener);
    }

    // Does the same work as handleCameraResult, but decodes the given picker path instead of
    // cameraFile. An empty path makes decodeFile return null, and then nothing is uploaded.
    private void uploadImageFile(final String path) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap bitmap;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    bitmap = BitmapFactory.decodeFile(path);
                    DebugLogger.log("272   XXXXXXXXX  " + path);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    }
                    // As in the camera path, a compressed size of 10240 bytes or less switches the
                    // source to imagePath when it is set.
                    if (baos.toByteArray().length <= 10240 && UserInfoActivity.this.imagePath != null) {
                        bitmap = BitmapFactory.decodeFile(UserInfoActivity.this.imagePath);
                    }
                    DebugLogger.log("2822222 " + bitmap);

                    if (AppUtils.hasNetwork(UserInfoActivity.this)) {
                        UserInfoActivity.this.fetchUploadToken();
                        UserInfoActivity.this.tokenThread.join();
                        if (bitmap != null) {
                            UserInfoActivity.this.uploadAvatar(ImageCropHelper.compressLarge(bitmap));
                        } else {
                            DebugLogger.log("290  XXX  ");
                        }
                    } else {
                        AppUtils.showMessage(AppUtils.getStringById(R.string.toast_unconnect_network));

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    // Validates and sends changedValues. A first-time user must have edited every one of the six
    // fields, while an existing user may send any subset.
    private void submitChanges() {
        if (!this.hasAccount && (!this.sexChanged || !this.nickNameChanged || !this.heightChanged || !this.weightChanged || !this.birthdayChanged || !this.areaChanged)) {
            AppUtils.showMessage(getResources().getString(R.string.toast_complete_info));
            return;
        }
        try {
            // Gson turns the map into JSON text, which is parsed again into a JSONObject for the
            // HTTP helper.
            JSONObject jsonObject = new JSONObject(new Gson().toJson(this.changedValues));
            DebugLogger.log("   3777 " + jsonObject.toString());
            // A length of 2 or less means the object is "{}", so there is nothing to send and the
            // screen just closes.
            if (jsonObject.toString().length() > 2) {
                saveUserInfo(jsonObject);
                // The toast is shown right after the worker thread is started, before the server
                // has answered.
                AppUtils.showMessage(this.hasAccount ? getResources().getString(R.string.toast_information_modified) : getResources().getString(R.string.toast_complete_success));
            } else {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Uploads the avatar as a 400x400 bitmap under a key made only from the account id, so every
    // upload by the same account uses the same key. The callback registers the new image and loads
    // it into the avatar view.
    private void uploadAvatar(Bitmap bitmap) {
        byte[] objectData = AppUtils.toByteArray(ImageCropHelper.resizeBitmap(bitmap, 400, 400));
        UploadManager uploadManager = new UploadManager(net.ApiUrls.UPLOAD_CONFIG);
        StringBuilder sb = new StringBuilder();
        sb.append("yej/avatar/icon_");
        sb.append(AppUtils.toSafeName(UserSession.getInstance().getAccountId()));
        uploadManager.put(objectData, sb.toString(), this.uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                DebugLogger.log("694   " + response + "   " + key + "  " + info);
                if (info.isOK()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(key);
                    sb.append("?v=");
                    // A timestamp query is appended after the key, e.g. key?v=<timestamp>, so that
                    // each upload gets a distinct imageUrl even though the object key stays the
                    // same.
                    sb.append(TimeUtils.currentTimestamp());
                    DebugLogger.log("30000111   " + sb.toString());
                    // Only the imageUrl field is posted and stored, and the rest of changedValues
                    // is not touched.
                    UserInfoActivity.this.updateUserField("imageUrl", sb.toString());
                    ImageLoader.load(UserInfoActivity.this, net.ApiUrls.IMAGE_URL + sb.toString(), UserInfoActivity.this.avatarView);
                } else {
                    // Any failed upload shows the same no-network message, whatever the actual
                    // cause.
                    AppUtils.showMessage(AppUtils.getStringById(R.string.toast_unconnect_network));

                }
            }
        }, null);
    }

    // The single-choice list is ordered [no, yes], so the list index equals the sex value, and the
    // current sex is preselected.
    private void showSexDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true).setSingleChoiceItems(new String[]{getResources().getString(R.string.no), getResources().getString(R.string.yes)}, this.sex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView textView;
                if (which == 1) {
                    UserInfoActivity.this.sex = 1;
                    textView = UserInfoActivity.this.sexText;
                    textView.setText(UserInfoActivity.this.getResources().getString(R.string.yes));
                } else {
                    UserInfoActivity.this.sex = 0;
                    textView = UserInfoActivity.this.sexText;
                    textView.setText(UserInfoActivity.this.getResources().getString(R.string.no));
                }
                // A choice is recorded even when the user picks the value already shown, so for a
                // new user this counts as a sex edit.
                UserInfoActivity.this.sexChanged = true;
                HashMap<String, String> values = UserInfoActivity.this.changedValues;
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(UserInfoActivity.this.sex);
                values.put("sex", sb.toString());
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    // Safe to call from worker threads after destruction: once onDestroy nulls the handler, the
    // message is dropped.
    private void sendHandlerMessage(int what) {
        Handler currentHandler = this.handler;
        if (currentHandler != null) {
            currentHandler.sendEmptyMessage(what);
        }
    }

    // Posts a single field to the user endpoint, addressed by account id and phone, on a new
    // thread. The field is stored locally only when the reply is longer than 2 characters.
    private void updateUserField(final String key, final String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(key, value);
                    String result = HttpClient.postJson(ApiUrls.USER_URL + UserSession.getInstance().getAccountId() + "/" + UserSession.getInstance().getPhone(), jsonObject);
                    StringBuilder sb = new StringBuilder();
                    sb.append(jsonObject);
                    sb.append("  3899  ");
                    sb.append(result);
                    DebugLogger.log(sb.toString());
                    if (result == null || result.length() <= 2) {
                        // Code 0 matches no handler branch, so an empty reply or an exception
                        // leaves no visible trace.
                        UserInfoActivity.this.sendHandlerMessage(0);
                    } else {
                        UserInfoActivity.this.userInfoDao.saveUserField(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UserInfoActivity.this.sendHandlerMessage(0);
                }
            }
        }).start();
    }

    // Posts the whole profile JSON. On success it either merges the sent fields into the local row
    // (existing user) or rebuilds the row from the server reply (new user), and then signals
    // UPDATE_INFO_SUCCESS so that sign-in follows.
    private void saveUserInfo(final JSONObject json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpClient.postJson(ApiUrls.USER_URL + UserSession.getInstance().getAccountId() + "/" + UserSession.getInstance().getPhone(), json);

                    StringBuilder sb = new StringBuilder();
                    sb.append(json);
                    sb.append("  3899  ");
                    sb.append(result);
                    DebugLogger.log(sb.toString());

                    if (!TextUtils.isEmpty(result)) {
                        JSONObject resultJson = new JSONObject(result);
                        // An existing user's local row is updated from the sent JSON, one column
                        // per key, and not from the reply.
                        if (UserInfoActivity.this.hasAccount) {
                            Iterator<String> keys = json.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = json.getString(key);
                                DebugLogger.log("466668888   " + key + "   " + value);
                                UserInfoActivity.this.userInfoDao.saveUserField(key, value);
                                // The session nickname is changed only when the user actually
                                // edited it.
                                if (UserInfoActivity.this.nickNameChanged && key.equals("nickName")) {
                                    UserSession.getInstance().setNickName(json.getString(key));
                                }
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append("key");
                                sb2.append(key);
                                sb2.append("  value");
                                sb2.append(value);
                                DebugLogger.log(sb2.toString());
                            }
                            UserInfoActivity.this.sendHandlerMessage(UserInfoActivity.UPDATE_INFO_SUCCESS);
                            return;
                        }
                        // For a first-time user, the row for the returned accountId is deleted and
                        // then inserted again from the reply, so the local table mirrors the
                        // server.
                        String accountId = resultJson.optString("accountId");
                        UserInfoActivity.this.userInfoDao.deleteUser(accountId);
                        // When the reply's nickName is the text "null", no row is inserted and the
                        // code falls through to UPDATE_INFO_FAIL.
                        if (!resultJson.optString("nickName").equals("null")) {
                            UserSession.getInstance().setNickName(resultJson.optString("nickName"));
                            UserDaoIm dao = UserInfoActivity.this.userInfoDao;
                            String numeroSign = resultJson.optString("numeroSign");
                            String nickName = resultJson.optString("nickName");
                            String imageUrl = resultJson.optString("imageUrl");
                            String phone = resultJson.optString("phone");
                            String email = resultJson.optString("email");
                            String idCard = resultJson.optString("idCard");
                            String sex = resultJson.getString("sex");
                            String nullText = "null";
                            // A missing sex is stored as "-1".
                            if (sex.equals(nullText)) {
                                sex = "-1";
                            }
                            // Height is stored without its fraction, e.g. "172.0" becomes "172",
                            // by cutting at the first dot.
                            String height = resultJson.getString("height");
                            if (height.equals(nullText)) {
                                height = "0.0";
                            } else {
                                StringBuilder sb3 = new StringBuilder();
                                sb3.append("");
                                String rawHeight = resultJson.optString("height");
                                sb3.append(rawHeight.indexOf(".") >= 0 ? rawHeight.substring(0, rawHeight.indexOf(".")) : rawHeight);
                                height = sb3.toString();
                            }
                            dao.insertUser(accountId, numeroSign, nickName, imageUrl, phone, email, idCard, sex, height, resultJson.optString("qq"), resultJson.optString("weixin"), resultJson.optString("weibo"), resultJson.optString("province"), resultJson.optString("city"), resultJson.optString("addressDetail"), resultJson.optString("birthday"), resultJson.optString("weight"), resultJson.optString("instruction"));
                            UserInfoActivity.this.sendHandlerMessage(UserInfoActivity.UPDATE_INFO_SUCCESS);
                            return;
                        }
                    }
                    // Reached for an empty reply or a new-user reply with no nickname. Exceptions
                    // skip this line, print a stack trace and send the same failure code.
                    UserInfoActivity.this.sendHandlerMessage(UserInfoActivity.UPDATE_INFO_FAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                    UserInfoActivity.this.sendHandlerMessage(UserInfoActivity.UPDATE_INFO_FAIL);
                }
            }
        }).start();
    }

    // Fetches an upload token on its own thread and stores it in uploadToken. The request carries
    // the account id and an imageName made from the same key prefix that uploadAvatar uses.
    public void fetchUploadToken() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    String imageUrl = UserInfoActivity.this.userInfoDao.getUserColumn("imageUrl");
                    String imageStr = "";
                    if (!imageUrl.equals("null") || !imageUrl.equals("")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("&imageName=yej/avatar/icon_");
                        sb.append(AppUtils.toSafeName(UserSession.getInstance().getAccountId()));
                        imageStr = sb.toString();
                    }
                    String url = ApiUrls.UPTOKEN_URL;
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("   308");
                    sb2.append(url);
                    sb2.append("?accountId=");
                    sb2.append(UserSession.getInstance().getAccountId());
                    sb2.append(imageStr);
                    DebugLogger.log(sb2.toString());
                    // The query is built by string concatenation, e.g.
                    // ?accountId=<id>&imageName=<avatar key>.
                    result = HttpClient.get(url + "?accountId=" + UserSession.getInstance().getAccountId() + imageStr);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        // optString yields "" when the reply has no uptoken field, so a bad reply
                        // clears the previous token.
                        UserInfoActivity.this.uploadToken = jsonObject.optString("uptoken");
                        DebugLogger.log("  179   " + !TextUtils.isEmpty(UserInfoActivity.this.uploadToken));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.tokenThread = thread;
        thread.start();
    }

    // Routes results by request code: nickname, area, image picker, and the crop chain (10001,
    // then REQUEST_CAMERA, with 10003 as another start). A non-OK result is ignored in each
    // branch, and the base class is always called last.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1002) {
            if (requestCode != 10005) {
                if (requestCode != 10009) {
                    switch (requestCode) {
                        case 10001:
                            DebugLogger.log("zzzzzz  userinfo  52999");
                            if (data != null && resultCode == -1) {
                                // From SDK 23 on, the content Uri is turned into a file path;
                                // before that the raw Uri is kept. The crop helper receives both.
                                if (Build.VERSION.SDK_INT > 22) {
                                    this.imagePath = AppUtils.getPathFromUri(this, data.getData());
                                } else {
                                    this.photoUri = data.getData();
                                }
                                this.imageHelper.setSource(this.imagePath, this.photoUri);
                                StringBuilder sb = new StringBuilder();
                                sb.append("371  ===   ");
                                sb.append(data.getData());
                                DebugLogger.log(sb.toString());
                                // The crop result comes back under REQUEST_CAMERA, and the
                                // returned file is the one handleCameraResult decodes then.
                                this.cameraFile = this.imageHelper.cropImage(true, REQUEST_CAMERA);
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append("zzzzzz  userinfo  52999   ");
                                sb2.append(this.imagePath);
                                sb2.append("   ");
                                sb2.append(this.photoUri);
                                sb2.append("  ");
                                sb2.append(this.cameraFile);
                                DebugLogger.log(sb2.toString());
                                break;
                            }
                            break;
                        // The end of the crop chain: the cropped file is decoded and uploaded.
                        case REQUEST_CAMERA:
                            handleCameraResult(resultCode, data);
                            break;
                        case 10003:
                            if (resultCode == -1) {
                                // Starts a crop with false as the first argument. Its result also
                                // comes back under REQUEST_CAMERA and lands in cameraFile.
                                this.cameraFile = this.imageHelper.cropImage(false, REQUEST_CAMERA);
                                break;
                            }
                            break;
                    }
                } else if (resultCode == -1 && data != null) {
                    // The picker returns its selection in the "ImageBeans" list.
                    List<ImageBean> resultList = data.getParcelableArrayListExtra("ImageBeans");
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("    =========选择的图片：");
                    sb3.append(resultList.toString());
                    DebugLogger.log(sb3.toString());
                    String path2 = "";
                    // The loop keeps only the last path. With SINGLE pick type there is one entry,
                    // and an empty list leaves the path as "".
                    for (ImageBean imageBean : resultList) {
                        path2 = imageBean.getImagePath();
                    }
                    uploadImageFile(path2);
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("    =========******选择的图片：");
                    sb4.append(path2);
                    DebugLogger.log(sb4.toString());
                }
            } else if (resultCode == -1) {
                // The area is accepted only when both province and city are non-empty and the
                // network is available. Otherwise the label and map stay unchanged.
                String province = data.getStringExtra("province");
                String city = data.getStringExtra("city");
                if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
                    if (HttpClient.isNetworkAvailable(getApplicationContext())) {
                        this.areaText.setText(province + " " + city);
                        this.changedValues.put("province", province);
                        this.changedValues.put("city", city);
                        this.areaChanged = true;
                    } else {
                        AppUtils.showToast(AppUtils.getStringById(R.string.toast_unconnect_network));
                    }
                }
            }
        } else if (resultCode == -1) {
            // The nickname returned by the nickname screen is stored under "nickName", the key
            // that saveUserInfo checks to update the session.
            this.nickNameText.setText(data.getStringExtra("nickname"));
            this.changedValues.put("nickName", data.getStringExtra("nickname"));
            this.nickNameChanged = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_user_info);
        initViews();
        // loadUserInfo runs last because it writes into the views that initViews has found.
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageCropHelper imageCropHelper = this.imageHelper;
        if (imageCropHelper != null) {
            // Releases the crop helper's reference to this activity.
            imageCropHelper.clearContext();
        }
        Handler currentHandler = this.handler;
        if (currentHandler != null) {
            // Pending messages are removed and the handler is nulled, so results from
            // still-running worker threads can no longer finish or restart the screen.
            currentHandler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    // Registers the session with the sign-in endpoint: account id as openId, phone, user name and
    // the full avatar URL. When the response code is 200, the account id from the response data is
    // stored in the session.
    public void userSignIn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonSign = new JSONObject();
                    jsonSign.put("openId", UserSession.getInstance().getAccountId());
                    jsonSign.put("phone", UserSession.getInstance().getPhone());
                    jsonSign.put("userName", UserSession.getInstance().getUserName());
                    StringBuilder sb = new StringBuilder();
                    sb.append(net.ApiUrls.IMAGE_URL);
                    // A fresh DAO is used here, so the avatar reflects the imageUrl column as
                    // stored at this point.
                    sb.append(new UserDaoIm().getUserColumn("imageUrl"));
                    jsonSign.put("avatar", sb.toString());
                    String resultSign = HttpClient.postJsonRaw(net.ApiUrls.HOST + "/sport/account/userSignIn", jsonSign);
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("WWWWWWW2222222  ");
                    sb2.append(resultSign);
                    DebugLogger.log(sb2.toString());
                    if (resultSign != null && resultSign.length() > 0) {
                        if (new JSONObject(resultSign).optInt("code") == 200) {
                            UserSession.getInstance().setAccountId(new JSONObject(new JSONObject(resultSign).optString("data")).optString("accountId"));
                        } else {
                            // A non-200 code shows an error, but the handler message below is
                            // still sent.
                            AppUtils.showMessage(UserInfoActivity.this.getResources().getString(R.string.toast_server_error_1));
                        }
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("WWWWWWW2222222 ...   ");
                        sb3.append(UserSession.getInstance().getToken());
                        DebugLogger.log(sb3.toString());
                    }
                    // This runs even when the reply was empty. An existing user only leaves the
                    // screen, while a new user is sent on to MainActivity.
                    UserInfoActivity.this.sendHandlerMessage(UserInfoActivity.this.hasAccount ? UserInfoActivity.UPDATE_IMAGE : UserInfoActivity.UPDATE_SIGNIN_SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                    UserInfoActivity.this.sendHandlerMessage(UserInfoActivity.this.hasAccount ? UserInfoActivity.UPDATE_IMAGE : UserInfoActivity.UPDATE_SIGNIN_SUCCESS);
                }
            }
        }).start();
    }

    // Creates the crop helper used by the crop branches of onActivityResult, and shows the stored
    // avatar. userInfoDao must be set before this is called.
    public void loadAvatar() {
        imageHelper = new ImageCropHelper(this);
        DebugLogger.log("1571571   " + tempFile);
        // The stored imageUrl column is appended to a fixed base URL, so it must hold a relative
        // key such as the one uploadAvatar saves.
        ImageLoader.load(this, net.ApiUrls.IMAGE_URL + userInfoDao.getUserColumn("imageUrl"), avatarView);
    }

    // Shows the permission explanation first. Only the positive button goes on to the runtime
    // permission request.
    public void showPermissionDialog() {

        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.title_permission), getString(R.string.content_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Uses reflection to write true into the superclass's private mShowing field.
                    // If the field cannot be found or written, only a stack trace is printed.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 设置mShowing值，欺骗android系统
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.show();
    }

    public void pickImage() {
        // Opens the image picker for a single image, with a camera option and a square 1:1 crop at
        // 400x400. Its result returns under REQUEST_IMAGE and is uploaded by uploadImageFile.
        new ImagePicker()
                .pickType(ImagePickType.SINGLE) // 设置选取类型
                .maxNum(9) // 设置最大选择数
                .needCamera(true) // 是否需要拍照
                .cachePath(cachePath)
                .doCrop(1, 1, 400, 400)// 是否开启剪裁
                .displayer(new GlideImagePickerDisplayer())// 设置图片加载引擎
                .start(this, REQUEST_IMAGE);

    }
}
