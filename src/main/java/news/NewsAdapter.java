/*
 * Binds a list of NewsBean items to news_item rows. Each row gets a title, a subtitle and a
 * picture loaded through ImageLoader. Taps are reported to an optional listener with the article's
 * title, url and position. The holders are plain RecyclerView holders that cache no views, so
 * every bind looks up its three views again.
 */
package news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.NewsBean;

import java.util.List;

import app.util.ImageLoader;
import recycler.BaseRecyclerAdapter;

/** Rows of the news list: picture, title and subtitle; a tap hands the article's title and url on. */
public class NewsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<NewsBean> news;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String title, String url, int position);
    }

    public NewsAdapter(Context context, List<NewsBean> news) {
        this.context = context;
        // The list is kept by reference, so later changes to it show in the item count and in
        // later binds.
        this.news = news;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return createViewHolder(LayoutInflater.from(context).inflate(R.layout.news_item, parent, false));
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, final int position, boolean isItem) {
        // The bean and position are captured at bind time. A click reports those values even if
        // the list changes before the row is rebound.
        final NewsBean bean = news.get(position);
        ((TextView) holder.itemView.findViewById(R.id.news_title)).setText(bean.getTitle());
        ((TextView) holder.itemView.findViewById(R.id.news_subtitle)).setText(bean.getSubtitle());
        ImageLoader.load(context, bean.getNewsImageUrl(), (ImageView) holder.itemView.findViewById(R.id.news_image));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (listener != null) {
                    listener.onItemClick(bean.getTitle(), bean.getNewsUrl(), position);
                }
            }
        });
    }

    @Override
    public int getAdapterItemCount() {
        // The count comes straight from the list; no header or footer items are added here.
        return news.size();
    }
}
