/*
 * Hosts a RecyclerView of timed transcript lines backed by a TranscriptAdapter, plus a subtitle
 * TextView that shows either a help message or the asynchronously translated line for the current
 * playback time. Clicks on rows, words, play buttons and the buy button become calls on a weakly
 * held TranscriptCallbacks set through setCallbackContainer. Callers add lines with addTimedText
 * and addTranslatedTimedText, then pass the current time in milliseconds to scrollToTimedPosition,
 * highlightTimedPosition and showAsyncTranslatedSubtitle. These return -1 or null when their view
 * is hidden, and for premium levels below 1 they stop after the first minute. Scrolling the list
 * down more than 40 pixels hides a visible help message.
 */
package com.torvodor.android.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvodor.android.lib.widget.SmoothScrollingLinearLayoutManager;
import com.torvodor.android.lib.widget.text.ClickableTextView;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.TranscriptAdapter;
import com.torvodor.android.reader.model.TimedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TranscriptView extends RelativeLayout {
    private static final String TAG = "TranscriptView";

    /**
     * Implemented by the object passed to setCallbackContainer; for word and play clicks the
     * position comes from the clicked view's id.
     */
    public interface TranscriptCallbacks {
        void onTranscriptItemClick(TimedText timedText, int position);
        void onTranscriptItemPlayButtonClick(TimedText timedText, int position);
        void onWordClick(TimedText timedText, ClickableTextView.Token word, int position);
        void onBuyButtonClick();
    }

    /**
     * Held weakly so this view does not keep the callback container reachable.
     */
    private WeakReference<TranscriptCallbacks> mCallbackRef;

    private String mSourceLanguage;
    private String mTargetLanguage;

    private RecyclerView mRecyclerViewTranscript;
    private SmoothScrollingLinearLayoutManager mLinearLayoutManager;
    private TranscriptAdapter mAdapter;

    private TextView mTextViewSubtitle;

    private String mParentScreenName;

    /**
     * True while the subtitle shows a help message; the scroll listener hides the subtitle only
     * while this is set.
     */
    private boolean mHelpMessageVisible;

    /**
     * Both start false, so scrolling, highlighting and the async subtitle do nothing until the
     * matching setters are called with true.
     */
    private boolean mTranscriptVisible;
    private boolean mTranslationVisible;

    /**
     * Starts below 1, so the one-minute limit in the time methods applies until
     * setUserPremiumLevel raises it.
     */
    private int mPremiumLevel = -1;

    TranscriptAdapter.OnItemClickListener mItemClickListener =
            new TranscriptAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    TimedText timedText = mAdapter.getItem(position);
                    mCallbackRef.get().onTranscriptItemClick(timedText, position);
                }

                @Override
                public void onWordClick(View view, ClickableTextView.Token word) {
                    // Takes the row position from the clicked view's id rather than from an
                    // argument, and looks the TimedText up in the adapter by it.
                    int position = view.getId();

                    TimedText timedText = mAdapter.getItem(position);
                    Log.d(TAG, "*** onWordClick: position = " + position + ", timedText = "
                            + timedText.getText() + ", word = " + word.getToken());

                    mCallbackRef.get().onWordClick(timedText, word, position);
                }

                @Override
                public void onItemPlayButtonClick(View view, TimedText timedText) {
                    int position = view.getId();
                    mCallbackRef.get().onTranscriptItemPlayButtonClick(timedText, position);
                }

                @Override
                public void onBuyButtonClick(View view) {
                    mCallbackRef.get().onBuyButtonClick();
                }
            };


    private RecyclerView.OnScrollListener mRecyclerScrollListener = new RecyclerView.OnScrollListener() {
        // Pixels scrolled down before a help message is hidden; scrolledDistance sums dy between
        // resets.
        private static final int HIDE_THRESHOLD = 40;
        private int scrolledDistance=0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // The check runs before this call's dy is added, so the hide comes one callback after
            // the threshold is passed: with dy of 25 each time, the sum goes 25, then 50, and the
            // third call hides the message and restarts from 0 plus that call's dy.
            if (scrolledDistance > HIDE_THRESHOLD) {
                if (mHelpMessageVisible) {
                    hideHelpMessage();
                }
                scrolledDistance=0;
            } else if (scrolledDistance < -HIDE_THRESHOLD) {
                scrolledDistance=0;
            }

            // Same as dy != 0, so zero-distance callbacks leave the sum unchanged.
            if(dy>0 || dy<0){
                scrolledDistance+=dy;
            }
        }
    };

    public TranscriptView(Context context) {
        super(context);
        setupView();
    }

    public TranscriptView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the first attribute of the TranscriptView styleable; the finally block recycles
        // the array even if reading throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TranscriptView, 0, 0);
        try {
            mParentScreenName = a.getString(0);

        } finally {
            a.recycle();
        }
        setupView();
    }

    public void setCallbackContainer(Object callbackContainer) {
        try {
            mCallbackRef  = new WeakReference<TranscriptCallbacks>(
                    (TranscriptCallbacks)callbackContainer);
        } catch (ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString()
                    + " must implement TranscriptCallbacks");
        }

    }

    private void setupView() {
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.view_transcript, this, true);

        mRecyclerViewTranscript = (RecyclerView) view.findViewById(R.id.recyclerViewTranscript);
        // improve performance if changes in content do not change layout size of RecyclerView
        mRecyclerViewTranscript.setHasFixedSize(true);
        mLinearLayoutManager = new SmoothScrollingLinearLayoutManager(getContext());

        mRecyclerViewTranscript.setLayoutManager(mLinearLayoutManager);

        // The adapter holds the timed and translated lines that the public methods add and search.
        mAdapter = new TranscriptAdapter(getContext(), TranscriptAdapter.TIME_KEY_MILLIS);
        mRecyclerViewTranscript.setAdapter(mAdapter);
        mRecyclerViewTranscript.addOnScrollListener(mRecyclerScrollListener);
        mAdapter.setOnItemClickListener(mItemClickListener);

        mTextViewSubtitle = (TextView) view.findViewById(R.id.textViewSubtitle);
    }

    public void setSourceLanguage(String language) {
        mSourceLanguage = language;
    }

    public void setTargetLanguage(String language) {
        mTargetLanguage = language;
    }

    public void setTranslationDataType(int dataType) {
        mAdapter.setTranslationDataType(dataType);
    }

    public void setAsyncTranslationVisible(boolean visible) {
        // Shows the subtitle only when translations are also on. Clearing mHelpMessageVisible
        // keeps the scroll listener from hiding translated subtitles, which share this TextView.
        if (visible && mTranslationVisible) {
            mTextViewSubtitle.setVisibility(VISIBLE);
            mHelpMessageVisible = false;
        } else {
            mTextViewSubtitle.setVisibility(GONE);
        }
    }


    /**
     * The flag gates setAsyncTranslationVisible and showAsyncTranslatedSubtitle, and the adapter
     * gets the same value for its rows.
     */
    public void setTranslationVisible(boolean visible) {
        if (visible) {
            mTranslationVisible = true;
            mAdapter.setTranslationVisible(true);

        } else {
            mTranslationVisible = false;
            mAdapter.setTranslationVisible(false);
        }
    }

    /**
     * GONE removes the list from layout; the flag gates scrollToTimedPosition and
     * highlightTimedPosition.
     */
    public void setTranscriptVisible(boolean visible) {
        if (visible) {
            mRecyclerViewTranscript.setVisibility(View.VISIBLE);
            mTranscriptVisible = true;
        } else {
            mRecyclerViewTranscript.setVisibility(View.GONE);
            mTranscriptVisible = false;
        }
    }

    public void setUserPremiumLevel(int level) {
        mPremiumLevel = level;
    }

    public void addTimedText(TimedText timedText) {
        mAdapter.add(timedText);
    }

    public void setFooter() {
        mAdapter.setFooter();
    }

    public int scrollToTimedPosition(int currentTime) {
        int timedPosition = -1;

        Log.d(TAG, "*** scrollToTimedPosition is called");
        if (! mTranscriptVisible) {
            return timedPosition;
        }

        // Times are in milliseconds, so 60 * 1000 is one minute; below level 1, any later time
        // returns -1 without searching.
        if (mPremiumLevel < 1 && currentTime > 60 * 1000) {
            return timedPosition;
        }

        timedPosition = mAdapter.findTimedPosition(currentTime);
        // Scrolls to the row before the match, so a match at 5 scrolls to 4, and positions of 1 or
        // less do not scroll; the found position is returned either way.
        if (timedPosition > 1) {
            mRecyclerViewTranscript.smoothScrollToPosition(timedPosition - 1);
        }

        return timedPosition;
    }

    /**
     * Same gates as scrollToTimedPosition, but it only looks the position up and does not scroll.
     */
    public int highlightTimedPosition(int currentTime) {
        if (! mTranscriptVisible) {
            return -1;
        }

        if (mPremiumLevel < 1 && currentTime > 60 * 1000) {
            return -1;
        }

        return mAdapter.findTimedPosition(currentTime);
    }

    public void addTranslatedTimedText(TimedText timedText) {
        mAdapter.addTranslation(timedText);
    }


    public TimedText showAsyncTranslatedSubtitle(int currentTime) {
        // data type 1: asynchronous translation
        if (!mTranslationVisible
                || mAdapter.getTranslationDataType() != 1) {
            return null;
        }

        // Below level 1, a time just over 60 000 ms and up to 65 000 ms shows the blocked notice
        // (62 000 ms, say), and a later time blanks the text (70 000 ms, say); both return null.
        // At 60 000 ms or less the lookup runs normally.
        if (mPremiumLevel < 1) {
            if (currentTime > 1 * 60 * 1000
                    && currentTime <= 1 * 60 * 1000 + 5 * 1000) {
                mTextViewSubtitle.setText(R.string.text_free_member_subtitle_blocked);
                return null;
            } else if (currentTime > 1 * 60 * 1000 + 5 * 1000) {
                mTextViewSubtitle.setText("");
                return null;
            }

        }

        TimedText timedText = mAdapter.findAsyncTranslatedTimedText(currentTime);
        // With no match the subtitle keeps its previous text and null is returned.
        if (timedText != null) {
            mTextViewSubtitle.setText(timedText.getText());
        }
        return timedText;
   }

    /**
     * Parses the message as HTML; setting the flag lets the next downward scroll of more than 40
     * pixels hide it.
     */
    public void showHelpMessage(String message) {
        mTextViewSubtitle.setVisibility(VISIBLE);
        mTextViewSubtitle.setText(Html.fromHtml(message));
        mHelpMessageVisible = true;
    }

    private void hideHelpMessage() {
        mTextViewSubtitle.setVisibility(GONE);
        mHelpMessageVisible = false;
    }

    /**
     * Empties the subtitle and centres its text for the subtitles that follow.
     */
    public void changeTopSubtitleMode() {
        mTextViewSubtitle.setText("");
        mTextViewSubtitle.setGravity(Gravity.CENTER);
    }

    public void clearTranscriptItemSelection() {
        mAdapter.clearSelections();
    }

    /**
     * Clears selections first, then the adapter's items.
     */
    public void clearAll() {
        mAdapter.clearSelections();
        mAdapter.clearAll();
    }

    private List<TimedText> loadSampleList() {
        List<TimedText> timedTexts = new ArrayList<>();

        // test text
        TimedText timedText = new TimedText();

        String text = "<s><t:0>The is ok</t> <t:1>EU</t> and the <t:1>Obama administration</t> may be cheering <t:3>a new nuclear</t> deal with</s> Iran";

        timedText.setText(text);
        timedTexts.add(timedText);
        return timedTexts;
    }
}
