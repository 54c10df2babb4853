/*
 * Hosts three child lists (sites, video channels and audio channels) in one content frame and
 * switches among them with a radio group. Each child is created the first time it is picked and
 * added under a fixed tag; after that it is only hidden or shown, so its loaded list stays in
 * place between switches. The tag of the visible child is kept in mCurrentFragmentTag and in the
 * saved state, so that after recreation the next switch hides the right fragment. Site row clicks
 * come back through MySiteListCallbacks and open the site in WebViewActivity.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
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
import com.torvodor.android.reader.model.Site;

import java.util.List;

public class MyChannelListFragment extends BaseFragment
    implements MySiteListFragment.MySiteListCallbacks {

    /**
     * These three strings are the child fragments' manager tags and also pick which class
     * switchContentFragment creates, so they must stay distinct.
     */
    public static final String FRAGMENT_TAG_SITE_CHANNELS = "MySiteListFragment";
    public static final String FRAGMENT_TAG_VIDEO_CHANNELS = "MyVideoChannelListFragment";
    public static final String FRAGMENT_TAG_AUDIO_CHANNELS = "MyAudioChannelListFragment";

    private static final String TAG = MyChannelListFragment.class.getSimpleName();
    private static final String SCREEN_NAME = "MyChannelList";
    private static final String STATE_CURRENT_FRAGMENT_TAG = "currentFragmentTag";

    private RadioGroup mRadioGroup;
    private RadioButton mRadioVideo;
    private RadioButton mRadioAudio;
    private RadioButton mRadioSite;

    private String mCurrentFragmentTag;

    RadioGroup.OnCheckedChangeListener mRadioCheckedListener  =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The site list is the fallback when the checked id matches none of the three
                    // buttons.
                    String fragmentTag = FRAGMENT_TAG_SITE_CHANNELS;

                    if (checkedId == mRadioSite.getId()) {
                        fragmentTag = FRAGMENT_TAG_SITE_CHANNELS;
                    } else if (checkedId == mRadioVideo.getId()) {
                        fragmentTag = FRAGMENT_TAG_VIDEO_CHANNELS;
                    } else if (checkedId == mRadioAudio.getId()) {
                        fragmentTag = FRAGMENT_TAG_AUDIO_CHANNELS;
                    }

                    switchContentFragment(fragmentTag);
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_channel_list, container, false);

        mRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        mRadioSite = (RadioButton) view.findViewById(R.id.radioButtonSiteChannels);
        mRadioVideo = (RadioButton) view.findViewById(R.id.radioButtonVideoChannels);
        mRadioAudio = (RadioButton) view.findViewById(R.id.radioButtonAudioChannels);

        mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the visible child's tag so that a child rebuilt by the fragment manager is
        // hidden correctly on the next switch.
        if (savedInstanceState != null) {
            mCurrentFragmentTag = savedInstanceState.getString(STATE_CURRENT_FRAGMENT_TAG);
        }

        List<Fragment> fragments = getChildFragmentManager().getFragments();

        Log.d(TAG, "********** fragments = " + fragments);

        // The site list is added only when there are no child fragments yet, as on a first start;
        // after recreation the restored children are reused, so none is added twice.
        if (fragments == null || fragments.size() == 0) {
            switchContentFragment(FRAGMENT_TAG_SITE_CHANNELS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A site list restored by the fragment manager was not built by switchContentFragment,
        // where the callback container is otherwise set, so it is linked again on each resume.
        MySiteListFragment fragmentMySiteList = (MySiteListFragment) getChildFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_SITE_CHANNELS);

        Log.d(TAG, "*** onResume: MySiteListFragment == " + fragmentMySiteList);

        if (fragmentMySiteList != null) {
            fragmentMySiteList.setCallbackContainer(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_FRAGMENT_TAG, mCurrentFragmentTag);
    }

    /**
     * Finds the target child by tag and creates it on first use, hides the current child, then
     * adds or shows the target in one transaction and records the target's tag as current.
     */
    private void switchContentFragment(String fragmentTag) {
        boolean targetFragmentNowCreated = false;

        FragmentManager fragmentManager = getChildFragmentManager();

        // Look for target fragment in the set of existing fragments
        Fragment targetFragment = fragmentManager.findFragmentByTag(fragmentTag);

        // Look for current fragment in the set of existing fragments
        Fragment currentFragment = fragmentManager.findFragmentByTag(mCurrentFragmentTag);

        // Instantiate target fragment if it was not created yet.
        if (targetFragment == null) {
            targetFragmentNowCreated = true;

            if (FRAGMENT_TAG_SITE_CHANNELS.equals(fragmentTag)) {
                targetFragment = new MySiteListFragment();
                ((MySiteListFragment) targetFragment).setCallbackContainer(this);
            } else if (FRAGMENT_TAG_VIDEO_CHANNELS.equals(fragmentTag)) {
                targetFragment = new MyVideoChannelListFragment();
            } else if (FRAGMENT_TAG_AUDIO_CHANNELS.equals(fragmentTag)) {
                targetFragment = new MyAudioChannelListFragment();
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Hide the current fragment
        if (currentFragment != null && !fragmentTag.equals(mCurrentFragmentTag)) {
            fragmentTransaction.hide(currentFragment);
        }

        // Add the target fragment, or show it if it already exists
        if (targetFragment != null) {
            // A new child is added to content_frame under its tag so later findFragmentByTag calls
            // find it; an existing child is only shown.
            if (targetFragmentNowCreated) {
                fragmentTransaction.add(R.id.content_frame, targetFragment, fragmentTag);
            } else {
                fragmentTransaction.show(targetFragment);
            }
        }

        // commit schedules the transaction rather than running it at once, but the current tag is
        // updated right away so the next switch hides this target.
        fragmentTransaction.commit();

        mCurrentFragmentTag = fragmentTag;
    }

    /**
     * Reloads every child list that has been created so far; a list that has not yet been picked
     * is skipped.
     */
    public void loadList() {
        MySiteListFragment fragmentSiteChannel = (MySiteListFragment) getChildFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_SITE_CHANNELS);

        if (fragmentSiteChannel != null) {
            fragmentSiteChannel.loadList();
        }

        MyVideoChannelListFragment fragmentVideoChannel = (MyVideoChannelListFragment) getChildFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_VIDEO_CHANNELS);

        if (fragmentVideoChannel != null) {
            fragmentVideoChannel.loadList();
        }

        MyAudioChannelListFragment fragmentAudioChannel = (MyAudioChannelListFragment) getChildFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_AUDIO_CHANNELS);

        if (fragmentAudioChannel != null) {
            fragmentAudioChannel.loadList();
        }
    }

    /**
     * Reloads only the child under the given tag, choosing its loadList by runtime type; an
     * unknown tag or a child not yet created does nothing.
     */
    public void loadList(String fragmentTag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);

        if (fragment != null) {
            if (fragment instanceof MySiteListFragment) {
                ((MySiteListFragment)fragment).loadList();
            } else if (fragment instanceof MyVideoChannelListFragment) {
                ((MyVideoChannelListFragment)fragment).loadList();
            } else if (fragment instanceof MyAudioChannelListFragment) {
                ((MyAudioChannelListFragment)fragment).loadList();
            }
        }
    }

    /**
     * Opens the clicked site in WebViewActivity, passing the site and its language as extras.
     */
    @Override
    public void onMySiteItemClick(Site site, int position) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);

        intent.putExtra("pageLanguage", site.getLanguage());
        intent.putExtra("site", site);

        startActivity(intent);
    }

    @Override
    public void onMySiteItemRemove(Site site, int position) {

    }

    @Override
    public void onMySiteItemMove(int fromPosition, int toPosition) {

    }

}
