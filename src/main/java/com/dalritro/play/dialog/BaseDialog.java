/*
 * Common base for the app's dialogs. It applies a default theme, keeps the context and screen
 * metrics, and creates an HttpPresenter that reports back to this dialog. It also supplies empty
 * click and HTTP result callbacks for subclasses to override. Each subclass shown calls
 * adjustWidth and then passes layoutParams to setContentView.
 */
package com.dalritro.play.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.dalritro.play.R;
import com.dalritro.play.http.HttpPresenter;
import com.dalritro.play.http.HttpResult;
import com.dalritro.play.http.HttpResultListener;

/**
 * The Base dialog
 *
 */
public class BaseDialog extends Dialog implements View.OnClickListener, HttpResultListener {

    public View contentView;
    protected Context context;
    protected DisplayMetrics displayMetrics;
    protected ViewGroup.LayoutParams layoutParams;
    protected HttpPresenter presenter;

    public BaseDialog(Context context) {
        this(context, R.style.CustomLoading);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        // This full-size default stays in use only when a subclass sets its content without
        // calling adjustWidth first.
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        presenter = new HttpPresenter(this);
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public void show() {
        // do not show dialogs when the activity is finishing.
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            super.show();
        }
    }

    /**
     * Sets the dialog width to the screen width minus 20dp.
     */
    protected void adjustWidth(Context context) {
        // Replaces layoutParams with the window's own attributes and sets only the width, leaving
        // the height as the window had it. For example, a 1080 px wide screen with a _20dp
        // dimension of 60 px gives a width of 1020 px.
        layoutParams = getWindow().getAttributes();
        Rect rect = new Rect();
        View view = getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        layoutParams.width = displayMetrics.widthPixels - context.getResources().getDimensionPixelSize(R.dimen._20dp);
    }

    @Override
    public void onAttached(HttpResult httpResult) {

    }

    @Override
    public void onDetached(HttpResult httpResult) {

    }

    @Override
    public void onRemoved(HttpResult httpResult) {

    }

    @Override
    public void onClick(View v) {

    }
}
