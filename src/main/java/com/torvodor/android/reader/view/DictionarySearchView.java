/*
 * Android compound view that takes a word, idiom or sentence, runs it against a dictionary web
 * site picked by language pair, shows the result page in an embedded web view, and reports
 * searches, loaded pages, parsed Vocabulary objects and save requests to a host through
 * DictionarySearchCallbacks. The constructor reads XML attributes and the stored view mode, then
 * inflates and wires the layout. setDictionaryLanguageRule must run before any search, because
 * search and the zoom code dereference mDictionarySite, which it sets along with text-to-speech.
 * The web-view client callbacks drive the progress bar and page-finish scripts, and onPageLoaded
 * takes a page's HTML, parses it and notifies the host. Detaching from the window releases the web
 * view, text-to-speech and listeners, so the instance is not usable afterwards.
 */
package com.torvodor.android.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.nlp.Stemmer;
import com.torvodor.android.lib.nlp.en.PorterStemmer;
import com.torvodor.android.lib.nlp.en.SimpleStemmer;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.activity.SpeakingActivity;
import com.torvodor.android.reader.dao.DictionarySiteManager;
import com.torvodor.android.reader.model.DictionarySite;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.model.WordEntry;
import com.torvodor.android.reader.parser.ParseException;
import com.torvodor.android.reader.parser.dic.DicParser;
import com.torvodor.android.reader.parser.dic.DicParserFactory;
import com.torvodor.android.reader.webview.WebViewSettingsDialogFragment;
import com.torvodor.android.reader.webview.dictionary.DictionaryJavascriptInterface;
import com.torvodor.android.reader.webview.dictionary.DictionaryWebChromeClient;
import com.torvodor.android.reader.webview.dictionary.DictionaryWebView;
import com.torvodor.android.reader.webview.dictionary.DictionaryWebViewClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Compound LinearLayout that also acts as the listener for the font-size dialog and for both
 * dictionary web-view clients, so all of their callbacks land on this one object and share its
 * fields.
 */
