// A stand-in for the XRefreshView library's BaseRecyclerAdapter, which no registry serves; the same class as base.BaseRecyclerAdapter.
package recycler;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends base.BaseRecyclerAdapter<VH> {
}
