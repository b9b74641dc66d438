/*
 * Hosts a WebView that shows the signed-in account's feed pages and keeps the native chrome in
 * step with the web history: the title bar's back arrow, the close button, the floating send
 * button and the host activity's bottom bar. onCreateView inflates one root view per view lifecycle.
 * onActivityCreated then wires the title bar and buttons, configures the WebView and loads the
 * feed. The WebClient recomputes the title and button state whenever a resource loads, and the
 * back listener walks the web history. The host activity is cast to MainActivity, so the fragment
 * must live there; the WebView is destroyed in onDestroyView and its timers follow the
 * user-visible hint.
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
import user.UserSession;

public class WebFragment extends LifecycleLoggingFragment {
    private WebView webView;
    String url = "";
    private Context context;
    private View rootView;
    String pageTitle;
    private long lastClickTime = 0;
    TitleBar titleBar;
    View closeButton;
    ImageView sendButton;

    /**
     * Pauses timers, drops child views and destroys the WebView, then nulls the field so a second
     * call does nothing; pauseTimers acts on every WebView in the process, not just this one.
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.pauseTimers();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Runs after onCreateView, so rootView is already inflated and every findViewById below
     * resolves against it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        closeButton=rootView.findViewById(R.id.webview_close_button);
        // The account id is read from the session only when this method runs, so the loaded feed
        // belongs to whoever was signed in at that moment.
        url = "https://apis.fitapp.example/wxposts/#/pages/dynamic/index?accountId="+ UserSession.getInstance().getAccountId();

        DebugLogger.log(url+"   ======  "+ UserSession.getInstance().getAccountId());

        (titleBar = new TitleBar(getView(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with history feed, detail, reply, one click goes to detail and still
                // can go back, so sub-page mode stays; a second click reaches the feed, the
                // history is empty and feed mode returns.
                if (webView.canGoBack()) {
                    webView.goBack(); // goBack()表示返回webView的上一页面
                    if (webView.canGoBack()){
                        titleBar.setBackVisible(true);
                        closeButton.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                        ((MainActivity)getActivity()).setBottomBarVisible(false);
                        return;
                    }
                    else {
                        closeButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        titleBar.setBackVisible(false);
                    }
                } else {
                    titleBar.setBackVisible(false);
                    sendButton.setVisibility(View.VISIBLE);

                }
                ((MainActivity)getActivity()).setBottomBarVisible(true);
            }
        },null)).setTitle(getActivity().getResources().getString(R.string.dynamic_title));
        titleBar.setLeftIcon(R.drawable.ic_arrow_back);

        webView = rootView.findViewById(R.id.web_view);

        sendButton=rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SendDynamicActivity.class));
            }
        });
        // Sets the starting back-arrow state before any page has been loaded into this WebView.
        if (webView.canGoBack()) {
            titleBar.setBackVisible(true);
        }else {
            titleBar.setBackVisible(false);
        }

        // Script, DOM storage, database and app cache are enabled for the pages. Wide viewport
        // without overview mode lays a page out at its own viewport width instead of zooming out
        // to fit it.
        WebSettings settings = webView.getSettings();
        //允许加载javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置自适应屏幕，两者合用
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true); // 缩放至屏幕的大小

        // Mixed-content mode exists only from Lollipop (API 21), hence the version guard;
        // compatibility mode lets some insecure subresources load inside secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        // The app cache is capped at 1024 * 1024 * 8 = 8,388,608 bytes, or 8 MB.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        settings.setPluginState(WebSettings.PluginState.ON);

        // loadUrl returns before loading starts, so the two clients set on the next lines still
        // receive this load's callbacks.
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebClient());

    }

    /**
     * Drives the title and the native buttons from the WebView's current page URL and routes link
     * clicks.
     */
    private class WebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        /**
         * Fires for every subresource, so the title and button state are recomputed many times per
         * page; the tests use the page URL from view.getUrl(), not the resource URL passed in.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (view.getUrl() == null) return;
            // Pick the title bar text from the current page; unknown pages keep the previous title
            if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/dynamic/detail/index")){
                pageTitle=getResources().getString(R.string.detail_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/dynamic/homepage/index")){
                pageTitle=getResources().getString(R.string.homepage_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/dynamic/reply/index")){
                pageTitle=getResources().getString(R.string.reply_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/index/motion/index")){
                pageTitle=getResources().getString(R.string.answer_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/mine/message/index")){
                pageTitle=getResources().getString(R.string.message_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/mine/member/index?type=1")){
                pageTitle=getResources().getString(R.string.vip_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/mine/member/index?type=2")){
                pageTitle=getResources().getString(R.string.post_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/mine/member/index?type=3")){
                pageTitle=getResources().getString(R.string.comment_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/dynamic/index")){
                pageTitle=getResources().getString(R.string.dynamic_title);
            }else if(view.getUrl().startsWith("https://apis.fitapp.example/wxposts/#/pages/dynamic/")){
                pageTitle=getResources().getString(R.string.collect_title);
            }

            // pageTitle changes only on a match, so an unmatched page keeps the previous title,
            // and before any match it is null.
            titleBar.setTitle(pageTitle);

            // Mirrors the back-click logic: with history the page is shown in sub-page mode,
            // without history in feed mode with the bottom bar visible.
            if (webView.canGoBack()){
                titleBar.setBackVisible(true);
                closeButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);

                ((MainActivity)getActivity()).setBottomBarVisible(false);
            }
            else {
                titleBar.setBackVisible(false);
                closeButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);

                ((MainActivity)getActivity()).setBottomBarVisible(true);
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Every finished page is scrolled back to its top-left corner.
            view.scrollTo(0,0);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Web links load in this same WebView.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            }
            try {
                // Other schemes go to an external app as ACTION_VIEW. The BROWSABLE category is
                // added and the component and selector are cleared, so the intent resolves only
                // through its data and category. Any failure, such as no app handling the scheme,
                // is swallowed, and returning true stops the WebView from loading it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * The root view is inflated once per view lifecycle and dropped in onDestroyView; it is detached from any
     * old parent before being returned, since a view may have only one parent and adding it again
     * would throw.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.web_fragment, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The WebView is released whenever the view is torn down, not just when the fragment is
        // destroyed.
        super.onDestroyView();
        // 注意，必须将webview用destroy()
        releaseWebView();
        rootView = null;
    }

    /**
     * Because WebView timers apply to the whole process, hiding this page pauses script timers for
     * every WebView in the app, and showing it resumes them.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // the pager sets the hint when it adds the page, before the WebView exists
        if (webView == null) return;
        if (isVisibleToUser){
            webView.resumeTimers();
        }else {
            webView.pauseTimers();
        }

    }
}
