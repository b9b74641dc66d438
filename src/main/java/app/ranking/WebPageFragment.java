/*
 * Shows a remote message page in an embedded WebView and keeps the surrounding app chrome in step
 * with the WebView's history. onActivityCreated wires everything. It builds the page address from
 * the current user id, creates the title bar whose back button walks the WebView history,
 * configures the WebView and its client, and hooks pull-to-refresh to a reload. As pages and
 * resources load, WebPageClient picks a title from the current page address and toggles the back
 * arrow, the hint view and the host MainActivity's bottom bar. The view tree is dropped together
 * with the WebView in onDestroyView and inflated again for the next view.
 */
package app.ranking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.util.DebugLogger;
import app.util.TitleBar;
import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.MainActivity;
import com.android.dk.yingerjian.activity.SendDynamicActivity;
import com.android.dk.yingerjian.activity.DynamicActivity;
import com.andview.refreshview.XRefreshView;
import user.UserSession;

public class WebPageFragment extends LifecycleLoggingFragment {

    String url = "";

    private WebView webView;
    private View rootView;
    private Context context;
    TitleBar titleBar;
    XRefreshView refreshView;
    /**
     * Title last chosen by WebPageClient from the page address; it keeps its previous value when
     * no address prefix matches, and starts as null.
     */
    String title;
    private long lastClickTime = 0L;
    ImageView publishButton;

    /**
     * Hint layout that the back handler and WebPageClient make visible whenever the WebView still
     * has back history.
     */
    View hintView;

    /**
     * Tears down the WebView; the null check makes a second call do nothing, and clearing the
     * field afterwards means the WebView must be looked up again before it is used.
     */
    private void releaseWebView() {
        if (webView != null) {
            // pauseTimers is process-wide in WebView, so this pauses JavaScript timers of every
            // WebView in the app until resumeTimers runs, which setUserVisibleHint does when the
            // fragment becomes visible.
            webView.pauseTimers();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so rootView is already inflated and every findViewById below
        // relies on that.
        super.onActivityCreated(savedInstanceState);


        hintView = rootView.findViewById(R.id.hintLayout);

        // The account id is appended as a query value after the hash route; WebPageClient matches
        // this same message-page prefix to choose the title.
        url = "https://apis.company.example/wxposts/#/pages/mine/message/index?accountId=" + UserSession.getInstance().getUserId();
        DebugLogger.log(url + "   ======  " + UserSession.getInstance().getUserId());

        // The first listener handles the title bar's back button and the second handles the
        // right-side action.
        titleBar = new TitleBar(getView(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断webview是否有上一级页面 ，若有则退回到上一页面，没有则返回主界面
                if (webView.canGoBack()) {
                    webView.goBack();
                    // History is checked again after goBack so the back arrow, hint, publish
                    // button and bottom bar reflect whether more pages remain behind the one being
                    // returned to; at the root page the publish button and bottom bar come back.
                    if (webView.canGoBack()) {
                        titleBar.setBackVisible(true);
                        hintView.setVisibility(View.VISIBLE);
                        publishButton.setVisibility(View.GONE);
                        ((MainActivity) getActivity()).setBottomBarVisible(false);

                    } else {
                        titleBar.setBackVisible(false);
                        publishButton.setVisibility(View.VISIBLE);
                        ((MainActivity) getActivity()).setBottomBarVisible(true);

                    }

                } else {
                    // With no history, the click only restores the root-page state: no back arrow,
                    // publish button shown, bottom bar shown.
                    titleBar.setBackVisible(false);
                    publishButton.setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).setBottomBarVisible(true);

                }

            }
        }, new View.OnClickListener() {
            // The right-side action opens the user's own home page in DynamicActivity, as the
            // profile's homepage tile does, regardless of what the WebView is showing.
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DynamicActivity.class)
                        .putExtra("title", getResources().getString(R.string.homepage_title))
                        .putExtra("url", "https://apis.fitapp.example/wxposts/#/pages/dynamic/homepage/index?accountId="
                                + UserSession.getInstance().getAccountId() + "&vieweeId=" + UserSession.getInstance().getAccountId()));
            }
        }, true);

        // The initial title is the same one WebPageClient sets for the message page, so the bar is
        // right before the first resource loads.
        titleBar.setTitle(getActivity().getResources().getString(R.string.title_activity_web_view));
        titleBar.setRightIcon(R.drawable.go_dynamic);
        titleBar.setRightText(getResources().getString(R.string.change_account2));

        // publishButton is assigned after the title bar is built; the back listener reads it only
        // when clicked, so it is set by then.
        publishButton = rootView.findViewById(R.id.likeButton);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SendDynamicActivity.class));
            }

        });


        // The WebView is looked up from rootView each time this method runs, because
        // releaseWebView clears the field.
        webView = rootView.findViewById(R.id.webView);
        // Sets the back arrow from whatever history the WebView has at this point, before the
        // first loadUrl below.
        if (webView.canGoBack()) {
            titleBar.setBackVisible(true);
        } else {
            titleBar.setBackVisible(false);
        }
        //设置WebView属性，能够执行Javascript脚本
        final WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
