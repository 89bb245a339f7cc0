/*
 * Pager adapter that recycles page views and can refresh every page currently shown.
 * instantiateItem reuses a view from viewPool when one exists and rebinds it through
 * updateViewHolderGuidesScreen; otherwise it asks the subclass to create the page. destroyItem
 * returns the page to the pool. objectHashMap tracks live pages by position so updateAll can pass
 * each one to update.
 */
package ru.elraria.toptriptip.russia.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.ui.fragments.GuidesFragment;

public abstract class UpdatablePagerAdapter extends PagerAdapter {

    // Destroyed page views kept for reuse
    public Stack<Object> viewPool = new Stack<>();
    public Guide guide;

    private HashMap<Integer, Object> objectHashMap = new HashMap<Integer, Object>();

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {

        Object o;

        // Set before either branch, so the guide field always holds the guide of the page
        // instantiated last.
        guide = guide(position);

        if (viewPool.isEmpty()) {
            o = instantiateItemInternal(container, position);
        } else {
            // Pooled objects are cast to View, so instantiateItemInternal must return Views that
            // keep their holder under GuidesFragment.TAG_VIEW_HOLDER.
            View view = (View) viewPool.pop();
            GuidesFragment.ViewHolder holder = (GuidesFragment.ViewHolder) view.getTag(GuidesFragment.TAG_VIEW_HOLDER);
            o = view;
            updateViewHolderGuidesScreen(guide, holder, view);
        }

        View view = (View) o;
        // This plain tag is separate from the keyed holder tag, so setting it leaves the holder in
        // place.
        view.setTag("TAG_VIEW" + position);
        container.addView(view);

        objectHashMap.put(position, o);

        return o;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {

        viewPool.push(object);

        destroyItemInternal(container, position, object);

        // Dropping the position here means updateAll no longer refreshes the pooled page.
        objectHashMap.remove(position);
    }

    public void updateAll() {
        for (Map.Entry<Integer, Object> entry : objectHashMap.entrySet()) {
            update(entry.getValue(), entry.getKey());
        }
    }

    public abstract void update(Object object, int position);

    public abstract Object instantiateItemInternal(ViewGroup container, int position);

    public abstract void destroyItemInternal(ViewGroup container, int position, Object object);

    public abstract Guide guide(int position);

    public abstract void updateViewHolderGuidesScreen(Guide guide, GuidesFragment.ViewHolder holder, View view);
}
