/*
 * Lists the file paths queued for sending, each with a progress bar and an optional remove button.
 * When removal is enabled, tapping remove drops that path from the list and notifies RecyclerView.
 * It then tells the SendCallback that the items changed.
 */
package com.dalritro.play.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritro.play.R;
import com.dalritro.play.callback.SendCallback;

public class P2pSendAdapter extends BaseListAdapter {

    /**
     * Read only at bind time, so rows already on screen keep their old button state until they are
     * rebound.
     */
    boolean removable;
    SendCallback callback;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SendViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public P2pSendAdapter(Context context, SendCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public SendViewHolder createHolder(ViewGroup parent, int viewType) {
        return new SendViewHolder(inflater.inflate(R.layout.item_p2p_send_file, parent, false));
    }

    public void bindHolder(SendViewHolder holder, int position) {
        String path = (String) getItem(position);
        holder.pathView.setText(path);
        holder.progressBar.setProgress(0);
        // The path string is the tag, so onClick finds the item by equality; duplicate paths
        // resolve to the first match.
        holder.removeView.setTag(path);
        // When removable is true the button is shown; when false it is hidden.
        holder.removeView.setVisibility(removable ? View.VISIBLE : View.GONE);
        holder.removeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            String path = (String) v.getTag();
            if (v.getId() == R.id.item_remove) {
                // The index is taken before removal, because once removeItem has run the path is
                // gone and indexOf would no longer find it.
                int index = items.indexOf(path);
                removeItem(path);
                notifyItemRemoved(index);
                // Called after the list change so that the callback sees the new contents.
                callback.onItemsChanged();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class SendViewHolder extends RecyclerView.ViewHolder {
        public TextView pathView;
        public ProgressBar progressBar;
        public View removeView;
        public SendViewHolder(View itemView) {
            super(itemView);
            pathView = (TextView) itemView.findViewById(R.id.item_file_path);
            progressBar = (ProgressBar) itemView.findViewById(R.id.item_progress);
            removeView = itemView.findViewById(R.id.item_remove);
        }
    }
}
