/*
 * Robolectric tests for the memo grid: its bottom buttons, edit mode with selection, delete, move,
 * zip backup and gallery export, long-press actions, drag reordering and the page viewer. Each
 * test seeds rows straight through MyDBAccess with the memo() and folder() helpers, launches
 * MainActivity into the field a, drives the screen with clicks, popup-menu picks and dialog
 * buttons, then checks both the database and the views. Grid position follows the stored sort
 * value, highest first: folder() hands out 1000, 1001 and so on, while memos get small values, so
 * folders come before memos and a later folder comes before an earlier one. The backup tests wait
 * on a worker thread that posts its result dialog back to the main looper.
 */
package jp.zallalix.android.ideamemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


/** The memo grid, its bottom toolbar, edit mode and the viewer. */
public class MemoListTest extends AppTest {

    /**
     * The activity under test, set by each test from launch(); cell, tap, shown and msg all read
     * it, so they work only after that call.
     */
    private MainActivity a;

    // ---- the database as the app keeps it

    private static MyDBAccess db() {
        // A new accessor for each call, so a parent key set through setMykeyparent in one helper
        // does not carry into another.
        return new MyDBAccess(RuntimeEnvironment.getApplication());
    }

    private static byte[] png(int color) {
        // A 40 by 30 bitmap of a single colour, turned into bytes with the app's own
        // DbBitmapUtility, so tests can compare the stored bytes or decode them again.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return DbBitmapUtility.getBytes(b);
    }

    /** A memo under parent with the given sort value and image. */
    private static int memo(String parent, long sort, byte[] image) throws Exception {
        MyDBAccess d = db();
        // Kind 0 makes a memo (kind 1 a folder); the new row is loaded again, given its sort value
        // and images, and written back with updateMemoFolder.
        int id = d.addNewMemoFolder(0, parent, "");
        MyMemoData m = d.targetItem(id);
        m.setDateforsort(sort);
        m.setMemoimage(image);
        m.setThumbnailimage(image);
        d.updateMemoFolder(m);
        return id;
    }

    /**
     * Starts at 1000 for each test, since JUnit makes a new instance per test. Example: folder
     * "Box" gets 1000 and the memos 2 and 1, so the grid reads Box, memo 2, memo 1.
     */
    private long folderSort = 1000;

    /** A folder under parent, listed before the folders made earlier; returns its key. */
    private String folder(String parent, String title) throws Exception {
        MyDBAccess d = db();
        MyMemoData f = d.targetItem(d.addNewMemoFolder(1, parent, title));
        f.setDateforsort(folderSort++);
        d.updateMemoFolder(f);
        // The returned key is what memo() and folder() take as parent to put rows inside this
        // folder.
        return f.getMykeyfolder();
    }

    private static List<MyMemoData> rows(String parent) {
        MyDBAccess d = db();
        d.setMykeyparent(parent);
        // Copies the result into a new list before returning it.
        return new ArrayList<>(d.createCurrentMemoArray());
    }

