/*
 * Hosts a WebView that loads the url from the launching intent and keeps the title bar in step
 * with the page shown. The left title-bar button and the back key both step back through the
 * WebView history, closing the activity only when there is no history left. The right button,
 * which gets an icon and shares the url, acts only when the intent title equals the Sports string.
 * PageClient keeps web links inside the view, hands other schemes to the system, and retitles the
 * bar from the current page address as resources load. WebView timers follow onPause and onResume,
 * and the view is destroyed in onDestroy.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.dk.yingerjian.R;

import base.BaseActivity;
import app.util.TitleBar;

public class DynamicActivity extends BaseActivity {
    TitleBar titleBar;
    private WebView webView;
    /**
     * Last title chosen by onLoadResource; it is reused when the current address matches none of
     * the known prefixes.
     */
    String pageTitle;
    String url = "";

    /**
     * Timers are paused and child views removed before destroy, and the field is nulled so the
     * destroyed view is not used again.
     */
    private void releaseWebView() {
        if (this.webView != null) {
            this.webView.pauseTimers();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);
        url = getIntent().getStringExtra("url");
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is read on each click; the share intent is built only for the Sports
                // page and carries a fixed message followed by the url.
                String title = getIntent().getStringExtra("title");
                if (title.equals(getString(R.string.Sports))) {
                    Intent intent = new Intent().setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "上周运动战报出炉了，赶快分享给大家炫耀一下吧\n" + url);
                    // createChooser makes the user pick the receiving app every time.
                    startActivity(Intent.createChooser(intent, "分享"));
                }
            }
        });
        titleBar.setTitle(getIntent().getStringExtra("title"));
        titleBar.setLeftIcon(R.drawable.arrows_left);
        // Only the Sports page gets the right-hand icon, matching the condition the share listener
        // checks.
        if (getIntent().getStringExtra("title").equals(getString(R.string.Sports))) {
            titleBar.setRightIcon(R.drawable.addc);
        }
        webView = findViewById(R.id.dynamic_page);
        WebSettings config = webView.getSettings();
        config.setJavaScriptEnabled(true);
        config.setJavaScriptCanOpenWindowsAutomatically(true);
        config.setLoadWithOverviewMode(false);
        config.setUseWideViewPort(true);
        // Mixed content mode exists only from API 21; compatibility mode lets some insecure
        // content load inside secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            config.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        config.setBuiltInZoomControls(true);
        config.setSupportZoom(true);
        config.setDisplayZoomControls(true);
        config.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are always fetched from the network, while DOM storage, the database and the app
        // cache stay on for the pages' own storage.
        config.setCacheMode(WebSettings.LOAD_NO_CACHE);
        config.setDomStorageEnabled(true);
        config.setDatabaseEnabled(true);
        config.setAppCacheEnabled(true);
        // 8388608 bytes is 8 × 1024 × 1024, i.e. 8 MiB.
        config.setAppCacheMaxSize(8388608L);
        config.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PageClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it goes back in web history when possible, and otherwise the
        // activity finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers affects every WebView in the process, not just this one; resumeTimers in
        // onResume undoes it.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only http and https addresses stay in this WebView.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            } else {
                // non-web schemes are handed to other apps
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The BROWSABLE category plus cleared component and selector let the system
                    // choose a handler rather than a component named by the link.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    // startActivity throws if no app handles the address, and the catch below
                    // ignores that.
                    startActivity(intent);
                } catch (Exception es) {
                }
                // Returning true stops the WebView from trying to load the non-web address itself.
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page is shown from its top-left corner.
            view.scrollTo(0, 0);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (view.getUrl() == null) return;
            // Runs for every resource a page loads and tests view.getUrl, the page address, not
            // the resource url. The detail, homepage and reply prefixes are tested before the
            // general dynamic prefix, which they all start with. A reply page, for example,
            // matches the third test and never reaches the dynamic-list test.
            if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/dynamic/detail/index")) {
                pageTitle = getResources().getString(R.string.DynamicDetail);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/dynamic/homepage/index")) {
                pageTitle = getResources().getString(R.string.UserHomePage);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/dynamic/reply/index")) {
                pageTitle = getResources().getString(R.string.ReplyDetail);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/index/motion/index")) {
                pageTitle = getResources().getString(R.string.SportsDiary);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/mine/message/index")) {
                pageTitle = getResources().getString(R.string.MyInformation);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/mine/member/index?type=1")) {
                pageTitle = getResources().getString(R.string.MyJoined);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/mine/member/index?type=2")) {
                pageTitle = getResources().getString(R.string.MyPublished);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/mine/member/index?type=3")) {
                pageTitle = getResources().getString(R.string.MyCollected);
                titleBar.setTitle(pageTitle);
            } else if (view.getUrl().startsWith("https://api.fitness-hub.example/wxposts/#/pages/dynamic/")) {
                pageTitle = getResources().getString(R.string.DynamicList);
                titleBar.setTitle(pageTitle);
            } else {
                // When no prefix matches, the last title chosen, if any, is kept.
                if (pageTitle != null) {
                    titleBar.setTitle(pageTitle);
                }
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
