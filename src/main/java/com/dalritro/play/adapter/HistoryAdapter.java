/*
 * Shows a list of files by name. Tapping a row opens the file and records it as recent. Tapping
 * the remove button asks for confirmation through a DeleteDialog, then deletes the file from disk
 * and from the list. The row and the button both carry the File as their tag, so onClick tells
 * them apart by view id.
 */
package com.dalritro.play.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritro.play.R;
import com.dalritro.play.dialog.DeleteDialog;
import com.dalritro.play.util.FileOperations;

import java.io.File;

public class HistoryAdapter extends BaseListAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HistoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HistoryAdapter(Context context) {
        super(context);
    }

    /**
     * Created on the first remove tap and reused afterwards; its callback works on this adapter's
     * items.
     */
    DeleteDialog deleteDialog;
    public HistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(inflater.inflate(R.layout.item_transfer_history, parent, false));
    }

    public void bindHolder(HistoryViewHolder holder, int position) {

        File item = (File) getItem(position);
        holder.nameView.setText(item.getName());
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(this);
        holder.removeView.setTag(item);
        holder.removeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            File item = (File) v.getTag();
            if (v.getId() == R.id.item_remove) {
                if (deleteDialog == null) {
                    deleteDialog = new DeleteDialog(context, new DeleteDialog.DeleteCallback() {
                        @Override
                        public void onDelete(Dialog dialog, File... files) {
                            dialog.dismiss();
                            if (files == null || files.length == 0) return;
                            // onDelete may receive several files. Each one is deleted from disk,
                            // then found by equality in items so that its position can be removed
                            // and reported to RecyclerView.
                            for (File file : files) {
                                file.delete();
                                int index = items.indexOf(file);
                                removeItemAt(index);
                                notifyItemRemoved(index);
                            }

                        }
                    });
                }
                // Each tap points the shared dialog at the tapped file before showing it.
                deleteDialog.setFiles(item);
                deleteDialog.show();
            }else {
                try {
                    // A failed open is caught here so the file is still added to recents.
                    FileOperations.openFile(context, item);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Names starting with a dot are opened but not added to recents.
                if (!item.getName().startsWith(".")) {
                    FileOperations.addRecent(context, item);

                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View removeView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_file_name);
            removeView = itemView.findViewById(R.id.item_remove);
        }

    }
}
