/*
 * Shows the product list as a bottom sheet sized to the full screen width and 60 percent of its
 * height, with a RecyclerView inside an XRefreshView whose pull actions end up disabled. The
 * dialog stores the caller's list object itself, so whatever the caller adds later is in the list
 * the adapter was given. A buy tap on an item opens its URL and then calls the OnBuyListener,
 * which setBuyListener must have set before the first tap.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.MallBean;
import com.andview.refreshview.XRefreshView;

import app.adapter.MallBuyAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProductListDialog extends Dialog {
    RecyclerView productList;
    XRefreshView refreshView;
    LinearLayoutManager layoutManager;

    private OnBuyListener listener;

    private MallBuyAdapter productAdapter;
    private List<MallBean> products;
    Context context;

    public ProductListDialog(Context activityContext, List<MallBean> mallList, int style) {
        super(activityContext, style);
        new ArrayList<>();
        this.context = activityContext;
        this.products = mallList;
        setContentView(R.layout.dialog_product_list);
        Window dialogWindow = getWindow();
        Display d = dialogWindow.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // For example, a display 2000 px tall gives a sheet 1200 px high.
        lp.height = (int) (d.getHeight() * 0.6);
        lp.width = d.getWidth(); // 宽度
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);

        initViews();
    }

    private void initViews() {
        refreshView = findViewById(R.id.product_list_refreshView);
        // The later calls to setPullRefreshEnable(false) and setPullLoadEnable(false) win, so both
        // pull actions end up disabled in spite of this.
        refreshView.setPullLoadEnable(true);

        productList = findViewById(R.id.product_list);
        productList.setHasFixedSize(true);
        productAdapter = new MallBuyAdapter(context, products);
        productAdapter.setOnBuyClickListener(new MallBuyAdapter.OnBuyClickListener() {
            @Override
            public void onBuyClick(String productId, String productUrl, int position) {
                // 购买操作
                openUrl("", productUrl);
                // Called with no null check, so a listener must be set before any item is tapped.
                listener.onBuy();

            }
        });


        layoutManager = new LinearLayoutManager(context);
        productList.setLayoutManager(layoutManager);
        productList.setAdapter(productAdapter);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(true);
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);

        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(false);
        productList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // Both overrides only call super, so scrolling behaves as it would with no listener.
        refreshView.setOnRecyclerViewScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Returns false for a null or empty name; otherwise reports whether the package manager knows
     * the package, with GET_UNINSTALLED_PACKAGES widening the lookup.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens url with a VIEW intent. If the package checked below is installed, the intent is sent
     * directly so the system can route it; otherwise a chooser titled with the select-browser
     * string is shown.
     */
    public void openUrl(String title, String url) {

        Intent actionIntent;
        if (isAppInstalled(context, "com.taobao.taobao")) {
            actionIntent = new Intent();
            actionIntent.setAction("android.intent.action.VIEW");// 设置Intent
            // action为VIEW
            actionIntent.setData(Uri.parse(url));// 设置Intent data为url的Uri
            context.startActivity(actionIntent);
        } else {
            Intent selectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            actionIntent = Intent.createChooser(selectIntent, context.getString(R.string.select_browser));
            context.startActivity(actionIntent);
        }
    }

    /**
     * LiveRoomDialog calls this before each show, so the listener reported to is always the latest
     * one set.
     */
    public void setBuyListener(OnBuyListener listener) {
        this.listener = listener;
    }

    /**
     * Callback run after a product's URL has been opened.
     */
    public interface OnBuyListener {
        void onBuy();
    }
}
