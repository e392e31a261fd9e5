/*
 * Lets the user browse folders under external storage and pick one. A breadcrumb bar runs from the
 * storage root to the current folder. The folder contents are listed on a background executor and
 * handed to the adapter on the handler's thread. Confirm reports the current folder and any file
 * set through setSelectedFile. The adapter and PathItemView get this dialog, and selectPath and
 * navigateTo are public entry points they can call.
 */
package com.dalritro.play.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritro.play.AdIds;
import com.dalritro.play.R;
import com.dalritro.play.adapter.FolderAdapter;
import com.dalritro.play.view.PathItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The Dialog used for select paths.
 *
 */
public class FileChooserDialog extends BaseDialog {

    /**
     * The folder shown now. navigateTo sets it before listing starts, and each result is checked
     * against it.
     */
    String currentPath;
    /**
     * Passed along on confirm and not cleared on navigation; selectPath reports null instead.
     */
    File selectedFile;
    FileChooserCallback listener;

    // UI
    LinearLayout addressBar;
    RecyclerView itemList;
    FolderAdapter adapter;
    /**
     * Created during construction, so listing results are posted back to the thread that built the
     * dialog.
     */
    private final Handler handler = new Handler();

    public interface FileChooserCallback {

        /**
         * Called when a path is chosen.
         */
        void onFileChosen(Dialog dialog, String path, File selectedFile);
    }

    // state
    boolean ctrlVisible = true;

    public FileChooserDialog(Context context, FileChooserCallback callback) {
        // A null initial path makes the main constructor start at the external storage directory.
        this(context, null, context.getString(R.string.choose_file), callback);
    }

    public FileChooserDialog(Context context, String initialPath, String title,
            FileChooserCallback callback) {
        super(context);

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_check_floder, null);
        adjustWidth(context);
        setContentView(contentView,layoutParams);
        setTitle(title);
        listener = callback;
        addressBar = (LinearLayout) contentView.findViewById(R.id.addresses);

        itemList = (RecyclerView) contentView.findViewById(R.id.itemList);
        adapter = new FolderAdapter(context, this);
        itemList.setAdapter(adapter);
        itemList.setLayoutManager(new LinearLayoutManager(context));
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);

        // Runs last because navigateTo needs addressBar and adapter to exist. Both a null and an
        // empty initialPath fall back to the storage root.
        navigateTo(TextUtils.isEmpty(initialPath) ? Environment
                .getExternalStorageDirectory().getAbsolutePath() : initialPath);
    }

    public void setSelectedFile(File file) {
        selectedFile = file;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves up one level only when the bar holds more than the root crumb. For example,
        // at root/A the bar holds two crumbs, so Back shows root; at root it holds one, so Back
        // falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 && addressBar.getChildCount() > 1
                && new File(currentPath).getParentFile() != null) {
            navigateTo(new File(currentPath).getParentFile().getAbsolutePath());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setCtrlVisible(boolean visible) {
        ctrlVisible = visible;
        // This changes only the controls' visibility and the filter for later listings; the folder
        // now shown is not listed again.
        findViewById(R.id.ctrl_area).setVisibility(ctrlVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cacle:
                break;
            case R.id.comfirm:
                if (listener != null) {
                    // Confirm returns the folder being viewed, not a single clicked item.
                    listener.onFileChosen(this, currentPath, selectedFile);
                }
                break;
            default:
                return;
        }
        dismiss();
    }

    /**
     * This overload takes a String, so the constructor's call lands here and writes into the
     * layout's title view.
     */
    public void setTitle(String title) {
        final TextView view = (TextView) contentView.findViewById(R.id.title);
        view.setText(title);
    }

    public void selectPath(String path) {
        if (listener != null) {
            // Reports a path directly with no selected file, then closes the dialog.
            listener.onFileChosen(this, path, null);
        }
        dismiss();
    }

    public void navigateTo(String path) {
        currentPath = path;
        addressBar.removeAllViews();
        // The storage-root crumb is always first, so a path equal to the root shows only this
        // crumb.
        addressBar.addView(new PathItemView(context, this, Environment
                .getExternalStorageDirectory().getAbsolutePath(), context
                .getString(R.string.sd_card_storen)));

        final String root = Environment
                .getExternalStorageDirectory().getAbsolutePath();
        File f = new File(currentPath);
        LinkedList<PathItemView> list = new LinkedList<>();

        // Walks up to the storage root and prepends each level, so crumbs run from root to leaf.
        // For root/A/B the crumbs are root, A, B. A path outside the storage root stops at the
        // filesystem root.
        while (f != null && !f.getAbsolutePath().equals(root)) {
            list.addFirst(new PathItemView(context, this,
                    f.getAbsolutePath(), f.getName()));
            f = f.getParentFile();
        }
        for (PathItemView item : list) {
            addressBar.addView(item);
        }
        // The listing runs on the shared executor; the adapter takes it on the handler's thread,
        // and only while its folder is still the one chosen.
        final String listedPath = currentPath;
        AdIds.executor.execute(new Runnable() {

            @Override
            public void run() {
                final List<File> listed = new ArrayList<>();
                // listFiles returns null for an unreadable path or a non-directory; the adapter is
                // then cleared to an empty list.
                File[] files = new File(listedPath).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (ctrlVisible) {
                            if (file.isDirectory()) {
                                listed.add(file);
                            }
                        } else {
                            listed.add(file);
                        }
                    }
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // For example, if the user opens A and then B before A's listing returns,
                        // A's result is dropped here and only B's is shown.
                        if (!listedPath.equals(currentPath)) {
                            return;
                        }
                        adapter.clear();
                        adapter.addItems(listed);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

}
