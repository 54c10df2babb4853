/*
 * Hosts four list pages (channels, bookmarks, videos, audio) in a ViewPager under a sliding tab
 * strip, and shows a login banner whenever the current user session is missing or not signed in.
 * The nested pager adapter builds each page fragment and its tab title, holding the host only
 * weakly. The host's public methods look up page fragments through the adapter's instantiateItem
 * and forward reload requests, activity results and popup queries to them. Bookmark clicks come
 * back through the MyBookmarkCallbacks interface and open a web view activity. The login check
 * runs again in onCreateView, onResume and loadList, so the banner follows sign-in changes made in
 * other screens.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.slidingtab.SlidingTabLayout;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Bookmark;
import com.torvodor.android.reader.model.Site;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Implements the bookmark page's callbacks so that a bookmark tap on that child page is handled
 * here.
 */
public class MyPageTabbedFragment extends BaseFragment implements MyBookmarkFragment.MyBookmarkCallbacks {
	private static final String SCREEN_NAME = "MyPageTabbedFragment";
	
	public static final String TAG = MyPageTabbedFragment.class.getSimpleName();
	/**
	 * Page indexes must match the switch cases in SectionsPagerAdapter.getItem and getPageTitle;
	 * PAGE_SIZE gives the count, so positions run from 0 to 3.
	 */
	private static final int PAGE_INDEX_MY_CHANNEL_LIST = 0;
	private static final int PAGE_INDEX_MY_BOOKMARK_LIST = 1;
	private static final int PAGE_INDEX_MY_VIDEO_LIST = 2;
	private static final int PAGE_INDEX_MY_AUDIO_LIST = 3;
	/**
	 * With four pages, a limit of 3 keeps every page alive: from page 0, pages 1 to 3 all fall
	 * within three pages of it, so no page fragment is destroyed while swiping.
	 */
	private static final int OFF_SCREEN_PAGE_LIMIT = 3;
	private static final int PAGE_SIZE = 4;
	
	private int mPrevSelectedPageIndex = 0;
	private int mCurrentSelectedPageIndex = 0;
	
    private SlidingTabLayout mSlidingTabLayout;
	private RelativeLayout mLayoutLogin;
	private Button mButtonLogin;

