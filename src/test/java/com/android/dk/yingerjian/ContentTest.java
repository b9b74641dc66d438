package com.android.dk.yingerjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.android.dk.yingerjian.activity.SendDynamicActivity;
import com.lwkandroid.imagepicker.ImagePickerActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ApiUrls;
import net.HttpClient;
import user.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @BeforeClass
    public static void server() {
        host.StartSupport.serverUp();
    }

    /** Lets the app's own threads run while the main looper keeps going, until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String register(String phone) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("username", phone);
        form.put("password", "pw");
        return new JSONObject(HttpClient.post(ApiUrls.REGISTER, form)).getString("accountId");
    }

    @Test
    public void postWithTextAndPictureIsPublished() throws Exception {
        String accountId = register("13900000009");
        UserSession.getInstance().setAccountId(accountId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SendDynamicActivity post = Robolectric.buildActivity(SendDynamicActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.text_input)).setText("今天骑了二十公里");
        post.findViewById(R.id.photo_view).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the picker asks the system for an image and hands the file back
        Intent pickerIntent = shadowOf(post).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        // (the permission stand-in answers once per permission, so the picker was asked for three times)
        Intent system = shadowOf(picker).getNextStartedActivity();
        while (system.getComponent() != null) {
            system = shadowOf(picker).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        File photo = File.createTempFile("photo", ".png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        shadowOf(post).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        java.lang.reflect.Field imageUrl = SendDynamicActivity.class.getDeclaredField("imageUrl");
        imageUrl.setAccessible(true);
        waitFor(() -> {
            try {
                return !imageUrl.get(post).equals("");
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        post.findViewById(R.id.submit_button).performClick();
        waitFor(post::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject top = new JSONObject(HttpClient.get(ApiUrls.HOST + "/wx/boat/obtainHomePageTopInfo?accountId=" + accountId));
        assertEquals(1, top.getJSONObject("data").getInt("posts"));
        // the picture is kept where the post points
        assertTrue(HttpClient.get(ApiUrls.IMAGE_URL + imageUrl.get(post)).length() > 1000);
    }
}
