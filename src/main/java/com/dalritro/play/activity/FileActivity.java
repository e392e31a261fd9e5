/*
 * Shows either one external-storage folder or a category or search listing in a RecyclerView, with
 * a breadcrumb bar, list or grid layout, sorting, new folders and multi-select move, copy, delete,
 * share and zip. The fields currentPath, isCategoryMode, searchKeyword, searchSubfolders and
 * fileCategory decide what is listed. Nearly every action changes them and then calls onResume,
 * which rebuilds the breadcrumb and reloads the listing. Disk work runs on AdIds.executor, and
 * results come back to the UI through handler.post with a loading view shown around them. The
 * dialogs report back through the callback interfaces this class implements, and their results end
 * in the adapter's items and selectedItems lists.
 */
package com.dalritro.play.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritro.play.AdIds;
import com.dalritro.play.R;
import com.dalritro.play.adapter.FileListAdapter;
import com.dalritro.play.db.FileDataContract;
import com.dalritro.play.dialog.DeleteDialog;
import com.dalritro.play.dialog.FileChooserDialog;
import com.dalritro.play.dialog.NewFolderDialog;
import com.dalritro.play.dialog.SortDialog;
import com.dalritro.play.dialog.UnzipCompleteDialog;
import com.dalritro.play.util.FileOperations;
import com.dalritro.play.util.FileUtils;
import com.dalritro.play.util.PrefUtils;
import com.dalritro.play.view.PathItemView;
import com.smart.adlibrary.view.SmartBannerAdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FileActivity extends BaseActivity implements TextView.OnEditorActionListener,
        FileChooserDialog.FileChooserCallback, DeleteDialog.DeleteCallback, NewFolderDialog.NewFolderCallback,
        SortDialog.SortCallback, UnzipCompleteDialog.UnzipCompleteCallback {

    /**
     * Picks the listing when a keyword or category is used; updateAddressBar labels 0 to 8 as
     * image, audio, video, document, apk, zip, search, private and recent. Both search actions set
     * 6, and a finished zip switches to 5.
     */
    public int fileCategory;

    /**
     * Folder shown when not in category mode; it is null after onComplete switches to the zip
     * category. It is also the target folder a keyword search is scoped to.
     */
    public String currentPath;

    /**
     * A non-empty value makes onResume run FileOperations.searchFiles instead of listing the
     * folder directly.
     */
    public String searchKeyword;

    public boolean searchSubfolders;

    public LinearLayoutManager linearLayoutManager;

    /**
     * While true the selection toolbar replaces the single menu, and back leaves this mode before
     * doing anything else.
     */
    public boolean multiSelectMode;

    /**
     * True for category listings: the breadcrumb shows only the category name, new folders are
     * blocked, and back closes the screen.
     */
    public boolean isCategoryMode;

    View searchMenuView;

    LinearLayout addressBar;

    FileListAdapter fileAdapter;

    EditText searchInput;

    RecyclerView fileList;

    NewFolderDialog createFolderDialog;

    DeleteDialog deleteDialog;

    FileChooserDialog moveDialog, copyDialog;

    SortDialog sortDialog;

    GridLayoutManager gridLayoutManager;

    /**
     * Offered after zipping, when the archive landed outside the folder on screen; its onComplete
     * opens the zip category.
     */
    UnzipCompleteDialog unzipCompleteDialog;

    // Skips hidden entries (names starting with a dot)
    FilenameFilter hiddenFileFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            return !filename.startsWith(".");
        }
    };

    @Override
    protected void refreshAdapterData() {
        // The base refresh runs first, then the item listener is attached again to the adapter it
        // may have replaced.
        super.refreshAdapterData();
        // Returns early when onCreate has not yet created the adapter.
        if (fileAdapter == null) {
            return;
        }
        fileAdapter.setItemListener(itemListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class sees it during its own setup.
        isLaunching = true;
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        setContentView(R.layout.activity_view_file);

        // Each launch extra is optional; a missing key leaves the field at its default (0, false
        // or null).
        if (extras.containsKey("bundle_params")) {
            fileCategory = extras.getInt("bundle_params");
        }

        if (extras.containsKey("bundle_params1")) {
            isCategoryMode = extras.getBoolean("bundle_params1");
        }

        if (extras.containsKey("bundle_params2")) {
            currentPath = extras.getString("bundle_params2");
        }

        if (extras.containsKey("bundle_params3")) {
            searchKeyword = extras.getString("bundle_params3");
        }

        if (extras.containsKey("bundle_params4")) {
            searchSubfolders = extras.getBoolean("bundle_params4");
        }

        findViewById(R.id.mulit_select).setOnClickListener(this);
        findViewById(R.id.explorer).setOnClickListener(this);
        findViewById(R.id.new_floder).setOnClickListener(this);
        findViewById(R.id.sort).setOnClickListener(this);
        findViewById(R.id.view).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);

        findViewById(R.id.mulit_select).setOnClickListener(this);
        findViewById(R.id.mulit_select_cancle).setOnClickListener(this);
        findViewById(R.id.select_all).setOnClickListener(this);
        findViewById(R.id.select_none).setOnClickListener(this);
        findViewById(R.id.mulit_menu_move).setOnClickListener(this);
        findViewById(R.id.mulit_menu_copy).setOnClickListener(this);
        findViewById(R.id.mulit_menu_delete).setOnClickListener(this);
        findViewById(R.id.mulit_menu_share).setOnClickListener(this);
        findViewById(R.id.mulit_menu_zip).setOnClickListener(this);

        searchInput = (EditText) findViewById(R.id.search_key);
        searchInput.setOnEditorActionListener(this);

        addressBar = (LinearLayout) findViewById(R.id.addresses);

        searchMenuView = findViewById(R.id.search_menu);

        linearLayoutManager = new LinearLayoutManager(this);
        gridLayoutManager = new GridLayoutManager(this, 3);

        fileList = (RecyclerView) findViewById(R.id.itemList);
        fileAdapter = new FileListAdapter(this, new ArrayList<File>());
        fileAdapter.setItemListener(itemListener);
        fileList.setAdapter(fileAdapter);
        // The saved layout choice is written by the view toggle in onClick: 0 means list and 1
        // means grid. The value -1 is treated as the list layout.
        int showType = PrefUtils.getInt(this, "view_show_type");
        if (showType == -1) {
            showType = 0;
        }
        if (showType == 0) {
            fileList.setLayoutManager(linearLayoutManager);
        } else {
            fileList.setLayoutManager(gridLayoutManager);
        }

        sortDialog = new SortDialog(this, this);
        createFolderDialog = new NewFolderDialog(this, this);
        deleteDialog = new DeleteDialog(this, this);
        // Both chooser dialogs start at the folder shown at creation time; their choice comes back
        // through onFileChosen, which tells move and copy apart by comparing the dialog instance.
        moveDialog = new FileChooserDialog(this, currentPath, getString(R.string.move_file_to), this);
        copyDialog = new FileChooserDialog(this, currentPath, getString(R.string.copy_file_to), this);
        unzipCompleteDialog = new UnzipCompleteDialog(this, this, true);

        // Any broadcast with this action reloads the listing. The receiver must stay registered
        // until onDestroy, which removes it.
        IntentFilter filter = new IntentFilter("com.dalritro.play.RECIVER_FILE_REFRESH_ACTION");
        registerReceiver(refreshReceiver, filter);

        SmartBannerAdView smartBanner = (SmartBannerAdView) findViewById(R.id.smt_ad);
        smartBanner.loadAd();
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through onResume so that a refresh from outside takes the same reload path as
            // every other change.
            onResume();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    void updateAddressBar() {
        // The first crumb is always the storage root, and the title starts as the storage label
        // until a category or folder name replaces it.
        addressBar.removeAllViews();
        addressBar.addView(new PathItemView(this, Environment.getExternalStorageDirectory().getAbsolutePath(),
                getString(R.string.sd_card_storen), false));

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.sd_card_storen);

        if (isCategoryMode) {
            String categoryName = null;
            // A fileCategory outside 0 to 8 leaves the name null, so the title and the crumb show
            // no text.
            switch (fileCategory) {
            case 0:
                categoryName = getString(R.string.image);
                break;

            case 1:
                categoryName = getString(R.string.audio);
                break;

            case 2:
                categoryName = getString(R.string.vedio);
                break;

            case 3:
                categoryName = getString(R.string.doc);
                break;

            case 4:
                categoryName = getString(R.string.apk);
                break;

            case 5:
                categoryName = getString(R.string.zip);
                break;
            case 6:
                categoryName = getString(R.string.search_type);
                break;
            case 7:
                categoryName = getString(R.string.private_type);
                break;
            case 8:
                categoryName = getString(R.string.recent);
                break;

            }
            titleView.setText(categoryName);
            addressBar.addView(new PathItemView(this, null, categoryName, true));
            findViewById(R.id.new_floder).setVisibility(View.GONE);
        } else {
            findViewById(R.id.new_floder).setVisibility(View.VISIBLE);
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File currentFolder = new File(currentPath);
            LinkedList<PathItemView> tempViewList = new LinkedList<PathItemView>();
            // Walk up to the storage root, building the breadcrumb from the root down
            while (!currentFolder.getAbsolutePath().equals(storagePath)) {
                tempViewList.addFirst(new PathItemView(this, currentFolder.getAbsolutePath(), currentFolder.getName(),
                        false));
                currentFolder = currentFolder.getParentFile();
            }
            for (PathItemView pathItemView : tempViewList) {
                addressBar.addView(pathItemView);
            }

            if (!tempViewList.isEmpty()) {
                titleView.setText(tempViewList.getLast().getTitle());
            }
        }
    }

    /**
     * Opens a folder in this screen, leaving category and search listings.
     */
    public void openFolder(String path) {
        // Clearing the keyword and category flag makes onResume list this folder's direct children
        // instead of running a search.
        currentPath = path;
        isCategoryMode = false;
        searchKeyword = null;
        searchSubfolders = false;
        onResume();
    }

    /**
     * The two states are exact opposites for each view except select_none, which starts hidden in
     * both; select_all and select_none then swap with each other in onClick.
     */
    void updateSelectionMenu() {
        if (multiSelectMode) {
            findViewById(R.id.mulit_select_cancle).setVisibility(View.VISIBLE);
            findViewById(R.id.mulit_select).setVisibility(View.GONE);
            findViewById(R.id.select_all).setVisibility(View.VISIBLE);
            findViewById(R.id.select_none).setVisibility(View.GONE);

            findViewById(R.id.single_menu).setVisibility(View.GONE);
            findViewById(R.id.mulit_menu).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mulit_select_cancle).setVisibility(View.GONE);
            findViewById(R.id.mulit_select).setVisibility(View.VISIBLE);
            findViewById(R.id.select_all).setVisibility(View.GONE);
            findViewById(R.id.select_none).setVisibility(View.GONE);

            findViewById(R.id.single_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.mulit_menu).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The UI part runs on the calling thread: prepare, breadcrumb, the search box text, hiding
        // the search menu and enabling the new-folder button. The listing itself is built on the
        // executor.
        FileUtils.prepare(this);
        updateAddressBar();
        // The search box mirrors the current keyword, so after openFolder or a reset it is
        // emptied.
        if (searchKeyword != null && searchKeyword.length() > 0) {
            searchInput.setText(searchKeyword);
        } else {
            searchInput.getText().clear();
        }

        // The search panel is closed on every reload, including one triggered by its own search
        // button.
        if (searchMenuView.getVisibility() == View.VISIBLE) {
            searchMenuView.setVisibility(View.GONE);
        }

        if (isCategoryMode) {
            findViewById(R.id.new_floder).setEnabled(false);
        } else {
            findViewById(R.id.new_floder).setEnabled(true);
        }

        AdIds.executor.execute(new Runnable() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showLoading();
                    }

                });

                List<File> files = null;

                File targetFolder = null;
                // An empty or null currentPath gives no target folder, so a search then covers
                // whatever FileOperations.searchFiles uses by default.
                if (currentPath != null && currentPath.length() > 0) {
                    targetFolder = new File(currentPath);
                }
                if (searchKeyword != null && searchKeyword.length() > 0) {
                    files = FileOperations.searchFiles(context, fileCategory, searchKeyword, targetFolder,
                            searchSubfolders);
                } else {
                    if (currentPath != null && currentPath.length() > 0) {
                        // A direct folder listing skips names starting with a dot and is not
                        // recursive. listFiles can return null, for example for an unreadable
                        // folder, and files then stays null.
                        File[] list = new File(currentPath).listFiles(hiddenFileFilter);
                        if (list != null) {
                            files = Arrays.asList(list);
                        }
                    } else {
                        // With no path and no keyword the category listing comes from the same
                        // search call, passed the null or empty keyword.
                        files = FileOperations.searchFiles(context, fileCategory, searchKeyword, targetFolder,
                                searchSubfolders);
                    }
                }

                final List<File> listed = files;
                // The list the view reads changes on the UI thread only.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // When nothing could be listed, the adapter keeps its old items.
                        if (listed == null) {
                            hideLoading();
                            return;
                        }
                        // The selection is dropped on every reload, so selected files can never be
                        // missing from the new items.
                        fileAdapter.selectedItems.clear();
                        fileAdapter.items.clear();
                        fileAdapter.items.addAll(listed);
                        // Every reload is re-sorted newest first (type 2, descending). That sort
                        // also posts the list refresh and hides the loading view, so this call
                        // finishes the load.
                        onSort(sortDialog, 2, false);
                    }
                });

            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each case returns on its own, so the switch never falls through to the next button.
        switch (v.getId()) {
        case R.id.explorer:
            // The explorer button closes this screen instead of navigating inside it.
            finish();
            return;

        case R.id.new_floder:
            if (!isCategoryMode) {
                if (createFolderDialog != null && !createFolderDialog.isShowing()) {
                    createFolderDialog.show();
                }
            }
            return;

        case R.id.sort:
            if (sortDialog != null && !sortDialog.isShowing()) {
                sortDialog.show();
            }
            return;

        case R.id.view:
            // Switches between viewMode 0 (list) and 1 (grid), saves the choice for the next
            // onCreate and swaps the matching layout manager.
            boolean grid = false;
            if (fileAdapter.viewMode == 0) {
                fileAdapter.viewMode = 1;
                grid = true;
                PrefUtils.putInt(this, "view_show_type", 1);
            } else {
                fileAdapter.viewMode = 0;
                PrefUtils.putInt(this, "view_show_type", 0);
            }

            if (grid) {
                fileList.setLayoutManager(gridLayoutManager);
            } else {
                fileList.setLayoutManager(linearLayoutManager);
            }
            return;

        case R.id.refresh:
            onResume();
            return;

        case R.id.search:
            View menu = findViewById(R.id.search_menu);
            // The toggle only opens the panel and the keyboard; the search itself starts from
            // search_btn or the keyboard's search action.
            if (menu.getVisibility() == View.GONE) {
                menu.setVisibility(View.VISIBLE);
                FileUtils.showSoftInput(this, searchInput);
            } else {
                menu.setVisibility(View.GONE);
            }
            return;

        case R.id.search_btn:
            // Same steps as the keyboard search in onEditorAction: category 6, no subfolders, and
            // the typed keyword, scoped to currentPath when there is one.
            searchSubfolders = false;
            fileCategory = 6;
            searchKeyword = searchInput.getText().toString();

            onResume();
            return;

        case R.id.mulit_select:
            // Only redraws the items; the selection set is left as it is.
            multiSelectMode = true;
            fileAdapter.notifyDataSetChanged();
            updateSelectionMenu();
            return;

        case R.id.mulit_select_cancle:
            // Cancelling clears the selection before leaving the mode, so the next multi-select
            // starts with nothing selected.
            fileAdapter.selectedItems.clear();
            multiSelectMode = false;
            fileAdapter.notifyDataSetChanged();
            updateSelectionMenu();
            return;

        case R.id.select_all:
            fileAdapter.selectedItems.clear();
            // Selects every item that is currently listed, and the button then swaps places with
            // select_none.
            fileAdapter.selectedItems.addAll(fileAdapter.items);
            fileAdapter.notifyDataSetChanged();
            v.setVisibility(View.GONE);
            findViewById(R.id.select_none).setVisibility(View.VISIBLE);
            return;

        case R.id.select_none:
            fileAdapter.selectedItems.clear();
            fileAdapter.notifyDataSetChanged();
            v.setVisibility(View.GONE);
            findViewById(R.id.select_all).setVisibility(View.VISIBLE);
            return;

        case R.id.mulit_menu_move:
            // Move, copy, delete and zip all refuse an empty selection with the same toast; move,
            // copy and zip also refuse any selection that holds a folder.
            if (fileAdapter.selectedItems.isEmpty()) {
                FileUtils.showToast(this, R.string.deal_file_before_select);
                return;
            }

            if (FileUtils.containsDirectory(fileAdapter.selectedItems)) {
                FileUtils.showToast(this, R.string.floder_not_support);
                return;
            }

            if (moveDialog != null && !moveDialog.isShowing()) {
                moveDialog.show();
            }
            return;

        case R.id.mulit_menu_copy:
            if (fileAdapter.selectedItems.isEmpty()) {
                FileUtils.showToast(this, R.string.deal_file_before_select);
                return;
            }

            if (FileUtils.containsDirectory(fileAdapter.selectedItems)) {
                FileUtils.showToast(this, R.string.floder_not_support);
                return;
            }
            if (copyDialog != null && !copyDialog.isShowing()) {
                copyDialog.show();
            }
            return;

        case R.id.mulit_menu_delete:
            if (fileAdapter.selectedItems.isEmpty()) {
                FileUtils.showToast(this, R.string.deal_file_before_select);
                return;
            }
            if (deleteDialog != null && !deleteDialog.isShowing()) {
                // The dialog gets the live selection list; onDelete is called back with the files
                // to remove.
                deleteDialog.setFiles(fileAdapter.selectedItems);
                deleteDialog.show();
            }
            return;

        case R.id.mulit_menu_share:
            if (fileAdapter.selectedItems.isEmpty()) {
                FileUtils.showToast(this, R.string.deal_file_before_select);
                return;
            }

            // Sharing needs exactly one selected item, and it must be a regular file rather than a
            // folder.
            if (fileAdapter.selectedItems.size() > 1) {
                FileUtils.showToast(this, R.string.mulit_file_floders_not_support_share);
                return;
            }

            if (fileAdapter.selectedItems.get(0).isDirectory()) {
                FileUtils.showToast(this, R.string.file_floder_not_support_share);
                return;
            }

            FileUtils.shareFile(this, fileAdapter.selectedItems.get(0));

            return;

        case R.id.mulit_menu_zip:
            if (fileAdapter.selectedItems.isEmpty()) {
                FileUtils.showToast(this, R.string.deal_file_before_select);
                return;
            }

            if (FileUtils.containsDirectory(fileAdapter.selectedItems)) {
                FileUtils.showToast(this, R.string.file_floder_not_support);
                return;
            }

            AdIds.executor.execute(new Runnable() {

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showLoading();
                        }

                    });
                    // The archive is written off the UI thread; its path is recorded and reported
                    // once the UI thread runs again.
                    final String zipPath = FileOperations.zipFiles(fileAdapter.selectedItems);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ContentValues values = new ContentValues();
                                values.put("_data", zipPath);
                                // The archive is recorded with type 5, the same number the zip
                                // category uses for fileCategory.
                                values.put("_type", 5);
                                context.getContentResolver().insert(FileDataContract.CONTENT_URI, values);
                                if (unzipCompleteDialog != null && !unzipCompleteDialog.isShowing()) {
                                    File targetFolder = new File(zipPath).getParentFile();
                                    // The dialog is offered only when the archive sits outside the
                                    // folder on screen and the zip category is not already
                                    // showing, since in those two cases the new archive appears in
                                    // this listing anyway.
                                    if (!targetFolder.getAbsolutePath().equals(currentPath) && fileCategory != 5) {
                                        unzipCompleteDialog.setFile(targetFolder);
                                        unzipCompleteDialog.show();
                                    }
                                }
                                FileUtils.showToastText(context, context.getString(R.string.finish));
                                hideLoading();
                                // The menu is redrawn with the multi-select flag unchanged, and
                                // onResume then reloads the listing, which also clears the
                                // selection.
                                updateSelectionMenu();
                                onResume();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            });

            return;

        default:
            break;
        }
    }

    @Override
    public void onSort(Dialog dlg, final int type, final boolean order) {
        // A copy is sorted off the UI thread and takes the list's place on it.
        final List<File> sorted = new ArrayList<File>(fileAdapter.items);
        AdIds.executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showLoading();
                    }

                });
                // Only the sort dialog's own requests are handled; onResume also passes
                // sortDialog, so its reload sort always takes this branch.
                if (dlg == sortDialog) {
                    try {
                        switch (type) {
                        // Type 0 compares names with String.compareTo, which is case-sensitive: in
                        // ascending order "Zeta" comes before "alpha" because uppercase letters
                        // sort first.
                        case 0: {
                            Collections.sort(sorted, new Comparator<File>() {

                                @Override
                                public int compare(File file1, File file2) {
                                    return compareFiles(file1, file2);
                                }

                                public int compareFiles(File file1, File file2) {
                                    if (order) {
                                        return file1.getName().compareTo(file2.getName());
                                    } else {
                                        return file2.getName().compareTo(file1.getName());
                                    }
                                }
                            });
                        }
                            break;

                        // Type 1 compares FileUtils.getFileSize values: ascending puts a 10-byte
                        // file before a 2000-byte one, and descending reverses that.
                        case 1: {
                            Collections.sort(sorted, new Comparator<File>() {

                                @Override
                                public int compare(File file1, File file2) {
                                    return compareFiles(file1, file2);
                                }

                                public int compareFiles(File file1, File file2) {
                                    if (order) {
                                        return Long.valueOf(FileUtils.getFileSize(file1))
                                                .compareTo(Long.valueOf(FileUtils.getFileSize(file2)));
                                    } else {
                                        return Long.valueOf(FileUtils.getFileSize(file2)).compareTo(
                                                Long.valueOf(FileUtils.getFileSize(file1)));
                                    }
                                }
                            });
                        }
                            break;

                        // Type 2 compares last-modified times: with times 100 and 200 and order
                        // false, the file at 200 comes first, which is the newest-first reload
                        // order.
                        case 2: {
                            Collections.sort(sorted, new Comparator<File>() {

                                @Override
                                public int compare(File file1, File file2) {
                                    return compareFiles(file1, file2);
                                }

                                public int compareFiles(File file1, File file2) {
                                    if (order) {
                                        return Long.valueOf(file1.lastModified()).compareTo(
                                                Long.valueOf(file2.lastModified()));
                                    } else {
                                        return Long.valueOf(file2.lastModified()).compareTo(
                                                Long.valueOf(file1.lastModified()));
                                    }
                                }
                            });
                        }
                            break;

                        default:
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The sorted copy replaces the items in place, so the adapter keeps
                            // the same list object.
                            fileAdapter.items.clear();
                            fileAdapter.items.addAll(sorted);
                            fileAdapter.notifyDataSetChanged();
                            hideLoading();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onNameEntered(Dialog dlg, String name) {
        // Folders can only be created inside a real folder, so the request is ignored in category
        // mode.
        if (isCategoryMode) {
            return;
        }
        File file = new File(currentPath, name);
        int i = 0;
        // Append a counter until the folder name is free
        while (file.exists()) {
            i++;
            file = new File(currentPath, name + "(" + i + ")");
        }
        // mkdirs also creates any missing parents. Its boolean result is not checked, and onResume
        // reloads the listing either way.
        file.mkdirs();
        onResume();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other editor action returns false, so the keyboard handles it as usual.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchSubfolders = false;
            fileCategory = 6;
            searchKeyword = searchInput.getText().toString();

            onResume();
            return true;
        }
        return false;
    }

    @Override
    public void onDelete(Dialog dlg, final File... files) {
        // Only the delete dialog's own callback is handled.
        if (dlg == deleteDialog) {
            AdIds.executor.execute(new Runnable() {

                @Override
                public void run() {
                    if (files == null) {
                        return;
                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showLoading();
                        }

                    });
                    // Each file is deleted, reported to FileUtils.notifyFileRemoved and dropped
                    // from the items, all on the executor thread. The list is redrawn only in the
                    // later post.
                    for (File file : files) {
                        FileUtils.delete(file);
                        FileUtils.notifyFileRemoved(context, file);
                        fileAdapter.items.remove(file);
                    }
                    fileAdapter.selectedItems.clear();

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            FileUtils.showToastText(context, context.getString(R.string.finish));
                            hideLoading();
                            fileAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onFileChosen(final Dialog dlg, final String targetPath, File targetFile) {
        // An empty selection does nothing, and no loading view is shown.
        if (fileAdapter.selectedItems.isEmpty()) {
            return;
        }
        AdIds.executor.execute(new Runnable() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showLoading();
                    }

                });

                for (File file : fileAdapter.selectedItems) {
                    // The copy keeps the source file's name inside the chosen folder.
                    File newFile = new File(targetPath, file.getName());
                    boolean copyResult = FileOperations.copyFile(file, newFile);
                    if (copyResult) {
                        FileUtils.notifyFileAdded(context, newFile);
                        // Only a file that lands in the folder on screen joins its listing.
                        if (targetPath.equals(currentPath)) {
                            fileAdapter.items.add(newFile);
                        }
                    }
                    // A move removes the source once the copy succeeded
                    if (copyResult && dlg == moveDialog) {
                        FileUtils.notifyFileRemoved(context, file);
                        FileUtils.delete(file);
                        fileAdapter.items.remove(file);
                    }
                }
                // The selection is cleared while still on the executor thread, before the UI post
                // redraws the list.
                fileAdapter.selectedItems.clear();

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        FileUtils.showToastText(context, context.getString(R.string.finish));
                        fileAdapter.notifyDataSetChanged();
                        hideLoading();
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key is handled here; repeats and other keys go to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // In multi-select mode back only leaves that mode, and the selected items stay in
            // selectedItems.
            if (multiSelectMode) {
                multiSelectMode = false;
                updateSelectionMenu();
                fileAdapter.notifyDataSetChanged();
                return true;
            }

            if (isCategoryMode) {
                finish();
            } else {
                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // With no folder set, back opens the storage root as a folder listing instead of
                // closing the screen.
                if (currentPath == null) {
                    currentPath = storagePath;
                    isCategoryMode = false;
                    searchKeyword = null;
                    searchSubfolders = false;
                    onResume();
                } else {
                    // Below the storage root, back moves to the parent folder; for example
                    // /storage/emulated/0/Music becomes /storage/emulated/0, and one more back
                    // then finishes, since that path ends with the root path.
                    if (!currentPath.endsWith(storagePath)) {
                        currentPath = new File(currentPath).getParentFile().getAbsolutePath();
                        isCategoryMode = false;
                        searchKeyword = null;
                        searchSubfolders = false;
                        onResume();
                    } else {
                        finish();
                    }
                }
            }
            // Every back press handled above is consumed, including those that finish the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onComplete(Dialog dlg, File targetFile) {
        // A null file from the dialog leaves the listing unchanged.
        if (targetFile == null) {
            return;
        }
        searchKeyword = null;
        searchSubfolders = false;
        // Switches to the zip category with no folder or keyword, so onResume lists category 5
        // through FileOperations.searchFiles.
        isCategoryMode = true;
        currentPath = null;
        fileCategory = 5;
        onResume();
    }

}
