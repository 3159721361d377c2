// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), written for this project.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Consent state. Users whose locale country is in the EEA (or GB) need consent: the status is
 * REQUIRED until the form is agreed to, then OBTAINED, kept in this stand-in's own preferences
 * file. Everyone else is NOT_REQUIRED and gets no form. No network is used.
 */
public class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    private static final String PREFS_NAME = "ump_standin";
    private static final String PREF_OBTAINED = "obtained";

    // EU 27, Iceland, Liechtenstein, Norway, and the United Kingdom.
    private static final Set<String> EEA = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isEea() {
        return EEA.contains(Locale.getDefault().getCountry());
    }

    /**
     * Always succeeds; the answer is posted to the main looper.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return isEea();
    }

    public int getConsentStatus() {
        if (!isEea())
            return ConsentStatus.NOT_REQUIRED;

        return preferences.getBoolean(PREF_OBTAINED, false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public void reset() {
        preferences.edit().clear().commit();
    }

    void saveObtained() {
        preferences.edit().putBoolean(PREF_OBTAINED, true).commit();
    }
}
