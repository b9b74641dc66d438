/*
 * Static helpers shared by the screens: number formats for ride figures, toasts and strings
 * through the application context, network/location checks, two-digit time parts, password and
 * id encoding, bitmap bytes, content paths, screen size, keyboard and immersive mode.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.dk.yingerjian.DKApplication;
import com.android.dk.yingerjian.R;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import user.UserSession;

public class AppUtils {
    // distances in km: two decimals, e.g. 1.5 -> "1.50"
    public static DecimalFormat DISTANCE_FORMAT = new DecimalFormat("#####0.00");
    public static DecimalFormat distanceFormat = DISTANCE_FORMAT;
    public static DecimalFormat mileageFormat = DISTANCE_FORMAT;
    public static DecimalFormat decimalFormat = DISTANCE_FORMAT;
    public static DecimalFormat cadenceFormat = DISTANCE_FORMAT;
    // speeds in km/h: one decimal
    public static DecimalFormat SPEED_FORMAT = new DecimalFormat("#####0.0");
    public static DecimalFormat speedFormat = SPEED_FORMAT;
    public static DecimalFormat velocityFormat = SPEED_FORMAT;
    public static DecimalFormat paceFormat = SPEED_FORMAT;
    public static DecimalFormat numberFormat = SPEED_FORMAT;
    // calories: one decimal
    public static DecimalFormat KCAL_FORMAT = new DecimalFormat("#####0.0");
    public static DecimalFormat CALORIE_FORMAT = KCAL_FORMAT;
    public static DecimalFormat kcalFormat = KCAL_FORMAT;
    public static DecimalFormat calorieFormat = KCAL_FORMAT;
    public static DecimalFormat caloriesFormat = KCAL_FORMAT;
    public static DecimalFormat energyFormat = KCAL_FORMAT;

    // mainland mobile number: 11 digits starting with 1[3-9]
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private static Context appContext() {
        return DKApplication.getAppContext();
    }

    // ---- network, state ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    /** Signed in when the session holds an account id. */
    public static boolean isLoggedIn(Context context) {
        return !"".equals(UserSession.getInstance().getAccountId());
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isPhoneNumber(String phone) {
        return PHONE.matcher(phone).matches();
    }

    // ---- toasts and messages ----

    /** Short toast through the application context; from a worker thread it is posted to the main thread. */
    public static void showToast(final String text) {
        if (isMainThread()) {
            Toast.makeText(appContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToastRes(int resId) {
        showToast(getString(resId));
    }

    public static void showMessage(String text) {
        showToast(text);
    }

    public static void showNotice(String text) {
        showToast(text);
    }

    /** A message box with one OK button. */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.base_alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.base_ok, null)
                .show();
    }

    public static ProgressDialog showProgressDialog(Context context, boolean cancelable, String title, String message) {
        return ProgressDialog.show(context, title, message, true, cancelable);
    }

    // ---- strings ----

    public static String getString(int resId) {
        return appContext().getString(resId);
    }

    public static String getStringById(int resId) {
        return getString(resId);
    }

    public static String getStringRes(int resId) {
        return getString(resId);
    }

    // ---- time parts: two digits, e.g. 5 -> "05", 125 -> "125" ----

    public static String formatMinutes(long minutes) {
        return (minutes < 10) ? "0" + minutes : minutes + "";
    }

    public static String formatSeconds(long seconds) {
        return formatMinutes(seconds);
    }

    public static String formatMinute(long minutes) {
        return formatMinutes(minutes);
    }

    public static String formatSecond(long seconds) {
        return formatMinutes(seconds);
    }

    public static String padTwoDigits(int n) {
        return formatMinutes(n);
    }

    public static String padZero(int n) {
        return formatMinutes(n);
    }

    public static String padNumber(int n) {
        return formatMinutes(n);
    }

    public static String formatTwoDigits(int n) {
        return formatMinutes(n);
    }

    public static String toTwoDigits(int n) {
        return formatMinutes(n);
    }

    public static String formatHours(int n) {
        return formatMinutes(n);
    }

    // ---- passwords and ids ----

    /** Lower-case hex MD5 of the UTF-8 text (32 characters). */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The password as sent to the server (login, register and reset alike): its MD5 hex. */
    public static String encryptPassword(String password) {
        return hash(password);
    }

    public static String encodePassword(String password) {
        return encryptPassword(password);
    }

    /** The id as URL-safe Base64 without padding, usable in file names and upload keys. */
    public static String toSafeName(String id) {
        return Base64.encodeToString(id.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String encodeId(String id) {
        return toSafeName(id);
    }

    // ---- bitmaps and files ----

    /** JPEG bytes of the bitmap at quality 100. */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        return toByteArray(bitmap);
    }

    /** File path of a file: uri, or the media DATA column of a content: uri (null if none). */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    public static String getRealPath(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    // ---- UI ----

    /** The context under the light device theme, for dialogs and list items. */
    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
    }

    public static Context getDialogContext(Context context) {
        return getThemedContext(context);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Hides the soft keyboard of the current screen's focused field (works with an application context). */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity current = base.AppManager.currentActivity();
        View focused = current == null ? null : current.getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Full screen with the status and navigation bars hidden until swiped in. */
    public static void setImmersive(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void initActivity(Activity activity) {
        setImmersive(activity);
    }

    /** Opens the url in whichever app handles it (browser, store, ...). */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
