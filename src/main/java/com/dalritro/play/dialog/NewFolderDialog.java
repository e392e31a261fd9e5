/*
 * Asks the user for a new folder name and passes it to a callback, using a default name from
 * resources when the field is left empty.
 */
package com.dalritro.play.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalritro.play.R;

/**
 * The dialog for user to enter a folder name to create.
 *
 */
public class NewFolderDialog extends BaseDialog {

    /**
     * When null, confirm just closes the dialog without reading the name.
     */
    NewFolderCallback listener;

    public interface NewFolderCallback {

        /**
         * Called when user entered the new folder name.
         */
        void onNameEntered(Dialog dialog, String name);

    }

    public NewFolderDialog(Context context, NewFolderCallback callback) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_new_floder, null);
        adjustWidth(context);
        setContentView(contentView,layoutParams);
        listener = callback;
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
                    EditText editText = (EditText) contentView.findViewById(R.id.new_floder_name);
                    String name = editText.getText().toString();
                    // An empty field falls back to the new_floder_default_name string, so the
                    // callback never receives an empty name.
                    if (name == null || name.length() < 1) {
                        name = getContext().getString(R.string.new_floder_default_name);
                    }
                    listener.onNameEntered(this, name);
                }
                break;
            default:
                // Clicks from views other than the two buttons return without dismissing.
                return;
        }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        EditText editText = (EditText) contentView.findViewById(R.id.new_floder_name);
        // The field is cleared after showing, so each opening starts empty even when the dialog
        // object is reused.
        editText.getText().clear();
    }

}
