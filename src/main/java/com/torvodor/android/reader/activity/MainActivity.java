/*
 * Hosts one section fragment at a time in R.id.container and switches it from a three-row
 * navigation drawer, tagging each fragment with its class name. At start it fetches the remote
 * configuration into preferences, and registers a broadcast receiver for the user's list changes
 * and a session listener. Those two then ask whichever section fragments are found by tag to
 * reload. Back presses and sign-in results are routed to the channel or My page section first, so
 * open popups close and the current channel page receives its sign-in result.
 */
package com.torvodor.android.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.activity.MyApplication;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.model.NavigationDrawerItem;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.BackPressCloseHandler;
import com.torvodor.android.lib.util.CallableTask;
import com.torvodor.android.lib.util.TaskCallback;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.adapter.NavigationDrawerListAdapter;
import com.torvodor.android.reader.endpoint.SvcConsts;
import com.torvodor.android.reader.model.PrefConsts;

import java.util.concurrent.Callable;

/**
 * The launcher. It loads the remote configuration, and shows the sections (Channels, My page,
 * Profile) chosen from a navigation drawer.
 */
public class MainActivity extends BaseActivity {

    /**
     * Also the key under which the session listener is registered with UserSessionManager.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String SCREEN_NAME = "Main";

    /**
     * These positions follow the order of the drawer items built in onCreate; selectSection maps
     * any other position to the channels section.
     */
    private static final int SECTION_CHANNELS = 0;
    private static final int SECTION_MY_PAGE = 1;
    private static final int SECTION_PROFILE = 2;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavigationDrawerListAdapter mDrawerAdapter;
    private BackPressCloseHandler mBackPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before the views are set up; stored preferences change only if the read succeeds.
        loadConf();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        NavigationDrawerItem[] items = new NavigationDrawerItem[] {
                new NavigationDrawerItem(android.R.drawable.ic_menu_view, getString(R.string.title_section_channels)),
                new NavigationDrawerItem(android.R.drawable.ic_menu_agenda, getString(R.string.title_section_my_page)),
                new NavigationDrawerItem(android.R.drawable.ic_menu_myplaces, getString(R.string.title_section_profile))
        };
        mDrawerAdapter = new NavigationDrawerListAdapter(this, R.layout.navigation_drawer_list_item, items);
        mDrawerList = (ListView) findViewById(R.id.listViewDrawer);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSection(position);
                // The drawer closes after the fragment transaction is committed.
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores the fragment shown
        // before, so no new one is added.
        if (savedInstanceState == null) {
            selectSection(SECTION_CHANNELS);
        }

        mBackPressCloseHandler = new BackPressCloseHandler(this);

