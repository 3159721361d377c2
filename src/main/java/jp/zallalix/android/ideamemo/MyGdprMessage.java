package jp.zallalix.android.ideamemo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Runs the consent flow and reports through callback, which must be set before consentRequest.
 * gdprDone(false) means no form is available or consent is not required, and gdprDone(true) means
 * consent was obtained. Any error ends in a dialog that closes the activity.
 */
public class MyGdprMessage {

    public interface OnMyGdprMessageListener {
        public void gdprDone(boolean isEU);
    }

    private String TAG = "MyGdprMessage";
    Activity activity;
    Context context;

    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    OnMyGdprMessageListener callback;
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public MyGdprMessage(Activity act, Context con) {

        activity = act;
        context = con;
    }

    public void setOnMyGdprMessageListener(OnMyGdprMessageListener listener) {

        callback = listener;
    }

    void failedMessage() {

        // Posted to the main looper so the dialog is always built on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(activity)
                        .setTitle(context.getString(R.string.Message))
                        .setMessage(context.getString(R.string.gdpr_msg_failed))
                        // User cannot cancel the dialog
                        .setCancelable(false)
                        //Set Dialog Ok Button
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){
                                // The dialog cannot be cancelled, so this button is the only way
                                // out, and it closes the activity.
                                activity.finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * isReset clears the stored consent state, so the form is requested again from scratch.
     */
    void consentRequest(boolean isReset) {

        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(context);

        if(isReset) {
            consentInformation.reset();
        }

        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {


                        if(consentInformation.isConsentFormAvailable()) {

                            loadForm();

                        } else {

                            // With no form available, the flow ends here with false.
                            callback.gdprDone(false);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError formError) {

                        Log.d(TAG, "code:" + formError.getErrorCode() + " msg:" + formError.getMessage());

                        // There was an error requesting update to the
                        // consent information. Check the ErrorCode and message
                        // for more details.
                        failedMessage();
                    }
                });
    }

    public void loadForm() {

        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadConsentForm(context,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(@NonNull ConsentForm consentForm) {

                        MyGdprMessage.this.consentForm = consentForm;

                        // REQUIRED shows the form and OBTAINED reports consent. Any other status
                        // (not required, unknown) ends the flow with false, as when no form is
                        // available.
                        int myState = consentInformation.getConsentStatus();

                        // If consent is required
                        if (myState == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(@Nullable FormError formError) {

                                    if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {

                                        callback.gdprDone(true);
                                    }

                                    // Reloading after dismissal shows the form again while consent
                                    // is still required. Once consent is obtained, the reload
                                    // reaches the OBTAINED branch, so gdprDone(true) can fire a
                                    // second time and the listener must accept repeats.
                                    loadForm();
                                }
                            });
                        } else if(myState == ConsentInformation.ConsentStatus.OBTAINED) {

                            Log.d(TAG, "OBTAINED");
                            callback.gdprDone(true);
                        } else {

                            callback.gdprDone(false);
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(@NonNull FormError formError) {

                        // コンセントフォームの取得時にエラーが発生したときの表示
                        failedMessage();
                    }
                }
        );
    }
}