public class DictionarySearchView extends LinearLayout
		implements WebViewSettingsDialogFragment.WebViewSettingsDialogListener,
				   DictionaryWebChromeClient.WebViewChromeClientCallbacks,
				   DictionaryWebViewClient.WebViewClientCallbacks {

	/**
	 * Log tag, also used as the analytics category for font-size events.
	 */
	private static final String TAG = "DictionarySearchView";

	/**
	 * Bounds for mWebViewTextZoom in percent; onFontSizeLarger and onFontSizeSmaller step by 5 and
	 * clamp to this range.
	 */
	private static final int TEXT_ZOOM_MIN = 50;
	private static final int TEXT_ZOOM_MAX = 200;

	// View mode
	public static final int SIMPLE_VIEW = 1;
	/**
	 * SIMPLE_VIEW shows only the compact search form; ADVANCED_VIEW shows the full search field,
	 * speak button and, depending on attributes, the option row and definition field.
	 */
	public static final int ADVANCED_VIEW = 2;

	// Search options
	public static final int WORD_SEARCH = 1;
	/**
	 * Values of mSearchOption, set from the radio group and passed to every host callback.
	 */
	public static final int IDIOM_SEARCH = 2;
	public static final int SENTENCE_SEARCH = 3;

	/**
	 * Host contract: the view calls these after a search starts, after a page is parsed, on save,
	 * on a search option change and when the speak button opens the speaking screen.
	 */
	public interface DictionarySearchCallbacks {
		void onDictionarySearched(int searchOption, DictionarySite dictionarySite, String pageUrl, String typed, String search, boolean typewritten);
		void onDictionaryPageLoaded(int searchOption, DictionarySite dictionarySite, String pageUrl, String typed, String search, String docType, String document, Vocabulary vocabulary);
		boolean onDictionarySaved(int searchOption, DictionarySite dictionarySite, String pageUrl, String typed, String search, Vocabulary vocabulary);
		void onDictionarySearchOptionChanged(int searchOption, DictionarySite dictionarySite);
		void onAudioRecordButtonClick(String keyword);
	}

	/**
	 * Weak reference, so the view does not keep the host alive; most call sites dereference get()
	 * without a null check, so setCallbackContainer must be called before searching, saving or
	 * changing options.
	 */
	private WeakReference<DictionarySearchCallbacks> mCallbackRef;

	/**
	 * Attribute values compared case-insensitively against "always", "never" and "ifAdvancedMode";
	 * any other value leaves the definition field's visibility unchanged in the option and mode
	 * handlers.
	 */
	private String mShowDefinitionField;
	private boolean mShowSearchEditTextHint;
	private String mShowSearchOption;
	private String mParentScreenName;

	private RelativeLayout mLayoutSearchOption, mLayoutSimpleForm;
	private FrameLayout mLayoutDictionaryContainer, mLayoutSearchField, mLayoutDefinitionField;
	private DictionaryView mDictionaryView;

	private EditText mEditTextSearch, mEditTextSimpleSearch, mEditTextDefinition;
	private ImageButton mButtonSave, mButtonSpeak;
	private ProgressBar mProgressBar;

	private String mSourceLanguage;
	private String mTargetLanguage;

	private DictionarySiteManager mDictionarySiteManager;
	private DictionarySite mDictionarySite;

	/**
	 * Vocabulary parsed from the last loaded page; reset to null on every onPageLoaded and reused
	 * and filled in by save.
	 */
	private Vocabulary mParsedVocabulary;
	/**
	 * URL of the last loaded page, passed to onDictionarySaved.
	 */
	private String mCurrentUrl;
	/**
	 * Search text after trimming but before lowercasing or stemming, reported to the host as the
	 * typed value.
	 */
	private String mOriginalWord;
	private String mDocType;

	private int mViewMode = ADVANCED_VIEW;

	// Search option
	private int mSearchOption = WORD_SEARCH;

	/**
	 * True from a finger-down on the web view until the next search; forwarded to the web-view
	 * client.
	 */
	private boolean mTouching = false;

	private DictionaryWebView mWebView = null;
	private DictionaryWebViewClient mWebViewClient;
	private DictionaryWebChromeClient mWebChromeClient;

	private TextToSpeech mTextToSpeech;

	/**
	 * When false, onPageLoaded skips parsing and hands the host a null Vocabulary.
	 */
	private boolean mParsable = true;

	/**
	 * Current web-view text zoom in percent; previewed live by the font dialog and persisted per
	 * site id only on the positive button.
	 */
	private int mWebViewTextZoom = 100;

	/**
	 * Start time in milliseconds of the page being loaded; null outside a load, which makes
	 * onProgressChanged compute an elapsed time of 0.
	 */
	private Long pageLoadStartTime;
	private int mProgressState;

	public DictionarySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Styled attributes must be recycled, so the finally block releases them even if reading
		// throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DictionarySearchView, 0, 0);

		try {
			// Read the view attributes
			mShowDefinitionField = a.getString(R.styleable.DictionarySearchView_showDefinitionField);
			mShowSearchEditTextHint = a.getBoolean(R.styleable.DictionarySearchView_showSearchEditTextHint, false);
			mShowSearchOption = a.getString(R.styleable.DictionarySearchView_showSearchOption);
			mParentScreenName = a.getString(R.styleable.DictionarySearchView_parentScreenName);

			String viewMode = a.getString(R.styleable.DictionarySearchView_viewMode);

			// The viewMode attribute is read without a null check; a value other than "simple" or
			// "advanced" keeps the ADVANCED_VIEW default.
			if (viewMode.equalsIgnoreCase("simple")) {
				mViewMode = SIMPLE_VIEW;
			} else if (viewMode.equalsIgnoreCase("advanced")) {
				mViewMode = ADVANCED_VIEW;
			}

			// override viewMode with user setting's viewMode.
			final String DICT_SEARCH_VIEW = "dictionary.search.view";
			final String KEY_DICTIONARY_SEARCH_VIEW_MODE = "dictionary.search.view.mode";

			// -1 means no stored choice; any stored value, written by the popup menu toggle,
			// overrides the XML attribute, e.g. XML "advanced" plus a stored 1 starts in
			// SIMPLE_VIEW.
			int dicSearchViewMode = AndroidUtil.getSharedPreferenceInt(getContext().getApplicationContext(), DICT_SEARCH_VIEW, KEY_DICTIONARY_SEARCH_VIEW_MODE, -1);
			if (dicSearchViewMode != -1) {
				mViewMode = dicSearchViewMode;
			}

		} finally {
			a.recycle();
		}

		// Dictionary site definitions are loaded from a raw resource and looked up by language
		// pair.
		mDictionarySiteManager = new DictionarySiteManager(getContext().getApplicationContext(), R.raw.dictionarysites);

		// Runs last because setupView reads the attribute fields set above.
		setupView();
	}

	/**
	 * Stores the host weakly; a host that does not implement DictionarySearchCallbacks gets a
	 * ClassCastException naming it.
	 */
	public void setCallbackContainer(Object container) {
		try {
			mCallbackRef = new WeakReference<DictionarySearchCallbacks>((DictionarySearchCallbacks) container);
		} catch (ClassCastException e) {
			throw new ClassCastException(container.toString() + " must implement DictionarySearchCallbacks");
		}
	}

	private RadioGroup mRadioGroupSearchOption;

	/**
	 * Each radio choice recomputes mDictionarySite and tells the host. Word and idiom both use the
	 * site for the current language pair; sentence uses the site stored under the "*" pair and
	 * fills its URL template with the current languages.
	 */
	RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.radioButtonWord) {
				mSearchOption = WORD_SEARCH;

				// Set the visibility of the definition field
				if (mShowDefinitionField.equalsIgnoreCase("always")) {
					mLayoutDefinitionField.setVisibility(VISIBLE);
				} else if (mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode") && (mViewMode != SIMPLE_VIEW)) {
					mLayoutDefinitionField.setVisibility(VISIBLE);
				} else if (mShowDefinitionField.equalsIgnoreCase("never")) {
					mLayoutDefinitionField.setVisibility(GONE);
				}
				mButtonSave.setEnabled(true);

				// A new DictionarySite is built from the manager's entry for the language pair
				// each time the option changes.
				mDictionarySite = new DictionarySite(mDictionarySiteManager.getDictionarySite(mSourceLanguage, mTargetLanguage));

				mCallbackRef.get().onDictionarySearchOptionChanged(mSearchOption, mDictionarySite);

			} else if (checkedId == R.id.radioButtonIdiom) {
				mSearchOption = IDIOM_SEARCH;

				// Set the visibility of the definition field
				if (mShowDefinitionField.equalsIgnoreCase("always")) {
					mLayoutDefinitionField.setVisibility(VISIBLE);
				} else if (mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode") && (mViewMode != SIMPLE_VIEW)) {
					mLayoutDefinitionField.setVisibility(VISIBLE);
				} else if (mShowDefinitionField.equalsIgnoreCase("never")) {
					mLayoutDefinitionField.setVisibility(GONE);
				}
				mButtonSave.setEnabled(true);

				mDictionarySite = new DictionarySite(mDictionarySiteManager.getDictionarySite(mSourceLanguage, mTargetLanguage));

				mCallbackRef.get().onDictionarySearchOptionChanged(mSearchOption, mDictionarySite);

			} else if (checkedId == R.id.radioButtonSentence) {
				// Sentence searches hide the definition field and disable saving; save also
				// refuses SENTENCE_SEARCH on its own.
				mSearchOption = SENTENCE_SEARCH;

				// Hide the definition field
				mLayoutDefinitionField.setVisibility(View.GONE);
				// Disable save button
				mButtonSave.setEnabled(false);

				// Generic "*"/"*" site whose URL contains $sourceLang and $targetLang
				// placeholders.
				mDictionarySite = new DictionarySite(mDictionarySiteManager.getDictionarySite("*", "*"));

				mDictionarySite.setSourceLanguage(mSourceLanguage);
				mDictionarySite.setTargetLanguage(mTargetLanguage);
				String urlTemplate = mDictionarySite.getUrl();

				// Regex replace with the dollar signs escaped; e.g. source "en" and target "ko"
				// turn "$sourceLang" into "en" and "$targetLang" into "ko" everywhere in the
				// template.
				urlTemplate = urlTemplate.replaceAll("\\$sourceLang", mSourceLanguage).replaceAll("\\$targetLang", mTargetLanguage);
				mDictionarySite.setUrl(urlTemplate);

				mCallbackRef.get().onDictionarySearchOptionChanged(mSearchOption, mDictionarySite);
			}
		}
	};

	/**
	 * Search button hides the keyboard first, then searches the text in mEditTextSearch.
	 */
	OnClickListener mSearchButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d(TAG, "*** Search button clicked!");
			hideSoftKeyboard();
			search();
		}
	};

	OnClickListener mSaveButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d(TAG, "*** Save button clicked!");
			hideSoftKeyboard();
			save();
		}
	};


	/**
	 * Speaks the trimmed search field text, flushing any queued speech, then logs an analytics
	 * event labelled with the option and language pair; blank text does nothing.
	 */
	OnClickListener mTextToSpeechButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String search = mEditTextSearch.getText().toString().trim();

			Log.d(TAG, "*** TextToSpeech button clicked: " + search);
			if (!search.equals("")) {
				HashMap<String, String> params = new HashMap<String, String>();
				// Utterance id passed to the engine; the progress listeners below log the id they
				// receive.
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "myUtteranceId");

				mTextToSpeech.speak(search, TextToSpeech.QUEUE_FLUSH, params);

				String labelSuffix = "word";
				// Maps mSearchOption to the analytics label; an unknown option keeps "word".
				if (mSearchOption == WORD_SEARCH) labelSuffix = "word";
				else if (mSearchOption == IDIOM_SEARCH) labelSuffix = "idiom";
				else if (mSearchOption == SENTENCE_SEARCH) labelSuffix = "sentence";

				((BaseActivity) getContext()).getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(mParentScreenName+".DictionarySearchView")
						.setAction("textToSpeechButtonClicked")
						.setLabel(labelSuffix + ": " + mDictionarySite.getSourceLanguage() + " - " + mDictionarySite.getTargetLanguage())
						.build()
				);
			}
		}
	};

	OnClickListener mSpeakButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			openSpeakingActivity();
		}
	};

	/**
	 * Opens SpeakingActivity with the source language, the trimmed search text and a textType
	 * matching the search option, then tells the host and logs analytics; blank text does nothing.
	 */
	private void openSpeakingActivity() {
		String search = mEditTextSearch.getText().toString().trim();

		Log.d(TAG, "Speak button clicked: " + search);
		if (!search.equals("")) {
			hideSoftKeyboard();
			// Started from the application context but launched through getContext().startActivity
			// below.
			Intent intent = new Intent(getContext().getApplicationContext(), SpeakingActivity.class);
			intent.putExtra("language", mSourceLanguage);
			intent.putExtra("text", search);

			String labelSuffix = "word";
			if (mSearchOption == SENTENCE_SEARCH) {
				intent.putExtra("textType", "sentence");
				labelSuffix = "sentence";
			} else if (mSearchOption == WORD_SEARCH) {
				intent.putExtra("textType", "word");
				labelSuffix = "word";
			} else if (mSearchOption == IDIOM_SEARCH) {
				intent.putExtra("textType", "idiom");
				labelSuffix = "idiom";
			}

			getContext().startActivity(intent);
			// Host is notified after the activity start is requested.
			mCallbackRef.get().onAudioRecordButtonClick(search);

			((BaseActivity) getContext()).getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(mParentScreenName + ".DictionarySearchView")
					.setAction("speakButtonClicked")
					.setLabel(labelSuffix + ": " + mDictionarySite.getSourceLanguage() + " - " + mDictionarySite.getTargetLanguage())
					.build()
			);
		}
	}

	/**
	 * Builds the overflow menu on each click; the view-mode item's title names the mode the user
	 * would switch to.
	 */
	OnClickListener mPopupMenuButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			PopupMenu popup = new PopupMenu(getContext(), view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.popup_menu_dic_search_view, popup.getMenu());

			MenuItem menuDicSearchViewMode = popup.getMenu().findItem(R.id.action_dictionary_search_view_mode);
			if (getViewMode() == ADVANCED_VIEW) {
				menuDicSearchViewMode.setTitle(R.string.action_dictionary_search_view_mode_simple);
			} else if (getViewMode() == SIMPLE_VIEW) {
				menuDicSearchViewMode.setTitle(R.string.action_dictionary_search_view_mode_advanced);
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Handles the three known items; any other item returns false so the menu
					// system may handle it.
					switch (item.getItemId()) {
						case R.id.action_dictionary_search_view_mode:
							// switch to advanced view or simple view
							int dictionarySearchViewMode = getViewMode();

							// Toggles the mode and stores the new one under the same preferences
							// file and key the constructor reads, so the choice survives
							// recreation.
							if (dictionarySearchViewMode == ADVANCED_VIEW) {
								changeViewMode(SIMPLE_VIEW);
								// put shared preference
								final String DICTIONARY_SEARCH_VIEW = "dictionary.search.view";
								final String KEY_DICTIONARY_SEARCH_VIEW_MODE = "dictionary.search.view.mode";

								AndroidUtil.putSharedPreferenceInt(getContext().getApplicationContext(), DICTIONARY_SEARCH_VIEW, KEY_DICTIONARY_SEARCH_VIEW_MODE, SIMPLE_VIEW);

							} else if (dictionarySearchViewMode == SIMPLE_VIEW) {
								changeViewMode(ADVANCED_VIEW);
								// put shared preference
								final String DICTIONARY_SEARCH_VIEW = "dictionary.search.view";
								final String KEY_DICTIONARY_SEARCH_VIEW_MODE = "dictionary.search.view.mode";

								AndroidUtil.putSharedPreferenceInt(getContext().getApplicationContext(), DICTIONARY_SEARCH_VIEW, KEY_DICTIONARY_SEARCH_VIEW_MODE, ADVANCED_VIEW);
							}

							return true;

						case R.id.action_speak:
							openSpeakingActivity();
							return true;

						// Opens the font-size dialog with this view as its listener; the title
						// shows the current zoom and the message names the current site, so
						// mDictionarySite must be set.
						case R.id.action_font_size:
							FragmentManager fragmentManager = ((BaseActivity) getContext()).getSupportFragmentManager();

							WebViewSettingsDialogFragment dialogFragment = new WebViewSettingsDialogFragment();
							dialogFragment.setCallbackContainer(DictionarySearchView.this);

							Bundle args = new Bundle();

							String title = getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom);
							args.putString("title", title);

							String description = getContext().getString(R.string.dialog_message_font_size_dictionary_webview, mDictionarySite.getName());
							args.putString("description", description);

							dialogFragment.setArguments(args);

							dialogFragment.show(fragmentManager, "WebViewSettingsDialogFragment");

							return true;
					}

					return false;
				}
			});

			popup.show();
		}
	};


	/**
	 * Every touch on the web view switches the window to ADJUST_RESIZE; returning false lets the
	 * web view still receive the event.
	 */
	@SuppressLint("ClickableViewAccessibility")
	OnTouchListener mWebViewOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			((Activity) getContext()).getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			);

			checkTouch(view, event);

			return false;
		}

		// ACTION_DOWN has no break, so a finger-down both marks touching and falls into the
		// ACTION_UP focus request.
		private void checkTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouching = true;
				mWebViewClient.setOnTouching(mTouching);

			case MotionEvent.ACTION_UP:
				if (!view.hasFocus()) {
					view.requestFocus();
				}

				break;
			}
		}
	};

	/**
	 * Enter hides the keyboard and searches; other keys return false so the EditText keeps its
	 * default handling.
	 */
	OnKeyListener mSearchEditTextOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean handled = false;

			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				hideSoftKeyboard();
				search();
				handled = true;
			}

			return handled;
		}
	};

	/**
	 * Shared by both clear buttons. It checks only mEditTextSearch, clears both search fields, and
	 * leaves focus on the simple field because it is requested last; the keyboard is not reopened
	 * for idiom searches.
	 */
	OnClickListener mSearchEditTextClearButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String editText = mEditTextSearch.getText().toString().trim();

			if (!editText.equals("")) {

				mEditTextSearch.getText().clear();
				mEditTextSearch.requestFocus();

				mEditTextSimpleSearch.getText().clear();
				mEditTextSimpleSearch.requestFocus();

				if (mSearchOption != IDIOM_SEARCH) {
					showSoftKeyboard();
				}
			}
		}
	};


	/**
	 * A focused search field uses ADJUST_PAN, unlike the ADJUST_RESIZE set when the web view is
	 * touched; losing focus hides the keyboard.
	 */
	OnFocusChangeListener mSearchEditTextOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				((Activity) getContext()).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				);
			} else {
				hideSoftKeyboard();
			}
		}
	};

	/**
	 * Copies the advanced field into the simple field only in ADVANCED_VIEW; the simple field's
	 * watcher copies back only in SIMPLE_VIEW, so the echoed setText never bounces and
	 * mEditTextSearch, which search reads, always holds the visible text.
	 */
	TextWatcher mSearchEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			String s = editable.toString();

			if (mViewMode == ADVANCED_VIEW) {
				mEditTextSimpleSearch.setText(s);
			}
		}
	};

	/**
	 * Mirror of the watcher above: typing "run" in simple view also sets mEditTextSearch to "run".
	 */
	TextWatcher mSimpleSearchEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			String s = editable.toString();

			if (mViewMode == SIMPLE_VIEW) {
				mEditTextSearch.setText(s);
			}
		}
	};

	/**
	 * Clears the definition field, refocuses it and asks for the keyboard; an already blank field
	 * is left alone.
	 */
	OnClickListener mDefinitionEditTextClearButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String editText = mEditTextDefinition.getText().toString().trim();

			if (!editText.equals("")) {

				mEditTextDefinition.getText().clear();
				mEditTextDefinition.requestFocus();
				showSoftKeyboard();
			}
		}
	};

	/**
	 * Same soft-input handling as the search fields, for the definition field.
	 */
	OnFocusChangeListener mDefinitionEditTextOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				((Activity) getContext()).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				);
			} else {
				hideSoftKeyboard();
			}
	}
	};


	/**
	 * Host lifecycle hook; resumeTimers restarts JavaScript timers for all WebViews in the
	 * process, not just this one.
	 */
	public void onResume() {
		Log.d(TAG, "*** onResume");

		if (mWebView != null) {
			mWebView.resumeTimers();
			mWebView.onResume();
		}
	}

	/**
	 * Pauses this web view and the process-wide WebView timers while the host is paused.
	 */
	public void onPause() {

		Log.d(TAG, "*** onPause");

		if (mWebView != null) {
			mWebView.pauseTimers();
			mWebView.onPause();
		}
	}

	/**
	 * Also called from onDetachedFromWindow.
	 */
	public void onDestroy() {
		Log.d(TAG, "*** onDestroy");
		releaseMemory();
	}

	/**
	 * Tears down in order: stop and detach the web view, then destroy it; shut down
	 * text-to-speech; empty the container; then drop listeners and references. Web-view errors are
	 * logged and do not stop the rest, and afterwards fields such as mWebView are null.
	 */
	private void releaseMemory() {

		if (mWebView != null) {
			try {
				mWebView.stopLoading();
				mWebView.clearHistory();
				mWebView.setTag(null);
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				mWebView.removeAllViews();
				mWebView.destroy();
				mWebView.setOnTouchListener(null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}

		if (mLayoutDictionaryContainer != null) {
			mLayoutDictionaryContainer.removeAllViews();
		}

		mRadioCheckedListener = null;
		mRadioGroupSearchOption.setOnCheckedChangeListener(null);

		mSearchButtonClickListener = null;

		mSaveButtonClickListener = null;
		mButtonSave.setOnClickListener(null);

		mSpeakButtonClickListener = null;
		mButtonSpeak.setOnClickListener(null);

		mPopupMenuButtonOnClickListener = null;

		mWebViewOnTouchListener = null;

		mSearchEditTextOnKeyListener = null;
		mEditTextSearch.setOnKeyListener(null);
		mEditTextSimpleSearch.setOnKeyListener(null);

		mSearchEditTextOnFocusChangeListener = null;
		mEditTextSearch.setOnFocusChangeListener(null);
		mEditTextSimpleSearch.setOnFocusChangeListener(null);

		mDefinitionEditTextOnFocusChangeListener = null;
		mEditTextDefinition.setOnFocusChangeListener(null);

		mDefinitionEditTextClearButtonOnClickListener = null;
		mSearchEditTextClearButtonOnClickListener = null;

		mSearchEditTextWatcher = null;
		mEditTextSearch.addTextChangedListener(null);

		mSimpleSearchEditTextWatcher = null;
		mEditTextSimpleSearch.addTextChangedListener(null);

		mDictionarySite = null;
		mDictionarySiteManager = null;

		mCallbackRef = null;

		mWebView = null;
		mWebViewClient = null;

		mLayoutDictionaryContainer = null;

		mProgressBar = null;
	}

	/**
	 * Pass-through; nothing is rebuilt on reattach, so a view detached once stays released.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Detaching releases all resources through onDestroy.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onDestroy();
	}

	/**
	 * Inflates the layout into this view, looks up child views, attaches the listener fields and
	 * applies the attribute-driven visibility; listener fields must already be initialised, which
	 * field initialisers guarantee before the constructor body runs.
	 */
	private void setupView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_dictionary_search, this, true);

		// initialize progressbar.
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarDictionary);
		// Keeps the progress bar drawn above the web view in the shared container.
		mProgressBar.bringToFront();


		mWebView = (DictionaryWebView) view.findViewById(R.id.webViewDictionary);
		mLayoutDictionaryContainer = (FrameLayout) view.findViewById(R.id.layoutDictionaryContainer);
		mDictionaryView = (DictionaryView) view.findViewById(R.id.viewDictionary);
		// Clients and the JavaScript interface are installed before any page loads.
		setupWebView(mWebView);

		mWebView.setOnTouchListener(mWebViewOnTouchListener);

		mLayoutSearchOption = (RelativeLayout) view.findViewById(R.id.layoutSearchOption);
		mRadioGroupSearchOption = (RadioGroup) view.findViewById(R.id.radioGroupSearchOption);
		mRadioGroupSearchOption.setOnCheckedChangeListener(mRadioCheckedListener);

		mEditTextSimpleSearch = (EditText) view.findViewById(R.id.editTextSimpleSearch);
		mEditTextSimpleSearch.setOnKeyListener(mSearchEditTextOnKeyListener);
		mEditTextSimpleSearch.setOnFocusChangeListener(mSearchEditTextOnFocusChangeListener);
		mEditTextSimpleSearch.addTextChangedListener(mSimpleSearchEditTextWatcher);

		mEditTextSearch = (EditText) view.findViewById(R.id.editTextSearch);
		mEditTextSearch.setOnKeyListener(mSearchEditTextOnKeyListener);
		mEditTextSearch.setOnFocusChangeListener(mSearchEditTextOnFocusChangeListener);
		mEditTextSearch.addTextChangedListener(mSearchEditTextWatcher);

		mLayoutSimpleForm = (RelativeLayout) view.findViewById(R.id.layoutSimpleForm);
		mLayoutSearchField = (FrameLayout) view.findViewById(R.id.layoutSearchField);
		mLayoutDefinitionField = (FrameLayout) view.findViewById(R.id.layoutDefinitionField);
		mEditTextDefinition = (EditText) view.findViewById(R.id.editTextDefinition);
		mEditTextDefinition.setOnFocusChangeListener(mDefinitionEditTextOnFocusChangeListener);

		ImageButton buttonSearch = (ImageButton) view.findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(mSearchButtonClickListener);

		ImageButton buttonTextToSpeech = (ImageButton) view.findViewById(R.id.buttonTextToSpeech);
		buttonTextToSpeech.setOnClickListener(mTextToSpeechButtonClickListener);

		mButtonSpeak = (ImageButton) view.findViewById(R.id.buttonSpeak);
		mButtonSpeak.setOnClickListener(mSpeakButtonClickListener);

		mButtonSave = (ImageButton) view.findViewById(R.id.buttonSave);
		mButtonSave.setOnClickListener(mSaveButtonClickListener);

		ImageButton buttonPopupMenu = (ImageButton) view.findViewById(R.id.buttonPopupMenu);
		buttonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);

		ImageButton buttonClearSearchEditText = (ImageButton) view.findViewById(R.id.buttonClearSearch);
		buttonClearSearchEditText.setOnClickListener(mSearchEditTextClearButtonOnClickListener);

		ImageButton buttonClearSimpleSearchEditText = (ImageButton) view.findViewById(R.id.buttonClearSimpleSearch);
		buttonClearSimpleSearchEditText.setOnClickListener(mSearchEditTextClearButtonOnClickListener);

		ImageButton buttonClearDefinitionEditText = (ImageButton) view.findViewById(R.id.buttonClearDefinition);
		buttonClearDefinitionEditText.setOnClickListener(mDefinitionEditTextClearButtonOnClickListener);

		// "never" hides the option row from the start; changeViewMode below may adjust it again.
		if (mShowSearchOption.equalsIgnoreCase("never")) {
			mLayoutSearchOption.setVisibility(GONE);
		}

		// Initial definition visibility: only "always" shows it; "ifAdvancedMode" is resolved by
		// changeViewMode just after.
		if (mShowDefinitionField.equalsIgnoreCase("always")) {
			mLayoutDefinitionField.setVisibility(VISIBLE);
		} else if (mShowDefinitionField.equalsIgnoreCase("never")) {
			mLayoutDefinitionField.setVisibility(GONE);
		} else {
			mLayoutDefinitionField.setVisibility(GONE);
		}

		changeViewMode(mViewMode);

		if (mShowSearchEditTextHint) {
			mEditTextSearch.setHint(R.string.hint_input_dic_search);
			mEditTextSearch.clearFocus();

			mEditTextSimpleSearch.setHint(R.string.hint_input_dic_search);
			mEditTextSimpleSearch.clearFocus();
		}
	}

	/**
	 * Applies visibility for the mode. Simple: option row and definition field shown only for
	 * "always", simple form shown, full field and speak button hidden. Advanced: option row and
	 * definition field shown for "always" or "ifAdvancedMode", simple form hidden.
	 */
	public void changeViewMode(int viewMode) {
		mViewMode = viewMode;

		if (viewMode == SIMPLE_VIEW) {
			if (mShowSearchOption.equalsIgnoreCase("never") || mShowSearchOption.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutSearchOption.setVisibility(GONE);
			} else if (mShowSearchOption.equalsIgnoreCase("always")) {
				mLayoutSearchOption.setVisibility(VISIBLE);
			}

			if (mShowDefinitionField.equalsIgnoreCase("never") || mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutDefinitionField.setVisibility(GONE);
			} else if (mShowDefinitionField.equalsIgnoreCase("always")) {
				mLayoutDefinitionField.setVisibility(VISIBLE);
			}

			mLayoutSimpleForm.setVisibility(VISIBLE);

			mLayoutSearchField.setVisibility(GONE);
			mButtonSpeak.setVisibility(GONE);
			// Simple view offers no option choice, so it forces word search through the radio
			// group, which also rebuilds the site and notifies the host when the selection
			// changes.
			changeSearchOption(WORD_SEARCH);

		} else if (viewMode == ADVANCED_VIEW) {
			if (mShowSearchOption.equalsIgnoreCase("always") || mShowSearchOption.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutSearchOption.setVisibility(VISIBLE);
			} else if (mShowSearchOption.equalsIgnoreCase("never")) {
				mLayoutSearchOption.setVisibility(GONE);
			}

			if (mShowDefinitionField.equalsIgnoreCase("always") || mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutDefinitionField.setVisibility(VISIBLE);
			} else if (mShowDefinitionField.equalsIgnoreCase("never")) {
				mLayoutDefinitionField.setVisibility(GONE);
			}

			mLayoutSimpleForm.setVisibility(GONE);

			mLayoutSearchField.setVisibility(VISIBLE);
			mButtonSpeak.setVisibility(VISIBLE);
		}
	}

	/**
	 * Creates both web clients with this view as their callback target, exposes a JavaScript
	 * interface under the name it reports, and starts from a blank page.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void setupWebView(WebView webView) {
		mWebViewClient = new DictionaryWebViewClient();
		mWebChromeClient = new DictionaryWebChromeClient();

		webView.setWebChromeClient(mWebChromeClient);
		webView.setWebViewClient(mWebViewClient);

		mWebViewClient.setCallbackContainer(this);
		mWebChromeClient.setCallbackContainer(this);

		DictionaryJavascriptInterface jsInterface = new DictionaryJavascriptInterface(this);
		webView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());

		webView.loadUrl("about:blank");
	}

	/**
	 * Sets the language pair and picks the site. If sentence search is active it reruns the
	 * sentence branch so the wildcard site gets the new languages. It then loads the stored zoom,
	 * builds a new text-to-speech engine and loads the site's start page if it has one.
	 */
	public void setDictionaryLanguageRule(String sourceLanguage, String targetLanguage) {
		mSourceLanguage = sourceLanguage;
		mTargetLanguage = targetLanguage;

		mDictionarySite = mDictionarySiteManager.getDictionarySite(sourceLanguage, targetLanguage);
		if (mSearchOption == SENTENCE_SEARCH) {
			mRadioCheckedListener.onCheckedChanged(mRadioGroupSearchOption, R.id.radioButtonSentence);
		}
		// Zoom is stored per site id in the "dictionary.webview.font.size" preferences, falling
		// back to the site's own default; initWebView and the dialog handlers use the same key.
		mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getContext(), "dictionary.webview.font.size", mDictionarySite.getId(), mDictionarySite.getTextZoom());

		// Each call creates another TextToSpeech instance and replaces mTextToSpeech.
		setupTextToSpeech(sourceLanguage);
		loadDefaultUrl();
	}

	/**
	 * Initialisation is asynchronous; on success, codes starting with "zh" map to Locale.CHINESE
	 * and others are used directly as the language, e.g. "en" becomes new Locale("en"). Only
	 * LANG_AVAILABLE sets the language; any other result, including country-level availability,
	 * only logs.
	 */
	private void setupTextToSpeech(final String language) {
		mTextToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					Locale ttsLocale = Locale.ENGLISH;

					if (language.startsWith("zh")) {
						ttsLocale = Locale.CHINESE;
					} else {
						ttsLocale = new Locale(language);
					}

					try {
						int result = mTextToSpeech.isLanguageAvailable(ttsLocale);

						if (result == TextToSpeech.LANG_AVAILABLE) {
							mTextToSpeech.setLanguage(ttsLocale);
							Log.d(TAG, "*** Text To Speech is set to language: " + ttsLocale);
						} else {
							Log.e(TAG, "*** Text To Speech does not support language: " + ttsLocale);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					// Initialization failed.
					Log.e(TAG, "*** Sorry! Text To Speech failed...");
				}
			}
		});

		// Runs right after construction, before onInit has necessarily fired.
		setTTSUtteranceProgressListener();
	}

	/**
	 * UtteranceProgressListener exists from API 15; older devices get the completed listener. All
	 * handlers only log.
	 */
	private void setTTSUtteranceProgressListener() {
		if (Build.VERSION.SDK_INT >= 15) {
			int listenerResult = mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onStart(" + utteranceId + ")");
				}

				@Override
				public void onDone(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onDone(" + utteranceId + ")");
					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
					}
				}

				@Override
				public void onError(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onError(" + utteranceId + ")");
					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
					}
				}
			});

			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "Failed to add utterance progress listener");
			}
		} else {
			int listenerResult = mTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceCompletedListener:onUtteranceCompleted(" + utteranceId + ")");

					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
					}
				}
			});

			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "Failed to add utterance completed listener");
			}
		}
	}

	/**
	 * Only POST-mode sites load their start page up front, because search submits through a form
	 * in that page; GET sites load nothing until a search builds a URL. The load is posted to the
	 * web view's message queue.
	 */
	private void loadDefaultUrl() {
		if (mDictionarySite.getId().equals("google-translate")) {
		}

		if (mDictionarySite.getSubmitMode().equalsIgnoreCase("post")) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(mDictionarySite.getUrl());
				}
			});
		}
	}

	/**
	 * Reapplies the stored zoom for the current site before each search.
	 */
	private void initWebView() {
		if (mDictionarySite.getId().equals("google-translate")) {
		}

		int textZoom = AndroidUtil.getSharedPreferenceInt(getContext().getApplicationContext(), "dictionary.webview.font.size", mDictionarySite.getId(), mDictionarySite.getTextZoom());
		AndroidUtil.setWebViewTextZoom(mWebView, textZoom);
	}

	// reset every views in the DictionarySearchView
	public void clearAll() {
		mEditTextSimpleSearch.getText().clear();
		mEditTextSearch.getText().clear();
		mEditTextDefinition.getText().clear();
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.loadUrl("about:blank");
	}

	/**
	 * Set by search(string, boolean), even for input it ignores; appendSearchKeyword clears
	 * everything and resets it before the next append.
	 */
	private boolean mSearched;

	/**
	 * Builds a phrase word by word: with "take" in the field, appending "off" gives "take off".
	 * After a search, the first append clears all fields and the web view first.
	 */
	public void appendSearchKeyword(String keyword) {
		if (mSearched) {
			// reset every views in the DictionarySearchView.
			this.clearAll();
			mSearched = false;
		}

		if (!mEditTextSearch.getText().toString().trim().equals("")) {
			mEditTextSearch.getText().append(" ");
		}

		mEditTextSearch.getText().append(keyword);
	}

	/**
	 * Searches the trimmed main field as typed input, so site preprocessing is skipped; blank text
	 * does nothing.
	 */
	public void search() {
		if (mEditTextSearch.getText() != null) {
			if (!mEditTextSearch.getText().toString().trim().equals("")) {
				String search = mEditTextSearch.getText().toString().trim();
				search(search, true); // typewritten == true
			}
		}
	}

	/**
	 * Guards against null, blank and one specific marker string, trims, then preprocesses
	 * non-typed input, loads the site by GET URL or by JavaScript form submit, notifies the host,
	 * syncs the fields and logs analytics. Nothing loads when mDictionarySite is null.
	 */
	public void search(String search, boolean typewritten) {
		String url = "about:blank";
		mSearched = true;

		if (search == null) return;
		if (search.trim().equals("")) return;
		if (search.trim().equals("\u25b6")) return;

		mWebView.clearHistory();
		mDictionaryView.hide();

		search = search.trim().replaceAll("^\\s+","");

		mOriginalWord = search;

		initWebView();

		if (mDictionarySite != null) {

			// Display names are used only for the debug log.
			String sourceLangName = (new Locale(mDictionarySite.getSourceLanguage())).getDisplayLanguage(Locale.ENGLISH);
			String targetLangName = (new Locale(mDictionarySite.getTargetLanguage())).getDisplayLanguage(Locale.ENGLISH);
			String msg = sourceLangName + "-" + targetLangName + " dictionary is provided.";
			Log.d(TAG, "*** " + msg);

			// Default URL reported to the host for POST sites, which keep the base URL.
			url = mDictionarySite.getUrl();

			if (mDictionarySite.getSubmitMode().equalsIgnoreCase("post")) {
			}

			// A new search starts with no touch recorded.
			mTouching = false;
			mWebViewClient.setOnTouching(mTouching);

			// Only non-typed searches, such as a word handed in by the host, are preprocessed;
			// entries apply in the map's iteration order, with toLowerCase holding a Boolean and
			// stemmer holding a stemmer name.
			if (!typewritten) {
				Map<String, Object> mapPreprocess = mDictionarySite.getPreprocess();
				for (Map.Entry<String, Object> entry : mapPreprocess.entrySet()) {
					String preprocess = entry.getKey();
					Object value = entry.getValue();

					if (preprocess.equalsIgnoreCase("toLowerCase")) {
						boolean toLowerCase = (Boolean) value;
						if (toLowerCase) {
							search = search.toLowerCase();
						}
					} else if (preprocess.equalsIgnoreCase("stemmer")) {
						Stemmer stemmer = null;

						// Stemmers apply only to English sources; any other language or name
						// leaves stemmer null and the text unchanged.
						if (mDictionarySite.getSourceLanguage().equalsIgnoreCase("en") && value.toString().equalsIgnoreCase("PorterStemmer")) {
							stemmer = new PorterStemmer();
						} else if (mDictionarySite.getSourceLanguage().equalsIgnoreCase("en") && value.toString().equalsIgnoreCase("SimpleStemmer")) {
							stemmer = new SimpleStemmer();
						}

						if (stemmer != null) {
							// Splits on single whitespace characters, so "take off" yields two
							// tokens and stays unstemmed; only one-token text is stemmed, e.g.
							// "running" with PorterStemmer becomes "run".
							String[] tokens = search.split("\\s");
							if (tokens.length == 1) {
								search = stemmer.stem(search).toString();
							}

							Log.d(TAG, "*** stemmed search keyword = " + search);
						}
					}
				}
			}

			String submitMode = mDictionarySite.getSubmitMode();

			if (submitMode.equalsIgnoreCase("get")) {
				url = mDictionarySite.getUrl();

				try {
					// URLEncoder produces form encoding, so "take off" becomes "take+off"; the
					// encoded text holds no '$' or '\', so replaceAll reads none of it as a group
					// reference.
					url = url.replaceAll("\\$search", URLEncoder.encode(search, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage(), e);
					// Encoding failure still loads the URL, with an error text in place of the
					// keyword.
					url = url.replaceAll("\\$search", "Failed to search: " + e.getMessage());
				}

				mWebView.loadUrl(url);
				Log.d(TAG, "*** search = " + url);

			} else if (submitMode.equalsIgnoreCase("post")) {
				// Form and input element ids come from the site's submitForm map; a JavaScript
				// function named submitDictionarySearchForm must exist in the already loaded start
				// page.
				Map<String, String> mapSubmitForm = mDictionarySite.getSubmitForm();

				if (submitMode.equalsIgnoreCase("post")) {
					String inputId = mapSubmitForm.get("inputId");
					String formId = mapSubmitForm.get("formId");

					// escape the keyword for use inside a single-quoted JavaScript string
					String escapedSearch = search.replace("\\", "\\\\").replace("'", "\\'");
					mWebView.loadUrl("javascript:submitDictionarySearchForm('" + inputId + "', '" + formId + "', '" + escapedSearch + "')");
					Log.d(TAG, "javascript:submitDictionarySearchForm() is called!!!");
				}
			}

			mWebView.setVisibility(VISIBLE);

			// Reports the original text and the processed search, e.g. "Running" and "run" for a
			// lowercased, stemmed lookup.
			mCallbackRef.get().onDictionarySearched(mSearchOption, mDictionarySite, url, mOriginalWord, search, typewritten);

			// Non-typed searches write the processed form back into both fields, so the user sees
			// what was looked up.
			if (!typewritten) {
				mEditTextSearch.setText(search);
				mEditTextSimpleSearch.setText(search);
			}

			mEditTextSearch.clearFocus();
			mEditTextSimpleSearch.clearFocus();
			mEditTextDefinition.clearFocus();

			// Sentence searches clear the definition, matching the hidden definition field.
			if (mSearchOption == SENTENCE_SEARCH) {
				mEditTextDefinition.setText("");
			}

			// Analytics separates typed searches from those started by the host.
			String actionType;

			if (typewritten) {
				actionType = "search.typewritten";
			} else {
				actionType = "search.clicked";
			}

			String labelSuffix = "word";
			if (mSearchOption == WORD_SEARCH) labelSuffix = "word";
			else if (mSearchOption == IDIOM_SEARCH) labelSuffix = "idiom";
			else if (mSearchOption == SENTENCE_SEARCH) labelSuffix = "sentence";

			((BaseActivity) getContext()).getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(mParentScreenName + ".DictionarySearchView")
					.setAction(actionType)
					.setLabel(labelSuffix + ": " + mDictionarySite.getSourceLanguage() + " - " + mDictionarySite.getTargetLanguage())
					.build()
			);
		}
	}

	/**
	 * Shows a local dictionary entry in DictionaryView instead of the web page and puts its word
	 * into both fields; the next search() hides this view again.
	 */
	public void showDictionary(WordEntry wordEntry) {
		mDictionaryView.show();
		String word = wordEntry.getWord();

		mDictionaryView.setDictionary(wordEntry);

		mEditTextSearch.setText(word);
		mEditTextSimpleSearch.setText(word);

		mEditTextDefinition.setText("");
	}

	/**
	 * Lets the host turn page parsing off for pages it handles itself.
	 */
	public void setParsable(boolean parsable) {
		mParsable = parsable;
	}

	/**
	 * Records the page and resets the parsed vocabulary. For real pages it builds a Vocabulary
	 * with the language pair and the current search text, lets the site's parser fill it, and
	 * hands the result to the host. With no parser the basic Vocabulary is passed on; on
	 * ParseException it is still passed on, as far as it was filled before the exception.
	 */
	public void onPageLoaded(String url, String docType, String document) {
		mCurrentUrl = url;
		mDocType = docType;
		mParsedVocabulary = null;

		String search = mEditTextSearch.getText().toString().trim();

		if (mDictionarySite != null) {
			// The blank start page never reaches the parser or the host.
			if (!url.equals("about:blank")) {
				if (mParsable) {
					try {
						mParsedVocabulary = new Vocabulary();
						mParsedVocabulary.setSourceLanguage(mDictionarySite.getSourceLanguage());
						mParsedVocabulary.setTargetLanguage(mDictionarySite.getTargetLanguage());
						mParsedVocabulary.setWord(search);

						DicParser dicParser = DicParserFactory.getParser(mDictionarySite.getId());
						Log.d(TAG, "*** dicParser = " + dicParser);
						if (dicParser != null) {
							mParsedVocabulary = dicParser.parse(mParsedVocabulary, document);
						}
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}

				// Null after releaseMemory, so pages finishing after release are not reported.
				if (mCallbackRef != null) {
					mCallbackRef.get().onDictionaryPageLoaded(mSearchOption, mDictionarySite, url, mOriginalWord, search, docType, document, mParsedVocabulary);
				}
			}
		}
	}

	/**
	 * Saves the current word and definition through the host. The vocabulary parsed from the last
	 * page is reused if present, otherwise built from the language pair; the word and definition
	 * fields always overwrite its word and definition, and a missing headword takes the word.
	 */
	public void save() {
		// sentence search does not need save function
		if (mDictionarySite != null) {
			if (mSearchOption != SENTENCE_SEARCH) {
				String search = mEditTextSearch.getText().toString().trim();
				String definition = mEditTextDefinition.getText().toString().trim();


				// Blank search text saves nothing and sends no analytics.
				if (!search.equals("")) {
					if (mParsedVocabulary == null) {
						mParsedVocabulary = new Vocabulary();
						mParsedVocabulary.setSourceLanguage(mDictionarySite.getSourceLanguage());
						mParsedVocabulary.setTargetLanguage(mDictionarySite.getTargetLanguage());
					}

					mOriginalWord = search;

					mParsedVocabulary.setWord(search);
					mParsedVocabulary.setDefinition(definition);
					if (mParsedVocabulary.getWord() == null) {
						mParsedVocabulary.setWord(search);
					}
					if (mParsedVocabulary.getHeadword() == null) {
						mParsedVocabulary.setHeadword(mParsedVocabulary.getWord());
					}

					// The host decides whether the save succeeded; only then does the definition
					// field lose focus.
					boolean saved = mCallbackRef.get().onDictionarySaved(mSearchOption, mDictionarySite, mCurrentUrl, mOriginalWord, search, mParsedVocabulary);
					mEditTextSearch.clearFocus();
					if (saved) {
						mEditTextDefinition.clearFocus();
					}

					((BaseActivity) getContext()).getTracker().send(new HitBuilders.EventBuilder()
							.setCategory(mParentScreenName + ".DictionarySearchView")
							.setAction("save")
							.setLabel(mDictionarySite.getSourceLanguage() + " - " + mDictionarySite.getTargetLanguage())
							.build()
					);
				}
			}
		}
	}

	/**
	 * Focuses whichever search field is visible in the current mode.
	 */
	public void requestFocusOnSearchEditText() {
		if (mViewMode == SIMPLE_VIEW) {
			mEditTextSimpleSearch.requestFocus();
		} else {
			mEditTextSearch.requestFocus();
		}
	}

	public void requestFocusOnDefinitionEditText() {
		mEditTextDefinition.requestFocus();
	}

	/**
	 * Hides the keyboard for all three fields; a NullPointerException from a missing manager or
	 * window token is ignored.
	 */
	private void hideSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextDefinition.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextSimpleSearch.getWindowToken(), 0);
		} catch (NullPointerException e) {
			
		}
	}

	/**
	 * Requests the keyboard for each of the three fields in turn; a null manager skips all three.
	 */
	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mEditTextSearch, 0);
			imm.showSoftInput(mEditTextDefinition, 0);
			imm.showSoftInput(mEditTextSimpleSearch, 0);
		}
	}

	/**
	 * Shows an HTML definition as styled text; null or blank clears the field. For sites whose id
	 * contains the checked substring it also toasts the raw text, cutting anything over 100
	 * characters to 98 plus "...", e.g. 150 characters become 101.
	 */
	public void setDefinitionEditText(String definition) {
		if (definition != null && !definition.trim().equals("")) {
			mEditTextDefinition.setText(Html.fromHtml(definition));

			if (mDictionarySite != null) {
				if (mDictionarySite.getId().contains("wordreference")) {
					if (definition.length() > 100) {
						definition = definition.substring(0, 98) + "...";
					}

					Toast.makeText(getContext(), definition, Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			mEditTextDefinition.setText("");
		}
	}

	private DictionarySite getDictionarySite() {
		return mDictionarySite;
	}

	public int getViewMode() {
		return mViewMode;
	}

	/**
	 * Selects through the RadioGroup so mRadioCheckedListener does the work; RadioGroup.check does
	 * not fire it when the id is already checked, and unknown values are ignored.
	 */
	public void changeSearchOption(int searchOption) {
		if (searchOption == WORD_SEARCH) {
			mRadioGroupSearchOption.check(R.id.radioButtonWord);
		} else if (searchOption == IDIOM_SEARCH) {
			mRadioGroupSearchOption.check(R.id.radioButtonIdiom);
		} else if (searchOption == SENTENCE_SEARCH) {
			mRadioGroupSearchOption.check(R.id.radioButtonSentence);
		}
	}

	/**
	 * Zoom was already applied live by the dialog callbacks; this only persists it. At 100 the
	 * stored key is removed, so later reads fall back to the site's own default zoom. Analytics
	 * failures are swallowed.
	 */
	@Override
	public void onDialogPositiveClick(WebViewSettingsDialogFragment dialog) {
		DictionarySite dictionarySite = getDictionarySite();

		// font zoom 100% removes shared preference key and value
		if (mWebViewTextZoom == 100) {
			AndroidUtil.removeSharedPreference(getContext().getApplicationContext(), "dictionary.webview.font.size", dictionarySite.getId());
		} else {
			AndroidUtil.putSharedPreferenceInt(getContext().getApplicationContext(), "dictionary.webview.font.size", dictionarySite.getId(), mWebViewTextZoom);

			Log.d(TAG, "*** DictionaryWebView font size: id == " + dictionarySite.getId() + ", textZoom == " + mWebViewTextZoom + "%");

			try {
				((BaseActivity) getContext()).getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(TAG)
						.setAction("onFontSizeChanged")
						.setLabel(dictionarySite.getId())
						.setValue(mWebViewTextZoom)
						.build()
				);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Cancelling discards the preview by rereading the stored or default zoom and applying it
	 * again.
	 */
	@Override
	public void onDialogNegativeClick(WebViewSettingsDialogFragment dialog) {
		DictionarySite dictionarySite = getDictionarySite();

		mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getContext().getApplicationContext(), "dictionary.webview.font.size", dictionarySite.getId(), dictionarySite.getTextZoom());
		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);
	}

	/**
	 * Resets the preview to 100 and updates the dialog title; nothing is stored until the positive
	 * button.
	 */
	@Override
	public void onFontSizeNormal(WebViewSettingsDialogFragment dialog) {
		mWebViewTextZoom = 100;
		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);

		String title = getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom);
		dialog.setTitle(title);
	}

	/**
	 * Steps up by 5 and clamps, e.g. 198 becomes 203 and then 200.
	 */
	@Override
	public void onFontSizeLarger(WebViewSettingsDialogFragment dialog) {
		mWebViewTextZoom += 5;
		if (mWebViewTextZoom > TEXT_ZOOM_MAX) {
			mWebViewTextZoom = TEXT_ZOOM_MAX;
		}
		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);

		String title = getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom);
		dialog.setTitle(title);
	}

	/**
	 * Steps down by 5 and clamps, e.g. 52 becomes 47 and then 50.
	 */
	@Override
	public void onFontSizeSmaller(WebViewSettingsDialogFragment dialog) {
		mWebViewTextZoom -= 5;
		if (mWebViewTextZoom < TEXT_ZOOM_MIN) {
			mWebViewTextZoom = TEXT_ZOOM_MIN;
		}
		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);

		String title = getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom);
		dialog.setTitle(title);
	}

	/**
	 * Shows load progress and hides the bar at 100. For sites whose id contains the checked
	 * substring, the load is stopped early once more than 100 ms have passed since onPageStarted
	 * and progress is past 50.
	 */
	@Override
	public void onProgressChanged(int newProgress, String message) {
		long elapsedTimeMillis = 0;

		if (pageLoadStartTime != null) {
			Date pageLoadEndTime = new Date();
			long endTimeMillis = pageLoadEndTime.getTime();

			elapsedTimeMillis = DateUtil.diffMillis(endTimeMillis, pageLoadStartTime);
		}

		mProgressState = newProgress;

		mProgressBar.setVisibility(VISIBLE);
		mProgressBar.bringToFront();
		mProgressBar.setProgress(newProgress);
		// Secondary progress runs 25 ahead, e.g. 80 gives 105, which the ProgressBar clamps to its
		// max.
		mProgressBar.setSecondaryProgress(newProgress+25);

		if (newProgress == 100) {
			mProgressBar.setVisibility(GONE);
		}

		if (mDictionarySite != null) {
			if (mDictionarySite.getId().contains("wordreference")) {
				// With no start time elapsedTimeMillis stays 0, so progress reports after
				// onPageFinished never trigger the early stop.
				if ((elapsedTimeMillis > 100) && (newProgress > 50)) {
					// stop loading wordreference pages early once they are more than half loaded
					Log.d(TAG, "*** stopLoading: elapsedTimeMillis = " + elapsedTimeMillis + ",  progress = " + newProgress);
					mWebView.stopLoading();
					mProgressState = 100;

					mProgressBar.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * Marks the load start used for the elapsed time in onProgressChanged.
	 */
	@Override
	public void onPageStarted(String url) {
		Date pageLoadStartTimeDate = new Date();
		pageLoadStartTime = pageLoadStartTimeDate.getTime();
	}

	/**
	 * Runs the bottom-margin script and the site's page-finished scripts in list order, then calls
	 * processHtml on a page-global AndroidDic object with the URL and the html element's inner
	 * HTML, and clears the start time.
	 */
	@Override
	public void onPageFinished(String url) {
		if (mDictionarySite != null) {
			mWebView.loadUrl("javascript:appendMarginBottom()");

			List<String> javascripts = mDictionarySite.getJavascriptsOnPageFinished();
			for (String javascript : javascripts) {
				mWebView.loadUrl(javascript);
			}
		}

		String javascript = "javascript:window.AndroidDic.processHtml('" + url + "', document.getElementsByTagName('html')[0].innerHTML);";
		mWebView.loadUrl(javascript);

		pageLoadStartTime = null;
	}

	/**
	 * Takes no action; URL overrides are left to DictionaryWebViewClient.
	 */
	@Override
	public void shouldOverrideUrlLoading(String url) {

	}
}
