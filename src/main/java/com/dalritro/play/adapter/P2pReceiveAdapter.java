/*
 * Displays the paths of files being received, one row each with a path label and a progress bar,
 * and handles no clicks. Items are path strings. The holder exposes pathView and progressBar
 * publicly so other code holding it can update them.
 */
package com.dalritro.play.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritro.play.R;

public class P2pReceiveAdapter extends BaseListAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ReceiveViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public P2pReceiveAdapter(Context context) {
        super(context);
    }

    public ReceiveViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ReceiveViewHolder(inflater.inflate(R.layout.item_reciver_p2p_file, parent, false));
    }

    public void bindHolder(ReceiveViewHolder holder, int position) {
        String path = (String) getItem(position);
        holder.pathView.setText(path);
        // Every bind, including a rebind after the row is recycled during a scroll, sets the bar
        // back to 0.
        holder.progressBar.setProgress(0);
    }

    public static final class ReceiveViewHolder extends RecyclerView.ViewHolder {
        public TextView pathView;
        public ProgressBar progressBar;
        public ReceiveViewHolder(View itemView) {
            super(itemView);
            pathView = (TextView) itemView.findViewById(R.id.item_file_path);
            progressBar = (ProgressBar) itemView.findViewById(R.id.item_progress);
        }
    }
}
