/*
 * Saves and loads four values, an int counter and three booleans, in a private preferences file
 * named by PREFS_NAME. That file is separate from the default preferences used by
 * PrefAccessSetting and PrefAccessAddon. Each saver opens the file, puts one key and calls apply,
 * and each loader returns the stored value, or 0 or false when the key is missing.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefAccessCommon {
    /**
     * Changing this name points every method at a new, empty file, so all four loaders would fall
     * back to their defaults.
     */
    private static final String PREFS_NAME = "jp.zallalix.android.ideamemo.common";

    private static final String PREF_REVIEW_CHALLENGE = "reviewcount";
    private static final String PREF_CHECKED_GDPR = "checked_gdpr";
    private static final String PREF_STATE_IS_EU = "is_eu";
    private static final String PREF_HINT_SCROLL = "hintscroll";

    //チャレンジふり返り回数
    static void saveReviewChallengePref(Context c, int control) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_REVIEW_CHALLENGE, control);
        // apply updates memory at once and writes to disk in the background, so a following load
        // in the same process already sees the value.
        editor.apply();
    }

    static int loadReviewChallengePref(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 until the first save.
        return pref.getInt(PREF_REVIEW_CHALLENGE, 0);
    }

    static void saveCheckedGdprPref(Context c, boolean control) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_CHECKED_GDPR, control);
        editor.apply();
    }

    static boolean loadCheckedGdprPref(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_CHECKED_GDPR, false);
    }

    static void saveStateIsEUPref(Context c, boolean control) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_STATE_IS_EU, control);
        editor.apply();
    }

    static boolean loadStateIsEUPref(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_STATE_IS_EU, false);
    }

    static void saveHintScrollPref(Context c, boolean control) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_HINT_SCROLL, control);
        editor.apply();
    }

    static boolean loadHintScrollPref(Context c) {
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_HINT_SCROLL, false);
    }

}
