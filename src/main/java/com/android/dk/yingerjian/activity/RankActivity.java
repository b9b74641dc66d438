/*
 * Ranking screen with two rows of tabs over a three-page ViewPager. The top category row has one
 * tab per string in the rank name array and follows the pager: PageChangeListener moves an
 * indicator with the swipe and recolours the selected tab. The sub row is built from the rank
 * types JSON kept in UserSession. Choosing a sub tab maps its name to deviceType and rebuilds all
 * three fragments, each receiving an id and that deviceType as arguments. Indicator motion uses
 * zero-length TranslateAnimations with fill-after, so the indicator jumps straight to the computed
 * offset.
 */
package com.android.dk.yingerjian.activity;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.dk.yingerjian.R;

import user.LocalDataStore;
import user.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ranking.MonthRankFragment;
import app.ranking.RankFragment;
import app.ranking.RankFragment2;

import org.json.JSONArray;

import app.util.DebugLogger;

import adapter.TabPagerAdapter;

import base.BaseActivity;

public class RankActivity extends BaseActivity {

    private LinearLayout subContainer, categoryContainer;
    private HorizontalScrollView subScroll, categoryScroll;
    private ViewPager viewPager;
    private ImageView subIndicator, indicator;
    /**
     * Index of the last picked sub tab, used to scroll the sub row.
     */
    private int selectedSubTab;
    private List<TextView> subTabViews, categoryViews;
    private List<String> categoryNames;
    private ArrayList<Fragment> fragments;
    LocalDataStore helper;

    /**
     * Set while the pager settles after release, so onPageScrolled stops moving the indicator and
     * onPageSelected places it instead.
     */
    private boolean isScrolling;
    /**
     * Current and last drawn indicator offsets in pixels, measured from the left of the category
     * row.
     */
    private int indicatorX;
    private int indicatorPrevX;
    /**
     * Page the indicator is anchored to; onPageScrolled measures the drag from it.
     */
    private int currentPage;

    /**
     * Sent to every fragment; "1" is the default and matches the day sub tab mapping in
     * initSubTabs.
     */
    String deviceType = "1";
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        setStatusBarColor(R.color.bg_five);

        findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        subScroll = findViewById(R.id.sub_scroll_view);
        subContainer = findViewById(R.id.sub_container);
        subIndicator = findViewById(R.id.sub_indicator);
        categoryScroll = findViewById(R.id.scroll_view);
        categoryContainer = findViewById(R.id.container);
        indicator = (ImageView) findViewById(R.id.indicator);
        // Each category tab and indicator step is a third of the screen, rounded; e.g. 1080 px
        // gives 360.5, truncated to 360.
        tabWidth = (int) (screenWidth / 3.0 + 0.5);
        indicator.getLayoutParams().width = tabWidth;
        viewPager = findViewById(R.id.viewpager);
        // Replaced by a limit of 2 in initFragments once the adapter is set.
        viewPager.setOffscreenPageLimit(0);

