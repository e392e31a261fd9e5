package com.dalritro.play.listener;

import android.net.wifi.p2p.WifiP2pDevice;

import java.net.InetSocketAddress;
import java.util.Collection;

/**
 * FileService's events: receive progress for its listeners, and peer and connection events for the
 * sending screen in client mode.
 */
public interface TransferListener {

    void onReceiveStart(String fileName);

    void onReceiveProgress(String fileName, int progress);

    void onReceiveFinished(String fileName);

    void onReceiveFailed(String fileName);

    void connectToServer(InetSocketAddress address, int timeout);

    void onConnectFailed();

    void onDiscoveryStopped();

    void onDeviceChanged(WifiP2pDevice wifiP2pDevice);

    void onPeersChanged(Collection<WifiP2pDevice> wifiP2pDeviceList);

    void onChannelDisconnected();
}
