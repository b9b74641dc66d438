/*
 * Renders MallBean products as purchase rows. onCreateViewHolder inflates mall_buy_item, and
 * bindViewHolder sets a buy label, the title, the struck-through original price, the price and the
 * product image. A tap on the buy label goes to the OnBuyClickListener with the item's title,
 * detail URL and position. The adapter needs only a Context and loads images through
 * ImageLoader.loadImageWithContext. The listener must be set through setOnBuyClickListener before
 * a buy label is tapped.
 */
package app.adapter;

import android.content.Context;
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
import util.ImageLoader;

public class MallBuyAdapter extends BaseRecyclerAdapter<MallBuyAdapter.BuyViewHolder> {
    private List<MallBean> beans;
    final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private OnBuyClickListener buyListener;

    Typeface typeface;
    private Context context;

    public MallBuyAdapter(Context context, List<MallBean> beans) {
        this.context = context;
        this.beans = beans;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getAdapterItemCount() {
        return beans.size();
    }

    @Override
    public BuyViewHolder createViewHolder(View view) {
        // Holders made here pass false and keep null view fields, so only holders from
        // onCreateViewHolder can be bound.
        return new BuyViewHolder(view, false);
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public void bindViewHolder(BuyViewHolder holder, final int position, boolean isPartial) {
        final MallBean bean = beans.get(position);
        // A null bean leaves the recycled row's old text, image and click handler in place.
        if (bean != null) {
            // The label is the value of getShopCity followed by a fixed suffix; for example, a
            // city value of "3" gives "3号商品去购买".
            holder.buyText.setText(beans.get(position).getShopCity() + "号商品去购买");

            // 按钮点击事件
            holder.buyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the bean from the list at tap time using the position captured at
                    // bind, so that index must still exist when the label is tapped.
                    buyListener.onBuyClick(beans.get(position).getTitle(), beans.get(position).getDetailUrl(), position);
                }
            });

            holder.titleText.setText(bean.getTitle());
            holder.originalPriceText.setText("¥" + bean.getOriginalPrice());
            // Sets strike-through and anti-aliasing as the paint's entire flag set. This is redone
            // on every bind.
            holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.priceText.setText("¥" + bean.getPrice());

            ImageLoader.loadImageWithContext(context, bean.getProductImageUrl(), holder.productImage);

        }
    }

    @Override
    public BuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mall_buy_item, parent, false);
        return new BuyViewHolder(view, true);
    }

    public class BuyViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView originalPriceText;
        public TextView priceText;
        public TextView buyText;
        public RelativeLayout container;
        public BorderImageView productImage;

        public BuyViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                titleText = itemView.findViewById(R.id.gl_title);
                originalPriceText = itemView.findViewById(R.id.gl_original_price);
                container = itemView.findViewById(R.id.gl_item_container);
                priceText = itemView.findViewById(R.id.gl_price);
                buyText = itemView.findViewById(R.id.gl_buy);
                productImage = itemView.findViewById(R.id.gl_image);
            }
        }
    }

    public interface OnBuyClickListener {
        void onBuyClick(String title, String detailUrl, int position);
    }

    public void setOnBuyClickListener(OnBuyClickListener listener) {
        this.buyListener = listener;
    }
}
