package bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.android.dk.yingerjian.activity.FlatplateSupportActivity;

/** The object the app's web pages reach as "html_show_fingure". */
public class JsBridge {
    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    // The plank page's best time, kept by its activity.
    @JavascriptInterface
    public String getRecord() {
        return ((FlatplateSupportActivity) activity).getRecord();
    }

    @JavascriptInterface
    public String setRecord(String s) {
        return ((FlatplateSupportActivity) activity).setRecord(s);
    }

    @JavascriptInterface
    public void toast(String s) {
        ((FlatplateSupportActivity) activity).toast(s);
    }
}
