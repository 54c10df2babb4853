/*
 * Fills the navigation drawer list with an icon and title per item, and marks one selected item
 * with the highlight text color and a visible check mark. getView reuses recycled row views
 * through a holder stored in the view's tag, and it restyles the title and check mark on every
 * call so a reused row never keeps the previous row's selection look. selectItem stores the
 * selected position and notifies the list, which redraws its rows through getView.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvodor.android.lib.model.NavigationDrawerItem;
import com.torvodor.android.reader.R;

/**
 * ナビゲーションドロアーリスト用アダプタークラス
 */
public class NavigationDrawerListAdapter extends ArrayAdapter<NavigationDrawerItem> {

    /**
     * -1 means nothing is selected, since list positions start at 0.
     */
    private int mSelectedItemPosition = -1;

    class ViewHolder {
        ImageView mImageViewIcon;
        TextView mName;
        ImageView mImageViewCheck;
    }

    LayoutInflater mInflater;

    public NavigationDrawerListAdapter(Context context, int resource, NavigationDrawerItem[] objects) {
        super(context, resource, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are inflated and looked up only when no recycled view is given; otherwise the
        // holder saved in the tag supplies them.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.navigation_drawer_list_item, parent, false);
            holder.mImageViewIcon = (ImageView)convertView.findViewById(R.id.imageViewIcon);
            holder.mImageViewIcon.setId(position);
            holder.mName = (TextView)convertView.findViewById(R.id.textView);
            holder.mName.setId(position);
            holder.mImageViewCheck = (ImageView)convertView.findViewById(R.id.imageViewCheck);
            holder.mImageViewCheck.setId(position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        NavigationDrawerItem item = getItem(position);

        holder.mImageViewIcon.setImageResource(item.getIcon());
        holder.mName.setText(item.getTitle());
        // Both branches set the typeface, size and color so a recycled row is fully restyled; only
        // the color and the check mark's visibility differ.
        if (position == mSelectedItemPosition) {
            // 選択されている場合は色を変える
            holder.mName.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            float fontSize = getContext().getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = getContext().getResources().getColor(R.color.yg__text_highlight);
            holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            holder.mName.setTextColor(textColor);
            holder.mImageViewCheck.setVisibility(View.VISIBLE);
        } else {
            holder.mName.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            float fontSize = getContext().getResources().getDimension(R.dimen.yg__text_size_medium);
            int textColor = getContext().getResources().getColor(R.color.yg__text_default);
            holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            holder.mName.setTextColor(textColor);
            // INVISIBLE keeps the check mark's space, so titles line up whether or not they are
            // selected.
            holder.mImageViewCheck.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Any int is stored; a value outside the list leaves no row highlighted, because no position
     * will match it.
     */
    public void selectItem(int position) {
        mSelectedItemPosition = position;

        // 選択アイテムが変更されたので、ビューを更新する
        notifyDataSetChanged();
    }
    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }
}
