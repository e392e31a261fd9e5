/*
 * Lists the entries of one folder for FileChooserDialog. Each row shows a type icon and the file
 * name, and a tap either enters a subfolder or picks a file. Items are File objects in the raw
 * base list, and the adapter reads the File back from the tapped row's tag.
 */
package com.dalritro.play.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritro.play.R;
import com.dalritro.play.db.FileDataContract;
import com.dalritro.play.dialog.FileChooserDialog;
import com.dalritro.play.util.FileUtils;

import java.io.File;

public class FolderAdapter extends BaseListAdapter {

    /**
     * Receives navigation and selection calls; when it is null, taps do nothing.
     */
    FileChooserDialog folderListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FolderAdapter(Context context, FileChooserDialog folderListener) {
        super(context);
        this.folderListener = folderListener;
    }

    public FolderViewHolder createHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(inflater.inflate(R.layout.view_check_floder_item, parent, false));
    }

    /**
     * The icon for a file, as both file lists show it.
     */
    public static int getIconRes(File file) {
        // Checks run top to bottom. A directory always gets the folder icon whatever its name.
        // Otherwise the audio, video, image, document, .apk and archive extensions are tried in
        // turn, and a name matching none gets the unknown icon.
        return file.isDirectory() ? R.drawable.floder_file_icon : FileUtils.hasExtension(file.getName(), FileDataContract.AUDIO_EXTENSIONS) ? R.drawable.audio_mini_icon :
                FileUtils.hasExtension(file.getName(), FileDataContract.VIDEO_EXTENSIONS) ? R.drawable.vedio_mini_icon :
                        FileUtils.hasExtension(file.getName(), FileDataContract.IMAGE_EXTENSIONS) ? R.drawable.image_mini_icon :
                                FileUtils.hasExtension(file.getName(), FileDataContract.DOC_EXTENSIONS) ? R.drawable.doc_mini_icon :
                                        FileUtils.hasExtension(file.getName(), ".apk") ? R.drawable.apk_mini_icon :
                                        FileUtils.hasExtension(file.getName(), FileDataContract.ZIP_EXTENSIONS) ? R.drawable.zip_mini_icon : R.drawable.unknow_file_icon;
    }

    public void bindHolder(FolderViewHolder holder, int position) {
        File file = (File) getItem(position);
        // getItem yields null for an out-of-range position, and such a row keeps whatever it
        // showed before.
        if (file == null) return;
        holder.iconView.setImageResource(getIconRes(file));
        holder.nameView.setText(file.getName());
        // The tag carries the File to onClick, since the tapped view is the only link back to the
        // item.
        holder.itemView.setTag(file);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (folderListener != null) {
            File file = (File) v.getTag();
            // A directory is entered by its absolute path. Any other entry, including one that no
            // longer exists, is passed on as a selection.
            if (file.isDirectory()) {
                folderListener.navigateTo(file.getAbsolutePath());
            } else {
                folderListener.selectPath(file.getAbsolutePath());
            }
        }
    }

    class FolderViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        ImageView iconView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            iconView = (ImageView) itemView.findViewById(R.id.file_icon);
        }
    }
}
