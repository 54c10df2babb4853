package com.torvodor.android.lib.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves an empty space of the given height (in pixels) below each row.
 */
public class SpaceDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpaceDividerItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set, so every row gets the space, the last one included.
        outRect.bottom = mSpace;
    }
}
