/*
 * Drives FileActivity on Robolectric's storage root through listing and navigation, categories
 * built from the file index, search, new folders, sorting, view mode, refresh, multi-selection
 * with its copy, move, delete, share and zip actions, opening files and the long-press menu. Each
 * test writes files with chosen sizes and modification times so the list order is known, opens the
 * screen with intent extras, and reads the adapter's items. Every interaction is followed by
 * idling the main looper, so posted work has finished before the asserts.
 */
package com.dalritro.play.activity;

import static com.dalritro.play.TestUtil.file;
import static com.dalritro.play.TestUtil.idle;
import static com.dalritro.play.TestUtil.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritro.play.AdIds;
import com.dalritro.play.R;
import com.dalritro.play.adapter.BaseListAdapter;
import com.dalritro.play.db.DocFileScanService;
import com.dalritro.play.util.FileOperations;
import com.dalritro.play.util.PrefUtils;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipFile;

/**
 * The file screen, opened with the extras the start screen sends. The app's pool runs its tasks in
 * place here, so each listing is complete once the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    /**
     * The app's own executor, kept here so that tearDown can put it back.
     */
    ExecutorService pool;
    File root;

    @Before
    public void setUp() {
        pool = AdIds.executor;
        // A direct executor runs each task on the thread that submits it, so listings load in line
        // with the test and no pool work spills into the next test.
        AdIds.executor = MoreExecutors.newDirectExecutorService();
        root = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        // Puts the shared static executor back for the tests that run after this one.
        AdIds.executor = pool;
    }

    FileActivity openStorage() {
        // bundle_params2 carries the folder to list, as MainActivity's storage button sends it.
        return open(new Intent().putExtra("bundle_params2", root.getAbsolutePath()));
    }

    FileActivity openCategory(int category) {
        // Category mode: bundle_params holds the category number and bundle_params1 is set.
        FileActivity activity = open(new Intent().putExtra("bundle_params", category).putExtra("bundle_params1", true));
        // Android runs the index scan that the screen started.
        Intent started;
        do {
            // getNextStartedService pops the queue, so this loop skips other started services
            // until it reaches the index scan; it relies on the screen having queued that scan.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(DocFileScanService.class.getName()));
        // Robolectric never runs started services itself, so the scan is created and given a start
        // command with start id 1 here, which fills the index before the list is read.
        Robolectric.buildService(DocFileScanService.class).create().startCommand(0, 1);
        idle();
        return activity;
    }

    FileActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), FileActivity.class);
        // setup takes the activity through create, start and resume; the idle that follows
        // finishes the listing posted to the main looper.
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static List<String> names(FileActivity activity) {
        List<String> names = new ArrayList<>();
        // Names come out in the adapter's order, which is the order the tests compare.
        for (File file : activity.fileAdapter.items) {
            names.add(file.getName());
        }
        return names;
    }

    static void click(FileActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void clickDialog(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static void select(FileActivity activity, int... positions) {
        click(activity, R.id.mulit_select);
        for (int position : positions) {
            // Each tap toggles a row, so naming a position twice leaves it unselected.
            row(activity.fileList, position).performClick();
        }
    }

    static void back(FileActivity activity) {
        // The key goes straight to onKeyDown, so the screen's own back handling decides between
        // going up a folder, leaving multi-select and finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void browseListsVisibleEntriesNewestFirstAndNavigates() throws Exception {
        File docs = new File(root, "docs");
        // inner.txt is written before docs gets its time, because adding a file to docs updates
        // the folder's modification time. Set afterwards, docs holds 3000 s and sorts first.
        file(docs, "inner.txt", 1, 1000);
        docs.setLastModified(3000_000);
        file(root, "old.txt", 1, 1000_000);
        file(root, "new.txt", 1, 2000_000);
        // .hidden is the newest at 4000 s, yet the expected list leaves it out; the rest run
        // newest first: docs at 3000 s, new.txt at 2000 s, old.txt at 1000 s.
        file(root, ".hidden", 1, 4000_000);
        FileActivity activity = openStorage();
        assertEquals(Arrays.asList("docs", "new.txt", "old.txt"), names(activity));

        row(activity.fileList, 0).performClick();
        idle();
        assertEquals(Arrays.asList("inner.txt"), names(activity));
        LinearLayout crumbs = (LinearLayout) activity.findViewById(R.id.addresses);
        // Two crumbs: the storage root and docs.
        assertEquals(2, crumbs.getChildCount());
        assertEquals("docs", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        crumbs.getChildAt(0).performClick();
        idle();
        assertEquals(root.getAbsolutePath(), activity.currentPath);

        // Entering docs again means the first back returns to the root and only the second one
        // finishes the screen.
        row(activity.fileList, 0).performClick();
        back(activity);
        assertEquals(root.getAbsolutePath(), activity.currentPath);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoryListsIndexedFilesUnderItsTitle() throws Exception {
        // The upper-case extension still counts, since the name is lowercased before the extension
        // check.
        file(new File(root, "photos"), "pic.JPG", 1, 1000);
        file(root, "song.mp3", 1, 1000);
        file(new File(root, ".cache"), "thumb.jpg", 1, 1000);
        File secret = file(root, ".secret", 1, 1000);
        // Category 0 lists pic.JPG alone, leaving out thumb.jpg inside .cache. With no keyword and
        // no folder, searchFiles returns the category's existing index rows, here category 7's,
        // compared as sets because that query sets no order.
        FileActivity activity = openCategory(0);
        assertEquals(Arrays.asList("pic.JPG"), names(activity));
        // Hidden entries are private, and hidden folders are not walked into.
        assertEquals(new HashSet<>(Arrays.asList(secret, new File(root, ".cache"))),
                new HashSet<>(FileOperations.searchFiles(activity, 7, null, null, false)));
        assertEquals("Images", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The new-folder button stays hidden in category mode.
        assertEquals(View.GONE, activity.findViewById(R.id.new_floder).getVisibility());
    }

    @Test
    public void searchInFolderThenAcrossTheIndex() throws Exception {
        file(root, "notes.txt", 1, 1000);
        file(new File(root, "sub"), "notes2.txt", 1, 1000);
        file(root, "other.txt", 1, 1000);
        FileActivity activity = openStorage();
        // The search button reveals the search bar before a keyword can be entered.
        click(activity, R.id.search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_menu).getVisibility());
        ((EditText) activity.findViewById(R.id.search_key)).setText("notes");
        click(activity, R.id.search_btn);
        // notes2.txt in sub is missing, so a search started from a folder stays in that folder.
        assertEquals(Arrays.asList("notes.txt"), names(activity));

        FileActivity category = openCategory(3);
        EditText input = (EditText) category.findViewById(R.id.search_key);
        // In category mode the keyword is matched across the whole index, so notes2.txt in sub is
        // found. The keyboard's search action starts the search just as the button does.
        input.setText("notes2");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(Arrays.asList("notes2.txt"), names(category));
    }

    @Test
    public void newFolderTakesTheNameOrAFreeOneOrTheDefault() {
        FileActivity activity = openStorage();
        // Three tries: a new name; the same name again, which becomes box(1); and an empty name,
        // which falls back to New folder.
        for (String name : new String[]{"box", "box", ""}) {
            click(activity, R.id.new_floder);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.new_floder_name)).setText(name);
            clickDialog(dialog, R.id.comfirm);
        }
        assertTrue(new File(root, "box").isDirectory());
        assertTrue(new File(root, "box(1)").isDirectory());
        assertTrue(new File(root, "New folder").isDirectory());
    }

    @Test
    public void sortBySizeUpAndByNameDown() throws Exception {
        // Sizes of 30, 10 and 20 bytes with dates running the other way, so size order differs
        // from the default date order.
        file(root, "a.txt", 30, 3000);
        file(root, "b.txt", 10, 2000);
        file(root, "c.txt", 20, 1000);
        FileActivity activity = openStorage();
        click(activity, R.id.sort);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.file_size).performClick();
        clickDialog(dialog, R.id.sort_up);
        // Ascending size gives b at 10, c at 20 and a at 30.
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), names(activity));

        click(activity, R.id.sort);
        // The dialog object from the first sort is reused, which holds only if the screen shows
        // the same sort dialog again. Descending by name gives c, b, a.
        dialog.findViewById(R.id.file_name).performClick();
        clickDialog(dialog, R.id.sort_down);
        assertEquals(Arrays.asList("c.txt", "b.txt", "a.txt"), names(activity));
    }

    @Test
    public void viewSwitchesToGridAndIsKept() {
        FileActivity activity = openStorage();
        click(activity, R.id.view);
        assertTrue(activity.fileList.getLayoutManager() instanceof GridLayoutManager);
        // The grid choice is stored as 1 under view_show_type.
        assertEquals(1, PrefUtils.getInt(activity, "view_show_type"));
        // A second screen reads the setting back and starts in grid, with the adapter in mode 1.
        FileActivity next = openStorage();
        assertTrue(next.fileList.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, next.fileAdapter.viewMode);
    }

    @Test
    public void refreshButtonAndReceivedFileBroadcastReload() throws Exception {
        FileActivity activity = openStorage();
        // Written after the first listing, so only the refresh can make it appear.
        file(root, "one.txt", 1, 1000);
        click(activity, R.id.refresh);
        assertEquals(Arrays.asList("one.txt"), names(activity));
        file(root, "two.txt", 1, 2000);
        // The broadcast makes the screen list again; two.txt at 2000 ms sorts before one.txt at
        // 1000 ms.
        activity.sendBroadcast(new Intent("com.dalritro.play.RECIVER_FILE_REFRESH_ACTION"));
        idle();
        assertEquals(Arrays.asList("two.txt", "one.txt"), names(activity));

        // A folder gone from storage since it was opened can't be listed, and the loading ends.
        File gone = new File(root, "gone");
        gone.mkdirs();
        // gone carries the current clock as its time, far newer than the test files, so after this
        // refresh it is row 0 and the tap opens it.
        click(activity, R.id.refresh);
        row(activity.fileList, 0).performClick();
        idle();
        gone.delete();
        click(activity, R.id.refresh);
        // Refreshing a folder that no longer exists must still close the loading dialog.
        assertFalse(activity.loadingDialog.isShowing());
    }

    @Test
    public void multiSelectTogglesRowsAllNoneAndBackLeaves() throws Exception {
        file(root, "x.txt", 1, 2000);
        file(root, "y.txt", 1, 1000);
        FileActivity activity = openStorage();
        // Rows 0 and 1 are x.txt at 2000 ms and y.txt at 1000 ms; the second tap on row 1
        // unselects y, leaving only x.
        select(activity, 0, 1, 1);
        assertEquals(Arrays.asList(new File(root, "x.txt")), activity.fileAdapter.selectedItems);
        assertTrue(((CheckBox) row(activity.fileList, 0).findViewById(R.id.file_check)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mulit_menu).getVisibility());
        click(activity, R.id.select_all);
        assertEquals(2, activity.fileAdapter.selectedItems.size());
        click(activity, R.id.select_none);
        assertTrue(activity.fileAdapter.selectedItems.isEmpty());
        // Back first leaves multi-select and hides the check boxes, without closing the screen.
        back(activity);
        assertFalse(activity.multiSelectMode);
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, row(activity.fileList, 0).findViewById(R.id.file_check).getVisibility());
    }

    @Test
    public void copyAndMoveIntoTheChosenFolder() throws Exception {
        // dest at 3000 s sorts first, so the rows are dest, a.txt, b.txt.
        new File(root, "dest").mkdirs();
        new File(root, "dest").setLastModified(3000_000);
        file(root, "a.txt", 5, 2000_000);
        file(root, "b.txt", 5, 1000_000);
        FileActivity activity = openStorage();
        select(activity, 1);
        click(activity, R.id.mulit_menu_copy);
        // Row 0 of the copy dialog's folder list is dest; the tap enters it before the confirm.
        row((RecyclerView) activity.copyDialog.findViewById(R.id.itemList), 0).performClick();
        idle();
        clickDialog(activity.copyDialog, R.id.comfirm);
        assertTrue(new File(root, "dest/a.txt").exists());
        assertTrue(new File(root, "a.txt").exists());

        // Position 2 is b.txt, still there after the copy because the root's listing is unchanged.
        select(activity, 2);
        click(activity, R.id.mulit_menu_move);
        row((RecyclerView) activity.moveDialog.findViewById(R.id.itemList), 0).performClick();
        idle();
        clickDialog(activity.moveDialog, R.id.comfirm);
        assertEquals(5, new File(root, "dest/b.txt").length());
        assertFalse(new File(root, "b.txt").exists());
        // The moved file also leaves the adapter, so the rows are now dest and a.txt.
        assertFalse(activity.fileAdapter.items.contains(new File(root, "b.txt")));

        // Copying a file into its own folder leaves it whole.
        select(activity, 1);
        click(activity, R.id.mulit_menu_copy);
        // Points the dialog straight at the root, the folder that a.txt is already in.
        activity.copyDialog.navigateTo(root.getAbsolutePath());
        clickDialog(activity.copyDialog, R.id.comfirm);
        // copyFile refuses identical source and target before opening the output stream. Opening
        // that stream would first empty the file, so the 5-byte length shows the copy was refused.
        assertEquals(5, new File(root, "a.txt").length());

        // A folder outside the storage root, such as a card's, lists its folders too.
        activity.copyDialog.navigateTo(root.getParent());
        idle();
        RecyclerView folders = (RecyclerView) activity.copyDialog.findViewById(R.id.itemList);
        assertTrue(((BaseListAdapter<?, ?>) folders.getAdapter()).getItems().contains(root));
    }

    @Test
    public void selectionActionsRefuseEmptySelectionsFoldersAndSeveralShares() throws Exception {
        // Row order: folder, a.txt, b.txt.
        new File(root, "folder").mkdirs();
        new File(root, "folder").setLastModified(3000_000);
        file(root, "a.txt", 1, 2000_000);
        file(root, "b.txt", 1, 1000_000);
        FileActivity activity = openStorage();
        click(activity, R.id.mulit_select);
        // Multi-select is on, but nothing is chosen yet.
        click(activity, R.id.mulit_menu_move);
        assertEquals("Select files first", ShadowToast.getTextOfLatestToast());
        row(activity.fileList, 0).performClick();
        click(activity, R.id.mulit_menu_copy);
        assertEquals("Folders can't be moved or copied", ShadowToast.getTextOfLatestToast());
        // With a folder in the selection, the copy dialog is not even shown.
        assertFalse(activity.copyDialog.isShowing());
        click(activity, R.id.mulit_menu_share);
        assertEquals("Folders can't be shared", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.mulit_menu_zip);
        assertEquals("Folders can't be zipped", ShadowToast.getTextOfLatestToast());
        row(activity.fileList, 1).performClick();
        // With the folder and a.txt both selected, share reports the count rather than the folder,
        // so the count is checked first.
        click(activity, R.id.mulit_menu_share);
        assertEquals("Share one file at a time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesConfirmedFiles() throws Exception {
        file(root, "a.txt", 1, 1000);
        FileActivity activity = openStorage();
        select(activity, 0);
        click(activity, R.id.mulit_menu_delete);
        // Once the delete dialog is confirmed, the file leaves both the disk and the list.
        clickDialog(activity.deleteDialog, R.id.comfirm);
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(activity.fileAdapter.items.isEmpty());
    }

    @Test
    public void shareSendsOneFileToTheChooser() throws Exception {
        File file = file(root, "a.txt", 1, 1000);
        FileActivity activity = openStorage();
        select(activity, 0);
        click(activity, R.id.mulit_menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, whose stream extra is the file's uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void zipWritesAnArchiveAndLeadsToTheZipCategory() throws Exception {
        file(root, "a.txt", 3, 2000);
        file(root, "b.txt", 4, 1000);
        FileActivity activity = openStorage();
        // Rows 0 and 1 are a.txt with 3 bytes and b.txt with 4 bytes.
        select(activity, 0, 1);
        click(activity, R.id.mulit_menu_zip);
        // zipFiles writes into ZipFile under the storage root, which holds only this archive.
        File[] zips = new File(root, "ZipFile").listFiles();
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            // Each entry is named by the file name alone and holds the file's full length.
            assertEquals(4, zip.getEntry("b.txt").getSize());
            assertEquals(3, zip.getEntry("a.txt").getSize());
        }
        assertTrue(activity.unzipCompleteDialog.isShowing());
        // Confirming switches the screen to category 5, which lists the new archive.
        clickDialog(activity.unzipCompleteDialog, R.id.comfirm);
        assertTrue(activity.isCategoryMode);
        assertEquals(5, activity.fileCategory);
        assertEquals(Arrays.asList(zips[0].getName()), names(activity));
    }

    @Test
    public void tapOnAFileOpensItAndListsItUnderRecent() throws Exception {
        File file = file(root, "a.txt", 1, 1000);
        FileActivity activity = openStorage();
        row(activity.fileList, 0).performClick();
        // A tap on a file row opens it with ACTION_VIEW on its file uri.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        // The same tap recorded the file as recent, so category 8 lists it.
        assertEquals(Arrays.asList("a.txt"), names(openCategory(8)));
    }

    @Test
    public void longPressRenamesUnlessTheNameIsEmpty() throws Exception {
        file(root, "a.txt", 1, 1000);
        FileActivity activity = openStorage();
        row(activity.fileList, 0).performLongClick();
        // Item 0 of the long-press menu is rename.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.file_name);
        name.setText("");
        clickDialog(rename, R.id.comfirm);
        // An empty name is refused and the dialog stays open.
        assertTrue(rename.isShowing());
        name.setText("b.txt");
        clickDialog(rename, R.id.comfirm);
        assertTrue(new File(root, "b.txt").exists());
        assertFalse(new File(root, "a.txt").exists());
        assertEquals(Arrays.asList("b.txt"), names(activity));
    }

    @Test
    public void longPressDetailsShowTheFile() throws Exception {
        File file = file(root, "a.txt", 5, 1000);
        FileActivity activity = openStorage();
        row(activity.fileList, 0).performLongClick();
        // Item 1 of the menu is details.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Name: a.txt", ((TextView) details.findViewById(R.id.file_name)).getText().toString());
        // The size of the 5-byte file is shown in bytes.
        assertEquals("Size: 5 bytes", ((TextView) details.findViewById(R.id.file_size)).getText().toString());
        assertEquals(file.getAbsolutePath(), ((TextView) details.findViewById(R.id.file_location)).getText().toString());
    }
}
