/*
 * Tests the screen for choosing where selected items go. Setup stores top-level folders A (holding
 * A1) and B and a memo M. Each test uses startMove to enter edit mode, select B and M and pick
 * Move; it then browses the move grid, backs out, cancels or confirms through the "move here"
 * dialog. Results are read from fragments found by tag ("MOVE", "FOLDER"), from grid cell titles
 * and the action bar title, and from the parent keys stored in the database.
 */
package jp.zallalix.android.ideamemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picking a destination for the selected folder B and memo M on the move screen. */
public class MoveFolderTest extends AppTest {

    /**
     * Reassigned when the activity is recreated, so every lookup goes to the live instance.
     */
    private MainActivity activity;
    private MyDBAccess db;
    /**
     * Key of folder A; after a move into A, it is the parent key that B and M must have.
     */
    private String keyA;
    private int idB, idM;

    // The user's earlier work: folders A (holding A1) and B, and a memo M, at the top level.
    @Before
    public void folders() throws Exception {
        db = new MyDBAccess(RuntimeEnvironment.getApplication());
        // A's key is read back through the id that addNewMemoFolder returns, so A1 can be stored
        // under it.
        keyA = db.targetItem(db.addNewMemoFolder(1, "", "A")).getMykeyfolder();
        db.addNewMemoFolder(1, keyA, "A1");
        idB = db.addNewMemoFolder(1, "", "B");
        // M gets a first argument of 0 and an empty title, unlike the folders' 1; its cell has no
        // title view.
        idM = db.addNewMemoFolder(0, "", "");
    }

    private RecyclerView grid(int id) {
        return activity.findViewById(id);
    }

    // The folder titles in a grid; a memo cell has none and shows as "".
    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // getChildCount counts only laid-out cells, which is enough for the few items these tests
        // create.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.folderTitleView);
            titles.add(t == null ? "" : t.getText().toString());
        }
        return titles;
    }

    private static void tap(RecyclerView grid, String title) {
        // A title that is not shown gives index -1, so getChildAt returns null and the test fails
        // on the click; with duplicate titles the first cell is tapped.
        grid.getChildAt(titles(grid).indexOf(title)).performClick();
        idle();
    }

    // Edit mode, select B and M, then Move in the popup.
    private void startMove() {
        activity = launch();
        shadowOf(activity).clickMenuItem(R.id.editMemos);
        idle();
        tap(grid(R.id.gridView), "B");
        // The empty title picks the memo cell, so the selection is B then M.
        tap(grid(R.id.gridView), "");
        activity.findViewById(R.id.buttonTopShare).performClick();
        idle();
        // The androidx PopupMenu shows its items in a list popup; Move is the first.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        assertEquals(activity.getString(R.string.menuMove),
                ((MenuItem) items.getAdapter().getItem(0)).getTitle().toString());
        // Clicks position 0 of the popup list; the assertion above makes sure that item is Move.
        items.performItemClick(null, 0, 0);
        idle();
    }

    private void assertBackOnList() {
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MOVE"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FOLDER").isVisible());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The three cells are A, B and M; A1 stays inside A.
        assertEquals(3, grid(R.id.gridView).getChildCount());
    }

    private void assertParents(String b, String m) {
        // An empty parent key means the item is at the top level, where setup put it.
        assertEquals(b, db.targetItem(idB).getMykeyparent());
        assertEquals(m, db.targetItem(idM).getMykeyparent());
    }

    private String moveHereMessage() {
        activity.findViewById(R.id.btnMoveTo).performClick();
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void browseLeavesOutMovedFoldersAndBackStepsOut() {
        startMove();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MOVE").isVisible());
        // Only A is offered as a destination.
        assertEquals(Arrays.asList("A"), titles(grid(R.id.gridMoveView)));

        tap(grid(R.id.gridMoveView), "A");
        assertEquals(Arrays.asList("A1"), titles(grid(R.id.gridMoveView)));
        assertEquals("A", activity.getSupportActionBar().getTitle());

        // Back goes up one level, and the title returns to the app name.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("A"), titles(grid(R.id.gridMoveView)));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // A second back at the top level leaves the move screen without moving anything.
        activity.onBackPressed();
        idle();
        assertBackOnList();
        assertParents("", "");
    }

    @Test
    public void menuCancelLeavesFromAnyDepth() {
        startMove();
        tap(grid(R.id.gridMoveView), "A");
        tap(grid(R.id.gridMoveView), "A1");
        // A1 holds nothing, yet the cancel item still ends the move from this depth.
        assertEquals(0, grid(R.id.gridMoveView).getChildCount());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.moveCancel).isVisible());

        shadowOf(activity).clickMenuItem(R.id.moveCancel);
        idle();
        assertBackOnList();
        assertParents("", "");
    }

    @Test
    public void moveHereAfterOk() {
        startMove();
        tap(grid(R.id.gridMoveView), "A");
        // The confirmation message is built from the destination folder's title.
        assertEquals(String.format(activity.getString(R.string.dlgMessageMove), "A"), moveHereMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertParents(keyA, keyA);
        // Only A is left on the main list, because B and M now sit inside it.
        assertEquals(Arrays.asList("A"), titles(grid(R.id.gridView)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MOVE"));
    }

    @Test
    public void topLevelNamedAndCancelKeepsSelectionWhereItWas() {
        startMove();
        // At the top level, the message names the top folder string instead of a folder title.
        assertTrue(moveHereMessage().contains(activity.getString(R.string.topFolder)));
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertBackOnList();
        assertParents("", "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonNew).getVisibility());
    }

    @Test
    public void moveHereStillAnswersAfterRecreation() {
        startMove();
        tap(grid(R.id.gridMoveView), "A");
        // Recreation replaces the activity, so the field must take the new instance; the dialog
        // shown afterwards must still carry out the move.
        activity = controller.recreate().get();
        idle();
        moveHereMessage();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertBackOnList();
    }
}
