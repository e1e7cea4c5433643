/*
 * Stores booleans, ints and strings in one private SharedPreferences file, and looks the file up
 * again on every call. Each write is committed on the calling thread before the method returns.
 */
package com.common.uitl;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in one SharedPreferences file. */
public class SharePersistent {

    private static final String PREFERENCES_NAME = "LedBle";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // commit() writes synchronously and its boolean result is dropped, so the caller cannot
        // tell whether the write failed.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that was never saved reads as false, the same as a saved false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void savePerference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void savePerference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        // A key never saved reads as 0; a key saved as a string by the other savePerference throws
        // ClassCastException here.
        return getPreferences(context).getInt(key, 0);
    }

    /** The saved string, or "" when none is saved. */
    public static String getPerference(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }
}
