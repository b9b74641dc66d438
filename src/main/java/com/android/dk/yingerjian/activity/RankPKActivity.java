/*
 * Builds a two-tab ranking screen: a row of half-screen-wide text tabs sits above a ViewPager of
 * two fragments, and an image indicator slides under the active tab. Tabs come from a string array
 * resource, and tapping one selects the pager page whose index is stored in that tab's tag.
 * PageChangeListener moves the indicator while the pager is dragged and settles it when a page is
 * selected. The listener shares indicatorX, previousIndicatorX, currentPage and isScrolling with
 * the activity. onCreate must measure the screen and find the views before initTabs and
 * initFragments run, because both read those fields.
 */
package com.android.dk.yingerjian.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.dk.yingerjian.R;

import app.ranking.PkRankFragment;
import app.ranking.RankFragment3;

import app.util.TitleBar;

import base.AppManager;
import base.BaseActivity;

public class RankPKActivity extends BaseActivity {
    TitleBar titleBar;
    private HorizontalScrollView tabScroller;
    private LinearLayout tabContainer;
    private ImageView indicator;
    private ViewPager viewPager;
    private int currentPage;
    private List<String> titles;
    private List<TextView> tabViews;
    /**
     * Current horizontal offset of the indicator in pixels; previousIndicatorX is where the next
     * translation starts from.
     */
    private int indicatorX;
    private int previousIndicatorX;
    private int screenWidth;
    /**
     * Half the screen width, rounded; a 1080 px wide screen gives 540.
     */
    private int tabWidth;
    private ArrayList<Fragment> fragments;
    /**
     * False while the user drags (state 1) and true while the pager settles (state 2);
     * onPageScrolled only follows the finger when it is false.
     */
    private boolean isScrolling;
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the loop index set on the RelativeLayout in initTabs, which is the view
            // that carries this listener.
            int index = (Integer) v.getTag();
            viewPager.setCurrentItem(index);
        }
    };
    /**
     * -1 means no tab has been recolored by onPageSelected yet.
     */
    int lastSelectedTab = -1;

    private void initTabs() {
        // The tab count comes from the resource, not from the number of fragments built in
        // initFragments.
        titles = Arrays.asList(getResources().getStringArray(R.array.rank_tabs_pk));
        tabViews = new ArrayList<TextView>();

        for (int i = 0; i < titles.size(); i++) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            TextView tv = new TextView(this);
            tv.setText(titles.get(i));
            tv.setTextColor(getResources().getColor(R.color.black));
            tv.setTextSize(18);
            tabViews.add(tv);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(tv, layoutParams);
            relativeLayout.setOnClickListener(tabClickListener);
            // Each tab cell is half the screen wide and 80 px high, so exactly two cells fill the
            // visible row.
            tabContainer.addView(relativeLayout, (int)(screenWidth / 2 + 0.5f), 80);
            relativeLayout.setTag(i);
        }
        // The first tab starts highlighted because the pager opens on page 0; an empty string
        // array would make this throw.
        tabViews.get(0).setTextColor(getResources().getColor(R.color.theme_color));
    }

    private void initFragments() {
        fragments = new ArrayList<>();
        // Three slots are looped, but only cases 0 and 1 create a fragment, with an "id" argument
        // of 1 or 2.
        for (int i = 0; i < 3; i++) {
            Bundle b = null;
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new RankFragment3();
                    b = new Bundle();
                    b.putInt("id",1);
                    break;
                case 1:
                    fragment = new PkRankFragment();
                    b = new Bundle();
                    b.putInt("id",2);
                    break;
                default:
                    // only the first two slots get a page
                    continue;
            }
            // Reached only from cases 0 and 1, so fragment and b are never null here.
            fragment.setArguments(b);
            fragments.add(fragment);
        }

        PageFragmentAdapter adapter = new PageFragmentAdapter(
                getSupportFragmentManager(), fragments);

        viewPager.setAdapter(adapter);
        // setFragments removes every fragment in the adapter's current list from the fragment
        // manager and runs that transaction at once, then stores the list and notifies the pager.
        adapter.setFragments(fragments);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(0);
        // A limit of 1 keeps the neighbouring page alive, so with two pages both stay built.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_pk);
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Drops the entry at index 1 of AppManager's activity list; any exception is
                    // printed and finish still runs.
                    AppManager.getInstance().getActivities().remove(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.rank_tab_4,RankPKActivity.this);
        titleBar.setLeftIcon(R.drawable.title_bar_edit_follow);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        tabScroller = findViewById(R.id.h_scrollview);
        tabContainer = findViewById(R.id.tab_container);
        indicator = findViewById(R.id.iv_indicator);
        // Computed the same way as the tab width in initTabs, so the indicator matches one tab.
        tabWidth = (int) (screenWidth / 2.0 + 0.5);
        indicator.getLayoutParams().width = tabWidth;

        viewPager = findViewById(R.id.viewpager);

        viewPager.setOffscreenPageLimit(0);
        // Tabs must exist before the fragments, because selecting a page indexes into tabViews.
        initTabs();
        initFragments();

    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Pager state 1 is dragging and 2 is settling.
            if (state == 1) {
                isScrolling = false;
            } else if (state == 2) {
                isScrolling = true;
                previousIndicatorX = currentPage * tabWidth;
                // The settle ends on the same page when a drag is released without changing page,
                // so the indicator snaps back to that tab's start with a 1 ms animation.
                if (viewPager.getCurrentItem() == currentPage) {
                    indicator.clearAnimation();
                    TranslateAnimation tranAnim = new TranslateAnimation(indicatorX, currentPage * tabWidth, 0, 0);
                    tranAnim.setFillAfter(true);
                    tranAnim.setDuration(1);
                    indicator.startAnimation(tranAnim);
                    tabScroller.invalidate();
                    indicatorX = currentPage * tabWidth;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!isScrolling) {
                // Dragging toward the next page: with currentPage 0, tabWidth 540 and offset 0.3,
                // x = 0 + 162 = 162.
                if (currentPage == position) {
                    indicatorX = currentPage * tabWidth + (int) (tabWidth * positionOffset);
                }
                // Dragging toward the previous page: with currentPage 1 and offset 0.7, x = 540 -
                // (int)(540 * 0.3) = 378.
                if (currentPage == position + 1) {
                    indicatorX = currentPage * tabWidth - (int) (tabWidth * (1 - positionOffset));
                }
                // A zero-length animation with fillAfter moves the indicator at once and keeps it
                // there; storing previousIndicatorX chains the next frame on from it.
                TranslateAnimation tranAnim = new TranslateAnimation(previousIndicatorX, indicatorX, 0, 0);
                tranAnim.setFillAfter(true);
                tranAnim.setDuration(0);
                indicator.startAnimation(tranAnim);
                tabScroller.invalidate();
                previousIndicatorX = indicatorX;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Starts from the last tracked position and ends at the selected tab's left edge;
            // position 1 with tabWidth 540 ends at 540.
            TranslateAnimation tranAnim = new TranslateAnimation(indicatorX, tabWidth * position, 0, 0);
            previousIndicatorX = tabWidth * position;
            currentPage = position;
            tranAnim.setFillAfter(true);
            tranAnim.setDuration(0);
            indicator.startAnimation(tranAnim);
            // Scrolls the tab row so that the tab before the selected one sits at the left edge;
            // for page 1 this is x = 0.
            tabScroller.smoothScrollTo((currentPage -1) * tabWidth, 0);
            if (lastSelectedTab >=0) tabViews.get(lastSelectedTab).setTextColor(getResources().getColor(R.color.black));
            tabViews.get(position).setTextColor(getResources().getColor(R.color.theme_color));
            // initTabs colored tab 0 without setting lastSelectedTab, so tab 0 is reset here
            // whenever another page is chosen.
            if (position != 0) tabViews.get(0).setTextColor(getResources().getColor(R.color.black));
            lastSelectedTab  = position;
        }
    }

    /**
     * getCount and getItem read the stored list directly, so the pager's pages follow its order
     * and size.
     */
    private class PageFragmentAdapter extends FragmentPagerAdapter {
        private FragmentManager fm;
        private ArrayList<Fragment> fragments;

        public PageFragmentAdapter(FragmentManager fm,
                                   ArrayList<Fragment> fragments) {
            super(fm);
            this.fm = fm;
            this.fragments = fragments;
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int location) {
            return fragments.get(location);
        }

        public void setFragments(ArrayList<Fragment> fragments) {
            if (this.fragments != null) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment f : this.fragments) {
                    ft.remove(f);
                }
                ft.commit();
                fm.executePendingTransactions();
            }
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so it rebuilds them.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

}
