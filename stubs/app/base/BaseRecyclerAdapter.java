// A stand-in for the XRefreshView library's BaseRecyclerAdapter (a RecyclerView adapter with one header and one load-more footer), which no registry serves.
package base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final int TYPE_HEADER = -3;
    private static final int TYPE_FOOTER = -2;   // -1 is RecyclerView.INVALID_TYPE

    private View customHeaderView;
    private View customLoadMoreView;

    // Wraps the header or the footer view (library: getViewHolder).
    public abstract VH createViewHolder(View view);

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    // position counts the data rows only (library: onBindViewHolder(VH, int, boolean)).
    public abstract void bindViewHolder(VH holder, int position, boolean isItem);

    public abstract int getAdapterItemCount();

    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return createViewHolder(detach(customHeaderView));
        }
        if (viewType == TYPE_FOOTER) {
            return createViewHolder(detach(customLoadMoreView));
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (holder.getItemViewType() != TYPE_HEADER && holder.getItemViewType() != TYPE_FOOTER) {
            bindViewHolder(holder, position - getStart(), true);
        }
    }

    @Override
    public final int getItemCount() {
        return getStart() + getAdapterItemCount() + (customLoadMoreView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER;
        }
        if (isFooter(position)) {
            return TYPE_FOOTER;
        }
        return getAdapterItemViewType(position - getStart());
    }

    private int getStart() {
        return customHeaderView != null ? 1 : 0;
    }

    private boolean isHeader(int position) {
        return customHeaderView != null && position == 0;
    }

    private boolean isFooter(int position) {
        return customLoadMoreView != null && position == getItemCount() - 1;
    }

    // A header or footer view lives in one holder at a time.
    private static View detach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    // Inflates the layout as the list's first row and returns it.
    public View setHeaderView(int layoutId, RecyclerView recyclerView) {
        customHeaderView = LayoutInflater.from(recyclerView.getContext()).inflate(layoutId, recyclerView, false);
        notifyDataSetChanged();
        return customHeaderView;
    }

    public View addHeaderView(int layoutId, RecyclerView recyclerView) {
        return setHeaderView(layoutId, recyclerView);
    }

    public View inflateHeaderView(int layoutId, RecyclerView recyclerView) {
        return setHeaderView(layoutId, recyclerView);
    }

    public View o(int layoutId, RecyclerView recyclerView) {
        return setHeaderView(layoutId, recyclerView);
    }

    // The footer (a callback.LoadMoreFooter view) is the list's last row; XRefreshView drives its states.
    public void setCustomLoadMoreView(View footerView) {
        customLoadMoreView = footerView;
        notifyDataSetChanged();
    }

    public void setLoadMoreView(View footerView) {
        setCustomLoadMoreView(footerView);
    }

    public void setLoadMoreFooter(View footerView) {
        setCustomLoadMoreView(footerView);
    }

    public void setFooter(View footerView) {
        setCustomLoadMoreView(footerView);
    }

    public void n(View footerView) {
        setCustomLoadMoreView(footerView);
    }

    // Read by XRefreshView to reach the footer.
    public View getCustomLoadMoreView() {
        return customLoadMoreView;
    }
}
