/*
 * Drives the start screen's two history lists under Robolectric. A file in ReceivedFile shows in
 * the received list, opens with a view intent and is deleted only after the dialog's confirm
 * button. Paths added to StatsRepository show in the sent list; tapping one opens its file or
 * shows a toast when the file is missing, and its remove button drops the record from both the
 * list and the repository. indexOf finds rows by path, so tests don't depend on the order the
 * adapter chose.
 */
package com.dalritro.play.activity;

import static com.dalritro.play.TestUtil.file;
import static com.dalritro.play.TestUtil.idle;
import static com.dalritro.play.TestUtil.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.dalritro.play.R;
import com.dalritro.play.adapter.BaseListAdapter;
import com.dalritro.play.model.TransferRecord;
import com.dalritro.play.util.FileOperations;
import com.dalritro.play.util.StatsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The received and sent histories on the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Returns the adapter position whose path equals the given one, or -1 when none does. Files
     * are compared by absolute path and TransferRecords by their path field; an item of any other
     * type fails the cast.
     */
    static int indexOf(RecyclerView list, String path) {
        List<?> items = ((BaseListAdapter<?, ?>) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String itemPath = item instanceof File ? ((File) item).getAbsolutePath() : ((TransferRecord) item).path;
            if (itemPath.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void receivedFileOpensAsRecentAndIsDeletedAfterConfirming() throws Exception {
        // This is the only file placed in ReceivedFile, so the received list is expected to hold
        // exactly one row.
        File received = file(new File(Environment.getExternalStorageDirectory(), "ReceivedFile"), "song.mp3", 3, 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.received_list);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(received), view.getData());
        // Opening the file also makes it show up in a FileOperations search with these arguments.
        assertTrue(FileOperations.searchFiles(main, 8, null, null, false).contains(received));

        // Removing asks first, and only the dialog's confirm button deletes. The checks come after
        // idle() so that queued work has run.
        row(list, 0).findViewById(R.id.item_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.comfirm).performClick();
        idle();
        assertFalse(received.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void sentRecordOpensItsFileSaysWhenGoneAndIsRemoved() throws Exception {
        File sent = file(Environment.getExternalStorageDirectory(), "a.txt", 1, 1000);
        // gone.txt is never created, so its record points at a missing file.
        String gone = new File(Environment.getExternalStorageDirectory(), "gone.txt").getAbsolutePath();
        StatsRepository.addRecord(sent.getAbsolutePath());
        StatsRepository.addRecord(gone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.sent_list);
        row(list, indexOf(list, sent.getAbsolutePath())).performClick();
        assertEquals(Uri.fromFile(sent), shadowOf(main).getNextStartedActivity().getData());

        row(list, indexOf(list, gone)).performClick();
        assertEquals("The file no longer exists", ShadowToast.getTextOfLatestToast());

        // Unlike the received list, this remove needs no confirmation. The loop below checks that
        // the record left the repository as well as the adapter.
        row(list, indexOf(list, gone)).findViewById(R.id.item_remove).performClick();
        assertEquals(-1, indexOf(list, gone));
        for (TransferRecord record : StatsRepository.getRecords()) {
            assertFalse(record.path.equals(gone));
        }
    }
}
