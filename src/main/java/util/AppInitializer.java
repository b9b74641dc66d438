/*
 * Start-up step run by DKApplication.onCreate; keeps the application context.
 */
package util;

import android.content.Context;

/**
 * Created on the first getInstance call and kept for the life of the process.
 */
public class AppInitializer {
    private static AppInitializer instance;
    private Context context;

    public static AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the argument, so an Activity passed in is not held
     * for the process's lifetime.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
