/*
 * Shows the 3D settings layout under a title bar with the reward_figure title. Its left button
 * uses the bottom_bar_btn_left icon and closes this screen through the click listener passed to
 * TitleBar.
 */
package com.android.dk.yingerjian.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.dk.yingerjian.R;

import app.util.TitleBar;

public class Main3dSettingActivity extends Activity {
    TitleBar titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_3d_layout);
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setLeftIcon(R.drawable.bottom_bar_btn_left);
        titleBar.setTitle(R.string.reward_figure, this);
    }
}
