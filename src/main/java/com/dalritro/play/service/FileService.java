/*
 * Runs Wi-Fi Direct file receiving as a bound service that works in one of two modes chosen by
 * clientMode. In server mode it rebuilds a P2P group, and when the connection info shows this
 * device owns the group it listens on TCP port 10099. Each accepted socket goes to a worker that
 * reads one TransferMessage header and then the file bytes into a uniquely named file under
 * ReceivedFile. In client mode it clears any group, discovers peers, forwards peer events to the
 * single `listener`, and hands that listener the group owner's address for connecting. Components
 * get the instance through LocalBinder, register receive listeners and switch modes with
 * enableClientMode or enableServerMode.
 */
package com.dalritro.play.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalritro.play.R;
import com.dalritro.play.AdIds;
import com.dalritro.play.db.DocFileScanService;
import com.dalritro.play.listener.PeerEventListener;
import com.dalritro.play.listener.TransferListener;
import com.dalritro.play.model.TransferMessage;
import com.dalritro.play.model.TransferStats;
import com.dalritro.play.reciver.DirectBroadcastReceiver;
import com.dalritro.play.util.FileUtils;
import com.dalritro.play.util.StatsRepository;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Receives Wi-Fi Direct events from the DirectBroadcastReceiver created in onCreate, which is
 * given this service as its PeerEventListener.
 */
public class FileService extends Service implements PeerEventListener {

    Context context;

    /**
     * Set in onCreate; every later P2P call goes through this manager and the channel below.
     */
    WifiP2pManager wifiP2pManager;
    WifiP2pManager.Channel p2pChannel;
    //WifiP2p广播接收器
    BroadcastReceiver directReceiver;

    //服务执行标志
    boolean serverRunning = false;
    //服务事件监听器
    List<TransferListener> listeners;
    //设备事件监听器
    TransferListener listener;
    //服务模式 true客户端模式 false服务器模式
    boolean clientMode;
    //服务与任务
    Future serverFuture;
    /**
     * Cancelled and cleared together with serverFuture by cancelFutures.
     */
    Future connectFuture;
    /**
     * Opened by the server task and closed by closeServerSocket, called from that task's finally,
     * enableClientMode and onDestroy; closing it also makes a blocked accept() throw, which ends
     * the server loop.
     */
    ServerSocket serverSocket;

    //Vector是ArrayList的线程安全版本，文件名在其中的下标用作通知编号
    Vector<String> receivedFiles = new Vector<>();

    //播放音频
    private SoundPool soundPool;
    /**
     * Holds the sample id returned by load() so the load-complete callback can play it.
     */
    int soundId = -1;

