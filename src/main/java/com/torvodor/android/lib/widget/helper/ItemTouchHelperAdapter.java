/*
 * Contract for reporting an item moved between positions, or dismissed.
 */
package com.torvodor.android.lib.widget.helper;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
