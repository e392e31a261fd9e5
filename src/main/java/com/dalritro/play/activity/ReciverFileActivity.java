/*
 * Shows incoming peer-to-peer file transfers as a list of paths, and a waiting animation while no
 * transfer is shown. Once the transfer service binds, a callback is registered. Its four events
 * become messages for a handler on the main thread, which adds, updates or removes the row for
 * each file path. When a row appears the waiting animation stops, and when the last row is removed
 * it starts again. The adapter's item list is changed only inside the handler, so list changes and
 * RecyclerView notifications stay in step.
 */
package com.dalritro.play.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.dalritro.play.R;
import com.dalritro.play.adapter.P2pReceiveAdapter;
import com.dalritro.play.transfer.TransferCallback;

/**
 * Activity for receiving p2p files.
 *
 */
public class ReciverFileActivity extends BaseActivity {

    // UI
    RecyclerView recyclerView;
    /**
     * Holds the paths being received; a path's index in getItems() is its row position, which the
     * handler looks up before each notification.
     */
    P2pReceiveAdapter adapter;

    // Animators
    ValueAnimator waterAnimator;
    /**
     * Both animators are null while the waiting animation is stopped, and startWaitAnimation
     * builds fresh ones each time.
     */
    ObjectAnimator rotateAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while the base class's onCreate
        // runs.
        bindTransferService = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reciver_p2p_file);

        // Setup UI
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter = new P2pReceiveAdapter(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        findViewById(R.id.previous).setOnClickListener(this);

        // The list is empty at creation, so the activity opens in the waiting state.
        startWaitAnimation();
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        if (transferService == null) {
            return;
        }
        // The same callback object is removed in onServiceUnbound, so events stop once the service
        // goes away.
        transferService.addListener(callback);
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();
        if (transferService == null) {
            return;
        }
        transferService.removeListener(callback);
    }

    // UI handler
    final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The handler is created while the activity is constructed, so it runs on that
            // thread's looper (the main thread). A message with a null or empty path is dropped
            // before any list change.
            String path = (String) msg.obj;
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            // The message codes match the callback below: 0 start, 1 progress with the percent in
            // arg1, 2 finished, 3 failed.
            switch (msg.what) {
                case 0:
                    try {
                        adapter.addItem(path);
                        // The position is read back after adding, so the notification uses
                        // wherever addItem placed the path.
                        int pos = adapter.getItems().indexOf(path);
                        adapter.notifyItemInserted(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    stopWaitAnimation();
                    break;

                case 1:
                    try {
                        int progress = msg.arg1;
                        // A progress event can arrive for a path that has no row yet, so the row
                        // is created here as well.
                        if (!adapter.containsItem(path)) {
                            adapter.addItem(path);
                            int pos = adapter.getItems().indexOf(path);
                            adapter.notifyItemInserted(pos);
                            stopWaitAnimation();
                        }
                        int pos = adapter.getItems().indexOf(path);
                        // This returns null for rows that are not laid out, such as rows scrolled
                        // off screen, so only visible rows get the percent.
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
                        if (holder != null && holder instanceof P2pReceiveAdapter.ReceiveViewHolder) {
                            P2pReceiveAdapter.ReceiveViewHolder receiveViewHolder = (P2pReceiveAdapter.ReceiveViewHolder) holder;
                            receiveViewHolder.progressBar.setProgress(progress);
                            // For example, a path a.jpg at 40 shows as a.jpg(40%).
                            receiveViewHolder.pathView.setText(path + "(" + progress + "%)");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                case 3:
                    try {
                        // The index must be taken before removeItem, because afterwards the path
                        // is no longer in the list.
                        int pos = adapter.getItems().indexOf(path);
                        adapter.removeItem(path);
                        adapter.notifyItemRemoved(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Finished and failed both drop the row; once the list is empty, the waiting
                    // animation comes back.
                    if (adapter.getItemCount() > 0) {
                        stopWaitAnimation();
                    } else {
                        startWaitAnimation();
                    }
                    break;
            }
            return false;
        }
    });

    // receive task callback
    TransferCallback callback = new TransferCallback() {

        @Override
        public void onReceiveStart(String path) {
            super.onReceiveStart(path);
            // Message.obtain(handler) sets the target, so sendToTarget queues the event on the
            // handler's thread whatever thread called the callback.
            Message m = Message.obtain(handler);
            m.obj = path;
            m.what = 0;
            m.sendToTarget();
        }

        @Override
        public void onReceiveProgress(String path, int percent) {
            super.onReceiveProgress(path, percent);
            Message m = Message.obtain(handler);
            m.obj = path;
            m.arg1 = percent;
            m.what = 1;
            m.sendToTarget();
        }

        @Override
        public void onReceiveFinished(String path) {
            super.onReceiveFinished(path);
            Message m = Message.obtain(handler);
            m.obj = path;
            m.what = 2;
            m.sendToTarget();
        }

        @Override
        public void onReceiveFailed(String path) {
            super.onReceiveFailed(path);
            Message m = Message.obtain(handler);
            m.obj = path;
            m.what = 3;
            m.sendToTarget();
        }

    };

    // Start animations
    private final void startWaitAnimation() {
        // Stops any running pair first, so repeated calls never leave two sets of animators
        // running.
        stopWaitAnimation();

        findViewById(R.id.wait_root).setVisibility(View.VISIBLE);

        // The icon turns once every 1500 ms at constant speed, repeating forever.
        rotateAnimator = ObjectAnimator.ofFloat(findViewById(R.id.spot_icon), "rotation", 0f, 360f);
        rotateAnimator.setDuration(1500);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.start();

        // Drives a ripple from 0 to 1: scale is 4 times the value and alpha is 1 minus it, so at
        // 0.5 the spot is at scale 2 and alpha 0.5.
        waterAnimator = ValueAnimator.ofFloat(0f, 1f);
        waterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float progress = (Float) animation.getAnimatedValue();
                    View view = findViewById(R.id.water_spot);
                    view.setScaleX(progress * 4);
                    view.setScaleY(progress * 4);
                    view.setAlpha(1f - progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // No repeat count is set, so the ripple repeats through this restart. Each start() applies
        // the 1500 ms delay again, giving one 800 ms ripple about every 2300 ms.
        waterAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                waterAnimator.start();
            }
        });
        waterAnimator.setDuration(800);
        waterAnimator.setInterpolator(new AccelerateInterpolator());
        waterAnimator.setRepeatMode(ValueAnimator.RESTART);
        waterAnimator.setStartDelay(1500);
        waterAnimator.start();
    }

    // Stop animations
    private final void stopWaitAnimation() {
        findViewById(R.id.wait_root).setVisibility(View.GONE);
        if (rotateAnimator != null) {
            // Listeners are removed before cancel because cancel fires onAnimationEnd, which would
            // otherwise start the ripple again.
            rotateAnimator.removeAllListeners();
            rotateAnimator.removeAllUpdateListeners();
            rotateAnimator.cancel();
        }

        if (waterAnimator != null) {
            waterAnimator.removeAllListeners();
            waterAnimator.removeAllUpdateListeners();
            waterAnimator.cancel();
        }

        rotateAnimator = null;
        waterAnimator = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animators so the ripple restart loop and its update listener stop touching
        // this activity's views.
        stopWaitAnimation();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.previous) {
            finish();
        }
    }
}
