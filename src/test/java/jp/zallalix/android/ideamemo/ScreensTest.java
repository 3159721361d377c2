/*
 * Opens each screen reachable from MainActivity's menu and checks what it stores, shows or starts.
 * follow takes the intent that the current screen just started, checks its target class and builds
 * that activity from the same intent. follow also keeps that intent in started, so that
 * receiveResult can return to MainActivity, which is when MainActivity reads settings and add-on
 * state again. Settings are checked in the default shared preferences. The support screen is
 * checked for its mail intent (with and without a mail app), credits, update info and hint paging.
 * The update screen is checked for its text and store links, and the add-on screen for the banner
 * and menu before and after a purchase.
 */
package jp.zallalix.android.ideamemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens reached from MainActivity's menu: Settings, Support (with credits, update info and
 * hints) and Add-on.
 */
public class ScreensTest extends AppTest {

    // The intent that started the last screen followed, for receiveResult.
    private Intent started;

    // Starts the screen that `from` has just started, from the intent it used.
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the next queued started intent; when the screen started nothing this is null and
        // the test fails on the next line.
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // setup drives the new activity through create, start and resume, so its views can be
        // clicked at once.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private <T extends Activity> T fromMenu(MainActivity main, int itemId, Class<T> cls) {
        shadowOf(main).clickMenuItem(itemId);
        return follow(main, cls);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String hintTitle(SupportActivity support) {
        idle();
        // idle runs first so the hint dialog fragment has been added before it is looked up by its
        // "hintdialog" tag.
        DialogFragment hint = (DialogFragment) support.getSupportFragmentManager().findFragmentByTag("hintdialog");
        return ((TextView) hint.getDialog().findViewById(R.id.titleHint)).getText().toString();
    }

    // Each change is stored at once; MainActivity reads the settings on return.
    @Test
    public void settingsAreStoredAndReadOnReturn() {
        MainActivity main = launch();
        SettingsActivity settings = fromMenu(main, R.id.action_settings, SettingsActivity.class);
        // Each switch starts off on a fresh install, so one click turns it on.
        settings.findViewById(R.id.switch1).performClick();
        settings.findViewById(R.id.switch2).performClick();
        settings.findViewById(R.id.switch3).performClick();
        // The red button stores colour index 2 under DefColSetting.
        settings.findViewById(R.id.btnRed).performClick();

        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("PenSizeSetting", false));
        assertTrue(prefs.getBoolean("ShowDateSetting", false));
        assertTrue(prefs.getBoolean("TrashSetting", false));
        // The -1 default makes a missing key fail instead of passing.
        assertEquals(2, prefs.getInt("DefColSetting", -1));
        // MainActivity has not seen the new value yet, because it reads settings only when the
        // screen returns.
        assertFalse(main.blSettingShowDate);

        // Returns from Settings using the intent that started it, which is what makes MainActivity
        // read the stored values.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(main.blSettingShowDate);
        assertTrue(main.blSettingPenSize);
        assertTrue(main.blSettingTrash);

