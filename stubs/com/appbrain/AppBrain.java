package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain SDK's entry point, which no registry here serves. No remote settings
 * are ever fetched, so every setting answers null or the caller's default.
 */
public class AppBrain {
    private static final Settings SETTINGS = new Settings();

    public static void init(Context context) {
    }

    public static Settings getSettings() {
        return SETTINGS;
    }

    public static class Settings {
        public String get(String key) {
            return null;
        }

        public String get(String key, String defaultValue) {
            return defaultValue;
        }
    }
}
