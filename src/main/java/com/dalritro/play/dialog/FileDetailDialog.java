/*
 * Shows a file's name, type, modification date, size and absolute path. The dialog is built once,
 * and showDetail fills it for a given file.
 */
package com.dalritro.play.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dalritro.play.R;
import com.dalritro.play.util.FileUtils;

import java.io.File;

/**
 * The dialog to show file's detail information.
 *
 */
public class FileDetailDialog extends BaseDialog {

    public FileDetailDialog(Context context) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_file_detail, null);
        adjustWidth(context);
        setContentView(contentView, layoutParams);
    }

    /**
     * Call this method to show detail information of the file.
     */
    public void showDetail(File file) {
        // A null file leaves whatever details were shown before.
        if (file == null) {
            return;
        }
        ((TextView) contentView.findViewById(R.id.file_name)).setText(String.format(
                context.getString(R.string.file_detail_name_format), file.getName()));
        ((TextView) contentView.findViewById(R.id.file_type)).setText(String.format(
                context.getString(R.string.file_detail_type_format), FileUtils.getFileType(context, file)));
        ((TextView) contentView.findViewById(R.id.modify_date)).setText(String.format(
                context.getString(R.string.file_detail_modify_date_format),
                FileUtils.getModifyDate(file)));
        ((TextView) contentView.findViewById(R.id.file_size)).setText(String.format(
                context.getString(R.string.file_detail_size_format), FileUtils.getFileSize(file)));
        ((TextView) contentView.findViewById(R.id.file_location)).setText(file.getAbsolutePath());
    }

}
