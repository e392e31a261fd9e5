/*
 * Builds the start screen and routes its buttons to the other screens. Storage opens the file
 * screen at the storage root, send and receive open their own screens, and each category button
 * opens the file screen with a category number. Setting isLaunching before super.onCreate makes
 * the base class ask for storage permission. On every resume the two history lists are rebuilt,
 * one from the ReceivedFile folder and one from StatsRepository's records.
 */
package com.dalritro.play.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalritro.play.R;
import com.dalritro.play.adapter.HistoryAdapter;
import com.dalritro.play.adapter.TransferHistoryAdapter;
import com.dalritro.play.util.StatsRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start screen: storage, the categories, send and receive, and the received and sent
 * histories.
 */
public class MainActivity extends BaseActivity {

    // The category buttons and the category numbers that FileActivity reads, in the same order.
    static final int[] CATEGORY_BUTTONS = {R.id.image, R.id.audio, R.id.video, R.id.doc, R.id.apk,
            R.id.zip, R.id.private_type, R.id.recent};
    /**
     * Number 6 is not used by any button. For example, private_type sits at index 6 and sends 7,
     * and recent at index 7 sends 8.
     */
    static final int[] CATEGORIES = {0, 1, 2, 3, 4, 5, 7, 8};

    HistoryAdapter historyAdapter;
    TransferHistoryAdapter transferHistoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isLaunching = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.storage).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        findViewById(R.id.receive).setOnClickListener(this);
        for (int id : CATEGORY_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        historyAdapter = new HistoryAdapter(this);
        transferHistoryAdapter = new TransferHistoryAdapter(this);
        setupList(R.id.received_list, historyAdapter);
        setupList(R.id.sent_list, transferHistoryAdapter);
    }

    private void setupList(int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = (RecyclerView) findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The received files are the ones FileService wrote to ReceivedFile.
        historyAdapter.clear();
        File[] received = new File(Environment.getExternalStorageDirectory(), "ReceivedFile").listFiles();
        if (received != null) {
            historyAdapter.addItems(Arrays.asList(received));
        }
        // Clearing first means each resume shows the folder's current contents instead of adding
        // to the old ones. A missing or unreadable folder makes listFiles return null, which
        // leaves the list empty.
        historyAdapter.notifyDataSetChanged();
        transferHistoryAdapter.clear();
        transferHistoryAdapter.addItems(StatsRepository.getRecords());
        transferHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.storage:
                intent = new Intent(this, FileActivity.class);
                // Only a path is passed here, so no category extra is set.
                intent.putExtra("bundle_params2", Environment.getExternalStorageDirectory().getAbsolutePath());
                break;
            case R.id.send:
                intent = new Intent(this, SendFileActivity.class);
                // The empty list starts the send screen with no files chosen.
                intent.putStringArrayListExtra("bundle_params", new ArrayList<String>());
                break;
            case R.id.receive:
                intent = new Intent(this, ReciverFileActivity.class);
                break;
            // Any id not matched above is treated as a category button. An id that is not in
            // CATEGORY_BUTTONS still opens the file screen, but with no bundle_params category.
            default:
                intent = new Intent(this, FileActivity.class);
                intent.putExtra("bundle_params1", true);
                for (int i = 0; i < CATEGORY_BUTTONS.length; i++) {
                    if (CATEGORY_BUTTONS[i] == v.getId()) {
                        intent.putExtra("bundle_params", CATEGORIES[i]);
                    }
                }
                break;
        }
        startActivity(intent);
    }
}
