/*
 * Feeds a RecyclerView with a list of Video rows, optionally preceded by one header row that shows
 * either a pager of Banner pages or a single default image. Whenever the header is enabled,
 * adapter positions and dataset indexes differ by one, and getItemViewType, getItemCount, getItem
 * and both remove methods apply that shift. Row taps and popup-button taps go to one
 * OnItemClickListener held through a weak reference, so the adapter never keeps the listener
 * alive.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Banner;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.view.HeaderPagerView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyAudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MyAudioListAdapter.class.getSimpleName();
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder: the
     * header is type 0 and every other row is type 1.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;

    private Context mContext;
    /**
     * Static, so the listener set on any instance is the one every instance and every holder uses.
     * Once the listener is collected, clicks are dropped without error.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    private String mDefaultHeaderImageUrl;
    /**
     * When this list has at least one page, it takes priority over mDefaultHeaderImageUrl.
     */
    private List<Banner> mHeaderPages;
    /**
     * When true, adapter position 0 is the header and dataset item i sits at adapter position i +
     * 1.
     */
    private boolean useHeader;

    /**
     * Read once in the constructor and compared with each video's language to decide whether the
     * translation badge shows.
     */
    private String mUserLanguage;

    private List<Video> mDataset;

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextViewDuration;
        TextView mTextViewTitle;
        TextView mTextViewDesc;
        TextView mTextViewInfo;
        TextView mTextViewHasTranscript;
        TextView mTextViewHasTranscriptLink;
        TextView mTextViewHasTranslation;
        ImageButton mButtonPopupMenu;

        public VideoViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.imageView);
            mTextViewDuration = (TextView) v.findViewById(R.id.textViewDuration);
            mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
            mTextViewInfo = (TextView) v.findViewById(R.id.textViewInfo);
            mTextViewHasTranscript = (TextView) v.findViewById(R.id.textViewHasTranscript);
            mTextViewHasTranscriptLink = (TextView) v.findViewById(R.id.textViewHasTranscriptLink);
            mTextViewHasTranslation = (TextView) v.findViewById(R.id.textViewHasTranslation);
            mButtonPopupMenu = (ImageButton) v.findViewById(R.id.imageButtonPopupMenu);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the adapter position, which counts the header row, so listeners must
                    // go through getItem to reach the Video.
                    int position = VideoViewHolder.super.getAdapterPosition();
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null)
                        mOnItemClickListenerRef.get().onItemClick(v, position);
                }
            });
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderPagerView mHeaderPagerView;

        public HeaderViewHolder(View v) {
            super(v);
            mHeaderPagerView = (HeaderPagerView) v.findViewById(R.id.headerPagerView);
        }
    }

    public MyAudioListAdapter(Context context) {
        mContext = context;
        mDataset = new ArrayList<>();

        mUserLanguage = AndroidUtil.getUserLanguage(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;

        // Only TYPE_HEADER gets the pager layout; any other type value falls through to a video
        // row.
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_header_pager, parent, false);
            vh = new HeaderViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_video, parent, false);
            vh = new VideoViewHolder(v);
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // Banner pages win when there is at least one. The default image is used only for a
            // null or empty page list, and with neither set the header view is left untouched.
            if (mDefaultHeaderImageUrl != null
                    && (mHeaderPages == null || mHeaderPages.size() == 0)) {
                ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
            } else if (mHeaderPages != null && mHeaderPages.size() > 0) {
                ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
            }
        } else if (holder instanceof VideoViewHolder) {
            // getItem undoes the header offset; for example, with the header on, position 3 binds
            // dataset index 2.
            Video item = getItem(position);

            String thumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(item);
            // A null, empty or whitespace-only URL shows the placeholder directly. A real URL
            // falls back to the same placeholder if loading fails.
            if (thumbnailUrl == null || thumbnailUrl.trim().equals("")) {
                Picasso.with(mContext).load(R.drawable.ic_thumbnail_video).into(((VideoViewHolder) holder).mImageView);
            } else {
                Picasso.with(mContext).load(thumbnailUrl)
                        .error(R.drawable.ic_thumbnail_video).into(((VideoViewHolder) holder).mImageView);
            }

            String duration = VideoDataHelper.getFormattedDuration(item);
            // INVISIBLE rather than GONE keeps the duration's space in the layout when no duration
            // is available.
            if (duration != null) {
                ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.VISIBLE);
                ((VideoViewHolder) holder).mTextViewDuration.setText(duration);
            } else {
                ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.INVISIBLE);
            }

            ((VideoViewHolder) holder).mTextViewTitle.setText(item.getTitle());
            ((VideoViewHolder) holder).mTextViewDesc.setText(item.getPlaylistTitle());

            String publishedDate = VideoDataHelper.getFormattedPublishDate(item);
            if (publishedDate != null) {
                ((VideoViewHolder) holder).mTextViewInfo.setText(publishedDate);
            } else {
                ((VideoViewHolder) holder).mTextViewInfo.setText("");
            }

            // The transcript badge means a standard subtitle exists in the video's own language.
            boolean hasSubtitle = VideoDataHelper.hasSubtitle(item, item.getLanguage(), "standard");
            if (hasSubtitle) {
                ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.GONE);
            }

            if (VideoDataHelper.hasTranscriptLink(item)) {
                ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
            }

            // The translation badge shows only when the video's language differs from the user's,
            // ignoring case, and a standard subtitle exists in the user's language. A video
            // already in the user's language never shows it.
            boolean hasTranslation = false;
            if (!item.getLanguage().equalsIgnoreCase(mUserLanguage)) {
                hasTranslation = VideoDataHelper.hasSubtitle(item, mUserLanguage, "standard");
            }
            if (hasTranslation) {
                ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.GONE);
            }

            // The popup listener reads the item position from the button id
            ((VideoViewHolder) holder).mButtonPopupMenu.setId(position);
            ((VideoViewHolder) holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
        }

    }

    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id was set to the bind-time position in onBindViewHolder, which counts the
            // header row.
            int position = view.getId();

            if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null)
                mOnItemClickListenerRef.get().onPopupMenuClick(view, position);
        }
    };

    @Override
    public int getItemViewType(int position) {
        // The header can only be at position 0, and only while useHeader is true.
        return (useHeader && position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int itemCount = mDataset.size();
        // One extra row for the header; getBasicItemCount gives the count without it.
        if (useHeader) itemCount += 1;
        return itemCount;
    }

    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * Toggles the header row without touching the stored image URL or pages, so setting it back to
     * true reuses them.
     */
    public void setHeader(boolean useHeader) {
        this.useHeader = useHeader;
    }

    /**
     * Both this and the list overload turn the header on as a side effect. No setHeader method
     * notifies the RecyclerView, so the change shows only after the list is next refreshed.
     */
    public void setHeader(String headerImageUrl) {
        this.useHeader = true;
        mDefaultHeaderImageUrl = headerImageUrl;
    }

    public void setHeader(List<Banner> headerPages) {
        this.useHeader = true;
        mHeaderPages = headerPages;
    }

    public Video getItem(int position) {
        Video item = null;
        // An empty dataset gives null for every position, including non-header ones; the header
        // position also gives null.
        if (mDataset.size() == 0)
            return item; //null

        if (useHeader) {
            if (position == 0) {
                //item == null
            } else {
                // Shift past the header: adapter position 1 is dataset index 0.
                position -= 1;
                item = mDataset.get(position);
            }
        } else {
            item = mDataset.get(position);
        }
        return item;
    }

    public void addItems(List<Video> items) {
        // Null or empty input is ignored; otherwise the items are appended and the whole list is
        // redrawn.
        if (items == null || items.size() <= 0) return;
        mDataset.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(Video item) {
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        // Converts the dataset index back to an adapter position; for example, index 2 with the
        // header on is row 3.
        notifyItemRemoved(useHeader ? position + 1 : position);
    }

    /**
     * Takes a dataset index, not an adapter position.
     */
    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(useHeader ? position + 1 : position);
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Both callbacks receive adapter positions that include the header row when it is enabled.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onPopupMenuClick(View view, int position);
    }
}
