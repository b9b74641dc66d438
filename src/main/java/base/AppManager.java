package base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are open (BaseActivity adds itself in onCreate and drops itself in
 * onDestroy; MainActivity adds itself by hand), newest last.
 */
public class AppManager {
    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /** The newest tracked activity, or null when none is tracked. */
    public static Activity currentActivity() {
        List<Activity> list = getInstance().activities;
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public List<Activity> getActivityStack() {
        return getActivities();
    }

    /** Finishes every tracked activity and empties the list. */
    public void finishAll() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    public void finishAllActivities() {
        finishAll();
    }

    public void clearActivities() {
        finishAll();
    }

    public void exitApp() {
        finishAll();
    }
}
