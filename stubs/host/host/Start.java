// The start command's host part: what the phone does (creates the Application, launches the
// manifest's launcher activity, starts the activities the app asks for) with the stub server
// running, then plays user actions, one a line, from the file in -Dscript (or stdin) and prints
// the screen after each. It is no test and asserts nothing.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EarphoneSensor.StickyAfterRegistering.class)
public class Start {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Activity> requesters = new HashMap<>();
    private int toastsShown;
    private int logsShown;

    @Test
    public void run() throws Exception {
        StartSupport.serverUp();
        BleDevices.radio(); // the phone has Bluetooth LE
        Application app = RuntimeEnvironment.getApplication();
        // a phone calls onServiceDisconnected when the service's process dies, not on unbindService
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        EarphoneSensor.pulses(0); // the microphone hears silence, at its rate
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher != null) {
            launch(launcher);
        } else {
            System.out.println("(no launcher activity registered yet: use `start ACTIVITY`)");
        }
        String script = System.getProperty("script", "");
        BufferedReader in = new BufferedReader(script.isEmpty()
                ? new InputStreamReader(System.in, "UTF-8") : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (!act(line.split("\\s+", 3))) {
                    System.out.println("unknown verb: " + line);
                }
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
            settle(100);
            printNews();
        }
    }

    private boolean act(String[] w) throws Exception {
        switch (w[0]) {
            case "wait":
                settle(Long.parseLong(w[1]));
                return true;
            case "start":
                String name = w[1].contains(".") ? w[1] : "com.android.dk.yingerjian.activity." + w[1];
                Intent intent = new Intent().setComponent(new ComponentName(
                        RuntimeEnvironment.getApplication().getPackageName(), name));
                if (w.length > 2) {
                    for (String kv : w[2].split("\\s+(?=[\\w.]+=)")) {
                        String[] p = kv.split("=", 2);
                        if (p[0].endsWith(":int")) {
                            intent.putExtra(p[0].substring(0, p[0].length() - 4), Integer.parseInt(p[1]));
                        } else {
                            intent.putExtra(p[0], p.length > 1 ? p[1] : "");
                        }
                    }
                }
                launch(intent);
                return true;
            case "click":
                // the text may hold spaces: it is the rest of the line
                tap(find(w.length > 2 ? w[1] + " " + w[2] : w[1]));
                return true;
            case "type":
                View field = find(w[1]);
                if (field instanceof NumberPicker) {
                    turn((NumberPicker) field, w[2]);
                    return true;
                }
                ((EditText) field).setText(w.length > 2 ? w[2] : "");
                return true;
            case "press":
                // a finger held on the view MS milliseconds: down, the clock running, up
                View held = find(w[1]);
                long down = SystemClock.uptimeMillis();
                float x = held.getWidth() / 2f, y = held.getHeight() / 2f;
                held.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                settle(Long.parseLong(w[2]));
                held.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                return true;
            case "scroll":
                // a finger moves the list to its end; its scroll listeners see every step
                View list = find(w[1]);
                if (list instanceof androidx.recyclerview.widget.RecyclerView) {
                    androidx.recyclerview.widget.RecyclerView rows = (androidx.recyclerview.widget.RecyclerView) list;
                    rows.smoothScrollToPosition(Math.max(0, rows.getAdapter().getItemCount() - 1));
                } else {
                    AbsListView rows = (AbsListView) list;
                    rows.smoothScrollToPosition(Math.max(0, rows.getCount() - 1));
                }
                return true;
            case "sms-code":
                // the person types the code of the last SMS (the SMS stand-in's log line) into the field
                String sms = "";
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    if ("SMSSDK".equals(item.tag)) {
                        sms = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
                    }
                }
                ((EditText) find(w[1])).setText(sms);
                return true;
            case "swipe":
                // a finger moves the pager one page on (or back, "swipe ID back")
                androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) find(w[1]);
                pager.setCurrentItem(pager.getCurrentItem() + (w.length > 2 ? -1 : 1), false);
                return true;
            case "back":
                // a dialog on top takes the key: it closes if it can be cancelled
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                return true;
            case "screen":
                screen();
                return true;
            case "shot":
                View root = top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(w[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return true;
            default:
                return StartSupport.device(w, this);
        }
    }

    /** A finger on the view: the nearest view that takes clicks, or the list row it lies in. */
    private void tap(View v) {
        View pressed = v;
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.hasOnClickListeners()) {
                pressed = at;
                break;
            }
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        if (!pressed.isEnabled()) {
            System.out.println("(disabled: nothing happens)");
            return;
        }
        pressed.performClick();
    }

    /** A finger turns the picker to the value (or the shown text, e.g. a month's name); its listener hears it. */
    private void turn(NumberPicker picker, String value) {
        int old = picker.getValue();
        int shown = picker.getDisplayedValues() == null ? -1 : Arrays.asList(picker.getDisplayedValues()).indexOf(value);
        picker.setValue(shown >= 0 ? picker.getMinValue() + shown : Integer.parseInt(value));
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        if (listener != null && picker.getValue() != old) {
            listener.onValueChange(picker, old, picker.getValue());
        }
    }

    /** The dialog on top of the screen, if one shows. */
    private Dialog dialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The dialogs showing over the top activity (not those closed, nor those of other activities), oldest first. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            shown.remove(d);
            if (d.isShowing() && (owner == top() || !(owner instanceof Activity))) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** The activity on top, as a person sees it. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            System.out.println("no such activity: " + intent.getComponent().getClassName());
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(controller);
        controller.setup();
    }

    /** Lets time pass: the main looper's clock and real background threads, in small steps. */
    public void settle(long ms) throws InterruptedException {
        for (long left = ms; ; left -= 50) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Math.min(50, Math.max(0, left)), TimeUnit.MILLISECONDS);
            follow();
            if (left <= 0) {
                return;
            }
            Thread.sleep(Math.min(50, left));
        }
    }

    /** Starts what the app asked for and closes what it finished, as the system would. */
    private void follow() {
        for (boolean moved = true; moved; ) {
            moved = false;
            if (stack.isEmpty()) {
                return;
            }
            // what was started since the last look was asked for by the activity then on top
            Activity requester = top();
            for (Intent next; (next = nextStarted(requester)) != null; ) {
                if (next.getComponent() != null) {
                    launch(next);
                    requesters.put(top(), requester);
                    moved = true;
                } else {
                    // another app's screen (a browser, a chooser...): shown, not run
                    System.out.println("opens: " + next + (next.hasExtra(Intent.EXTRA_INTENT) ? " " + next.getParcelableExtra(Intent.EXTRA_INTENT) : ""));
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing()) {
                    ActivityController<? extends Activity> done = stack.remove(i);
                    boolean wasTop = i == stack.size();
                    Activity to = requesters.remove(a);
                    if (to != null && !to.isFinishing() && to != a) {
                        try {
                            shadowOf(to).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                        } catch (RuntimeException notForResult) {
                            // started without asking for a result
                        }
                    }
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    done.pause().stop().destroy();
                    moved = true;
                }
            }
        }
    }

    private Intent nextStarted(Activity top) {
        Intent next = shadowOf(top).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private View find(String id) throws InterruptedException {
        Dialog dialog = dialog();
        if (dialog != null) {
            View v = findIn(dialog.getWindow().getDecorView(), id);
            if (v != null) {
                return v;
            }
        }
        View v = findIn(top().getWindow().getDecorView(), id);
        if (v == null && dialog != null) {
            v = shownWithText(dialog.getWindow().getDecorView(), id);
        }
        if (v == null) {
            v = shownWithText(top().getWindow().getDecorView(), id);
        }
        if (v == null && scrolledTo(top().getWindow().getDecorView(), id)) {
            v = shownWithText(top().getWindow().getDecorView(), id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + id);
        }
        return v;
    }

    // a row further down a shown list: the finger scrolls the list until the row shows
    private boolean scrolledTo(View v, String text) throws InterruptedException {
        if (v instanceof AbsListView && v.isShown()) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.setSelection(i);
                    settle(100);
                    return true;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (scrolledTo(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    // a view without an id (a list row, a dialog's choice) is found by the text it shows
    private View shownWithText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findIn(View root, String id) {
        int n = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        if (n == 0) {
            n = root.getResources().getIdentifier(id, "id", "android");
        }
        if (n == 0) {
            return null;
        }
        // one on the pages shown first (a pager's pages repeat ids), else any
        View v = shownWithId(root, n, true);
        return v != null ? v : shownWithId(root, n, false);
    }

    // on the current page of each pager it lies in (its rect can't tell: Robolectric draws no
    // frames, so a pager's smooth scroll to another page leaves it where it was)
    private static boolean onShownPages(View v) {
        for (View at = v; at.getParent() instanceof View; at = (View) at.getParent()) {
            if (at.getParent() instanceof androidx.viewpager.widget.ViewPager) {
                androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) at.getParent();
                int page = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight() + pager.getPageMargin();
                if (Math.abs(at.getLeft() - pager.getPaddingLeft() - pager.getCurrentItem() * page) > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    // the first view with the id that is on screen (rows of a list repeat ids)
    private View shownWithId(View v, int id, boolean shownPages) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id && v.isShown() && (!shownPages || onShownPages(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownWithId(((ViewGroup) v).getChildAt(i), id, shownPages);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void screen() {
        if (stack.isEmpty()) {
            System.out.println("(nothing on screen)");
            return;
        }
        System.out.println("[" + top().getClass().getName() + "]");
        print(top().getWindow().getDecorView(), 1);
        for (Dialog dialog : dialogs()) {
            System.out.println("[dialog " + dialog.getClass().getSimpleName() + "]");
            print(dialog.getWindow().getDecorView(), 1);
        }
    }

    private void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (v.getId() != View.NO_ID && v.getId() > 0) {
            try {
                line.append(v.getResources().getResourceEntryName(v.getId())).append(' ');
            } catch (RuntimeException ignored) {
                // an id with no name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append('"').append(((TextView) v).getText()).append("\" ");
        } else if (v instanceof WebView && ((WebView) v).getUrl() != null) {
            line.append("url=").append(((WebView) v).getUrl()).append(' ');
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() == null) {
            line.append("(no image) ");
        }
        if (line.length() > 0 && !v.isEnabled()) {
            line.append("(disabled) ");
        }
        if (line.length() > 0 || v instanceof AbsListView || v instanceof androidx.recyclerview.widget.RecyclerView) {
            System.out.println("  ".repeat(depth) + line + "(" + v.getClass().getSimpleName() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void printNews() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toastsShown < toasts.size()) {
            toastsShown = toasts.size();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (StartSupport.SHOWN_LOG_TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }
}