        // Opened again, the screen shows what was stored.
        SettingsActivity again = fromMenu(main, R.id.action_settings, SettingsActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.switch2)).isChecked());
        // The settings fragment is the only fragment, so index 0 is it; current_color is loaded
        // from the stored index.
        MySettingsFragment fragment = (MySettingsFragment) again.getSupportFragmentManager().getFragments().get(0);
        assertEquals(2, fragment.current_color);
    }

    // E-mail (or the no-mail dialog), credits, update info and the two hint pages.
    @Test
    public void supportScreen() throws Exception {
        MainActivity main = launch();
        SupportActivity support = fromMenu(main, R.id.action_info, SupportActivity.class);

        support.findViewById(R.id.buttonEmail).performClick();
        // With no app that handles mailto, nothing is started and the no-mail dialog is shown.
        assertNull(shadowOf(support).getNextStartedActivity());
        AlertDialog noMail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(support.getString(R.string.support_nomail),
                ((TextView) noMail.findViewById(android.R.id.message)).getText().toString());
        noMail.dismiss();

        // An e-mail app that takes mailto: links.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // Registers an activity whose filter accepts SENDTO on the mailto scheme, so the next
        // click finds a handler.
        shadowOf(support.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(support.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        support.findViewById(R.id.buttonEmail).performClick();
        Intent mail = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail has no address; the subject and body travel as extras.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(support.getString(R.string.support_mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the SDK level and device model, each on its own line.
        assertTrue(body, body.contains("sdk: " + Build.VERSION.SDK_INT + "\n")
                && body.contains("device: " + Build.MODEL + "\n"));

        support.findViewById(R.id.buttonInfo).performClick();
        InfoActivity info = follow(support, InfoActivity.class);
        assertEquals(support.getString(R.string.credithtml), started.getStringExtra("html"));
        // The credits text is the first child of the screen's first content view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        String credits = ((TextView) scroll.getChildAt(0)).getText().toString();
        // The library name must appear, and no "<" may remain, so the HTML extra was rendered as
        // text.
        assertTrue(credits, credits.contains("Zip4j") && !credits.contains("<"));

        support.findViewById(R.id.buttonUpdate).performClick();
        follow(support, UpdateInfoActivity.class);

        support.findViewById(R.id.buttonShowHelp).performClick();
        assertEquals(support.getString(R.string.hint_title_1), hintTitle(support));
        DialogFragment page0 = (DialogFragment) support.getSupportFragmentManager().findFragmentByTag("hintdialog");
        ((AlertDialog) page0.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(support.getString(R.string.hint_title_2), hintTitle(support));
    }

    // The update text and the three store pages.
    @Test
    public void updateInfoScreen() {
        MainActivity main = launch();
        SupportActivity support = fromMenu(main, R.id.action_info, SupportActivity.class);
        support.findViewById(R.id.buttonUpdate).performClick();
        UpdateInfoActivity update = follow(support, UpdateInfoActivity.class);

        // The update text is the recent heading and the short message, then a blank line, then the
        // full message.
        assertEquals(update.getString(R.string.update_recent) + update.getString(R.string.update_message_small)
                + "\n\n" + update.getString(R.string.update_message), text(update, R.id.text_update));

        String store = "https://play.google.com/store/apps/details?id=jp.zallalix.android.";
        int[] buttons = {R.id.btn_app1, R.id.btn_app2, R.id.btn_app3};
        String[] apps = {"birthday", "web", "notepad"};
        // Each of the three buttons must start a VIEW intent for the store page of its matching
        // app id.
        for (int i = 0; i < 3; i++) {
            update.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(update).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(store + apps[i], view.getDataString());
        }
    }

    // Unpaid here keeps the banner; a completed "removeads" purchase removes it on return.
    @Test
    public void addonUnpaidThenPurchased() throws Exception {
        MainActivity main = launch();
        AddonActivity addon = fromMenu(main, R.id.action_addon, AddonActivity.class);
        idle();
        // Billing is unavailable in this run, so buying is disabled and no add-on preference is
        // written.
        assertEquals(addon.getString(R.string.addon_unavailable), text(addon, R.id.textAddonStatus));
        assertFalse(addon.findViewById(R.id.buttonBuy).isEnabled());
        assertFalse(prefs().contains("addon_nobanner"));

        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Before purchase the banner keeps its height and the add-on menu item stays visible.
        assertTrue(main.findViewById(R.id.adView).getLayoutParams().height > 0);
        assertTrue(toolbar.getMenu().findItem(R.id.action_addon).isVisible());

        addon = fromMenu(main, R.id.action_addon, AddonActivity.class);
        idle();
        // Passes a completed removeads purchase straight to the callback, with no billing
        // connection.
        addon.onPurchaseCompleted(new Purchase(
                "{\"productIds\":[\"removeads\"],\"purchaseState\":1,\"acknowledged\":true}", ""));
        assertEquals(addon.getString(R.string.addon_purchased), text(addon, R.id.textAddonStatus));
        assertFalse(addon.findViewById(R.id.buttonBuy).isEnabled());
        // The purchase is saved to preferences, where MainActivity reads it when the add-on screen
        // returns.
        assertTrue(PrefAccessAddon.loadRemoveAdsPref(addon));

        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        // After the return the banner is collapsed to zero height, and the add-on menu item is
        // hidden.
        assertEquals(0, main.findViewById(R.id.adView).getLayoutParams().height);
        assertFalse(toolbar.getMenu().findItem(R.id.action_addon).isVisible());
    }
}
