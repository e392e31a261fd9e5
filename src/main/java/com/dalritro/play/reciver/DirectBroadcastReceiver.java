/*
 * Turns Wi-Fi P2P system broadcasts into PeerEventListener calls. State, this-device and discovery
 * broadcasts carry their data as extras, which are passed on at once. Peer and connection
 * broadcasts only signal a change, so the receiver asks the manager on the given channel, and the
 * listener is called later from the manager's callback. Register it with the filter from
 * getIntentFilter; any other action falls through every branch and does nothing. Of the listener's
 * six calls, all but onChannelDisconnected come from here.
 */
package com.dalritro.play.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.dalritro.play.listener.PeerEventListener;

/**
 * Turns the Wi-Fi P2P broadcasts into PeerEventListener calls, asking the manager for the peers
 * or the connection info where the broadcast says they changed.
 */
public class DirectBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used only to request the peer list and the connection info; the receiver never closes the
     * channel.
     */
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final PeerEventListener listener;

    public DirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            PeerEventListener listener) {
        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Lists exactly the five actions onReceive handles; a registration with a different filter
     * loses whichever events it leaves out.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // The -1 default can never equal the enabled state, so a broadcast without the extra
            // reports Wi-Fi P2P as disabled.
            listener.onWifiStateChanged(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The broadcast carries no list, and requestPeers answers asynchronously, so
            // onPeersChanged runs after onReceive has returned.
            manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    listener.onPeersChanged(peers.getDeviceList());
                }
            });
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Also asynchronous: the WifiP2pInfo, which tells whether a group formed and who owns
            // it, arrives through this callback, not through the intent.
            manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    listener.onConnectionInfoAvailable(info);
                }
            });
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // The device describing this phone is passed on as the extra holds it, with no null
            // check.
            listener.onDeviceChanged((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)
                && intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1)
                == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
            // Only the stopped state reaches the listener; a discovery-started broadcast matches
            // the action but fails the state test and is dropped.
            listener.onDiscoveryStopped();
        }
    }
}
