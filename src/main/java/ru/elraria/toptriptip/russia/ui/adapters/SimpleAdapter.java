package ru.elraria.toptriptip.russia.ui.adapters;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over an ArrayList that may be null; a null list counts as empty.
 */
public abstract class SimpleAdapter<T> extends BaseAdapter {

    private ArrayList<T> data;

    public SimpleAdapter(ArrayList<T> data) {
        this.data = data;
    }

    /**
     * Replaces the list and redraws the views that show it.
     */
    public void setData(ArrayList<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
