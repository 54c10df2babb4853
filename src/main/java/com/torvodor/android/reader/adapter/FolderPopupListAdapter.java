/*
 * Backs a ListView in a popup with one row per folder, drawing the row at the selected position in
 * the highlight color with its image shown and the others in the default color with the image
 * hidden. selectItem stores the position and redraws, and getView also writes each drawn folder's
 * selected flag. Row clicks are passed on to the OnItemClickListener already set on the ListView,
 * with the position as both position and id, and the ListView is held through a weak reference.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Folder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderPopupListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "FolderPopupListAdapter";

    LayoutInflater mInflater;
    Context mContext;
    private List<Folder> mRowList;

    private WeakReference<ListView> mListViewRef;
    /**
     * -1 means no row is selected, since no row position is negative.
     */
    private int mSelectedItem = -1;



    @SuppressWarnings("unused")
    public FolderPopupListAdapter(Context context, List<Folder> items, ListView listView){
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        mRowList = items;
        mListViewRef = new WeakReference<>(listView);
    }

    public FolderPopupListAdapter(Context context, ListView listView) {
        this(context, new ArrayList<Folder>(), listView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // New row views get a holder stored as their tag; reused views fetch it back, so the view
        // lookups run once per view.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.popup_window_list_item, parent, false);

            holder.mName = (TextView)convertView.findViewById(R.id.textView);
            holder.mName.setId(position);

            holder.mImageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.mImageView.setId(position);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Folder item = (Folder) getItem(position);

        holder.mName.setText(item.getName());

        // A folder's selected flag is updated only when getView draws its row.
        if (position == mSelectedItem) {
            float textSize = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = mContext.getResources().getColor(R.color.yg__text_highlight);
            holder.mName.setTextColor(textColor);
            holder.mImageView.setVisibility(View.VISIBLE);
            item.setSelected(true);
        } else {
            float textSize = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = mContext.getResources().getColor(R.color.yg__text_default);

            holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.mName.setTextColor(textColor);
            holder.mImageView.setVisibility(View.INVISIBLE);
            item.setSelected(false);
        }

        // The listener is set again on each call so a reused view reports its current position,
        // not the one it was created for.
        final int fPosition = position;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListViewRef.get().getOnItemClickListener()
                        .onItemClick(mListViewRef.get(), view, fPosition, getItemId(fPosition));
            }
        });

        return convertView;
    }


    @Override
    public int getCount() {
        return mRowList.size();
    }

    @Override
    public Object getItem(int position) {
        // Negative positions return null instead of indexing the list.
        return (position < 0) ? null : mRowList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when rows are inserted or removed.
        return position;
    }

    class ViewHolder {
        TextView mName;
        ImageView mImageView;
    }

    /**
     * Passing -1 clears the highlight; notifyDataSetChanged redraws the visible rows, so the old
     * and new selection update together.
     */
    public void selectItem(int position) {
        mSelectedItem = position;
        notifyDataSetChanged();
    }

}
