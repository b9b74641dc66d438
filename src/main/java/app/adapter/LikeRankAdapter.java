/*
 * Shows a ranking list where each row has a rank number, mileage, nickname, location, like count
 * and avatar. The mode passed to the constructor decides whether tapping a row calls the
 * registered OnLikeClickListener and how the like view is drawn. The base adapter gets holders
 * from onCreateViewHolder or createViewHolder and calls bindViewHolder for each position. Call
 * setListener before rows can be tapped in mode 1, because the click handler calls the listener
 * without checking it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.util.DensityUtil;
import app.util.ImageLoader;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Ranks;
import com.android.dk.yingerjian.views.BorderImageView;

import java.util.List;

import base.BaseRecyclerAdapter;

public class LikeRankAdapter extends BaseRecyclerAdapter<LikeRankAdapter.LikeRankViewHolder> {
    private Activity activity;
    private List<Ranks> ranks;
    Typeface typeface;
    private int mode;
    /**
     * Holds the callback set by setListener; it is used only when mode is 1.
     */
    private OnLikeClickListener listener;
    private int imageWidth,imageHeight;

    public LikeRankAdapter(Activity activity, List<Ranks> ranks,int mode) {
        this.activity = activity;
        this.ranks = ranks;
        this.mode=mode;

        imageWidth= DensityUtil.dp2px(activity,150);
        imageHeight=DensityUtil.dp2px(activity,100);

        typeface= Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }
    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public int getAdapterItemCount() {
        return ranks.size();
    }

    @Override
    public LikeRankViewHolder createViewHolder(View view) {
        // A holder made with false skips the findViewById calls, so all its view fields are null.
        return new LikeRankViewHolder(view, false);
    }

    @Override
    public void bindViewHolder(final LikeRankViewHolder holder, final int position, boolean isItem) {
        Ranks rank=ranks.get(position);

        holder.mileageView.setTypeface(typeface);
        holder.rankView.setTypeface(typeface);

        if (rank!=null){
            // The mileage is formatted and given a "km" suffix. The span offsets rely on that
            // suffix being exactly the last two characters.
            SpannableString span=new SpannableString(AppUtils.mileageFormat.format(rank.getSumMileage())+"km");
            // If the formatter yields "12.5", the text is "12.5km" with length 6, so characters 0
            // to 4 get 18dip and characters 4 to 6 get 15dip.
            span.setSpan(new AbsoluteSizeSpan(18,true),0,span.length()-2,Spanned.SPAN_INCLUSIVE_INCLUSIVE);//第二个参数boolean dip，如果为true，表示前面的字体大小单位为dip，否则为像素。
            span.setSpan(new AbsoluteSizeSpan(15,true),span.length()-2,span.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mileageView.setText(span);

            // Ranks 1 to 3 get the yellow colour and all others get white. The colour is set on
            // every bind because holders are reused.
            if (rank.getNumber()==1||rank.getNumber()==2||rank.getNumber()==3)
                holder.rankView.setTextColor(activity.getResources().getColor(R.color.yellow));
            else
                holder.rankView.setTextColor(activity.getResources().getColor(R.color.white));
            holder.rankView.setText(rank.getNumber()+"");
            // A new listener is attached at every bind. The click handler looks up the id with the
            // position captured now and passes this holder's like view, so the callback can update
            // that view directly.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mode==1)
                        listener.onLikeClick(ranks.get(position).get_id(),holder.likeView,position);

                }
            });


            if("null".equals(rank.getNickName()))
                holder.nickNameView.setText(activity.getResources().getString(R.string.nickname_null));
            else
                holder.nickNameView.setText(rank.getNickName());

            // The location falls back to the placeholder when either the province or the city is
            // the literal text "null". Otherwise they are joined with a space.
            if (rank.getProvince().equals("null")||rank.getCity().equals("null"))
                holder.locationView.setText(activity.getResources().getString(R.string.address_null));
            else
                holder.locationView.setText(rank.getProvince()+ " "+rank.getCity());

            // In mode 1 the like count gets a leading space, and the icon shows whether the
            // current user has liked the entry.
            if(mode==1) {
                holder.likeView.setText(" " + Long.valueOf(rank.getLike()));
                Drawable drawable = rank.isLike()?activity.getResources().getDrawable(R.drawable.like_white_red):activity.getResources().getDrawable(R.drawable.like_white_no);
                // Bounds must be set before setCompoundDrawables, which draws nothing for a
                // drawable whose bounds are empty; here the drawable's minimum size is used.
                drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                //设置到控件中
                holder.likeView.setCompoundDrawables(drawable,null, null, null);

            }else {
                holder.likeView.setText(rank.getLike());
                Drawable drawable = activity.getResources().getDrawable(R.drawable.like_rank_unlike);
                drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                //设置到控件中
                holder.likeView.setCompoundDrawables(drawable,null, null, null);

            }

            // The stored image path is relative, so a fixed base address is put in front of it
            // before loading.
            ImageLoader.load(activity,net.ApiUrls.IMAGE_URL+rank.getImageUrl(),holder.avatarView);

        }


    }

    @Override
    public LikeRankViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {

        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_item,parent,false);

        return  new LikeRankViewHolder(view,true);
    }

    public class LikeRankViewHolder extends RecyclerView.ViewHolder {

        public TextView nickNameView;
        public TextView locationView;
        public TextView likeView;
        public TextView mileageView;
        public TextView rankView;
        public BorderImageView avatarView;
        public RelativeLayout itemLayout;


        public LikeRankViewHolder(View itemView, boolean isItem) {
            super(itemView);

            if(isItem){
                locationView=itemView.findViewById(R.id.location);
                likeView=itemView.findViewById(R.id.like);

                rankView=itemView.findViewById(R.id.number);
                mileageView=itemView.findViewById(R.id.rankMileage);
                itemLayout=itemView.findViewById(R.id.rankItem);

                nickNameView=itemView.findViewById(R.id.nickName);
                avatarView=itemView.findViewById(R.id.avatar);


            }

        }



    }

    /**
     * Receives the rank id, the row's like TextView and the list position when a row is tapped in
     * mode 1.
     */
    public interface OnLikeClickListener{
        void onLikeClick(String rankId, TextView textView, int position);
    }

    public void setListener(OnLikeClickListener listener){
        this.listener=listener;
    }





}
