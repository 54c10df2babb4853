/*
 * Feeds a RecyclerView with a flat list built from channels: add appends a channel's row, its
 * videos and a dummy copy of the channel that becomes a "more" row, and an optional header row can
 * sit in front showing banner pages or one default image. getItemViewType picks the row type from
 * the object at a position, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it from getItem, which shifts positions by one while the header is on. Row clicks and
 * popup-button clicks go to one listener held through a static weak reference, so every instance
 * of the adapter shares it. Counters track how many channels were added and how many remain of the
 * bin size set through setChannelBinSize.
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
import com.torvodor.android.lib.widget.CircleTransformation;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Banner;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.view.HeaderPagerView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @SuppressWarnings("unused")
    private static final String TAG = ChannelVideoListAdapter.class.getSimpleName();

    /**
     * Row types returned by getItemViewType and switched on in onCreateViewHolder; any value other
     * than header, section or more inflates a video row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_MORE = 3;
    /**
     * Static, so a listener set on one adapter replaces it for all instances; the weak reference
     * does not keep the listener object alive.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    public interface OnItemClickListener {
        /**
         * Positions passed here are adapter positions, which count the header row when it is on;
         * getItem accepts them as they are.
         */
        void onItemClick(View view, int position);

        /**
         * Called with the position stored as the popup button's view id during binding.
         */
        void onPopupMenuClick(View view, int position);
    }

    /**
     * Channels, videos and dummy "more" channels in display order, without the header; the list
     * index is the adapter position minus one while the header is on.
     */
    private List<Object> mDataset;
    private Context mContext;
    /**
     * When true, adapter position 0 is the header row and every data row moves down by one.
     */
    private boolean useHeader;
    /**
     * When non-empty, these pages are bound instead of mDefaultHeaderImageUrl.
     */
    private List<Banner> mHeaderPages;
    private String mDefaultHeaderImageUrl;

    /**
     * Read once at construction and compared against each video's language to decide whether to
     * look for a translation.
     */
    private String mUserLanguage;
    /**
     * Counts add calls, including ones whose video list was empty and added no rows.
     */
    private int mChannelSize = 0;
    /**
     * Decremented by each add; isBinFull is true only at exactly zero, so setting 3 and calling
     * add three times goes 3, 2, 1, 0 and then reports full.
     */
    private int mChannelBinSize = 0;

    public ChannelVideoListAdapter(Context context) {
        mContext = context;
        mDataset = new ArrayList<>();

        mUserLanguage = AndroidUtil.getUserLanguage(context);
    }

    /**
     * Overwrites the static reference, so the new listener serves every adapter instance.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<>(listener);
    }

    /**
     * Each row type gets its own layout and holder class; the holder class chosen here is what
     * onBindViewHolder tests with instanceof.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_header_pager, parent, false);
            viewHolder = new HeaderViewHolder(itemView);
        } else if (viewType == TYPE_SECTION) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_section, parent, false);
            viewHolder = new ChannelViewHolder(itemView);
        } else if (viewType == TYPE_MORE) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_more, parent, false);
            viewHolder = new MoreViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_video, parent, false);
            viewHolder = new VideoViewHolder(itemView);
        }

        return viewHolder;
    }


    /**
     * Shared by all popup buttons; it relies on onBindViewHolder having set each button's id to
     * its row position, so the position is only as current as the last bind.
     */
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // the button id carries the adapter position set in onBindViewHolder
            int position = view.getId();
            mOnItemClickListenerRef.get().onPopupMenuClick(view, position);
        }
    };


    /**
     * Fills a holder according to its class; a MoreViewHolder matches no branch and keeps its
     * layout as inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof HeaderViewHolder) {
            // The default image is applied only when no banner pages were given; with pages
            // present they are bound to the pager.
            if (mDefaultHeaderImageUrl != null &&
                    (mHeaderPages == null || mHeaderPages.size() == 0)) {
                ((HeaderViewHolder) viewHolder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
            } else if (mHeaderPages != null && mHeaderPages.size() > 0) {
                ((HeaderViewHolder) viewHolder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
            }

        } else if (viewHolder instanceof ChannelViewHolder) {
            // The position still includes the header offset; getItem removes it.
            Channel item = (Channel) getItem(position);


            String defaultThumbnailUrl = null;

            // The default thumbnail may be a nested map holding a "url" entry or a plain URL
            // string; any other shape leaves the URL null and falls back to the built-in logo.
            Map<String,Object> thumbnailMap = item.getThumbnail();
            if (thumbnailMap != null && thumbnailMap.containsKey("default")) {
                Object defaultThumbnail = thumbnailMap.get("default");
                if (defaultThumbnail instanceof Map) {
                    defaultThumbnailUrl = (String) ((Map) defaultThumbnail).get("url");
                } else if (defaultThumbnail instanceof String) {
                    defaultThumbnailUrl = (String) defaultThumbnail;
                }
            }

            // Blank or whitespace-only URLs count as missing; the error drawable covers a URL that
            // fails to load, and both paths crop the image to a circle.
            if (defaultThumbnailUrl != null && !defaultThumbnailUrl.trim().equals("")) {
                Picasso.with(mContext)
                       .load(defaultThumbnailUrl)
                       .transform(new CircleTransformation())
                       .error(R.drawable.ic_channel_logo_default)
                        .into(((ChannelViewHolder) viewHolder).mImageView);
            } else {
                Picasso.with(mContext)
                       .load(R.drawable.ic_channel_logo_default)
                       .transform(new CircleTransformation())
                        .into(((ChannelViewHolder) viewHolder).mImageView);
            }


            ((ChannelViewHolder) viewHolder).mTextViewTitle.setText(item.getName());

            ((ChannelViewHolder) viewHolder).mButtonPopupMenu.setId(position);
            ((ChannelViewHolder) viewHolder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);


        } else if (viewHolder instanceof VideoViewHolder) {
            Video item = (Video) getItem(position);

            // Failed loads show the default video thumbnail, and a missing or blank URL loads it
            // directly, so the recycled image view always gets a new image.
            String thumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(item);
            if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
                Picasso.with(mContext)
                       .load(thumbnailUrl)
                       .error(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) viewHolder).mImageView);
            } else {
                Picasso.with(mContext)
                       .load(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) viewHolder).mImageView);
            }

            String formattedDuration = VideoDataHelper.getFormattedDuration(item);
            // INVISIBLE rather than GONE keeps the duration's space in the layout when the video
            // has none.
            if (formattedDuration != null) {
                ((VideoViewHolder) viewHolder).mTextViewDuration.setVisibility(View.VISIBLE);
                ((VideoViewHolder) viewHolder).mTextViewDuration.setText(formattedDuration);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewDuration.setVisibility(View.INVISIBLE);
            }

            ((VideoViewHolder) viewHolder).mTextViewTitle.setText(item.getTitle());
            ((VideoViewHolder) viewHolder).mTextViewDesc.setText(item.getPlaylistTitle());

            String formattedPublishDate = VideoDataHelper.getFormattedPublishDate(item);
            // The info text is cleared when no date exists, so a recycled holder does not keep
            // the previous row's text.
            if (formattedPublishDate != null) {
                ((VideoViewHolder) viewHolder).mTextViewInfo.setText(formattedPublishDate);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewInfo.setText("");
            }

            // The transcript badge means a standard subtitle in the video's own language.
            boolean hasTranscript = VideoDataHelper.hasSubtitle(item,
                    item.getLanguage(), "standard");
            if (hasTranscript) {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscript.setVisibility(View.GONE);
            }

            boolean hasTranscriptLink = VideoDataHelper.hasTranscriptLink(item);
            if (hasTranscriptLink) {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
            }


            // A translation is looked up only when the video language differs from the user
            // language ignoring case; for video "en" and user "EN" no lookup runs and the badge
            // stays hidden.
            boolean hasTranslation = false;
            if (!item.getLanguage().equalsIgnoreCase(mUserLanguage)) {
                hasTranslation = VideoDataHelper.hasSubtitle(item,
                        mUserLanguage, "standard");
            }

            if (hasTranslation) {
                ((VideoViewHolder) viewHolder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) viewHolder).mTextViewHasTranslation.setVisibility(View.GONE);
            }



            ((VideoViewHolder) viewHolder).mButtonPopupMenu.setId(position);
            ((VideoViewHolder) viewHolder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);


        }


    }

    /**
     * Position 0 is the header whenever it is on, even though getItem returns null there; a
     * Channel is a section row unless it is the dummy copy made by add, which is a more row, and
     * anything else is a video row.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_ITEM;

        Object obj = getItem(position);

        if (useHeader && position == 0) {
            viewType = TYPE_HEADER;
        } else if (obj != null && obj instanceof Channel) {
            Channel channel = (Channel) obj;
            viewType = channel.isDummy() ? TYPE_MORE : TYPE_SECTION;
        }

        return viewType;
    }

    /**
     * The header adds one row, so with the header on and no data the count is 1 and only the
     * header shows.
     */
    @Override
    public int getItemCount() {
        int itemCount = mDataset.size();

        if (useHeader) {
            itemCount += 1;
        }

        return itemCount;
    }

    /**
     * Counts data rows only, without the header.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    public void setHeader(boolean use) {
        // The argument turns the header on or off.
        useHeader = use;
    }

    /**
     * Turns the header on with a single image, which is shown only while no banner pages are set;
     * nothing is notified here, so the change appears on the next rebind.
     */
    public void setHeader(String defaultHeaderImageUrl) {
        useHeader = true;
        mDefaultHeaderImageUrl = defaultHeaderImageUrl;
    }

    /**
     * Turns the header on with banner pages, bound starting at page 0 in place of the default
     * image; like the other setters it notifies nothing.
     */
    public void setHeader(List<Banner> headerPages) {
        useHeader = true;
        mHeaderPages = headerPages;
    }

    /**
     * Maps an adapter position to a dataset entry: with the header on, position 0 returns null and
     * position 3 returns dataset index 2; an empty dataset returns null for any position without
     * indexing.
     */
    public Object getItem(int position) {
        Object item = null;

        if (mDataset.size() != 0) {
            if (useHeader) {
                if (position == 0) {
                    return item;
                } else {
                    position -= 1;
                }
            }

            item = mDataset.get(position);
        }

        return item;
    }


    /**
     * A null or empty video list adds no rows but still counts the channel and lowers the bin
     * size; otherwise one channel with two videos adds four rows, section, video, video, more, as
     * a separate Channel object flagged dummy marks the last one.
     */
    public void add(Channel channelInfo, List<Video> videoList) {
        if (videoList != null && videoList.size() > 0) {
            mDataset.add(channelInfo);
            mDataset.addAll(videoList);
            // a dummy copy of the channel marks the trailing "more" row
            Channel dummyChannelInfo = new Channel(channelInfo);
            dummyChannelInfo.setDummy(true);

            mDataset.add(dummyChannelInfo);

            notifyDataSetChanged();
        }
        mChannelSize++;
        mChannelBinSize--;
    }

    /**
     * Starts a new countdown of add calls; see isBinFull.
     */
    public void setChannelBinSize(int binSize) {
        mChannelBinSize = binSize;
    }

    public boolean isBinFull() {
        return (mChannelBinSize == 0);
    }

    /**
     * Resets both counters along with the rows; header settings are kept.
     */
    public void clearAll() {
        mDataset.clear();

        mChannelSize = 0;
        mChannelBinSize = 0;
        notifyDataSetChanged();
    }

    public int getChannelCount() {
        return mChannelSize;
    }


    /**
     * Holds the banner pager filled by onBindViewHolder.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderPagerView mHeaderPagerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderPagerView = (HeaderPagerView) itemView.findViewById(R.id.headerPagerView);
        }
    }

    /**
     * Channel section row; its click reports getAdapterPosition, which counts the header row.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;
        TextView mTextViewTitle;
        TextView mTextViewDesc;
        ImageButton mButtonPopupMenu;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.imageView);
            mTextViewTitle = itemView.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            mButtonPopupMenu = itemView.findViewById(R.id.imageButtonPopupMenu);

            // The listener is read at click time from the static reference, so it reaches
            // whichever listener was set last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (mOnItemClickListenerRef != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }

    /**
     * More row; its click reports the position of the dummy channel, which getItem returns.
     */
    public static class MoreViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;

        public MoreViewHolder(View itemView) {
            super(itemView);

            mTextView = itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (mOnItemClickListenerRef != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }

    /**
     * Video row; the three badge views are shown or hidden per video at bind time, and the popup
     * button shares the adapter's click listener.
     */
    public static class VideoViewHolder  extends RecyclerView.ViewHolder {

        ImageView mImageView;
        TextView mTextViewDuration;
        TextView mTextViewTitle;
        TextView mTextViewDesc;
        TextView mTextViewInfo;
        TextView mTextViewHasTranscript;
        TextView mTextViewHasTranscriptLink;
        TextView mTextViewHasTranslation;
        ImageButton mButtonPopupMenu;

        public VideoViewHolder(View itemView) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.imageView);
            mTextViewDuration = (TextView) itemView.findViewById(R.id.textViewDuration);
            mTextViewTitle = itemView.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            mTextViewInfo = (TextView) itemView.findViewById(R.id.textViewInfo);
            mTextViewHasTranscript = itemView.findViewById(R.id.textViewHasTranscript);
            mTextViewHasTranscriptLink = itemView.findViewById(R.id.textViewHasTranscriptLink);
            mTextViewHasTranslation = itemView.findViewById(R.id.textViewHasTranslation);
            mButtonPopupMenu = itemView.findViewById(R.id.imageButtonPopupMenu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (mOnItemClickListenerRef != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }
}
