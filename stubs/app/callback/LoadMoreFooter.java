// A stand-in for the XRefreshView library's footer callback (IFooterCallBack, methods renamed), which no registry serves.
package callback;

import com.andview.refreshview.XRefreshView;

public interface LoadMoreFooter {
    // The refresh view hands itself over once the footer is first seen.
    void attachToRefreshView(XRefreshView refreshView);

    // Ready: more can be loaded.
    void showHint();

    void showLoading();

    // Release to load more (a pull-up gesture; not played by the stand-in).
    void showEndHint();

    // The last page is in.
    void showNoMore(boolean isEmpty);

    // Loading failed.
    void showRetry();

    void setContentExpanded(boolean expanded);

    boolean isShowing();

    int getFooterHeight();
}
