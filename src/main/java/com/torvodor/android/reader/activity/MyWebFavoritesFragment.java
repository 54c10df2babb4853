/*
 * Hosts two child fragments, a site list and a bookmark list, and switches between them with a
 * radio group. Once added, both children stay in the child fragment manager. Switching hides the
 * visible child and shows or adds the other, so each keeps its own state. mCurrentFragmentTag
 * tracks which child is on screen, and the container given to setCallbackContainer is passed to
 * each child as it is shown; the loadList methods and the popup query find the children by their
 * tags.
 */
package com.torvodor.android.reader.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class MyWebFavoritesFragment extends BaseFragment {

	public static final String FRAGMENT_TAG_MY_SITE_LIST = "MySiteListFragment";
	public static final String FRAGMENT_TAG_MY_BOOKMARK = "MyBookmarkFragment";

	private static final String TAG = MyWebFavoritesFragment.class.getSimpleName();

	private RadioGroup mRadioGroup;
	private RadioButton mRadioSite, mRadioBookmark;
	
	private String mCurrentFragmentTag;
	
	/**
	 * Held weakly so this fragment does not keep the container alive. get() may then return null,
	 * and that null is what the children receive.
	 */
	private WeakReference<Object> mCallbackRef;
	
	public void setCallbackContainer(Object containerActivity) {
		mCallbackRef = new WeakReference(containerActivity);
	}

	public static MyWebFavoritesFragment newInstance() {
		MyWebFavoritesFragment fragment = new MyWebFavoritesFragment();
		return fragment;
	}

	
	public MyWebFavoritesFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_web_favorites, container, false);
		
		mRadioGroup = (RadioGroup)view.findViewById(R.id.radioGroup);
		mRadioSite = (RadioButton)view.findViewById(R.id.radioButtonMySites);
		mRadioBookmark = (RadioButton)view.findViewById(R.id.radioButtonMyBookmarks);
		
		mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The site list is shown first each time the activity is created.
		switchContentFragment(FRAGMENT_TAG_MY_SITE_LIST);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}	
	
	
	/**
	 * Shows the child for tagName. When no child has been shown yet, the fragment to hide is
	 * looked up under the other tag: a first call with FRAGMENT_TAG_MY_SITE_LIST looks for the
	 * bookmark fragment. Hiding is skipped when the requested tag is already current. Any
	 * exception is swallowed, and mCurrentFragmentTag then keeps its old value.
	 */
	private void switchContentFragment(String tagName) {
		try {
			Fragment fragment = null;
			
			FragmentManager fm = getChildFragmentManager();
			Fragment existingFragment = fm.findFragmentByTag(tagName);
			Fragment toBeReplaced = fm.findFragmentByTag(mCurrentFragmentTag != null ? mCurrentFragmentTag
					: (FRAGMENT_TAG_MY_SITE_LIST.equals(tagName) ? FRAGMENT_TAG_MY_BOOKMARK : FRAGMENT_TAG_MY_SITE_LIST));
			boolean isFragmentNewlyCreated = false;
			
			if (existingFragment == null) {		
				isFragmentNewlyCreated = true;

				if (FRAGMENT_TAG_MY_SITE_LIST.equals(tagName)) {
					fragment = new MySiteListFragment();
				} else if (FRAGMENT_TAG_MY_BOOKMARK.equals(tagName)) {
					fragment = new MyBookmarkFragment();
				}
			} else {
				fragment = existingFragment;
			}
			
			// The callback container is set again on every switch, whether the child is new or
			// reused.
			if (mCallbackRef != null) {
				if (fragment instanceof MySiteListFragment) {
					((MySiteListFragment)fragment).setCallbackContainer(mCallbackRef.get());
				}
				if (fragment instanceof MyBookmarkFragment) {
					((MyBookmarkFragment)fragment).setCallbackContainer(mCallbackRef.get());
				}
			}
			
			FragmentTransaction ft = fm.beginTransaction();
			
			if ((toBeReplaced != null) && (!tagName.equals(mCurrentFragmentTag))) {
				ft.hide(toBeReplaced);
			}
			
			if (fragment != null) {
				// A new child is added to content_frame under its tag so that later lookups by tag
				// find it; an existing child is only shown.
				if (isFragmentNewlyCreated) {
					ft.add(R.id.content_frame, fragment, tagName);
				} else {
					ft.show(fragment);
				}
			}
			
			ft.commit();
			
			mCurrentFragmentTag = tagName;

		} catch (Exception e) {
		}
	}

	RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A checked id matching neither button falls back to the site list.
			String newFragmentTag = FRAGMENT_TAG_MY_SITE_LIST;
			
			if (checkedId == mRadioSite.getId()) {
				newFragmentTag = FRAGMENT_TAG_MY_SITE_LIST;
			} else if (checkedId == mRadioBookmark.getId()) {
				newFragmentTag = FRAGMENT_TAG_MY_BOOKMARK;
			}
			
			switchContentFragment(newFragmentTag);
		}
	};
	
	/**
	 * Reloads whichever of the two children have been added; a child not yet created is skipped.
	 */
	public void loadList() {
		MySiteListFragment fragmentMySiteList = (MySiteListFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MY_SITE_LIST);
		if (fragmentMySiteList != null) {
			fragmentMySiteList.loadList();
		}

		MyBookmarkFragment fragmentMyBookmark = (MyBookmarkFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MY_BOOKMARK);
		if (fragmentMyBookmark != null) {
			fragmentMyBookmark.loadList();
		}
	}
	
	/**
	 * Reloads only the child under fragmentTag, dispatching by its type; an unknown tag or a
	 * missing child does nothing.
	 */
	public void loadList(String fragmentTag) {
		Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment != null) {
			if (fragment instanceof MySiteListFragment) {
				((MySiteListFragment)fragment).loadList();
			} else if (fragment instanceof MyBookmarkFragment) {
				((MyBookmarkFragment)fragment).loadList();
			}
		}
	}

	/**
	 * Forwards a new bookmark's folder id to the bookmark child if it exists. An
	 * IllegalStateException from the fragment manager is ignored.
	 */
	public void loadBookmarkListOnAdd(Long folderId) {
		try {
			Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MY_BOOKMARK);
			if ((fragment != null) && (fragment instanceof MyBookmarkFragment)) {
				((MyBookmarkFragment)fragment).loadListOnAdd(folderId);
			}
		} catch (IllegalStateException stateException) {
		}
	}

	/**
	 * Returns true only when the child on screen is the bookmark fragment and it reports its popup
	 * window open. A failed lookup is logged and counts as false.
	 */
	public boolean isShowingPopupWindowInBookmarkFragment() {
		boolean isShowing = false;
		Fragment fragment = null;
		try {
			fragment = getChildFragmentManager().findFragmentByTag(mCurrentFragmentTag);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}

		if ( (fragment != null) && (fragment instanceof MyBookmarkFragment) ) {
			isShowing = ((MyBookmarkFragment)fragment).isShowingPopupWindow();
		}

		return isShowing;
	}
}
