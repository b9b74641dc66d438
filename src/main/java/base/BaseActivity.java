package base;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of most screens: registers itself with AppManager while it lives.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().getActivities().remove(this);
        super.onDestroy();
    }

    /** Sets the status bar to the colour resource colorRes. */
    public void setStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(getResources().getColor(colorRes));
    }
}
