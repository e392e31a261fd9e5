/*
 * Lets the user rename one file. setTargetFile puts the current name in the field with the part
 * before the extension selected. Confirm hands the file and the new text to a callback, and
 * showing the dialog brings up the soft keyboard.
 */
package com.dalritro.play.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalritro.play.R;
import com.dalritro.play.util.FileUtils;

import java.io.File;

/**
 * The dialog for user to rename existing files.
 *
 */
public class RenameDialog extends BaseDialog {

    File targetFile;
    RenameCallback listener;

    public interface RenameCallback {

        /**
         * Called when rename a file.
         */
        void onRename(Dialog dialog, File old, String newName);

    }

    public RenameDialog(Context context, RenameCallback callback) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null);
        adjustWidth(context);
        setContentView(contentView, layoutParams);
        listener = callback;
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
    }

    public void setTargetFile(File targetFile) {
        if (targetFile != null) {
            String name = targetFile.getName();
            EditText editText = (EditText) contentView.findViewById(R.id.file_name);
            // The selection covers the part before the last dot. For example, "photo.jpg" gives
            // index 5 and selects "photo", and "README" has no dot, so the whole name is selected.
            int index = name.lastIndexOf(".");
            if (index == -1) {
                index = name.length();
            }
            editText.setText(name);
            editText.setSelection(0, index);
        }
        // Stored even when null; a null file leaves the field's previous text unchanged.
        this.targetFile = targetFile;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cacle:
                break;
            case R.id.comfirm:
                if (listener != null) {
                    EditText editText = (EditText) contentView.findViewById(R.id.file_name);
                    // An empty field returns early, so the dialog stays open and no callback is
                    // made.
                    if (editText.getText().length() <= 0) {
                        return;
                    }
                    listener.onRename(this, targetFile, editText.getText().toString());
                }
                break;
            default:
                return;
        }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // The keyboard is requested after super.show, once the dialog's window is up.
        FileUtils.showSoftInput((Activity) context, contentView.findViewById(R.id.file_name));
    }
}
