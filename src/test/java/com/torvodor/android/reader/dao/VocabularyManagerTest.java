/*
 * Exercises VocabularyManager against a real SQLite file under Robolectric. It covers saving
 * words, finding them by word and page URL whatever the case, listing language pairs, starring and
 * deleting, and opening a database left at schema version 1. Each test starts from
 * TestSupport.freshState and reaches the store through open(), which registers a new
 * VocabularyDBHelper as the singleton before opening it. tearDown closes whatever open() set.
 */
package com.torvodor.android.reader.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.model.LanguagePair;
import com.torvodor.android.reader.model.Vocabulary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VocabularyManagerTest {

    private Context mContext;
    /**
     * Set only by open(), so it stays null in a test that fails before opening; tearDown checks
     * for that.
     */
    private VocabularyManager mManager;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (mManager != null) {
            mManager.closeDatabase();
        }
    }

    /** Opens the store as the screens do. */
    private VocabularyManager open() {
        // A new helper is registered each time, so the singleton opens whatever database file
        // exists at that moment, including the version 1 file the upgrade test writes first.
        VocabularyManager.initializeInstance(new VocabularyDBHelper(mContext));
        mManager = VocabularyManager.getInstance();
        mManager.openDatabase();
        return mManager;
    }

    private static Vocabulary word(String src, String tgt, String word, String page) {
        Vocabulary v = new Vocabulary();
        v.setSourceLanguage(src);
        v.setTargetLanguage(tgt);
        v.setWord(word);
        v.setHeadword(word);
        // The definition is made from the word, so an assertion can tell which row came back, for
        // example "def of Apple".
        v.setDefinition("def of " + word);
        v.setSourceContentUrl(page);
        return v;
    }

    @Test
    public void keepsWordsByLanguagePair() {
        VocabularyManager manager = open();
        // Only this first returned entry is kept, because its id is needed below for starring and
        // deleting.
        Vocabulary saved = manager.addVocabularyEntry(word("en", "ko", "Apple", "http://a.example/1"));
        manager.addVocabularyEntry(word("en", "ko", "pear", "http://a.example/1"));
        manager.addVocabularyEntry(word("ja", "ko", "猫", "http://a.example/2"));

        // Saved as "Apple" and found with "apple" on the same page URL. The same word on page 2
        // gives null, so the URL is part of the match.
        assertEquals("def of Apple", manager.findByWordAndSourceContentUrl("en", "ko", "apple", "http://a.example/1").getDefinition());
        assertNull(manager.findByWordAndSourceContentUrl("en", "ko", "apple", "http://a.example/2"));
        // All three rows count, whatever their language pair.
        assertEquals(3, manager.getVocabularySize());

        List<LanguagePair> pairs = manager.getLanguagePairs();
        // Three words give two pairs: en-ko with two words and ja-ko with one. en-ko is expected
        // first.
        assertEquals(2, pairs.size());
        assertEquals("en", pairs.get(0).getSourceLanguage());
        assertEquals("ko", pairs.get(0).getTargetLanguage());
        // With the trailing null, 0, 0 arguments, every en-ko row still comes back, two of them.
        assertEquals(2, manager.getVocabularyEntryList("en", "ko", null, 0, 0).size());
        assertEquals("猫", manager.getVocabularyEntryList("ja", "ko", null, 0, 0).get(0).getWord());

        // Starring by id shows up in a lookup by word, so both address the same row.
        manager.updateStarred(saved.getId(), true);
        assertTrue(manager.getVocabularyEntry("en", "ko", "apple").isStarred());

        // After the delete the count drops from 3 to 2, and the word lookup gives null.
        manager.deleteVocabularyEntry(saved.getId());
        assertEquals(2, manager.getVocabularySize());
        assertNull(manager.getVocabularyEntry("en", "ko", "apple"));
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAndKeepsItsRows() {
        // The table as version 1 made it: the version 2 columns without those onUpgrade adds.
        File file = mContext.getDatabasePath("vocabulary.db");
        // The databases folder may not exist yet in a fresh app, and openOrCreateDatabase needs
        // its parent folder in place.
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE vocabulary(_id integer primary key autoincrement, source_language text not null, "
                + "target_language text not null, word text not null, meaning text, starred integer default 0, "
                + "save_count integer default 1, attributes text, deleted integer default 0, create_date integer, "
                + "update_date integer, delete_date integer);");
        ContentValues row = new ContentValues();
        row.put("source_language", "en");
        row.put("target_language", "ko");
        row.put("word", "journey");
        // The definition sits in the old meaning column, and the upgraded row must hand it back
        // through getDefinition.
        row.put("meaning", "여행");
        row.put("create_date", 1L);
        v1.insert("vocabulary", null, row);
        // A stored user version of 1 is what the helper compares with its own when open() follows,
        // so the upgrade path runs on this file.
        v1.setVersion(1);
        // Closed before open(), so the helper is the only one holding the file.
        v1.close();

        VocabularyManager manager = open();
        Vocabulary old = manager.getVocabularyEntry("en", "ko", "journey");
        assertEquals("여행", old.getDefinition());
        // The version 1 table has no headword column, yet the migrated row reports journey as its
        // headword.
        assertEquals("journey", old.getHeadword());
        assertFalse(old.isStarred());

        // The new row must store a sourceContentUrl, a column the version 1 table lacks.
        manager.addVocabularyEntry(word("en", "ko", "climate", "http://a.example/1"));
        // One migrated row plus one new row makes two.
        assertEquals(2, manager.getVocabularySize());
        assertEquals("http://a.example/1",
                manager.findByWordAndSourceContentUrl("en", "ko", "climate", "http://a.example/1").getSourceContentUrl());
    }
}
