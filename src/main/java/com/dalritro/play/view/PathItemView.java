/*
 * A breadcrumb label whose tap target depends on how it was built. With a chooser dialog the tap
 * navigates that dialog; without one it asks the hosting FileActivity to open the path.
 */
package com.dalritro.play.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalritro.play.activity.FileActivity;
import com.dalritro.play.dialog.FileChooserDialog;

/**
 * One breadcrumb. A tap opens its path in the chooser, or in the file screen; a category crumb
 * does nothing.
 */
public class PathItemView extends TextView implements View.OnClickListener {

    String path;
    String title;
    boolean isCategory;
    FileChooserDialog chooser;

    /**
     * Sets isCategory after the other constructor with no chooser, so onClick drops this crumb's
     * taps.
     */
    public PathItemView(Context context, String path, String title, boolean isCategory) {
        this(context, null, path, title);
        this.isCategory = isCategory;
    }

    public PathItemView(Context context, FileChooserDialog chooser, String path, String title) {
        super(context);
        this.chooser = chooser;
        this.path = path;
        this.title = title;
        setText(title + " >");
        // Padding is 12 raw pixels on each side, not scaled by density.
        setPadding(12, 12, 12, 12);
        setOnClickListener(this);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onClick(View v) {
        if (isCategory) {
            return;
        }
        // Without a chooser, the view's context must be a FileActivity, or the cast fails.
        if (chooser != null) {
            chooser.navigateTo(path);
        } else {
            ((FileActivity) getContext()).openFolder(path);
        }
    }
}
