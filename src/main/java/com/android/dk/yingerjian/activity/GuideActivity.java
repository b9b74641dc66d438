/*
 * Shows a three-page image guide in a ViewPager with a row of clickable dot indicators and an
 * enter button that appears on the last page. The disabled indicator marks the current page;
 * swipes and dot taps both go through selectIndicator to keep currentIndex and the dots in step.
 * With entry type 0, the enter button chooses the next screen from the session state: license,
 * registration, user info, device connection or main. It then marks the guide as shown and closes.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.android.dk.yingerjian.R;

import adapter.GuidePagerAdapter;

import user.UserSession;

import java.util.ArrayList;

public class GuideActivity extends base.BaseActivity {


    private ViewPager viewPager;
    private ArrayList<View> pageViews;
    private GuidePagerAdapter pagerAdapter;
    private LinearLayout indicatorLayout;
    ImageView enterButton;
    /**
     * Filled from the first pageCount children of indicatorLayout, so the layout must hold at
     * least that many ImageViews.
     */
    private ImageView[] indicators;
    private int currentIndex;
    int pageCount = 3;
    /**
     * Read from the "type" extra, default 0; only 0 routes to another screen, and 1 only changes
     * the enter button image.
     */
    int entryType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        setStatusBarColor(R.color.transparent);
        entryType = getIntent().getIntExtra("type", 0);
        initViews();
        initPages();
    }

    /**
     * Each dot's tag holds its page index, which the click listener reads to move the pager. Must
     * run after initPages creates the ViewPager listener.
     */
    private void initIndicators() {
        indicators = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    setCurrentPage(position);
                    selectIndicator(position);
                }
            });
            // tag 和index的tag不要搞混  
            indicators[i].setTag(i);
        }
        currentIndex = 0; // indicate current one 
        // Page 0 starts as current, so its dot is disabled and all others enabled.
        indicators[currentIndex].setEnabled(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        viewPager = findViewById(R.id.viewpager_page);
        indicatorLayout = findViewById(R.id.indicator_layout);
        enterButton = findViewById(R.id.enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entryType == 0) {// 按登录、用户信息和连接状态进入对应界面
                    // The first empty value decides the target: no token goes to license or
                    // register, depending on whether the license was agreed; no user info goes to
                    // the user info screen; no connected device goes to device connection with
                    // "from_connect" set to 3; otherwise the main screen.
                    if (UserSession.getInstance().getToken().equals("")) {
                        if (UserSession.getInstance().isLicenseAgreed()) {
                            startActivity(new Intent(GuideActivity.this, RegisterActivity.class));
                        } else {
                            startActivity(new Intent(GuideActivity.this, LicensingActivity.class));
                        }
                    } else if (UserSession.getInstance().getUserInfo().equals("")) {
                        startActivity(new Intent(GuideActivity.this, UserInfoActivity.class));
                    } else if (UserSession.getInstance().getConnectedDevice().equals("")) {
                        startActivity(new Intent(GuideActivity.this, ChoseConnectActivity.class).putExtra("from_connect",3));
                    } else {
                        startActivity(new Intent(GuideActivity.this, MainActivity.class));
                    }
                }
                // Set for every entry type, so the guide is marked as seen even when no next
                // screen is started.
                UserSession.getInstance().setGuideShown(true);
                GuideActivity.this.finish();
            }
        });
        pageViews = new ArrayList<View>();
        // The adapter holds the list created just above; initPages fills it before setting the
        // adapter on the pager.
        pagerAdapter = new GuidePagerAdapter(GuideActivity.this, pageViews);
    }

    private void initPages() {
        for (int i = 0; i < pageCount; i++) {
            ImageView iv = new ImageView(this);
            int id = 0;
            // Index 0 to 2 map to guide_1 to guide_3; for a larger pageCount, id would stay 0.
            if (i == 0)
                id = R.drawable.guide_1;
            else if (i == 1)
                id = R.drawable.guide_2;
            else if (i == 2)
                id = R.drawable.guide_3;
            iv.setImageResource(id);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews.add(iv);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Uses currentIndex, set by onPageSelected, so the enter button shows while on the
                // last page (index 2) and hides on the others.
                if (currentIndex == (pageCount - 1)) {
                    if (entryType == 1) {
                        enterButton.setImageResource(R.drawable.enter_main_btn_common);
                    }
                    enterButton.setVisibility(View.VISIBLE);

                } else {

                    enterButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // set when slide page  
                selectIndicator(position);
            }
        });
        initIndicators();
    }

    private void selectIndicator(int currentPosition) {
        // Ignores out-of-range positions and the page already current. Otherwise it disables the
        // new dot and re-enables the old one; for example, moving from 0 to 2 disables dot 2 and
        // enables dot 0.
        if (currentPosition < 0 || currentPosition > pageCount - 1
                || currentIndex == currentPosition) {
            return;
        }
        indicators[currentPosition].setEnabled(false);
        indicators[currentIndex].setEnabled(true);
        // set new position  
        currentIndex = currentPosition;
    }

    private void setCurrentPage(int position) {
        // Out-of-range positions are ignored; a valid one moves the pager, whose onPageSelected
        // then updates the dots.
        if (position < 0 || position >= pageCount) {
            return;
        }

        // set one tab   
        viewPager.setCurrentItem(position);
    }
}
