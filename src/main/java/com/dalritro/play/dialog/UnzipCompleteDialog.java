/*
 * Tells the user an unzip finished, or a zip when the constructor flag is set, and hands the file
 * given through setFile to a callback on confirm.
 */
package com.dalritro.play.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalritro.play.R;

import java.io.File;

/**
 * The dialog shows unzip complete event.
 *
 */
public class UnzipCompleteDialog extends BaseDialog {

    /**
     * Null until setFile is called, and passed to the callback as it stands.
     */
    File file;

    UnzipCompleteCallback listener;

    public interface UnzipCompleteCallback {

        /**
         * Called when user selected a option from unzip complete dialog.
         */
        void onComplete(Dialog dialog, File file);
    }

    public UnzipCompleteDialog(Context context, UnzipCompleteCallback callback, boolean isZipFile) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_unzip_complete, null);
        adjustWidth(context);
        setContentView(contentView,layoutParams);
        // With the flag set, the title is replaced by the zip-complete text; otherwise the
        // layout's own title is kept.
        if (isZipFile) {
            ((TextView) contentView.findViewById(R.id.title)).setText(R.string.zip_file_complete);
        }
        listener = callback;
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cacle:
                break;
            case R.id.comfirm:
                if (listener != null) {
                    listener.onComplete(this, file);
                }
                break;
            default:
                // Clicks from views other than the two buttons return without dismissing.
                return;
        }
        dismiss();
    }

    public void setFile(File file){
        this.file = file;
    }
}
