/*
 * Base for list adapters that show every item with one layout: getView reuses the recycled view or
 * inflates layoutResId with the parent's context, then the subclass fills it in update.
 */
package ru.elraria.toptriptip.russia.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.elraria.toptriptip.russia.utils.ContextUtils;

public abstract class SimpleLayoutAdapter<T> extends SimpleAdapter<T> {

    private int layoutResId;

    public SimpleLayoutAdapter(ArrayList<T> data, int layoutResId) {
        super(data);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = ContextUtils.getView(parent.getContext(), layoutResId);
        }

        update(getItem(position), view);

        return view;
    }

    /**
     * Must set every child view from item, since a recycled view may still show an earlier item.
     */
    public abstract void update(T item, View view);

}
