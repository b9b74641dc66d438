/*
 * Shows a full-screen web page, kept awake, loaded from the "url" intent extra, with a JsBridge
 * exposed to its scripts under "html_show_fingure". UrlLoadingClient keeps http and https links on
 * the same host as that page inside the WebView and hands every other link to the system. The back
 * key walks the page history first. On destroy the WebView is detached and destroyed and all
 * cookies are removed.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import base.BaseActivity2;

import bridge.JsBridge;

import app.util.AppUtils;
import app.util.DebugLogger;

public class VideoActivity extends BaseActivity2 {

    private WebView webView;
    private LinearLayout contentLayout;
    private TextView titleText;
    private RelativeLayout rootLayout;
    private JsBridge jsBridge;
    private TextView hintText;
    /**
     * The host of this URL decides which links UrlLoadingClient keeps in the page; it is set once
     * in onCreate.
     */
    String pageUrl="";

    /**
     * Removes the WebView from rootLayout before destroying it, then nulls the field so later
     * calls do nothing. Exceptions are printed and ignored.
     */
    private void destroyWebView(){
        try{
            if(webView!=null){
                rootLayout.removeView(webView);
                webView.removeAllViews();
                webView.clearHistory();
                webView.clearFormData();
                webView.destroy();
                getCacheDir().delete();
                webView=null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Calls CookieSyncManager.createInstance before using CookieManager, which older platform
     * versions require. It removes every cookie held for the app's WebViews, not only this page's.
     */
    public void clearCookies() {
        try{
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }catch (Exception e){
            e.printStackTrace();;
        }
    }

    @JavascriptInterface
    public void goBackToApp(){
        finish();
    }

    /**
     * The window flags and the no-title feature are set before setContentView. The cache is
     * cleared and no-cache mode is set, so each load fetches from the network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_smart_video);
        AppUtils.setImmersive(this);
        contentLayout=findViewById(R.id.contentLayout);
        titleText=findViewById(R.id.titleText);
        hintText=findViewById(R.id.hintText);
        rootLayout=findViewById(R.id.rootLayout);
        pageUrl=getIntent().getStringExtra("url");
        webView=findViewById(R.id.webView);
        WebSettings settings= webView.getSettings();
        jsBridge=new JsBridge(this);
        webView. addJavascriptInterface(jsBridge,"html_show_fingure");
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.clearCache(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(pageUrl);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new UrlLoadingClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView();
        clearCookies();
    }

    /**
     * When no web history is left, the key falls through to the default handling, which closes the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every path returns true, so the WebView never loads a URL on its own. For example, an https
     * link with the page's host loads in place, while a "tel:" link or a link to another host
     * opens in the system. If no app handles it, the exception is ignored and nothing happens.
     */
    private class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLogger.log("fffffffffffffffffff  "+url);
            // 本站的http链接在本页打开，其他站点的链接交给系统打开，本页的接口只留给本站页面
            if ((url.startsWith("http:") || url.startsWith("https:"))
                    && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(pageUrl).getHost())) {
                view.loadUrl(url);
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
            }
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
    }
}
