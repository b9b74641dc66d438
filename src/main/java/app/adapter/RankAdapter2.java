/*
 * Shows a ranking list in a RecyclerView, one row per Ranks entry, with a position number, spend
 * time, nickname and avatar. The base adapter asks for the count and view type, and gets holders
 * from onCreateViewHolder for inflated rows or from createViewHolder for views it already has. It
 * then calls bindViewHolder with a list position, and the row is filled from the shared ranks
 * list.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageLoader;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Ranks;
import com.android.dk.yingerjian.views.BorderImageView;

import java.util.List;

import base.BaseRecyclerAdapter;

public class RankAdapter2 extends BaseRecyclerAdapter<RankAdapter2.RankViewHolder> {


    private Activity activity;
    private List<Ranks> ranks;
    Typeface typeface;


    /**
     * The font is loaded from the assets once here and reused for every bind, instead of being
     * read again for each row.
     */
    public RankAdapter2(Activity activity, List<Ranks> ranks) {
        this.activity = activity;
        this.ranks = ranks;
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
    public RankViewHolder createViewHolder(View view) {
        // Passing false skips every findViewById, so all the view fields of this holder stay null.
        return new RankViewHolder(view, false);
    }

    @Override
    public void bindViewHolder(RankViewHolder holder, final int position, boolean isItem) {
        // Reads straight from the list held by reference, so changes the caller makes to that list
        // show up at the next bind.
        final Ranks ranki=ranks.get(position);

        holder.spendTimeView.setTypeface(typeface);
        holder.numberView.setTypeface(typeface);

        // A null entry still gets the typeface but no text or avatar update, so a recycled row
        // keeps what its last binding set.
        if (ranki!=null){
            // Appending an empty string turns the number into text, so setText shows it as text
            // and does not look it up as a string resource id.
            holder.numberView.setText(ranki.getNumber()+"");
            holder.spendTimeView.setText(ranki.getSpendTime());

            // A nickname that is the literal text "null" is shown as the localized placeholder
            // string instead.
            if("null".equals(ranki.getNickName()))
                holder.nickNameView.setText(activity.getResources().getString(R.string.nickname_null));
            else
                holder.nickNameView.setText(ranki.getNickName());
            ImageLoader.load(activity,ranki.getImageUrl(),holder.avatarView);

        }


    }

    @Override
    public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {

        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_item2,parent,false);

        // True makes the holder look up the four child views in the row layout.
        return  new RankViewHolder(view,true);
    }

    public class RankViewHolder extends RecyclerView.ViewHolder {

        public TextView nickNameView;
        public TextView spendTimeView;

        public TextView numberView;
        public BorderImageView avatarView;


        public RankViewHolder(View itemView,boolean isItem) {
            super(itemView);

            if(isItem){


                nickNameView=itemView.findViewById(R.id.nickName);
                avatarView=itemView.findViewById(R.id.avatar);

                numberView=itemView.findViewById(R.id.number);
                spendTimeView=itemView.findViewById(R.id.spendTime);

            }

        }



    }





}
