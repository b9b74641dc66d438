/*
 * Drives a phone-number login screen, from enabling the input fields to moving on to the next
 * screen. Text watchers unlock the password field and the login button once the account and
 * password lengths are acceptable. A tap on login first checks the inputs, then asks the server
 * whether the number can still be registered, and only then posts the credentials. Each background
 * thread reports back through `sendStatus` codes to the main-thread `handler`, which chains the
 * next step: login, then device sync, then navigation. A successful login fills `UserSession` and
 * `LocalDataStore` before the device list is merged into both.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.UserDeviceBean;
import com.android.dk.yingerjian.views.ClearEditText;

import user.LocalDataStore;
import user.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import net.ApiUrls;
import net.HttpClient;
import net.AccountUtils;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.DeviceInfo;

@SuppressLint("NewApi")
public class LoginActivity extends base.BaseActivity implements View.OnClickListener {

    private ClearEditText accountInput;
    private EditText passwordInput;
    /**
     * Set by the password watcher when the password has at least 6 characters; the account watcher
     * reads it to decide whether to enable the login button.
     */
    private boolean passwordValid;
    /**
     * Set by the account watcher when the trimmed account text has at least 11 characters; it is
     * the counterpart of `passwordValid`, and the button is enabled only when both are true.
     */
    private boolean accountValid;
    TextView registerText;
    private Button loginButton;
    ToggleButton passwordToggle;
    ImageView eyeIcon;
    /**
     * Toggled only by the eye icon; `onClick` refuses to log in while this is false, so the user
     * must reveal the password before submitting.
     */
    boolean passwordVisible = false;

    /**
     * Receives the status codes posted by the worker threads and runs each step on the main
     * thread. Code 0 starts login, 1 starts device sync, 2 and 3 show messages, 4 shows a
     * device-not-found toast, and 5 does the final navigation.
     */
    @SuppressLint("NewApi")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    login(accountInput.getText().toString(), passwordInput.getText().toString());
                    break;
                case 1:
                    syncUserDevices();
                    break;
                case 2:
                    AppUtils.showNotice(getResources().getString(R.string.no_register));
                    break;
                case 3:
                    AppUtils.showToast(getString(R.string.toast_illegal_operation));
                    break;
                case 4:
                    Toast.makeText(LoginActivity.this, getString(R.string.cannot_find_this_device), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // The init token is requested only when the session holds an empty one, so a
                    // token from an earlier run is reused.
                    if (UserSession.getInstance().getInitToken().equals("")) {
                        AccountUtils.initToken();
                    }
                    // Runs on a separate thread so the fixed wait below does not block the main
                    // thread before leaving the screen.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            try {
                                // Waits a fixed 3000 ms before reading the bound device id, which
                                // gives the step above time to finish.
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // A non-empty bound device id sends the user to `MainActivity` and
                            // marks the session logged in; an empty one opens
                            // `ChoseConnectActivity` with `from_connect` set to 3.
                            if (!UserSession.getInstance().getBoundDeviceId().equals("")) {
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                UserSession.getInstance().setLoggedIn(true);
                            } else {
                                startActivity(new Intent(LoginActivity.this, ChoseConnectActivity.class).putExtra("from_connect", 3));
                            }
                            // Closes every activity tracked by `AppManager`, including this one,
                            // so Back cannot return to the login screen.
                            base.AppManager.getInstance().finishAll();

                        }
                    }.start();
                    break;
            }
        }

    };

    /**
     * Posts `status` as `msg.what`. The null check matters because `onDestroy` clears `handler`,
     * so a thread that finishes after the screen is gone posts nothing.
     */
    private void sendStatus(int status) {
        Handler current = handler;
        if (current != null) current.obtainMessage(status).sendToTarget();
    }

    /**
     * Asks the server whether `username` can still be registered. `registrable` true means no
     * account exists (status 2, a notice). False means the account exists, so login proceeds
     * (status 0). An empty reply or any exception gives status 3. `password` is not used here;
     * `handler` re-reads both fields when it gets status 0.
     */
    private void checkPhoneRegistrable(final String username, final String password) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<>();
                    map.put("phone", username);
                    String result = HttpClient.get(ApiUrls.CHECK_REGISTRABLE, map);

                    DebugLogger.log(result);

                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("registrable")) {
                            sendStatus(2);
                        } else {
                            sendStatus(0);
                        }
                    } else {
                        sendStatus(3);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    sendStatus(3);
                }
            }
        }).start();
    }

    /**
     * Downloads the account's devices and stores every bound device not already in
     * `LocalDataStore`. Status 5 is sent after the loop even when nothing was added. An exception
     * gives status 3, which shows the illegal-operation toast.
     */
    private void syncUserDevices() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> queryMap = new HashMap<>();
                    queryMap.put("accountId", UserSession.getInstance().getAccountId());
                    String result = HttpClient.get(ApiUrls.BASE_URL + "userdevice/findByAccountId?accountId=" + UserSession.getInstance().getAccountId(), null);

                    DebugLogger.log("######248 " + result);

                    // A length above 2 skips an empty JSON array, since "[]" is exactly 2
                    // characters.
                    if (result != null && result.length() > 2) {
                        LocalDataStore store = new LocalDataStore();

                        JSONArray array = new JSONArray(result);
                        JSONObject object;
                        UserDeviceBean device;

                        for (int i = 0; i < array.length(); i++) {
                            object = array.getJSONObject(i);
                            // Entries whose `binding` flag is missing or false are ignored
                            // entirely.
                            if (object.optBoolean("binding")) {
                                device = new UserDeviceBean();

                                device.setDeviceName(object.optString("deviceName"));
                                device.setDeviceAlias(object.optString("deviceAlias"));
                                device.setDeviceId(object.optString("deviceId"));
                                device.setType(object.optString("type"));
                                device.setAccountId(object.optString("accountId"));
                                device.setInstruction(object.optString("instruction"));

                                DebugLogger.log("=============" + object.optString("deviceName") + "  " + object.optString("deviceId") + "    " + object.optString("type"));

                                // The session ids are updated only for devices new to the local
                                // store, so a device already stored leaves its session id as it
                                // was.
                                if (!store.hasDevice(device)) {

                                    // Both "ble" and "ble-TM" go into the same BLE slot. A type
                                    // matching none of these branches is still inserted below but
                                    // sets no session id.
                                    if (object.optString("type").equals("ble") || object.optString("type").equals("ble-TM")) {
                                        UserSession.getInstance().setBleDeviceId(object.optString("deviceId"));
                                    } else if (object.optString("type").equals("boat-ble")) {
                                        UserSession.getInstance().setBoatDeviceId(object.optString("deviceId"));
                                    } else if (object.optString("type").equals("elliptical-ble")) {
                                        UserSession.getInstance().setEllipticalDeviceId(object.optString("deviceId"));
                                    } else if (object.optString("type").equals("rope-ble")) {
                                        UserSession.getInstance().setRopeDeviceId(object.optString("deviceId"));
                                    } else if (object.optString("type").equals("wheel-ble")) {
                                        UserSession.getInstance().setWheelDeviceId(object.optString("deviceId"));
                                    } else if (object.optString("type").equals("heart-ble")) {
                                        UserSession.getInstance().setHeartDeviceId(object.optString("deviceId"));
                                    }

                                    store.insertUserDevice(device);
                                }
                            }
                        }
                    }

                    // Sent outside the parse branch so that navigation happens whether or not any
                    // devices came back.
                    sendStatus(5);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendStatus(3);
                }
            }
        }).start();
    }

    /**
     * Binds the views and click listeners and installs the watchers that enable the password field
     * and the login button.
     */
    @SuppressLint("NewApi")
    private void initViews() {

        eyeIcon = findViewById(R.id.img_eye);
        eyeIcon.setOnClickListener(this);
        findViewById(R.id.tv_terms_of_use).setOnClickListener(this);
        findViewById(R.id.tv_privacy_policy).setOnClickListener(this);
        accountInput = findViewById(R.id.et_user_name);
        passwordInput = findViewById(R.id.et_password);
        registerText = findViewById(R.id.tv_new_user);
        passwordToggle = findViewById(R.id.tg_show_pwd);
        loginButton = findViewById(R.id.btn_login);
        findViewById(R.id.tv_forgot_pwd).setOnClickListener(this);
        registerText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Both controls start disabled; only the watchers below enable them, after the account and
        // password texts grow long enough.
        passwordInput.setEnabled(false);
        loginButton.setEnabled(false);
        loginButton.setTextColor(getResources().getColor(R.color.account_input_hint));

        // The version label reads as the app name, " v ", then the package's versionName. A lookup
        // failure is only printed, so the label keeps its layout text.
        try {
            PackageManager pm = getPackageManager();
            String versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText(getResources().getString(R.string.app_name) + " v " + versionName);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Any edit to the account clears the password. Clearing fires the password watcher, which
        // resets `passwordValid` to false and disables the button, so the password must be typed
        // again after each account change.
        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    passwordInput.setText("");
                    passwordInput.setEnabled(true);
                } else {
                    passwordInput.setEnabled(false);
                    passwordInput.setText("");
                }
                // For example, an 11-digit number makes `accountValid` true, but the button turns
                // on only if `passwordValid` is already true. A 10-digit number disables it again.
                if (accountInput.getText().toString().trim().length() >= 11) {
                    if (passwordValid) {
                        loginButton.setEnabled(true);
                    }
                    accountValid = true;
                } else {
                    accountValid = false;
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(getResources().getColor(R.color.account_input_hint));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Switches between plain and masked password text; this is separate from
        // `passwordVisible`, which only the eye icon changes.
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked) {
                    passwordToggle.setChecked(true);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordToggle.setChecked(false);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });

        // Shows the visibility toggle only while the password field has text and tracks the
        // 6-character minimum for the button.
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordInput.getText().toString().length() > 0) {
                    passwordToggle.setVisibility(View.VISIBLE);
                } else {
                    passwordToggle.setVisibility(View.INVISIBLE);
                }
                // For example, "abc12" (5 characters) keeps the button disabled, and "abc123"
                // enables it if `accountValid` is true. The 20-character maximum is checked later,
                // in `validateInputs`.
                if (s.length() >= 6) {
                    passwordValid = true;
                    if (accountValid) {
                        loginButton.setEnabled(true);
                    }
                } else {
                    passwordValid = false;
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(getResources().getColor(R.color.account_input_hint));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Checks the phone format with `AppUtils.isPhoneNumber` and checks that the password length is
     * between 6 and 20 inclusive. If both pass, it starts the registration check; otherwise it
     * toasts the first rule that failed. For example, a valid phone with a 21-character password
     * shows the unformed-password toast.
     */
    private void validateInputs() {
        String username = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        String msg;
        if (username != null && AppUtils.isPhoneNumber(username)) {
            if (password != null && (password.length() >= 6 & password.length() <= 20)) {
                //正则表达式验证，如果格式正确
                checkPhoneRegistrable(username, password);
            } else {
                if (!AppUtils.isPhoneNumber(username)) {
                    msg = getString(R.string.toast_unformed_phone_number);
                } else if (password == null || password.length() > 20 || password.length() < 6) {
                    msg = getString(R.string.toast_unformed_password);
                } else {
                    return;
                }
                AppUtils.showToast(msg);
            }
        } else {
            if (username != null && AppUtils.isPhoneNumber(username)) {
                if (password != null && password.length() <= 20 && password.length() >= 6) {

                } else {
                    msg = getString(R.string.toast_unformed_password);
                    AppUtils.showToast(msg);
                }
            } else {
                msg = getString(R.string.toast_unformed_phone_number);
                AppUtils.showToast(msg);
            }
        }

    }

    /**
     * Posts the username, the encrypted password and a device description to the login endpoint.
     * It fills `UserSession` and `LocalDataStore` from the reply and then either syncs devices or
     * opens profile setup. An empty reply or an exception gives status 3.
     */
    private void login(final String username, final String password) {

        AppUtils.showToast(getResources().getString(R.string.toast_login));
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("username", username);
                    // The password is sent only after passing through `AppUtils.encryptPassword`,
                    // never as typed.
                    jsonParam.put("password", AppUtils.encryptPassword(password));
                    // Built as brand, model and system version joined by '#', followed by the
                    // literal "#yingerjian".
                    jsonParam.put("phoneID", DeviceInfo.getBrand() + "#" + DeviceInfo.getModel() + "#" + DeviceInfo.getSystemVersion() + "#yingerjian");

                    DebugLogger.log("2222000000888");
                    String result = HttpClient.postJson(ApiUrls.LOGIN, jsonParam);
                    DebugLogger.log(result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject obj = new JSONObject(result);
                        LocalDataStore store = new LocalDataStore();
                        String accountId = obj.optString("accountId");
                        // The legacy flag is cleared only when `createAt` is greater than this
                        // constant; otherwise the session keeps its current value.
                        if (obj.optLong("createAt") > Double.parseDouble("1609430400000")) {
                            UserSession.getInstance().setLegacyAccount(false);
                        }
                        store.saveAccountId(accountId);
                        UserSession.getInstance().setAccountId(accountId);
                        UserSession.getInstance().setUsername(username);

                        // A nickname equal to the text "null" means the profile is not set up, so
                        // the user goes to `UserInfoActivity` instead of the device sync.
                        if (!obj.optString("nickName").equals("null")) {
                            if (UserSession.getInstance().getUsername().equals("10000000001") || UserSession.getInstance().getUsername().equals("10000000002")) {
                                UserSession.getInstance().setAccountType(1);
                            }
                            UserSession.getInstance().setNickName(obj.optString("nickName"));

                            // `sex` "null" becomes "-1". `height` "null" becomes "0.0"; any other
                            // height keeps only the part before the first '.', so "175.5" is
                            // stored as "175"; a height with no '.' is kept whole.
                            store.insertUser(accountId,
                                    obj.optString("numeroSign"),
                                    obj.optString("nickName"),
                                    obj.optString("imageUrl"),
                                    obj.optString("phone"),
                                    obj.optString("email"),
                                    obj.optString("idCard"),
                                    obj.getString("sex").equals("null") ? "-1" : obj.getString("sex"),
                                    obj.getString("height").equals("null") ? "0.0" : obj.optString("height").indexOf(".") < 0 ? obj.optString("height") : obj.optString("height").substring(0, obj.optString("height").indexOf(".")) + "",
                                    obj.optString("qq"),
                                    obj.optString("weixin"),
                                    obj.optString("weibo"),
                                    obj.optString("province"),
                                    obj.optString("city"),
                                    obj.optString("addressDetail"),
                                    obj.optString("birthday"),
                                    obj.optString("weight"),
                                    obj.optString("instruction")
                            );

                            // Moves on to `syncUserDevices` on the main thread, which then sends
                            // status 5 for navigation.
                            sendStatus(1);
                        } else {
                            Intent intent = new Intent(LoginActivity.this, UserInfoActivity.class);
                            startActivity(intent);
                            AppUtils.hideKeyboard(getApplicationContext());
                            base.AppManager.getInstance().finishAll();
                        }
                    } else {
                        // An empty login reply shows the illegal-operation toast through status 3.
                        sendStatus(3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendStatus(3);
                }
            }

        }).start();
    }

    /**
     * Back does not leave the app here; it hides the keyboard and replaces this screen with the
     * register screen.
     */
    @Override
    public void onBackPressed() {
        AppUtils.hideKeyboard(getApplicationContext());
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
    }

    /**
     * Routes taps for the register link, login button, eye icon, forgot-password link and the two
     * policy links. The policy links open `HelpPageActivity` with a title and url extra.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_new_user:
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
                break;
            case R.id.btn_login:
                // Login is blocked until the eye icon has set `passwordVisible`; the icon is
                // scaled to draw attention and a toast explains why.
                if (!passwordVisible) {
                    // 创建缩放动画
                    Animation scaleAnimation = new ScaleAnimation(
                            1.0f, 2.0f, // 开始和结束时的X轴比例
                            1.0f, 2.0f, // 开始和结束时的Y轴比例
                            Animation.RELATIVE_TO_SELF, 0.5f, // 中心点X轴位置
                            Animation.RELATIVE_TO_SELF, 0.5f); // 中心点Y轴位置

                    scaleAnimation.setDuration(2000); // 动画持续时间
                    scaleAnimation.setFillAfter(false); // 动画结束后不保持缩放状态

                    // 启动动画
                    eyeIcon.startAnimation(scaleAnimation);

                    AppUtils.showToast(getString(R.string.toast_display_first_the_password));
                    return;
                }
                // Repeated taps inside the `ClickGuard` window are dropped, so only one login
                // chain starts.
                if (ClickGuard.isFastClick()) return;
                if (AppUtils.isNetworkAvailable(LoginActivity.this)) {
                    validateInputs();
                } else {
                    AppUtils.showToast(getString(R.string.toast_no_net));
                }
                break;
            // Flips `passwordVisible` and its icon. Only the change to hidden also writes the
            // session flag, setting it to false.
            case R.id.img_eye:
                if (passwordVisible) {
                    eyeIcon.setImageResource(R.drawable.azs_close_eye);
                    passwordVisible = false;
                    UserSession.getInstance().setPasswordVisible(false);
                } else {
                    passwordVisible = true;
                    eyeIcon.setImageResource(R.drawable.azs_open_eye);
                }
                break;
            // `finishAll` closes this screen along with the rest of the stack once the
            // forgot-password screen is started.
            case R.id.tv_forgot_pwd:
                startActivity(new Intent(this, ForgotPwdActivity.class));
                base.AppManager.getInstance().finishAll();
                break;
            case R.id.tv_terms_of_use:
                startActivity(new Intent(this, HelpPageActivity.class).putExtra("title", getResources().getString(R.string.register_protocol)).putExtra("url", "https://policy.example/privacy/index_user.html"));
                break;
            case R.id.tv_privacy_policy:
                startActivity(new Intent(this, HelpPageActivity.class).putExtra("title", getResources().getString(R.string.privacy_protocol)).putExtra("url", "https://policy.example/privacy/index_privacy.html"));
                break;
        }
    }

    /**
     * Sets the layout before `initViews`, because `findViewById` needs the inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DebugLogger.log("xxxxxxxxx " + UserSession.getInstance().getBoundDeviceId());
        initViews();
    }

    /**
     * Drops pending messages and clears `handler`, so messages from still-running threads cannot
     * drive navigation after the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Passing null removes every pending callback and message for this handler.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
