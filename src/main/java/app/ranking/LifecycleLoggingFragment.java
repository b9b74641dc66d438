/*
 * Base fragment that writes a debug log line, prefixed with the concrete subclass's canonical
 * name, when the fragment is hidden or shown, paused or resumed, or its user-visible hint changes.
 */
package app.ranking;

import androidx.fragment.app.Fragment;

import app.util.DebugLogger;

public class LifecycleLoggingFragment extends Fragment {

    private String tag = "";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DebugLogger.log(this.getClass().getCanonicalName()+" onHiddenChanged:"+hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are logged only while the fragment is neither hidden nor marked
        // invisible, so a fragment parked off screen stays quiet.
        if(!isHidden() && getUserVisibleHint())
            DebugLogger.log(this.getClass().getCanonicalName()+" onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isHidden() && getUserVisibleHint())
            DebugLogger.log(this.getClass().getCanonicalName()+" onResume");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hint changes that arrive before the fragment is resumed are not logged.
        if(isResumed())
            DebugLogger.log(this.getClass().getCanonicalName()+" isVisibleToUser:"+isVisibleToUser);
    }
}
