/*
 * Runs a phone-number sign-up screen. A valid 11-character phone enables the code button; that
 * button asks SMSSDK for a code and starts a one-second countdown, and a 4-character code is
 * submitted for checking. SDK callbacks go through smsEventHandler into smsHandler, which sets
 * codeVerified or shows one error. Pressing register, once the terms are agreed, checks on a
 * worker thread whether the phone is registrable; uiHandler case 0 then calls registerAccount if
 * the code is verified and the password is 6 to 20 characters. Worker and timer threads report
 * back only through uiHandler message codes, and onDestroy cancels the timer and drops both
 * handlers.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.ClearEditText;
import com.android.dk.yingerjian.views.CustomTimingCircle;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;
import app.util.DeviceInfo;
import app.util.PasswordEncoder;
import app.util.TimeUtils;

import base.AppManager;
import base.BaseActivity;

import net.ApiUrls;
import net.ErrorCodes;
import net.HttpClient;

import user.UserSession;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private ClearEditText phoneEdit;
    private EditText codeEdit;
    private CustomTimingCircle timingCircle;
    TextView countdownText;
    Button getCodeButton, registerButton;
    private EventHandler smsEventHandler;
    /**
     * Set to true after the first failed SDK result is handled; from then on both the "code sent"
     * toast and later error toasts are suppressed, and nothing shown here resets it.
     */
    private boolean errorShown = false;
    private Timer countdownTimer;
    /**
     * Static, so it is shared by every instance of this screen and guarded together with
     * countdownTimer by the RegisterActivity.class lock; 60 is the idle value, and
     * requestVerificationCode only asks for a new SMS while it equals 60.
     */
    private static long countdownSeconds = 60;
    /**
     * Set only by smsHandler after a successful verification; it gates both the password watcher's
     * enabling of the register button and the registration step in uiHandler case 0.
     */
    private boolean codeVerified = false;
    private long lastBackPressTime = 0;
    ToggleButton passwordToggle;
    EditText passwordEdit;

    RelativeLayout rootLayout;
    /**
     * Takes messages built by smsEventHandler with arg1 as the SDK event, arg2 as the result and
     * obj as the SDK data, so the view updates below run on the thread this handler was created
     * on.
     */
    Handler smsHandler = new Handler() {
        public void handleMessage(android.os.Message message) {
            super.handleMessage(message);
            int event = message.arg1;
            int result = message.arg2;
            Object data = message.obj;
            DebugLogger.log(result + "   -1" + event + "   " + data);
            if (result == -1) {
                if (event == 3) {
                    // 短信验证成功
                    synchronized (RegisterActivity.class) {
                        // Resetting to 60 and clearing countdownTimer under the lock makes any
                        // already-scheduled TimerTask see that it is no longer the current timer
                        // and stop decrementing.
                        countdownSeconds = 60;
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }
                    }
                    getCodeButton.setText(getString(R.string.get_code));
                    getCodeButton.setVisibility(View.VISIBLE);
                    // Stays disabled after a successful check, so the user cannot request another
                    // code for the verified number.
                    getCodeButton.setEnabled(false);
                    countdownText.setVisibility(View.GONE);
                    codeVerified = true;
                    return;
                } else if (event == 2) {
                    // 验证码已发送
                    if (!errorShown) {
                        AppUtils.showToast(getResources().getString(R.string.code_sent));
                    }
                    return;
                } else {
                    return;
                }
            } else if (result == 0) {
                if (!errorShown) {
                    try {
                        Throwable throwable = (Throwable) data;
                        throwable.printStackTrace();
                        String errorMsg = throwable.getMessage();

                        JSONObject errorObj = new JSONObject(errorMsg);
                        String des = errorObj.optString("detail");
                        int err_status = errorObj.optInt("status");
                        DebugLogger.log("status11:::" + err_status + "des:" + des.toString());

                        if (err_status > 0) {
                            String status = ErrorCodes.getMessage(err_status);
                            if ("".equals(status)) {
                                status = getResources().getString(R.string.code_wrong);
                            }
                            AppUtils.showToast(status);
                        } else {
                            AppUtils.showToast(getResources().getString(R.string.code_wrong));
                        }
                    } catch (Exception e) {
                        AppUtils.showToast(getResources().getString(R.string.code_wrong));
                    }
                }
            } else {
                ((Throwable) data).printStackTrace();
                return;
            }
            // Reached only from the failure branch, because both success paths and the
            // other-result path return before this line.
            errorShown = true;
        }
    };
    ImageView agreeIcon;
    /**
     * Toggled by the agree icon; register clicks are refused with an animation until it is true.
     */
    boolean agreed = false;

    @SuppressLint("NewApi")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DebugLogger.log("3337777555");
                    String passwordString = passwordEdit.getText().toString().trim();
                    // The verified flag and password length are checked again when the check reply
                    // arrives; if they fail, the message is dropped with no feedback. msg.obj
                    // carries the phone but is not read here.
                    if (codeVerified
                            && passwordString != null
                            && passwordString.length() >= 6
                            && passwordString.length() <= 20) {
                        AppUtils.showToast(getResources().getString(R.string.sn));
                        registerAccount();
                    }
                    break;
                case 1:
                    startActivity(new Intent(RegisterActivity.this, UserInfoActivity.class));
                    RegisterActivity.this.finish();
                    break;
                case 2:
                    AppUtils.showNotice(getResources().getString(R.string.phone_exist));
                    break;
                case 3:
                    AppUtils.showToast(getString(R.string.try_later));
                    break;
                case 4:
                    Toast.makeText(RegisterActivity.this, getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
                    break;
                case 123:
                    // Resetting countdownSeconds to 60 lets the next click on the code button send
                    // a fresh SMS request.
                    getCodeButton.setText(getString(R.string.get_code_agiain));
                    countdownText.setVisibility(View.GONE);
                    getCodeButton.setVisibility(View.VISIBLE);
                    synchronized (RegisterActivity.class) {
                        countdownSeconds = 60;
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }
                    }
                    break;
                case 124:
                    DebugLogger.log("   408   " + countdownSeconds);
                    // Reads countdownSeconds outside the lock; it only shows the latest value
                    // decremented by the timer thread.
                    countdownText.setText(countdownSeconds + "s");
                    countdownText.setVisibility(View.VISIBLE);
                    getCodeButton.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Runs a GET with the phone as the only parameter on a new thread. A true "registrable" posts
     * message 0, false posts 2 and an empty reply posts 3. Any exception posts 4, including
     * getBoolean throwing when the key is missing.
     */
    private void checkPhoneRegistrable(final String str) throws Exception {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("phone", str);
                    String executeGet = HttpClient.get(ApiUrls.CHECK_PHONE, map);
                    DebugLogger.log(executeGet);
                    if (!TextUtils.isEmpty(executeGet)) {
                        JSONObject jSONObject = new JSONObject(executeGet);
                        if (jSONObject.getBoolean("registrable")) {
                            // The field is copied to a local because onDestroy can set it to null
                            // while this thread is still running.
                            Handler handler = uiHandler;
                            if (handler != null) {
                                handler.obtainMessage(0, str).sendToTarget();
                            }
                            return;
                        }
                        sendUiMessage(2);
                        return;
                    }
                    sendUiMessage(3);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUiMessage(4);
                }
            }
        }).start();
    }

    /**
     * Each call makes a new Timer, records it as the current one and ticks every 1000 ms starting
     * at once. From 60, the first tick gives 59 and posts 124, and the sixtieth tick, about 59
     * seconds later, reaches 0 and posts 123. Values below zero, from ticks before case 123
     * cancels the timer, post nothing.
     */
    private void startCountdown() {
        final Timer timer = new Timer();
        synchronized (RegisterActivity.class) {
            countdownTimer = timer;
        }
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                long seconds;
                synchronized (RegisterActivity.class) {
                    // A task whose timer has been replaced by a later call, or cleared by a reset,
                    // returns without touching the shared count, so only one timer drives the
                    // countdown.
                    if (countdownTimer != timer) {
                        return;
                    }
                    seconds = --countdownSeconds;
                }
                Handler handler = uiHandler;
                if (seconds == 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(123);
                    }
                } else if (seconds > 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(124);
                    }
                }
            }
        }, 0, 1000);
    }

    private void initViews() {
        agreeIcon = findViewById(R.id.agree_icon);
        agreeIcon.setOnClickListener(this);

        // A missing resource or package name only logs the error, leaving the version label as
        // laid out.
        try {
            String pkName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getResources().getString(R.string.version) + " v " + versionName);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        phoneEdit = findViewById(R.id.editText_phone);
        codeEdit = findViewById(R.id.editText_verifyCode);
        timingCircle = findViewById(R.id.circleTiming);
        countdownText = findViewById(R.id.countdownText);
        getCodeButton = findViewById(R.id.button_getVerifyCode);
        registerButton = findViewById(R.id.button_startAuthenticate);
        passwordToggle = findViewById(R.id.tog_show_imei);
        passwordEdit = findViewById(R.id.editText_password);

        findViewById(R.id.goto_login).setOnClickListener(this);
        findViewById(R.id.begin_ser).setOnClickListener(this);
        findViewById(R.id.begin_pri).setOnClickListener(this);

        rootLayout = findViewById(R.id.rl_root);
        // Both buttons start disabled and are turned on only by the text watchers below.
        registerButton.setEnabled(false);
        getCodeButton.setEnabled(false);
        getCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a length of exactly 11 that also passes AppUtils.isPhoneNumber enables the
                // code button. No network only adds a warning toast, and any other length disables
                // the button.
                if (s.length() == 11) {
                    // 检查手机号合法性
                    if (AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())) {
                        if (!AppUtils.isNetworkAvailable(RegisterActivity.this)) {
                            AppUtils.showToast(getString(R.string.networking));
                        }
                        getCodeButton.setEnabled(true);
                    } else {
                        AppUtils.showToast(getString(R.string.phone_wrong));
                    }
                } else {
                    getCodeButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DebugLogger.log("122222   " + codeVerified);
                // The code watcher also sets this same button, so whichever watcher fired last
                // decides whether register is enabled.
                if (s.length() >= 6 && s.length() <= 20 && codeVerified) {
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordToggle
                .setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            passwordToggle.setChecked(true);
                            passwordEdit
                                    .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            passwordToggle.setChecked(false);
                            passwordEdit
                                    .setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        // Puts the cursor back at the end of the text after the display mode
                        // switches.
                        passwordEdit.setSelection(passwordEdit.getText().toString().length());
                    }
                });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The toggle is shown the first time the password field gains focus and is never
                // hidden again by the code shown here.
                if (hasFocus) {
                    // 此处为得到焦点时的处理内容
                    passwordToggle.setVisibility(View.VISIBLE);
                }
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change that leaves exactly 4 characters enables register and submits the
                // code with the trimmed phone. The outcome comes back through smsEventHandler and
                // smsHandler rather than here.
                if (s.length() == 4) {
                    registerButton.setEnabled(true);
                    SMSSDK.submitVerificationCode("86", phoneEdit.getText().toString().trim(),
                            codeEdit.getText().toString());
                } else {
                    registerButton.setEnabled(false);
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
     * The EventHandler only repackages each SDK callback into a Message, so all view changes stay
     * in smsHandler; it must be unregistered in onDestroy.
     */
    private void registerSmsHandler() {
        // 创建EventHandler对象
        smsEventHandler = new EventHandler() {
            public void afterEvent(int event, int result, Object data) {
                Message message = new Message();
                message.arg1 = event;
                message.arg2 = result;
                message.obj = data;
                smsHandler.sendMessage(message);
            }
        };
        SMSSDK.registerEventHandler(smsEventHandler);
    }

    private void requestVerificationCode() {
        // Only an idle countdown sends a new SMS request, but startCountdown always runs. If a
        // count is already under way, the new timer takes over and the old task stops at its
        // guard.
        if (countdownSeconds == 60) {
            SMSSDK.getVerificationCode("86", phoneEdit.getText().toString().trim());
        }
        startCountdown();
    }

    /**
     * Shared reply path for worker threads; it skips posting once onDestroy has cleared uiHandler.
     */
    private void sendUiMessage(int what) {
        Handler handler = uiHandler;
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * Posts the phone, an AppUtils.encryptPassword form of the password, a source tag and a device
     * string. A non-null reply is parsed and stored in UserSession, where optString gives empty
     * strings for a missing id or username, and the password is stored in the PasswordEncoder
     * form. Then message 1 opens the user info screen. A null reply posts 2, and any exception,
     * including a reply that is not JSON, posts 4.
     */
    public void registerAccount() {
        DebugLogger.log("1111111111111111111111111");
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("username", phoneEdit.getText().toString().trim());
                    params.put("password", AppUtils.encryptPassword(passwordEdit.getText()
                            .toString().trim()));

                    // 增加设备id
                    params.put("source", "android");
                    // Brand, model and OS version are joined with '#' and followed by a fixed app
                    // tag.
                    params.put("phoneID",
                            DeviceInfo.getBrand() + "#"
                                    + DeviceInfo.getModel() + "#"
                                    + DeviceInfo.getOsVersion() + "#yingerjian");

                    String result = HttpClient.postJson(ApiUrls.REGISTER, params);
                    DebugLogger.log(result);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        UserSession.getInstance().setLoginTime(
                                TimeUtils.currentTime());
                        UserSession.getInstance().setUserId(
                                jsonObject.optString("id"));
                        UserSession.getInstance().setUsername(
                                jsonObject.optString("username"));
                        UserSession.getInstance().setPassword(
                                PasswordEncoder.encode(passwordEdit
                                        .getText().toString().trim()));
                        sendUiMessage(1);
                    } else {
                        sendUiMessage(2);
                    }
                } catch (Exception e) {
                    sendUiMessage(4);
                }
            }
        }).start();
    }

    public void onBackPressed() {
        // After the default back handling finishes this screen, the whole app is closed through
        // AppManager.
        super.onBackPressed();
        AppManager.getInstance().exitApp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_getVerifyCode:
                requestVerificationCode();
                break;
            case R.id.button_startAuthenticate:
                // Without agreement, the icon is scaled from 1x to 2x around its centre for 2000
                // ms, and setFillAfter(false) returns it to normal size, together with a reminder
                // toast.
                if (!agreed) {
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(2000);
                    scaleAnimation.setFillAfter(false);
                    agreeIcon.startAnimation(scaleAnimation);
                    AppUtils.showToast(getString(R.string.read_agree));
                } else {
                    String phoneString = phoneEdit.getText().toString();
                    // Repeat taps are dropped when ClickGuard.isFastClick() reports true, before
                    // any validation or network check.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (AppUtils.isPhoneNumber(phoneString)) {
                        if (AppUtils.isNetworkAvailable(RegisterActivity.this)) {
                            try {
                                // This only starts the worker thread; its result arrives later
                                // through uiHandler, so the catch covers only the declared
                                // exception.
                                checkPhoneRegistrable(phoneString);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            AppUtils.showToast(getString(R.string.networking));
                        }
                    } else {
                        AppUtils.showToast(getString(R.string.phone_wrong));
                    }
                }
                break;
            case R.id.goto_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.begin_ser:
                // Both links open the same HelpPageActivity, which is given a title and a page
                // address as extras.
                startActivity(new Intent(this, HelpPageActivity.class).putExtra(
                        "title", getResources().getString(R.string.title_server)).putExtra(
                        "url", "https://apis.vendor.example/privacyPolicy/index_user.html"));
                break;
            case R.id.begin_pri:
                startActivity(new Intent(this, HelpPageActivity.class).putExtra(
                        "title", getResources().getString(R.string.privacy)).putExtra(
                        "url", "https://apis.vendor.example/privacyPolicy/index_privacy.html"));
                break;
            case R.id.agree_icon:
                // Unchecking also clears the agreement stored in UserSession, while checking only
                // updates the local flag and the icon.
                if (agreed) {
                    agreeIcon.setImageResource(R.drawable.no_select);
                    agreed = false;
                    UserSession.getInstance().setAgreed(
                            false);
                } else {
                    agreed = true;
                    agreeIcon.setImageResource(R.drawable.selected);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLogger.log(UserSession.getInstance().getUserId()
                + "  7777777=====++++++  ");
        // The views must exist before registerSmsHandler, because SDK callbacks lead into
        // smsHandler, which updates the code button and countdown text.
        setContentView(R.layout.activity_register);

        initViews();
        registerSmsHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and resets the shared countdown so a later instance starts idle. It resets the
        // count only when a timer exists; a count left by a timer that was already cleared was set
        // back to 60 by that same reset.
        synchronized (RegisterActivity.class) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
                countdownSeconds = 60;
            }
        }

        // Unregistering first stops the SDK from posting to smsHandler before that handler is
        // cleared below.
        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }

        if (smsHandler != null) {
            smsHandler.removeCallbacksAndMessages(null);
            smsHandler = null;
        }

        // Removing queued messages and nulling the field makes the worker threads' null checks
        // skip results that arrive after the screen is gone.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. The first press shows a toast and records the time, and a
        // second press within 3000 ms exits the app; for example, presses 2 s apart exit, while
        // presses 4 s apart just show the toast again and restart the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime > 3000) {
                AppUtils.showToast(getString(R.string.exit));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                AppManager.getInstance().exitApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLogger.log(UserSession.getInstance().getUserId()
                + "  7777777=====  ");
    }
}
