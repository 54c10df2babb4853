/*
 * Looks up dictionary sites for language pairs from a JSON array stored in a raw Android resource.
 * loadItems parses the resource with Gson and keeps only entries that are in use and marked
 * default, keyed by "source-target". Both public methods parse the resource again on every call,
 * because nothing is cached. getDictionarySite tries the exact pair first, then a wildcard "*-*"
 * entry whose URL template is filled with the two language codes, and then the source language
 * paired with "en". Read failures are logged, and the caller gets an empty map or null rather than
 * an exception.
 */
package com.torvodor.android.reader.dao;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.android.reader.model.DictionarySite;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class DictionarySiteManager {

    private static final String TAG = DictionarySiteManager.class.getSimpleName();
    
	private Context mContext;
	private int mRawResourceId;
	
	/**
	 * Target language for the last fallback in getDictionarySite, after both the exact pair and
	 * the wildcard have missed.
	 */
	private static final String DEFAULT_TARGET_LANG = "en";
	
	public DictionarySiteManager(Context context, int rawResourceId) {
		mContext = context;
		mRawResourceId = rawResourceId;
	}

	/**
	 * The annotation covers the anonymous TypeToken subclass below, which would otherwise trigger
	 * a missing-serialVersionUID warning.
	 */
	@SuppressWarnings("serial")
    private Map<String, DictionarySite> loadItems(int rawResourceId) throws IOException {
		Map<String, DictionarySite> items = new HashMap<String, DictionarySite>();
		
		InputStream raw_data = mContext.getResources().openRawResource(rawResourceId);
		Gson gson = new Gson();
		String jsonString = IOUtils.toString(raw_data, "UTF-8");
		// The anonymous subclass keeps the generic type List<DictionarySite> available at runtime,
		// so Gson builds DictionarySite objects instead of generic maps.
		Type type = new TypeToken<List<DictionarySite>>(){}.getType();
		List<DictionarySite> itemList = gson.fromJson(jsonString, type);
		
		for (DictionarySite site : itemList) {
			// Only sites in use that are marked default are kept. A later site with the same
			// language pair replaces an earlier one.
			if (site.getUsage() == DictionarySite.USAGE_YES && site.isDefault()) {
				Log.d(TAG, "*** dictionary site = " + site.getName() + ": " + site.getSourceLanguage() + "-" + site.getTargetLanguage());
				// Keys look like "de-en". A wildcard entry with both languages set to "*" is
				// stored under "*-*", which is the key getDictionarySite checks.
				items.put(site.getSourceLanguage() + "-" + site.getTargetLanguage(), site);
			}
		}

		raw_data.close();
		
		return items;
	}
	
	/**
	 * On an IOException the empty map created here is returned, so callers never receive null.
	 */
	public Map<String, DictionarySite> getDictionarySiteMap() {
		Map<String, DictionarySite> siteMap = new HashMap<String, DictionarySite>();
		
		try {
			siteMap = loadItems(mRawResourceId);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return siteMap;
	}
	
	public DictionarySite getDictionarySite(String sourceLanguage, String targetLanguage) {
	    Log.d(TAG, "*** sourceLanguage = " + sourceLanguage + ", targetLanguage = " + targetLanguage);
		DictionarySite dicSite = null;
		// Starting from an empty map keeps containsKey and get working below even if loading
		// fails.
		Map<String, DictionarySite> siteMap = new HashMap<String, DictionarySite>();
		
		try {
			siteMap = loadItems(mRawResourceId);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		/**
		 * Get DictionarySite
		 */
		if (siteMap.containsKey(sourceLanguage + "-" + targetLanguage)) {
			dicSite = siteMap.get(sourceLanguage + "-" + targetLanguage);
		}

		if (dicSite == null) {
		    // The wildcard entry is used to build a new DictionarySite that is edited below, so
		    // the entry held in the map is not the object that gets edited.
		    DictionarySite fallbackDicSite = siteMap.get("*-*") != null ? new DictionarySite(siteMap.get("*-*")) : null;
		    if (fallbackDicSite != null) {
		        fallbackDicSite.setSourceLanguage(sourceLanguage);
		        fallbackDicSite.setTargetLanguage(targetLanguage);
                // replaceAll takes a regex, so the dollar sign is escaped. For example, with a
                // template ".../$sourceLang/$targetLang" and the pair de, fr, the URL becomes
                // ".../de/fr".
                fallbackDicSite.setUrl(fallbackDicSite.getUrl().replaceAll("\\$sourceLang", sourceLanguage).replaceAll("\\$targetLang", targetLanguage));
                dicSite = fallbackDicSite;
		    } else {
		        // This can still be null when there is no "source-en" entry. The log line uses
		        // display names, so "de" is logged as "German" under an English default locale.
		        dicSite = siteMap.get(sourceLanguage + "-" + DEFAULT_TARGET_LANG);
		        String fromlang = new Locale(sourceLanguage).getDisplayLanguage();
		        String tolang = new Locale(DEFAULT_TARGET_LANG).getDisplayLanguage();
		        String dicName = fromlang + "-" + tolang;
		        Log.e(TAG, "*** Unsupported dictionary site: " + dicName);
		    }
		}
		
		if (dicSite != null) {
			Log.d(TAG, "*** Loaded user dictionary: " + dicSite.getUrl());
		} else {
			Log.d(TAG, "*** Unable to load user dictionary: null");
		}
		
		return dicSite;
	}

}
