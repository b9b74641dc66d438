/*
 * Fills rank_item rows from a list of Ranks. bindViewHolder turns the stored spend seconds into a
 * minutes:seconds text. It also shows the rank number, nickname, location, the like count with a
 * liked or not-liked drawable, and the avatar image. Two taps go to the OnRankClickListener. The
 * like-count text calls onLikeClick with the rank id, that text view and the position, and the
 * like icon calls onAvatarClick with the rank id and the spend time. The listener must be set
 * through setOnRankClickListener before either view is tapped.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Ranks;
import com.android.dk.yingerjian.views.BorderImageView;

import java.util.List;

import recycler.BaseRecyclerAdapter;
import app.util.AppUtils;
import app.util.DensityUtil;
import util.ImageLoader;

public class RankAdapter extends BaseRecyclerAdapter<RankAdapter.RankViewHolder> {
    private List<Ranks> ranks;
    private Activity activity;
    private int itemWidth;
    private int itemHeight;
    private int mode;
    Typeface typeface;
    private OnRankClickListener listener;

    public RankAdapter(Activity activity, List<Ranks> ranks, int mode) {
        this.activity = activity;
        this.ranks = ranks;
        this.mode = mode;
        itemWidth = DensityUtil.dip2px(activity, 150);
        itemHeight = DensityUtil.dip2px(activity, 100);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getAdapterItemCount() {
        return ranks.size();
    }

    @Override
    public RankViewHolder createViewHolder(View view) {
        return new RankViewHolder(view, false);
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public void bindViewHolder(RankViewHolder holder, final int position, boolean isPartial) {
        final Ranks bean = ranks.get(position);
        // The font is applied before the null check, so these views get it even for a null entry.
        holder.timeText.setTypeface(typeface);
        holder.rankText.setTypeface(typeface);
        // A null entry skips the rest, so the recycled row keeps its previous text, handlers and
        // image.
        if (bean != null) {
            // getSpendTime must be a whole number of seconds, or parseLong throws
            // NumberFormatException. For example, 125 gives min 2 and seconds 5, and
            // AppUtils.formatMinute and formatSecond format the two halves on either side of the
            // colon.
            long allSeconds = Long.parseLong(bean.getSpendTime());
            long min = allSeconds / 60;
            long seconds = allSeconds % 60;
            SpannableString spendTime = new SpannableString(AppUtils.formatMinute(min)
                    + ":" + AppUtils.formatSecond(seconds));
            // Applies a size of 20 to the whole string. The true flag makes that value
            // density-independent rather than raw pixels.
            spendTime.setSpan( new AbsoluteSizeSpan(20, true), 0, spendTime.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE );
            holder.timeText.setText(spendTime);

            holder.rankText.setText(bean.getNumber() + "");

            // 按钮点击事件
            holder.likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the row's like text view together with the id and position. The rank
                    // is read again from the list at tap time, using the position captured here,
                    // so that index must still be valid.
                    listener.onLikeClick(ranks.get(position).get_id(),holder.likeView,position);
                }
            });

            // 按钮点击事件
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on likeIcon calls onAvatarClick with the rank's id and its raw
                    // spend-time string, not the formatted one.
                    listener.onAvatarClick(ranks.get(position).get_id(),ranks.get(position).getSpendTime());
                }
            });
            // Only the literal text "null" selects the fallback string; an actual Java null
            // nickname goes straight to setText.
            holder.nameText.setText(("null".equals(bean.getNickName()))?activity.getResources().getString(R.string.no_data_warm):bean.getNickName());
            // Falls back to the nowhere text if either the province or the city is the text
            // "null". Otherwise the two are joined with a space, so "A" and "B" give "A B". A Java
            // null province throws.
            holder.locationText.setText((bean.getProvince().equals("null")||bean.getCity().equals("null"))? activity.getResources().getString(R.string.nowhere_warm):
                    bean.getProvince()+" "+bean.getCity());
            holder.likeView.setText(" "+bean.getLike());
            Drawable likeDrawable = bean.isLike()?activity.getResources().getDrawable(R.drawable.like_yes):activity.getResources().getDrawable(R.drawable.like_no);
            // setCompoundDrawables draws nothing until the drawable has bounds, so the bounds are
            // set to its minimum size. The four arguments place the drawable below the text.
            likeDrawable.setBounds(0, 0, likeDrawable.getMinimumWidth(), likeDrawable.getMinimumHeight());
            holder.likeView.setCompoundDrawables(null, null, null, likeDrawable);

            // Appends the rank's image path to a fixed base address before loading it into the
            // avatar view.
            ImageLoader.loadImage(activity,net.ApiUrls.IMAGE_URL+bean.getImageUrl(),holder.avatarImage);
        }
    }

    @Override
    public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_item, parent, false);
        return new RankViewHolder(view, true);
    }

    public class RankViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView nameText;
        public TextView likeView;
        public TextView locationText;
        public TextView rankText;
        public BorderImageView avatarImage;
        public RelativeLayout itemLayout;
        ImageView likeIcon;

        public RankViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                likeView = itemView.findViewById(R.id.gl_like_num);
                timeText = itemView.findViewById(R.id.gl_shape_time);
                itemLayout = itemView.findViewById(R.id.rank_item_container);
                nameText = itemView.findViewById(R.id.gl_nick);
                avatarImage = itemView.findViewById(R.id.gl_avatar);
                rankText = itemView.findViewById(R.id.gl_rank);
                locationText = itemView.findViewById(R.id.gl_location);
                likeIcon = itemView.findViewById(R.id.gl_like_icon);
            }
        }
    }

    public interface OnRankClickListener {
        void onLikeClick(String rankId, TextView ts, int pos);
        void onAvatarClick(String rankId, String spendTime);
    }

    public void setOnRankClickListener(OnRankClickListener listener) {
        this.listener = listener;
    }
}
