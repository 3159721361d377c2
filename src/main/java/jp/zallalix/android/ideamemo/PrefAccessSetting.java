/*
 * Reads and writes the four settings shown on the settings screen, three booleans and a color
 * index, in the app's default shared preferences. Every save is a single put followed by a
 * synchronous commit. Every load returns the stored value, or false or 0 when the key is absent.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PrefAccessSetting {
    /**
     * These key strings are also written out in MySettingsFragment.onViewCreated, which reads the
     * same preferences directly, so both places must change together.
     */
    private static final String PREF_PenSizeSetting = "PenSizeSetting";
    private static final String PREF_ShowDateSetting = "ShowDateSetting";
    private static final String PREF_TrashSetting = "TrashSetting";
    private static final String PREF_DefColSetting = "DefColSetting";

    //ペンの大きさ設定保存
    static void savePenSizeSettingPref(Context c, boolean control) {
        //デフォルトのプリファレンス取得
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putBoolean(PREF_PenSizeSetting, control);
        // commit blocks until the value is on disk, and it runs on the calling thread, which is
        // the UI thread when called from the fragment's switch listeners.
        editor.commit();
    }
    //ペンの大きさ設定読込
    static boolean loadPenSizeSettingPref(Context c) {
        // The contains check returns the same false that getBoolean would give as its default, so
        // callers see no difference between an absent key and a stored false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

        //保存されていなければ初期値を返す
        if (!preferences.contains(PREF_PenSizeSetting))
            return false;

        //保存された値を返す
        return preferences.getBoolean(PREF_PenSizeSetting, false);
    }

    //日付表示設定保存
    static void saveShowDateSettingPref(Context c, boolean control) {
        //デフォルトのプリファレンス取得
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putBoolean(PREF_ShowDateSetting, control);
        editor.commit();
    }
    //日付表示設定読込
    static boolean loadShowDateSettingPref(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

        //保存されていなければ初期値を返す
        if (!preferences.contains(PREF_ShowDateSetting))
            return false;

        //保存された値を返す
        return preferences.getBoolean(PREF_ShowDateSetting, false);
    }


    //ゴミ箱表示設定保存
    static void saveTrashSettingPref(Context c, boolean control) {
        //デフォルトのプリファレンス取得
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putBoolean(PREF_TrashSetting, control);
        editor.commit();
    }
    //ゴミ箱表示設定読込
    static boolean loadTrashSettingPref(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

        //保存されていなければ初期値を返す
        if (!preferences.contains(PREF_TrashSetting))
            return false;

        //保存された値を返す
        return preferences.getBoolean(PREF_TrashSetting, false);
    }


    //デフォルトカラー保存
    static void saveDefColSettingPref(Context c, int control) {
        //デフォルトのプリファレンス取得
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        // Any int is stored as given, and MySettingsFragment uses it directly as an array index,
        // so only 0 to 6 may be saved.
        editor.putInt(PREF_DefColSetting, control);
        editor.commit();
    }
    //デフォルトカラー読込
    static int loadDefColSettingPref(Context c) {
        // A missing key yields index 0, the first color in the fragment's arrays.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);

        //保存されていなければ初期値を返す
        if (!preferences.contains(PREF_DefColSetting))
            return 0;

        //保存された値を返す
        return preferences.getInt(PREF_DefColSetting, 0);
    }





}
