package ru.elraria.toptriptip.russia.ui.fragments.wantvisit;

/**
 * Receives move and dismiss callbacks from an {@link
 * androidx.recyclerview.widget.ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dismissed by a swipe.
     */
    void onItemDismiss(int position);

    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and <strong>not</strong> at the end of a "drop" event.<br/>
     * <br/>
     * Implementations should call {@link androidx.recyclerview.widget.RecyclerView.Adapter#notifyItemMoved(int,
     * int)} after adjusting the underlying data to reflect this move.
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
