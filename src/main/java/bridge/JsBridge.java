package bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.android.dk.yingerjian.activity.BicycleActivity;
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

    // The bike page: start/stop counting, its ride result, and back.
    @JavascriptInterface
    public void setStarted(String started) {
        ((BicycleActivity) activity).setStarted(started);
    }

    @JavascriptInterface
    public void getUnity3DSportResult(String startTime, String distance, String runtime, String calories, String endTime, String giftNum) {
        ((BicycleActivity) activity).getUnity3DSportResult(startTime, distance, runtime, calories, endTime, giftNum);
    }

    @JavascriptInterface
    public void backToAndroid(String result) {
        ((BicycleActivity) activity).backToAndroid(result);
    }
}
