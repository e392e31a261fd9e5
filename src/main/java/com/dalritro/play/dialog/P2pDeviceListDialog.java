/*
 * Lists discovered Wi-Fi P2P devices in a RecyclerView and reports the tapped device through a
 * callback, closing the dialog on each tap.
 */
package com.dalritro.play.dialog;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.dalritro.play.R;
import com.dalritro.play.adapter.BaseListAdapter;
import com.dalritro.play.adapter.P2pDeviceAdapter;

import java.util.Collection;

/**
 * The dialog to show discovered p2p devices.
 *
 */
public class P2pDeviceListDialog extends BaseDialog {

    // UI
    RecyclerView deviceList;
    P2pDeviceAdapter adapter;
    P2pSelectCallback listener;

    /**
     * The interface to receive result when user clicked on the devices.
     */
    public interface P2pSelectCallback {

        /**
         * Receives the device at the tapped row.
         */
        void onDeviceSelected(WifiP2pDevice device);

    }

    public P2pDeviceListDialog(Context context, P2pSelectCallback callback) {
        super(context);
        listener = callback;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_p2p_device_list, null);
        adjustWidth(context);
        setContentView(contentView, layoutParams);
        deviceList = (RecyclerView) findViewById(R.id.recycleView);
        adapter = new P2pDeviceAdapter(context);
        deviceList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView.Adapter<?> adpt, int position) {
                if (listener != null) {
                    // The adapter item at the clicked position is cast to WifiP2pDevice, the type
                    // setDevices fills it with.
                    listener.onDeviceSelected((WifiP2pDevice) adapter.getItem(position));
                }
                // The dialog closes after a tap even when no listener is set.
                dismiss();
            }
        });
        deviceList.setLayoutManager(new LinearLayoutManager(context));
    }

    public void setDevices(Collection<WifiP2pDevice> devices) {
        // Replaces the whole list with the given devices rather than merging them, then redraws
        // every row.
        adapter.clear();
        adapter.addItems(devices);
        adapter.notifyDataSetChanged();
    }
}
