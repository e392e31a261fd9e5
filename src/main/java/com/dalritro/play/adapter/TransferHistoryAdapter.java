/*
 * Shows TransferRecord entries by their stored path. Tapping a row opens the file if it still
 * exists and adds it to recents. Tapping remove drops the record from the list and deletes it from
 * StatsRepository by id, with no confirmation step.
 */
package com.dalritro.play.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritro.play.R;
import com.dalritro.play.model.TransferRecord;
import com.dalritro.play.util.FileOperations;
import com.dalritro.play.util.FileUtils;
import com.dalritro.play.util.StatsRepository;

import java.io.File;

public class TransferHistoryAdapter extends BaseListAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TransferViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TransferHistoryAdapter(Context context) {
        super(context);
    }

    public TransferViewHolder createHolder(ViewGroup parent, int viewType) {
        return new TransferViewHolder(inflater.inflate(R.layout.item_transfer_history, parent, false));
    }

    public void bindHolder(TransferViewHolder holder, int position) {

        TransferRecord item = (TransferRecord) getItem(position);
        holder.nameView.setText(item.path);
        // The remove button and the row carry the same record, and onClick tells them apart by
        // view id.
        holder.removeView.setTag(item);
        holder.removeView.setOnClickListener(this);
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            final TransferRecord item = (TransferRecord) v.getTag();
            if (v.getId() == R.id.item_remove) {
                try {
                    // The list and RecyclerView are updated before the stored record is deleted.
                    // If that deletion throws, the row is already gone from the screen.
                    int index = items.indexOf(item);
                    removeItemAt(index);
                    notifyItemRemoved(index);
                    StatsRepository.deleteRecord(item.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    File file = new File(item.path);
                    // A missing file, for example one deleted after the transfer, shows a toast
                    // and stops before it is opened or recorded as recent.
                    if (!file.exists()) {
                        FileUtils.showToast(context, R.string.file_not_exists);
                        return;
                    }
                    // This inner catch lets the file still be added to recents when opening it
                    // fails.
                    try {
                        FileOperations.openFile(context, file);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Dot-prefixed names are opened but kept out of recents.
                    if (!file.getName().startsWith(".")) {
                        FileOperations.addRecent(context, file);
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class TransferViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View removeView;

        public TransferViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_file_name);
            removeView = itemView.findViewById(R.id.item_remove);
        }
    }

}
