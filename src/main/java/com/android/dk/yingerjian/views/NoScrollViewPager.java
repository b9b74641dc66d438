/*
 * A ViewPager whose swipe paging can be switched off with setNoScroll while pages can still be
 * changed from code. When noScroll is set, both touch methods return false without calling the
 * superclass. The pager then neither intercepts child touches nor handles drags itself.
 */
package com.android.dk.yingerjian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 这个专门用来处理禁止 ViewPager滑动
 */
public class NoScrollViewPager extends ViewPager {
    /**
     * Starts false, so swipe paging works until setNoScroll(true) is called.
     */
    private boolean noScroll = false;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        // Single-argument page changes skip the smooth-scroll animation and jump straight to the
        // page.
        super.setCurrentItem(item, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 禁止 ViewPager 滑动
        return !noScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            default:
                break;
        }
        // 禁止 ViewPager 滑动
        return !noScroll && super.onTouchEvent(ev);
    }

    /**
     * Read on every touch event, so a change takes effect from the next event on.
     */
    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }
}
