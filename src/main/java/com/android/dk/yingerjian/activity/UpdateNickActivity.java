/*
 * Nickname editor that returns the new name to the activity that started it and saves nothing
 * itself. onCreate reads the current nickname from the session before initViews, which needs it to
 * prefill the field. The save button is enabled only while the text is 2 to maxLength characters
 * long. saveNick checks the same range again and returns the trimmed text as the "nickname" extra
 * with RESULT_OK.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.ClearEditText;

import user.UserSession;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.EditTextLengthLimiter;
import app.util.TitleBar;

import base.BaseActivity;

/**
 * 昵称编辑
 */
public class UpdateNickActivity extends BaseActivity {
    ClearEditText nicknameInput;
    String originalNick;
    Button saveButton;
    TitleBar titleBar;
    /**
     * Upper limit shared by the input limiter, the button check and saveNick; the lower limit of 2
     * is written into both checks.
     */
    private int maxLength = 15;

    private void saveNick() {
        // The length check uses the trimmed text, the same text that is returned.
        if (nicknameInput.getText().toString().trim().length() < 2 || nicknameInput.getText().toString().trim().length() > maxLength) {
            AppUtils.showToastRes(R.string.nick_length_tips);
            return;
        }else{
            Intent intent = new Intent();
            intent.putExtra("nickname",nicknameInput.getText().toString().trim() );
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    private void initViews() {
        saveButton = findViewById(R.id.bt_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNick();
            }
        });
        // The prefilled text is set before the listener is added, so it never enables the button;
        // the user must edit first.
        saveButton.setEnabled(false);

        nicknameInput = findViewById(R.id.name_input);


        // A nickname equal to the no_name placeholder text starts as an empty field instead.
        if (originalNick.equals(getResources().getString(R.string.no_name))) {
            nicknameInput.setText("");
        } else {
            nicknameInput.setText(originalNick);
        }

        AppUtils.showSoftInput(nicknameInput);
        nicknameInput.setSelection(nicknameInput.getText().length());
        nicknameInput.addTextChangedListener(new EditTextLengthLimiter(nicknameInput, maxLength){

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // s.length() <= 1 is the same as < 2, the range saveNick checks again on the
                // trimmed text.
                if (s.length()<=1||s.length() > maxLength) {
                    saveButton.setEnabled(false);
                }else{
                    saveButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editname);

        titleBar = new TitleBar(UpdateNickActivity.this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UpdateNickActivity.this.finish();
            }
        }, null);
        titleBar.setTitleForActivity(R.string.text_nickname,this);
        titleBar.setBackground(R.color.white);

        // Must run before initViews, which calls equals on this value; a null nickname would throw
        // there.
        originalNick = UserSession.getInstance().getNickname();
        DebugLogger.log(originalNick);

        initViews();
    }
}
