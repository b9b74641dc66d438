/*
 * Hosts the top tab strip and a ViewPager holding the home, boat and elliptical pages. Tab titles
 * come from a JSON array stored in the session. onActivityCreated measures the screen, builds one
 * clickable text tab per title, then builds one page fragment per title, an empty one for a title
 * it does not recognise, and hands them to the pager adapter. The page-change listener keeps a
 * sliding indicator under the strip in step with swipes, highlights the selected tab and saves its
 * index to the session, which onResume uses to restore the page.
 */
package app.ranking;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import com.android.dk.yingerjian.R;

import app.util.DebugLogger;
import dialog.LoadingDialog;
import user.LocalDataStore;
import user.UserSession;

public class HomeTabFragment extends LifecycleLoggingFragment {

    private Context context;

    private HorizontalScrollView tabScroll;
    private LinearLayout tabContainer;
    private ImageView indicator;
    private ViewPager viewPager;

    /**
     * Page fragments in tab order. Titles matching none of the three known strings get an empty
     * page, so this list stays aligned with tabTitles.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Page last reported by onPageSelected. The indicator fields below are pixel offsets, with one
     * slot of tabWidth per page.
     */
    private int currentPage;
    private int indicatorTargetX;
    private int indicatorStartX;
    private int tabWidth;
    private int screenWidth;
    /**
     * True while the pager settles after release. onPageScrolled stops moving the indicator then,
     * leaving the settle branch or onPageSelected to place it.
     */
    private boolean isScrolling;

    LocalDataStore model;

    String tabType = "1";
    private View rootView;
    private List<TextView> tabViews;
    private ArrayList<String> tabTitles = new ArrayList<>();

    /**
     * Each tab container carries its index as an Integer tag, so a tap moves the pager straight to
     * that page.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            viewPager.setCurrentItem(((Integer) view.getTag()).intValue());
        }
    };

    /**
     * Tab currently highlighted; onPageSelected resets its style before styling the new one.
     */
    int selectedIndex = 0;

    /**
     * A missing or malformed JSON string is caught and logged, leaving the title list empty.
     */
    private void addTabs() {
        //initialize the tab bar names
        tabTitles.clear();
        tabContainer.removeAllViews();
        try {
            JSONArray tabNames = new JSONArray(UserSession.getInstance().getTabNamesJson());
            DebugLogger.log(UserSession.getInstance().getTabNamesJson());
            for(int i=0;i<tabNames.length();i++){
                tabTitles.add(tabNames.get(i).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tabViews = new ArrayList<TextView>();
        for (int i = 0; i <tabTitles.size(); i++) {
            RelativeLayout container = new RelativeLayout(getActivity());
            TextView tab = new TextView(getActivity());
            tab.setText(tabTitles.get(i));
            tab.setTextColor(getResources().getColor(R.color.color_text_normal));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tabViews.add(tab);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(tab, params);

            container.setOnClickListener(tabClickListener);
            // Each tab is a third of the screen less 100 px, with a fixed height of 80. The
            // division is integer before 0.5f is added, so a 1080 px screen gives 980/3 = 326,
            // then 326.5 cast back to 326.
            tabContainer.addView(container, (int) (((screenWidth-100)/3) + 0.5f), 80);
            container.setTag(Integer.valueOf(i));
        }
        // Highlights the tab saved in the session; that index must be below the number of tabs
        // built, or get throws. Skipped when no tabs were built.
        if (!tabViews.isEmpty()) {
            tabViews.get(UserSession.getInstance().getSelectedTabIndex()).setTextColor(getResources().getColor(R.color.color_text_blue));
            tabViews.get(UserSession.getInstance().getSelectedTabIndex()).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
    }

    /**
     * Pages are matched by localised title string; a title that matches none of home, boat or
     * elliptical gets a tab and an empty page.
     */
    private void setupPager() {
        fragments = new ArrayList<Fragment>();
        fragments.clear();
        for (int i = 0; i < tabTitles.size(); i++) {
            if (tabTitles.get(i).equals(getResources().getString(R.string.home))) {
                fragments.add(new HomeFragment());

            } else if (tabTitles.get(i).equals(getResources().getString(R.string.boat))) {
                fragments.add(new BoatFragment());
            } else if (tabTitles.get(i).equals(getResources().getString(R.string.elliptical))) {
                fragments.add(new EllipticalFragment());
            } else {
                fragments.add(new Fragment());
            }
        }

        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        TabPagerAdapter localTabPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), this.fragments);
        viewPager.setAdapter(localTabPagerAdapter);
        localTabPagerAdapter.replaceFragments(fragments);

        // The listener is set before setCurrentItem, so selecting a page styles the tabs and
        // records the index.
        viewPager.setOnPageChangeListener(new TabPageChangeListener());
        viewPager.setCurrentItem(0);

        // Keeps only the neighbouring page alive. Pages further away lose their views, but each
        // cached rootView makes rebuilding them cheap.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Screen width must be known before addTabs, which sizes each tab from it.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;

        tabScroll = rootView.findViewById(R.id.tab_scroll);
        tabContainer = rootView.findViewById(R.id.tab_container);
        indicator = (ImageView) rootView.findViewById(R.id.tab_indicator);
        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog loadingDialog = new LoadingDialog(getActivity(), 1, R.style.CustomDialog);
                loadingDialog.show();
            }
        });

