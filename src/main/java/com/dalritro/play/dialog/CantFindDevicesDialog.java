/*
 * Tells the user no devices were found, with the app's package name filled into the title, and
 * reports through a callback whether they confirmed or cancelled.
 */
package com.dalritro.play.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalritro.play.R;

/**
 * The dialog shown when no other devices can be found.
 *
 */
public class CantFindDevicesDialog extends BaseDialog {

    CantFindDevicesCallback listener;

    /**
     * Interface to receive dialog event.
     */
    public interface CantFindDevicesCallback {

        /**
         * Called when user selected from the dialog. False if user canceled the dialog.
         */
        void onResult(boolean cantFind);

    }

    public CantFindDevicesDialog(Context context, CantFindDevicesCallback callback) {
        super(context);
        listener = callback;
        adjustWidth(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_cant_find_devices, null);
        // layoutParams here is the width-adjusted window attributes set by adjustWidth just above.
        setContentView(contentView,layoutParams);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(context.getString(R.string.can_t_find_devices,context.getPackageName()));
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Cancel reports false and confirm reports true. The dialog closes after either, even when
        // no listener is set.
        switch (v.getId()) {
            case R.id.cacle:
                if (listener != null) {
                    listener.onResult(false);
                }
                break;
            case R.id.comfirm:
                if (listener != null) {
                    listener.onResult(true);
                }
                break;
        }
        dismiss();
    }
}
