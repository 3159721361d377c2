// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), written for this project.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The consent form: a plain dialog with one "Agree" button that cannot be cancelled.
 */
public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("This app shows ads. We ask your consent to use your data to show them.")
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> {
                    UserMessagingPlatform.getConsentInformation(activity).saveObtained();
                    dialog.dismiss();
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
