package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for ListView adapters over a list of items; subclasses build the rows in getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final List<T> items = new ArrayList<>();
    private final LayoutInflater inflater;

    public BaseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * append adds the items after the current ones; otherwise they replace them.
     */
    public void setItems(List<T> items, boolean append) {
        if (!append) {
            this.items.clear();
        }
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
