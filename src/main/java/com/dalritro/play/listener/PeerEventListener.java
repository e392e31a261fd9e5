package com.dalritro.play.listener;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.Collection;

/**
 * Wi-Fi P2P events, as DirectBroadcastReceiver reads them from the system broadcasts.
 */
public interface PeerEventListener {

    void onWifiStateChanged(boolean enabled);

    void onConnectionInfoAvailable(WifiP2pInfo info);

    void onDiscoveryStopped();

    void onDeviceChanged(WifiP2pDevice wifiP2pDevice);

    void onPeersChanged(Collection<WifiP2pDevice> wifiP2pDeviceList);

    void onChannelDisconnected();
}
