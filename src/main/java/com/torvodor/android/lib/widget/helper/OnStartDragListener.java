/*
 * Callback receiving the RecyclerView view holder for which dragging should start.
 */
package com.torvodor.android.lib.widget.helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
