/*
 * Binds a list of MallBean products into RecyclerView rows through the BaseRecyclerAdapter hooks.
 * onCreateViewHolder inflates mall_list_item and looks up its views. bindViewHolder then fills in
 * the title, the struck-through original price, the price, the shop line and the product image.
 * addTags turns the bean's space-separated keyword string into a row of small label views. A tap
 * on a row's container is passed to the OnMallItemClickListener, which must be set through
 * setOnItemClickListener before any row is tapped.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.MallBean;
import com.android.dk.yingerjian.views.BorderImageView;

import java.util.List;

import recycler.BaseRecyclerAdapter;
import app.util.DensityUtil;
import util.ImageLoader;

public class MallAdapter extends BaseRecyclerAdapter<MallAdapter.MallViewHolder> {
    private List<MallBean> beans;
    /**
     * Every tag after the first, in every row, gets this one LayoutParams instance, so all of them
     * share the same 25 px left margin.
     */
    final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private Activity activity;
    private int itemWidth;
    private int itemHeight;
    private OnMallItemClickListener listener;

    Typeface typeface;

    public MallAdapter(Activity activity, List<MallBean> beans) {
        this.activity = activity;
        this.beans = beans;
        itemWidth = DensityUtil.dip2px(activity, 150);
        itemHeight = DensityUtil.dip2px(activity, 100);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getAdapterItemCount() {
        return beans.size();
    }

    @Override
    public MallViewHolder createViewHolder(View view) {
        // Holders made here pass false, so their view fields stay null. Only holders from
        // onCreateViewHolder can be given to bindViewHolder.
        return new MallViewHolder(view, false);
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public void bindViewHolder(MallViewHolder holder, final int position, boolean isPartial) {
        final MallBean bean = beans.get(position);
        // A null entry skips every setter, so a recycled row keeps showing the content it last
        // held.
        if (bean != null) {
            // 按钮点击事件
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bean is looked up again at tap time, using the position captured when
                    // the row was bound. The list must still hold that index when the row is
                    // tapped.
                    listener.onItemClick(beans.get(position).getTitle(), beans.get(position).getDetailUrl(), position);
                }
            });

            holder.titleText.setText(bean.getTitle());
            holder.originalPriceText.setText("¥" + bean.getOriginalPrice());
            // setFlags replaces the paint's whole flag set, leaving only strike-through and
            // anti-aliasing on.
            holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.priceText.setText("¥" + bean.getPrice());
            // Joins shop name and city with a fixed separator; shop "A" and city "B" give "A >
            // B".
            holder.shopText.setText(bean.getShopName() + " >   " + bean.getShopCity());

            ImageLoader.loadImage(activity,bean.getProductImageUrl(),holder.productImage);

            addTags(holder, bean.getKeyword());
        }
    }

    @Override
    public MallViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mall_list_item, parent, false);
        return new MallViewHolder(view, true);
    }

    public class MallViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView originalPriceText;
        public TextView priceText;
        ViewGroup tagsLayout;
        public TextView shopText;
        public RelativeLayout container;
        public BorderImageView productImage;

        public MallViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                titleText = itemView.findViewById(R.id.gl_title);
                originalPriceText = itemView.findViewById(R.id.gl_original_price);
                shopText = itemView.findViewById(R.id.gl_shop);
                container = itemView.findViewById(R.id.gl_item_container);
                priceText = itemView.findViewById(R.id.gl_price);
                productImage = itemView.findViewById(R.id.gl_image);
                tagsLayout = itemView.findViewById(R.id.gl_tags);
            }
        }
    }

    public interface OnMallItemClickListener {
        void onItemClick(String title, String detailUrl, int position);
    }

    public void setOnItemClickListener(OnMallItemClickListener listener) {
        this.listener = listener;
    }

    // 截取单词添加标签
    public void addTags(MallViewHolder holder, String keywords) {
        // Rows are recycled, so the tags from the previously bound bean are removed first; without
        // this step they would pile up.
        holder.tagsLayout.removeAllViews();

        // Splits on single spaces: "a b" gives two tags, while "a  b" gives three, the middle one
        // empty. A null keywords string throws.
        String strs[] = keywords.split(" ");
        for (int i = 0; i < strs.length; i++) {
            TextView tagText = new TextView(activity);
            tagText.setTextSize(11);
            tagText.setPadding(10, 3, 10, 3);
            tagText.setTextColor(activity.getResources().getColor(R.color.java_color_9));
            tagText.setBackgroundColor(activity.getResources().getColor(R.color.java_color_f1));
            // The first tag keeps the default params that addView gives it, so it has no left
            // margin.
            if (i != 0) {
                itemParams.setMargins(25, 0, 0, 0);
                tagText.setLayoutParams(itemParams);
            }
            tagText.setText(strs[i]);
            holder.tagsLayout.addView(tagText);
        }
    }
}
