/*
 * Shows a full-screen drop-down list of folders and reports picks and closings to a listener held
 * by weak reference. The constructor inflates the layout, makes a touch on its background dismiss
 * the window, and binds the folders to a single-choice list. setCallbackContainer must be called
 * before any row click or dismiss, because both go straight to the listener. A row click marks the
 * folder selected, closes the window, then passes the position and the folder to the listener.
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
import com.torvodor.android.reader.adapter.FolderPopupListAdapter;
import com.torvodor.android.reader.model.Folder;

import java.lang.ref.WeakReference;
import java.util.List;

public class FolderListPopupWindow extends PopupWindows implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	/**
	 * Weak, so the window does not keep its listener alive; get() returns null once the listener
	 * has been collected.
	 */
	private WeakReference<PopupWindowListener> mCallbackRef;
	private FolderPopupListAdapter mAdapter;
	private LayoutInflater mInflater;
	private View mRootView;

	public interface PopupWindowListener {
		public void onFolderItemSelected(int position, Folder item);
		public void onFolderPopupWindowClosed();
	}

	public FolderListPopupWindow(Context context, List<Folder> items) {
		super(context);

		mWindow.setFocusable(false);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Must run before initializeViews, which looks up the list inside mRootView set here.
		setRootViewId(R.layout.popup_window_list);
		initializeViews(items);
	}

	public void setRootViewId(int id) {
		// Inflated with no parent, so the match-parent layout params are set by hand on the next
		// line.
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(mRootView);

		RelativeLayout layoutBackground = (RelativeLayout) mRootView.findViewById(R.id.layoutPopupBackground);
		layoutBackground.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				// Returning false leaves the touch unconsumed, so other handlers still receive it
				// after the window is dismissed.
				return false;
			}
		});
	}

	private void initializeViews(List<Folder> items) {
		ListView listView = (ListView) mRootView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mAdapter = new FolderPopupListAdapter(mContext, items, listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Rethrows the ClassCastException with a message naming the container when it does not
	 * implement PopupWindowListener.
	 */
	public void setCallbackContainer(Object container) {
		try {
			mCallbackRef = new WeakReference<FolderListPopupWindow.PopupWindowListener>((PopupWindowListener) container);
		} catch (ClassCastException e) {
			throw new ClassCastException(container.toString() + " must implement PopupWindowListener");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The folder's flag and the adapter's selection are set before the window closes, so the
		// listener receives an already selected folder.
		Folder item = selectItem(position);
		dismiss();
		mCallbackRef.get().onFolderItemSelected(position, item);
	}

	/**
	 * Returns null when the adapter yields no item for the position; otherwise both the folder and
	 * the adapter record the selection.
	 */
	public Folder selectItem(int position) {
		Folder item = (Folder) mAdapter.getItem(position);
		if (item != null) {
			item.setSelected(true);
			mAdapter.selectItem(position);
		} else {
			item = null;
		}
		
		return item;
	}

	public void show(View anchor) {
		preShow();

		mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		// A style of -1 keeps the platform's default popup animation.
		mWindow.setAnimationStyle(-1);
		mWindow.showAsDropDown(anchor, 0, 0);
	}

	@Override
	public void dismiss() {
		mWindow.dismiss();
		mCallbackRef.get().onFolderPopupWindowClosed();
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	/**
	 * When registered as the window's dismiss listener, it sends the same close notification that
	 * dismiss() sends.
	 */
	@Override
	public void onDismiss() {
		mCallbackRef.get().onFolderPopupWindowClosed();
	}
}
