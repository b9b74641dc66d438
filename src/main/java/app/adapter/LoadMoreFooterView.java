/*
 * Provides a footer for an XRefreshView list that switches between load states by toggling three
 * parts of the load_more_footer_view layout: the message text, the progress view and the clickable
 * action text. Each show method sets the visibility of all three parts, so the most recent call
 * alone decides what is visible. The showing field records whether the content block is expanded.
 * setContentExpanded collapses that block to zero height or restores wrap_content.
 * attachToRefreshView expands the block only when the RecyclerView already fills the screen, and
 * it wires the action text to the refresh view.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.andview.refreshview.XRefreshView;

import callback.LoadMoreFooter;
import recyclerutil.RecyclerViewUtil;

public class LoadMoreFooterView extends LinearLayout implements LoadMoreFooter {
    private TextView messageText, actionText;
    private View contentView, loadingView;

    private Context context;
    /**
     * Starts as true to match the freshly inflated content, which has wrap_content height.
     * setContentExpanded compares against this value to skip layout changes that would alter
     * nothing.
     */
    private boolean showing = true;

    public LoadMoreFooterView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating with this view as root attaches the layout to the footer itself, so the
        // returned view is this footer and the params set next apply to it.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.load_more_footer_view, this);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentView = view.findViewById(R.id.footer_layout_text);
        loadingView = view.findViewById(R.id.footer_layout_progress);
        messageText = view.findViewById(R.id.footer_text_message);
        actionText = view.findViewById(R.id.footer_text_click_action);
    }

    @Override
    public void showHint() {
        messageText.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        actionText.setText(R.string.footer_load_more_hint);
        actionText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        messageText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.GONE);
        // Only showLoading forces the content open; every other state keeps whatever height the
        // content already had.
        setContentExpanded(true);
    }

    @Override
    public void showNoMore(boolean isEmpty) {
        if (isEmpty){
            messageText.setText(R.string.no_data_repeatedly);
        }else{
            messageText.setText("没有更多数据");
        }
        messageText.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        actionText.setVisibility(View.GONE);
    }

    @Override
    public void setContentExpanded(boolean expanded) {
        // Returns early when nothing would change. Because showing starts as true, a first call
        // with true does nothing.
        if (expanded == showing) {
            return;
        }
        showing = expanded;
        LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
        // A height of 0 hides the content while the footer stays in place. The cast requires
        // contentView to sit directly inside a LinearLayout.
        layoutParams.height = expanded ? LayoutParams.WRAP_CONTENT : 0;
        contentView.setLayoutParams(layoutParams);
    }

    @Override
    public void attachToRefreshView(final XRefreshView refreshView) {
        // Treats the refresh view's second child as its content. If that child is not a
        // RecyclerView, the expanded state is left as it was.
        View contentView = refreshView.getChildAt(1);
        if (null != contentView && contentView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) contentView;
            setContentExpanded(RecyclerViewUtil.isFullScreen(recyclerView));
            // Computes isFullScreen a second time and passes the result to refreshView.K.
            refreshView.K(RecyclerViewUtil.isFullScreen(recyclerView));
        }

        actionText.setText(R.string.footer_load_more_hint);
        actionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the action text calls refreshView.notifyLoadMore.
                refreshView.notifyLoadMore();
            }
        });
    }

    @Override
    public void showRetry() {
        messageText.setText(R.string.footer_load_more_error);
        messageText.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        actionText.setVisibility(View.GONE);
    }

    @Override
    public void showEndHint() {
        messageText.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        actionText.setText(R.string.footer_load_more_end_hint);
        actionText.setVisibility(View.VISIBLE);
    }

    @Override
    public int getFooterHeight() {
        // Returns 0 until the footer has been measured.
        return getMeasuredHeight();
    }

    @Override
    public boolean isShowing() {
        return showing;
    }
}
