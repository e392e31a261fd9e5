/*
 * Collects file paths to send, finds Wi-Fi Direct peers through the bound FileService, and streams
 * the files to the address the service reports. Binding puts the service in client mode and
 * registers the listener, and destroying the fragment puts it back in server mode. Pressing Send
 * starts a peer search, the device list opens once peers exist, and choosing a device asks the
 * service to connect. Only the listener's connectToServer starts sendFiles. The sending flag keeps
 * Send disabled and blocks a second transfer until the background loop has finished every file.
 */
package com.dalritro.play.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalritro.play.AdIds;
import com.dalritro.play.R;
import com.dalritro.play.adapter.P2pSendAdapter;
import com.dalritro.play.callback.SendCallback;
import com.dalritro.play.dialog.CantFindDevicesDialog;
import com.dalritro.play.dialog.FileChooserDialog;
import com.dalritro.play.dialog.P2pDeviceListDialog;
import com.dalritro.play.model.TransferMessage;
import com.dalritro.play.service.FileService;
import com.dalritro.play.transfer.TransferCallback;
import com.dalritro.play.util.FileUtils;
import com.dalritro.play.util.StatsRepository;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The send screen: the files to send, the chooser that adds them, the peers found, and the
 * transfer of each file to the chosen group owner.
 */