    private static long rowCount() {
        // Counts every row of the memodata table whatever its parent, so removing nested folder
        // contents shows up too.
        return DatabaseUtils.queryNumEntries(
                MyDB.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), "memodata");
    }

    // ---- the screen

    private View cell(int position) {
        // Idles first so pending adapter changes are bound; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        idle();
        RecyclerView grid = a.findViewById(R.id.gridView);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search returning the first view of the type in pre-order, or null when there is
     * none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Picks an item of the popup menu that the last click opened, as a tap on its row does. */
    private static void pick(int itemId) {
        // The popup's content holds a ListView whose adapter items are the MenuItem objects of the
        // menu.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // performItemClick with a null view fires the list's click listener as a tap on
                // that row would.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private Fragment shown(String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String msg(int id) {
        return a.getString(id);
    }

    // ---- using the list

    @Test
    public void newMemoOpensEditorOnNewRow() {
        a = launch();
        tap(R.id.buttonNew);
        List<MyMemoData> memos = rows("");
        assertEquals(1, memos.size());
        assertEquals(0, memos.get(0).getKind());
        SecondFragment editor = (SecondFragment) shown("MEMO");
        assertTrue(editor.isVisible());
        // The editor is handed the new row's id as "paramMemoId".
        assertEquals(memos.get(0).getId(), editor.getArguments().getInt("paramMemoId"));
    }

    @Test
    public void newFolderFromDialog() {
        a = launch();
        tap(R.id.buttonFolder);
        AlertDialog d = dialog();
        // The folder name is typed into the first EditText found in the dialog.
        find(d.getWindow().getDecorView(), EditText.class).setText("Ideas");
        ok(d);
        List<MyMemoData> all = rows("");
        assertEquals(1, all.size());
        assertEquals(1, all.get(0).getKind());
        assertEquals("Ideas", all.get(0).getFoldertitle());
        assertEquals("Ideas", ((TextView) cell(0).findViewById(R.id.folderTitleView)).getText().toString());
    }

    @Test
    public void openFolderShowsNestedListAndBackReturns() throws Exception {
        String key = folder("", "Ideas");
        memo(key, 1, png(Color.RED));
        a = launch();
        Fragment top = shown("FOLDER");
        // Cell 0 is the folder; opening it puts a new "FOLDER" fragment on the back stack.
        cell(0).performClick();
        idle();
        Fragment nested = shown("FOLDER");
        assertTrue(nested != top && nested.isVisible());
        assertEquals("Ideas", a.getSupportActionBar().getTitle().toString());
        // Inside a folder the action bar shows Up and the folder's title.
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(1, ((RecyclerView) nested.getView().findViewById(R.id.gridView)).getAdapter().getItemCount());

        // Back pops that entry, leaving the stack empty and the top-level title without Up.
        a.onBackPressed();
        idle();
        assertTrue(shown("FOLDER").isVisible());
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(msg(R.string.app_name), a.getSupportActionBar().getTitle().toString());
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void openMemoShowsStoredImage() throws Exception {
        byte[] image = png(Color.RED);
        memo("", 1, image);
        a = launch();
        cell(0).performClick();
        idle();
        ImageView back = shown("MEMO").getView().findViewById(R.id.drawBackImage);
        Bitmap shownImage = ((BitmapDrawable) back.getDrawable()).getBitmap();
        // sameAs compares pixels, so the shown image must match the decoded stored bytes.
        assertTrue(shownImage.sameAs(DbBitmapUtility.getImage(image)));
    }

    @Test
    public void viewerPagesCountsEditsAndDeletes() throws Exception {
        a = launch();
        // Preview is disabled while the list is empty.
        assertFalse(a.findViewById(R.id.buttonPreview).isEnabled());
        // Two memos, the second made in the editor; back saves it and the list reloads.
        int older = memo("", 1, png(Color.RED));
        tap(R.id.buttonNew);
        a.onBackPressed();
        idle();
        // The editor's memo gets the first grid position, above the seeded memo with sort 1.
        int newer = rows("").get(0).getId();
        assertTrue(a.findViewById(R.id.buttonPreview).isEnabled());

        tap(R.id.buttonPreview);
        ViewerFragment viewer = (ViewerFragment) shown("VIEWER");
        RecyclerView pages = viewer.getView().findViewById(R.id.viewerView);
        TextView date = pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textCreateTime);
        // The creation date stays hidden while ShowDateSetting is off.
        assertEquals(View.GONE, date.getVisibility());
        // Scrolling one full width moves to the second page, the older memo, shown as "2 / 2".
        pages.scrollBy(pages.getWidth(), 0);
        idle();
        assertEquals("2 / 2", ((TextView) viewer.getView().findViewById(R.id.textViewerCount)).getText().toString());
        tap(R.id.btnViewerEdit);
        assertEquals(older, shown("MEMO").getArguments().getInt("paramMemoId"));
        a.onBackPressed();
        idle();

        // Show-date on (Settings writes it, MainActivity reads it on return).
        shadowOf(a).clickMenuItem(R.id.action_settings);
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("ShowDateSetting", true).commit();
        // The result is RESULT_CANCELED, so the new setting is read even without an OK result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        tap(R.id.buttonPreview);
        pages = shown("VIEWER").getView().findViewById(R.id.viewerView);
        date = pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textCreateTime);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertTrue(date.getText().toString().startsWith(msg(R.string.viewerCreateHeader)));

        // The viewer opens again on page 1, the newer memo, so that memo is the one deleted and
        // one row is left.
        tap(R.id.btnViewerTrash);
        AlertDialog d = dialog();
        assertEquals(msg(R.string.msgDeleteImage), message(d));
        ok(d);
        assertNull(db().targetItem(newer));
        assertEquals(1, rowCount());
        assertTrue(shown("FOLDER").isVisible());
    }

    @Test
    public void viewerIgnoresTapsWhileNoPageIsWhole() throws Exception {
        memo("", 1, png(Color.RED));
        memo("", 2, png(Color.BLUE));
        a = launch();
        tap(R.id.buttonPreview);
        RecyclerView pages = shown("VIEWER").getView().findViewById(R.id.viewerView);
        // Half a width leaves two pages partly visible.
        pages.scrollBy(pages.getWidth() / 2, 0);
        idle();
        // The dialog count is taken first, so no new dialog, no deletion and a still visible
        // viewer show that both taps were ignored.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(R.id.btnViewerEdit);
        tap(R.id.btnViewerTrash);
        assertTrue(shown("VIEWER").isVisible());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(2, rowCount());
    }

    @Test
    public void helpDialog() {
        a = launch();
        tap(R.id.buttonHatena);
        assertEquals(msg(R.string.HelpMessage), message(dialog()));
    }

    @Test
    public void editModeSelectsAndDeletesFoldersWithContents() throws Exception {
        String key = folder("", "Box");
        // Box holds the folder Inner, which holds a memo, plus a memo of its own; at the top the
        // memos with sort 2 and 1 follow Box, six rows in all.
        memo(folder(key, "Inner"), 1, png(Color.RED));
        memo(key, 1, png(Color.RED));
        memo("", 2, png(Color.RED));
        int kept = memo("", 1, png(Color.BLUE));
        a = launch();
        shadowOf(a).clickMenuItem(R.id.editMemos);
        idle();
        // With nothing selected, Trash and Camera each report their own message.
        tap(R.id.buttonTopTrash);
        assertEquals(msg(R.string.msgNotSelectedBoth), message(dialog()));
        tap(R.id.buttonToCamera);
        assertEquals(msg(R.string.msgNotSelectedImage), message(dialog()));

        tap(R.id.buttonAllSelect);
        // Select-all checks the memos but leaves the folder at cell 0 unchecked.
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.checkImage).getVisibility());
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.checkImage).getVisibility());
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.checkImage).getVisibility());
        cell(2).performClick();   // unselect the kept memo, select the folder
        cell(0).performClick();
        idle();
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.checkImage).getVisibility());
        assertEquals(View.INVISIBLE, cell(2).findViewById(R.id.checkImage).getVisibility());

        tap(R.id.buttonTopTrash);
        AlertDialog d = dialog();
        assertEquals(msg(R.string.deleteSelectedMessage), message(d));
        ok(d);
        // Deleting Box removes the four rows inside it as well, so only the kept memo stays.
        assertEquals(1, rowCount());
        assertEquals(kept, rows("").get(0).getId());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.gridView)).getAdapter().getItemCount());
    }

    @Test
    public void editModeMovesSelectionIntoFolder() throws Exception {
        // Target gets sort 1000 and Moved 1001, so the grid reads Moved, Target, memo.
        String target = folder("", "Target");
        String moved = folder("", "Moved");
        int m = memo("", 1, png(Color.RED));
        a = launch();
        shadowOf(a).clickMenuItem(R.id.editMemos);
        idle();
        cell(0).performClick();   // Moved, listed first
        cell(2).performClick();   // the memo
        tap(R.id.buttonTopShare);
        pick(R.id.btnMoveData);
        RecyclerView choices = shown("MOVE").getView().findViewById(R.id.gridMoveView);
        assertEquals(1, choices.getAdapter().getItemCount());   // the moved folder is left out
        idle();
        // The only choice is Target.
        choices.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        tap(R.id.btnMoveTo);
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.dlgMessageMove, "Target"), message(d));
        ok(d);
        List<MyMemoData> top = rows("");
        assertEquals(1, top.size());
        assertEquals(target, top.get(0).getMykeyfolder());
        // Target now holds the Moved folder and the memo, and only Target is left at the top.
        assertEquals(2, rows(target).size());
        assertEquals(target, db().targetItem(m).getMykeyparent());
        assertTrue(shown("FOLDER").isVisible());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.gridView)).getAdapter().getItemCount());
    }

    @Test
    public void editModeBacksUpSelectionAsZip() throws Exception {
        memo(folder("", "Sub"), 1, png(Color.RED));
        // Sort values 1000 and 1001 put the two Sub folders at cells 0 and 1 and the memo at cell
        // 2, and all three are selected.
        memo(folder("", "Sub"), 1, png(Color.RED));   // same title: gets its own directory
        memo("", 1, png(Color.BLUE));
        a = launch();
        shadowOf(a).clickMenuItem(R.id.editMemos);
        idle();
        cell(0).performClick();
        cell(1).performClick();
        cell(2).performClick();
        tap(R.id.buttonTopShare);
        pick(R.id.btnCreateZip);
        AlertDialog d = dialog();
        assertEquals(msg(R.string.msgCreateZip), message(d));
        ok(d);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The backup asks the system document picker for a file to create.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());

        File zip = File.createTempFile("backup", ".zip");
        // Returns a temporary file's Uri as the chosen document.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals(msg(R.string.doneCreateZip), message(backupResult()));

        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.contains("001.png"));
        assertTrue(names.toString(), names.contains("Sub/001.png"));
        // Each of the three memos is written as 001.png: one at the zip's root, one under Sub/ and
        // one under the second folder's separate directory.
        assertEquals(names.toString(), 3, names.stream().filter(n -> n.endsWith("001.png")).count());
    }

    // The zip is written on a worker thread, which then posts the result dialog.
    private static AlertDialog backupResult() {
        // Waits up to 200 polls of 100 ms each (20 seconds) for the worker's posted dialog, idling
        // after each poll.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
            idle();
        }
        return dialog();
    }

    @Test
    public void backupResultShowsAfterRecreation() throws Exception {
        memo("", 1, png(Color.BLUE));
        a = launch();
        shadowOf(a).clickMenuItem(R.id.editMemos);
        idle();
        cell(0).performClick();
        tap(R.id.buttonTopShare);
        pick(R.id.btnCreateZip);
        ok(dialog());
        // The chosen document opens only once the activity has been recreated.
        Uri target = Uri.parse("content://documents/backup.zip");
        CountDownLatch writing = new CountDownLatch(1), recreated = new CountDownLatch(1);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The stream supplier runs on the worker: it signals writing, then blocks until the test
        // has recreated the activity.
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(target, () -> {
            writing.countDown();
            try {
                recreated.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return zip;
        });
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(target));
        // The worker has reached the document before the recreation happens.
        assertTrue(writing.await(20, TimeUnit.SECONDS));
        a = controller.recreate().get();
        // Releasing the latch lets the worker write and post its result, which must reach the
        // recreated activity.
        recreated.countDown();
        assertEquals(msg(R.string.doneCreateZip), message(backupResult()));
        // Bytes were written to the stream.
        assertTrue(zip.size() > 0);
    }

    @Test
    public void editModeSavesSelectedMemosToGallery() throws Exception {
        // The folder sits at cell 0 and the memo at cell 1.
        folder("", "Box");
        memo("", 1, png(Color.RED));
        a = launch();
        shadowOf(a).clickMenuItem(R.id.editMemos);
        idle();
        cell(0).performClick();
        tap(R.id.buttonToCamera);
        assertEquals(msg(R.string.msgNotSelectedImage), message(dialog()));   // a folder only
        cell(1).performClick();
        tap(R.id.buttonToCamera);
        AlertDialog d = dialog();
        assertEquals(msg(R.string.saveToGallary), message(d));
        ok(d);
        List<InsertStatement> inserts =
                shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());   // memos only
        // Each image goes to the primary external images collection as an insert through the
        // content resolver.
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), inserts.get(0).getUri());
        ContentValues v = inserts.get(0).getContentValues();
        assertEquals("image/png", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The display name is IM, eight digits, an underscore, six digits, then the index 0 and
        // ".png".
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("IM\\d{8}_\\d{6}_0\\.png"));
        assertEquals(msg(R.string.imagesaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressCopiesMemoAndRenamesFolder() throws Exception {
        folder("", "Old");
        byte[] image = png(Color.RED);
        memo("", 1, image);
        a = launch();
        shadowOf(a).clickMenuItem(R.id.editMemos);
        idle();
        // Long-pressing the memo at cell 1 opens a popup menu; Copy adds a second row with the
        // same image bytes.
        cell(1).performLongClick();
        idle();
        pick(R.id.itemMemoCopy);
        List<MyMemoData> all = rows("");
        assertEquals(3, all.size());
        assertTrue(Arrays.equals(image, all.get(1).getMemoimage()));
        assertTrue(Arrays.equals(image, all.get(2).getMemoimage()));
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.gridView)).getAdapter().getItemCount());

        // Long-pressing a folder opens a rename dialog filled with its current title.
        cell(0).performLongClick();
        AlertDialog d = dialog();
        EditText name = find(d.getWindow().getDecorView(), EditText.class);
        assertEquals("Old", name.getText().toString());
        name.setText("New");
        ok(d);
        assertEquals("New", rows("").get(0).getFoldertitle());
        assertEquals("New", ((TextView) cell(0).findViewById(R.id.folderTitleView)).getText().toString());
    }

    @Test
    public void dragReorderRewritesSortOrder() throws Exception {
        // Sort values 400 down to 100 give the grid order m1, m2, m3, m4.
        int m1 = memo("", 400, null), m2 = memo("", 300, null), m3 = memo("", 200, null), m4 = memo("", 100, null);
        a = launch();
        idle();
        MemosRecyclerAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(
                ((RecyclerView) a.findViewById(R.id.gridView)).getAdapter(), MemosRecyclerAdapter.class);
        // Moving position 1 to 3 takes m2 out and puts it last: m1, m3, m4, m2.
        adapter.onMoveItem(1, 3);
        assertEquals(Arrays.asList(m1, m3, m4, m2), ids(rows("")));
        // Moving position 3 to 0 brings m2 back to the front: m2, m1, m3, m4, in both the database
        // and the adapter.
        adapter.onMoveItem(3, 0);
        assertEquals(Arrays.asList(m2, m1, m3, m4), ids(rows("")));
        assertEquals(Arrays.asList(m2, m1, m3, m4), ids(adapter));
    }

    private static List<Integer> ids(List<MyMemoData> list) {
        List<Integer> ids = new ArrayList<>();
        for (MyMemoData m : list) ids.add(m.getId());
        return ids;
    }

    private static List<Integer> ids(MemosRecyclerAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        // The adapter's item ids are the row ids, cast from long.
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add((int) adapter.getItemId(i));
        return ids;
    }

    // ---- rules

    @Test
    public void moveChoicesLeaveOutExceptedFolders() throws Exception {
        String keep = folder("", "Keep");
        String out1 = folder("", "Out1");
        String out2 = folder("", "Out2");
        folder(keep, "Nested");
        memo("", 1, null);
        MyDBAccess d = db();
        d.setMykeyparent("");
        d.setExceptFolders(new ArrayList<>());
        // Without exceptions the three top folders are offered, but neither the memo nor Nested,
        // which is inside Keep.
        assertEquals(3, d.createMoveFoldersArray().size());   // folders only
        d.setExceptFolders(new ArrayList<>(Arrays.asList(out1, out2)));
        List<MyMemoData> left = d.createMoveFoldersArray();
        assertEquals(1, left.size());
        assertEquals(keep, left.get(0).getMykeyfolder());
        // Under parent Keep the nested folder is offered.
        d.setMykeyparent(keep);
        assertEquals("Nested", d.createMoveFoldersArray().get(0).getFoldertitle());
    }
}
