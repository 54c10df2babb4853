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
import com.torvodor.android.reader.model.Site;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * マイサイト用のリストアダプター
 */
public class MySiteListAdapter extends RecyclerView.Adapter<MySiteListAdapter.ViewHolder>
                                implements ItemTouchHelperAdapter {

    /**
     * Callbacks for row taps, overflow-button taps and drag reorders; positions are adapter
     * positions at the time of the event.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onPopupMenuClick(View view, int position);
        void onItemMove(int fromPosition, int toPosition);
    }
    /**
     * Static, so every instance of this adapter shares one listener and the last call to
     * setOnItemClickListener wins. The weak reference does not keep the listener alive.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    private static final String TAG = "MySiteListAdapter";
    private Context mContext;
    private List<Site> mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageViewThumbnail;
        TextView mTextViewName;
        TextView mTextViewLanguage;
        ImageButton mButtonPopupMenu;

        public ViewHolder(View view) {
            super(view);
            mImageViewThumbnail = (ImageView) view.findViewById(R.id.imageViewThumbnail);
            mTextViewName = (TextView) view.findViewById(R.id.textViewName);
            mTextViewLanguage = (TextView) view.findViewById(R.id.textViewLanguage);
            mButtonPopupMenu = (ImageButton) view.findViewById(R.id.imageButtonPopupMenu);
            mButtonPopupMenu.setTag(this);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time rather than captured at bind time, so the position stays
                    // correct after moves and removals.
                    int position = MySiteListAdapter.ViewHolder.super.getAdapterPosition();
                    // Dereferences the listener with no null check, so a click before
                    // setOnItemClickListener or after the listener is collected throws.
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
    public MySiteListAdapter(Context context, List<Site> objects) {
        mContext = context;
        // Keeps the caller's list itself rather than a copy; later edits through this adapter
        // change that list and vice versa.
        mDataset = objects;
    }
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public MySiteListAdapter(Context context) {
        // A fresh ArrayList, so add, remove and clear are supported.
        this(context, new ArrayList<Site>());
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MySiteListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_site_small, parent, false);
        MySiteListAdapter.ViewHolder vh = new MySiteListAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Site item = getItem(position);
        String language = item.getLanguage();
        // The language string is used as a locale language code; for example "ja" displays as
        // "Japanese" in an English locale.
        Locale locale = new Locale(language);
        String dispLanguage = locale.getDisplayLanguage();
        holder.mTextViewName.setText(item.getName());
        holder.mTextViewLanguage.setText(dispLanguage);

        // 小さめのサムネイルを取得
        String thumbnailUrl = null;
        Map<String, String> thumbnails = item.getThumbnail();
        // Only the "medium" entry is used here; with no such key the URL stays null and no image
        // is loaded.
        if (thumbnails != null && thumbnails.containsKey("medium")) {
            thumbnailUrl = thumbnails.get("medium");
        }
        // Blank or whitespace-only URLs are skipped. With no load, a recycled view keeps whatever
        // image it last showed.
        if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
            Picasso.with(mContext)
                    .load(thumbnailUrl)
                    .error(R.drawable.ic_channel_logo_default)
                    .into(holder.mImageViewThumbnail);

        }
        // The view id is set to the row position at bind time; the popup click handler reads the
        // holder's current position instead, which a move keeps up to date.
        holder.mButtonPopupMenu.setId(position);
        holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * 指定位置のサイト情報を取得
     * @param position
     * @return
     */
    public Site getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * 指定位置に項目追加
     * @param position
     * @param item
     */
    public void add(int position, Site item) {
        // Position must be between 0 and the size inclusive, or the list throws before any
        // notification is sent.
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * アイテム削除
     * @param item
     */
    public void remove(Site item) {
        // indexOf returns -1 for an item not in the list, and remove(-1) then throws.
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
    public void setDataset(List<Site> dataset) {
        mDataset.clear();
        // Clears before copying, so passing this adapter's own list empties it.
        mDataset.addAll(dataset);
        notifyDataSetChanged();
    }

    /**
     * データセットを追加
     * @param dataset
     */
    public void addDataset(List<Site> dataset) {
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
        // Ids in display order, reflecting any drag reorders, for saving the order.
        List<Long> orderedList = new ArrayList<Long>();
        for (Site item : mDataset) {
            orderedList.add(item.getId());
        }

        return orderedList;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Remove then insert gives a one-step move; moving 0 to 2 on [A,B,C] yields [B,C,A].
        mDataset.add(toPosition, mDataset.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // Tells the listener after the data and view have moved, so it sees the new order.
        mOnItemClickListenerRef.get().onItemMove(fromPosition, toPosition);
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
     * Swipe-to-dismiss is a no-op; items are removed only through remove().
     */
    @Override
    public void onItemDismiss(int position) {

    }
}
