/*
 * Runs a nine-cell prize wheel whose eight outer cells hold coupons and whose center cell is the
 * spin button. onCreate lays out the grid, then loadCoupons fills the coupon list on a background
 * thread and refreshes the adapter on the UI thread. A tap on the center spends one point and
 * starts a SpinTask, which repeats every 100 ms through the handler and moves the highlight
 * clockwise until a random run time is used up. The fields elapsedMillis, targetMillis and
 * currentIndex carry the spin state between steps. When the spin stops on a cell other than 8, a
 * redeem code is built, shown in a prize dialog and sent to the server by saveCoupon.
 */
package com.android.dk.yingerjian.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.Coupon;
import com.android.dk.yingerjian.views.BorderImageView;

import user.AppState;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.HttpClient;

import util.ImageLoader;
import app.util.DebugLogger;
import app.util.AppUtils;
import app.util.TimeUtils;

import base.BaseActivity;

public class LotteryActivity extends BaseActivity {
    private GridView gridView;


    /**
     * Run time used so far in the current spin, raised by 100 per step and reset to 0 when the
     * spin ends.
     */
    private int elapsedMillis;
    /**
     * Total run time for the current spin, from 2000 to 4999 ms; a value other than 0 marks a spin
     * in progress, so the center cell ignores further taps.
     */
    private int targetMillis;
    private SpinTask spinTask;
    /**
     * Index into ringOrder, not a grid position; it wraps from 7 back to 0 and is not reset
     * between spins, so each spin continues from where the last one stopped.
     */
    private int currentIndex;

    /**
     * Grid items in display order; position 4 is the center button, so the list needs nine entries
     * for a full 3x3 grid.
     */
    private List<Coupon> coupons = new ArrayList<>();
    private CouponAdapter adapter;
    Dialog resultDialog;

