package com.torvodor.android.lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base of a custom popup: holds the PopupWindow and its content view. Subclasses place and show
 * mWindow after calling preShow(); onDismiss() is called whenever the window closes.
 */
public class PopupWindows {
    protected Context mContext;
    protected PopupWindow mWindow;
    private View mRootView;

    public PopupWindows(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
        // Forwarded so that a subclass hears of every close, whether by dismiss() or by a touch
        // outside, by overriding onDismiss().
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopupWindows.this.onDismiss();
            }
        });
    }

    protected void onDismiss() {
    }

    /**
     * Prepares the window before it is shown: a transparent background (so that a touch outside
     * closes it), touchable, and the content view. Focusability is left as the subclass set it.
     */
    protected void preShow() {
        // Without a background, a touch outside does not close the window on older Android
        // versions.
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(true);
        // Call setContentView(View) before this; otherwise the window gets a null content view.
        mWindow.setContentView(mRootView);
    }

    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