public class SendFileFragment extends Fragment implements SendCallback, View.OnClickListener,
        FileChooserDialog.FileChooserCallback, P2pDeviceListDialog.P2pSelectCallback,
        CantFindDevicesDialog.CantFindDevicesCallback {

    RecyclerView recyclerView;
    P2pSendAdapter adapter;
    View sendButton;
    FileChooserDialog chooserDialog;
    P2pDeviceListDialog deviceListDialog;
    CantFindDevicesDialog cantFindDialog;
    FileService transferService;
    /**
     * The size of the last peer list the listener received, 0 until one arrives.
     */
    int peerCount;
    // Set by Send until the device list opens, so peers found before that only refresh the list.
    boolean showDevices;
    // Set while the files are going out, so a repeated connection event doesn't send them twice.
    boolean sending;
    /**
     * Carries progress and completion from the sending thread to the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public static SendFileFragment newInstance(ArrayList<String> paths) {
        SendFileFragment fragment = new SendFileFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("bundle_params", paths);
        fragment.setArguments(args);
        return fragment;
    }

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            transferService = ((FileService.LocalBinder) service).getService();
            transferService.enableClientMode();
            // From here on, peer, discovery and connection events reach this fragment.
            transferService.setListener(listener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            transferService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Peer discovery needs the location permission.
        if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        getActivity().bindService(new Intent(getActivity(), FileService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_file, container, false);
        adapter = new P2pSendAdapter(getActivity(), this);
        adapter.setRemovable(true);
        adapter.addItems(getArguments().getStringArrayList("bundle_params"));
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.add_file).setOnClickListener(this);
        sendButton = view.findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        // Must come after sendButton is found, because it reads that field. It sets Send's
        // starting state from the paths passed in.
        onItemsChanged();
        chooserDialog = new FileChooserDialog(getActivity(), this);
        chooserDialog.setCtrlVisible(false);
        deviceListDialog = new P2pDeviceListDialog(getActivity(), this);
        cantFindDialog = new CantFindDevicesDialog(getActivity(), this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (transferService != null) {
            // Puts the service back in server mode before unbinding, since this screen switched it
            // to client mode.
            transferService.enableServerMode();
        }
        getActivity().unbindService(connection);
    }

    @Override
    public void onItemsChanged() {
        // For example, two files while idle enable Send, while no files, or a transfer under way,
        // disable it.
        sendButton.setEnabled(adapter.getItemCount() > 0 && !sending);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_file) {
            // Files are listed from the storage root each time.
            chooserDialog.navigateTo(Environment.getExternalStorageDirectory().getAbsolutePath());
            chooserDialog.show();
        } else if (v.getId() == R.id.send && transferService != null) {
            findDevices();
        }
    }

    /**
     * Opens the device list at once when peers are known, else when the search finds some.
     */
    void findDevices() {
        // With peers already known, say 3, the list opens now. With 0, showDevices lets
        // onPeersChanged open it when the search first finds some. Discovery restarts either way
        // so the list is fresh.
        showDevices = peerCount == 0;
        if (!showDevices) {
            deviceListDialog.show();
        }
        transferService.discoverPeers();
    }

    @Override
    public void onFileChosen(Dialog dialog, String path, File selectedFile) {
        // A path already listed is ignored, so it appears once in the send list.
        if (!adapter.containsItem(path)) {
            adapter.addItem(path);
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
            onItemsChanged();
        }
    }

    @Override
    public void onDeviceSelected(WifiP2pDevice device) {
        if (transferService != null) {
            // Connecting sends nothing by itself; the transfer begins only when the listener's
            // connectToServer is called.
            transferService.connectToDevice(device);
        }
    }

    @Override
    public void onResult(boolean cantFind) {
        // true retries the search, and false closes the whole send screen.
        if (cantFind) {
            findDevices();
        } else {
            getActivity().finish();
        }
    }

    final TransferCallback listener = new TransferCallback() {

        @Override
        public void onPeersChanged(Collection<WifiP2pDevice> wifiP2pDeviceList) {
            peerCount = wifiP2pDeviceList.size();
            deviceListDialog.setDevices(wifiP2pDeviceList);
            // showDevices is cleared when the list opens, so later peer updates refresh the list,
            // open or dismissed, without opening it again.
            if (peerCount > 0 && showDevices && !deviceListDialog.isShowing()) {
                showDevices = false;
                deviceListDialog.show();
            }
        }

        @Override
        public void onDiscoveryStopped() {
            // The can't-find dialog appears only when the search has ended with no peers and the
            // dialog isn't already up.
            if (peerCount == 0 && !cantFindDialog.isShowing()) {
                cantFindDialog.show();
            }
        }

        @Override
        public void connectToServer(InetSocketAddress address, int timeout) {
            if (!sending) {
                sendFiles(address, timeout);
            }
        }

        @Override
        public void onConnectFailed() {
            FileUtils.showToast(getActivity(), R.string.connect_failed);
        }
    };

    /**
     * Sends each file on its own socket: a TransferMessage header, then the file's bytes, all through
     * one ObjectOutputStream as FileService reads them. Each file sent is recorded.
     */
    void sendFiles(final InetSocketAddress address, final int timeout) {
        // Send is disabled and rows are locked against removal before the background work starts.
        sending = true;
        onItemsChanged();
        adapter.setRemovable(false);
        adapter.notifyDataSetChanged();
        // A copy, so the background loop walks a fixed list even if the adapter's list changes.
        final List<String> paths = new ArrayList<String>(adapter.getItems());
        AdIds.executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    File file = new File(path);
                    // Each file gets a fresh connection, and try-with-resources closes the socket
                    // and the file stream even when a step fails.
                    try (Socket socket = new Socket(); InputStream in = new FileInputStream(file)) {
                        socket.connect(address, timeout);
                        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                        // The header carries the name and length ahead of the bytes.
                        out.writeObject(new TransferMessage(file.getName(), file.length()));
                        byte[] buffer = new byte[10 * 1024];
                        long sent = 0;
                        int len;
                        int lastProgress = 0;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sent += len;
                            // Example for a 25,000-byte file read in 10,240-byte chunks: progress
                            // goes 40, then 81, then 100. Only a changed value is posted, so there
                            // are at most about 100 posts per file. An empty file never enters the
                            // loop, so its zero length is never used as a divisor.
                            int progress = (int) (sent * 100 / file.length());
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                showProgress(path, progress);
                            }
                        }
                        // Closing flushes the buffered stream, so a file is recorded as sent only
                        // after all its bytes were written.
                        out.close();
                        StatsRepository.addRecord(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onConnectFailed();
                            }
                        });
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reset on the UI thread after the last file, whether or not each one
                        // succeeded, and the finish toast shows in both cases.
                        sending = false;
                        adapter.setRemovable(true);
                        adapter.notifyDataSetChanged();
                        onItemsChanged();
                        FileUtils.showToast(getActivity(), R.string.finish);
                        // Leaving the group lets the next Send connect afresh.
                        if (transferService != null) {
                            transferService.enableClientMode();
                        }
                    }
                });
            }
        });
    }

    private void showProgress(final String path, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The holder is null when the row is off screen or the path is no longer listed,
                // and the update is then dropped.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.getItems().indexOf(path));
                if (holder instanceof P2pSendAdapter.SendViewHolder) {
                    ((P2pSendAdapter.SendViewHolder) holder).progressBar.setProgress(progress);
                }
            }
        });
    }
}
