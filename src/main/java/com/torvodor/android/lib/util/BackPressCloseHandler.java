/*
 * Implements press back twice to exit. The first back press records the time and shows an exit
 * hint toast. A second press within 2000 ms finishes the activity and cancels that toast.
 */
package com.torvodor.android.lib.util;

import android.app.Activity;
import android.widget.Toast;

import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class BackPressCloseHandler {

    private long mBackKeyPressedTime = 0;
    /**
     * Held weakly so this handler does not keep the activity reachable.
     */
    private WeakReference<Activity> mActivityRef;
    private Toast mToast;

  public BackPressCloseHandler(Activity context) {
      mActivityRef = new WeakReference<Activity>(context);
  }

  public void onBackPressed() {
      // The first press always lands here, because the stored time starts at 0.
      if ( System.currentTimeMillis() > mBackKeyPressedTime + 2000 ) {
          mBackKeyPressedTime = System.currentTimeMillis();
          showGuide();
      } else if (System.currentTimeMillis() <= mBackKeyPressedTime + 2000) {
          mActivityRef.get().finish();
          mToast.cancel();

      }
  }

  private void showGuide() {
      mToast = Toast.makeText(mActivityRef.get(),
                  R.string.msg_exit_app, Toast.LENGTH_SHORT);
      mToast.show();
  }
}
