/*
 * Holds the ConfigOptions given at start-up.
 */
package config;

public class ConfigManager {
    private static ConfigManager instance;
    private ConfigOptions options;

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Stores the options on the single instance, replacing any given earlier; getInstance creates
     * that instance on its first call.
     */
    public void init(ConfigOptions options) {
        this.options = options;
    }
}
