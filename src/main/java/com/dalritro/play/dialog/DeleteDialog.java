/*
 * Asks the user to confirm deleting a set of files given beforehand through setFiles, and hands
 * that array to the callback on confirm.
 */
package com.dalritro.play.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dalritro.play.R;

import java.io.File;
import java.util.List;

/**
 * The dialog for user to confirm deleting selected files.
 *
 */
public class DeleteDialog extends BaseDialog {

    /**
     * Null until setFiles is called, and passed to the callback as it stands.
     */
    File[] files;
    DeleteCallback listener;

    public interface DeleteCallback {

        /**
         * Called when delete the files.
         */
        void onDelete(Dialog dialog, File... file);

    }

    public DeleteDialog(Context context, DeleteCallback callback) {
        super(context);
        listener = callback;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
        adjustWidth(context);
        setContentView(contentView,layoutParams);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cacle:
                break;
            case R.id.comfirm:
                if (listener != null) {
                    listener.onDelete(this, files);
                }
                break;
            default:
                // Clicks from views other than the two buttons return without dismissing.
                return;
        }
        dismiss();
    }

    /**
     * Set delete files
     */
    public void setFiles(File... files) {
        this.files = files;
    }

    /**
     * Set delete files
     */
    public void setFiles(List<File> files) {
        // A null list leaves the previously set files in place; otherwise the list is copied into
        // a new array of the same size.
        if (files != null) {
            this.files = new File[files.size()];
            this.files = files.toArray(this.files);
        }
    }
}