	/**
	 * Sets no arguments, so the fragment needs no state from its caller.
	 */
	public static MyPageTabbedFragment newInstance() {
		
		MyPageTabbedFragment fragment = new MyPageTabbedFragment();
		
		return fragment;
	}

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restore.
     */
    public MyPageTabbedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabbed, container, false);
        
        // Without this call, onCreateOptionsMenu is never invoked and the my-list menu is not
        // added to the action bar.
        setHasOptionsMenu(true);
        
        // Create the adapter that will return a fragment for each of the
        // sections of the page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this);
        mLayoutLogin = (RelativeLayout)rootView.findViewById(R.id.layoutLogin);
        mButtonLogin = (Button)rootView.findViewById(R.id.buttonLogin);

        // A null session is treated the same as a signed-out one, and both show the login banner.
        UserSession session = UserSessionManager.getInstance(getContext()).getSession();
        if (session != null && session.isSignedIn()) {
        	mLayoutLogin.setVisibility(RelativeLayout.GONE);
        } else {
        	mLayoutLogin.setVisibility(RelativeLayout.VISIBLE);
        }
        mButtonLogin.setOnClickListener(mLoginButtonClickListener);
        
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

        mSlidingTabLayout = (SlidingTabLayout)rootView.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.tab_sliding,R.id.tabTitle,R.id.tabIcon);

        // Korean-language devices always spread tabs evenly; other locales spread them evenly only
        // below KitKat and size them to their content from KitKat on.
        if ("ko".equals(Locale.getDefault().getLanguage())) 
        	mSlidingTabLayout.setDistributeEvenly(true);
        else {
        	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        		mSlidingTabLayout.setDistributeEvenly(false);
        	else
        		mSlidingTabLayout.setDistributeEvenly(true);
        }

        // Customize tab color
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
        	@Override
        	public int getIndicatorColor(int position) {
        		// The indicator color is the same for every position, so all tabs share one
        		// underline color.
        		return getResources().getColor(R.color.yg__border_tab_indicator);
        	}
        });
        
        // The ViewPager must already have its adapter, because the tab strip reads the page count
        // and titles from it when attached.
        mSlidingTabLayout.setViewPager(mViewPager);
        // Add onPageChangeListener
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "*** onPageSelected = " + position);
				
				// Only mCurrentSelectedPageIndex takes the new position here; both fields end up
				// holding the same value.
				mCurrentSelectedPageIndex = position;
				mPrevSelectedPageIndex = mCurrentSelectedPageIndex;
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
        
        mSlidingTabLayout.setCustomTabClickListener(new SlidingTabLayout.CustomTabClickListener() {
            @Override
            public void onClick(View v, int position) {
            	// do nothing
            }
        });
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	// Refresh the options menu
        getActivity().invalidateOptionsMenu();

		UserSession session = UserSessionManager.getInstance(getContext()).getSession();
		if (session != null && session.isSignedIn()) {
			mLayoutLogin.setVisibility(RelativeLayout.GONE);
		} else {
			mLayoutLogin.setVisibility(RelativeLayout.VISIBLE);
		}
        
        // Position 1 is the bookmark page. A fragment that the child fragment manager restores is
        // handed back without getItem running, so the callback that getItem would set is set again
        // here.
        MyBookmarkFragment fragmentMyBookmark = (MyBookmarkFragment)mViewPager.getAdapter().instantiateItem(mViewPager, 1);
        Log.d(TAG, "*** onResume: MyBookmarkFragment == " + fragmentMyBookmark );
        if (fragmentMyBookmark != null) {
        	fragmentMyBookmark.setCallbackContainer(this);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);

        // Adds the menu items handled in onOptionsItemSelected, the store and web browser actions.
        inflater.inflate(R.menu.menu_my_list, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    } 
    
    @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
   		Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
   		
   		// Passes the result to whichever page is currently showing, so a page that started an
   		// activity for result gets the reply only while it stays selected.
   		Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
   		fragment.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Refreshes the login banner and then asks each of the four pages to reload, dispatching on
     * the page's concrete type.
     */
    public void loadList() {
		UserSession session = UserSessionManager.getInstance(getContext()).getSession();
		if (session != null && session.isSignedIn()) {
			mLayoutLogin.setVisibility(RelativeLayout.GONE);
		} else {
			mLayoutLogin.setVisibility(RelativeLayout.VISIBLE);
		}

		// instantiateItem returns the page's existing fragment when the fragment manager already
		// holds one for that position; otherwise it builds the page through getItem.
		for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
			Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, i);
    		if (fragment != null) {
    			if (fragment instanceof MyChannelListFragment)
    				((MyChannelListFragment)fragment).loadList();
    			else if (fragment instanceof MyBookmarkFragment)
        			((MyBookmarkFragment)fragment).loadList();
    			else if (fragment instanceof MyVideoListFragment)
        			((MyVideoListFragment)fragment).loadList();
    			else if (fragment instanceof MyAudioListFragment)
    				((MyAudioListFragment)fragment).loadList();
    		}
    	}
    }
    
    /**
     * Forwards a query to the channel page only; nothing happens if the fragment at index 0 is of
     * any other type.
     */
    public void loadMyChannelList(String query) {
		Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_CHANNEL_LIST);
		if (fragment != null) {
			if (fragment instanceof MyChannelListFragment)
				((MyChannelListFragment)fragment).loadList(query);
		}
    }
    
    /**
     * Asks the bookmark page to reload after a bookmark is added, passing the new bookmark's id
     * through.
     */
    public void loadBookmarkListOnAdd(Long bookmarkId) {
		Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_BOOKMARK_LIST);
		if (fragment != null) {
			if (fragment instanceof MyBookmarkFragment)
				((MyBookmarkFragment)fragment).loadListOnAdd(bookmarkId);
		}
    }
    
	/**
	 * Same pattern as loadAudioListOnAdd, aimed at the video page with the folder id passed
	 * through.
	 */
	public void loadVideoListOnAdd(Long folderId) {
		Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_VIDEO_LIST);
		if (fragment != null) {
			if (fragment instanceof MyVideoListFragment)
				((MyVideoListFragment)fragment).loadListOnAdd(folderId);
		}
	}
	
	public void loadAudioListOnAdd(Long folderId) {
		Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_AUDIO_LIST);
		if (fragment != null) {
			if (fragment instanceof MyAudioListFragment)
				((MyAudioListFragment)fragment).loadListOnAdd(folderId);
		}
	}
    
    /**
     * Returns true only when the bookmark page is the selected page and reports that its popup is
     * open; any other page gives false.
     */
    public boolean isShowingPopupWindow() {
    	boolean bIsShow = false;
    	
        Fragment fragment = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof MyBookmarkFragment)
        	bIsShow = ((MyBookmarkFragment)fragment).isShowingPopupWindow();
        
    	return bIsShow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass result is ignored; the method returns true for every item, including ids
    	// not matched below.
    	super.onOptionsItemSelected(item);
    	
        // Handle item selection
        switch (item.getItemId()) {
        // Opens the store screen and logs an analytics event labelled "store" under this screen's
        // category.
        case R.id.action_purchase:
        	UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
    	    userSessionManager.getSession();
			Intent intent = null;
			intent = new Intent(getContext(),StoreActivity.class);
			startActivity(intent);
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(SCREEN_NAME)
					.setAction("ActionBar.onItemClick")
					.setLabel("store").build());
            break;
        case R.id.action_search_webview:
			Intent intent2 = null;
			intent2 = new Intent(getContext(), WebViewActivity.class);
			// The web view activity is opened with the page language fixed to English, and an
			// event labelled "webbrowser" is logged.
			intent2.putExtra("pageLanguage", "en");
			startActivity(intent2);
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(SCREEN_NAME)
					.setAction("ActionBar.onItemClick")
					.setLabel("webbrowser").build());
            break;
        }
        
        return true;
    }
    
    /**
     * Static so that it holds no implicit reference to the host fragment; the host is kept through
     * a WeakReference instead.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
    	private WeakReference<MyPageTabbedFragment> mFragmentRef;
    	
        public SectionsPagerAdapter(FragmentManager fm, MyPageTabbedFragment fragment) {
            super(fm);
            mFragmentRef = new WeakReference<MyPageTabbedFragment>(fragment);
        }

        /**
         * Called only when no fragment exists yet for a position. Every page gets an empty
         * arguments Bundle, and a position outside 0 to 3 returns null.
         */
        @Override
        public Fragment getItem(int position) {
        	Fragment fragment = null;
        	Bundle args = null;
            switch (position) {
            case PAGE_INDEX_MY_CHANNEL_LIST:
            	fragment = new MyChannelListFragment();
            	args = new Bundle();
            	fragment.setArguments(args);
                break;
            // Only the bookmark page is wired back to the host at creation, so its item clicks
            // reach onMyBookmarkItemClick.
            case PAGE_INDEX_MY_BOOKMARK_LIST:
            	fragment = new MyBookmarkFragment();
            	args = new Bundle();
            	fragment.setArguments(args);
            	
            	((MyBookmarkFragment)fragment).setCallbackContainer(mFragmentRef.get());
                break;
            case PAGE_INDEX_MY_VIDEO_LIST:
            	fragment = new MyVideoListFragment();
            	args = new Bundle();
            	fragment.setArguments(args);
            	
                break;
            case PAGE_INDEX_MY_AUDIO_LIST:
            	fragment = new MyAudioListFragment();
            	args = new Bundle();
            	fragment.setArguments(args);
            	
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_SIZE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	String pageTitle = null;
        	
            switch (position) {
            case PAGE_INDEX_MY_CHANNEL_LIST:
            	pageTitle =	mFragmentRef.get().getString(R.string.tab_title_mypage_0);
            	break;
            case PAGE_INDEX_MY_BOOKMARK_LIST:
            	pageTitle =	mFragmentRef.get().getString(R.string.tab_title_mypage_1);
            	break;
            case PAGE_INDEX_MY_VIDEO_LIST:
            	pageTitle =	mFragmentRef.get().getString(R.string.tab_title_mypage_2);
            	break;
            case PAGE_INDEX_MY_AUDIO_LIST:
            	pageTitle =	mFragmentRef.get().getString(R.string.tab_title_mypage_3);
            	break;
            }
        	
            return pageTitle;
        }
    }
	
    /**
     * The {@link android.support.v4.view.ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
	
	/**
     * The {@link android.support.v4.app.FragmentPagerAdapter} that will return a fragment for
     * each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
	
	/**
	 * Opens the sign-in screen; the banner is hidden again by onResume once the session reports it
	 * is signed in.
	 */
	View.OnClickListener mLoginButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), AuthActivity.class);
			startActivity(intent);
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(SCREEN_NAME)
					.setAction("onLoginButtonClick")
					.setLabel("login").build());
		}
	};

	/**
	 * Opens the bookmark's URL in the web view activity, passing the bookmark's site object along
	 * with it; the position argument is not used.
	 */
	@Override
	public void onMyBookmarkItemClick(Bookmark bookmark, Site bookmarkSite, int position) {
    	
    	Intent intent = null;
    	// load bookmark link
		intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
    	intent.putExtra("site", bookmarkSite);
    	intent.putExtra("url", bookmark.getUrl());
    	startActivity(intent);
	}

	/**
	 * Removal needs no action from the host, so this callback is left empty.
	 */
	@Override
	public void onMyBookmarkItemRemove(Bookmark bookmark, int position) {
	}
}
