package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

public class Utils {

    // The manifest's versionName.
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // The theme's colorPrimary.
    static int getColorPrimary(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    /**
     * Counts one call and asks for a review at every 100th, from 100 to 600. The Yes button of the
     * review dialog stores 610; from 610 on nothing is counted and no review is asked.
     */
    static boolean isShowReviewDialog(Context context) {
        int count = PrefAccessCommon.loadReviewChallengePref(context);
        if (count >= 610) return false;
        count++;
        PrefAccessCommon.saveReviewChallengePref(context, count);
        return count % 100 == 0;
    }
}
