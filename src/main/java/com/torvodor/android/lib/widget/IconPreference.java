package com.torvodor.android.lib.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference row that shows an icon (the user's profile picture) beside its title; the icon is
 * given with setIcon(Drawable).
 */
public class IconPreference extends Preference {

    /**
     * Takes attributes so the row can be declared in preference XML; it has no other constructor.
     */
    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
