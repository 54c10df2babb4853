package com.torvodor.android.lib.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells its listener of every touch event that reaches it, before passing
 * the event on to its children as usual.
 */
public class TouchableLayout extends RelativeLayout {

    public interface OnTouchListener {
        void onRootViewTouched(MotionEvent event);
    }

    private OnTouchListener mOnTouchListener;

    public TouchableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overloads View.setOnTouchListener rather than overriding it; a View.OnTouchListener set on
     * this layout works on its own.
     */
    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before the children see the event, so the listener also hears touches a child
        // consumes; it cannot stop the event.
        if (mOnTouchListener != null) {
            mOnTouchListener.onRootViewTouched(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
