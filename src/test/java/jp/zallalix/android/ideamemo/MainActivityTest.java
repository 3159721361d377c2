/*
 * Robolectric tests for how MainActivity starts up and how its menu, dialogs and stored
 * preferences behave, each starting the screen through the base class's launch(). Several tests
 * write default SharedPreferences or the review counter before calling launch(), because startup
 * reads them once: a stored version name chooses between the first-run dialog and the update page,
 * the review counter decides whether a review dialog opens, and the remove-ads flag decides
 * whether the banner gets a height and an ad. Dialog and started-activity checks go through
 * Robolectric shadows. One test changes the JVM default Locale and puts it back in a finally
 * block, since other tests run in the same process.
 */
package jp.zallalix.android.ideamemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivityTest extends AppTest {

    /**
     * Reads the Toolbar's own menu, so visibility checks see the items as the activity set them on
     * that toolbar.
     */
    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The banner container: its layout height is above zero while ads are allowed and 0 once they
     * are removed, and its first child is an AdView only after an ad was added.
     */
    private static FrameLayout banner(MainActivity activity) {
        return activity.findViewById(R.id.adView);
    }

    /**
     * Reads the standard android.R.id.message view, so this works for both the appcompat and the
     * framework AlertDialog returned by ShadowDialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Toolbar, folder grid, banner with the ad, first-run dialog; update page after a version change.
    @Test
    public void launchShowsListBannerAndFirstRunDialog() {
        MainActivity activity = launch();

        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        // The folder list is looked up by its fragment tag "FOLDER".
        Fragment folder = activity.getSupportFragmentManager().findFragmentByTag("FOLDER");
        assertTrue(folder instanceof FirstFragment && folder.isVisible());
        assertTrue(folder.getView().findViewById(R.id.gridView).isShown());
        // Under the default test locale no consent is asked, so the banner is sized and already
        // holds an AdView at launch.
        assertTrue(banner(activity).getLayoutParams().height > 0);
        assertTrue(banner(activity).getChildAt(0) instanceof AdView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.FirstMessage), message(dialog));
        // No stored version name gives the first-run dialog, and no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionChangeOpensUpdatePage() {
        // commit() writes synchronously, so the old version name "1.0" is stored before launch()
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("version_name", "1.0").commit();
        MainActivity activity = launch();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateInfoActivity.class.getName(), next.getComponent().getClassName());
        // When the update page opens, the first-run dialog is not shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // EU consent dialog, agree -> ads load and Privacy shows; Privacy asks again.
    @Test
    public void euConsentThenPrivacyAsksAgain() {
        Locale saved = Locale.getDefault();
        // Under a German default locale the consent dialog opens before any ad loads.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity activity = launch();
            android.app.AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(consent.isShowing());
            // No child yet: the ad waits for consent.
            assertEquals(0, banner(activity).getChildCount());

            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(banner(activity).getChildAt(0) instanceof AdView);
            assertTrue(menu(activity).findItem(R.id.action_privacy).isVisible());

            shadowOf(activity).clickMenuItem(R.id.action_privacy);
            idle();
            android.app.AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            // A different dialog object proves Privacy builds a new consent dialog and does not
            // only show the old one again.
            assertNotSame(consent, again);
            assertTrue(again.isShowing());
        } finally {
            Locale.setDefault(saved);
        }
    }

    // The menu's Review, Settings, Info and Add-on.
    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = launch();
        // Outside the consent locale the Privacy item stays hidden.
        assertFalse(menu(activity).findItem(R.id.action_privacy).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_review);
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pls_review_msg), message(review));
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MainActivity.app_url, store.getDataString());
        // Agreeing to review stores 610 as the counter.
        assertEquals(610, PrefAccessCommon.loadReviewChallengePref(activity));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes each intent as it returns it, so each assertion sees only
        // the intent the click just before it started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_addon);
        assertEquals(AddonActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Back (key) and Up at the top level finish the activity.
    @Test
    public void backAndUpAtTopLevelFinish() {
        MainActivity activity = launch();
        // Both a down and an up event are sent, since the framework handles Back on key up after a
        // matching key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // A new launch is needed because the first activity is already finishing.
        activity = launch();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    // The launcher shortcut opens a new memo at once.
    @Test
    public void shortcutOpensNewMemo() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("shortcut", 1));

        Fragment memo = activity.getSupportFragmentManager().findFragmentByTag("MEMO");
        assertTrue(memo instanceof SecondFragment && memo.isVisible());
        // An empty parent key selects the top level, where exactly one row proves the shortcut
        // created one memo.
        MyDBAccess dba = new MyDBAccess(activity);
        dba.setMykeyparent("");
        assertEquals(1, dba.createCurrentMemoArray().size());
    }

    // Unpaid keeps the banner and Add-on; a purchased "removeads" hides them and is kept.
    @Test
    public void removeAdsPurchaseHidesBannerAndItems() throws Exception {
        MainActivity activity = launch();
        assertTrue(banner(activity).getLayoutParams().height > 0);
        assertTrue(menu(activity).findItem(R.id.action_addon).isVisible());

        // A purchase of product "removeads" in purchaseState 1, already acknowledged, passed
        // straight to the completion callback.
        activity.onPurchaseCompleted(new Purchase(
                "{\"productIds\":[\"removeads\"],\"purchaseState\":1,\"acknowledged\":true}", ""));
        // Advances the paused main looper by two seconds so that tasks posted with a delay up to
        // that long run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, banner(activity).getLayoutParams().height);
        assertFalse(menu(activity).findItem(R.id.action_addon).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_privacy).isVisible());
        // The flag is stored, which the next launch relies on.
        assertTrue(PrefAccessAddon.loadRemoveAdsPref(activity));

        // The next start reads the stored flag: no banner, no ad.
        activity = launch();
        assertEquals(0, banner(activity).getLayoutParams().height);
        assertEquals(0, banner(activity).getChildCount());
    }

    // The 100th resume asks for a review; after Yes it never asks again.
    @Test
    public void hundredthResumeAsksForReviewOnce() {
        // With 99 stored, the resume during launch is the 100th.
        PrefAccessCommon.saveReviewChallengePref(RuntimeEnvironment.getApplication(), 99);
        MainActivity activity = launch();

        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pls_review_msg), message(review));
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Without the stored 610, one of these 100 resumes would ask again.
        for (int i = 0; i < 100; i++)
            controller.pause().resume();
        idle();
        // The same latest dialog means no new review dialog was shown during the 200 lifecycle
        // calls.
        assertSame(review, ShadowDialog.getLatestDialog());
        assertEquals(610, PrefAccessCommon.loadReviewChallengePref(activity));
    }

    // CheckInstall: same version 0; "1.4.2..." to "1.4..." 0; "1.4.2" to another line 2.
    @Test
    public void checkInstallBranches() {
        MainActivity activity = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Launch has just stored the installed version, so the check finds no change.
        assertEquals(0, activity.CheckInstall(prefs));

        prefs.edit().putString("version_name", "1.4.2").commit();
        assertEquals(2, activity.CheckInstall(prefs));

        // Changes the installed versionName held by Robolectric's package manager to "1.4.5".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.4.5";
        // Stores "1.4.2" again so this check starts from the same value, whatever the call just
        // before wrote.
        prefs.edit().putString("version_name", "1.4.2").commit();
        assertEquals(0, activity.CheckInstall(prefs));
        // On this branch the stored name is updated to the installed one.
        assertEquals("1.4.5", prefs.getString("version_name", ""));
    }

    // isShowReviewDialog: asks at every 100th call up to 600, then stops counting at 610.
    @Test
    public void reviewCountAsksAtHundredsUpToSixHundred() {
        MainActivity activity = launch();
        // Resets the counter after launch, so counting starts at zero whatever launch() stored.
        PrefAccessCommon.saveReviewChallengePref(activity, 0);
        List<Integer> asked = new ArrayList<>();
        // Records the call numbers, 1 to 1000, for which the dialog would be shown.
        for (int i = 1; i <= 1000; i++)
            if (Utils.isShowReviewDialog(activity))
                asked.add(i);

        assertEquals(Arrays.asList(100, 200, 300, 400, 500, 600), asked);
        assertEquals(610, PrefAccessCommon.loadReviewChallengePref(activity));
    }
}
