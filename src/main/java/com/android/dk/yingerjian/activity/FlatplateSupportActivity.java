/*
 * Hosts a local HTML page from the app's assets in a WebView and connects it to native code.
 * onCreate sets up the title bar, then setupWebView enables JavaScript, storage and caching,
 * registers the JsBridge object and loads the page. The activity's own annotated methods read and
 * write the session record and show toasts. Toasts are posted through a main-thread Handler that
 * onDestroy clears and nulls. Back presses step through WebView history before closing the screen.
 */
package com.android.dk.yingerjian.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.dk.yingerjian.R;

import app.util.AppUtils;
import app.util.TitleBar;
import bridge.JsBridge;
import user.UserSession;

public class FlatplateSupportActivity extends base.BaseActivity {


    TitleBar titleBar;

    /**
     * Created while the activity is built on the main thread, so runnables posted from JavaScript
     * callbacks run there; onDestroy sets it to null, which makes later toast calls do nothing.
     */
    private Handler handler = new Handler();
    private WebView webView;
    String indexUrl = "file:///android_asset/plank/index.html";


    private JsBridge webBridge;


    /**
     * Must run after webView is found in onCreate, because every step dereferences it.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webBridge = new JsBridge(this);
        // Page scripts reach the bridge through the global name "html_show_fingure".
        webView.addJavascriptInterface(webBridge, "html_show_fingure");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With a network the normal cache rules apply; offline, cached content is used even if
        // stale, so the asset page and its resources can still load.
        if (AppUtils.isNetworkAvailable(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of application cache.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webView.loadUrl(indexUrl);
        webView.setWebViewClient(new FlatplateWebClient());
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // 屏蔽长按
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flatplate_support_layout);
        // The first listener closes the screen; the second, for the right icon, is empty, so that
        // icon does nothing when tapped.
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlatplateSupportActivity.this.finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        titleBar.setRightIcon(R.drawable.flatplate_support_btnright_style);
        titleBar.setTitle(R.string.flatplate_support_title, FlatplateSupportActivity.this);
        webView = findViewById(R.id.webView);
        setupWebView();
    }

    @JavascriptInterface
    public String getRecord() {
        // Returns whatever string UserSession currently holds, so the page can restore saved data
        // across loads.
        return UserSession.getInstance().getRecord();
    }

    @JavascriptInterface
    public String setRecord(String s) {
        // Stores the string in the session and echoes it back to the caller unchanged.
        UserSession.getInstance().setRecord(s);

        return s;
    }

    @JavascriptInterface
    public void toast(final String s) {
        // Copied to a local so a concurrent onDestroy, which nulls the field, cannot cause a null
        // dereference between the check and the post.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Empty text and the literal "0" are treated as "no message" and produce no
                    // toast.
                    if (!TextUtils.isEmpty(s) && !s.equals("0")) {
                        AppUtils.showToast(s);
                    }
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops pending toast runnables so none run after the activity is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

    private class FlatplateWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded inside this same WebView instead of being handed to an
            // external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error hides the WebView entirely; nothing makes it visible again.
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none does it close the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            FlatplateSupportActivity.this.finish();
            // Returns false after finishing, so the event is still reported as unhandled to the
            // caller.
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
