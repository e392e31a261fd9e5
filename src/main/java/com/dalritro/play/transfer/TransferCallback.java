/*
 * A TransferListener in which all ten methods do nothing, so a subclass overrides only the events
 * it handles and every other event is dropped without notice.
 */
package com.dalritro.play.transfer;

import android.net.wifi.p2p.WifiP2pDevice;

import com.dalritro.play.listener.TransferListener;

import java.net.InetSocketAddress;
import java.util.Collection;

/**
 * A TransferListener that ignores every event; subclasses override the ones they need.
 */
public class TransferCallback implements TransferListener {

    @Override
    public void onReceiveStart(String fileName) {
    }

    @Override
    public void onReceiveProgress(String fileName, int progress) {
    }

    @Override
    public void onReceiveFinished(String fileName) {
    }

    @Override
    public void onReceiveFailed(String fileName) {
    }

    /**
     * An instance that does not override this ignores a request to connect, so whichever listener
     * must open the socket has to override it.
     */
    @Override
    public void connectToServer(InetSocketAddress address, int timeout) {
    }

    @Override
    public void onConnectFailed() {
    }

    @Override
    public void onDiscoveryStopped() {
    }

    @Override
    public void onDeviceChanged(WifiP2pDevice wifiP2pDevice) {
    }

    @Override
    public void onPeersChanged(Collection<WifiP2pDevice> wifiP2pDeviceList) {
    }

    @Override
    public void onChannelDisconnected() {
    }
}
