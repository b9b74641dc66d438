/*
 * Runs the forgot-password flow: the user enters a phone number, requests an SMS code, types the
 * code, then sets a new password. SMSSDK callbacks arrive through smsEventHandler and are passed
 * to smsHandler, which marks the code as verified by setting countdownFinished. A static 60-second
 * countdown driven by a Timer posts ticks to uiHandler, which also receives the results of two
 * background HTTP threads. The submit button first checks on the server whether the phone can be
 * registered. If it cannot, and the code is verified and the password is 6 to 20 characters,
 * resetPassword posts the new password and success opens the login screen. onDestroy cancels the
 * timer, unregisters the SMS callback and nulls both handlers, which is how the background threads
 * know to stop posting.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.ClearEditText;
import com.android.dk.yingerjian.views.CustomTimingCircle;

import base.AppManager;
import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import net.ApiUrls;
import net.ErrorCodes;
import net.HttpClient;

public class ForgotPwdActivity extends base.BaseActivity implements View.OnClickListener {


    EditText passwordInput;
    ToggleButton passwordToggle;
    Button getCodeButton;
    Button submitButton;
    TextView countdownText;
    RelativeLayout container;
    private ClearEditText phoneInput;
    private EditText codeInput;
    private CustomTimingCircle timingCircle;

    /**
     * Static, so the remaining seconds are shared by every instance of this screen; 60 means "no
     * countdown running", and all changes happen under the class lock.
     */
    private static long countdownSeconds = 60;
    private Timer countdownTimer;
    private EventHandler smsEventHandler;
    /**
     * Lets only the first SMS result message be shown; it is cleared each time a 4-character code
     * is submitted.
     */
    private boolean resultShown = false;
    /**
     * Set only after the SMS service confirms the submitted code; the password watcher and message
     * 0 require it before a reset can go ahead.
     */
    private boolean countdownFinished = false;

    /**
     * Receives SMS callbacks reposted from smsEventHandler: arg1 is the event, arg2 the result,
     * obj the data or Throwable.
     */
    Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            DebugLogger.log(result + "   -1" + event + "   " + data);
            if (result == SMSSDK.RESULT_COMPLETE) {
                // Verification passed: stops the countdown and leaves the code button visible but
                // disabled. It returns before resultShown is set.
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
                    resetCountdown();
                    getCodeButton.setText(getString(R.string.validate_phone_number));
                    getCodeButton.setVisibility(View.VISIBLE);
                    getCodeButton.setEnabled(false);
                    countdownText.setVisibility(View.GONE);
                    // 设置注册按钮enable
                    countdownFinished = true;
                    return;
                }
                // Any other completed event besides "get code" is ignored without touching
                // resultShown.
                if (event != SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    return;
                }
                // 获取验证码成功
                if (!resultShown)
                    AppUtils.showMessage(getResources().getString(R.string.validate_code_invalid));
            } else {
                // Only RESULT_ERROR is reported to the user; any other non-complete result just
                // logs its Throwable.
                if (result != SMSSDK.RESULT_ERROR) {
                    ((Throwable) data).printStackTrace();
                    return;
                }
                if (!resultShown) {
                    try {
                        ((Throwable) data).printStackTrace();
                        // The error Throwable's message is parsed as JSON carrying "status" and
                        // "detail". Unparseable text, or a non-Throwable obj, falls to the catch
                        // and shows the generic server error.
                        JSONObject json_obj = new JSONObject(((Throwable) data).getMessage());
                        String des = json_obj.optString("detail");
                        int status = json_obj.optInt("status");
                        DebugLogger.log("status11:::" + status + "des:" + des.toString());
                        String showInfo;
                        // A positive status is looked up in ErrorCodes; an empty lookup or a
                        // status of zero or less (optInt gives 0 when the key is missing) shows
                        // the generic server error.
                        if (status > 0) {
                            showInfo = ErrorCodes.getMessage(status);
                            if ("".equals(showInfo)) {
                                // 位置错误信息统一提示
                                showInfo = getResources().getString(R.string.server_error);
                            }
                        } else {
                            // 位置错误信息统一提示
                            showInfo = getResources().getString(R.string.server_error);
                        }
                        AppUtils.showMessage(showInfo);
                    } catch (Exception e1) {
                        AppUtils.showMessage(getResources().getString(R.string.server_error));
                    }
                }
            }
            // Reached after a get-code success or an error report, so further results stay silent
            // until the next code is submitted.
            resultShown = true;

        }
    };

    @SuppressLint("NewApi")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when the server says the phone is not registrable; the reset request goes
                // out only if the code is verified and the trimmed password is 6 to 20 characters,
                // otherwise nothing happens.
                case 0: // 手机号已注册，重置密码
                    String pwd = passwordInput.getText().toString().trim();
                    if (countdownFinished && pwd != null && pwd.length() >= 6 && pwd.length() <= 20) {
                        resetPassword();
                    }
                    break;
                case 1: // 重置密码成功
                    startActivity(new Intent(ForgotPwdActivity.this, LoginActivity.class));
                    finish();
                    break;

                // Sent when the server says the phone is registrable; it only shows a toast.
                case 2: // 手机号未注册
                    AppUtils.showToast(getResources().getString(R.string.sms_has_been_sent));
                    break;
                case 3: // 查询错误
                    AppUtils.showMessage(getString(R.string.server_busy));
                    break;
                case 4: // 重置失败
                    Toast.makeText(ForgotPwdActivity.this, getString(R.string.register_failed), Toast.LENGTH_SHORT).show();
                    break;
                // Countdown reached zero: shows the code button again and resets the counter to 60
                // so another code may be requested.
                case 123:
                    getCodeButton.setText(getString(R.string.checked_by_sms));
                    countdownText.setVisibility(View.GONE);
                    getCodeButton.setVisibility(View.VISIBLE);
                    resetCountdown();
                    break;
                case 124:
                    DebugLogger.log("   408   " + countdownSeconds);
                    // For example, the first tick after a request shows "59s", because the timer
                    // decrements before posting.
                    countdownText.setText(countdownSeconds + "s");
                    countdownText.setVisibility(View.VISIBLE);
                    getCodeButton.setVisibility(View.GONE);
                    break;
            }
        }

    };
    /**
     * Zero makes the first back press always show the hint.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        initViews();
    }


    /**
     * Runs the check on a new thread because the HTTP call blocks. The "registrable" flag picks
     * message 2 (true) or 0 (false); an empty body, a missing key or any exception gives 3.
     */
    private void checkPhoneRegistrable(final String phone) throws Exception {

        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", phone);
                    String json = HttpClient.requestWithParams(ApiUrls.CHECK_PHONE, params);
                    DebugLogger.log(json);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject json_response = new JSONObject(json);
                        boolean registrable = json_response.getBoolean("registrable");
                        if (registrable) {
                            // uiHandler is read into a local each time because onDestroy may null
                            // the field while this thread runs; a null handler means the screen is
                            // gone and the result is dropped.
                            Handler handler = uiHandler;
                            if (handler == null) {
                                return;
                            }
                            handler.obtainMessage(2, phone).sendToTarget();
                        } else {
                            Handler handler = uiHandler;
                            if (handler == null) {
                                return;
                            }
                            handler.obtainMessage(0).sendToTarget();
                        }
                    } else {
                        Handler handler = uiHandler;
                        if (handler == null) {
                            return;
                        }
                        handler.obtainMessage(3).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Handler handler = uiHandler;
                    if (handler != null) {
                        handler.obtainMessage(3).sendToTarget();
                    }
                }
            }
        }).start();
    }

    /**
     * The first tick runs at once and then every 1000 ms: 60 becomes 59 and posts 124, and so on
     * until 1 becomes 0 and posts 123. Values below zero post nothing.
     */
    private void startCountdown() {
        final Timer timer = new Timer();
        countdownTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long seconds;
                synchronized (ForgotPwdActivity.class) {
                    // A task whose timer is no longer the current one stops changing the counter,
                    // so ticks from a cancelled or replaced timer cannot double-decrement it.
                    if (countdownTimer != timer)
                        return;
                    seconds = --countdownSeconds;
                }
                if (seconds == 0)
                    sendUiMessage(123);
                else if (seconds > 0) {
                    sendUiMessage(124);
                }
            }
        }, 0, 1000);
    }

    /**
     * Restores the "idle" value 60 and cancels the timer under the same lock the ticks use.
     */
    private void resetCountdown() {
        synchronized (ForgotPwdActivity.class) {
            countdownSeconds = 60;
            if (countdownTimer != null)
                countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private void initViews() {
        phoneInput = findViewById(R.id.phone_input);
        codeInput = findViewById(R.id.code_input);
        timingCircle = findViewById(R.id.timing_circle);
        countdownText = findViewById(R.id.countdown_text);
        getCodeButton = findViewById(R.id.get_code_button);
        submitButton = findViewById(R.id.submit_button);
        passwordToggle = findViewById(R.id.password_toggle);
        passwordInput = findViewById(R.id.password_input);
        findViewById(R.id.close_btn).setOnClickListener(this);
        container = findViewById(R.id.container);
        // Both buttons start disabled; the text watchers below turn them on.
        submitButton.setEnabled(false);
        getCodeButton.setEnabled(false);
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The code button is enabled only at exactly 11 characters. An invalid number
                // returns early and leaves the button as it was. Missing network only shows a
                // warning and still enables it.
                if (s.length() == 11) {
                    if (!AppUtils.isPhoneNumber((phoneInput.getText().toString().trim()))) {
                        AppUtils.showMessage(ForgotPwdActivity.this.getString(R.string.phone_err));
                        return;
                    } else {
                        if (!AppUtils.isNetworkAvailable(ForgotPwdActivity.this)) {
                            AppUtils.showMessage(ForgotPwdActivity.this.getString(R.string.netword_error));
                        }
                    }
                    getCodeButton.setEnabled(true);
                } else {
                    getCodeButton.setEnabled(false);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit needs a 6 to 20 character password and a verified code; for example, 8
                // characters before verification keeps it disabled.
                if (s.length() >= 6 && s.length() <= 20 && countdownFinished)
                    submitButton.setEnabled(true);
                else
                    submitButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordToggle.setChecked(true);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordToggle.setChecked(false);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation resets the cursor, so it is moved back to the end of
                // the text.
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordToggle.setVisibility(View.VISIBLE);
                }
            }
        });

        // SMSSDK calls afterEvent off the main thread, so results are wrapped in a Message and
        // handled on smsHandler; nothing is sent once onDestroy has nulled it.
        smsEventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                Handler handler = smsHandler;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        };
        SMSSDK.registerEventHandler(smsEventHandler); //注册短信回调
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching 4 characters submits the code at once and enables submit; the first
                // argument to the SMS calls is the country code. Any other length disables submit.
                if (s.length() == 4) {
                    submitButton.setEnabled(true);
                    resultShown = false;
                    SMSSDK.submitVerificationCode("86", phoneInput.getText().toString().trim(), codeInput.getText().toString());
                } else {
                    submitButton.setEnabled(false);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void sendVerificationCode() {
        // A new code is requested only when no countdown is running (value 60). A timer is started
        // on every tap, although the button is hidden while ticks run.
        if (countdownSeconds == 60)
            SMSSDK.getVerificationCode("86", phoneInput.getText().toString().trim());
        startCountdown();
    }

    private void sendUiMessage(int code) {
        // Timer threads use this so that ticks arriving after onDestroy are dropped.
        Handler handler = uiHandler;
        if (handler != null)
            handler.sendEmptyMessage(code);
    }


    public void resetPassword() {
        DebugLogger.log("1111111111111111111111111");
        new Thread(new Runnable() {
            public void run() {

                try {
                    JSONObject jsonObject = new JSONObject();
                    // The trimmed password is encoded by AppUtils before being put in the JSON
                    // body; the phone number is appended to the endpoint URL.
                    jsonObject.put("newPassword", AppUtils.encodePassword(passwordInput.getText().toString().trim()));
                    String result = HttpClient.requestWithJson(ApiUrls.RESET_PASSWORD + phoneInput.getText().toString().trim(), jsonObject);
                    DebugLogger.log(result);
                    // Any response longer than two characters counts as success (message 1); null,
                    // a short body such as "{}", or an exception gives 4.
                    if (result != null && result.length() > 2) {
                        Handler handler = uiHandler;
                        if (handler == null) {
                            return;
                        }
                        handler.obtainMessage(1).sendToTarget();
                    } else {
                        Handler handler = uiHandler;
                        if (handler == null) {
                            return;
                        }
                        handler.obtainMessage(4).sendToTarget();
                    }
                } catch (Exception e) {
                    Handler handler = uiHandler;
                    if (handler != null) {
                        handler.obtainMessage(4).sendToTarget();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // onKeyDown below consumes the back key, so this runs only when the system calls
        // onBackPressed directly; it then exits the whole app.
        super.onBackPressed();
        AppManager.getInstance().exitApp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_code_button:
                sendVerificationCode();
                break;
            case R.id.close_btn:
                startActivity(new Intent(ForgotPwdActivity.this, RegisterActivity.class));
                finish();
                break;
            case R.id.submit_button:
                String phone = phoneInput.getText().toString();
                // ClickGuard drops rapid repeat taps so at most one check thread starts per burst.
                if (!ClickGuard.isFastClick()) {

                    // The raw, untrimmed input is validated here and sent to the server.
                    if (AppUtils.isPhoneNumber(phone)) {
                        if (!AppUtils.isNetworkAvailable(ForgotPwdActivity.this)) {
                            AppUtils.showMessage(ForgotPwdActivity.this.getString(R.string.netword_error));
                            return;
                        }
                        try {
                            checkPhoneRegistrable(phone);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppUtils.showMessage(getString(R.string.phone_err));
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer and resets the shared counter to 60 for the next instance.
        resetCountdown();
        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        if (smsHandler != null) {
            smsHandler.removeCallbacksAndMessages(null);
            // Nulling the handlers is the signal the background threads test before posting.
            smsHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press, or one more than 3000 ms after the last, shows a hint and
            // records the time; a second press within 3000 ms exits the app. The key is always
            // consumed.
            if (System.currentTimeMillis() - lastBackPressTime > 3000) {
                AppUtils.showMessage(ForgotPwdActivity.this.getString(R.string.finish_app));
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
    }
}
