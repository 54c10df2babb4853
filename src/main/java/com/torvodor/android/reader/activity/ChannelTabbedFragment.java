/*
 * Hosts a three-page ViewPager (site list, video list, audio list) under a sliding tab strip and
 * lets the user pick a category for the first page. Categories are loaded once when the view is
 * built and handed both to the pager adapter, which passes the first one to the site list page,
 * and to a popup opened by tapping the first tab. A page-change listener and a tab-click listener
 * share the selected page index, so the popup opens only when the first tab is tapped while its
 * page is already showing. A category chosen in the popup renames the first tab and is forwarded
 * to the site list fragment on screen. Activity results and list reloads are likewise routed to
 * whichever page fragment is current.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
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
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseFragment;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.slidingtab.SlidingTabLayout;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.dao.CategoryManager;
import com.torvodor.android.reader.model.Category;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChannelTabbedFragment extends BaseFragment implements CategoryListPopupWindow.PopupWindowListener
{

    public static final String TAG = ChannelTabbedFragment.class.getSimpleName();
    private static final String SCREEN_NAME = "ChannelTabbedFragment";

    /**
     * Three pages with a limit of 3 (at least page count minus one) keep every page fragment
     * alive, so looking up the current page's fragment finds the existing instance.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 3;
    /**
     * Page count, which must match the cases handled in getItem and getPageTitle.
     */
    private static final int PAGE_SIZE = 3;
    private static final int PAGE_INDEX_SITE_CHANNEL_LIST = 0;
    private static final int PAGE_INDEX_VIDEO_CHANNEL_LIST = 1;
    private static final int PAGE_INDEX_AUDIO_CHANNEL_LIST = 2;

    /**
     * Despite the name, this holds the page currently selected, set in onPageSelected; it starts
     * at 0 because page 0 is shown first.
     */
    private int mPrevSelectedPageIndex = 0;

    private RelativeLayout mLayoutLogin;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private SlidingTabLayout mSlidingTabLayout;
    private CategoryListPopupWindow mPopupWindowCategorySelect;

    ViewPager mViewPager;
    private List<Category> mCategories;
    /**
     * Kept in step with the popup by the tab-click toggle, isShowingPopupWindow and the popup's
     * closed callback.
     */
    private boolean mIsShowingPopupWindowCategorySelect = false;
    /**
     * Remembered so a reopened popup highlights the category picked last; 0 matches the category
     * page 0 starts with.
     */
    private int mSelectedCategoryPosition = 0;
    private boolean mIsCategorySelected = false;

    public static ChannelTabbedFragment newInstance()
    {
        return new ChannelTabbedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_tabbed, container, false);
        setHasOptionsMenu(true);

        // Loaded before the adapter is built because page 0 needs the list; on a read failure this
        // is an empty list, never null.
        mCategories = loadCategories();
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this, mCategories);

        mLayoutLogin = (RelativeLayout) rootView.findViewById(R.id.layoutLogin);
        mLayoutLogin.setVisibility(View.GONE);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

        mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_sliding, R.id.tabTitle, R.id.tabIcon);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {

            @Override
            public int getIndicatorColor(int position)
            {
                return getResources().getColor(R.color.yg__border_tab_indicator);
            }

        });
        mSlidingTabLayout.setViewPager(mViewPager);
        // ViewPager does not call onPageSelected for the initial page, so page 0's icon must be
        // shown by hand here.
        mSlidingTabLayout.setTabIconVisible(0, true); // need to put it to first tab as it's default selected.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                Log.d(TAG, "*** onPageSelected = " + position);
                // Only the first tab carries an icon, and only while its page is selected; any
                // other page hides it.
                if (position == PAGE_INDEX_SITE_CHANNEL_LIST)
                {
                    mSlidingTabLayout.setTabIconVisible(PAGE_INDEX_SITE_CHANNEL_LIST, true);
                }
                else
                {
                    mSlidingTabLayout.setTabIconVisible(PAGE_INDEX_SITE_CHANNEL_LIST, false);
                }

                // Read by the tab-click listener below to tell a repeat tap on the showing page
                // from a tap that changes pages.
                mPrevSelectedPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        mSlidingTabLayout.setCustomTabClickListener(new SlidingTabLayout.CustomTabClickListener()
        {
            @Override
            public void onClick(View view, int position)
            {
                // A tap on tab 0 while another page is showing does nothing here; taps on other
                // tabs are ignored by this listener.
                if (mPrevSelectedPageIndex == PAGE_INDEX_SITE_CHANNEL_LIST && position == PAGE_INDEX_SITE_CHANNEL_LIST)
                {
                    Log.d(TAG, "*** tab[0] category selection clicked!!!");
                    if (!mIsShowingPopupWindowCategorySelect)
                    {
                        // A new popup is built on each open, over the same category list.
                        mPopupWindowCategorySelect = new CategoryListPopupWindow(getActivity().getApplicationContext(), mCategories);
                        mPopupWindowCategorySelect.setCallbackContainer(ChannelTabbedFragment.this);
                        mPopupWindowCategorySelect.show(view);
                        // Called after show so the item matching the stored position is
                        // highlighted.
                        mPopupWindowCategorySelect.selectItem(mSelectedCategoryPosition);
                        mIsShowingPopupWindowCategorySelect = true;
                    }
                    else
                    {
                        // A second tap on tab 0 while the popup is open closes it.
                        mPopupWindowCategorySelect.dismiss();
                        mIsShowingPopupWindowCategorySelect = false;
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Makes the host activity rebuild the options menu, rerunning onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        getActivity().invalidateOptionsMenu();

        if (mLayoutLogin != null)
        {
            // The null check covers a resume with no view built by onCreateView.
            mLayoutLogin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_channels, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Forward the result to the fragment of the currently shown page.
        Fragment f = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
        // FragmentPagerAdapter.instantiateItem returns the fragment already added for that page,
        // so the result reaches the live page rather than a fresh copy.
        f.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when the popup was open, and closes it as a side effect; false leaves
     * everything unchanged.
     */
    public boolean isShowingPopupWindow()
    {
        boolean isShowingPopupWindow = false;
        if (mIsShowingPopupWindowCategorySelect)
        {
            mPopupWindowCategorySelect.dismiss();
            mIsShowingPopupWindowCategorySelect = false;
            isShowingPopupWindow = true;
        }
        return isShowingPopupWindow;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one
     * of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter
    {

        /**
         * The owning fragment holds this adapter, so the weak reference stays set while the
         * fragment is reachable; getPageTitle dereferences it without a check.
         */
        private WeakReference<ChannelTabbedFragment> mFragmentRef;
        /**
         * The same list is held strongly by the fragment's mCategories, which keeps it reachable
         * while the fragment is.
         */
        private WeakReference<List<Category>> mCategoriesRef;

        public SectionsPagerAdapter(FragmentManager fm, ChannelTabbedFragment fragment, List<Category> categories)
        {
            super(fm);
            mFragmentRef = new WeakReference<ChannelTabbedFragment>(fragment);
            mCategoriesRef = new WeakReference<List<Category>>(categories);
        }

        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            SiteListFragment siteListFragment = null;
            ChannelVideoListFragment videoListFragment = null;
            ChannelAudioListFragment audioListFragment = null;

            Fragment fragment = null;
            switch (position)
            {
                case PAGE_INDEX_SITE_CHANNEL_LIST:
                    siteListFragment = new SiteListFragment();
                    Bundle bundle = new Bundle();
                    // Page 0 takes the first loaded category (index equals position, so 0). If the
                    // category list loaded empty, no category is passed; if it has already been
                    // collected, this throws.
                    List<Category> categories = mCategoriesRef.get();
                    Category category = categories.isEmpty() ? null : categories.get(position);
                    bundle.putSerializable("category", category);
                    siteListFragment.setArguments(bundle);
                    fragment = siteListFragment;
                    break;

                case PAGE_INDEX_VIDEO_CHANNEL_LIST:
                    // The video and audio pages get empty argument bundles; only page 0 is told a
                    // category.
                    videoListFragment = new ChannelVideoListFragment();
                    Bundle args = new Bundle();
                    videoListFragment.setArguments(args);
                    fragment = videoListFragment;
                    break;

                case PAGE_INDEX_AUDIO_CHANNEL_LIST:
                    audioListFragment = new ChannelAudioListFragment();
                    args = new Bundle();
                    audioListFragment.setArguments(args);
                    fragment = audioListFragment;
                    break;

                default:
                    break;
            }
            // Any position outside 0..2 falls to default and yields null.
            return fragment;
        }

        @Override
        public int getCount()
        {
            // ViewPager asks for positions 0 to 2 only, so the default branches in getItem and
            // getPageTitle are not reached.
            return PAGE_SIZE;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String title = null;
            switch (position)
            {
                case PAGE_INDEX_SITE_CHANNEL_LIST:
                    title = mFragmentRef.get().getString(R.string.tab_title_channels_0);
                    break;

                case PAGE_INDEX_VIDEO_CHANNEL_LIST:
                    title = mFragmentRef.get().getString(R.string.tab_title_channels_1);
                    break;

                case PAGE_INDEX_AUDIO_CHANNEL_LIST:
                    title = mFragmentRef.get().getString(R.string.tab_title_channels_2);
                    break;

                default:
                    break;
            }
            // Null for an unknown position, as in getItem.
            return title;
        }

    }

    /**
     * An IOException is logged and an empty list is returned instead of failing. Callers must
     * therefore handle an empty list; page 0 creation then passes no category.
     */
    private List<Category> loadCategories()
    {
        CategoryManager dao;
        List<Category> items = new ArrayList<Category>();
        try
        {
            dao = new CategoryManager(getActivity());
            items.addAll(dao.getCategoryList());
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        return items;
    }

    @Override
    public void onCategoryItemSelected(int position, Category category)
    {
        Log.d(TAG, "*** selected category = [" + position + "]: " + category.getName());

        // Stored for the next popup open, e.g. picking position 2 makes the next popup highlight
        // item 2.
        mSelectedCategoryPosition = position;
        mIsCategorySelected = true;
        String categoryName = category.getName();
        // Replaces the first tab's fixed title with the chosen category's name.
        mSlidingTabLayout.setTabTitle(PAGE_INDEX_SITE_CHANNEL_LIST, categoryName);

        // Notify category change to SiteListFragment.
        Fragment f = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
        // The category reaches the list only when the current page is the site list; from another
        // page only the stored position and tab title change.
        if (f instanceof SiteListFragment)
        {
            ((SiteListFragment) f).changeCategory(category);
        }
    }

    /**
     * Reloads the site list when it is the current page; on the video or audio page this does
     * nothing.
     */
    public void loadList()
    {
        Fragment f = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
        if (f instanceof SiteListFragment)
           ((SiteListFragment) f).loadList();
    }

    @Override
    public void onCategoryPopupWindowClosed()
    {
        Log.d(TAG, "*** onCategorySelectPopupWindowClosed");
        // Clears the flag when the popup closes itself, so the next tap on tab 0 opens a new popup
        // instead of dismissing a closed one.
        mIsShowingPopupWindowCategorySelect = false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is ignored; this method answers for every item itself.
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_purchase:
                // move to store activity.
                UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
                userSessionManager.getSession();

                Intent intent = new Intent(getContext(), StoreActivity.class);
                startActivity(intent);

                // Each menu branch sends one analytics event with the screen name as category and
                // a label naming the target.
                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(SCREEN_NAME)
                        .setAction("ActionBar.onItemClick")
                        .setLabel("store")
                        .build()
                );
                break;

            case R.id.action_search_webview:
                intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("pageLanguage", "en");
                startActivity(intent);

                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(SCREEN_NAME)
                        .setAction("ActionBar.onItemClick")
                        .setLabel("webbrowser")
                        .build()
                );
                break;

            default:
                break;
        }

        // Returns true for every item, unknown ids included, so the selection is always reported
        // as handled.
        return true;
    }

}
