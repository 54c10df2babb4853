/*
 * Contract for a view holder told when selected and when cleared.
 */
package com.torvodor.android.lib.widget.helper;

public interface ItemTouchHelperViewHolder {


    void onItemSelected();

    void onItemClear();
}
