/*
 * Binds a list of channels to RecyclerView rows showing a thumbnail, name and display language,
 * with a popup menu button on each row. Drag reordering arrives through onItemMove, which moves
 * the item in the list and reports the move to the listener. getOrderedItemIDList then reads the
 * resulting order as ids. Row taps, popup taps and moves all go to one OnItemClickListener held
 * weakly. They are dropped when no listener is set or it was collected.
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

public class MyAudioChannelListAdapter extends RecyclerView.Adapter<MyAudioChannelListAdapter.ViewHolder> implements ItemTouchHelperAdapter {
	private static final String TAG = MyAudioChannelListAdapter.class.getSimpleName();
    public class ViewHolder extends RecyclerView.ViewHolder {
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
            // Storing the holder as the button's tag lets the shared popup listener find the row's
            // current position.
            mButtonPopupMenu.setTag(this);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than at bind time, so it follows
                    // moves and removals.
                    int position = ViewHolder.super.getAdapterPosition();
                    // The listener reference belongs to the adapter that created this holder. The
                    // click is ignored if no listener was set or it was collected.
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    /**
     * One listener receives row taps, popup taps and drag moves.
     */
    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
        public void onPopupMenuClick(View view, int position);
        public void onItemMove(int from, int to);
    }

    // the popup button's tag is its row's holder
    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder's adapter position stays correct after moves, unlike one kept at bind.
            int position = ((ViewHolder) v.getTag()).getAdapterPosition();
            OnItemClickListener listener = getOnItemClickListener();
            if (listener != null) {
                listener.onPopupMenuClick(v, position);
            }
        }
    };
    private WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    /**
     * Returns null when no listener was set or the referenced one was collected; every caller
     * checks for null.
     */
    private OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListenerRef == null ? null : mOnItemClickListenerRef.get();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListenerRef = new WeakReference<MyAudioChannelListAdapter.OnItemClickListener>(listener);
    }

    /**
     * The constructor's list is used as is, so add, remove, setDataset, clearAll and moves change
     * the caller's list too.
     */
    private List<Channel> mDataset;
    private Context mContext;

    public MyAudioChannelListAdapter(Context context) {
        this(context, new ArrayList<Channel>());
    }

    public MyAudioChannelListAdapter(Context context, List<Channel> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyAudioChannelListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.list_item_channel_small, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
    	Channel item = getItem(position);
    	String language = item.getLanguage();
    	// The stored language code is turned into a name in the default locale, for example de
    	// shows as German under an English default.
    	Locale locale = new Locale(language);  
    	String dispLanguage = locale.getDisplayLanguage();
    	
    	holder.mTextViewName.setText(item.getName());
    	holder.mTextViewLanguage.setText(dispLanguage);
		
		// thumbnail
		String thumbnailUrl = null;
		
		// URL preference is medium, then high, then default. A blank or missing URL skips loading.
		Map<String, Object> thumbnails = item.getThumbnail();
		if (thumbnails != null
				&& thumbnails.containsKey("medium")) {
			thumbnailUrl = (String) ((Map<String, Object>) thumbnails.get("medium")).get("url");
		} else {
			if (thumbnails != null
					&& thumbnails.containsKey("high")) {
				thumbnailUrl = (String) ((Map<String, Object>) thumbnails.get("high")).get("url");
			} else {
				if (thumbnails != null
						&& thumbnails.containsKey("default")) {
					thumbnailUrl = (String) ((Map<String, Object>) thumbnails.get("default")).get("url");
				}
			}
		}
		
		if (thumbnailUrl != null && !thumbnailUrl.trim().equals("")) {
			Picasso.with(mContext).load(thumbnailUrl)
			.error(R.drawable.ic_channel_logo_default)
			.into(holder.mImageViewThumbnail);
		}

        // Binding the position into the view id replaces the id from the layout; the popup
        // handler reads the holder's position, which stays correct after moves.
        holder.mButtonPopupMenu.setId(position);
        holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Channel getItem(int position){
        return mDataset.get(position);
    }
    /**
     * position may range from 0 to the current size; only that row is notified as inserted.
     */
    public void add(int position, Channel item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Site item) {
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Clears and refills the same list instead of replacing it, then rebinds every row.
     */
    public void setDataset(List<com.torvodor.android.reader.model.Channel> list){
        mDataset.clear();
        mDataset.addAll(list);
        notifyDataSetChanged();
    }

    public void addDataset(List<Channel> list) {
    	mDataset.addAll(list);
        notifyDataSetChanged();
	}
    
    public void clearAll() {
    	mDataset.clear();
        notifyDataSetChanged();
	}

    /**
	 * @return a list of ids of the channels in the current order.
	 */
	public List<Long> getOrderedItemIDList() {
		// Ids follow the list's current order, so after drags they match what the user sees.
		List<Long> orderedList = new ArrayList<Long>();
		for (Channel item: mDataset) {
			orderedList.add(item.getId());
		}
		return orderedList;
	}
	
	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
        // Removing first and inserting at the target shifts the items in between: moving 0 to 2 in
        // [A, B, C] gives [B, C, A].
        mDataset.add(toPosition, mDataset.remove(fromPosition));

        // The rows are notified first, then the listener is told the same from and to indexes.
        // True is always returned, accepting the move.
        notifyItemMoved(fromPosition, toPosition);
        OnItemClickListener listener = getOnItemClickListener();
        if (listener != null) {
            listener.onItemMove(fromPosition, toPosition);
        }
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }
}
