/*
 * Gathers the string names of preference files (PREF_NAME_*) and preference keys (PREF_KEY_*) in
 * one place, so that every caller reading or writing a setting uses the same spelling.
 */
package com.torvodor.android.reader.model;

public class PrefConsts {

    public static final String PREF_NAME_CONF = "conf";

    public static final String PREF_NAME_DICTIONARY_SEARCH_VIEW = "dictionary.search.view";
    public static final String PREF_NAME_SITE_WEBVIEW = "site.webview";
    public static final String PREF_NAME_DICTIONARY_WEBVIEW_FONT_SIZE = "dictionary.webview.font.size";
    public static final String PREF_NAME_SITE_WEBVIEW_FONT_SIZE = "site.webview.font.size";
    public static final String PREF_NAME_SITE_WEBVIEW_PAGE_LANGUAGE = "site.webview.page.language";

    public static final String PREF_KEY_LANGUAGE = "prefLanguage";

    public static final String PREF_KEY_DICTIONARY_SEARCH_VIEW_MODE = "dictionary.search.view.mode";
    public static final String PREF_KEY_BOTTOM_NAVIGATION_CURRENT_ITEM = "bottom.navigation.current.item";

}
