package com.evdetor.boysskinsforminecraft.skins;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Retrieves and stores persistent application preferences.
 */
public class PrefsHelper {
    /**
     * Gets preferences for the specified context.
     * @param context Context under which the preferences are in effect
     * @return A preferences object attached to the given context
     */
    private static SharedPreferences getPrefs(Context context) {
        // All values share the app's default preferences file, so names must be unique across
        // every caller.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Retrieves persistent simple Boolean type data.
     * @param context Context under which the preferences are in effect
     * @param name The name of the value to retrieve
     * @param defaultValue The value returned if it cannot be found inside the preferences,
     *    supposedly because it has not been stored there, yet
     * @return The persistent Boolean type value associated with the specified name
     */
    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        return getPrefs(context).getBoolean(name, defaultValue);
    }

    /**
     * Retrieves persistent simple String type data.
     * @param context Context under which the preferences are in effect
     * @param name The name of the value to retrieve
     * @param defaultValue String that is returned if no value with the given name can be found
     * @return The persistent String type value associated with the specified name
     */
    public static String getString(Context context, String name, String defaultValue) {
        // defaultValue is returned only when the name is absent. A value of another type stored
        // under the name makes getString throw ClassCastException.
        return getPrefs(context).getString(name, defaultValue);
    }

    /**
     * Stores simple Boolean type data persistently.
     * @param context Context under which the preferences are in effect
     * @param name Name, to which the value is associated with
     * @param value The Boolean type value
     */
    public static void putBoolean(Context context, String name, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(name, value);
        // apply() writes to disk asynchronously, but the next read in this process already sees
        // the new value.
        editor.apply();
    }

    /**
     * Stores simple String type data persistently.
     * @param context Context under which the preferences are in effect
     * @param name Name, to which the string is associated with
     * @param value The String type value
     */
    public static void putString(Context context, String name, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(name, value);
        // Same asynchronous write. Storing null removes the key.
        editor.apply();
    }
}
