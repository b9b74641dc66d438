/*
 * Shows records stored as string-keyed maps. bindViewHolder reads createTime, spendTime, nickName,
 * imageUrl and result from each map and fills in a record_item row built by onCreateViewHolder.
 * The time and spend texts use the DIN font that the constructor loads once from assets. A spend
 * time of "00:00" is replaced by a warning string at a smaller size. A result of "lose" picks the
 * record icon, and any other value picks the success icon.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.BorderImageView;

import java.util.ArrayList;
import java.util.HashMap;

import recycler.BaseRecyclerAdapter;
import app.util.DensityUtil;
import util.ImageLoader;

public class RecordAdapter extends BaseRecyclerAdapter<RecordAdapter.RecordViewHolder> {
    ArrayList<HashMap<String,Object>> records;
    private Activity activity;
    private int itemWidth;
    private int itemHeight;
    Typeface typeface;

    public RecordAdapter(Activity activity, ArrayList<HashMap<String,Object>> records) {
        this.activity = activity;
        this.records = records;
        itemWidth = DensityUtil.dip2px(activity, 150);
        itemHeight = DensityUtil.dip2px(activity, 100);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getAdapterItemCount() {
        return records.size();
    }

    @Override
    public RecordViewHolder createViewHolder(View view) {
        // Holders made here pass false and keep null view fields, so only holders from
        // onCreateViewHolder can be bound.
        return new RecordViewHolder(view, false);
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public void bindViewHolder(RecordViewHolder holder, final int position, boolean isPartial) {
        // toString is called on createTime, spendTime, nickName and result, so each of these keys
        // must be present with a non-null value or binding throws a NullPointerException.
        HashMap<String,Object> map = records.get(position);
        // The typeface is set again on every bind, so even a recycled row always uses the DIN
        // font.
        holder.timeText.setTypeface(typeface);
        holder.spendText.setTypeface(typeface);

        holder.timeText.setText(map.get("createTime").toString());
        // Only the exact text "00:00" selects the warning. Any other value, including "0:00", is
        // shown as it is.
        if(map.get("spendTime").toString().equals("00:00")){
            holder.spendText.setText(activity.getResources().getString(R.string.break_record_warm));
            // Both branches set a size, so a recycled row never keeps the size from the other
            // branch. The warning uses the smaller size of 12sp, against 18sp for a normal time.
            holder.spendText.setTextSize(12);
        }else{
            holder.spendText.setText(map.get("spendTime").toString());
            holder.spendText.setTextSize(18);
        }

        holder.nickText.setText(map.get("nickName").toString());

        // Appends the stored imageUrl to a fixed base address. A null value is written into the
        // path as the text "null".
        ImageLoader.loadImage(activity,net.ApiUrls.IMAGE_URL + map.get("imageUrl"),holder.avatarImage);

        // The comparison is exact and case-sensitive, so "Lose" or any other value shows the
        // success icon.
        boolean isFailed = map.get("result").toString().equals("lose");
        holder.resultIcon.setImageResource(isFailed?R.drawable.record_icon:R.drawable.success_icon);
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item, parent, false);
        return new RecordViewHolder(view, true);
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView spendText;
        public TextView extraText;
        private ImageView resultIcon;
        public TextView nickText;
        BorderImageView avatarImage;

        public RecordViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                timeText = itemView.findViewById(cn.smssdk.R.id.time);
                spendText = itemView.findViewById(R.id.spend_time);
                nickText = itemView.findViewById(R.id.nick_name);
                extraText = itemView.findViewById(R.id.extra_time);
                resultIcon = itemView.findViewById(R.id.result_icon);
                avatarImage = itemView.findViewById(R.id.avatar);
            }
        }
    }
}
