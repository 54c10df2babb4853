package com.torvodor.android.lib.slidinguppanel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout of two children: the first is the main content, the second a panel that slides up over
 * it from the bottom. The slide offset is 0 when the panel is collapsed (below the bottom edge,
 * out of sight) and 1 when it is fully expanded (its whole height shown).
 * The panel is dragged by touch or moved with smoothSlideTo; when it comes to rest the listener
 * hears whether it is expanded, collapsed, anchored in between, or hidden (slid to a negative
 * offset).
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * onPanelSlide is called on every position change of the panel; exactly one of the other four
     * is called each time dragging or settling comes to rest.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private final ViewDragHelper mDragHelper;
    /**
     * The panel's own measured height in pixels, set in onMeasure; every offset is scaled by it.
     */
    private int mSlideRange;
    /**
     * 0 is collapsed, 1 is expanded, and below 0 is hidden. It is kept in step with the panel's
     * top so that a new layout puts the panel back where it was.
     */
    private float mSlideOffset;
    private PanelSlideListener mPanelSlideListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public float getSlideOffset() {
        return mSlideOffset;
    }

    /**
     * Animates the panel to the given slide offset. The velocity is not used. Returns false when
     * the panel is already there.
     */
    public boolean smoothSlideTo(float slideOffset, int velocity) {
        // Child 1 is always the panel, so the layout needs both children.
        View panel = getChildAt(1);
        if (mDragHelper.smoothSlideViewTo(panel, panel.getLeft(), computePanelTop(slideOffset))) {
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        return false;
    }

    /**
     * Example: height 1000, range 400. Offset 0 gives top 1000, just below the bottom edge; offset
     * 0.5 gives 800; offset 1 gives 600.
     */
    private int computePanelTop(float slideOffset) {
        return getMeasuredHeight() - Math.round(slideOffset * mSlideRange);
    }

    /**
     * This is the inverse of computePanelTop: with height 1000 and range 400, top 800 gives (1000
     * - 800) / 400 = 0.5.
     */
    private float computeSlideOffset(int panelTop) {
        return (float) (getMeasuredHeight() - panelTop) / mSlideRange;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Every child is measured to the full width of the layout.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childHeightSpec;
            // A wrap_content child may not be taller than the layout; a fixed height is used as
            // given.
            if (child.getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            } else if (child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY);
            }
            child.measure(childWidthSpec, childHeightSpec);

            // The slide range is the panel's height, so at offset 1 the whole panel shows.
            if (i == 1) {
                mSlideRange = child.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The content stays at the top; the panel is placed from the saved offset, so a
            // relayout does not snap it back.
            int top = (i == 0) ? 0 : computePanelTop(mSlideOffset);
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mDragHelper.processTouchEvent(ev);
        // Only touches on the panel are kept, so that the content gets the rest.
        return mDragHelper.getCapturedView() != null
                || mDragHelper.isViewUnder(getChildAt(1), (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public void computeScroll() {
        // This returns true while the settle animation runs; each invalidate brings another
        // computeScroll on the next frame.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void dispatchPanelState(View panel) {
        if (mPanelSlideListener == null) {
            return;
        }
        // Exact comparisons work because settling ends on tops computed from 1 or 0, which map
        // back to exactly 1.0 and 0.0. Any offset strictly between 0 and 1 counts as anchored.
        if (mSlideOffset == 1f) {
            mPanelSlideListener.onPanelExpanded(panel);
        } else if (mSlideOffset == 0f) {
            mPanelSlideListener.onPanelCollapsed(panel);
        } else if (mSlideOffset < 0f) {
            mPanelSlideListener.onPanelHidden(panel);
        } else {
            mPanelSlideListener.onPanelAnchored(panel);
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getChildAt(1);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The offset is stored before the listener runs, so getSlideOffset in the callback
            // matches.
            mSlideOffset = computeSlideOffset(top);
            if (mPanelSlideListener != null) {
                mPanelSlideListener.onPanelSlide(changedView, mSlideOffset);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                View panel = getChildAt(1);
                // The offset is recomputed from the panel's actual top at rest.
                mSlideOffset = computeSlideOffset(panel.getTop());
                dispatchPanelState(panel);
            }
        }

        /**
         * A released panel goes up to expanded when flung up, or when let go above the middle
         * without a fling; otherwise down to collapsed.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A negative yvel is an upward fling. Example: with no fling at offset 0.5 the panel
            // expands, and at 0.49 it collapses.
            float target = (yvel < 0 || (yvel == 0 && mSlideOffset >= 0.5f)) ? 1f : 0f;
            mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), computePanelTop(target));
            ViewCompat.postInvalidateOnAnimation(SlidingUpPanelLayout.this);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets the drag helper take vertical drags; a range of 0 stops them.
            return mSlideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The drag is held between the expanded top and the collapsed top (600..1000 in the
            // example above). A negative, hidden offset is reached only through smoothSlideTo.
            return Math.min(Math.max(top, computePanelTop(1f)), computePanelTop(0f));
        }
    }
}
