// A stand-in for the XRefreshView library (pull-to-refresh / load-more container, partly obfuscated member names), which no registry serves.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseRecyclerAdapter;
import callback.LoadMoreFooter;

// Holds the content view(s) of its layout under an empty header (child 0, as in the library), hands
// refresh (startRefresh) and load-more (scroll to the end, notifyLoadMore) to the listener and
// drives the adapter's footer.
// Pull gestures are not played: refresh starts from startRefresh only.
public class XRefreshView extends LinearLayout {
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean autoLoadMore = true;
    // A refresh or load-more has gone to the listener and no stop call has come back yet.
    private boolean pending;
    // The last page is in (g0); scrolling loads no more until the next refresh ends.
    private boolean loadComplete;
    private SimpleXRefreshListener listener;
    private RecyclerView.OnScrollListener scrollListener;
    private LoadMoreFooter attachedFooter;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        RecyclerView list = recyclerView();
        if (list != null) {
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (scrollListener != null) {
                        scrollListener.onScrollStateChanged(recyclerView, newState);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (scrollListener != null) {
                        scrollListener.onScrolled(recyclerView, dx, dy);
                    }
                    if (dy > 0 && !recyclerView.canScrollVertically(1)
                            && pullLoadEnable && autoLoadMore && !loadComplete) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        footer();
    }

    public void setXRefreshViewListener(SimpleXRefreshListener listener) {
        this.listener = listener;
    }

    public void setOnRecyclerViewScrollListener(RecyclerView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        LoadMoreFooter footer = footer();
        if (footer != null) {
            footer.setContentExpanded(enable);
        }
    }

    public void setAutoLoadMore(boolean enable) {
        autoLoadMore = enable;
    }

    // Gesture tuning (pinned header time, sideways moves, release-to-load, pull-up): no gestures here.
    public void setPinnedTime(int ms) {
    }

    public void setMoveForHorizontal(boolean enable) {
    }

    public void K(boolean enable) {
    }

    public void J(boolean enable) {
    }

    public void I(boolean enable) {
    }

    public void startRefresh() {
        if (!pullRefreshEnable || pending || listener == null) {
            return;
        }
        pending = true;
        listener.onRefresh(false);
    }

    // Called on the footer's tap
    public void notifyLoadMore() {
        startLoadMore();
    }

    // Callers also end a load-more that could not start with it
    public void stopRefresh() {
        pending = false;
        loadComplete = false;
        LoadMoreFooter footer = footer();
        if (footer != null) {
            footer.showHint();
        }
    }

    // A page is in, more may follow
    public void stopLoadMore() {
        pending = false;
        LoadMoreFooter footer = footer();
        if (footer != null) {
            footer.showHint();
        }
    }

    // stopLoadMore(boolean): the last page is in
    public void g0(boolean isEmpty) {
        pending = false;
        loadComplete = true;
        LoadMoreFooter footer = footer();
        if (footer != null) {
            footer.showNoMore(isEmpty);
        }
    }

    private void startLoadMore() {
        if (pending || listener == null) {
            return;
        }
        pending = true;
        LoadMoreFooter footer = footer();
        if (footer != null) {
            footer.showLoading();
        }
        listener.onLoadMore(false);
    }

    private RecyclerView recyclerView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) getChildAt(i);
            }
        }
        return null;
    }

    // The footer the list's adapter holds; a newly given one is set to its ready state first.
    private LoadMoreFooter footer() {
        RecyclerView list = recyclerView();
        if (list == null || !(list.getAdapter() instanceof BaseRecyclerAdapter)) {
            return null;
        }
        View view = ((BaseRecyclerAdapter<?>) list.getAdapter()).getCustomLoadMoreView();
        if (!(view instanceof LoadMoreFooter)) {
            return null;
        }
        LoadMoreFooter footer = (LoadMoreFooter) view;
        if (footer != attachedFooter) {
            attachedFooter = footer;
            footer.showHint();
            footer.attachToRefreshView(this);
            if (!pullLoadEnable) {
                footer.setContentExpanded(false);
            }
        }
        return footer;
    }

    public static class SimpleXRefreshListener {
        public void onRefresh(boolean isPullDown) {
        }

        public void onLoadMore(boolean isSilence) {
        }
    }
}
