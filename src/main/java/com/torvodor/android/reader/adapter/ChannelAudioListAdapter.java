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

/**
 *
 * Class extends {@code RecyclerView.Adapter} to create a adapter to display a list of channels and their items.
 *
 * <p>
 * <b>{@link RecyclerView.ViewHolder} Objects:</b> The following describes what views and data are displayed
 * in each view holder.
 * </p>
 * <ul>
 *   <li> {@link HeaderViewHolder}: This view holder is only used if it is a header (e.g., promotion banners) included
 *        in the list. In this view holder, {@code View} object is such it does not provide the data to display but only displaying
 *        some information to the user.</li>
 *   <li> {@link ChannelViewHolder}: This view holder is only used to display one item block representing a {@link Channel} object.</li>
 *   <li> {@link VideoViewHolder}: This view holder is used to display one item block representing a {@link Video} object.</li>
 * </ul>
 *
 * <p>
 *  <b>{@link Object} Dataset:</b> The list to display contains {@code Objects} of at most two types including
 *  {@link Channel} and {@link Video}.
 * </p>
 *
 */
public class ChannelAudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Constants
    private static final String TAG = ChannelAudioListAdapter.class.getSimpleName();

    private static final int TYPE_HEADER = 0;   // header (e.g., promotion banners)
    private static final int TYPE_SECTION = 1;  // section at the beginning of a list of items from a channel
    private static final int TYPE_ITEM = 2;     // item (e.g., a video or audio object) of a list for a channel
    private static final int TYPE_MORE = 3;     // more button at the end of a list of items from a channel

    // data
    private Context mContext;
    private String mUserLanguage;

    // Note: the content of a list item can be generalized to an Object rather than a fixed type.
    // Object type list can give the adapter some flexibility so it can be used to display more than one different
    // types in one list. In other word, multiple lists, each of a different data type can be displayed in a single list (recycler view widget).
    //
    // Note: this adapter treats homogeneous contents in each segment in the recycler. The first item of each segment displays meta-data
    // for the segment. The following content items follows the meta-data item. Thus the content items must also be the same type.
    // In addition, the last item of each segment can be a special item to perform some non-item-specific functionalities (e.g., a "view more" button).
    // Basically, this design assumes the data displayed in each segment is the same in nature. In can partially but not totally break down/subdivide
    // this assumption by inserting a "more" button as a special data item in the last position of a segment.
    // This does divert the data type from the rest content items in the segment, but treat this "more" data item as another function
    // item rather than a regular data item.
    //
    // Class Object is the base class for data items (already a superclass) stored and displayed in the recycler view.
    //
    private List<Object> mDataset;

    private List<Banner> mHeaderPages;
    private boolean useHeader = false;
    private String mDefaultHeaderImageUrl;

    // views
    private WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    private int mChannelSize = 0;    // number of channels stored in the recycler view
    private int mChannelBinSize = 0; // number of channels still expected; decremented on each add

    /**
     * Provide a reference to the views for each data item.
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        // views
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

            // views
            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
            mTextViewDuration = (TextView) itemView.findViewById(R.id.textViewDuration);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            mTextViewInfo = (TextView) itemView.findViewById(R.id.textViewInfo);
            mTextViewHasTranscript = (TextView) itemView.findViewById(R.id.textViewHasTranscript);
            mTextViewHasTranscriptLink = (TextView) itemView.findViewById(R.id.textViewHasTranscriptLink);
            mTextViewHasTranslation = (TextView) itemView.findViewById(R.id.textViewHasTranslation);

            mButtonPopupMenu = (ImageButton) itemView.findViewById(R.id.imageButtonPopupMenu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured at bind time, so the position stays
                    // correct after items shift; it can be RecyclerView.NO_POSITION while a layout
                    // is pending.
                    int position = getAdapterPosition();
                    OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
                    if (listener != null) {
                        // The listener is held weakly by each adapter instance; get() returns null
                        // once the listener is collected.
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {

        // views
        ImageView mImageView;
        TextView mTextViewTitle;
        TextView mTextViewDesc;

        ImageButton mButtonPopupMenu;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            // views
            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            mTextViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);

            mButtonPopupMenu = (ImageButton) itemView.findViewById(R.id.imageButtonPopupMenu);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public class MoreViewHolder extends RecyclerView.ViewHolder {

        // views
        TextView mTextView;

        public MoreViewHolder(View itemView) {
            super(itemView);

            // views
            mTextView = (TextView) itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        // views
        HeaderPagerView mHeaderPagerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            // views
            mHeaderPagerView = (HeaderPagerView) itemView.findViewById(R.id.headerPagerView);
        }
    }

    /**
     * Interface definition for a callback to be invoked when an item in this RecyclerView has
     * been clicked.
     *
     * <p>
     * Implementers can call getItem(position) if they need to access the
     * data associated with the selected item.
     *
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this RecyclerView has
         * been clicked.
         *
         * @param view The view within the RecyclerView that was clicked
         * @param position The position of the view in the RecyclerView
         *
         */
        void onItemClick(View view, int position);

        /**
         * Callback method to be invoked when pop up menu of an item in this RecyclerView has
         * been clicked.
         *
         * @param view The view within the RecyclerView that was clicked
         * @param position The position of the view in the RecyclerView
         *
         */
        void onPopupMenuClick(View view, int position);
    }

    /**
     * This listener is called when the pop-up menu button of an item is clicked.
     * The button id holds the position of the item.
     *
     */
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The button id was overwritten with the adapter position during bind, so the id is
            // read back here as the position rather than as a resource id.
            int position = v.getId();
            // Like the row click listeners, this skips the call when no listener is set or it
            // has been collected.
            OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
            if (listener != null) {
                listener.onPopupMenuClick(v, position);
            }
        }
    };


    /**
     * Initialize the dataset of the Adapter.
     *
     */
    public ChannelAudioListAdapter(Context context) {
        // The context is kept for image loading for the whole life of the adapter.
        mContext = context;    // app context to use for accessing resource
        mDataset = new ArrayList<Object>();
        // The user language is read once here; later changes are not reflected until a new adapter
        // is created.
        mUserLanguage = AndroidUtil.getUserLanguage(context);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {

        mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        // create a new view
        View v;
        if (viewType == TYPE_HEADER) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_header_pager, parent, false);
            viewHolder = new HeaderViewHolder( v );

        } else if (viewType == TYPE_SECTION) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_section, parent, false);
            viewHolder = new ChannelViewHolder( v );

        } else if (viewType == TYPE_MORE) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_channel_more, parent, false);
            viewHolder = new MoreViewHolder( v );

        } else {

            // All types other than header, section and more fall back to the video layout,
            // matching TYPE_ITEM in getItemViewType.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_video, parent, false);
            viewHolder = new VideoViewHolder( v );
        }

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // - get element from the dataset at this position
        // - replace the contents of the view with that element
        if (holder instanceof HeaderViewHolder) {

            // The default image is applied only when there are no banner pages; when banners are
            // set, they are bound to the pager.
            if (mDefaultHeaderImageUrl != null && (mHeaderPages == null || mHeaderPages.size() == 0)) {
                ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
            } else if (mHeaderPages != null && mHeaderPages.size() > 0) {
                ((HeaderViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
            }

        } else if (holder instanceof ChannelViewHolder) {

            // get element from the dataset at this position
            Channel channel = (Channel) getItem(position);

            // replace the contents of the view with that element
            String thumbnailUrl = null;
            Map<String, Object> thumbnail = channel.getThumbnail();
            // The "default" thumbnail entry may be either a nested map holding a "url" key or a
            // plain URL string; any other shape leaves the URL null and the default logo is used.
            if (thumbnail != null && thumbnail.containsKey("default")) {
                Object urlObject = thumbnail.get("default");
                if (urlObject instanceof Map) {
                    Map<String, Object> urlMap = (Map<String, Object>) urlObject;
                    thumbnailUrl = (String) urlMap.get("url");
                } else if (urlObject instanceof String) {
                    thumbnailUrl = (String) urlObject;
                }
            }
            // Blank or whitespace-only URLs are treated as missing, so the default logo is loaded
            // instead of a failing request.
            if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
                Picasso.with(mContext)
                        .load(thumbnailUrl)
                        .transform(new CircleTransformation())
                        .error(R.drawable.ic_channel_logo_default)
                        .into(((ChannelViewHolder) holder).mImageView);
            } else { // load default logo if no logo for the channel
                Picasso.with(mContext)
                        .load(R.drawable.ic_channel_logo_default)
                        .transform(new CircleTransformation())
                        .into(((ChannelViewHolder) holder).mImageView);
            }

            ((ChannelViewHolder) holder).mTextViewTitle.setText(channel.getName());

            // pop-up menu button
            ((ChannelViewHolder) holder).mButtonPopupMenu.setId(position);
            ((ChannelViewHolder) holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);

        } else if (holder instanceof VideoViewHolder) {

            // get element from the dataset at this position
            Video video = (Video) getItem(position);

            // thumbnail
            String thumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(video);
            if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
                Picasso.with(mContext)
                        .load(thumbnailUrl)
                        .error(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) holder).mImageView);
            } else {
                Picasso.with(mContext)
                        .load(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) holder).mImageView);
            }

            // duration
            String durationStr = VideoDataHelper.getFormattedDuration(video);
            // INVISIBLE rather than GONE keeps the duration badge's space so the thumbnail layout
            // does not shift.
            if (durationStr != null) {
                ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.VISIBLE);
                ((VideoViewHolder) holder).mTextViewDuration.setText(durationStr);
            } else {
                ((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.INVISIBLE);
            }

            // replace the contents of the view with that element
            ((VideoViewHolder) holder).mTextViewTitle.setText(video.getTitle());
            ((VideoViewHolder) holder).mTextViewDesc.setText(video.getPlaylistTitle());

            String publishedDate = VideoDataHelper.getFormattedPublishDate(video);
            // When no publish date is available the text is cleared, so a recycled holder does
            // not show the previous item's date.
            if (publishedDate != null) {
                ((VideoViewHolder) holder).mTextViewInfo.setText(publishedDate);
            } else {
                ((VideoViewHolder) holder).mTextViewInfo.setText("");
            }

            // transcript
            boolean hasTranscript = VideoDataHelper.hasSubtitle(video, video.getLanguage(), "standard");
            if (hasTranscript) {
                ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.GONE);
            }

            // transcript link
            hasTranscript = VideoDataHelper.hasTranscriptLink(video);
            if (hasTranscript) {
                ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
            }

            // translation available
            boolean hasTranslation = false;
            // The translation badge only shows when the user's language differs from the video's
            // own language and a standard subtitle exists in the user's language;
            // video.getLanguage() must be non-null here.
            if (!video.getLanguage().equalsIgnoreCase(mUserLanguage)) {
                hasTranslation = VideoDataHelper.hasSubtitle(video, mUserLanguage, "standard");
            }
            if (hasTranslation) {
                ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.GONE);
            }

            // pop-up menu button
            ((VideoViewHolder) holder).mButtonPopupMenu.setId(position);
            ((VideoViewHolder) holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
        }
    }

    /**
     * Return the view type of the item at position for the purposes of view recycling.
     *
     * @return integer value identifying the type of the view needed to represent the item at position.
     *      Type codes need not be contiguous.
     *
     */
    @Override
    public int getItemViewType(int position) {

        int viewType;

        Object item = getItem(position);
        // Header check comes after getItem, which returns null for position 0 when a header is
        // used, so the header row never reaches the Channel test; with an empty dataset getItem
        // also returns null and the row falls through to TYPE_ITEM.
        if (useHeader && position == 0) {
            viewType = TYPE_HEADER;
        } else if(item != null && item instanceof Channel) {
            Channel channel = (Channel)item;
            // A dummy Channel is the end-of-segment marker that add() appends after each channel's
            // items; it is rendered as the "more" row, while a real Channel is rendered as the
            // section title.
            if (!channel.isDummy()) {
                viewType = TYPE_SECTION;
            } else {
                viewType = TYPE_MORE;
            }
        } else {
            // Anything that is not a Channel (normally a Video) is treated as a content item;
            // onCreateViewHolder maps this type to VideoViewHolder, and onBindViewHolder casts the
            // item to Video.
            viewType = TYPE_ITEM;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {

        int itemCount = mDataset.size();

        // The header adds exactly one row on top of the dataset, whether or not banners or an
        // image were supplied.
        if (useHeader) {
            itemCount += 1;
        }

        return itemCount;
    }

    /**
     *
     * Get number of items for the dataset that are not header.
     *
     * @return an integer number indicating the number of items for the actual dataset, excluding header.
     *
     */
    public int getBasicItemCount() {

        // Counts content rows only, including section and "more" marker rows, but not the header.
        return mDataset.size();
    }

    /**
     * Sets the header object. This header will be always displayed no matter the refresh result.
     *
     */
    public void setHeader(boolean use) {

        // Only toggles the header row; any image URL or banner pages set earlier are kept.
        useHeader = use;
    }
    public void setHeader(String headerImageUrl) {

        useHeader = true;
        // Turns the header on and stores an image that is shown only while no banner pages are
        // set.
        mDefaultHeaderImageUrl = headerImageUrl;
    }
    public void setHeader(List<Banner> headerPages) {

        useHeader = true;
        // Turns the header on; a non-empty list here stops the default image from being applied on
        // bind.
        mHeaderPages = headerPages;
    }

    public Object getItem(int position) {

        // With an empty dataset every position yields null, including the header position, so
        // callers must tolerate null before casting.
        if (mDataset.size() == 0) {
            return null;
        }

        if (useHeader) {
            if (position == 0) {
                return null;
            }
            // Adapter positions are shifted by one when the header occupies row 0; e.g. with a
            // header, adapter position 3 reads mDataset index 2.
            position--;
        }

        return mDataset.get(position);
    }

    // append data for a channel (a group of items) at the end of the list
    public void add(Channel channel, List<Video> items) {

        // A channel with null or empty items adds no rows at all (no section, no "more" marker),
        // but it still counts toward mChannelSize and mChannelBinSize below, so bin tracking
        // advances for every channel reported.
        if (items != null && items.size() > 0) {

            // add title to the top of the list
            mDataset.add(channel);

            // add items
            mDataset.addAll(items);

            // add a place-holder marking the end of the list of items
            Channel dummyChannel = new Channel(channel);
            dummyChannel.setDummy(true);
            mDataset.add(dummyChannel);

            // notify the adapter that the data set has changed
            notifyDataSetChanged();
        }

        // These counters change on every call, even when nothing was appended; isBinFull() turns
        // true once as many add() calls as setChannelBinSize() expected have arrived.
        mChannelSize++;
        mChannelBinSize--;
    }

    /**
     * Sets how many add() calls are still expected before isBinFull() reports true.
     */
    public void setChannelBinSize(int size) {
        mChannelBinSize = size;
    }

    public boolean isBinFull() {
        // Only an exact zero counts as full; extra add() calls push the counter negative and it
        // will not read full again until reset.
        return mChannelBinSize == 0;
    }

    // clear data and reset all position tracking parameters.
    public void clearAll() {

        // Header settings are kept; only channel data and counters are reset, so a header set
        // earlier still shows after clearing.
        mDataset.clear();

        mChannelSize = 0;
        mChannelBinSize = 0;

        // notify the adapter that the data set has changed
        notifyDataSetChanged();
    }

    public int getChannelCount() {
        return mChannelSize;
    }
}
