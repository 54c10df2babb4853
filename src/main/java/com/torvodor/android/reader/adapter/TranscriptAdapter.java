/*
 * Feeds a RecyclerView with transcript lines as TimedText rows, plus an optional trailing footer
 * row that holds a buy button. Each line added through add is also indexed by a time key, its
 * start time reduced to whole seconds or to tenths of a second, so findTimedPosition can turn a
 * playback time into a row and repaint the old and new highlighted rows. Translations come in
 * through addTranslation. In async mode they go to a separate list and index, read back by
 * findAsyncTranslatedTimedText. In sync mode they are written into the matching original row, so
 * the original lines must be added first. Clicks on rows, words, play buttons and the footer all
 * go to one listener, held in a static weak reference that every adapter instance shares, as it
 * does the selected row.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.lib.widget.text.ClickableTextView;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.TimedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = TranscriptAdapter.class.getSimpleName();

    /**
     * Translation modes: no translations, translations kept in their own list and looked up by
     * time, or translations written into the original rows and shown under them.
     */
    public static final int TRANSLATION_NO_DATA = 0;
    public static final int TRANSLATION_ASYNC_DATA = 1;
    public static final int TRANSLATION_SYNC_DATA = 2;

    /**
     * Time key granularity used by getTimeKey. Two lines whose start times fall in the same second
     * (or the same tenth of a second) get the same key.
     */
    public static final int TIME_KEY_SECONDS = 1;
    public static final int TIME_KEY_MILLIS = 2;

    private Context mContext;
    private List<TimedText> mDataset;
    private List<TimedText> mAsyncTranslatedDataset;
    /**
     * Maps a time key to its row index in mDataset. When two lines share a key, the later add
     * overwrites the earlier entry.
     */
    private Map<Long, Integer> mDataIndexer;
    /**
     * Same kind of index as mDataIndexer, but for rows in mAsyncTranslatedDataset. It is only
     * filled in async mode.
     */
    private Map<Long, Integer> mAsyncTranslatedDataIndexer;
    /**
     * Static, so the selection is shared by all adapter instances and outlives any one of them; -1
     * means no row is selected.
     */
    private static int mSelectedPosition = -1;
    /**
     * Held weakly so the adapter does not keep the listener alive. The click handlers skip the
     * callback when no listener is set or it is no longer reachable.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    /**
     * A single static handler attached to every row's ClickableTextView by TimedTextViewHolder. It
     * forwards the tapped token to the current listener.
     */
    private static ClickableTextView.OnClickListener mTimedTextOnClickListener = new ClickableTextView.OnClickListener() {
        @Override
        public void onClick(View v, ClickableTextView.Token token) {
            OnItemClickListener listener = getOnItemClickListener();
            if (listener != null)
                listener.onWordClick(v, token);
        }
    };
    /**
     * Only setFooter changes this, and only to true. While it is true, getItemCount adds one row
     * and getItem treats the last index as the footer.
     */
    private boolean useFooter;
    /**
     * The row currently drawn as playing, in white. It is -1 until findTimedPosition first finds a
     * match.
     */
    private int mOnTimedPosition = -1;
    private int mTranslationDataType = 0;
    private int mTimeKey = TIME_KEY_SECONDS;
    /**
     * Only affects rows in sync mode. Setting sync mode turns it on, and setTranslationVisible can
     * turn it off again.
     */
    private boolean mTranslationVisible = false;

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * The given list is stored without copying, so add and clearAll also change the caller's list.
     * The time index starts empty, so lines already in the list can't be found by
     * findTimedPosition.
     */
    public TranscriptAdapter(Context context, List<TimedText> dataset, int timeKey, int translationDataType) {
        mContext = context;
        mDataset = dataset;
        mAsyncTranslatedDataset = new ArrayList<>();
        mDataIndexer = new HashMap<>();
        mAsyncTranslatedDataIndexer = new HashMap<>();
        mTimeKey = timeKey;
        mTranslationDataType = translationDataType;
        if (translationDataType == TRANSLATION_SYNC_DATA) {
            mTranslationVisible = true;
        }
    }

    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onWordClick(View view, ClickableTextView.Token token);
        void onItemPlayButtonClick(View view, TimedText timedText);
        void onBuyButtonClick(View view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    private static OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
    }

    public TranscriptAdapter(Context context) {
        this(context, new ArrayList<TimedText>(), TIME_KEY_SECONDS, TRANSLATION_NO_DATA);
    }

    public TranscriptAdapter(Context context, int timeKey) {
        this(context, new ArrayList<TimedText>(), timeKey, TRANSLATION_NO_DATA);
    }

    public TranscriptAdapter(Context context, int timeKey, int translationDataType, int premiumLevel) {
        this(context, new ArrayList<TimedText>(), timeKey, translationDataType);
    }

    /**
     * Changing the mode does not rebind rows, and leaving sync mode does not reset
     * mTranslationVisible.
     */
    public void setTranslationDataType(int type) {
        mTranslationDataType = type;
        if (type == TRANSLATION_SYNC_DATA) {
            mTranslationVisible = true;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "*** onCreateViewHolder: type = " + viewType);
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transcript_footer, parent, false);
            vh = new FooterViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transcript, parent, false);
            final TimedTextViewHolder tvh = new TimedTextViewHolder(v);
            vh = tvh;

            // Reports the tap, then moves the selection. Rebinding the old selected row hides its
            // play button and clears its selected state, and rebinding the new row shows them.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = tvh.getAdapterPosition();
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null)
                        listener.onItemClick(v, position);

                    // Marks the view at once; onBindViewHolder keeps it marked afterwards, because
                    // mSelectedPosition is updated before the queued rebinds run.
                    v.setSelected(true);
                    if (mSelectedPosition >= 0)
                        notifyItemChanged(mSelectedPosition);
                    notifyItemChanged(position);
                    mSelectedPosition = position;
                }
            });
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The row index is stored as the view id. The play button's id is read back by
        // mItemPlayButtonOnClickListener to find its TimedText.
        if (viewHolder instanceof TimedTextViewHolder) {
            ((TimedTextViewHolder) viewHolder).mTextViewTimedText.setId(position);
            ((TimedTextViewHolder) viewHolder).mTextViewTranslation.setId(position);

            TimedText t = getItem(position);
            ((TimedTextViewHolder) viewHolder).mTextViewTimedText.setPlainText(t.getText());
            if (position == mOnTimedPosition) {
                ((TimedTextViewHolder) viewHolder).mTextViewTimedText.setTextColor(Color.WHITE);
            } else {
                ((TimedTextViewHolder) viewHolder).mTextViewTimedText.setTextColor(
                        mContext.getResources().getColor(R.color.yg__text_gray));
            }

            String translation = t.getTranslation();
            // The translation view is only shown for synchronous data with a non-null
            // translation; otherwise it is cleared and hidden.
            if (translation != null && mTranslationDataType == TRANSLATION_SYNC_DATA) {
                ((TimedTextViewHolder) viewHolder).mTextViewTranslation.setText(Html.fromHtml(translation));
                if (mTranslationVisible) {
                    ((TimedTextViewHolder) viewHolder).mTextViewTranslation.setVisibility(View.VISIBLE);
                } else {
                    ((TimedTextViewHolder) viewHolder).mTextViewTranslation.setVisibility(View.GONE);
                }
            } else {
                ((TimedTextViewHolder) viewHolder).mTextViewTranslation.setText("");
                ((TimedTextViewHolder) viewHolder).mTextViewTranslation.setVisibility(View.GONE);
            }

            ((TimedTextViewHolder) viewHolder).mButtonPlayItem.setId(position);
            ((TimedTextViewHolder) viewHolder).mButtonPlayItem.setOnClickListener(mItemPlayButtonOnClickListener);

            // Only the selected row shows its play button; every other row hides it.
            if (position == mSelectedPosition) {
                ((TimedTextViewHolder) viewHolder).itemView.setSelected(true);
                ((TimedTextViewHolder) viewHolder).mButtonPlayItem.setVisibility(View.VISIBLE);
            } else {
                ((TimedTextViewHolder) viewHolder).itemView.setSelected(false);
                ((TimedTextViewHolder) viewHolder).mButtonPlayItem.setVisibility(View.GONE);
            }
        } else if (viewHolder instanceof FooterViewHolder) {
            ((FooterViewHolder) viewHolder).mButtonBuy.setId(position);
            ((FooterViewHolder) viewHolder).mButtonBuy.setOnClickListener(mBuyButtonOnClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getItem gives null for the footer slot, so a null item picks the footer layout.
        TimedText item = getItem(position);
        return (item == null || !(item instanceof TimedText)) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The footer takes one row of its own after the data rows.
        return mDataset.size() + (useFooter ? 1 : 0);
    }

    /**
     * Returns the row's TimedText, or null for the footer slot or a position with no row.
     */
    public TimedText getItem(int position) {
        TimedText text = null;
        // With a footer, the last index returns null. For example, with 9 lines and a footer,
        // index 9 is the footer.
        if (useFooter && position == getItemCount() - 1) {
            // the footer slot has no timed text
        } else {
            // a position with no row (such as -1) gives null
            try {
                text = mDataset.get(position);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return text;
    }

    /**
     * Example in millis mode: 83,450 ms gives key 834, so every start time from 83,400 to 83,499
     * ms shares a key. Any mode value other than the two constants falls back to seconds.
     */
    private long getTimeKey(long millis) {
        long second = DateUtil.convertMillisToSeconds(millis);
        long timeKey;
        if (mTimeKey == TIME_KEY_SECONDS) {
            timeKey = second;
        } else if (mTimeKey == TIME_KEY_MILLIS) {
            timeKey = (millis / 100);
        } else {
            timeKey = second;
        }
        return timeKey;
    }

    /**
     * Inserts the line and indexes it by its start time. A line with a null start time is still
     * shown, but it is never found by time. On a duplicate key the error is only logged, and the
     * new position replaces the old one.
     */
    public void add(int position, TimedText t) {
        mDataset.add(position, t);

        String startTime = t.getStartTime();
        if (startTime != null) {
            long millis = DateUtil.convertSRTPeriodFormatToMillis(startTime);
            long timeKey = getTimeKey(millis);
            if (mDataIndexer.containsKey(timeKey)) {
                Log.e(TAG, "*** duplicated timed key: " + timeKey
                        + ", new position = " + position
                        + ", exist position = " + mDataIndexer.get(timeKey)
                );
            } else {
                Log.d(TAG, "*** timed key: " + timeKey + ", position = " + position);
            }
            mDataIndexer.put(timeKey, position);
        }

        // Rebinds every row, because an insert in the middle shifts the rows that follow it.
        notifyDataSetChanged();
    }

    /**
     * Appends, so the indexed position equals the line's final row index.
     */
    public void add(TimedText t) {

        int position = mDataset.size();
        add(position, t);
    }

    /**
     * With no key match it returns -1 and leaves the highlight unchanged. On a match it repaints
     * the previous highlighted row and the new one. For example, in millis mode 83,450 ms finds a
     * line that starts between 83,400 and 83,499 ms.
     */
    public int findTimedPosition(long millis) {
        long timeKey = getTimeKey(millis);
        int position = -1;
        if (mDataIndexer.containsKey(timeKey)) {
            position = mDataIndexer.get(timeKey);
            if (mOnTimedPosition >= 0)
                notifyItemChanged(mOnTimedPosition);
            notifyItemChanged(position);
            mOnTimedPosition = position;
        }
        return position;
    }

    /**
     * Async mode stores the translation at the given position in its own list and index. Sync mode
     * ignores the position and matches the original line by start time. In no-data mode nothing
     * happens.
     */
    public void addTranslation(int position, TimedText t) {

        if (mTranslationDataType == TRANSLATION_ASYNC_DATA) {

            mAsyncTranslatedDataset.add(position, t);

            // Unlike add, the start time is not checked for null here.
            String startTime = t.getStartTime();
            long millis = DateUtil.convertSRTPeriodFormatToMillis(startTime);
            long timeKey = getTimeKey(millis);
            if (mAsyncTranslatedDataIndexer.containsKey(timeKey)) {
                Log.e(TAG, "*** duplicated timed key: " + timeKey
                        + ", new position = " + position
                        + ", exist position = " + mAsyncTranslatedDataIndexer.get(timeKey)
                );
            } else {
                Log.d(TAG, "*** timed key: " + timeKey + ", position = " + position);
            }
            mAsyncTranslatedDataIndexer.put(timeKey, position);

        } else if (mTranslationDataType == TRANSLATION_SYNC_DATA) {

            String startTime = t.getStartTime();
            long millis = DateUtil.convertSRTPeriodFormatToMillis(startTime);
            // This lookup also moves the playing highlight to the matched row, as a side effect.
            int originalTimedTextPosition = findTimedPosition(millis);
            // If no row matches (or the rows are cleared), the position is -1 and getItem gives null.
            TimedText originalTimedText = getItem(originalTimedTextPosition);
            if (originalTimedText != null) {
                // The translated text is stored on the original line, and onBindViewHolder renders
                // it as HTML.
                originalTimedText.setTranslation(t.getText());
                // the matched row shows its translation
                notifyItemChanged(originalTimedTextPosition);
            }
        }
    }

    /**
     * The computed position is only used in async mode, where it appends. In the other modes it is
     * ignored or unused.
     */
    public void addTranslation(TimedText t) {

        int position = -1;
        if (mTranslationDataType == TRANSLATION_ASYNC_DATA) {
            position = mAsyncTranslatedDataset.size();
        } else if (mTranslationDataType == TRANSLATION_SYNC_DATA) {
            position = mDataset.size();
        }

        addTranslation(position, t);
    }

    /**
     * Returns -1 unless the adapter is in async mode and some translated line has the same time
     * key.
     */
    public int findAsyncTranslatedTimedPosition(long millis) {
        long timeKey = getTimeKey(millis);
        int position = -1;
        if (mTranslationDataType == TRANSLATION_ASYNC_DATA
                && mAsyncTranslatedDataIndexer.containsKey(timeKey))
        {
            position = mAsyncTranslatedDataIndexer.get(timeKey);
        }
        return position;
    }

    /**
     * Returns null when no translated line matches the time.
     */
    public TimedText findAsyncTranslatedTimedText(long millis) {
        int position = findAsyncTranslatedTimedPosition(millis);
        return (position >= 0 ? mAsyncTranslatedDataset.get(position) : null);
    }

    public int getTranslationDataType() {
        return mTranslationDataType;
    }

    /**
     * Only stored. The change appears when rows are next rebound.
     */
    public void setTranslationVisible(boolean visible) {
        mTranslationVisible = visible;
    }

    /**
     * Also empties the list passed to the constructor. The selection, the playing highlight and
     * the footer flag are kept.
     */
    public void clearAll() {
        mDataset.clear();
        mDataIndexer.clear();
        mAsyncTranslatedDataset.clear();
        mAsyncTranslatedDataIndexer.clear();
        notifyDataSetChanged();
    }

    /**
     * Rebinds only when a row was actually selected.
     */
    public void clearSelections() {
        if (mSelectedPosition >= 0) {
            mSelectedPosition = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the view, so the extra footer row appears on the next full refresh.
     */
    public void setFooter() {
        this.useFooter = true;
    }

    public boolean hasFooter() {
        return useFooter;
    }

    /**
     * Looks up the views of one transcript row and attaches the shared word-tap handler. The play
     * button gets its handler in onBindViewHolder.
     */
    public static class TimedTextViewHolder extends RecyclerView.ViewHolder {
        ClickableTextView mTextViewTimedText;
        TextView mTextViewTranslation;
        Button mButtonPlayItem;

        public TimedTextViewHolder(View itemView) {
            super(itemView);
            mTextViewTimedText = (ClickableTextView) itemView.findViewById(R.id.textViewTimedText);
            mTextViewTimedText.setOnClickListener(mTimedTextOnClickListener);
            mTextViewTranslation = (TextView) itemView.findViewById(R.id.textViewTranslation);

            mButtonPlayItem = (Button) itemView.findViewById(R.id.buttonPlayTranscriptItem);
        }

    }

    /**
     * A tap anywhere on the footer is reported as an item click at the footer's position. The buy
     * button is wired separately in onBindViewHolder.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        Button mButtonBuy;

        public FooterViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.textView);
            mButtonBuy = (Button) itemView.findViewById(R.id.buttonBuy);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = FooterViewHolder.super.getAdapterPosition();
                    // Skipped when no listener is set or it has been collected.
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null)
                        listener.onItemClick(view, position);
                }
            });
        }
    }

    private View.OnClickListener mBuyButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OnItemClickListener listener = getOnItemClickListener();
            if (listener != null)
                listener.onBuyButtonClick(v);
        }
    };

    private View.OnClickListener mItemPlayButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This is the row index that onBindViewHolder stored as the button's id. The listener
            // receives null if that position now has no row.
            final int position = view.getId();
            TimedText t = getItem(position);
            OnItemClickListener listener = getOnItemClickListener();
            if (listener != null)
                listener.onItemPlayButtonClick(view, t);
        }
    };
}
