/*
 * RecyclerView adapter for plan lists, where each item pairs a list name with its guide objects.
 * Each row shows the name and a count per type. The mode decides what else appears: either a drag
 * handle that starts a drag through OnStartDragListener, or a check icon whose taps toggle the
 * row's position in selectedPoses. Move and swipe callbacks from an ItemTouchHelper reorder or
 * remove entries in mItems directly. Callers reach the same list through getItems.
 */
package ru.elraria.toptriptip.russia.ui.fragments.wantvisit;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> implements
        ItemTouchHelperAdapter {

    /**
     * Each entry is a pair of list name and objects. getItems returns this very list, so callers
     * see every reorder and removal.
     */
    private ArrayList<Pair<String, ArrayList<GuideObject>>> mItems = new ArrayList<>();
    OnStartDragListener mDragStartListener;
    Settings mSettings;
    OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Positions of rows whose check icon is on. onBindViewHolder reads it to draw the icon, and
     * getSelectedPoses exposes it.
     */
    private HashSet<Integer> selectedPoses;
    private int flagMode;//flagMode==1 - sort handles shown, flagMode==2 - removal checks shown
    private GuideData guideData;

    public class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder, View.OnClickListener {

        public final TextView title;
        public final TextView data;
        public final ImageView delete;
        public final ImageView sort;
        public final View view;

        public ItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            delete = view.findViewById(R.id.check);
            title = view.findViewById(R.id.title);
            data = view.findViewById(R.id.data);
            sort = view.findViewById(R.id.sort);
            this.view.setOnClickListener(this);
        }


        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onClick(View v) {
            // The listener receives the row's layout position at the moment of the click.
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(v, getLayoutPosition());
        }
    }


    public ItemAdapter(OnStartDragListener dragListener, Settings settings, int flagMode, GuideData guideData) {
        mDragStartListener = dragListener;
        mSettings = settings;
        this.flagMode = flagMode;
        this.guideData = guideData;
        this.selectedPoses = new HashSet<>();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.want_visit_list_item, parent, false);
        ((ViewGroup) view.findViewById(R.id.card)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        return new ItemViewHolder(view);
    }

    public Pair<String, ArrayList<GuideObject>> getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        holder.title.setText(getItem(position).first);
        // Counts objects by the type codes "o", "e" and "r". Any other type is not counted.
        int objs = 0, events = 0, routes = 0;
        for (GuideObject obj : getItem(position).second) {
            if (obj.getType().equals("o"))
                objs++;
            else if (obj.getType().equals("e"))
                events++;
            else if (obj.getType().equals("r"))
                routes++;
        }
        // Example: 2 objects, 0 events and 1 route give the gc_objects text with 2, then the
        // gc_routes text with 1. Zero counts are left out, so an empty list gives empty text.
        String dataText = "";
        if (objs > 0) {
            dataText += mSettings.getString("gc_objects") + " - " + objs + "   ";
        }
        if (events > 0) {
            dataText += mSettings.getString("gc_events") + " - " + events + "   ";
        }
        if (routes > 0) {
            dataText += mSettings.getString("gc_routes") + " - " + routes;
        }
        holder.data.setText(dataText);


        // The check icon shows only in MODE_REMOVE and the drag handle only in MODE_REARRANGE. Any
        // other mode hides both.
        holder.delete.setVisibility(flagMode == WantVisitFragment.MODE_REMOVE ? View.VISIBLE : View.GONE);
        holder.delete.setImageResource(selectedPoses.contains(position) ? R.drawable.check_active :
                R.drawable.check_disactive);
        holder.sort.setVisibility(flagMode == WantVisitFragment.MODE_REARRANGE ? View.VISIBLE : View.GONE);
        holder.sort.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts on touch-down of the handle, without waiting for a long press.
                // Returning false leaves the event to other handlers.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time. remove takes an Object, so the int is
                // boxed and removed as a value. The icon is updated in place, without a rebind.
                if (selectedPoses.contains(position)) {
                    selectedPoses.remove(position);
                    ((ImageView) v).setImageResource(R.drawable.check_disactive);
                } else {
                    selectedPoses.add(position);
                    ((ImageView) v).setImageResource(R.drawable.check_active);
                }

            }
        });
    }

    @Override
    public void onItemDismiss(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Each call moves a row by one step. For example, dragging row 0 down two places arrives
        // as moves 0 to 1 and 1 to 2, which leaves the dragged row at position 2.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public int getMode() {
        return flagMode;
    }

    /**
     * This only stores the mode. Rows show the change the next time they are bound, for example
     * after notifyDataSetChanged.
     */
    public void setMode(int mode) {
        flagMode = mode;
    }

    public HashSet<Integer> getSelectedPoses() {
        return selectedPoses;
    }

    public ArrayList<Pair<String, ArrayList<GuideObject>>> getItems() {
        return mItems;
    }

    /**
     * This replaces the list without notifying, so the caller must refresh the view.
     */
    public void setItems(ArrayList<Pair<String, ArrayList<GuideObject>>> items) {
        mItems = items;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }
}
