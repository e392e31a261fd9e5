/*
 * Gives each screen built on it a shared setup in onCreate. It stores the context, the intent's
 * extras and the fragment manager, and it can ask for storage permission and bind FileService. In
 * onDestroy it undoes the binding and dismisses the loading dialog. Subclasses pick the permission
 * request and the binding by setting two flags before super.onCreate, and hear about the binding
 * through onServiceBound and onServiceUnbound. Each resume calls refreshAdapterData. The shared
 * itemListener casts the screen to FileActivity. Its taps become multi-select toggles, folder
 * navigation or opening a file, and its long presses become rename or detail dialogs.
 */
package com.dalritro.play.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.dalritro.play.R;
import com.dalritro.play.adapter.FileListAdapter;
import com.dalritro.play.dialog.FileDetailDialog;
import com.dalritro.play.dialog.RenameDialog;
import com.dalritro.play.service.FileService;
import com.dalritro.play.util.FileOperations;
import com.dalritro.play.util.FileUtils;

import java.io.File;

/**
 * Base of the app's screens: the intent's extras, a main-thread handler, the loading dialog, the
 * storage permission at launch and, where asked for, the binding to FileService.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    protected Context context;
    /**
     * Bound to the main looper, so runnables posted from background threads run on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    // The intent's extras, or an empty bundle when it has none.
    protected Bundle extras;
    protected FragmentManager fragmentManager;
    // Set by a subclass before super.onCreate: ask for the storage permission at this launch.
    protected boolean isLaunching;
    // Set by a subclass before super.onCreate: bind FileService while the screen exists.
    protected boolean bindTransferService;
    /**
     * Null until the binding connects, and null again after the service disconnects or hands back
     * a binder of another kind.
     */
    protected FileService transferService;
    /**
     * Created on the first showLoading and reused after that.
     */
    Dialog loadingDialog;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder that is not a FileService.LocalBinder leaves the field null, but
            // onServiceBound still runs, so overrides see a null service in that case.
            transferService = service instanceof FileService.LocalBinder
                    ? ((FileService.LocalBinder) service).getService() : null;
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            transferService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        fragmentManager = getFragmentManager();
        // Runtime permissions exist only from API 23. Only the write permission is checked, but
        // both read and write are requested, with request code 0.
        if (isLaunching && Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        if (bindTransferService) {
            // BIND_AUTO_CREATE starts the service if it isn't running, and the connection reports
            // back later through onServiceConnected.
            bindService(new Intent(this, FileService.class), connection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAdapterData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a loading dialog that is still showing from outliving the
        // activity's window.
        hideLoading();
        if (bindTransferService) {
            // Unbinding does not call onServiceDisconnected, so onServiceUnbound is the subclass's
            // only notice that the binding has ended.
            unbindService(connection);
            onServiceUnbound();
        }
    }

    protected void onServiceBound() {
    }

    protected void onServiceUnbound() {
    }

    /**
     * Called on every resume; subclasses refresh their adapters here.
     */
    protected void refreshAdapterData() {
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.CustomLoading);
            loadingDialog.setContentView(new ProgressBar(this));
        }
        // Nothing is shown once the activity is finishing, and there is no second show while the
        // dialog is already up, so repeated calls do nothing more.
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The file list's taps: in multi-select mode a tap toggles the row; otherwise a folder opens in
     * the file screen and a file opens in a viewer app and is recorded as recent. A long press
     * offers rename and details.
     */
    protected final FileListAdapter.ItemListener itemListener = new FileListAdapter.ItemListener() {

        @Override
        public void onItemClick(FileListAdapter adapter, File file) {
            // The cast holds only when the screen is a FileActivity; on any other subclass it
            // throws ClassCastException.
            FileActivity activity = (FileActivity) BaseActivity.this;
            if (activity.multiSelectMode) {
                // remove returns false when the file was not selected, so this one step deselects
                // a selected file and selects an unselected one.
                if (!adapter.selectedItems.remove(file)) {
                    adapter.selectedItems.add(file);
                }
                adapter.notifyItemChanged(adapter.items.indexOf(file));
            } else if (file.isDirectory()) {
                activity.openFolder(file.getAbsolutePath());
            } else {
                try {
                    // A failure to open is only logged, and the file is still added to the recent
                    // list below.
                    FileOperations.openFile(context, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FileOperations.addRecent(context, file);
            }
        }

        @Override
        public void onItemLongClick(FileListAdapter adapter, final File file) {
            new AlertDialog.Builder(context).setItems(R.array.file_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 of file_menu is rename, and any other item opens the details.
                    if (which == 0) {
                        RenameDialog renameDialog = new RenameDialog(context, new RenameDialog.RenameCallback() {
                            @Override
                            public void onRename(Dialog dialog, File old, String newName) {
                                File renamed = new File(old.getParentFile(), newName);
                                // The rename is skipped when a file with the new name already
                                // exists, so nothing is overwritten, and the media notifications
                                // go out only when the rename succeeds.
                                if (!renamed.exists() && old.renameTo(renamed)) {
                                    FileUtils.notifyFileRemoved(context, old);
                                    FileUtils.notifyFileAdded(context, renamed);
                                }
                                // Calling onResume directly reruns refreshAdapterData so the list
                                // is reloaded, whether or not the rename took place.
                                onResume();
                            }
                        });
                        renameDialog.setTargetFile(file);
                        renameDialog.show();
                    } else {
                        FileDetailDialog detailDialog = new FileDetailDialog(context);
                        detailDialog.showDetail(file);
                        detailDialog.show();
                    }
                }
            }).show();
        }
    };
}
