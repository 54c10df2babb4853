/*
 * Loads the dictionary site list from the raw resource dictionarysites and checks how
 * getDictionarySite chooses a site for a source and target language. A listed pair gives its
 * default entry. An unlisted pair gives the wildcard template, with its languages and search URL
 * filled in.
 */
package com.torvodor.android.reader.dao;

import static org.junit.Assert.assertEquals;

import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.DictionarySite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionarySiteManagerTest {

    /**
     * Built once for each test instance from the Robolectric application context. Both tests only
     * read from it.
     */
    private final DictionarySiteManager mManager =
            new DictionarySiteManager(RuntimeEnvironment.getApplication(), R.raw.dictionarysites);

    @Test
    public void picksTheDefaultSiteOfTheLanguagePair() {
        assertEquals("en-ko-naver", mManager.getDictionarySite("en", "ko").getId());
        // en-zh-TW has two entries; only the one marked default is kept.
        assertEquals("en-zh-TW-cambridge", mManager.getDictionarySite("en", "zh-TW").getId());
    }

    @Test
    public void fallsBackToTheTemplateWithTheLanguagesFilledIn() {
        DictionarySite site = mManager.getDictionarySite("fr", "de");
        assertEquals("google-translate", site.getId());
        assertEquals("fr", site.getSourceLanguage());
        assertEquals("de", site.getTargetLanguage());
        // Only the sl and tl values are filled in for fr and de. The $search token is left as it
        // stands.
        assertEquals("https://translate.google.com/m/translate?sl=fr&tl=de&q=$search", site.getUrl());
        // The template itself is left as it was.
        assertEquals("*", mManager.getDictionarySite("*", "*").getSourceLanguage());
    }
}
