package com.obnodor.online.obnodor24.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obnodor.online.obnodor24.BuildConfig;
import com.obnodor.online.obnodor24.core.database.ObnodorDatabase.PREFERENCES;

import java.util.Map;

/**
 * The app's settings, kept in the default SharedPreferences (the store the settings screen writes)
 * under the PREFERENCES column names.
 */
public class MySettings {
    private static Context ctx;
    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        MySettings.ctx = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static Context getContext() { return ctx; }

    public static String getString(String key, String def) { return prefs.getString(key, def); }

    public static boolean getBool(String key, boolean def) { return prefs.getBoolean(key, def); }

    public static void setString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public static void setBool(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    public static void setInteger(String key, int value) { prefs.edit().putInt(key, value).apply(); }

    /**
     * Once per new build, carries the values an older version kept in the PREFERENCES table over
     * to these settings, never over a value already here, and records the build in "currentBuild".
     */
    public static void doFixesWithOldVersions() {
        if (prefs.getInt(PREFERENCES.PREF_CURRENT_BUILD, 0) == BuildConfig.VERSION_CODE) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> e : GlobalVariables.database.preferencesTable.getOldValues().entrySet()) {
            if (prefs.contains(e.getKey())) continue;
            if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
            else if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
            else editor.putString(e.getKey(), (String) e.getValue());
        }
        editor.putInt(PREFERENCES.PREF_CURRENT_BUILD, BuildConfig.VERSION_CODE).apply();
    }
}
