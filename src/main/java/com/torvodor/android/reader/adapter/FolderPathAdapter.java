/*
 * Shows folders as path rows, each with a name and a forward button that is hidden for depth-1
 * folders, and passes row clicks with their adapter position to the listener set on this adapter.
 * The list given to the constructor is kept as the backing list, so add, remove, setDataset and
 * clearAll all change that same list object and then notify the view.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Folder;

import java.util.ArrayList;
import java.util.List;

public class FolderPathAdapter extends RecyclerView.Adapter<FolderPathAdapter.ViewHolder> {

    private static final String TAG = "FolderPathAdapter";

    private List<Folder> mDataset;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Per adapter instance, so each adapter calls only the listener set through it, and held for
     * as long as this adapter is.
     */
    private OnItemClickListener mOnItemClickListener;

    public FolderPathAdapter (Context context) {
        this(context, new ArrayList<Folder>());
    }

    /**
     * Stores the given list itself; changes the caller makes to it show only after a notify call.
     */
    public FolderPathAdapter (Context context, List<Folder> list) {
        mContext = context;
        mDataset = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view item from xml
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_folder_path, parent, false);

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Folder item = getItem(position);

        holder.mTextViewFolderName.setText(item.getName());
        // The position stored as the button's id is only as current as the last bind.
        holder.mButtonForward.setId(position);


        // INVISIBLE rather than GONE keeps the button's space on depth-1 rows.
        if (item.getDepth() == 1) {
            holder.mButtonForward.setVisibility(View.INVISIBLE);
        } else {
            holder.mButtonForward.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Folder getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * Inserts at location and notifies only that row, so later rows shift down by one.
     */
    public void add(int location, Folder item) {
        mDataset.add(location, item);
        notifyItemInserted(location);
    }

    /**
     * Finds the item by equals and removes its first match; the item must be present in the list.
     */
    public void remove(Folder item) {
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Copies the new folders into the existing backing list rather than replacing it, then redraws
     * all rows.
     */
    public void setDataset(List<Folder> dataset) {
        mDataset.clear();
        mDataset.addAll(dataset);
        notifyDataSetChanged();
    }

    public void addDataset(List<Folder> dataset) {
        mDataset.addAll(dataset);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    // view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        // UI
        TextView mTextViewFolderName;
        ImageButton mButtonForward;

        /**
         * An inner, non-static class, so the click handler reads this adapter's current listener
         * at click time.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mTextViewFolderName = (TextView) itemView.findViewById(R.id.textViewFolderName);
            mButtonForward = (ImageButton) itemView.findViewById(R.id.imageButtonForward);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();

                    // A missing listener is skipped silently.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, position);
                    }
                }
            });
        }

    }
}
