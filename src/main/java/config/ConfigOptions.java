/*
 * Start-up options built in DKApplication: the image cache size (MB) and the placeholder
 * resource shown while an image loads.
 */
package config;

import android.content.Context;

public class ConfigOptions {
    final Context context;
    final int maxSize;
    final int placeholder;

    private ConfigOptions(Builder builder) {
        context = builder.context;
        maxSize = builder.maxSize;
        placeholder = builder.placeholder;
    }

    public static class Builder {
        private final Context context;
        private int maxSize;
        private int placeholder;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public ConfigOptions build() {
            return new ConfigOptions(this);
        }
    }
}