// 以下设置可实现自适应页面大小
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
// https页面只加载http的图片等资源，不加载http脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
// 允许页面支持缩放
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
//       缩放操作控制条
        settings.setDisplayZoomControls(true);
//       优先加载可视页面数据
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
//        不使用缓存，网页与服务器内容同步
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
//        开启Dom数据存储功能
        settings.setDomStorageEnabled(true);
//        开启数据库存储
        settings.setDatabaseEnabled(true);
        // 开启应用程序缓存
        settings.setAppCacheEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes, that is 8 MiB for the application cache.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        settings.setPluginState(WebSettings.PluginState.ON);

        //加载需要显示的网页
        webView.loadUrl(url);
        //设置Web视图
        webView.setWebChromeClient(new WebChromeClient());


        // WebPageClient keeps titles and chrome in sync and decides which links stay inside the
        // WebView.
        webView.setWebViewClient(new WebPageClient());

        // Only pull-down refresh is used here: pull load and auto load more are switched off.
        refreshView = rootView.findViewById(R.id.rootRefreshView);
        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullLoadEnable(false);
        refreshView.setAutoLoadMore(false);
        refreshView.K(false);
        refreshView.J(true);
        refreshView.I(true);
        refreshView.setPullRefreshEnable(true);

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onLoadMore(boolean isSilence) {
            }

            // The onRefresh callback reloads the page currently shown, not the starting url, so
            // the user stays where they navigated to; the onLoadMore callback is left empty.
            @Override
            public void onRefresh(boolean isPullDown) {
                webView.reload();
                refreshView.stopRefresh();
            }
        });


    }

    /**
     * Inflates the layout when no rootView is held and otherwise returns the held rootView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        context = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web_page, container, false);
        }
        //缓存的rootView需要判断是否已经被加载过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView together with the view so its timers and resources do not outlive
        // the shown page.
        releaseWebView();
        rootView = null;
    }

    /**
     * Pausing timers while hidden stops the page's JavaScript timers when the fragment is off
     * screen, and resuming restarts them when it is shown again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // the pager sets the hint when it adds the page, before the WebView exists
        if (webView == null) return;
        if (isVisibleToUser) {
            webView.resumeTimers();
        } else {
            webView.pauseTimers();
        }
    }

    /**
     * Called by the WebView on the main thread; it shares title, titleBar and hintView with the
     * fragment and reaches MainActivity to toggle the bottom bar.
     */
    private class WebPageClient extends WebViewClient {

        /**
         * Runs for every resource the page loads, so the title and chrome are refreshed many times
         * per page; it reads view.getUrl(), the page address, not the resource url parameter.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (view.getUrl() == null) return;
            // Order matters: the detail, homepage and reply routes are tested before the generic
            // dynamic/ prefix, which would otherwise catch them, so a detail page address matches
            // the first branch and never gets the accomplishment title. The three member routes
            // are told apart only by type=1, 2 or 3 at the start of the query.
            if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/dynamic/detail/index")) {
                title = getResources().getString(R.string.config_dynamic_detail);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/dynamic/homepage/index")) {
                title = getResources().getString(R.string.title_dynamic_page);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/dynamic/reply/index")) {
                title = getResources().getString(R.string.webview_reply_layout_title);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/index/motion/index")) {
                title = getResources().getString(R.string.webview_publish_dynamic);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/mine/message/index")) {
                title = getResources().getString(R.string.title_activity_web_view);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/mine/member/index?type=1")) {
                title = getResources().getString(R.string.dynamic_detail_WebView_layout);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/mine/member/index?type=2")) {
                title = getResources().getString(R.string.config_member_rule);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/mine/member/index?type=3")) {
                title = getResources().getString(R.string.config_vip);
            } else if (view.getUrl().startsWith("https://apis.company.example/wxposts/#/pages/dynamic/")) {
                title = getResources().getString(R.string.accomplishment);
            }
            // When nothing matched, title keeps its previous value, so the bar shows the last
            // matched title.
            titleBar.setTitle(title);


            // Same visibility rules as the back button handler, except the publish button is not
            // touched here.
            if (webView.canGoBack()) {

                titleBar.setBackVisible(true);
                hintView.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).setBottomBarVisible(false);

            } else {
                titleBar.setBackVisible(false);
                ((MainActivity) getActivity()).setBottomBarVisible(true);

            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page is shown from its top-left corner, including pages reached by
            // going back.
            view.scrollTo(0, 0);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Web links are kept inside this WebView instead of opening a browser.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            }
            // 其他协议交给系统处理
            try {
                // Other schemes, for example a tel: or mailto: link, go to whatever app handles
                // ACTION_VIEW; if none does, startActivity throws, the exception is swallowed and
                // the click does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
            }
            // Returning true tells the WebView not to load the non-web link itself.
            return true;
        }
    }
}
