/*
 * Shows the user's saved video channels in a RecyclerView, one row per Channel with its name,
 * display language and thumbnail, and lets rows be reordered by drag. The list passed to the
 * constructor is held by reference, so add, remove, setDataset and the drag move all change the
 * caller's list and then notify the view. Row taps, popup-button taps and moves are forwarded to
 * one OnItemClickListener, held through a static weak reference that setOnItemClickListener sets.
 * getOrderedItemIDList reads the ids back in the current order, including any moves.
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

import com.torvodor.android.lib.widget.helper.ItemTouchHelperAdapter;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Channel;
import com.torvodor.android.reader.model.Site;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * マイ動画チャンネル用のリストアダプター
 */
public class MyVideoChannelListAdapter extends RecyclerView.Adapter<MyVideoChannelListAdapter.ViewHolder>
									   implements ItemTouchHelperAdapter {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
		void onPopupMenuClick(View view, int position);
		void onItemMove(int fromPosition, int toPosition);
	}
	/**
	 * Static, so every instance of this adapter shares whichever listener was set last; the weak
	 * reference does not keep that listener alive.
	 */
	private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

	private static final String TAG = "MyVideoChannelListAdapter";
	private Context mContext;
	private List<Channel> mDataset;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView mImageViewThumbnail;
		TextView mTextViewName;
		TextView mTextViewLanguage;
		ImageButton mButtonPopupMenu;

		public ViewHolder(View view) {
			super(view);
			mImageViewThumbnail = (ImageView)view.findViewById(R.id.imageViewThumbnail);
			mTextViewName =  (TextView)view.findViewById(R.id.textViewName);
			mTextViewLanguage =  (TextView)view.findViewById(R.id.textViewLanguage);
			mButtonPopupMenu = (ImageButton)view.findViewById(R.id.imageButtonPopupMenu);
			// Tagging the button with its own holder lets the single shared popup listener find
			// this row's current position.
			mButtonPopupMenu.setTag(this);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getAdapterPosition is read at click time, so it reflects moves made after
					// the row was bound.
					int position = MyVideoChannelListAdapter.ViewHolder.super.getAdapterPosition();
					mOnItemClickListenerRef.get().onItemClick(view, position);
				}
			});
		}
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param objects
	 */
	public MyVideoChannelListAdapter(Context context, List<Channel> objects) {
		mContext = context;
		mDataset = objects;
	}
	public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
		mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public MyVideoChannelListAdapter(Context context) {
		// Starts with an empty list that only this adapter holds.
		this(context, new ArrayList<Channel>());
	}

	// Create new views (invoked by the layout manager)
	@Override
	public MyVideoChannelListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
													 int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
							   .inflate(R.layout.list_item_channel_small, parent, false);
		MyVideoChannelListAdapter.ViewHolder vh = new MyVideoChannelListAdapter.ViewHolder(v);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		Channel item = getItem(position);
		String language = item.getLanguage();
		// The Locale is built from the language code alone, and getDisplayLanguage names it in the
		// device's default locale; for example, the code "ja" shows as "Japanese" on an English
		// device.
		Locale locale = new Locale(language);
		String dispLanguage = locale.getDisplayLanguage();
		holder.mTextViewName.setText(item.getName());
		holder.mTextViewLanguage.setText(dispLanguage);

		// 小さめのサムネイルを取得
		String thumbnailUrl = null;
		// Each thumbnail entry is itself a map with a "url" key. The first size present wins, in
		// the order medium, high, default: with only "high" and "default" entries, the high URL is
		// used.
		Map<String, Object> thumbnails = item.getThumbnail();
		if (thumbnails != null && thumbnails.containsKey("medium")) {
			Map<String, String> medium = (Map<String, String>)(thumbnails.get("medium"));
			thumbnailUrl = medium.get("url");
		} else if (thumbnails != null && thumbnails.containsKey("high")) {
			Map<String, String> high = (Map<String, String>)(thumbnails.get("high"));
			thumbnailUrl = high.get("url");
		} else if (thumbnails != null && thumbnails.containsKey("default")) {
			Map<String, String> medium = (Map<String, String>)(thumbnails.get("default"));
			thumbnailUrl = medium.get("url");
		}

		// Picasso is asked to load only a non-blank URL, and it shows the default channel logo if
		// the download fails.
		if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
			Picasso.with(mContext)
					.load(thumbnailUrl)
					.error(R.drawable.ic_channel_logo_default)
					.into(holder.mImageViewThumbnail);

		}
		// The row position is set as the button id; the popup handler reads the holder's.
		holder.mButtonPopupMenu.setId(position);
		// One listener object serves every row and tells rows apart by the holder in the button's
		// tag.
		holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	/**
	 * 指定位置のチャンネル情報を取得
	 * @param position
	 * @return
	 */
	public Channel getItem(int position) {
		return mDataset.get(position);
	}

	/**
	 * 指定位置に項目追加
	 * @param position
	 * @param item
     */
	public void add(int position, Channel item) {
		mDataset.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * アイテム削除
	 * @param item
     */
	public void remove(Site item) {
		int position = mDataset.indexOf(item);
		mDataset.remove(position);
		notifyItemRemoved(position);
	}
	/**
	 * 指定位置のアイテムを削除
	 * @param position
	 */
	public void remove(int position) {
		mDataset.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * データセットを設定
	 * @param dataset
     */
	public void setDataset(List<Channel> dataset) {
		mDataset.clear();
		// Copies the new items into the held list rather than replacing it, so that list stays
		// shared with whoever passed it in.
		mDataset.addAll(dataset);
		notifyDataSetChanged();
	}

	/**
	 * データセットを追加
	 * @param dataset
	 */
	public void addDataset(List<Channel> dataset) {
		mDataset.addAll(dataset);
		notifyDataSetChanged();
	}

	/**
	 * データセットを削除
	 */
	public void clearAll() {
		mDataset.clear();
		notifyDataSetChanged();
	}

	/**
	 * IDの順序リストを取得する
	 * @return
	 */
	public List<Long> getOrderedItemIDList() {
		List<Long> orderedList = new ArrayList<Long>();
		for (Channel item : mDataset) {
			// The ids follow list order, so after drags they give the order the user arranged.
			orderedList.add(item.getId());
		}

		return orderedList;
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// Removing first and then inserting at the target moves one item and shifts the ones in
		// between: moving 0 to 2 in [A, B, C, D] gives [B, C, A, D].
		mDataset.add(toPosition, mDataset.remove(fromPosition));
		notifyItemMoved(fromPosition, toPosition);
		// The listener hears of the move only after the list and the view are updated, and it gets
		// the same from and to positions.
		mOnItemClickListenerRef.get().onItemMove(fromPosition, toPosition);
		// Returning true tells the touch helper that the move was carried out.
		return true;
	}

	// クリックイベント用のリスナー
	View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The button's tag is its row's holder, whose position stays correct after moves.
			int position = ((ViewHolder) view.getTag()).getAdapterPosition();
			mOnItemClickListenerRef.get().onPopupMenuClick(view, position);
		}
	};

	/**
	 * A swipe dismissal is accepted but does nothing, so the data is left unchanged.
	 */
	@Override
	public void onItemDismiss(int position) {

	}
}