    private void initViews() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LotteryActivity.this.finish();
            }
        });
        gridView = findViewById(R.id.gridView);
        adapter = new CouponAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 中间格子为抽奖按钮，转动中（targetMillis未清零）不再抽
                if (position == 4 && targetMillis == 0) {
                    // With no points left, only a notice is shown and no spin starts.
                    if (AppState.getInstance().getPoints() == 0) {
                        showAlertDialog();
                    } else {
                        // The center cell's own points label is updated at once, because getView
                        // would only refresh it on the next rebuild of the grid.
                        AppState.getInstance().consumePoints(1, false);
                        ((TextView) view.findViewById(R.id.pointsText)).setText(getString(R.string.point_value, String.valueOf(AppState.getInstance().getPoints())));
                        // nextInt(3000) gives 0 to 2999, so a spin lasts 2000 to 4999 ms.
                        targetMillis = new Random().nextInt(3000) + 2000;
                        spinTask = new SpinTask();
                        // The first step runs on this new thread; every later step runs on the
                        // handler's thread through postDelayed.
                        new Thread(spinTask).start();
                    }
                }
            }
        });
    }

    private void showPrizeDialog(String name, String product, final String code, final String url) {
        // A second result is ignored while one dialog is still open.
        if (null != resultDialog && resultDialog.isShowing()) {
            return;
        }
        resultDialog = new Dialog(this, R.style.FullHeightDialog);
        View content = getLayoutInflater().inflate(R.layout.dialog_prod_result, null);
        resultDialog.setContentView(content);
        // The dialog is as wide as the screen and takes the full height.
        resultDialog.getWindow().setLayout(AppUtils.getScreenWidth(getApplicationContext()), LinearLayout.LayoutParams.MATCH_PARENT);

        resultDialog.setCanceledOnTouchOutside(true);
        content.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
            }
        });

        TextView priceView = content.findViewById(R.id.price);
        TextView prodView = content.findViewById(R.id.product);
        ((TextView) content.findViewById(R.id.code)).setText(getString(R.string.redeem_code, code));
        // The caller passes the coupon's denomination as product, so the price view shows the
        // denomination and the product view shows the coupon name.
        priceView.setText(product);
        prodView.setText(name);
        content.findViewById(R.id.getBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the link needs a network. On success the code is copied to the clipboard
                // and both the dialog and the whole activity close.
                if (AppUtils.isNetworkAvailable(LotteryActivity.this)) {
                    AppUtils.openUrl(LotteryActivity.this, url);
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(code);
                    AppUtils.showToast(getResources().getString(R.string.jift_copied));
                    resultDialog.dismiss();
                    LotteryActivity.this.finish();
                } else {
                    AppUtils.showToast(getString(R.string.wifi_avaiable));
                }
            }
        });
        resultDialog.show();
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.no_point_hint))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    // 九宫格外圈按顺时针排列的位置
    private int[] ringOrder = new int[]{0, 1, 2, 5, 8, 7, 6, 3};


    /**
     * Shows the coupon image for each outer cell and the points panel for the center cell.
     */
    class CouponAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not reused, so each cell is
            // always built fresh.
            View item = View.inflate(LotteryActivity.this, R.layout.grid_item, null);
            BorderImageView icon = item.findViewById(R.id.icon);
            LinearLayout layout = item.findViewById(R.id.layout);
            // Position 4 is the center button: its coupon entry is only a placeholder and its
            // image is hidden.
            if (position == 4) {
                ((RelativeLayout) item.findViewById(R.id.fortune)).setVisibility(View.VISIBLE);
                ((TextView) item.findViewById(R.id.pointsText)).setText(getString(R.string.point_value, String.valueOf(AppState.getInstance().getPoints())));
                icon.setVisibility(View.GONE);
            } else {
                ((RelativeLayout) item.findViewById(R.id.fortune)).setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                ImageLoader.load(LotteryActivity.this, coupons.get(position).getCouponImg(), icon);
            }
            return item;
        }
    }

    /**
     * Each empty message moves the highlight one step along the ring, then advances currentIndex
     * with wrap-around, for example from 7 to 0.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            highlightItem(ringOrder[currentIndex]);
            currentIndex++;
            if (currentIndex >= 8)
                currentIndex = 0;
        }
    };

    private void highlightItem(int index) {
        // Only children that currently exist are visited. The center child is never deselected, so
        // its selection state is left as it was.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            if (i == index) {
                ((LinearLayout) gridView.getChildAt(i).findViewById(R.id.layout)).setSelected(true);
            } else if (i != 4)
                ((LinearLayout) gridView.getChildAt(i).findViewById(R.id.layout)).setSelected(false);
        }
    }

    class SpinTask implements Runnable {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            // On handler runs, the message sent just above is handled only after run returns, so
            // currentIndex still names the cell that this last message will highlight. Example:
            // targetMillis 2350 with currentIndex 0 at the start gives 24 stepping runs and a
            // final run at elapsed 2400. That makes 25 messages, and 24 mod 8 = 0, so the wheel
            // stops on ringOrder[0], cell 0.
            if (elapsedMillis >= targetMillis) {
                handler.removeCallbacks(spinTask);
                // Landing on cell 8 gives no prize. Every other outer cell shows its coupon and
                // saves it.
                if (ringOrder[currentIndex] != 8) {
                    // The code is TimeUtils' prefix followed by the first 8 characters of a hash
                    // of the current time in milliseconds.
                    String redeemCode = TimeUtils.getPrefix() + AppUtils.hash(String.valueOf(System.currentTimeMillis())).substring(0, 8);
                    showPrizeDialog(coupons.get(ringOrder[currentIndex]).getCouponName(),
                            coupons.get(ringOrder[currentIndex]).getDenomination(),
                            redeemCode,
                            coupons.get(ringOrder[currentIndex]).getTaobaoUrl());
                    saveCoupon(redeemCode,
                            coupons.get(ringOrder[currentIndex]).getCouponName(),
                            coupons.get(ringOrder[currentIndex]).getDenomination(),
                            coupons.get(ringOrder[currentIndex]).getTaobaoUrl());
                }
                // Setting both values to 0 ends the spin and lets the center cell accept a new
                // tap.
                elapsedMillis = 0;
                targetMillis = 0;
            } else {
                // The next step is queued 100 ms later on the handler's thread, and the step is
                // counted before that delay passes.
                handler.postDelayed(spinTask, 100);
                elapsedMillis += 100;
            }
        }
    }


    /***
     * 获取优惠券列表
     */
    public void loadCoupons() {
        // The network call must stay off the UI thread. Only the adapter refresh is posted back to
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = HttpClient.get(net.ApiUrls.HOST + "/yej/coupon/obtainCouponList");
                    DebugLogger.log(json);
                    // An empty response, or JSON that fails to parse, leaves the list unchanged
                    // without any message to the user.
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONArray jsonArray = new JSONArray(json);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Coupon coupon = new Coupon(jsonObject.optString("couponName", ""),
                                        jsonObject.optString("couponImg", ""),
                                        jsonObject.optInt("index", 0),
                                        jsonObject.optString("product", ""),
                                        jsonObject.optString("denomination", ""),
                                        jsonObject.optString("taobaoUrl", ""));
                                // Entries are added in server order. Failed fields fall back to
                                // empty strings, or 0 for index.
                                coupons.add(coupon);
                                // 第5项再加一份，中间格子为抽奖按钮
                                if (i == 4) {
                                    // The duplicate fills grid position 4 so that entry i, for i
                                    // of 5 or more, lands at position i+1. Example: 8 entries
                                    // become 9 items, one for each cell of the 3x3 grid.
                                    coupons.add(new Coupon(jsonObject.optString("couponName", ""),
                                            jsonObject.optString("couponImg", ""),
                                            jsonObject.optInt("index", 0),
                                            jsonObject.optString("product", ""),
                                            jsonObject.optString("denomination", ""),
                                            jsonObject.optString("taobaoUrl", "")));
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /***
     * 保存抽中的优惠券
     */
    public void saveCoupon(final String redeemCode, final String couponName, final String denomination, final String taobaoUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("accountId", AppState.getInstance().getAccountId());
                    obj.put("userName", AppState.getInstance().getUserName());
                    obj.put("redeemCode", redeemCode);
                    obj.put("couponName", couponName);
                    obj.put("denomination", denomination);
                    obj.put("taobaoUrl", taobaoUrl);
                    String json = HttpClient.post(net.ApiUrls.HOST + "/yej/coupon/saveMyCoupon", obj);
                    DebugLogger.log("第一个页面299   " + json);
                    // A null response, or one of two characters or fewer, is treated as a failure.
                    if (json != null && json.length() > 2) {
                        JSONObject jsonObj = new JSONObject(json);
                        // Only a result of "success" skips the failure toast. Any other result, an
                        // exception or a bad response falls through to it.
                        if (jsonObj.optString("result").equals("success")) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 未保存成功时提示
                AppUtils.showToast(getString(R.string.request_fail));
            }
        }).start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出时停止转动，不再弹出结果
        handler.removeCallbacks(spinTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lottery_layout);
        initViews();
        // Without a network, the coupons are never requested and the grid stays empty.
        if (AppUtils.isNetworkAvailable(this)) {
            loadCoupons();
        } else {
            AppUtils.showToast(getResources().getString(R.string.wifi_avaiable));
        }
    }
}
