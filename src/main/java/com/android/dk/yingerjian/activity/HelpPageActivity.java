/*
 * Shows one web page in a WebView, with the URL and title taken from the launching intent's "url"
 * and "title" extras. Back presses, from the title bar's left icon or the hardware key, step back
 * through the WebView history and finish the activity only when there is nothing left to go back
 * to. If the title equals the report_share string, a share icon appears, and tapping it sends a
 * plain-text message ending in pageUrl through the system chooser. PageWebViewClient keeps
 * same-host http(s) links inside the WebView and hands every other link to the system, while the
 * lifecycle callbacks pause, resume and finally destroy the WebView.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import app.util.DebugLogger;
import app.util.TitleBar;
import base.BaseActivity;
import bridge.JsBridge;

public class HelpPageActivity extends BaseActivity {

    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView footerView;

    private WebView webView;
    String pageUrl = "";
    private JsBridge jsBridge;


    /**
     * Stops timers, detaches child views and destroys the WebView, then nulls the field so a
     * repeated call does nothing; onDestroy calls it after the superclass has run.
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.pauseTimers();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helppage);
        contentLayout = findViewById(R.id.content_layout);
        titleView = findViewById(R.id.title_view);
        footerView = findViewById(R.id.footer_view);
        // pageUrl is also the reference host that shouldOverrideUrlLoading compares every clicked
        // link against.
        pageUrl = getIntent().getStringExtra("url");

        // The first handler is the left icon and repeats onKeyDown's back logic; the second is the
        // right icon and acts only on report-share pages, the same check that decides whether the
        // icon is shown.
        TitleBar titleBar = new TitleBar(this, (v) -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }, (v -> {
            if (getIntent().getStringExtra("title").equals(getString(R.string.report_share))) {
                Intent intent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "上周运动战报出炉了，赶快分享给大家炫耀一下吧\n" + pageUrl);
                startActivity(Intent.createChooser(intent, "分享"));
            }
        }));
        titleBar.setTitle(getIntent().getStringExtra("title"));
        titleBar.setLeftIcon(R.drawable.top_back);

        if (getIntent().getStringExtra("title").equals(getString(R.string.report_share))) {
            titleBar.setRightIcon(R.drawable.ic_share);
        }

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        jsBridge = new JsBridge(this);
        // Page scripts reach jsBridge under the name "html_show_fingure"; this only works because
        // JavaScript is enabled below, before any page loads.
        webView.addJavascriptInterface(jsBridge, "html_show_fingure");
        //接口能访问H5页面
        webSettings.setJavaScriptEnabled(true);
        //是否允许新的窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With wide viewport on, the page's viewport meta width is honoured, and with overview
        // mode off, the page is not zoomed out to fit the screen on first load.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= 21) {
            //android 5.0之后是否调用https和http混合模式
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //webview缩放
        webSettings.setBuiltInZoomControls(true);
        // Built-in zoom controls need zoom support as well, so pinch gestures and on-screen
        // buttons both work.
        webSettings.setSupportZoom(true);
        //webview #缩放按钮
        webSettings.setDisplayZoomControls(true);
        //渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //不使用缓存，只从网络获取
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //是否开启DOM(Document Object Model文档对象模型)缓存
        webSettings.setDomStorageEnabled(true);
        //打开数据库存储API
        webSettings.setDatabaseEnabled(true);
        //启动或禁用H5应用缓存
        webSettings.setAppCacheEnabled(true);
        //设置h5应用缓存的最大容量
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);

        // h5播放插件(flash)
        webSettings.setPluginState(WebSettings.PluginState.ON);


        webView.loadUrl(pageUrl);

        webView.setWebChromeClient(new WebChromeClient());

        // Every later link click goes through PageWebViewClient.shouldOverrideUrlLoading.
        webView.setWebViewClient(new PageWebViewClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed in both branches by returning true; all other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one, so onResume must resume them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
    }

    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Returns true on both paths, so the WebView never navigates by itself: a same-host
         * http(s) link is reloaded here explicitly, and anything else goes to an ACTION_VIEW
         * intent, where a failed startActivity is caught and ignored.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLogger.log("fffffffffffffffffff  " + url);
            // 非http链接及其他站点的链接交给系统打开，本页的接口只留给本站页面
            if (!url.startsWith("http:") && !url.startsWith("https:")
                    || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(pageUrl).getHost())) {
                // A link leaves the app when its scheme is neither http nor https, for example a
                // tel: link, or when its host differs from pageUrl's host; TextUtils.equals treats
                // two null hosts as equal.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            } else {
                // Loading the link in this view adds it to the history that canGoBack checks.
                view.loadUrl(url);
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

}