    //清除组
    private final void removeGroup(final boolean createGroup) {
        // Both callbacks run the same follow-up, so a failed removal (for example when no group
        // exists) still leads to group creation or, in client mode, peer discovery; with
        // createGroup false outside client mode nothing follows.
        wifiP2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (createGroup) {
                    createGroup();
                } else {
                    if (clientMode) {
                        discoverPeers();
                    }
                }

            }
            //失败也执行创建组或查找设备的操作
            @Override
            public void onFailure(int reason) {
                if (createGroup) {
                    createGroup();
                } else {
                    if (clientMode) {
                        discoverPeers();
                    }
                }
            }
        });
    }


    //创建组
    private final void createGroup() {
        // Success and failure are ignored here; the formed group is seen later through
        // onConnectionInfoAvailable.
        wifiP2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });
    }

    //播放音频
    private final void playSound(int rawResSoundFile, final int loop) {
        // The previous pool is released first, so only one sound plays and a new one cuts off the
        // old; playback waits for onLoadComplete because load() is asynchronous.
        try {
            releaseSoundPool();
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 100);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // A loop value of 0 plays the sample once.
                    soundPool.play(soundId, 100, 100, 1, loop, 1);
                }
            });
            // load() returns the sample id at once, before the sample finishes loading.
            soundId = soundPool.load(context, rawResSoundFile, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Nulling the field lets repeated calls, such as a later playSound followed by onDestroy, skip
     * an already released pool.
     */
    private final void releaseSoundPool() {
        try {
            if (soundPool != null)
                soundPool.release();
            soundPool = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        // The main looper makes the manager's callbacks, including the ActionListeners in this
        // class, run on the main thread.
        p2pChannel = wifiP2pManager.initialize(context, getMainLooper(), null);
        directReceiver = new DirectBroadcastReceiver(wifiP2pManager, p2pChannel, this);
        // This registration is undone in onDestroy; without it the receiver would outlive the
        // service.
        registerReceiver(directReceiver, DirectBroadcastReceiver.getIntentFilter());

    }

    //关闭连接
    private final void closeServerSocket() {
        // Runs before cancelFutures in onDestroy and enableClientMode because interrupting a
        // thread does not unblock ServerSocket.accept, while closing the socket does.
        try {
            if (serverSocket != null)
                serverSocket.close();
            serverSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //取消任务
    private final void cancelFutures() {
        // cancel(true) interrupts running tasks; both fields are cleared so a later
        // connection-info callback sees no server and can start a new one.
        if (serverFuture != null) {
            serverFuture.cancel(true);
        }
        if (connectFuture != null) {
            connectFuture.cancel(true);
        }
        serverFuture = null;
        connectFuture = null;
    }

    //服务销毁
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeServerSocket();
        cancelFutures();
        unregisterReceiver(directReceiver);
        releaseSoundPool();
    }

    //生成绑定
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance for
        // direct in-process calls.
        return new LocalBinder();
    }

    //解除绑定
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    //添加服务事件监听器
    public void addListener(TransferListener listener) {
        // The list is created lazily as a CopyOnWriteArrayList so worker threads can iterate it
        // while listeners are added or removed elsewhere; a listener already present is not added
        // twice, so it gets each event once.
        if (listener == null)
            return;
        if (this.listeners == null)
            this.listeners = new CopyOnWriteArrayList<>();
        if (this.listeners.contains(listener))
            return;
        this.listeners.add(listener);
    }

    //移除服务事件监听器
    public void removeListener(TransferListener listener) {
        // No-op when the listener is null or nothing is registered.
        if (listener == null)
            return;
        if (this.listeners != null && !this.listeners.isEmpty())
            this.listeners.remove(listener);
    }

    //设置周边设备变化监听器（监听周边设备信息变化）
    public void setListener(TransferListener listener) {
        // Separate from the listeners list: it receives only peer, discovery and connect events,
        // and only while clientMode is true; enableServerMode clears it.
        this.listener = listener;
    }

    //查找周边设备
    public void discoverPeers() {
        // Results are ignored; discovered devices arrive through onPeersChanged.
        wifiP2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });

    }


    //将服务设置为客户端
    public void enableClientMode() {
        // Stops the server loop, unblocks accept by closing the socket, cancels tasks, then
        // removes the group; because clientMode is already true, removeGroup follows with
        // discoverPeers.
        this.clientMode = true;
        this.serverRunning = false;
        closeServerSocket();
        cancelFutures();
        removeGroup(false);
    }

    //将服务设置为服务器模式
    public void enableServerMode() {
        // Rebuilding the group lets this device become group owner, so the next connection info
        // starts the server branch.
        this.clientMode = false;
        this.listener = null;
        removeGroup(true);
    }

    //连接设备
    public void connectToDevice(WifiP2pDevice wifiP2pDevice) {
        if (wifiP2pDevice == null)
            return;
        // The device must have a non-null address to be copied; the connection result arrives
        // through onConnectionInfoAvailable, not the listener below.
        WifiP2pConfig config = new WifiP2pConfig();
        if (config.deviceAddress == null || wifiP2pDevice == null)
            return;
        config.deviceAddress = wifiP2pDevice.deviceAddress;
        // Push-button WPS, so the peer confirms without a PIN.
        config.wps.setup = WpsInfo.PBC;
        wifiP2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }

        });
    }

    //当WiFi状态改变
    @Override
    public void onWifiStateChanged(boolean enabled) {
        // Re-enabling Wi-Fi in server mode rebuilds the group; in client mode nothing happens
        // here.
        if (enabled && !clientMode) {
            removeGroup(true);
        }
    }

    /*当P2P连接信息获取到
     *@param info 连接信息
     *若被成功连接，判断连接信息是否在服务端，并创建服务器，
     *否则启动客户端，并预连接
     * */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // A device that owns the group while in client mode takes neither branch.
        if (info.groupFormed && info.isGroupOwner && !clientMode) {
            // A server task that has not ended is already running on port 10099, even before it
            // has opened its socket.
            if (serverFuture != null && !serverFuture.isDone()) {
                return;
            }
            //启动服务端
            serverFuture = AdIds.executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        serverSocket = new ServerSocket();
                        // Reuse-address must be set before bind so the port can be bound again
                        // soon after an earlier server closed it.
                        serverSocket.setReuseAddress(true);
                        serverSocket.bind(new InetSocketAddress(10099));
                        serverRunning = true;
                        while (serverRunning) {
                            Socket accept = serverSocket.accept();
                            receiveFile(accept);
                        }
                    } catch (Exception e) {
                        // Any failure, including the exception from a closed socket, ends this
                        // server; only a later connection-info callback starts another.
                        serverRunning = false;
                    } finally {
                        // Closing the socket frees the port for a server that a later
                        // connection-info callback starts.
                        closeServerSocket();
                    }

                }
            });
        } else if (info.groupFormed && clientMode) {//否则启动客户端模式
            try {
                InetAddress inetAddress = info.groupOwnerAddress;
                // Port 10099 matches the server branch; the timeout is 10 seconds, passed as 10000
                // milliseconds.
                InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress.getHostAddress(), 10099);
                if (listener != null)
                    listener.connectToServer(inetSocketAddress, (int) TimeUnit.SECONDS.toMillis(10));
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onConnectFailed();
            }
        }
    }


    //创建接收文件
    private static final File createReceiveFile(String fileName) {
        // Returns null for an empty name or one whose last path part is empty, such as "/".
        // Example: "docs/report.pdf" becomes "report.pdf", and if report.pdf and report(1).pdf
        // exist the result is report(2).pdf; a name without a dot such as "notes" becomes
        // "notes(1)".
        if (TextUtils.isEmpty(fileName))
            return null;
        //只保留文件名，防止对方传来的路径写到接收目录之外
        fileName = new File(fileName).getName();
        if (TextUtils.isEmpty(fileName))
            return null;
        File file = new File(Environment.getExternalStorageDirectory(), "ReceivedFile");
        String absolutePath = file.getAbsolutePath();
        FileUtils.createDirs(file);
        String suffix = "";
        String fileNamePrefix;
        // The split uses the last dot, so "a.tar.gz" keeps ".gz" as suffix and gets "a.tar(1).gz";
        // ".bashrc" has an empty prefix and becomes "(1).bashrc".
        if (fileName.contains(".")) {
            int lastIndexOf = fileName.lastIndexOf(".");
            fileNamePrefix = fileName.substring(0, lastIndexOf);
            suffix = fileName.substring(lastIndexOf);
        } else {
            fileNamePrefix = fileName;
        }
        file = new File(file, fileNamePrefix + suffix);
        int i = 0;//如果已存在该文件，需要重命名接收文件
        // Tries counters 1, 2, 3 in order until a name is free.
        while (file.exists()) {
            i++;
            file = new File(absolutePath, fileNamePrefix + "(" + i + ")" + suffix);
        }


        return file;
    }


    //接收文件
    private final void receiveFile(final Socket socket) {
        AdIds.executor.execute(new Runnable() {

            public void run() {
                if (socket == null)
                    return;
                InputStream inputStream = null;
                ObjectInputStream objectInputStream = null;
                FileOutputStream fileOutputStream = null;
                long totalSize = 0;
                long receivedSize = 0;
                int lastProgress = 0;
                File file = null;
                String fileName = null;
                int notificationId = 0;
                try {
                    inputStream = socket.getInputStream();
                    // Only TransferMessage and classes directly in java.lang may be resolved:
                    // "java.lang.String" passes, but "java.lang.invoke.SerializedLambda" fails
                    // because another dot follows the prefix; any other class or a proxy throws
                    // InvalidClassException, which ends the transfer as failed.
                    objectInputStream = new ObjectInputStream(new BufferedInputStream(inputStream)) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            boolean javaLang = name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
                            if (!name.equals(TransferMessage.class.getName()) && !javaLang)
                                throw new InvalidClassException(name, "unexpected class in transfer header");
                            return super.resolveClass(desc);
                        }

                        @Override
                        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                            throw new InvalidClassException("proxy", "unexpected class in transfer header");
                        }
                    };

                    // The stream carries one serialized header and then the file bytes, which the
                    // loop below reads from the same object stream.
                    TransferMessage transferMessage = (TransferMessage) objectInputStream.readObject();
                    fileName = transferMessage.getFileName();
					totalSize = transferMessage.getFileLength();

					file = createReceiveFile(fileName);
					// The name is replaced with the name used on disk, so listeners and
					// notifications report for example report(1).pdf.
					fileName = file.getName();
					playSound(R.raw.come, 0);
					if (listeners != null && !listeners.isEmpty())
						for (TransferListener receiveListener : listeners) {
							receiveListener.onReceiveStart(fileName);
						}
					// The notification id is the name's position in receivedFiles: the first
					// distinct file gets 0, the next 1, and a name seen before reuses its id.
					if (!receivedFiles.contains(fileName)) {
						receivedFiles.add(fileName);
					}
					notificationId = receivedFiles.indexOf(fileName);

					fileOutputStream = new FileOutputStream(file);
					byte[] buffer = new byte[10 * 1024];
					receivedSize = 0;
					lastProgress = 0;


					int len = 0;
					while (true) {
						try {
							// A read failure sets receivedSize to 0 so the completion check after
							// finally counts the transfer as failed and deletes the partial file.
							len = objectInputStream.read(buffer);
						} catch (Exception readError) {
							//读取中断时按未接收完成处理
							receivedSize = 0;
							throw readError;
						}
						if (len == -1)
							break;
						fileOutputStream.write(buffer, 0, len);
						receivedSize += len;
						// Example: 250,000 of 1,000,000 bytes gives 25; listeners and
						// notifications update only when this whole percentage changes, about 101
						// times per file at most.
						int fileProgress = (int) (receivedSize * 100.0f / totalSize);
						if (lastProgress == fileProgress)
							continue;
						lastProgress = fileProgress;
						// With listeners registered they show progress and any system notification
						// for this id is cancelled; otherwise a notification shows text such as
						// "(25%)" followed by the tip.
						if (listeners != null && !listeners.isEmpty()) {
							for (TransferListener receiveListener : listeners) {
								receiveListener.onReceiveProgress(fileName, fileProgress);
							}
							FileUtils.cancelNotification(context,
									notificationId);
						} else {
							FileUtils.showNotification(
									context,
									context.getString(R.string.app_name),
									"(" + lastProgress + "%)"
											+ context.getString(R.string.reciver_file_tip, file.getName()),
									notificationId);
						}

					}
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (objectInputStream != null)
                            objectInputStream.close();
                        if (inputStream != null)
                            inputStream.close();
                        if (fileOutputStream != null)
                            fileOutputStream.close();
                        if (socket != null)
                            socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Success needs a non-zero count equal to the header's length, so a zero-length
                // file takes the failure branch.
                if (receivedSize > 0 && receivedSize == totalSize && file != null) {
                    playSound(R.raw.finish, 0);

                    FileUtils.showNotification(
                            context,
                            context.getString(R.string.app_name),
                            context.getString(R.string.reciver_file_tip, file.getName()),
                            notificationId);
                    // Announces a completed file with a broadcast and starts DocFileScanService.
                    sendBroadcast(new Intent("com.dalritro.play.RECIVER_FILE_REFRESH_ACTION"));
                    startService(new Intent(context, DocFileScanService.class));

                    // Reads the stored stats and writes p2pCount plus one, once per completed
                    // file.
                    TransferStats transferStats = StatsRepository.getStats();
                    ContentValues values = new ContentValues();
                    values.put("p2pCount", transferStats.p2pCount + 1);
                    StatsRepository.updateStats(values);
                    if (listeners != null && !listeners.isEmpty()) {
                        for (TransferListener receiveListener : listeners) {
                            receiveListener.onReceiveFinished(fileName);
                        }
                    }
                } else {
                    // The partial file is removed; fileName may still be null if the header could
                    // not be read.
                    if (file != null)
                        file.delete();
                    FileUtils.cancelNotification(context,
                            notificationId);
                    if (listeners != null && !listeners.isEmpty()) {
                        for (TransferListener receiveListener : listeners) {
                            receiveListener.onReceiveFailed(fileName);
                        }
                    }
                }

            }
        });
    }

    @Override
    public void onDiscoveryStopped() {
        // In server mode or with no listener set, this and the following peer events are dropped.
        if (clientMode && listener != null)
            listener.onDiscoveryStopped();

    }

    @Override
    public void onDeviceChanged(WifiP2pDevice wifiP2pDevice) {
        if (clientMode && listener != null)
            listener.onDeviceChanged(wifiP2pDevice);

    }

    @Override
    public void onPeersChanged(Collection<WifiP2pDevice> wifiP2pDeviceList) {
        if (clientMode && listener != null)
            listener.onPeersChanged(wifiP2pDeviceList);

    }

    @Override
    public void onChannelDisconnected() {
        if (clientMode && listener != null)
            listener.onChannelDisconnected();
    }

    /**
     * Returned by onBind so in-process callers get the running service object.
     */
    public class LocalBinder extends Binder {
        public FileService getService() {
            return FileService.this;
        }
    }
}
