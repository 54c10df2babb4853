/*
 * Backs a RecyclerView of saved videos, optionally preceded by one header row that shows either
 * banner pages or a single default image. getItemCount and getItemViewType reserve adapter
 * position 0 for the header when it is on, and getItem shifts every later position back by one
 * into the video list, so view positions and data indexes differ by one whenever the header is on.
 * Each video row shows the thumbnail, duration, title, playlist name, publish date and badges for
 * subtitles, transcript link and translation into the user's language. Row taps and popup-button
 * taps go to this instance's weakly held listener, and they are dropped if none is set or it has
 * been collected.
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

/**
 * マイ動画用のリストアダプター
 */
public class MyVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
		void onPopupMenuClick(View view, int position);
	}
	/**
	 * Per instance, so each adapter keeps its own listener.
	 */
	private WeakReference<OnItemClickListener> mOnItemClickListenerRef;

	private static final String TAG = MyVideoListAdapter.class.getSimpleName();

	/**
	 * View type codes; any type other than TYPE_HEADER gets a video row.
	 */
	private static final int TYPE_HEADER = 0;  // ヘッダ部分
	private static final int TYPE_ITEM = 1;    // アイテム部分

	private Context mContext;
	private List<Video> mDataset;
	/**
	 * When true, position 0 is the header and every video sits one position later.
	 */
	private boolean useHeader;
	private List<Banner> mHeaderPages;
	private String mDefaultHeaderImageUrl;
	/**
	 * The user's language code, read once in the constructor; the translation badge compares each
	 * video's language against it.
	 */
	private String mUserLanguage;

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		HeaderPagerView mHeaderPagerView;

		public HeaderViewHolder(View view) {
			super(view);
			mHeaderPagerView = (HeaderPagerView)view.findViewById(R.id.headerPagerView);
		}
	}
	/**
	 * Not static, because its click handler reads this adapter's listener field.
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
			mTextViewTitle =  (TextView)view.findViewById(R.id.textViewTitle);
			mTextViewDesc =  (TextView)view.findViewById(R.id.textViewDesc);
			mTextViewInfo =  (TextView)view.findViewById(R.id.textViewInfo);
			mTextViewHasTranscript = (TextView)view.findViewById(R.id.textViewHasTranscript);
			mTextViewHasTranscriptLink = (TextView)view.findViewById(R.id.textViewHasTranscriptLink);
			mTextViewHasTranslation = (TextView)view.findViewById(R.id.textViewHasTranslation);
			mButtonPopupMenu = (ImageButton)view.findViewById(R.id.imageButtonPopupMenu);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The adapter position counts the header row, so with the header on, the first
					// video reports 1.
					int position = VideoViewHolder.super.getAdapterPosition();
					OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
					if (listener != null) {
						// Checks both the reference and its referent, so a collected listener is
						// skipped.
						listener.onItemClick(view, position);
					}
				}
			});
		}
	}

	/**
	 * コンストラクタ
	 * @param context
     */
	public MyVideoListAdapter(Context context) {
		mContext = context;
		mDataset = new ArrayList<Video>();
        // ユーザーの言語コードを取得
        mUserLanguage = AndroidUtil.getUserLanguage(context);
	}

	public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
		mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
													 int viewType) {
		RecyclerView.ViewHolder holder;
		// create a new view
		if (viewType == TYPE_HEADER) {
			// Header and video rows use separate layouts, and a header holder is made only for
			// TYPE_HEADER.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_header_pager, parent, false);
			holder = new HeaderViewHolder(view);
		}
		else {  // TYPE_ITEM
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_video, parent, false);
			holder = new VideoViewHolder(view);
		}
		return holder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof HeaderViewHolder) {  // ヘッダーの場合
			// The default image is used only when no banners are set. Banners are used whenever
			// their list is non-empty, and with neither set the header view is left as it was.
			if (mDefaultHeaderImageUrl != null && (mHeaderPages == null || mHeaderPages.size() == 0)) {
				((HeaderViewHolder)holder).mHeaderPagerView.setHeaderImage(mDefaultHeaderImageUrl);
			}
			else if (mHeaderPages != null && mHeaderPages.size() > 0) {
				((HeaderViewHolder)holder).mHeaderPagerView.setHeaderPages(mHeaderPages, 0);
			}
		}
		else if (holder instanceof VideoViewHolder){  // 動画の場合

			// getItem turns the adapter position into a data index, skipping the header.
			Video item = getItem(position);

            // サムネイル画像
            String thumbnailUrl = VideoDataHelper.getSmallThumbnailUrl(item);
            if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
                Picasso.with(mContext)
                        .load(thumbnailUrl)
                        .error(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) holder).mImageView);
            } else {
                // A blank or missing URL loads the placeholder directly, so a recycled row does
                // not keep another video's image.
                Picasso.with(mContext)
                        .load(R.drawable.ic_thumbnail_video)
                        .into(((VideoViewHolder) holder).mImageView);
            }

            // 再生時間
            String formattedDuration = VideoDataHelper.getFormattedDuration(item);
			// INVISIBLE rather than GONE keeps the duration's space in the layout when there is no
			// duration.
			if (formattedDuration != null) {
				(((VideoViewHolder) holder)).mTextViewDuration.setVisibility(View.VISIBLE);
                (((VideoViewHolder) holder)).mTextViewDuration.setText(formattedDuration);
			} else {
				(((VideoViewHolder) holder)).mTextViewDuration.setVisibility(View.INVISIBLE);
			}

			// ビデオのタイトル
			(((VideoViewHolder) holder)).mTextViewTitle.setText(item.getTitle());

			// プレイリスト名
			(((VideoViewHolder) holder)).mTextViewDesc.setText(item.getPlaylistTitle());

			// 公開日時
			String publishedDate = VideoDataHelper.getFormattedPublishDate(item);
			// With no date, the old text on a recycled row is cleared.
			if (publishedDate != null) {
				(((VideoViewHolder) holder)).mTextViewInfo.setText(publishedDate);
			} else {
				(((VideoViewHolder) holder)).mTextViewInfo.setText("");
			}

			// 字幕情報
            boolean hasSubtitle = VideoDataHelper.hasSubtitle(item, item.getLanguage(), "standard");
            // The subtitle badge means a standard subtitle exists in the video's own language.
            if (hasSubtitle) {
				(((VideoViewHolder) holder)).mTextViewHasTranscript.setVisibility(View.VISIBLE);
			} else {
				(((VideoViewHolder) holder)).mTextViewHasTranscript.setVisibility(View.GONE);
			}

            if (VideoDataHelper.hasTranscriptLink(item)) {
                (((VideoViewHolder) holder)).mTextViewHasTranscriptLink.setVisibility(View.VISIBLE);
            } else {
                (((VideoViewHolder) holder)).mTextViewHasTranscriptLink.setVisibility(View.GONE);
            }

            // 翻訳情報
            boolean hasTranslation = false;
            // Translation is checked only when the video's language differs from the user's,
            // compared ignoring case; for a video already in the user's language the badge stays
            // hidden.
            if (!item.getLanguage().equalsIgnoreCase(mUserLanguage)) {
                hasTranslation = VideoDataHelper.hasSubtitle(item, mUserLanguage, "standard");
            }
            if (hasTranslation) {
				(((VideoViewHolder) holder)).mTextViewHasTranslation.setVisibility(View.VISIBLE);
			} else {
				(((VideoViewHolder) holder)).mTextViewHasTranslation.setVisibility(View.GONE);
			}

			(((VideoViewHolder) holder)).mButtonPopupMenu.setTag(holder);
			(((VideoViewHolder) holder)).mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
		}
	}

	/**
	 * With the header on, only position 0 is a header; with it off, every position is a video.
	 */
	@Override
	public int getItemViewType(int position) {
		int itemViewType;

		if (useHeader && position == 0) {
			itemViewType = TYPE_HEADER;
		}
		else {
			itemViewType = TYPE_ITEM;
		}

		return itemViewType;
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		int itemCount;

		// For example, the header on and 5 videos gives 6 rows.
		itemCount = mDataset.size();
		if (useHeader) {
			itemCount++;
		}

		return itemCount;
	}
	
    /**
     * The number of videos alone, without the header row.
     */
    public int getBasicItemCount() {
        return mDataset.size();
    }

    /**
     * ヘッダーの表示有無を指定する(サムネイル表示無し)
     * @param use
     */
    public void setHeader(boolean use) {
        // Turns the header on or off without setting an image or banners. None of the setHeader
        // methods notify the RecyclerView, so a change shows only when rows are next laid out or
        // the data is refreshed.
        useHeader = use;
    }

	/**
	 * ヘッダーを設定
     * @param imageUrl
	 */
	public void setHeader(String imageUrl) {
		// Turns the header on with a single image, which is shown only while no banners are set.
		useHeader = true;
		mDefaultHeaderImageUrl = imageUrl;
	}

    /**
     * ヘッダーを設定する
     * @param headerPages
     */
	public void setHeader(List<Banner> headerPages) {
        useHeader = true;
        mHeaderPages = headerPages;
    }

	/**
	 * 指定位置の動画情報を取得
	 * @param position
	 * @return
	 */
	public Video getItem(int position) {
		Video video = null;

		// An empty list returns null for any position, including a video position.
		if (mDataset.size() == 0) {
			return null;
		}
		else {
			if (useHeader) {
				if (position == 0) {
					return null;
				}
				// For example, with the header on, adapter position 3 maps to video index 2.
				position = position - 1;
			}
			video = mDataset.get(position);
		}
		return video;
	}

	/**
	 * アイテムを追加する
	 * @param videos
	 */
	public void addItems(List<Video> videos) {
		// Null or empty input is ignored and triggers no refresh.
		if (videos != null && videos.size() > 0) {
			mDataset.addAll(videos);
			notifyDataSetChanged();
		}
	}

	/**
	 * 指定したアイテムを削除する
	 * @param item
     */
	public void remove(Video item) {
		// A missing item gives -1, and the remove throws. The notified position includes the
		// header offset.
		int position = mDataset.indexOf(item);
		mDataset.remove(position);
		notifyItemRemoved(useHeader ? position + 1 : position);
	}
	
	/**
	 * 指定位置のアイテムを削除する
	 * @param position
	 */
	public void remove(int position) {
		mDataset.remove(position);
		// Treated as a data index; the view notification is shifted for the header.
		notifyItemRemoved(useHeader ? position + 1 : position);
	}

	/**
	 * データを全て削除する
	 */
	public void clearAll() {
		// Clears only the videos; the header settings stay, so the header row remains while it is
		// on.
		mDataset.clear();
		notifyDataSetChanged();
	}

	// クリックイベント用のリスナー
	View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
		// The popup reports the adapter position, header included, which is the same scale the row
		// click uses; remove(int) takes a data index instead, so with the header on one must be
		// subtracted before passing this position to it.
		@Override
		public void onClick(View view) {
			// The tag holds the view holder set during bind.
			int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
			// Checks the reference and its referent, as the row click does.
			OnItemClickListener listener = mOnItemClickListenerRef != null ? mOnItemClickListenerRef.get() : null;
			if (listener != null) {
				listener.onPopupMenuClick(view, position);
			}
		}
	};

}
