package base;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of MainActivity and VideoActivity. Unlike BaseActivity it does not register with
 * AppManager (MainActivity does that itself after clearing the stack).
 */
public class BaseActivity2 extends FragmentActivity {
    private String pageName;

    /** Sets the status bar to the colour resource colorRes. */
    public void setStatusBarColorRes(int colorRes) {
        getWindow().setStatusBarColor(getResources().getColor(colorRes));
    }

    /** Name of the page, e.g. "主页". */
    public void setPageName(String name) {
        pageName = name;
    }
}
