/*
 * Generic RecyclerView adapter base that keeps its items in an ArrayList and offers list helpers.
 * Subclasses supply the view holders and binding, and register themselves as row click listeners.
 * None of the add, remove or clear helpers notifies RecyclerView, so callers must call the notify
 * methods themselves.
 */
package com.dalritro.play.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> items;

    public BaseListAdapter(Context context) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        // The id comes from the item's hashCode, so two equal items yield the same id.
        return getItem(position).hashCode();
    }

    public List<T> getItems() {
        return items;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public boolean addItems(Collection<T> items) {
        if (items == null) return false;
        return this.items.addAll(items);
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    public T removeItemAt(int position) {
        return items.remove(position);
    }

    public boolean containsItem(T item) {
        return items.contains(item);
    }

    public void clear() {
        items.clear();
    }

    public T getItem(int position) {
        // A position at or past the end returns null instead of throwing. A negative position
        // still reaches List.get.
        if (position < getItemCount())
            return items.get(position);

        return null;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {

    }

    protected OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter<?> adapter, int position);
    }
}
