/*
 * Robolectric tests of the memo editor, the fragment tagged "MEMO", reached through MainActivity.
 * Every test launches the app fresh, sometimes after writing a setting first. It draws by sending
 * raw touch events to the drawing view, and presses buttons by clicking them. Results are read
 * from the undo and redo button alpha (128 dim, 255 full), from the pen size text, and from the
 * PNG columns of the memo row in the database. Dialogs are read through ShadowDialog and shared
 * files from the cache directory. Native graphics mode gives real pixels, so the drawn colours and
 * the stroke width can be counted.
 */
package jp.zallalix.android.ideamemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The memo editor, opened with + from the list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest extends AppTest {

    private MainActivity activity;

    /**
     * The click posts a fragment transaction, and idling the main looper commits it before the
     * editor is looked up.
     */
    private SecondFragment openEditor() {
        activity.findViewById(R.id.buttonNew).performClick();
        idle();
        return editor();
    }

    private SecondFragment editor() {
        // Null while no editor fragment is attached.
        return (SecondFragment) activity.getSupportFragmentManager().findFragmentByTag("MEMO");
    }

    private void click(int id) {
        // Idling after each click lets any posted work, such as dialogs or saves, finish before
        // the test asserts.
        editor().requireView().findViewById(id).performClick();
        idle();
    }

    private int alpha(int id) {
        // 128 means nothing to undo or redo, and 255 means something is available.
        return ((ImageButton) editor().requireView().findViewById(id)).getImageAlpha();
    }

    private String size() {
        return ((TextView) editor().requireView().findViewById(R.id.textViewSize)).getText().toString();
    }

    // One finger stroke across the drawing view.
    private void stroke() {
        View v = editor().requireView().findViewById(R.id.drawView);
        long t = SystemClock.uptimeMillis();
        // Down at (20,20), a move to (150,120), and up at (280,200), each 10 ms apart, so the view
        // records one stroke with a real move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 120, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 280, 200, 0));
    }

    /**
     * which is a DialogInterface.BUTTON_* constant, pressed on the most recently shown dialog.
     */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private MyMemoData row(int id) {
        // Reads the memo row back from the database by id, so the test sees what was saved rather
        // than what is on screen.
        return new MyDBAccess(activity).targetItem(id);
    }

    private static Bitmap image(byte[] png) {
        // Fails the test when the image column was never written.
        assertNotNull(png);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static int pixels(Bitmap b, int color) {
        // Only exact ARGB matches count, so antialiased edge pixels of a stroke are left out.
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    private static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Only Boolean and Integer values are handled; anything else fails the cast.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putInt(key, (Integer) value);
        // commit writes at once, so the setting is in place before launch reads it.
        e.commit();
    }

    @Test
    public void strokesAreSavedWithQuarterThumbnailOnBack() {
        activity = launch();
        int id = openEditor().memodata.getId();
        View layout = editor().requireView().findViewById(R.id.drawViewLayout);
        // The layout must already be measured, because the saved image is expected to have exactly
        // its size.
        assertTrue(layout.getWidth() > 0 && layout.getHeight() > 0);
        click(R.id.btnRed);
        stroke();

        activity.onBackPressed();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FOLDER").isVisible());
        Bitmap full = image(row(id).getMemoimage());
        Bitmap thumb = image(row(id).getThumbnailimage());
        assertEquals(layout.getWidth(), full.getWidth());
        assertEquals(layout.getHeight(), full.getHeight());
        // The red button's pen colour must appear exactly in the saved image.
        assertTrue(pixels(full, Color.parseColor("#ff3036")) > 0);
        // A quarter of each side with integer division, so a width of 401 gives 100.
        assertEquals(full.getWidth() / 4, thumb.getWidth());
        assertEquals(full.getHeight() / 4, thumb.getHeight());
    }

    @Test
    public void undoRedoButtonsFollowTheCounts() {
        activity = launch();
        openEditor();
        // A new editor has nothing to undo or redo.
        assertEquals(128, alpha(R.id.buttonUndo));
        assertEquals(128, alpha(R.id.buttonRedo));
        stroke();
        assertEquals(255, alpha(R.id.buttonUndo));
        click(R.id.buttonUndo);
        assertEquals(128, alpha(R.id.buttonUndo));
        assertEquals(255, alpha(R.id.buttonRedo));
        click(R.id.buttonRedo);
        assertEquals(255, alpha(R.id.buttonUndo));
        assertEquals(128, alpha(R.id.buttonRedo));
        // A new stroke drops what could be redone.
        click(R.id.buttonUndo);
        stroke();
        assertEquals(255, alpha(R.id.buttonUndo));
        assertEquals(128, alpha(R.id.buttonRedo));
    }

    @Test
    public void trashClearsOnlyAfterOk() {
        activity = launch();
        int id = openEditor().memodata.getId();
        stroke();
        click(R.id.btnTrash);
        // Cancelling keeps the stroke.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(255, alpha(R.id.buttonUndo));
        click(R.id.btnTrash);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(128, alpha(R.id.buttonUndo));

        activity.onBackPressed();
        idle();
        Bitmap saved = image(row(id).getMemoimage());
        // After clearing, the saved image is all white, so the stroke left no trace.
        assertEquals(saved.getWidth() * saved.getHeight(), pixels(saved, Color.WHITE));
    }

    @Test
    public void oneTapTrashSetting() {
        setting("TrashSetting", true);
        activity = launch();
        openEditor();
        // With TrashSetting on, the confirming trash button is hidden and btnOneTrash clears
        // straight away.
        assertEquals(View.GONE, editor().requireView().findViewById(R.id.btnTrash).getVisibility());
        stroke();
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(R.id.btnOneTrash);
        assertEquals(128, alpha(R.id.buttonUndo));
        // No new dialog was shown.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void penSizeIsSharedExceptWhite() {
        activity = launch();
        openEditor();
        // Sizes are shared by all colours except white: black's 10 becomes 11 and red shows 11,
        // white keeps its own 10 and goes to 9, and black then shows 11 again.
        assertEquals("10", size());
        click(R.id.buttonSizePlus);
        assertEquals("11", size());
        click(R.id.btnRed);
        assertEquals("11", size());
        click(R.id.btnWhite);
        assertEquals("10", size());
        click(R.id.buttonSizeMinus);
        assertEquals("9", size());
        click(R.id.btnBlack);
        assertEquals("11", size());
    }

    @Test
    public void penSizePerColourSetting() {
        // With PenSizeSetting, each colour keeps its own size: black goes to 11, red starts at 10
        // and goes to 9, and each colour shows its own value when chosen again.
        setting("PenSizeSetting", true);
        activity = launch();
        openEditor();
        click(R.id.buttonSizePlus);
        click(R.id.btnRed);
        assertEquals("10", size());
        click(R.id.buttonSizeMinus);
        click(R.id.btnBlack);
        assertEquals("11", size());
        click(R.id.btnRed);
        assertEquals("9", size());
    }

    /**
     * Both tables use the same order. IMAGES row 0 holds the unselected images and row 1 the
     * selected ones.
     */
    private static final int[] BUTTONS = {R.id.btnBlack, R.id.btnWhite, R.id.btnRed, R.id.btnBlue,
            R.id.btnYellow, R.id.btnGreen, R.id.btnOrange};
    private static final int[][] IMAGES = {
            {R.drawable.black0, R.drawable.white0, R.drawable.red0, R.drawable.blue0,
                    R.drawable.yellow0, R.drawable.green0, R.drawable.orange0},
            {R.drawable.black1, R.drawable.white1, R.drawable.red1, R.drawable.blue1,
                    R.drawable.yellow1, R.drawable.green1, R.drawable.orange1}};

    // Only the chosen colour's button shows its selected image.
    private void assertSelected(int chosen) {
        for (int i = 0; i < 7; i++) {
            ImageButton b = editor().requireView().findViewById(BUTTONS[i]);
            // The resource the drawable was created from tells which image the button shows.
            assertEquals(IMAGES[i == chosen ? 1 : 0][i], shadowOf(b.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void colourButtonsSwitchTheSelection() {
        activity = launch();
        openEditor();
        assertSelected(0);
        // Goes from the last button down to black, so black, the default, is also checked after it
        // has been deselected.
        for (int i = 6; i >= 0; i--) {
            click(BUTTONS[i]);
            assertSelected(i);
        }
    }

    @Test
    public void defaultColourSetting() {
        // Index 3 in BUTTONS is blue.
        setting("DefColSetting", 3);
        activity = launch();
        openEditor();
        assertSelected(3);
    }

    @Test
    public void shareSendsPngThroughFileProvider() throws Exception {
        activity = launch();
        openEditor();
        stroke();
        click(R.id.buttonShare);

        File[] files = new File(activity.getCacheDir(), "share_cache").listFiles();
        // Exactly one PNG is written to cache/share_cache, and it holds the stroke in the default
        // black.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        assertTrue(pixels(image(Files.readAllBytes(files[0].toPath())), Color.BLACK) > 0);
        // The chooser wraps the send intent, which carries a content URI from the app's
        // FileProvider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("jp.zallalix.android.ideamemo.fileprovider", uri.getAuthority());
        assertEquals("image/png", send.getType());
    }

    @Test
    public void newSavesThisMemoAndOpensTheNext() {
        activity = launch();
        int first = openEditor().memodata.getId();
        stroke();
        click(R.id.buttonNew);

        int second = editor().memodata.getId();
        // New saves the current memo and opens a fresh editor with another id.
        assertNotEquals(first, second);
        assertTrue(editor().isVisible());
        assertTrue(pixels(image(row(first).getMemoimage()), Color.BLACK) > 0);
        // The back stack still holds one entry after New.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void pauseSavesTheDrawing() {
        activity = launch();
        int id = openEditor().memodata.getId();
        stroke();
        // Pausing alone, without Back, already stores the drawing.
        controller.pause();
        assertTrue(pixels(image(row(id).getMemoimage()), Color.BLACK) > 0);
    }

    private static String hintTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.titleHint)).getText().toString();
    }

    @Test
    public void hintsShowOnceOnFirstOpen() {
        activity = launch();
        openEditor();
        assertEquals(activity.getString(R.string.hint_title_1), hintTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the first page is confirmed, a dialog is still showing and its title is the second
        // page's.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.hint_title_2), hintTitle());
        answer(DialogInterface.BUTTON_POSITIVE);

        activity.onBackPressed();
        idle();
        // After both pages were seen, reopening the editor shows no further dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        openEditor();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    // Size 10 maps to 3 + 97 * 0.1 = 12.7 px on any screen, not that many dp.
    @Test
    @Config(qualifiers = "xxhdpi")
    public void penWidthIsInPixelsOnDenseScreens() {
        activity = launch();
        int id = openEditor().memodata.getId();
        View v = editor().requireView().findViewById(R.id.drawView);
        long t = SystemClock.uptimeMillis();
        // A flat stroke along y = 100, so the column at x = 150 crosses it once.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 280, 100, 0));
        activity.onBackPressed();
        idle();
        Bitmap full = image(row(id).getMemoimage());
        int width = 0;
        for (int y = 0; y < full.getHeight(); y++)
            if (full.getPixel(150, y) != Color.WHITE) width++;
        // 12 to 15 allows for antialiasing around 12.7 px. A width in dp at xxhdpi, density 3,
        // would be about 38 px and fail.
        assertTrue(String.valueOf(width), width >= 12 && width <= 15);
    }

    @Test
    public void hintPageAndNextSurviveRecreation() {
        activity = launch();
        openEditor();
        // Recreating while page 1 shows brings page 1 back; after advancing, a second recreation
        // keeps page 2.
        activity = controller.recreate().get();
        idle();
        assertEquals(activity.getString(R.string.hint_title_1), hintTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.hint_title_2), hintTitle());
        activity = controller.recreate().get();
        idle();
        assertEquals(activity.getString(R.string.hint_title_2), hintTitle());
    }
}
