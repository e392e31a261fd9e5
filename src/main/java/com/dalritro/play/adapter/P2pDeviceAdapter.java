/*
 * Lists Wi-Fi P2P peers with a 1-based number and the device name. A tapped row is reported to the
 * base class's OnItemClickListener. The WifiP2pDevice is stored as the row tag so onClick can map
 * the view back to a list position.
 */
package com.dalritro.play.adapter;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritro.play.R;

public class P2pDeviceAdapter extends BaseListAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((P2pDeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public P2pDeviceAdapter(Context context) {
        super(context);
    }

    public P2pDeviceViewHolder createHolder(ViewGroup parent, int viewType) {
        return new P2pDeviceViewHolder(inflater.inflate(R.layout.item_p2p_device, parent, false));
    }

    public void bindHolder(P2pDeviceViewHolder holder, int position) {
        WifiP2pDevice device = (WifiP2pDevice) getItem(position);
        // Positions are 0-based, so the first device shows as 1.
        holder.indexView.setText(String.valueOf(position + 1));
        holder.nameView.setText(device.deviceName);
        holder.itemView.setTag(device);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            WifiP2pDevice device = (WifiP2pDevice) v.getTag();
            // The position is looked up again with indexOf rather than kept from bind time, so it
            // matches the list as it is now. With no listener set, taps are ignored.
            if (listener != null) listener.onItemClick(this, items.indexOf(device));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final class P2pDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView indexView;
        TextView nameView;
        public P2pDeviceViewHolder(View itemView) {
            super(itemView);
            indexView = (TextView) itemView.findViewById(R.id.item_index);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
        }

    }
}
