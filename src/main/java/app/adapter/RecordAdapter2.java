/*
 * Shows a list of workout records, each a HashMap keyed by field name, in a RecyclerView row. The
 * row holds a start date and time, duration, calories, mileage, speed and cadence. bindViewHolder
 * picks the type label and units from the deviceType value. Every map must contain startTime,
 * sumDuration, sumCalorie, sumMileage, deviceType, avgCadence, avgSpeed and sumCircle, because
 * each value is read with toString and a missing key returns null from the map.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DensityUtil;
import app.util.TimeUtils;

import com.android.dk.yingerjian.R;

import java.util.ArrayList;
import java.util.HashMap;

import base.BaseRecyclerAdapter;

public class RecordAdapter2 extends BaseRecyclerAdapter<RecordAdapter2.RecordViewHolder> {
    private Activity activity;
    /**
     * The caller owns this list and it is held by reference, so its size and contents are read
     * fresh on every count and bind.
     */
    ArrayList<HashMap<String, Object>> records;

    Typeface typeface;
    private int imageWidth, imageHeight;


    public RecordAdapter2(Activity activity, ArrayList<HashMap<String, Object>> records) {
        this.activity = activity;
        this.records = records;

        imageWidth = DensityUtil.dp2px(activity, 150);
        imageHeight = DensityUtil.dp2px(activity, 100);

        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public int getAdapterItemCount() {
        return records.size();
    }

    @Override
    public RecordViewHolder createViewHolder(View view) {
        // A holder made with false has no child views looked up, so all its fields stay null.
        return new RecordViewHolder(view, false);
    }

    @Override
    public void bindViewHolder(final RecordViewHolder holder, final int position, boolean isItem) {
        HashMap<String, Object> mapr = records.get(position);

        holder.speedView.setTypeface(typeface);
        holder.cadenceView.setTypeface(typeface);
        holder.timeView.setTypeface(typeface);
        holder.timeView.setTypeface(typeface);
        holder.durationView.setTypeface(typeface);
        holder.mileageView.setTypeface(typeface);
        holder.calorieView.setTypeface(typeface);

        // The same startTime string goes to TimeUtils.formatDate for timeView and to
        // TimeUtils.formatTime for dateView.
        holder.timeView.setText(TimeUtils.formatDate(mapr.get("startTime").toString()));
        // sumDuration must be text holding a whole number, or Integer.parseInt throws
        // NumberFormatException. The number is passed to TimeUtils.formatDuration.
        holder.durationView.setText(TimeUtils.formatDuration(Integer.parseInt(mapr.get("sumDuration").toString())));
        holder.calorieView.setText(mapr.get("sumCalorie").toString());
        holder.mileageView.setText(mapr.get("sumMileage").toString());

        holder.dateView.setText(TimeUtils.formatTime(mapr.get("startTime").toString()));


        String deviceType = mapr.get("deviceType").toString();
        String avgCadence = mapr.get("avgCadence").toString();
        String avgSpeed = mapr.get("avgSpeed").toString();
        mapr.get("sumCircle").toString();
        // An empty cadence is shown as "0", so the cadence field never appears blank.
        if (avgCadence.equals("")) {
            avgCadence = "0";
        }
        // Device type "4" gets the treadmill label with the strip unit, and "7" gets the bike
        // label with the km/h unit. Both set the pace label.
        if (deviceType.equals("4")) {
            holder.typeView.setText(activity.getResources().getString(R.string.treadmill));
            holder.paceLabelView.setText(activity.getResources().getString(R.string.pace));
            holder.speedView.setText(avgSpeed);
            holder.cadenceUnitView.setText(activity.getResources().getString(R.string.strip));

        } else if (deviceType.equals("7")) {
            holder.typeView.setText(activity.getResources().getString(R.string.riding_bike));
            holder.paceLabelView.setText(activity.getResources().getString(R.string.pace));
            holder.speedView.setText(avgSpeed);
            holder.cadenceUnitView.setText(activity.getResources().getString(R.string.km_h));

        } else {
            holder.typeView.setText(activity.getResources().getString(R.string.running));
            holder.paceLabelView.setText(holder.paceLabelDefault);
            holder.speedView.setText(avgSpeed);
            holder.cadenceUnitView.setText(holder.cadenceUnitDefault);

        }
        holder.cadenceView.setText(avgCadence);


    }


    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_record_item, parent, false);

        return new RecordViewHolder(view, true);
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutA, layoutB;

        public TextView speedView, durationView, typeView, cadenceView, cadenceUnitView, calorieView, mileageView, circleView, paceLabelView;

        CharSequence paceLabelDefault, cadenceUnitDefault;

        public TextView timeView;

        public TextView dateView;

        public ImageView iconView;


        public RecordViewHolder(View itemView, boolean isItem) {
            super(itemView);

            if (isItem) {


                timeView = itemView.findViewById(R.id.time);
                durationView = itemView.findViewById(R.id.duration);
                calorieView = itemView.findViewById(R.id.calorie);

                mileageView = itemView.findViewById(R.id.mileage);
                circleView = itemView.findViewById(R.id.circle);
                paceLabelView = itemView.findViewById(R.id.paceLabel);

                speedView = itemView.findViewById(R.id.speed);
                cadenceView = itemView.findViewById(R.id.cadence);
                cadenceUnitView = itemView.findViewById(R.id.cadenceUnit);
                paceLabelDefault = paceLabelView.getText();
                cadenceUnitDefault = cadenceUnitView.getText();


                layoutA = itemView.findViewById(R.id.layoutA);
                layoutB = itemView.findViewById(R.id.layoutB);


                typeView = itemView.findViewById(R.id.type);

                dateView = itemView.findViewById(R.id.date);

                iconView = itemView.findViewById(R.id.iconView);

            }

        }


    }
}