        // Same formula as the tab containers in addTabs, so indicator offsets line up with tab
        // edges.
        tabWidth = (int) (((screenWidth-100)/3) + 0.5f);

        viewPager = rootView.findViewById(R.id.view_pager);

        model = new LocalDataStore();

        try {
            JSONArray tabNames = new JSONArray(UserSession.getInstance().getTabNamesJson());
            if(tabNames.get(0).toString().equals(getResources().getString(R.string.home))) {
                tabType = "1";
            }else if(tabNames.get(0).toString().equals(getResources().getString(R.string.boat))) {
                tabType = "3";
            }else if(tabNames.get(0).toString().equals(getResources().getString(R.string.elliptical))){
                tabType = "2";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order matters: tabs must exist before setupPager, because selecting a page fires
        // onPageSelected, which indexes tabViews.
        addTabs();
        setupPager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.tab_home, container, false);
        }

        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the tab chosen last, as saved by onPageSelected.
        viewPager.setCurrentItem(UserSession.getInstance().getSelectedTabIndex());
    }

    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 1 is dragging: the finger is down, so onPageScrolled follows it. State 2 is
            // settling: tracking stops, and if the pager is returning to the same page, the
            // indicator snaps back to that page's slot in one millisecond.
            if (state == 1) {
                isScrolling = false;
            } else if (state == 2) {
                isScrolling = true;
                indicatorStartX = currentPage * tabWidth;
                if (viewPager.getCurrentItem() == currentPage) {
                    indicator.clearAnimation();
                    Animation animation = new TranslateAnimation(indicatorTargetX, currentPage * tabWidth, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(1);
                    indicator.startAnimation(animation);
                    tabScroll.invalidate();
                    indicatorTargetX = currentPage * tabWidth;
                }
            }
        }

        @java.lang.Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            DebugLogger.log(selectedIndex + "   KKKKKKKKKKKKKKKK   onPageScrolled    main  " + position);
            // Example: with tabWidth 326 and page 1 dragged 40% toward page 2, position is 1 and
            // offset 0.4, giving 326 + 130 = 456. Dragging back toward page 0 gives position 0
            // with currentPage 1, so the second formula measures back from the current slot:
            // offset 0.75 gives 326 - 81 = 245.
            if (!isScrolling) {
                if (currentPage == position) {
                    indicatorTargetX = tabWidth * currentPage + (int) (tabWidth * positionOffset);
                }
                if (currentPage == position + 1) {
                    indicatorTargetX = tabWidth * currentPage - (int) (tabWidth * (1 - positionOffset));
                }
                // A zero-length animation with fill-after moves the indicator to the target at
                // once. The start then advances so the next frame begins here.
                Animation animation = new TranslateAnimation(indicatorStartX, indicatorTargetX, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(0);
                indicator.startAnimation(animation);
                tabScroll.invalidate();

                indicatorStartX = indicatorTargetX;
            }
        }

        @java.lang.Override
        public void onPageSelected(int position) {
            DebugLogger.log(selectedIndex + "   KKKKKKKKKKKKKKKK   onPageSelected    main  " + position);
            // Jumps the indicator to the selected slot and makes that slot the base for the next
            // drag.
            Animation animation = new TranslateAnimation(indicatorTargetX, tabWidth * position, 0, 0);
            indicatorStartX = tabWidth * position;
            currentPage = position;
            animation.setFillAfter(true);
            animation.setDuration(0);
            indicator.startAnimation(animation);
            // Scrolls the strip so the tab before the selected one sits at the left edge, keeping
            // the selected tab and one neighbour in view. For page 0 the negative offset is
            // clamped to the start.
            tabScroll.smoothScrollTo((currentPage - 1) * tabWidth, 0);

            // Returns the previous tab to normal colour and size before highlighting the new one
            // and saving its index.
            if(selectedIndex >= 0) {
                tabViews.get(selectedIndex).setTextColor(getResources().getColor(R.color.color_text_normal));
                tabViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            tabViews.get(position).setTextColor(getResources().getColor(R.color.color_text_blue));
            tabViews.get(position).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            selectedIndex = position;
            UserSession.getInstance().setSelectedTabIndex(selectedIndex);
        }
    }


    /**
     * Wraps a replaceable fragment list. getItemPosition always returns POSITION_NONE, so each
     * notifyDataSetChanged makes the pager drop and recreate its pages instead of reusing them.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;
        private ArrayList<Fragment> fragmentList;

        public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragmentManager = fm;
            this.fragmentList = fragments;
        }

        /**
         * Removes the old list's fragments from the manager and runs the transaction at once. They
         * are gone before the new list is installed and the pager is notified.
         */
        public void replaceFragments(ArrayList<Fragment> fragments) {
            if (this.fragmentList != null) {
                FragmentTransaction localFragmentTransaction = this.fragmentManager.beginTransaction();
                Iterator<Fragment> fragmentIterator = this.fragmentList.iterator();
                while (fragmentIterator.hasNext()) {
                    localFragmentTransaction.remove(fragmentIterator.next());
                }
                localFragmentTransaction.commit();
                this.fragmentManager.executePendingTransactions();
            }
            this.fragmentList = fragments;
            notifyDataSetChanged();
        }

        @java.lang.Override
        public int getCount() {
            return fragmentList.size();
        }

        @java.lang.Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @java.lang.Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @java.lang.Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }
}
