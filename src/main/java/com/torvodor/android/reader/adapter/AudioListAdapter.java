/*
 * Feeds a RecyclerView with an optional header row followed by one row per Video. getItemCount and
 * getItemViewType add the header as row 0 once a setHeader method has been called, and getItem and
 * the remove methods shift between adapter rows and dataset indexes by one to match.
 * onCreateViewHolder inflates a pager header or a video row by view type. onBindViewHolder fills
 * it: the header from banner pages or a default image, and the video row with thumbnail, duration,
 * title, playlist title, date and badges. Row and popup-button clicks reach the registered
 * OnItemClickListener with the row's current adapter position.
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

@SuppressWarnings("unused")
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View types produced by getItemViewType and switched on in onCreateViewHolder; only row 0
	 * with the header enabled gets TYPE_HEADER.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private static final String TAG = AudioListAdapter.class.getSimpleName();

	private Context mContext;
	/**
	 * Read once in the constructor, then compared in onBindViewHolder with each video's language
	 * to decide the translation badge.
	 */
	private String mUserLanguage;

	/**
	 * Each adapter instance keeps its own listener. Being weak, the listener may be collected, and
	 * then get() returns null and the click handlers below ignore the click.
	 */
	private WeakReference<OnItemClickListener> mOnItemClickListenerRef;
	/**
	 * Header content: non-empty banner pages take precedence, and the default image URL is used
	 * only while there are no pages.
	 */
	private String mDefaultHeaderImageUrl;
	private List<Banner> mHeaderPages;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
		void onPopupMenuClick(View view, int position);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListenerRef = new WeakReference<OnItemClickListener>(listener);
	}

	/**
	 * Holds only video rows and never the header, so with useHeader set the dataset index is the
	 * adapter position minus one.
	 */
	private List<Video> mDataset;

	/**
	 * Set by every setHeader overload; nothing in this class clears it.
	 */
	private boolean useHeader;

	/**
	 * Holds one video row's views, looked up once when the row is inflated, and sends a click on
	 * the whole row to onItemClick.
	 */
	public class VideoViewHolder extends RecyclerView.ViewHolder {

		ImageView mImageView;
		TextView mTextViewDuration;
		TextView mTextViewTitle;
		TextView mTextViewDesc;
		TextView mTextViewInfo;
		TextView mTextViewHasTranscript;
		TextView mTextViewHasTranscriptLink;
		TextView mTextViewHasTranslation;
		ImageButton mButtonPopupMenu;

		public VideoViewHolder(View view) {
			super(view);
			mImageView = (ImageView)view.findViewById(R.id.imageView);
			mTextViewDuration = (TextView)view.findViewById(R.id.textViewDuration);
			mTextViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
			mTextViewDesc = (TextView)view.findViewById(R.id.textViewDesc);
			mTextViewInfo = (TextView)view.findViewById(R.id.textViewInfo);
			mTextViewHasTranscript = (TextView)view.findViewById(R.id.textViewHasTranscript);
			mTextViewHasTranscriptLink = (TextView)view.findViewById(R.id.textViewHasTranscriptLink);
			mTextViewHasTranslation = (TextView)view.findViewById(R.id.textViewHasTranslation);
			mButtonPopupMenu = (ImageButton)view.findViewById(R.id.imageButtonPopupMenu);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read at click time, so the position counts the header row and reflects
					// inserts or removals since binding; it can be RecyclerView.NO_POSITION while
					// the row is being removed.
					int position = VideoViewHolder.super.getAdapterPosition();
					OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
					if (listener != null) {
						listener.onItemClick(v, position);
					}
				}
			});
		}
	}

	// The popup button's tag carries its view holder (set in onBindViewHolder).
	View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position is read from the holder stored in the tag, so it follows rows that
			// shifted after binding.
			int position = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
			OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
			if (listener != null) {
				listener.onPopupMenuClick(v, position);
			}
		}
	};


	public static class HeaderViewHolder extends RecyclerView.ViewHolder {

		HeaderPagerView mHeaderPagerView;

		public HeaderViewHolder(View view) {
			super(view);
			mHeaderPagerView = (HeaderPagerView)view.findViewById(R.id.headerPagerView);
		}
	}

	public AudioListAdapter(Context context) {
		mContext = context;
		mDataset = new ArrayList<Video>();
		// Language.
		mUserLanguage = AndroidUtil.getUserLanguage(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

		// Any view type other than TYPE_HEADER gets a video row.
		if (viewType == TYPE_HEADER) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_channel_header_pager, parent, false);
			holder = new HeaderViewHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_channel_video, parent, false);
			holder = new VideoViewHolder(view);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if (holder instanceof HeaderViewHolder) {
			// With a default URL and null or empty pages, the header shows the single image. With,
			// say, 2 pages, it pages from index 0 whatever the default URL is. With neither, the
			// header view is left as it was.
			if (mDefaultHeaderImageUrl != null && (mHeaderPages == null || mHeaderPages.size() == 0)) {
				((HeaderViewHolder) holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
			} else if (mHeaderPages != null && mHeaderPages.size() > 0) {
				((HeaderViewHolder) holder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0); // Start updating pager.
			}
		} else if (holder instanceof VideoViewHolder) {
			// getItem takes the adapter position, so with a header, position 1 maps to dataset
			// index 0.
			Video video = getItem(position); // Item

			String smallImageUrl = VideoDataHelper.getSmallThumbnailUrl(video);
			// A blank or whitespace-only URL is treated like a missing one and the placeholder
			// drawable is loaded directly; a failed network load falls back to the same drawable
			// through error().
			if (smallImageUrl != null && !smallImageUrl.trim().equals("")) {
				Picasso.with(mContext).load(smallImageUrl).error(R.drawable.ic_thumbnail_video)
						.into(((VideoViewHolder) holder).mImageView);
			} else {
				Picasso.with(mContext).load(R.drawable.ic_thumbnail_video)
						.into(((VideoViewHolder) holder).mImageView);
			}

			String duration = VideoDataHelper.getFormattedDuration(video);
			// INVISIBLE rather than GONE keeps the duration's space in the row layout.
			if (duration != null) {
				((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.VISIBLE);
				((VideoViewHolder) holder).mTextViewDuration.setText(duration);
			} else {
				((VideoViewHolder) holder).mTextViewDuration.setVisibility(View.INVISIBLE);
			}
			((VideoViewHolder) holder).mTextViewTitle.setText(video.getTitle());
			((VideoViewHolder) holder).mTextViewDesc.setText(video.getPlaylistTitle());

			String publishedDate = VideoDataHelper.getFormattedPublishDate(video);
			// Set to empty text rather than left alone, since a recycled holder would otherwise
			// keep an earlier video's date.
			if (publishedDate != null) {
				((VideoViewHolder) holder).mTextViewInfo.setText(publishedDate);
			} else {
				((VideoViewHolder) holder).mTextViewInfo.setText("");
			}

			// The transcript badge asks for a "standard" subtitle in the video's own language.
			boolean hasSubtitle = VideoDataHelper.hasSubtitle(video, video.getLanguage(), "standard");
			if (hasSubtitle) {
				((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.VISIBLE);
			} else {
				((VideoViewHolder) holder).mTextViewHasTranscript.setVisibility(View.GONE);
			}

			boolean hasTranscript = VideoDataHelper.hasTranscriptLink(video);
			if (hasTranscript) {
				((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
			} else {
				((VideoViewHolder) holder).mTextViewHasTranscriptLink.setVisibility(View.GONE);
			}

			// A "standard" subtitle in the user's language is looked up only when the video's
			// language differs from it, ignoring case. For example, a video in "en" shown to an
			// "en" user never gets the translation badge.
			boolean hasTranslation = false;
			if (!video.getLanguage().equalsIgnoreCase(mUserLanguage)) {
				hasTranslation = VideoDataHelper.hasSubtitle(video, mUserLanguage, "standard");
			}
			if (hasTranslation) {
				((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.VISIBLE);
			} else {
				((VideoViewHolder) holder).mTextViewHasTranslation.setVisibility(View.GONE);
			}

			((VideoViewHolder)holder).mButtonPopupMenu.setTag(holder);
			((VideoViewHolder)holder).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
		}

	}

	@Override
	public int getItemViewType(int position) {
		int viewType;
		if (useHeader && position == 0) { // 1st item
			viewType = TYPE_HEADER;
		} else {
			viewType = TYPE_ITEM;
		}

		return viewType;
	}

	@Override
	public int getItemCount() {
		int itemCount = mDataset.size();
		// For example, 5 videos with the header enabled give 6 rows.
		if (useHeader) { // Header (1)
			++itemCount;
		}
		return itemCount;
	}


	@SuppressWarnings("unused")
	public int getBasicItemCount(){
		return mDataset.size();
	}

	public void setHeader(boolean use) {
		useHeader = true;
	}
	/**
	 * Each setter turns the header on; this one and the next also redraw all rows.
	 */
	public void setHeader(String defaultHeaderImageUrl) {
		useHeader = true;
		mDefaultHeaderImageUrl = defaultHeaderImageUrl;
		notifyDataSetChanged();
	}
	public void setHeader(List<Banner> headerPages) {
		useHeader = true;
		mHeaderPages = headerPages;
		notifyDataSetChanged();
	}

	/**
	 * Returns null for the header row and whenever the dataset is empty, even at position 0 with
	 * no header. Otherwise, with a header, position 3 gives mDataset.get(2); positions past the
	 * end throw from List.get.
	 */
	public Video getItem(int position) {
		Video video = null;

		if (mDataset.size() == 0) { // Empty data.
			return video;
		}

		if (useHeader){
			if (position == 0) { // Header
				return video;
			} else {
				position -= 1; // Skip the header row.
			}
		}
		video = mDataset.get(position);
		return video;
	}

	public void addItems(List<Video> list) {
		// Null or empty lists are ignored and trigger no refresh.
		if (list != null && list.size() >0) {
			mDataset.addAll(list);
			notifyDataSetChanged();
		}
	}

	/**
	 * The notified position is the adapter row, which is one more than the dataset index when a
	 * header is shown. A video not in the list gives index -1 and remove throws.
	 */
	public void remove(Video video) {
		int position = mDataset.indexOf(video);
		mDataset.remove(position);
		notifyItemRemoved(useHeader ? position + 1 : position);
	}

	/**
	 * Takes a dataset index, not an adapter position; with a header, index 0 is reported as row 1.
	 */
	public void remove(int position) {
		mDataset.remove(position);
		notifyItemRemoved(useHeader ? position + 1 : position);
	}

	/**
	 * Only videos are removed; the header flag and header content stay.
	 */
	public void clearAll() {
		mDataset.clear();
		notifyDataSetChanged();
	}
}
