/*
 * Backs a popup ListView of Category rows with a single highlighted selection. getView recycles
 * row views through a tagged ViewHolder and gives the row at mSelectedItem the highlight colour
 * and a visible image. It resets every other row to the default look and writes the matching
 * selected flag into each Category as it is drawn. Row clicks are forwarded to the ListView's own
 * OnItemClickListener, and selectItem stores a position and redraws the list.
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
import com.torvodor.android.reader.model.Category;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CategoryPopupListAdapter extends BaseAdapter {

	private static final String TAG = "CategoryPopupListAdapter";

	Context mContext;
	LayoutInflater mInflater;

	/**
	 * -1 matches no row, so nothing is highlighted until selectItem is called.
	 */
	private int mSelectedItem = -1;
	private List<Category> mRowList;
	/**
	 * Held weakly so the adapter does not keep the list view alive; click forwarding reads it at
	 * click time.
	 */
	private WeakReference<ListView> mListViewRef;

	class ViewHolder {
		TextView mName;
		ImageView mImageView;
	}

	public CategoryPopupListAdapter(Context context, List<Category> statusObjects, ListView listView) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		// Stored by reference, so the caller and the adapter share the same list.
		mRowList = statusObjects;
		mListViewRef = new WeakReference<ListView>(listView);
	}

	// Constructor
	public CategoryPopupListAdapter(Context context, ListView listView) {
		this(context, new ArrayList<Category>(), listView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only a freshly inflated row looks up its views; a recycled one reuses the holder from
		// its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.popup_window_list_item, parent, false);

			holder.mName = (TextView)convertView.findViewById(R.id.textView);
			holder.mName.setId(position);
			holder.mImageView = (ImageView)convertView.findViewById(R.id.imageView);
			holder.mImageView.setId(position);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		Category category = (Category)getItem(position);
		holder.mName.setText(category.getName());

		// Category.selected is set as a side effect of drawing, so it matches mSelectedItem only
		// for rows the list has drawn.
		if (position == mSelectedItem) {
			float size = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
			int color = mContext.getResources().getColor(R.color.yg__text_highlight);
			holder.mName.setTextColor(color);
			holder.mImageView.setVisibility(View.VISIBLE);

			category.setSelected(true);
		} else {
			float size = mContext.getResources().getDimension(R.dimen.yg__text_size_medium);
			int color = mContext.getResources().getColor(R.color.yg__text_default);
			holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			holder.mName.setTextColor(color);
			holder.mImageView.setVisibility(View.INVISIBLE);

			category.setSelected(false);
		}

		// Forward row clicks to the owning ListView's item click listener.
		final int fPosition = position;
		// A new listener is set on every bind because the captured position changes when the view
		// is recycled for another row.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListViewRef.get().getOnItemClickListener().onItemClick(
						(AdapterView) mListViewRef.get(), v, fPosition, getItemId(fPosition));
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
		return mRowList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with a category when the list changes.
		return position;
	}

	/**
	 * Any int is accepted; a value outside 0 to count-1 simply highlights nothing.
	 */
	public void selectItem(int position) {
		mSelectedItem = position;
		notifyDataSetChanged();
	}
}
