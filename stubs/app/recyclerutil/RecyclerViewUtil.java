// A stand-in for the XRefreshView library's Utils (isRecyclerViewFullscreen), which no registry serves.
package recyclerutil;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewUtil {

    // The rows fill the list when it can scroll either way.
    public static boolean isFullScreen(RecyclerView recyclerView) {
        return recyclerView.canScrollVertically(-1) || recyclerView.canScrollVertically(1);
    }
}
