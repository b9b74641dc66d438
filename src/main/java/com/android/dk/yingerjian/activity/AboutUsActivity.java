/*
 * Shows the about screen: a title bar whose button closes it, rows that copy the QQ number or
 * contact text to the clipboard with a confirmation toast, and rows that open HelpPageActivity
 * with a title and a page address passed as extras. The version row is filled from UserSession,
 * and the header text from the installed package's version name; all wiring happens once in
 * onCreate.
 */
package com.android.dk.yingerjian.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import base.BaseActivity;

import user.UserSession;

import app.util.AppUtils;
import app.util.TitleBar;

public class AboutUsActivity extends BaseActivity {

    TitleBar titleBar;

    TextView appVersionText, versionText;

    ClipboardManager clipboardManager;
    TextView qqText;
    RelativeLayout qqLayout, userAgreementLayout, websiteLayout, versionLayout, contactLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about_us);

        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.title_about_us, this);
        titleBar.setButtonBackground(R.drawable.title_menu_btu_bg);

        // Uses the older android.text.ClipboardManager, whose setText stores plain text; both copy
        // listeners below share this one instance.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        appVersionText = findViewById(R.id.nav_about_us_version);
        qqLayout = findViewById(R.id.nav_about_us_QQ);
        userAgreementLayout = findViewById(R.id.nav_about_us_useragreement);
        versionLayout = findViewById(R.id.about_us_version_layout);
        contactLayout = findViewById(R.id.nav_about_us_contact);
        qqText = findViewById(R.id.about_us_qq);
        // The number is set in code rather than in the layout, and the copy listener reads it back
        // from the view, so changing this text changes what gets copied.
        qqText.setText("123456789");
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read at click time and trimmed, so leading or trailing spaces in the
                // view never reach the clipboard.
                clipboardManager.setText(qqText.getText().toString().trim());
                AppUtils.showToast(getString(R.string.copy));
            }
        });
        websiteLayout = findViewById(R.id.nav_about_us_website);
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HelpPageActivity gets the page title under the key "title" and the address under
                // "url"; the agreement and privacy rows below use the same keys.
                startActivity(new Intent(AboutUsActivity.this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.nav_website))
                        .putExtra("url", "http://www.vendor.example"));
            }
        });
        userAgreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutUsActivity.this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.nav_useragreement))
                        .putExtra("url", "https://apis.vendor.example/privacy/index_user.html"));
            }
        });
        RelativeLayout privacyPolicyLayout = findViewById(R.id.nav_about_us_privacy_policy);
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutUsActivity.this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.nav_privacypolicy))
                        .putExtra("url", "https://apis.vendor.example/privacy/index_privacy.html"));
            }
        });

        // Assigned before the listener is set; the field is declared near the end of the class,
        // but the click handler reads it only when clicked.
        contactView = findViewById(R.id.about_us_contact);
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipboardManager.setText(contactView.getText().toString().trim());
                AppUtils.showToast(getResources().getString(R.string.copy));
            }
        });
        versionText = findViewById(R.id.about_us_version);
        // A stored version of 0 hides the whole row; otherwise a value such as 3 is shown as "V3".
        if (UserSession.getInstance().getVersion() == 0){
            versionLayout.setVisibility(View.GONE);
        } else {
            versionText.setText("V" + UserSession.getInstance().getVersion());
        }

        //初始化数据部分
        String app_version = "";
        try {
            // If the package lookup fails, the exception is printed and the header keeps its
            // layout text; with versionName "1.2" the header becomes the about_us string followed
            // by " V1.2".
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;//获取app的版本信息
            appVersionText.setText(getResources().getString(R.string.about_us) + " V" + app_version);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private TextView contactView;

}
