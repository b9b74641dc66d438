package bridge;

import android.app.Activity;

/** The object the app's web pages reach as "html_show_fingure". */
public class JsBridge {
    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }
}
