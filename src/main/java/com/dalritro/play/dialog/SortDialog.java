/*
 * Asks for a sort key from a radio group and a direction from two buttons, then reports both
 * through a callback and closes.
 */
package com.dalritro.play.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.dalritro.play.R;

/**
 * The dialog to ask user to select sort options.
 *
 */
public class SortDialog extends BaseDialog {

    SortCallback listener;

    // UI
    RadioGroup sortGroup;

    public interface SortCallback {

        /**
         * Called when user clicked on a sort option.
         */
        void onSort(Dialog dialog, int sortType, boolean sortUp);
    }

    public SortDialog(Context context, SortCallback callback) {
        super(context);
        listener = callback;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_sort, null);
        adjustWidth(context);
        setContentView(contentView,layoutParams);
        contentView.findViewById(R.id.sort_up).setOnClickListener(this);
        contentView.findViewById(R.id.sort_down).setOnClickListener(this);
        sortGroup = (RadioGroup) contentView.findViewById(R.id.rg);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = sortGroup.getCheckedRadioButtonId();
        // The sort type is 1 for file size and 2 for modify date; any other checked button, or
        // none checked (-1), gives 0.
        int sortType=0;
        switch (id) {
            case R.id.file_size:
                sortType=1;
                break;
            case R.id.modify_date:
                sortType=2;
                break;
        }
        // The button pressed sets the direction: sort_up sends true and sort_down sends false. The
        // dialog closes after the click in both cases.
        switch (v.getId()) {
            case R.id.sort_up:
                if (listener != null) {
                    listener.onSort(this, sortType,true);
                }
                break;
            case R.id.sort_down:
                if (listener != null) {
                    listener.onSort(this, sortType,false);
                }
                break;
        }
        dismiss();
    }

}