        helper = new LocalDataStore();
        // Order matters: the sub tabs need screenWidth, and initFragments reads deviceType, which
        // is still "1" at this point.
        initCategoryTabs();
        initSubTabs();
        initFragments();
    }

    JSONArray subTypes;
    //分类tab
    private void initCategoryTabs() {
        // One category tab per string; tab 0 is coloured at the end, so the array needs at least
        // one entry.
        categoryNames = Arrays.asList(getResources().getStringArray(R.array.str_rank_name_arr));
        categoryViews = new ArrayList<>();
        for (int i = 0; i < categoryNames.size(); i++) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            TextView textView = new TextView(this);
            textView.setText(categoryNames.get(i));
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            categoryViews.add(textView);
            RelativeLayout.LayoutParams linearParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            linearParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(textView, linearParams);
            relativeLayout.setOnClickListener(tabClickListener);
            // The width divides in integers before adding 0.5, so it is screenWidth / 3 truncated;
            // the height is 80 px. The tag holds the tab index read by tabClickListener.
            categoryContainer.addView(relativeLayout,
                    (int) (screenWidth / 3 + 0.5f), 80);
            relativeLayout.setTag(i);
        }
        // Marks tab 0 as selected; onPageSelected clears this explicitly because lastCategoryTab
        // starts at -1.
        categoryViews.get(0).setTextColor(getResources().getColor(R.color.colorTheme));
    }

    //子tab
    private void initSubTabs() {
        try {
            // Each array element's string form becomes a tab label; if parsing fails, the names
            // collected so far are kept.
            subTypes = new JSONArray(UserSession.getInstance().getRankTypesJson());
            DebugLogger.log(UserSession.getInstance().getRankTypesJson());
            for (int i=0; i< subTypes.length(); i++) {
                subTypeNames.add(subTypes.get(i).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        subTabViews = new ArrayList<>();
        for (int i = 0; i < subTypeNames.size(); i++) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            TextView textView = new TextView(this);
            textView.setText(subTypeNames.get(i));
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            subTabViews.add(textView);
            RelativeLayout.LayoutParams linearParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            linearParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(textView, linearParams);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set below holds this tab's index in subTypes.
                    selectSubTab(v, (Integer) v.getTag());

                    try {
                        // Only the day, week and water-day names change deviceType (to "1", "3"
                        // and "7"). Any other name keeps the previous value but still rebuilds the
                        // fragments. Exceptions in this block are ignored.
                        if (subTypes.get((Integer) v.getTag()).toString().equals(getResources().getString(R.string.str_rank_day))) {
                            deviceType = "1";
                        } else if (subTypes.get((Integer) v.getTag()).toString().equals(getResources().getString(R.string.str_rank_week))) {
                            deviceType = "3";
                        } else if (subTypes.get((Integer) v.getTag()).toString().equals(getResources().getString(R.string.str_rank_water_day))) {
                            deviceType = "7";
                        }

                        reloadFragments();
                    } catch (Exception e) {}
                }
            });
            // Sub tabs share the full width evenly; e.g. 1080 px and four types give 270 px each.
            subContainer.addView(relativeLayout, (int) (screenWidth / subTypeNames.size() + 0.5f),
                    80);
            relativeLayout.setTag(i);
        }
        // Tab 0 starts enlarged and bold, matching lastSubTab = 0, so the first pick of another
        // tab shrinks it again.
        if (!subTabViews.isEmpty()) {
            subTabViews.get(0).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            subTabViews.get(0).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    /**
     * Initialised during construction, before onCreate runs, even though it is declared after
     * initSubTabs.
     */
    ArrayList<String> subTypeNames = new ArrayList<>();

    /**
     * Builds one fragment per page for the fixed three pages: RankFragment, RankFragment2 and
     * MonthRankFragment with ids 1, 2 and 3, all sharing the current deviceType. A new
     * TabPagerAdapter is set on each call, which is how reloadFragments swaps in fragments with
     * new arguments.
     */
    private void initFragments() {
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < 3; i++) {
            Fragment f = null;
            Bundle bundle = null;
            switch (i) {
                case 0:
                    bundle = new Bundle();
                    bundle.putInt("id", 1);
                    bundle.putString("deviceType", deviceType);
                    f = new RankFragment();
                    break;
                case 1:
                    bundle = new Bundle();
                    bundle.putInt("id", 2);
                    bundle.putString("deviceType", deviceType);
                    f = new RankFragment2();
                    break;
                case 2:
                    bundle = new Bundle();
                    bundle.putInt("id", 3);
                    bundle.putString("deviceType", deviceType);
                    f = new MonthRankFragment();
                    break;
            }
            f.setArguments(bundle);
            fragments.add(f);
        }
        TabPagerAdapter viewPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
                fragments);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // A limit of 2 keeps all three pages alive around any current page.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
    }

    private int indicatorFromX;
    private int indicatorToX;

    /**
     * The indicator jumps (duration 0) to index * sub tab width, and the sub row scrolls so the chosen
     * tab sits one tab from the left edge; a scroll position before the start is clamped by the
     * scroll view. The previous tab goes back to 15 dip normal and the new one becomes 20 dip
     * bold.
     */
    private void selectSubTab(View v, int index) {
        final Animation translateAnimation;
        int subTabWidth = (int) (screenWidth / subTypeNames.size() + 0.5f);
        translateAnimation = new TranslateAnimation(indicatorFromX, subTabWidth * index, 0f, 0f);
        indicatorToX = subTabWidth * index;
        selectedSubTab = index;
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(0);
        subIndicator.startAnimation(translateAnimation);
        subScroll.smoothScrollTo((selectedSubTab - 1) * subTabWidth, 0);

        if (lastSubTab >= 0) {
            subTabViews.get(lastSubTab).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            subTabViews.get(lastSubTab).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        if (index != -1) {
            subTabViews.get(index).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            subTabViews.get(index).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        lastSubTab = index;
    }

    /**
     * Index of the enlarged sub tab; starts at 0 to match initSubTabs.
     */
    int lastSubTab = 0;
    private int screenWidth;
    private int tabWidth;

    // 点击分类tab切换页面
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem((Integer) v.getTag());
        }
    };

    /**
     * Returns to page 0 and tries to drop the old fragments. Exceptions are printed, and the
     * rebuild in initFragments still runs with the current deviceType.
     */
    public void reloadFragments() {
        try {
            viewPager.setCurrentItem(0);
            getSupportFragmentManager().getFragments().removeAll(fragments);
            viewPager.removeAllViews();
            fragments.clear();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        initFragments();
    }

    /**
     * -1 means no tab has been coloured through onPageSelected yet.
     */
    int lastCategoryTab = -1;

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 1 is ViewPager's dragging state; state 2 is its settling state after the
            // finger lifts.
            if (state == 1) {//开始滑动
                isScrolling = false;
            } else if (state == 2) {//松手后自动滑动
                isScrolling = true;//不让执行滚动方法
                indicatorPrevX = currentPage * tabWidth;
                // If the pager settles back on the same page, the indicator snaps back to
                // currentPage * tabWidth, undoing any offset left by the drag.
                if (viewPager.getCurrentItem() == currentPage) {// 还原可能发生的滚动
                    indicator.clearAnimation();
                    TranslateAnimation translateAnimation = new TranslateAnimation(indicatorX, currentPage * tabWidth, 0f, 0f);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(1);
                    indicator.startAnimation(translateAnimation);
                    categoryScroll.invalidate();
                    indicatorX = currentPage * tabWidth;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (isScrolling) {
                return;
            }
            // Dragging toward the next page: position equals currentPage and the offset grows from
            // 0; e.g. tabWidth 360, page 0 and offset 0.25 give indicatorX 90.
            if (currentPage == position) {// 0->1
                indicatorX = currentPage * tabWidth + (int) (tabWidth * positionOffset);
            }
            // Dragging toward the previous page: position is one less and the offset falls from 1;
            // e.g. page 1 and offset 0.75 give 360 - 90 = 270.
            if (currentPage == position + 1) {// current = 1, right to left   1 -> 0
                indicatorX = currentPage * tabWidth - (int) (tabWidth * (1 - positionOffset));
            }
            final Animation translateAnimation = new TranslateAnimation(
                    indicatorPrevX, indicatorX, 0f, 0f);
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(0);
            indicator.startAnimation(translateAnimation);
            categoryScroll.invalidate();
            // The next frame animates from here, so each call moves on from the last drawn offset.
            indicatorPrevX = indicatorX;
        }

        @Override
        public void onPageSelected(int position) {
            // Moves the indicator from its dragged offset straight to the selected tab and records
            // that page as the new drag anchor.
            final TranslateAnimation translateAnimation = new TranslateAnimation(
                    indicatorX, position * tabWidth, 0f, 0f);
            indicatorPrevX = position * tabWidth;
            currentPage = position;
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(0);
            indicator.startAnimation(translateAnimation);
            // Keeps the selected category tab one tab from the left edge whenever the row can
            // scroll.
            categoryScroll.smoothScrollTo((currentPage - 1) * tabWidth, 0);

            if (lastCategoryTab >= 0) {
                categoryViews.get(lastCategoryTab).setTextColor(getResources().getColor(R.color.black));
            }
            categoryViews.get(position).setTextColor(getResources().getColor(R.color.colorTheme));
            // Tab 0 was coloured in initCategoryTabs without setting lastCategoryTab, so it is
            // reset here on any other selection.
            if (position != 0) {
                categoryViews.get(0).setTextColor(getResources().getColor(R.color.black));
            }

            lastCategoryTab = position;
        }
    }



}
