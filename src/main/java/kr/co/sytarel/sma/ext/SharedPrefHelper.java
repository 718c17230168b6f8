/*
 * Thin static access to string values kept in private SharedPreferences files. Each call looks the
 * named file up again through the given Context, so the class holds no state. The three name
 * constants are only the file names callers pass as prefName.
 */
package kr.co.sytarel.sma.ext;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefHelper {
    public static final String PREF_SETTINGS = "sma.default.settings";
    public static final String PREF_COOKIE = "sma.cookie.pref";
    public static final String PREF_ENV = "sma.env";

    public static String getPref(Context context, String prefName, String key, String defVal) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getString(key, defVal);
    }

    public static void setPref(Context context, String prefName, String key, String value) {
        SharedPreferences sessionPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sessionPrefs.edit();

        editor.putString(key, value);
        editor.apply();
    }

    public static void removePref(Context context, String prefName, String key) {
        SharedPreferences sessionPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sessionPrefs.edit();

        // Writing null and then removing the key both leave it absent, and the edits take effect
        // together at apply.
        editor.putString(key, null);
        editor.remove(key);
        editor.apply();
    }
}
