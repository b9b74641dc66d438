/*
 * Shows the license and privacy consent screen. Exit only finishes the activity. Agree starts
 * RegisterActivity, records the acceptance in UserSession, reports the grant to MobSDK and
 * finishes. The other two buttons open HelpPageActivity with a title and the URL of the agreement
 * page or the privacy page.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.dk.yingerjian.R;
import com.mob.MobSDK;

import base.BaseActivity;
import user.UserSession;

public class LicensingActivity extends BaseActivity {

    private void bindListeners() {
        findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration starts first, but the acceptance flag and the MobSDK grant are both
                // recorded before this screen finishes.
                startActivity(new Intent(LicensingActivity.this, RegisterActivity.class));
                UserSession.getInstance().setPrivacyAccepted(true);
                MobSDK.submitPolicyGrantResult(true, null);
                finish();
            }
        });

        findViewById(R.id.button_licensing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title extra is needed because HelpPageActivity compares it with the share
                // title, and the url becomes both the page loaded and the host that in-page links
                // must match.
                LicensingActivity.this.startActivity(new Intent(LicensingActivity.this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.licensing_agreement))
                        .putExtra("url", "https://apis.company.example/privacyPolicy/index_user.html"));
            }
        });

        findViewById(R.id.button_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LicensingActivity.this.startActivity(new Intent(LicensingActivity.this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.privacy))
                        .putExtra("url", "https://apis.company.example/privacyPolicy/index_privacy.html"));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licensing);

        bindListeners();
    }
}
