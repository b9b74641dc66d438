/*
 * Binds a list of Coupon rows into a RecyclerView through BaseRecyclerAdapter's hooks:
 * onCreateViewHolder inflates coupon_item and wraps it in a bare holder, and bindViewHolder fills
 * the name, denomination and redeem code for the row's position. The list is kept by reference, so
 * the row count follows whatever the caller's list holds. A tap on the use button copies the code
 * and opens the coupon's URL only while the network is up, and reports the outcome to the optional
 * action listener in either case.
 */
package coupon;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Coupon;

import java.util.List;

import app.util.AppUtils;
import recycler.BaseRecyclerAdapter;

/** Rows of today's coupons: name, value and redeem code; "use" copies the code and opens the shop page. */
public class CouponAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Coupon> coupons;
    private OnCouponActionListener listener;

    public interface OnCouponActionListener {
        void onCouponResult(String action, boolean success, String token, String code, String message);
    }

    public CouponAdapter(Context context, List<Coupon> coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    public void setOnCouponActionListener(OnCouponActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        // RecyclerView.ViewHolder is abstract, hence the empty subclass; views are looked up by id
        // on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return createViewHolder(LayoutInflater.from(context).inflate(R.layout.coupon_item, parent, false));
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        final Coupon coupon = coupons.get(position);
        ((TextView) holder.itemView.findViewById(R.id.coupon_name)).setText(coupon.getCouponName());
        ((TextView) holder.itemView.findViewById(R.id.coupon_denomination)).setText(coupon.getDenomination());
        ((TextView) holder.itemView.findViewById(R.id.coupon_code)).setText(context.getString(R.string.redeem_code, coupon.getRedeemCode()));
        holder.itemView.findViewById(R.id.coupon_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean online = AppUtils.isNetworkAvailable(context);
                // Offline, nothing is copied or opened, but the listener still hears of the tap.
                if (online) {
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(coupon.getRedeemCode());
                    AppUtils.openUrl(context, coupon.getTaobaoUrl());
                }
                if (listener != null) {
                    // token is always null; message is empty on success, otherwise the
                    // wifi_avaiable string.
                    listener.onCouponResult("use", online, null, coupon.getRedeemCode(),
                            online ? "" : context.getString(R.string.wifi_avaiable));
                }
            }
        });
    }

    @Override
    public int getAdapterItemCount() {
        return coupons.size();
    }
}
