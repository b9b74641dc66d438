/*
 * A SwipeRefreshLayout that also asks for the next page when its list is scrolled to the last
 * row; setLoading(true) holds further requests until the page is in.
 */
package com.android.dk.yingerjian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshLayout extends SwipeRefreshLayout {
    private ListView listView;
    private OnLoadListener onLoadListener;
    /**
     * Set here when a load is triggered and cleared only by setLoading(false); until the owner
     * clears it, no further page is asked for.
     */
    private boolean loading;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnLoadListener {
        void onLoadMore();
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setChildView(ListView list) {
        listView = list;
        // Takes the list's one scroll listener, replacing any set before.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when the list is longer than the screen and its last row is visible:
                // first 15, visible 5, total 20 gives 20 >= 20.
                if (!loading && onLoadListener != null && visibleItemCount > 0 && totalItemCount > visibleItemCount
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Set before the call so the many onScroll calls of one fling ask only once.
                    loading = true;
                    onLoadListener.onLoadMore();
                }
            }
        });
    }
}
