/*
 * The floating text window that mirrors a workout's numbers: a text view laid over the top right
 * of the activity it is attached to. Callers name the same three steps in several ways: attach
 * (show/start/connect/open/register/attach), set the text (showText/setText/sendText/show(String);
 * "" clears it) and take the window down (hide/stop/dismiss/disconnect/reset/detach/dismissWindow).
 * The flags showing, connected, windowShowing, ready and active all say the window is up;
 * isWindowDismissed says it is down.
 */
package display;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

public class DisplayManager {
    private static DisplayManager instance;

    public boolean showing, connected, windowShowing, ready, active;
    public boolean isWindowDismissed = true;

    private TextView window;
    private String text = "";

    protected DisplayManager() {
    }

    public static synchronized DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    public void attach(Activity activity) {
        if (window == null || window.getContext() != activity) {
            detach();
            window = new TextView(activity);
            window.setId(R.id.display_window);
            window.setBackgroundColor(0x99000000);
            window.setTextColor(Color.WHITE);
            window.setText(text);
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setShown(true);
    }

    public void showText(String text) {
        this.text = text;
        if (window != null) {
            window.setText(text);
        }
    }

    public void detach() {
        if (window != null && window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window = null;
        setShown(false);
    }

    private void setShown(boolean shown) {
        showing = connected = windowShowing = ready = active = shown;
        isWindowDismissed = !shown;
    }

    public void show(Activity activity) {
        attach(activity);
    }

    public void start(Activity activity) {
        attach(activity);
    }

    public void connect(Activity activity) {
        attach(activity);
    }

    public void open(Activity activity) {
        attach(activity);
    }

    public void register(Activity activity) {
        attach(activity);
    }

    public void setText(String text) {
        showText(text);
    }

    public void sendText(String text) {
        showText(text);
    }

    public void show(String text) {
        showText(text);
    }

    public void hide() {
        detach();
    }

    public void stop() {
        detach();
    }

    public void dismiss() {
        detach();
    }

    public void disconnect() {
        detach();
    }

    public void reset() {
        detach();
    }

    public void dismissWindow() {
        detach();
    }
}
