/*
 * Shows saved bookmarks in a RecyclerView, one row per Bookmark, with its title, creation date,
 * site name and a circular favicon. The site name comes from a siteName entry in the bookmark's
 * JSON text when present, and otherwise from the host of its URL via getDomainName. Row taps and
 * popup-button taps go to one OnItemClickListener kept behind a static weak reference. The popup
 * path works out the position at click time from the holder stored in the button's tag. There is
 * no header row, so adapter positions equal list indexes.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.lib.widget.CircleTransformation;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Bookmark;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyBookmarkListAdapter extends RecyclerView.Adapter<MyBookmarkListAdapter.ViewHolder> {
    private static final String TAG = "MyBookmarkListAdapter";

    private Context mContext;
    private List<Bookmark> mDataset;

    /**
     * Static, so every instance and holder shares the last listener set; a collected listener
     * means clicks are ignored.
     */
    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageViewSiteFavicon;
        TextView mTextViewTitle;
        TextView mTextViewSiteName;
        TextView mTextViewDate;
        ImageButton mButtonPopupMenu;
        ImageView mImageViewArticleThumbnail;

        public ViewHolder(View view) {
            super(view);
            mImageViewSiteFavicon = (ImageView) view.findViewById(R.id.imageViewSiteFavicon);
            mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            mTextViewSiteName = (TextView) view.findViewById(R.id.textViewSiteName);
            mTextViewDate = (TextView) view.findViewById(R.id.textViewDate);
            mButtonPopupMenu = (ImageButton) view.findViewById(R.id.imageButtonPopupMenu);
            mImageViewArticleThumbnail = (ImageView) view.findViewById(R.id.imageViewArticleThumbnail);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position at click time, equal to the list index since there is no header.
                    int position = ViewHolder.super.getAdapterPosition();
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }

    }

    public MyBookmarkListAdapter(Context context) {
        // Starts with a fresh empty list owned by this adapter.
        this(context, new ArrayList<Bookmark>());
    }

    public MyBookmarkListAdapter(Context context, List<Bookmark> items) {
        mContext = context;
        // The caller's list is kept, not copied, so add, remove, setDataset and clearAll change
        // that same list.
        mDataset = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListenerRef = new WeakReference<>(listener);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bookmark, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bookmark item = getItem(position);

        String date = DateUtil.prettyUTCDate(item.getCreatedAt());
        holder.mTextViewTitle.setText(item.getCustomTitle());
        holder.mTextViewDate.setText(date);

        // Null or empty JSON goes straight to the URL's domain.
        if (item.getJsonText() == null || item.getJsonText().equals("")) {
            holder.mTextViewSiteName.setText(getDomainName(item.getUrl()));
        } else {
            Gson gson = new Gson();
            // An anonymous TypeToken subclass captures the generic Map<String, Object> type so
            // Gson can build a map.
            Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> mapJson = gson.fromJson(item.getJsonText(), mapType);

            // The siteName value is cast to String, so the JSON must hold a string there. Without
            // the key, the domain is used.
            if (mapJson.containsKey("siteName")) {
                String siteName = (String) mapJson.get("siteName");
                holder.mTextViewSiteName.setText(siteName);
            } else {
                holder.mTextViewSiteName.setText(getDomainName(item.getUrl()));
            }
        }

        // A blank favicon shows the explore icon, and a failed favicon download shows the
        // web-browser icon. Both are cropped to a circle.
        if (item.getFavicon() == null || item.getFavicon().trim().equals("")) {
            Picasso.with(mContext).load(R.drawable.ic_explore).transform(new CircleTransformation())
                    .error(R.drawable.ic_explore).into(holder.mImageViewSiteFavicon);
        } else {
            Picasso.with(mContext).load(item.getFavicon()).transform(new CircleTransformation())
                    .error(R.drawable.ic_webbrowser).into(holder.mImageViewSiteFavicon);
        }

        // The popup listener reads the current item position from the holder kept in the tag.
        holder.mButtonPopupMenu.setTag(holder);
        // One shared listener serves every row; it tells rows apart only through the tag set just
        // above.
        holder.mButtonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onPopupMenuClick(View view, int position);
    }

    View.OnClickListener mPopupMenuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the view holder set during bind.
            int position = ((ViewHolder) view.getTag()).getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an item, for example during a
            // removal, so the click is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                mOnItemClickListenerRef.get().onPopupMenuClick(view, position);
            }
        }
    };

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * No header offset: the position is used directly as the list index.
     */
    public Bookmark getItem(int position) {
        return mDataset.get(position);
    }

    public void add(int position, Bookmark item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Bookmark item) {
        // Finds the item by equals; the same index is reported as the removed adapter position.
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void setDataset(List<Bookmark> items) {
        // Copies items into the held list rather than keeping the passed list.
        mDataset.clear();
        mDataset.addAll(items);
        notifyDataSetChanged();
    }

    public void addDataset(List<Bookmark> items) {
        mDataset.addAll(items);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    public static String getDomainName(String url) {
        String domain;

        try {
            URI uri = new URI(url);
            domain = uri.getHost();
            if (domain != null && domain.startsWith("www.")) {
                domain = domain.substring(4);
            }
        } catch (URISyntaxException e) {
            domain = url;
        }
        return domain;
    }
}
