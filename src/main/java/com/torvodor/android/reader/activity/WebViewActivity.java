/*
 * Runs an in-app browser screen whose single content frame switches between a web page fragment
 * and a favorites fragment, under a toolbar address box that either loads a typed URL or runs a
 * web search. Launch extras (page language, URL, site) seed the first web fragment, and
 * switchContentFragment creates each fragment once, then only hides and shows it by tag. As the
 * web fragment reports page start, progress and finish, the activity updates the address text,
 * toggles the clear/stop/reload buttons and reloads the per-domain page language and text zoom
 * from shared preferences. The font-size and language dialogs write those per-domain values back,
 * and bookmark actions hand a built Bookmark to BookmarkDetailActivity. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy refreshes the favorites list whenever a
 * bookmark is added.
 */
package com.torvodor.android.reader.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.StringUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Bookmark;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.webview.WebViewFragment;
import com.torvodor.android.reader.webview.WebViewSettingsDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the listener for the language and font dialogs, the web fragment and the site and
 * bookmark lists, so every callback below reads and writes the same shared fields.
 */
public class WebViewActivity extends BaseActivity implements LanguageChooserDialogFragment.LanguageChooserDialogListener,
    WebViewSettingsDialogFragment.WebViewSettingsDialogListener, WebViewFragment.WebViewFragmentCallbacks, MySiteListFragment.MySiteListCallbacks,
    MyBookmarkFragment.MyBookmarkCallbacks {
  private static final String SCREEN_NAME = "WebView";
  private static final String TAG = WebViewActivity.class.getSimpleName();

  /**
   * Same key that onCreate reads the starting URL from.
   */
  public static final String PARAM_NAME_URL = "url";

  /**
   * These tags are used both as fragment-manager tags and as the values kept in
   * mCurrentFragmentTag.
   */
  public static final String TAG_FRAGMENT_WEB_VIEW = "WebViewFragment";
  public static final String TAG_FRAGMENT_MY_FAVORITES = "MyWebFavoritesFragment";

  /**
   * Created by the first switch in onCreate and reused afterwards; the toolbar, menu and dialog
   * callbacks call it without a null check, so it must exist before any of them run.
   */
  private WebViewFragment mWebViewFragment;
  private MyWebFavoritesFragment mMyFavoritesFragment;

  private AppBarLayout mAppBarLayout;
  private EditText mEditTextSearch;
  private ImageButton mButtonClearSearch;
  private ImageButton mButtonHome;
  private ImageButton mButtonStopLoading;
  private ImageButton mButtonReload;

  /**
   * Language code handed to the web fragment; reset to "en" when going home or leaving the current
   * site's domain.
   */
  private String mPageLanguage;
  private String mInitialUrl;
  /**
   * Null until the first switch, so that switch finds no current fragment to hide.
   */
  private String mCurrentFragmentTag;
  /**
   * Non-null while a chosen site is being browsed; the page language then comes from the site
   * instead of preferences, and bookmarks carry the site id.
   */
  private Site mSite;
  /**
   * Text zoom in percent; 100 is the default and is never stored, because onDialogPositiveClick
   * removes the entry for that value.
   */
  private int mWebViewTextZoom = 100;
  /**
   * Bounds enforced by the 5-point larger/smaller steps, e.g. 200 + 5 is clamped back to 200.
   */
  private static final int TEXT_ZOOM_MIN = 50; // textZoom: 50~200
  private static final int TEXT_ZOOM_MAX = 200;

  /**
   * Returns to favorites: stops the page, clears its history, drops the site and resets language
   * and zoom, so the next page takes its settings from per-domain preferences.
   */
  View.OnClickListener mHomeButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.d(TAG, "*** Home button clicked!");
      hideSoftKeyboard();
      mEditTextSearch.clearFocus();
      mEditTextSearch.getText().clear();
      mEditTextSearch.setText("");
      mWebViewFragment.stopLoading();
      mWebViewFragment.clearHistory();
      mSite = null;
      mPageLanguage = "en";
      mWebViewTextZoom = 100;

      // The web fragment is only hidden, not removed, so a later page start can show it again.
      switchContentFragment(TAG_FRAGMENT_MY_FAVORITES);
    }
  };

  View.OnClickListener mStopLoadingButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      hideSoftKeyboard();
      mWebViewFragment.stopLoading();
    }
  };

  /**
   * Re-submits the address box text rather than reloading the fragment: a valid URL is loaded,
   * anything else is searched, and an empty box does nothing.
   */
  View.OnClickListener mReloadButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String query = mEditTextSearch.getText().toString().trim();

      if(query.length() > 0) {
        hideSoftKeyboard();
        mEditTextSearch.clearFocus();

        if(StringUtil.validateUrl(query)) {
          mWebViewFragment.loadUrl(query);
        } else {
          if (query.length() > 0) {
            searchGoogle(query);
          }
        }

        // update visibility of each button
        mButtonClearSearch.setVisibility(View.GONE);
        // The stop button stays visible until onProgressChanged reaches 100 or onPageFinished
        // swaps it for reload.
        mButtonStopLoading.setVisibility(View.VISIBLE);
        mButtonReload.setVisibility(View.GONE);
      }

    }
  };

  View.OnKeyListener mSearchEditTextOnKeyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      boolean handled = false;

      // If the key is the "enter" button
      if((keyCode == KeyEvent.KEYCODE_ENTER)) {
        // Only the key-down of Enter acts; the key-up is still reported as handled, so a single
        // press submits once and does not reach other handlers.
        if (event.getAction() != KeyEvent.ACTION_DOWN) { return true; }
        hideSoftKeyboard();
        mEditTextSearch.clearFocus();

        String query = mEditTextSearch.getText().toString().trim();

        // Same URL-or-search decision as the reload button, and each branch logs an analytics
        // event with the raw query as its label.
        if (StringUtil.validateUrl(query)) {
          mWebViewFragment.loadUrl(query);
          getTracker().send(new HitBuilders.EventBuilder()
              .setCategory(SCREEN_NAME)
              .setAction("onUrlSearch")
              .setLabel(query)
              .build());

        } else {
          if (query.length() > 0) {
            searchGoogle(query);
            getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(SCREEN_NAME)
                .setAction("onGoogleSearch")
                .setLabel(query)
                .build());
          }
        }

        // update visibility of each button
        mButtonClearSearch.setVisibility(View.GONE);
        mButtonStopLoading.setVisibility(View.VISIBLE);
        mButtonReload.setVisibility(View.GONE);

        handled = true;
      }

      return handled;
    }
  };

  View.OnFocusChangeListener mSearchEditTextOnFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // While the box is being edited only the clear button shows; once it loses focus the
      // keyboard is hidden and reload is offered.
      if (hasFocus) {
        String query = mEditTextSearch.getText().toString().trim();

        if(query.length() > 1) {
          if(StringUtil.validateUrl(query)) {
          } else {
          }
        }

        // update visibility of each button
        mButtonClearSearch.setVisibility(View.VISIBLE);
        mButtonStopLoading.setVisibility(View.GONE);
        mButtonReload.setVisibility(View.GONE);
      } else {
        hideSoftKeyboard();

        // update visibility of each button
        mButtonClearSearch.setVisibility(View.GONE);
        mButtonStopLoading.setVisibility(View.GONE);
        mButtonReload.setVisibility(View.VISIBLE);
      }
    }
  };

  TextView.OnEditorActionListener mSearchEditTextOnEditorActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean handled = false;

      // If triggered by an enter key, this is the event; otherwise, this is null.
      if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
          || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
          && !event.isShiftPressed()) {
        hideSoftKeyboard();
        handled = true;
      }

      return handled;
    }
  };

  /**
   * Clears and refocuses with the keyboard only when the text is not blank; blank text leaves
   * focus unchanged.
   */
  View.OnClickListener mSearchEditTextClearButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if(!mEditTextSearch.getText().toString().trim().equals("")) {
        mEditTextSearch.getText().clear();
        mEditTextSearch.setText("");
        // Taking focus runs the focus listener, which keeps the clear button visible.
        mEditTextSearch.requestFocus();

        showSoftKeyboard();
      }

    }
  };

  private TextWatcher mTextWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      String text = s.toString().trim();

      if(StringUtil.validateUrl(text)) {

      } else {
        if(text.length() > 1) {

        }
      }

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStatusBarColor(ContextCompat.getColor(WebViewActivity.this, R.color.yg__black));
    setContentView(R.layout.activity_webview);

    setupActionBar();

    final Intent intent = getIntent();
    mPageLanguage = intent.getStringExtra("pageLanguage");
    mInitialUrl = intent.getStringExtra("url");
    mSite = (Site) intent.getSerializableExtra("site");

    // An explicit URL extra wins over the site's mobile URL, while the site's language always
    // replaces the pageLanguage extra.
    if(mInitialUrl == null && mSite != null) {
      mInitialUrl = mSite.getMobileUrl();
    }
    if(mSite != null) {
      mPageLanguage = mSite.getLanguage();
    }

    String domain = StringUtil.parseDomain(mInitialUrl);
    // Zoom is looked up by the domain of the starting URL and defaults to 100 when nothing has
    // been saved.
    mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getApplicationContext(), "site.webview.font.size", domain, 100);

    // With a site, only the web fragment is added; without one, the web fragment is added first
    // and then hidden behind favorites, so mWebViewFragment exists for the callbacks even while
    // favorites are shown.
    if(mSite != null) {
      switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
    } else {
      switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
      switchContentFragment(TAG_FRAGMENT_MY_FAVORITES);
    }

    // Paired with the unregister call in onDestroy.
    registerBroadcastReceivers();
  }

  private MyBroadcastReceiver mMyBroadcastReceiver;
  private void registerBroadcastReceivers() {
    mMyBroadcastReceiver = new MyBroadcastReceiver();

    IntentFilter intentFilter = new IntentFilter();
    // Only bookmark-added broadcasts reach this receiver.
    intentFilter.addAction("com.torvodor.android.reader.ACTION_ADD_BOOKMARK");

    /** register receiver dynamically */
    registerReceiver(mMyBroadcastReceiver, intentFilter);
  }

  /**
   * Inner class so it can reach the favorites fragment; the broadcast is ignored if that fragment
   * was never created.
   */
  public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "*** BroadcastReceiver: onReceive = " + intent.getAction());

      if(intent.getAction().equals("com.torvodor.android.reader.ACTION_ADD_BOOKMARK")) {
        if(mMyFavoritesFragment != null) {
          // Falls back to -1 when the broadcast carries no folder id, and that value is passed on
          // unchanged.
          long addedFolderId = intent.getLongExtra("bookmark.folder.id", -1);
          mMyFavoritesFragment.loadBookmarkListOnAdd(addedFolderId);
        }
      }
    }
  }


  /**
   * Switches the content frame to the fragment with the given tag.
   * 
   * @param contentFragmentTag
   *          The tag of the content fragment to switch to.
   */
  private void switchContentFragment(String contentFragmentTag) {
    // Looking fragments up by tag means instances the fragment manager already holds are reused
    // instead of added twice.
    Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(contentFragmentTag);
    final Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(mCurrentFragmentTag);

    Log.d(TAG, "*** switchContentFragment: currentFragment = " + mCurrentFragmentTag + "(" + currentFragment + "), " +
        "targetFragment = " + contentFragmentTag + "(" + targetFragment + ")");

    boolean targetNowCreated = false;

    // A new instance is built only when no fragment with this tag exists yet.
    if (targetFragment == null) {
      // If the fragment needs to be created
      targetNowCreated = true;

      if (TAG_FRAGMENT_MY_FAVORITES.equals(contentFragmentTag)) {
        mMyFavoritesFragment = MyWebFavoritesFragment.newInstance();
        targetFragment = mMyFavoritesFragment;

      } else if (TAG_FRAGMENT_WEB_VIEW.equals(contentFragmentTag)) {
        // The site overload also passes the launch site to the new web fragment.
        if(mSite == null) {
          mWebViewFragment = WebViewFragment.newInstance(mPageLanguage, mInitialUrl, mWebViewTextZoom);
        } else {
          mWebViewFragment = WebViewFragment.newInstance(mPageLanguage, mInitialUrl, mWebViewTextZoom, mSite);
        }
        targetFragment = mWebViewFragment;
      }

    }

    // Rebinding the fields and callback container also covers fragments found by tag, so the
    // fields always point at the instances that are actually attached.
    if (targetFragment instanceof MyWebFavoritesFragment) {
      mMyFavoritesFragment = (MyWebFavoritesFragment) targetFragment;
      ((MyWebFavoritesFragment) targetFragment).setCallbackContainer(this);

    } else if (targetFragment instanceof WebViewFragment) {
      mWebViewFragment = (WebViewFragment) targetFragment;
      ((WebViewFragment) targetFragment).setCallbackContainer(this);
    }

    final FragmentTransaction fragmentTransaction = getSupportFragmentManager()
        .beginTransaction();

    if (currentFragment != null) {
      // Hiding instead of removing keeps the previous fragment's state, such as a loaded page.
      fragmentTransaction.hide(currentFragment);
    }

    // Stays null for an unknown tag, in which case the transaction only hides the current
    // fragment.
    if (targetFragment != null) {
      // Added into the content frame on first use, merely shown afterwards.
      if(targetNowCreated) {
        fragmentTransaction.add(R.id.content_frame, targetFragment,
            contentFragmentTag);
      } else {
        fragmentTransaction.show(targetFragment);
      }
    }

    // Commits even after the state has been saved, so a switch triggered by a page callback still
    // goes through. Such a transaction may be dropped if the activity is recreated. It is run at
    // once, so that a switch right after this one finds the fragment added here by its tag.
    fragmentTransaction.commitAllowingStateLoss();
    getSupportFragmentManager().executePendingTransactions();

    // Records the tag so the next switch knows which fragment to hide.
    mCurrentFragmentTag = contentFragmentTag;
  }

  /**
   * Sets up the action bar.
   */
  @SuppressWarnings("deprecation")
  private void setupActionBar() {
    mAppBarLayout = (AppBarLayout) findViewById(R.id.appBar);
    mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the app bar is fully expanded, and only then is the web fragment's
        // floating button visible.
        if (verticalOffset == 0) {
          mWebViewFragment.setFabVisibility(View.VISIBLE);
        } else {
          mWebViewFragment.setFabVisibility(View.INVISIBLE);
        }
      }
    });

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Title and home affordances are turned off, leaving the toolbar to the address box and
    // buttons.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setHomeButtonEnabled(false);
      getSupportActionBar().setDisplayUseLogoEnabled(false);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    mEditTextSearch = (EditText) findViewById(R.id.editTextSearch);
    // Selecting all on focus lets typing replace the whole current URL.
    mEditTextSearch.setSelectAllOnFocus(true);
    mEditTextSearch.setOnKeyListener(mSearchEditTextOnKeyListener);
    mEditTextSearch.setOnFocusChangeListener(mSearchEditTextOnFocusChangeListener);
    mEditTextSearch.addTextChangedListener(mTextWatcher);

    mButtonHome = (ImageButton) findViewById(R.id.buttonHome);
    mButtonHome.setOnClickListener(mHomeButtonClickListener);

    mButtonClearSearch = (ImageButton) findViewById(R.id.buttonClearSearch);
    mButtonClearSearch.setOnClickListener(mSearchEditTextClearButtonOnClickListener);

    mButtonStopLoading = (ImageButton) findViewById(R.id.buttonStopLoading);
    mButtonStopLoading.setOnClickListener(mStopLoadingButtonClickListener);

    mButtonReload = (ImageButton) findViewById(R.id.buttonReload);
    mButtonReload.setOnClickListener(mReloadButtonClickListener);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void setActionBarElevation(float elevation) {
    // Elevation exists only from Lollipop on, so older devices skip the call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (mAppBarLayout != null) {
        mAppBarLayout.setElevation(elevation);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // A screen-view hit is sent every time the activity resumes.
    getTracker().setScreenName("WebView");
    getTracker().send(new HitBuilders.AppViewBuilder().build());
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Guards against a receiver that was never registered, since unregistering one throws.
    if(mMyBroadcastReceiver != null) {
      unregisterReceiver(mMyBroadcastReceiver);
    }

    mSite = null;
    mMyFavoritesFragment = null;
  }

  @Override
  public void onBackPressed() {
    // While the bookmark popup is showing, back is left to it; otherwise the web fragment is asked
    // first, and only when it returns true does the default back run and the favorites reference
    // get dropped.
    if(mMyFavoritesFragment == null || !mMyFavoritesFragment.isShowingPopupWindowInBookmarkFragment()) {
      if (mWebViewFragment != null && mWebViewFragment.onBackPressed()) {
        super.onBackPressed();
        mMyFavoritesFragment = null;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_webview, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    Log.v(TAG, "Selected option item = " + item.getTitle());

    switch (item.getItemId()) {
      case android.R.id.home:   // ActionBar back icon
        // Finishes only when the web fragment reports it has nothing to handle.
        if(mWebViewFragment.onBackPressed()) {
          this.finish();
        }
        break;

      case R.id.action_home:
        // Closes the whole screen, unlike the toolbar home button, which switches to favorites.
        this.finish();
        break;

      case R.id.action_my_vocabulary: {
        Intent intent = new Intent(this, MyVocabularyActivity.class);
        startActivity(intent);
        break;
      }

      case R.id.action_select_page_language: {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LanguageChooserDialogFragment dialog = new LanguageChooserDialogFragment();
        dialog.setListener(this);
        Bundle arguments = new Bundle();
        // Preselects the current page language in the chooser.
        arguments.putString("selectedLanguageCode", mPageLanguage);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, "LanguageChooserDialogFragment");
        break;
      }

      case R.id.action_font_size: {
        FragmentManager fragmentManager = getSupportFragmentManager();

        WebViewSettingsDialogFragment dialogFragment = new WebViewSettingsDialogFragment();
        dialogFragment.setCallbackContainer(this);
        Bundle args = new Bundle();
        // The title shows the current zoom; the dialog then reports OK, cancel, normal, larger and
        // smaller through the callbacks below.
        String title = getString(R.string.dialog_title_font_size, mWebViewTextZoom);
        args.putString("title", title);
        String description = getString(R.string.dialog_message_font_size_search_webview);
        args.putString("description", description);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, "WebViewSettingsDialogFragment");
        break;
      }

      case R.id.action_bookmark: {
        // With a site, the bookmark also records the site id, thumbnail and name.
        if(mSite != null) {
          addBookmark(mSite, mWebViewFragment.getUrl(), mWebViewFragment.getPageTitle());
        } else {
          addBookmark(mWebViewFragment.getUrl(), mWebViewFragment.getPageTitle());
        }
        break;
      }

      case R.id.action_clear_settings: {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message_confirm_clear_webview_settings);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // These two-argument calls pass no domain, unlike the per-domain reads and writes
            // elsewhere.
            AndroidUtil.removeSharedPreference(getApplicationContext(), "site.webview.font.size");
            AndroidUtil.removeSharedPreference(getApplicationContext(), "site.webview.page.language");
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        break;
      }

      case R.id.action_stop_loading:
        mWebViewFragment.stopLoading();
        break;

      case R.id.action_refresh:
        mWebViewFragment.reload();
        break;

    }
    // Always reports the item as handled, including for ids not listed above.
    return true;
  }

  @Override
  public void shouldOverrideUrlLoading(String url) {
    Log.d(TAG, "*** shouldOverrideUrlLoading: " + url);
  }

  @Override
  public void onProgressChanged(int progress, String message) {
    // Values from 1 to 99 show stop and 100 shows reload, e.g. 40 gives stop and 100 gives reload;
    // 0 leaves the buttons unchanged.
    if(progress > 0 && progress < 100) {
      mButtonClearSearch.setVisibility(View.GONE);
      mButtonStopLoading.setVisibility(View.VISIBLE);
      mButtonReload.setVisibility(View.GONE);
    } else if(progress == 100) {
      mButtonClearSearch.setVisibility(View.GONE);
      mButtonStopLoading.setVisibility(View.GONE);
      mButtonReload.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPageStarted(String url) {
    // Every page start brings the web fragment to the front, whichever fragment was showing.
    switchContentFragment(TAG_FRAGMENT_WEB_VIEW);

    // A blank page shows an empty address box and hides all three buttons.
    if("about:blank".equals(url)) {
      mEditTextSearch.setText("");
      mButtonClearSearch.setVisibility(View.GONE);
      mButtonStopLoading.setVisibility(View.GONE);
      mButtonReload.setVisibility(View.GONE);
    } else {
      mEditTextSearch.setText(url);
      mButtonClearSearch.setVisibility(View.GONE);
      mButtonStopLoading.setVisibility(View.VISIBLE);
      mButtonReload.setVisibility(View.GONE);
    }

    // Leaving the site's domain drops the site and resets language and zoom, so the settings below
    // come from per-domain preferences.
    if(mSite != null && !isSameSiteDomain(url)) {  // when the site does not equal
      mSite = null;
      mPageLanguage = "en";
      mWebViewTextZoom = 100;
    }

    String domain = StringUtil.parseDomain(url);
    // Without a site the language comes from preferences for this domain, default "en"; with a
    // site it is the site's own language.
    if(mSite == null) {
      mPageLanguage = AndroidUtil.getSharedPreferenceString(getApplicationContext(), "site.webview.page.language",
          domain, "en");
      mWebViewFragment.setPageLanguage(mPageLanguage);
    } else {
      mPageLanguage = mSite.getLanguage();
    }

    mWebViewFragment.setPageLanguage(mPageLanguage);

    // Zoom is re-read for every page start, site or not, e.g. a domain saved at 120 shows 120 and
    // an unsaved one shows 100.
    mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getApplicationContext(), "site.webview.font.size",
        domain, 100);
    mWebViewFragment.setTextZoom(mWebViewTextZoom);

    Log.d(TAG, "*** onPageStarted: url = " + url + ", domain = " + domain + ", language = " + mPageLanguage + ", " +
        "zoom = " + mWebViewTextZoom);
  }

  @Override
  public void onPageFinished(String url) {
    if("about:blank".equals(url)) {
      mEditTextSearch.setText("");
      mButtonClearSearch.setVisibility(View.GONE);
      mButtonStopLoading.setVisibility(View.GONE);
      mButtonReload.setVisibility(View.GONE);
    } else {
      // Shows the final URL once loading ends and offers reload in place of stop.
      mEditTextSearch.setText(url);
      mButtonClearSearch.setVisibility(View.GONE);
      mButtonStopLoading.setVisibility(View.GONE);
      mButtonReload.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onLanguageSelected(String languageCode, String languageName) {
    Log.d(TAG, "*** onLanguageSelected: " + languageCode);
    mPageLanguage = languageCode;

    mWebViewFragment.setPageLanguage(languageCode);

    // The choice is saved per domain only without a site; with a site it lasts until the next page
    // start resets it to the site's language.
    if(mSite == null) {
      String domain = StringUtil.parseDomain(mWebViewFragment.getUrl());
      AndroidUtil.putSharedPreferenceString(getApplicationContext(), "site.webview.page.language", domain,
          languageCode);
    }

    getTracker().send(new HitBuilders.EventBuilder()
        .setCategory(SCREEN_NAME)
        .setAction("onLanguageSelected")
        .setLabel(languageCode)
        .build());
  }

  /**
   * Hides the soft keyboard
   */
  private void hideSoftKeyboard() {
    try {
      // A null input-method manager throws here and the exception is swallowed, so hiding is best
      // effort.
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
    } catch (NullPointerException e) {}
  }

  /**
   * Shows the soft keyboard
   */
  private void showSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    // Unlike hideSoftKeyboard, this checks for null instead of catching the exception.
    if (imm != null)
      imm.showSoftInput(mEditTextSearch, 0);
  }

  private void searchGoogle(String query) {
    String encodedQuery = query;
    try {
      // Form-encodes the query, e.g. "a b&c" becomes "a+b%26c"; if the charset were refused, the
      // raw query would be used.
      encodedQuery = URLEncoder.encode(query, "UTF-8");
    } catch (UnsupportedEncodingException e) {}
    String url = "https://www.google.com/search?q=" + encodedQuery;
    mWebViewFragment.loadUrl(url);
  }

  private void searchAmazon(String query) {
    String url = "http://www.amazon.com/s/ref=?field-keywords=" + query;
    mWebViewFragment.loadUrl(url);
  }

  /**
   * OK stores the zoom already applied live; 100 deletes the domain's entry so the default stays
   * unstored.
   */
  @Override
  public void onDialogPositiveClick(WebViewSettingsDialogFragment dialog) {
    String domain = StringUtil.parseDomain(mWebViewFragment.getUrl());
    if(mWebViewTextZoom == 100) {
      AndroidUtil.removeSharedPreference(getApplicationContext(), "site.webview.font.size", domain);
    } else {
      AndroidUtil.putSharedPreferenceInt(getApplicationContext(), "site.webview.font.size", domain, mWebViewTextZoom);
    }

    getTracker().send(new HitBuilders.EventBuilder()
        .setCategory(SCREEN_NAME)
        .setAction("onFontSizeChanged")
        .setLabel("SearchWebView")
        .setValue(mWebViewTextZoom)
        .build());
  }

  @Override
  public void onDialogNegativeClick(WebViewSettingsDialogFragment dialog) {
    String domain = StringUtil.parseDomain(mWebViewFragment.getUrl());
    // Cancel re-reads the stored value, undoing the live steps, e.g. stored 110, two larger steps
    // to 120, then cancel returns to 110.
    mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getApplicationContext(), "site.webview.font.size", domain, 100);
    mWebViewFragment.setTextZoom(mWebViewTextZoom);
  }

  @Override
  public void onFontSizeNormal(WebViewSettingsDialogFragment dialog) {
    // Applies 100 live; it is stored only when OK is pressed.
    mWebViewTextZoom = 100;
    mWebViewFragment.setTextZoom(mWebViewTextZoom);

    String title = getString(R.string.dialog_title_font_size, mWebViewTextZoom);
    dialog.setTitle(title);
  }

  @Override
  public void onFontSizeLarger(WebViewSettingsDialogFragment dialog) {
    // Example: 195 becomes 200, and 200 becomes 205, which is clamped to 200.
    mWebViewTextZoom = mWebViewTextZoom + 5;
    if(mWebViewTextZoom > TEXT_ZOOM_MAX) { mWebViewTextZoom = TEXT_ZOOM_MAX; }
    mWebViewFragment.setTextZoom(mWebViewTextZoom);

    String title = getString(R.string.dialog_title_font_size, mWebViewTextZoom);
    dialog.setTitle(title);
  }

  @Override
  public void onFontSizeSmaller(WebViewSettingsDialogFragment dialog) {
    // Example: 50 becomes 45, which is clamped back to 50.
    mWebViewTextZoom = mWebViewTextZoom - 5;
    if(mWebViewTextZoom < TEXT_ZOOM_MIN) { mWebViewTextZoom = TEXT_ZOOM_MIN; }
    mWebViewFragment.setTextZoom(mWebViewTextZoom);

    String title = getString(R.string.dialog_title_font_size, mWebViewTextZoom);
    dialog.setTitle(title);
  }

  /**
   * A blank URL does nothing and a signed-out user only gets a toast; otherwise a Bookmark is
   * built and BookmarkDetailActivity is opened in mode 1 to finish adding it.
   */
  private void addBookmark(String url, String title) {
    if((url == null || url.equals(""))) {
      // Do nothing
    } else {
      UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();

      if (!userSession.isSignedIn()) {
        Toast.makeText(WebViewActivity.this,
            R.string.msg_available_for_signin_user,
            Toast.LENGTH_SHORT).show();
      } else {
        User user = userSession.getUser(getApplicationContext());
        long userId = user.getId();
        user.getUserDevice().getDeviceId();

        Bookmark bookmark = new Bookmark();
        bookmark.setUserId(userId);
        bookmark.setUrl(url);
        bookmark.setUsername(user.getUsername());
        bookmark.setTitle(title);
        // The page title fills both the title and the custom title.
        bookmark.setCustomTitle(title);

        Intent intent = new Intent(getApplicationContext(), BookmarkDetailActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("bookmark", bookmark);
        startActivity(intent);
      }
    }
  }

  /**
   * Same flow as the two-argument version, plus the site id, the site's "default" thumbnail as
   * favicon, and the site name in JSON text.
   */
  private void addBookmark(Site site, String url, String title) {
    if((url == null || url.equals(""))) {
      // Do nothing
    } else {
      UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();

      if (!userSession.isSignedIn()) {
        Toast.makeText(WebViewActivity.this,
            R.string.msg_available_for_signin_user,
            Toast.LENGTH_SHORT).show();
      } else {
        User user = userSession.getUser(getApplicationContext());
        long userId = user.getId();
        user.getUserDevice().getDeviceId();

        Bookmark bookmark = new Bookmark();
        bookmark.setUserId(userId);
        bookmark.setUrl(url);
        bookmark.setSiteId(site.getId());
        bookmark.setUsername(user.getUsername());
        bookmark.setTitle(title);
        bookmark.setCustomTitle(title);
        String thumbnailUrl = null;
        Map<String, String> thumbnails = site.getThumbnail();
        // The favicon stays null when the site has no thumbnails or no "default" entry.
        if(thumbnails != null && thumbnails.containsKey("default")) {
           thumbnailUrl = thumbnails.get("default");
        }
        bookmark.setFavicon(thumbnailUrl);


        Gson gson = new Gson();
        Map<String, String> mapJson = new HashMap<String, String>();

        mapJson.put("siteName", site.getName());

        // Produces a single-key JSON object holding the site name.
        String strJson = gson.toJson(mapJson);
        bookmark.setJsonText(strJson);


        Intent intent = new Intent(getApplicationContext(), BookmarkDetailActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("bookmark", bookmark);
        startActivity(intent);
      }
    }
  }

  /**
   * Matches when the page URL's domain appears anywhere in the site's URL; a missing site or a
   * null domain gives false.
   */
  private boolean isSameSiteDomain(String url) {
    if(mSite != null) {
      String domain = StringUtil.parseDomain(url);
      Log.d(TAG, "*** url domain: " + domain);

      if(domain != null && mSite.getUrl().contains(domain)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void onMySiteItemClick(Site site, int position) {
    Log.d(TAG, "*** onMySiteItemClick: " + site.getUrl());

    // Switches only when favorites are showing, so the web fragment is already visible before
    // loading.
    if (!TAG_FRAGMENT_WEB_VIEW.equals(mCurrentFragmentTag)) {
      switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
    }

    mPageLanguage = site.getLanguage();
    // The site and language are set before loading so that onPageStarted keeps the site when the
    // new URL is on its domain.
    mSite = site;

    mWebViewFragment.setPageLanguage(site.getLanguage());
    mWebViewFragment.loadUrl(site.getUrl());
    mWebViewFragment.setSite(site);
  }

  @Override
  public void onMySiteItemMove(int fromPosition, int toPosition) {
    // Rebroadcast so other screens can refresh; neither the positions nor the site are included.
    Intent intent = new Intent("com.torvodor.android.reader.ACTION_MOVE_FROM_MY_CHANNEL_SITE");
    sendBroadcast(intent);
  }

  @Override
  public void onMySiteItemRemove(Site site, int position) {
    Intent intent = new Intent("com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_CHANNEL_SITE");
    sendBroadcast(intent);
  }

  @Override
  public void onMyBookmarkItemClick(Bookmark bookmark, Site site, int position) {
    Log.d(TAG, "*** onMyBookmarkItemClick: " + bookmark.getUrl());

    if (!TAG_FRAGMENT_WEB_VIEW.equals(mCurrentFragmentTag)) {
      switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
    }

    // The page language is not set here; onPageStarted derives it from this site or from
    // preferences.
    mSite = site;

    mWebViewFragment.loadUrl(bookmark.getUrl());
    mWebViewFragment.setSite(site);
  }

  @Override
  public void onMyBookmarkItemRemove(Bookmark bookmark, int position) {
    Intent intent = new Intent("com.torvodor.android.reader.ACTION_REMOVE_FROM_MY_BOOKMARK");
    // Carries the bookmark's folder id so receivers know which folder changed.
    intent.putExtra("bookmark.folder.id", bookmark.getFolderId());
    sendBroadcast(intent);
  }
}
