/*
 * Shows a full-screen list of categories below an anchor view and reports choices and closing to a
 * listener. The constructor inflates the layout, makes any background touch dismiss the popup, and
 * binds a single-choice list to a CategoryPopupListAdapter. setCallbackContainer must be called
 * before the first click or dismiss, since onItemClick, dismiss and onDismiss all reach the
 * listener through mCallbackRef. A click marks the item selected in both model and adapter,
 * dismisses, then reports the selection, so the listener hears the close before the choice.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torvodor.android.lib.widget.PopupWindows;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.CategoryPopupListAdapter;
import com.torvodor.android.reader.model.Category;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Popup listing site categories, the twin of FolderListPopupWindow; selection and close events go
 * to a listener held weakly, set with setCallbackContainer.
 */
public class CategoryListPopupWindow extends PopupWindows implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	/**
	 * Stays null until setCallbackContainer runs; being weak, it does not keep the listener alive
	 * by itself.
	 */
	private WeakReference<PopupWindowListener> mCallbackRef;
	private CategoryPopupListAdapter mAdapter;
	private View mRootView;

	public interface PopupWindowListener {
		public void onCategoryItemSelected(int position, Category item);
		public void onCategoryPopupWindowClosed();
	}

	public CategoryListPopupWindow(Context context, List<Category> items) {
		super(context);

		// Not focusable, so key events such as Back stay with the activity below instead of going
		// to the popup.
		mWindow.setFocusable(false);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRootView = inflater.inflate(R.layout.popup_window_list, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mRootView);

		// Any touch on the background closes the popup.
		RelativeLayout layoutBackground = (RelativeLayout) mRootView.findViewById(R.id.layoutPopupBackground);
		layoutBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});

		ListView listView = (ListView) mRootView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapter = new CategoryPopupListAdapter(mContext, items, listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	public void setCallbackContainer(Object container) {
		try {
			mCallbackRef = new WeakReference<PopupWindowListener>((PopupWindowListener) container);
		} catch (ClassCastException e) {
			// Rethrown with a message that names the object which failed the cast.
			throw new ClassCastException(container.toString() + " must implement PopupWindowListener");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The item is marked selected before dismiss, so the listener is told of the close and
		// then of the selection.
		Category item = selectItem(position);
		dismiss();
		mCallbackRef.get().onCategoryItemSelected(position, item);
	}

	public Category selectItem(int position) {
		Category item = (Category) mAdapter.getItem(position);
		item.setSelected(true);
		mAdapter.selectItem(position);
		return item;
	}

	public void show(View anchor) {
		preShow();

		mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		mWindow.setAnimationStyle(-1);
		// Sized to fill the screen and placed directly under the anchor with no offset; -1 asks
		// PopupWindow for its default animation.
		mWindow.showAsDropDown(anchor, 0, 0);
	}

	@Override
	public void dismiss() {
		mWindow.dismiss();
		mCallbackRef.get().onCategoryPopupWindowClosed();
	}

	@Override
	public void onDismiss() {
		mCallbackRef.get().onCategoryPopupWindowClosed();
	}
}
