/*
 * Runs the file service's Wi-Fi Direct receiving and sending end to end over the loopback address
 * under Robolectric. setUp turns P2P on by broadcast, scripts a formed group with this device as
 * owner and waits until the receiving FileService reports its server running. send then plays the
 * sender's part by writing a serialized header and the raw bytes to port 10099. RadioShadow
 * answers discovery and peer lookup so the send screen can find a device, and connectionChanged
 * sets a service's connection info before broadcasting the change. bindTo ties the screens to a
 * chosen service, and tearDown destroys the receiver after each test.
 */
package com.dalritro.play.service;

import static com.dalritro.play.TestUtil.await;
import static com.dalritro.play.TestUtil.file;
import static com.dalritro.play.TestUtil.idle;
import static com.dalritro.play.TestUtil.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalritro.play.AdIds;
import com.dalritro.play.R;
import com.dalritro.play.activity.ReciverFileActivity;
import com.dalritro.play.activity.SendFileActivity;
import com.dalritro.play.adapter.BaseListAdapter;
import com.dalritro.play.adapter.P2pReceiveAdapter;
import com.dalritro.play.model.TransferMessage;
import com.dalritro.play.model.TransferRecord;
import com.dalritro.play.transfer.TransferCallback;
import com.dalritro.play.util.StatsRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wi-Fi Direct transfers over loopback. The radio is Robolectric's WifiP2pManager: the tests
 * script the connection info and the peers, and send the broadcasts the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Answers discovery and the peer list as the radio would.
     */
    @Implements(WifiP2pManager.class)
    public static class RadioShadow extends ShadowWifiP2pManager {
        /**
         * This field is static so a test can set it without reaching the shadow instance.
         * requestPeers copies it into each answer.
         */
        static List<WifiP2pDevice> peers = new ArrayList<>();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Discovery succeeds at once but sends no broadcast of its own; tests send the
            // peers-changed broadcast themselves.
            listener.onSuccess();
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(peers)));
        }

        @Implementation
        protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Leaving the group resets this channel's info to an empty WifiP2pInfo, whose
            // groupFormed is false, so a later connection-changed broadcast no longer sees the old
            // group. The base shadow then handles the call.
            setConnectionInfo(channel, new WifiP2pInfo());
            super.removeGroup(channel, listener);
        }
    }

    /**
     * Its fields are valid, but it serializes under its own class name, so the receiver finds a
     * class other than TransferMessage at the head of the stream.
     */
    static class DerivedHeader extends TransferMessage {
        DerivedHeader() {
            super("x.bin", 10);
        }
    }

    Application app;
    WifiP2pManager manager;
    /**
     * This is the group owner's service, created fresh in each setUp. Its server on 10099 takes
     * the transfers of every test.
     */
    FileService receiver;
    File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
        manager = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        receiver = Robolectric.buildService(FileService.class).create().get();
        // Wi-Fi P2P comes on, and the group this device creates is formed with it as the owner.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // The state broadcast is handled before the connection change is sent.
        idle();
        connectionChanged(receiver, true, InetAddress.getLoopbackAddress());
        // Tests send to port 10099 only after this flag is up.
        await(() -> receiver.serverRunning);
    }

    @After
    public void tearDown() {
        receiver.onDestroy();
    }

    /**
     * The radio's connection info for the service's channel, then the broadcast that it changed.
     */
    void connectionChanged(FileService service, boolean owner, InetAddress address) {
        // address may be null; the failed-connection test uses this.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = address;
        // Info is set per channel, so each FileService sees only what was scripted for its own
        // p2pChannel.
        shadowOf(manager).setConnectionInfo(service.p2pChannel, info);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        idle();
    }

    void bindTo(FileService service) {
        // A bindService call for FileService then gets this service's binder, so the screen built
        // next talks to it rather than to a new instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileService.class),
                service.onBind(null));
    }

    /**
     * Writes a header object and then the bytes to port 10099, as the send screen does.
     */
    static Future<?> send(final Object header, final byte[] data) {
        // Sending runs on its own thread, which keeps the test thread free to release the
        // receiver's pauses. A caller that calls get() sees any exception, such as a refused
        // connection.
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 10099)) {
                // The header goes first as one serialized object, then the bytes with no length
                // prefix. The receiver learns the size from the header, as the cut.bin case shows:
                // the header says 100 bytes but only 10 follow.
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(header);
                out.write(data);
                out.flush();
            }
            return null;
        });
    }

    @Test
    public void receivedFileShowsOnTheScreenAndLandsUnderAFreeName() throws Exception {
        file(new File(root, "ReceivedFile"), "photo.jpg", 1, 1000);
        bindTo(receiver);
        // The waiting animation never ends: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        ReciverFileActivity screen = Robolectric.buildActivity(ReciverFileActivity.class).setup().get();
        // The screen lays out before its list and adapter are read.
        frame();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        P2pReceiveAdapter adapter = (P2pReceiveAdapter) list.getAdapter();
        // The count is read before the transfer, so the final check is relative to whatever
        // earlier tests left.
        int count = StatsRepository.getStats().p2pCount;
        // Pauses the receiving thread at 50% and at 100%, after the screen has been told.
        final Semaphore paused = new Semaphore(0);
        final Semaphore resume = new Semaphore(0);
        receiver.addListener(new TransferCallback() {
            @Override
            public void onReceiveProgress(String fileName, int progress) {
                // This blocks the receiver's thread, not the test. The test inspects the screen
                // while the transfer is frozen at a known point, then releases resume to let it go
                // on.
                if (progress == 50 || progress == 100) {
                    paused.release();
                    resume.acquireUninterruptibly();
                }
            }

            @Override
            public void onReceiveFinished(String fileName) {
                // This releases without waiting, giving the test its third permit after the ones
                // at 50% and 100%.
                paused.release();
            }
        });
        // 100 × 1024 = 102400 seeded random bytes, so the content check at the end is repeatable.
        byte[] data = new byte[100 * 1024];
        new Random(1).nextBytes(data);
        send(new TransferMessage("photo.jpg", data.length), data);

        assertTrue(paused.tryAcquire(10, TimeUnit.SECONDS));
        frame();
        // ReceivedFile already holds photo.jpg, so the new file takes the free name photo(1).jpg.
        // The screen lists that name, not the name that was sent.
        assertEquals(Collections.singletonList("photo(1).jpg"), adapter.getItems());
        assertEquals(View.GONE, screen.findViewById(R.id.wait_root).getVisibility());
        row(list, 0);
        resume.release();
        assertTrue(paused.tryAcquire(10, TimeUnit.SECONDS));
        frame();
        // At the 100% pause the row shows the saved name with the percentage appended.
        assertEquals("photo(1).jpg(100%)", ((TextView) row(list, 0).findViewById(R.id.item_file_path)).getText().toString());
        resume.release();
        assertTrue(paused.tryAcquire(10, TimeUnit.SECONDS));
        frame();
        // Once the transfer finishes, its row is gone and the waiting view is back.
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wait_root).getVisibility());

        assertArrayEquals(data, Files.readAllBytes(new File(root, "ReceivedFile/photo(1).jpg").toPath()));
        assertEquals(count + 1, StatsRepository.getStats().p2pCount);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast the app sent is the refresh action.
        assertEquals("com.dalritro.play.RECIVER_FILE_REFRESH_ACTION", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    /**
     * Runs the main looper through one frame, which lets the screen lay out.
     */
    static void frame() {
        // With the choreographer paused, moving the main looper's clock 50 ms is how frames
        // arrive; work due in that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void shortTransfersAndForeignHeadersFail() throws Exception {
        // The receiver's thread fills this list; the test reads it through await.
        final List<String> failed = new ArrayList<>();
        // A screen that leaves while the listeners are being told doesn't keep the others from it.
        receiver.addListener(new TransferCallback() {
            @Override
            public void onReceiveFailed(String fileName) {
                // Removing itself from inside the callback changes the listener list during
                // dispatch. The failed.add in the next listener must still run for the assertions
                // below to pass.
                receiver.removeListener(this);
            }
        });
        receiver.addListener(new TransferCallback() {
            @Override
            public void onReceiveFailed(String fileName) {
                failed.add(fileName);
            }
        });
        // The header promises 100 bytes but only 10 follow before the socket closes, so the
        // receiver runs out of data early. get() waits until the sending side is done.
        send(new TransferMessage("cut.bin", 100), new byte[10]).get(10, TimeUnit.SECONDS);
        await(() -> failed.size() == 1);
        assertEquals("cut.bin", failed.get(0));
        // The short transfer leaves no partial file behind.
        assertFalse(new File(root, "ReceivedFile/cut.bin").exists());

        // Only a TransferMessage itself may head a transfer, not even a class derived from it.
        send(new DerivedHeader(), new byte[10]);
        await(() -> failed.size() == 2);
        // Neither rejected transfer left anything in ReceivedFile.
        assertEquals(0, new File(root, "ReceivedFile").list().length);
    }

    @Test
    @Config(shadows = RadioShadow.class)
    public void aRepeatedConnectionEventStartsOneServer() throws Exception {
        receiver.enableClientMode();
        // The shared pool is kept so it can be put back at the end.
        ExecutorService pool = AdIds.executor;
        // The closed server's task has ended before a new one starts.
        await(() -> ((ThreadPoolExecutor) pool).getActiveCount() == 0);
        // A pool that starts its tasks late, as a busy device does.
        final CountDownLatch start = new CountDownLatch(1);
        // With no core threads and a SynchronousQueue, each submit gets its own thread. Every task
        // then blocks in beforeExecute until start is counted down, so both server starts below
        // are still pending together.
        ThreadPoolExecutor late = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>()) {
            @Override
            protected void beforeExecute(Thread thread, Runnable task) {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        AdIds.executor = late;
        receiver.enableServerMode();
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        // Two identical group-owner events arrive while the first start is still held back. The
        // service must turn them into a single server that takes both files and later frees the
        // port.
        receiver.onConnectionInfoAvailable(info);
        receiver.onConnectionInfoAvailable(info);
        start.countDown();
        await(() -> receiver.serverRunning);
        for (String name : new String[]{"one.bin", "two.bin"}) {
            send(new TransferMessage(name, 10), new byte[10]).get(10, TimeUnit.SECONDS);
            await(() -> new File(root, "ReceivedFile/" + name).length() == 10);
        }
        // Leaving server mode ends the server, which frees the port.
        receiver.enableClientMode();
        await(() -> late.getActiveCount() == 0);
        // The shared pool is restored only after the late pool's server task has ended.
        AdIds.executor = pool;
        try {
            // A refused connection shows that nothing listens on 10099 any more.
            new Socket(InetAddress.getLoopbackAddress(), 10099).close();
            fail("still listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    @Config(shadows = RadioShadow.class)
    public void sendScreenSendsPickedFilesToTheGroupOwner() throws Exception {
        // c.txt is added and then removed, so only a and b are sent.
        File a = file(root, "a.txt", 3000, 1000);
        File b = file(root, "b.bin", 20000, 1000);
        File c = file(root, "c.txt", 10, 1000);
        FileService sender = Robolectric.buildService(FileService.class).create().get();
        bindTo(sender);
        ActivityController<SendFileActivity> controller = Robolectric.buildActivity(SendFileActivity.class,
                new Intent().putStringArrayListExtra("bundle_params", new ArrayList<String>())).setup();
        SendFileActivity screen = controller.get();
        idle();
        // Setting up the send screen puts the sender into client mode; destroying the screen below
        // takes it out again.
        assertTrue(sender.clientMode);
        for (File file : new File[]{a, b, c}) {
            // Each pass opens the file picker, waits until its list holds the file, and taps that
            // file's row.
            screen.findViewById(R.id.add_file).performClick();
            final RecyclerView files = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.itemList);
            await(() -> ((BaseListAdapter<?, ?>) files.getAdapter()).getItems().contains(file));
            row(files, ((BaseListAdapter<?, ?>) files.getAdapter()).getItems().indexOf(file)).performClick();
        }
        RecyclerView queue = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // Row 2 is c.txt, the third file added.
        row(queue, 2).findViewById(R.id.item_remove).performClick();
        assertEquals(2, queue.getAdapter().getItemCount());

        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceName = "Phone";
        phone.deviceAddress = "02:00:00:00:00:01";
        RadioShadow.peers = Collections.singletonList(phone);
        // Peers found before Send leave the device list closed.
        Dialog chooser = ShadowDialog.getLatestDialog();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        // The latest dialog is still the file chooser.
        assertSame(chooser, ShadowDialog.getLatestDialog());
        View send = screen.findViewById(R.id.send);
        Dialog devices = pickDevice(send, sender);

        final File received = new File(root, "ReceivedFile/b.bin");
        // The test waits until b.bin has all 20000 bytes and Send is enabled again before checking
        // the other files.
        await(() -> received.length() == 20000 && send.isEnabled());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(root, "ReceivedFile/a.txt").toPath()));
        // The removed file was never sent.
        assertFalse(new File(root, "ReceivedFile/c.txt").exists());
        List<String> recorded = new ArrayList<>();
        for (TransferRecord record : StatsRepository.getRecords()) {
            recorded.add(record.path);
        }
        assertTrue(recorded.contains(a.getAbsolutePath()) && recorded.contains(b.getAbsolutePath()));

        // The screen has left the group: a stray connection event sends nothing, a second Send does.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        idle();
        assertTrue(send.isEnabled());
        // The second Send reuses the same device dialog. The first copies are still present, so
        // this batch lands under the free names b(1).bin and a(1).txt.
        assertSame(devices, pickDevice(send, sender));
        final File again = new File(root, "ReceivedFile/b(1).bin");
        await(() -> again.length() == 20000 && send.isEnabled());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(root, "ReceivedFile/a(1).txt").toPath()));

        controller.pause().stop().destroy();
        assertFalse(sender.clientMode);
        // tearDown destroys only the receiver, so the test destroys the sender itself.
        sender.onDestroy();
    }

    /**
     * Taps Send, picks the one device in the list that opens, and the group forms with the receiver.
     */
    Dialog pickDevice(View send, FileService sender) {
        send.performClick();
        idle();
        Dialog devices = ShadowDialog.getLatestDialog();
        assertTrue(devices.isShowing());
        // Tapping the single device row closes the dialog.
        row((RecyclerView) devices.findViewById(R.id.recycleView), 0).performClick();
        idle();
        assertFalse(devices.isShowing());
        // The sender is not the group owner and points at loopback, where the receiver from setUp
        // is listening.
        connectionChanged(sender, false, InetAddress.getLoopbackAddress());
        return devices;
    }

    @Test
    @Config(shadows = RadioShadow.class)
    public void sendScreenReportsFailedConnectionsAndNoPeers() {
        FileService sender = Robolectric.buildService(FileService.class).create().get();
        bindTo(sender);
        SendFileActivity screen = Robolectric.buildActivity(SendFileActivity.class,
                new Intent().putStringArrayListExtra("bundle_params", new ArrayList<String>())).setup().get();
        idle();
        // A formed group with no owner address makes the send screen report a failed connection.
        connectionChanged(sender, false, null);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());

        RadioShadow.peers = new ArrayList<>();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // An empty peer list followed by discovery stopping makes the screen open its can't-find
        // dialog.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
        idle();
        Dialog cantFind = ShadowDialog.getLatestDialog();
        assertTrue(cantFind.isShowing());
        // Cancelling that dialog closes the send screen.
        cantFind.findViewById(R.id.cacle).performClick();
        assertTrue(screen.isFinishing());
        sender.onDestroy();
    }
}
