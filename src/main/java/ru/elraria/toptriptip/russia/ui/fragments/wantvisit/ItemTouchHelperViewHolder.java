/*
 * Hooks for highlighting a row during a drag and restoring it afterwards.
 */
package ru.elraria.toptriptip.russia.ui.fragments.wantvisit;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
