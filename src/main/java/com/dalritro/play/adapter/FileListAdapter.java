/*
 * Binds a list of files to RecyclerView rows and passes taps and long presses to one ItemListener.
 * Each row is identified by the File stored as its view's tag. The selection lives in
 * selectedItems, which the listener changes and each bind reads to tick the check box. Whether the
 * check boxes show is read from the FileActivity that hosts the list, so the adapter needs that
 * activity as its context.
 */
package com.dalritro.play.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritro.play.R;
import com.dalritro.play.activity.FileActivity;
import com.dalritro.play.util.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The file screen's rows: icon, name, and in multi-select mode whether the row is selected. Taps
 * and long presses go to the item listener.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    public interface ItemListener {

        void onItemClick(FileListAdapter adapter, File file);

        void onItemLongClick(FileListAdapter adapter, File file);
    }

    public List<File> items;
    /**
     * Matched with File.equals, so a selection is found by path, and lookups take time in
     * proportion to the number selected.
     */
    public List<File> selectedItems = new ArrayList<>();
    // 0 list, 1 grid.
    public int viewMode;
    Context context;
    ItemListener itemListener;

    public FileListAdapter(Context context, List<File> items) {
        this.context = context;
        this.items = items;
        // A saved 1 is the grid, as the file screen's layout manager reads it.
        viewMode = PrefUtils.getInt(context, "view_show_type") == 1 ? 1 : 0;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        File file = items.get(position);
        holder.iconView.setImageResource(FolderAdapter.getIconRes(file));
        holder.nameView.setText(file.getName());
        // Read on every bind, so a change of mode shows only on rows that are bound again.
        holder.checkView.setVisibility(((FileActivity) context).multiSelectMode ? View.VISIBLE : View.GONE);
        holder.checkView.setChecked(selectedItems.contains(file));
        // A recycled holder gets its new file here, so a click reports the file that row shows
        // now.
        holder.itemView.setTag(file);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing.
        if (itemListener != null) {
            itemListener.onItemClick(this, (File) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (itemListener != null) {
            itemListener.onItemLongClick(this, (File) v.getTag());
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    static final class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkView;

        FileViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.file_icon);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            checkView = (CheckBox) itemView.findViewById(R.id.file_check);
        }
    }
}
