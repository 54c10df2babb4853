/*
 * Inflates three toggle buttons (translation, transcript and transcript web view) into this layout
 * and forwards each checked-state change to a weakly held TranscriptToolbarCallbacks. The
 * transcript and web-view toggles exclude each other: turning one on turns the other off, and that
 * change is reported before the first one is. The public setters check, enable or hide the buttons
 * from code. Because they call setChecked, they also reach the callback whenever the state
 * actually changes. setCallbackContainer must be called before any toggle changes state, since
 * every listener calls through the stored reference.
 */
package com.torvodor.android.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class TranscriptToolbar extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "TranscriptToolbar";

    /**
     * Implemented by the object passed to setCallbackContainer; it receives the button whose state
     * changed and that button's new state.
     */
    public interface TranscriptToolbarCallbacks {
        void onToolbarButtonCheckedChanged(CompoundButton button, boolean isChecked);
    }

    /**
     * Held weakly so the toolbar does not keep the callback container reachable; once that object
     * is collected, get() returns null.
     */
    private WeakReference<TranscriptToolbarCallbacks> mCallbackRef;

    private ToggleButton mButtonTranslation;
    private ToggleButton mButtonTranscript;
    private ToggleButton mButtonTranscriptWebView;


    private String mParentScreenName;

    private View mViewDividerLine;

    CompoundButton.OnCheckedChangeListener mTranslationButtonCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    mCallbackRef.get().onToolbarButtonCheckedChanged(button, isChecked);
            }
    };

    CompoundButton.OnCheckedChangeListener mTranscriptButtonCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Unchecking the web-view toggle fires its own listener with false, so the
                    // callback first gets (webView, false) and then (transcript, true); the
                    // isChecked test keeps the two listeners from calling each other back and
                    // forth.
                    if (isChecked && mButtonTranscriptWebView.isChecked()) {
                        mButtonTranscriptWebView.setChecked(false);
                    }
                    mCallbackRef.get().onToolbarButtonCheckedChanged(button, isChecked);
            }
    };

    CompoundButton.OnCheckedChangeListener mTranscriptWebViewButtonCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Mirror of the transcript listener: checking this toggle clears the
                    // transcript toggle, whose listener reports false before this one reports
                    // true.
                    if (isChecked && mButtonTranscript.isChecked()) {
                        mButtonTranscript.setChecked(false);
                    }
                    mCallbackRef.get().onToolbarButtonCheckedChanged(button, isChecked);
            }
    };

    public TranscriptToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the first attribute of the TranscriptToolbar styleable, and getString returns null
        // when the layout does not set it; the finally block recycles the TypedArray even if
        // reading throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TranscriptToolbar, 0, 0);
        try {
            mParentScreenName = a.getString(0);

        } finally {
            a.recycle();
        }
        setupView();
    }

    public void setCallbackContainer(Object callbackContainer) {
        try {
            // The cast fails at once if the container lacks the interface; the rethrow keeps the
            // exception type but names the offending object in the message.
            mCallbackRef  = new WeakReference<TranscriptToolbarCallbacks>(
                    (TranscriptToolbarCallbacks)callbackContainer);
        } catch (ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString()
                    + " must implement TranscriptToolbarCallbacks");
        }
    }

    private void setupView() {
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true the layout is added under this view and inflate returns this, so
        // the lookups below search the toolbar's own children.
        View view = inflater.inflate(R.layout.view_transcript_toolbar, this, true);

        mButtonTranslation = (ToggleButton) view.findViewById(R.id.toggleButtonTranslation);
        mButtonTranslation.setOnCheckedChangeListener(mTranslationButtonCheckedListener);

        mButtonTranscript = (ToggleButton) view.findViewById(R.id.toggleButtonTranscript);
        mButtonTranscript.setOnCheckedChangeListener(mTranscriptButtonCheckedListener);

        mButtonTranscriptWebView = (ToggleButton) view.findViewById(R.id.toggleButtonTranscriptWebView);
        mButtonTranscriptWebView.setOnCheckedChangeListener(mTranscriptWebViewButtonCheckedListener);

        mViewDividerLine = view.findViewById(R.id.viewDividerLine);
    }

    /**
     * Turning on enables and checks the button, then sets the normal, on and off labels to one
     * string so the caption stays the same in both states; turning off disables and unchecks it.
     * Since setChecked fires the listener on a real change, this also notifies the callback.
     */
    public void setTranslationButtonChecked(boolean visible) {
        if (visible) {
            mButtonTranslation.setEnabled(true);
            mButtonTranslation.setChecked(true);

            mButtonTranslation.setText(getContext().getResources()
                    .getString(R.string.button_translation_onoff));
            mButtonTranslation.setTextOff(getContext().getResources()
                    .getString(R.string.button_translation_onoff));
            mButtonTranslation.setTextOn(getContext().getResources()
                    .getString(R.string.button_translation_onoff));

        } else {
            mButtonTranslation.setEnabled(false);
            mButtonTranslation.setChecked(false);
        }
    }

    /**
     * Same pattern for the transcript toggle; checking it also unchecks the web-view toggle
     * through the listener, so the callback hears about both buttons.
     */
    public void setTranscriptButtonChecked(boolean visible) {
        if (visible) {
            mButtonTranscript.setEnabled(true);
            mButtonTranscript.setChecked(true);

            mButtonTranscript.setText(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOff(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOn(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));

        } else {
            mButtonTranscript.setEnabled(false);
            mButtonTranscript.setChecked(false);
        }
    }

    /**
     * Uses the transcript label string as well, so both transcript toggles show the same caption.
     */
    public void setTranscriptWebViewButtonChecked(boolean visible) {
        if (visible) {
            mButtonTranscriptWebView.setEnabled(true);
            mButtonTranscriptWebView.setChecked(true);

            mButtonTranscriptWebView.setText(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOff(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOn(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));

        } else {
            mButtonTranscriptWebView.setEnabled(false);
            mButtonTranscriptWebView.setChecked(false);
        }
    }

    /**
     * Controls visibility, not checked state: GONE frees the button's space and leaves its checked
     * state as it was. Showing also re-enables a button that setTranscriptButtonChecked(false)
     * disabled.
     */
    public void setTranscriptButtonVisible(boolean visible) {
        if (visible) {
            mButtonTranscript.setEnabled(true);
            mButtonTranscript.setVisibility(View.VISIBLE);

            mButtonTranscript.setText(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOff(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOn(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
        } else {
            mButtonTranscript.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setTranscriptButtonVisible, applied to the web-view toggle.
     */
    public void setTranscriptWebViewButtonVisible(boolean visible) {
        if (visible) {
            mButtonTranscriptWebView.setEnabled(true);
            mButtonTranscriptWebView.setVisibility(View.VISIBLE);

            mButtonTranscriptWebView.setText(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOff(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOn(getContext().getResources()
                    .getString(R.string.button_transcript_onoff));

        } else {
            mButtonTranscriptWebView.setVisibility(View.GONE);
        }
    }
}