        // Each of these actions is handled in mBroadcastReceiver, which stays registered until
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvodor.android.reader.ACTION_ADD_TO_MY_VIDEO");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_ADD_TO_MY_AUDIO");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_SITE");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_VIDEO");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_AUDIO");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_ADD_BOOKMARK");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_CHANNEL_SITE");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_MOVE_FROM_MY_CHANNEL_SITE");
        intentFilter.addAction("com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_BOOKMARK");
        registerReceiver(mBroadcastReceiver, intentFilter);

        // From here on, session changes call mSessionChangedListener.
        UserSessionManager.getInstance(getApplicationContext()).addCallbackContainer(TAG, mSessionChangedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reports a screen view under SCREEN_NAME.
        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registerReceiver in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Shows the fragment of the section, tagged with its class name. Choosing the section already
     * shown does nothing.
     */
    private void selectSection(int position) {
        // A tap on the section already highlighted returns here, so its fragment is not rebuilt.
        if (position == mDrawerAdapter.getSelectedItemPosition()) {
            return;
        }

        Fragment fragment;
        switch (position) {
            case SECTION_MY_PAGE:
                fragment = MyPageTabbedFragment.newInstance();
                break;
            case SECTION_PROFILE:
                fragment = MyProfileFragment.newInstance();
                break;
            default:
                fragment = ChannelTabbedFragment.newInstance();
                break;
        }
        // The tag is the class's simple name; getChannelTabbedFragment and getMyPageTabbedFragment
        // look fragments up by each class's TAG constant, so they find them only when TAG equals
        // that name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .commit();

        // The adapter's selection drives both the early return above and the title, e.g. choosing
        // position 2 shows MyProfileFragment titled with the Profile drawer item.
        mDrawerAdapter.selectItem(position);
        setTitle(mDrawerAdapter.getItem(position).getTitle());
    }

    private ChannelTabbedFragment getChannelTabbedFragment() {
        // Null while another section is on screen, since replace removes the previous fragment.
        return (ChannelTabbedFragment) getSupportFragmentManager().findFragmentByTag(ChannelTabbedFragment.TAG);
    }

    private MyPageTabbedFragment getMyPageTabbedFragment() {
        return (MyPageTabbedFragment) getSupportFragmentManager().findFragmentByTag(MyPageTabbedFragment.TAG);
    }

    /**
     * The channel pages start sign-in on this activity (request 20), so the result is passed on
     * to the channel section, which hands it to its current page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        ChannelTabbedFragment channelTabbedFragment = getChannelTabbedFragment();
        // Results for other request codes go no further than super.
        if (requestCode == ChannelVideoListFragment.REQUEST_CODE_SIGN_IN && channelTabbedFragment != null) {
            channelTabbedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An open category or folder popup is closed first; otherwise a second press within two
     * seconds closes the app.
     */
    @Override
    public void onBackPressed() {
        ChannelTabbedFragment channelTabbedFragment = getChannelTabbedFragment();
        if (channelTabbedFragment != null && channelTabbedFragment.isShowingPopupWindow()) {
            return;
        }
        MyPageTabbedFragment myPageTabbedFragment = getMyPageTabbedFragment();
        if (myPageTabbedFragment != null && myPageTabbedFragment.isShowingPopupWindow()) {
            return;
        }
        // Reached only when neither section reports an open popup.
        mBackPressCloseHandler.onBackPressed();
    }

    /**
     * Refreshes the lists of the section on screen when another screen has changed the user's
     * channels, playlists or bookmarks. A section not on screen loads afresh when it is shown.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "*** BroadcastReceiver: onReceive = " + action);

            ChannelTabbedFragment channelTabbedFragment = getChannelTabbedFragment();
            MyPageTabbedFragment myPageTabbedFragment = getMyPageTabbedFragment();

            // Removing a site channel also reloads the channel section, independently of the My
            // page check below.
            if (action.equals("com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_CHANNEL_SITE")
                    && channelTabbedFragment != null) {
                channelTabbedFragment.loadList();
            }

            // The remaining actions concern only My page, so without it on screen they are
            // dropped.
            if (myPageTabbedFragment == null) {
                return;
            }
            switch (action) {
                case "com.torvodor.android.reader.ACTION_ADD_TO_MY_VIDEO":
                    myPageTabbedFragment.loadVideoListOnAdd(null);
                    break;
                case "com.torvodor.android.reader.ACTION_ADD_TO_MY_AUDIO":
                    myPageTabbedFragment.loadAudioListOnAdd(null);
                    break;
                case "com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_SITE":
                // Adding, removing and moving site channels all reload the same site channel list.
                case "com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_CHANNEL_SITE":
                case "com.torvodor.android.reader.ACTION_MOVE_FROM_MY_CHANNEL_SITE":
                    myPageTabbedFragment.loadMyChannelList(MyChannelListFragment.FRAGMENT_TAG_SITE_CHANNELS);
                    break;
                case "com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_VIDEO":
                    myPageTabbedFragment.loadMyChannelList(MyChannelListFragment.FRAGMENT_TAG_VIDEO_CHANNELS);
                    break;
                case "com.torvodor.android.reader.ACTION_ADD_TO_MY_CHANNEL_AUDIO":
                    myPageTabbedFragment.loadMyChannelList(MyChannelListFragment.FRAGMENT_TAG_AUDIO_CHANNELS);
                    break;
                case "com.torvodor.android.reader.ACTION_ADD_BOOKMARK":
                case "com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_BOOKMARK":
                    // The folder id comes from the intent; -1 is used when the sender put none.
                    myPageTabbedFragment.loadBookmarkListOnAdd(intent.getLongExtra("bookmark.folder.id", -1));
                    break;
            }
        }
    };

    /**
     * After a sign-in or a sign-out, the My page section reloads its lists for the user now
     * signed in (or empties them), and the Profile section shows who is signed in.
     */
    private UserSessionManager.UserSessionChangedListener mSessionChangedListener =
            new UserSessionManager.UserSessionChangedListener() {
        @Override
        public void onUserSessionChanged(UserSession userSession) {
            MyPageTabbedFragment myPageTabbedFragment = getMyPageTabbedFragment();
            if (myPageTabbedFragment != null) {
                // loadList runs whether the new session holds a user or not.
                myPageTabbedFragment.loadList();
            }
            MyProfileFragment myProfileFragment = (MyProfileFragment) getSupportFragmentManager()
                    .findFragmentByTag(MyProfileFragment.class.getSimpleName());
            if (myProfileFragment != null) {
                // Found by the same class-name tag that selectSection gives it.
                myProfileFragment.refresh();
            }
        }

        // These three do nothing; only onUserSessionChanged reacts.
        @Override
        public void onUserSignedOut(UserSession userSession) {
        }

        @Override
        public void onUserSignedInFailed(UserSession userSession, Throwable t) {
        }

        @Override
        public void onUserSignedOutFailed(UserSession userSession, Throwable t) {
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////
    //  Remote configuration
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads the configuration JSON into the "conf" preferences and starts the Torvodor tracker
     * with its "tracker" part. If it cannot be read, the values stored last time stay.
     */
    private void loadConf() {
        CallableTask.invoke(
            new Callable<JsonObject>() {
                @Override
                public JsonObject call() throws Exception {
                    // The text at APP_CONF_URL is parsed as one JSON object; a read or parse
                    // failure is thrown from call.
                    return new Gson().fromJson(AndroidUtil.readUrl(SvcConsts.APP_CONF_URL), JsonObject.class);
                }
            },
            new TaskCallback<JsonObject>() {
                @Override
                public void success(JsonObject conf) {
                    // Each key is written only when present, so a key missing from the JSON keeps
                    // the value stored last time.
                    SharedPreferences.Editor editor = getSharedPreferences(PrefConsts.PREF_NAME_CONF, MODE_PRIVATE).edit();
                    putConfString(editor, conf, SvcConsts.CONF_KEY_API_SVC_URL);
                    putConfString(editor, conf, SvcConsts.CONF_KEY_API_SVC_SSL_URL);
                    putConfString(editor, conf, SvcConsts.CONF_KEY_LATEST_VERSION);
                    putConfString(editor, conf, SvcConsts.CONF_KEY_POLICY_URL);
                    putConfString(editor, conf, SvcConsts.CONF_KEY_BANNER);
                    if (conf.has(SvcConsts.CONF_KEY_MAX_VOCAB_SIZE)) {
                        // The vocabulary size limit is the one integer value; the others are
                        // stored as strings.
                        editor.putInt(SvcConsts.CONF_KEY_MAX_VOCAB_SIZE, conf.get(SvcConsts.CONF_KEY_MAX_VOCAB_SIZE).getAsInt());
                    }
                    // apply queues the write to disk and returns at once.
                    editor.apply();

                    // getAsJsonObject gives null when the key is absent, and then this call leaves
                    // the tracker uninitialised.
                    JsonObject tracker = conf.getAsJsonObject(SvcConsts.CONF_KEY_TRACKER);
                    if (tracker != null) {
                        ((MyApplication) getApplication()).initTorvodorAnalytics(
                                tracker.get(SvcConsts.CONF_KEY_TRACKER_SITE_ID).getAsInt(),
                                tracker.get(SvcConsts.CONF_KEY_TRACKER_URL).getAsString(),
                                tracker.get(SvcConsts.CONF_KEY_TRACKER_DRY_RUN).getAsBoolean(),
                                tracker.get(SvcConsts.CONF_KEY_TRACKER_DISPATCH_INTERVAL).getAsLong(),
                                UserSessionManager.getInstance(getApplicationContext()).getSession());
                    }
                }

                @Override
                public void error(Exception e) {
                    // Only logged; the activity carries on.
                    Log.e(TAG, "*** loadConf: " + e.getMessage(), e);
                }
            });
    }

    /**
     * getAsString also accepts a JSON number or boolean and stores its text, e.g. 12 is stored as
     * "12".
     */
    private static void putConfString(SharedPreferences.Editor editor, JsonObject conf, String key) {
        if (conf.has(key)) {
            editor.putString(key, conf.get(key).getAsString());
        }
    }
}
