/*
 * Stores and reads one flag as a string under a fixed key in the default shared preferences. The
 * flag counts as on only when the stored text equals the marker constant.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PrefAccessAddon {
    private static final String PREFS_REMOVEADS = "addon_nobanner";
    private static final String PREFS_REMOVEADS_STRING = "idea_memos_nobanner_ok";

    //広告削除のアドオン購入フラグ
    static boolean loadRemoveAdsPref(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

        //保存されていなければ初期値を返す
        if (!preferences.contains(PREFS_REMOVEADS))
            return false;

        //保存された値を返す
        String strValue = preferences.getString(PREFS_REMOVEADS, "");
        // An absent key and any other stored text both read as off, and the off setter writes a
        // non-matching value rather than removing the key.
        if (strValue.equals(PREFS_REMOVEADS_STRING)) {
            return true;
        } else {
            return false;
        }
    }
    static void flugonRemoveAdsPref(Context c) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putString(PREFS_REMOVEADS, PREFS_REMOVEADS_STRING);
        // commit writes synchronously, so a load right after it sees the new value.
        editor.commit();
    }

    static void flugoffRemoveAdsPref(Context c){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putString(PREFS_REMOVEADS, "");
        editor.commit();
    }



}
