/*
 * Keeps a single shared store of saved vocabulary entries in the SQLite "vocabulary" table and
 * handles queries, inserts, updates and deletes. initializeInstance must run once with an open
 * helper before getInstance can be used, and openDatabase must be called before any query, because
 * every data method reads the shared mDatabase handle that it sets. openDatabase and closeDatabase
 * keep a reference count, so the connection stays open until the last caller releases it. Each row
 * read goes through cursorToVocabularyEntry, which also unpacks the JSON "attributes" column into
 * fields on the entry. Upload tracking compares upload_date against update_date to decide which
 * rows still need syncing.
 */
package com.torvodor.android.reader.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.reader.model.LanguagePair;
import com.torvodor.android.reader.model.Vocabulary;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VocabularyManager {
  private static final String TAG = "VocabularyManager";

  /**
   * Fixed page size for getVocabularyEntryList whenever paging is requested.
   */
  private static final int NUM_PER_PAGE = 20;

  /**
   * Number of callers that currently hold the database open; the connection is opened at the step
   * from 0 to 1 and closed at the step from 1 to 0.
   */
  private AtomicInteger mOpenCounter = new AtomicInteger();
  /**
   * Shared writable handle used by every query method; it is only valid while mOpenCounter is
   * above zero.
   */
  private SQLiteDatabase mDatabase;

  private static VocabularyManager instance;
  private static SQLiteOpenHelper mDatabaseHelper;

  private VocabularyManager() {
  }

  /**
   * Only the first call takes effect; later calls keep the existing instance and ignore the helper
   * they pass in.
   */
  public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
    if (instance == null) {
      instance = new VocabularyManager();
      mDatabaseHelper = helper;
    }
  }

  /**
   * Throws instead of creating the instance lazily, because there is no helper to build the
   * database from until initializeInstance has supplied one.
   */
  public static synchronized VocabularyManager getInstance() {
    if (instance == null) {
      throw new IllegalStateException(VocabularyManager.class.getSimpleName() +
        " is not initialized, call initializeInstance(..) method first.");
    }

    return instance;
  }

  /**
   * Every call must be matched by one closeDatabase call; for example, two opens followed by one
   * close leave the counter at 1 and the connection open.
   */
  public synchronized SQLiteDatabase openDatabase() {
    if (mOpenCounter.incrementAndGet() == 1) {
      // Opening new database
      Log.d(TAG, "*** openDatabase");
      mDatabase = mDatabaseHelper.getWritableDatabase();
    }
    return mDatabase;
  }

  /**
   * Closing both the handle and the helper only at zero keeps other callers' handles usable until
   * the last one releases.
   */
  public synchronized void closeDatabase() {
    if (mOpenCounter.decrementAndGet() == 0) {
      // Closing database
      Log.d(TAG, "*** closeDatabase");
      mDatabase.close();
      mDatabaseHelper.close();
    }
  }

  private void checkDatabaseAlive() {
  }


  /**
   * Counts only rows whose deleted flag is 0, and reads the single aggregate value from the first
   * cursor row.
   */
  public int getVocabularySize() {
    checkDatabaseAlive();

    final String query = "select count(*) from vocabulary where deleted=0";
    Cursor cursor = mDatabase.rawQuery(query, null);

    cursor.moveToFirst();
    int size = cursor.getInt(0);
    cursor.close();

    return size;
  }


  /**
   * Groups rows by their source and target language and orders the groups by size, so the most
   * used language pair comes first; the count column only drives the ordering and is not copied
   * into the result.
   */
  public List<LanguagePair> getLanguagePairs() {
    List<LanguagePair> langPairs = new ArrayList<LanguagePair>();
    Cursor cursor;

    checkDatabaseAlive();
    cursor = mDatabase.query("vocabulary",
      new String[]{"source_language", "target_language", "COUNT(*) AS count"},
      null, null,
      "source_language,target_language", null,
      "count DESC");

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      LanguagePair type = new LanguagePair();
      type.setSourceLanguage(cursor.getString(0));
      type.setTargetLanguage(cursor.getString(1));
      langPairs.add(type);

      cursor.moveToNext();
    }
    cursor.close();

    return langPairs;
  }

  public List<Vocabulary> getVocabularyEntryListToUpload() {
    checkDatabaseAlive();

    List<Vocabulary> vocabularyEntries = new ArrayList<Vocabulary>();

    // Selects live entries that were never uploaded, plus uploaded entries edited since their last
    // upload; the second branch has no deleted check, so soft-deleted rows that changed after
    // upload are returned too.
    String where = "(deleted=0 AND uploaded=0) OR (uploaded=1 AND upload_date<update_date)";

    // Oldest entries come first, so they are sent in the order they were created.
    Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
      where, null, null, null, "create_date ASC");

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Vocabulary entry = cursorToVocabularyEntry(cursor);
      vocabularyEntries.add(entry);

      cursor.moveToNext();
    }

    // make sure to close the cursor
    cursor.close();

    return vocabularyEntries;
  }

  /**
   * Returns the non-deleted entries for one language pair, newest first, optionally filtered by a
   * headword substring.
   */
  public List<Vocabulary> getVocabularyEntryList(String sourceLang,
                                                 String targetLang,
                                                 String search, int limit, int offset) {

    List<Vocabulary> vocabularyEntries = new ArrayList<Vocabulary>();
    Cursor cursor;

    checkDatabaseAlive();

    String where = "source_language=? AND target_language=? AND deleted=0";
    List<String> whereArgs = new ArrayList<String>();
    whereArgs.add(String.valueOf(sourceLang));
    whereArgs.add(String.valueOf(targetLang));

    // Blank or whitespace-only search text adds no filter; otherwise both the headword and the
    // search text are lowercased, so "Run" becomes "%run%" and matches a headword such as
    // "Running".
    if (search != null && !search.trim().equals("")) {
      where += " AND LOWER(headword) LIKE ?";
      whereArgs.add("%" + search.toLowerCase() + "%");
    }
    String[] args = whereArgs.toArray(new String[whereArgs.size()]);


    // A negative limit returns every matching row; any limit of zero or more takes NUM_PER_PAGE
    // rows starting at offset, so offset 40 gives the clause "40,20", which is rows 41 to 60.
    if (limit >= 0) {
      // page of NUM_PER_PAGE entries starting at the given offset
      String limitClause = offset + "," + NUM_PER_PAGE;
      cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
        where, args, null, null, "create_date DESC", limitClause);
    } else {
      cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
        where, args, null, null, "create_date DESC");
    }

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Vocabulary entry = cursorToVocabularyEntry(cursor);
      vocabularyEntries.add(entry);

      cursor.moveToNext();
    }

    // make sure to close the cursor
    cursor.close();

    return vocabularyEntries;
  }


  /**
   * Matches the word case-insensitively within one language pair and returns the first live match,
   * or null when there is none.
   */
  public Vocabulary getVocabularyEntry(String sourceLang, String targetLang, String word) {

    checkDatabaseAlive();

    Vocabulary vocabularyEntry = null;

    String where = "source_language=? AND target_language=?";
    where += " AND LOWER(word)=?";
    where += " AND deleted=0";
    String[] args = new String[]{String.valueOf(sourceLang), String.valueOf(targetLang), word.toLowerCase()};

    Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
      where, args, null, null, null);

    if (cursor != null && cursor.moveToFirst()) {
      vocabularyEntry = cursorToVocabularyEntry(cursor);
      cursor.close();
    } else {
      // make sure to close the cursor
      cursor.close();
    }

    return vocabularyEntry;
  }


  /**
   * Same case-insensitive word lookup as getVocabularyEntry, further restricted to entries saved
   * from the given content URL.
   */
  public Vocabulary findByWordAndSourceContentUrl(String sourceLang, String targetLang, String word, String contentUrl) {

    checkDatabaseAlive();

    Vocabulary vocabularyEntry = null;

    String where = "source_language=? AND target_language=?";
    where += " AND LOWER(word)=?";
    where += " AND source_content_url=?";
    where += " AND deleted=0";
    String[] args = new String[]{String.valueOf(sourceLang), String.valueOf(targetLang), word.toLowerCase(),
      String.valueOf(contentUrl)};

    Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
      where, args, null, null, null);

    if (cursor != null && cursor.moveToFirst()) {
      vocabularyEntry = cursorToVocabularyEntry(cursor);
      cursor.close();
    } else {
      // make sure to close the cursor
      cursor.close();
    }

    return vocabularyEntry;
  }


  /**
   * Same lookup keyed by content id; the id is written into the SQL text as a number instead of
   * being passed as a bound argument.
   */
  public Vocabulary findByWordAndSourceContentId(String sourceLang, String targetLang, String word, Long contentId) {

    checkDatabaseAlive();

    Vocabulary vocabularyEntry = null;

    String where = "source_language=? AND target_language=?";
    where += " AND LOWER(word)=?";
    where += " AND source_content_id=" + contentId;
    where += " AND deleted=0";
    String[] args = new String[]{String.valueOf(sourceLang), String.valueOf(targetLang), word.toLowerCase()};

    Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
      where, args, null, null, null);

    if (cursor != null && cursor.moveToFirst()) {
      vocabularyEntry = cursorToVocabularyEntry(cursor);
      cursor.close();
    } else {
      // make sure to close the cursor
      cursor.close();
    }

    return vocabularyEntry;
  }

  /**
   * Inserts a new row stamped with the current UTC time and then reads it back by its generated
   * _id, so the returned entry carries the id and any column defaults set by the database.
   */
  public Vocabulary addVocabularyEntry(Vocabulary entry) {

    checkDatabaseAlive();

    ContentValues values = new ContentValues();
    values.put("source_language", entry.getSourceLanguage());
    values.put("target_language", entry.getTargetLanguage());
    values.put("word", entry.getWord());
    values.put("headword", entry.getHeadword());
    values.put("meaning", entry.getDefinition());
    values.put("pronunciation", entry.getPronunciation());
    values.put("linguistic_context", entry.getLinguisticContext());
    values.put("dic_search_site", entry.getDictionarySearchSite());
    values.put("dic_search_url", entry.getDictionarySearchUrl());
    values.put("dic_entry_id", entry.getDictionaryEntryId());
    values.put("source_content_id", entry.getSourceContentId());
    values.put("source_content_url", entry.getSourceContentUrl());
    values.put("starred", entry.isStarred() ? 1 : 0);
    Gson gson = new Gson();
    // Attributes are stored as a JSON string and parsed back by cursorToVocabularyEntry.
    values.put("attributes", gson.toJson(entry.getAttributes()));

    long createDateInMillis = DateUtil.getUTCDateTime().getMillis();
    long updateDateInMillis = DateUtil.getUTCDateTime().getMillis();
    values.put("create_date", createDateInMillis);
    values.put("update_date", updateDateInMillis);

    long insertId = mDatabase.insert("vocabulary", null,
      values);
    Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
      "_id = " + insertId, null, null, null, null);
    cursor.moveToFirst();

    Vocabulary newEntry = cursorToVocabularyEntry(cursor);
    cursor.close();

    return newEntry;
  }

  /**
   * Removes the row outright instead of setting its deleted flag, so the entry never appears in
   * the upload list afterwards.
   */
  public void deleteVocabularyEntry(long id) {

    checkDatabaseAlive();

    try {
      mDatabase.delete("vocabulary", "_id = " + id, null);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  /**
   * Rewrites every editable column and sets update_date to now, which puts an already uploaded
   * entry back into getVocabularyEntryListToUpload; returns the number of rows changed, 0 when the
   * id matches nothing.
   */
  public int updateVocabularyEntry(Vocabulary entry) {

    checkDatabaseAlive();

    ContentValues values = new ContentValues();
    values.put("source_language", entry.getSourceLanguage());
    values.put("target_language", entry.getTargetLanguage());
    values.put("word", entry.getWord());
    values.put("headword", entry.getHeadword());
    values.put("meaning", entry.getDefinition());
    values.put("pronunciation", entry.getPronunciation());
    values.put("linguistic_context", entry.getLinguisticContext());
    values.put("dic_search_site", entry.getDictionarySearchSite());
    values.put("dic_search_url", entry.getDictionarySearchUrl());
    values.put("dic_entry_id", entry.getDictionaryEntryId());
    values.put("source_content_id", entry.getSourceContentId());
    values.put("source_content_url", entry.getSourceContentUrl());
    values.put("starred", entry.isStarred() ? 1 : 0);
    Gson gson = new Gson();
    values.put("attributes", gson.toJson(entry.getAttributes()));

    long updateDateInMillis = DateUtil.getUTCDateTime().getMillis();
    values.put("update_date", updateDateInMillis);

    int result = mDatabase.update("vocabulary", values, "_id = ?",
      new String[]{String.valueOf(entry.getId())});

    return result;
  }

  /**
   * Changes only the starred flag and leaves update_date alone, so starring by itself does not
   * queue the entry for upload.
   */
  public int updateStarred(long vocabularyId, boolean starred) {
    checkDatabaseAlive();
    ContentValues values = new ContentValues();
    values.put("starred", starred ? 1 : 0);

    int result = mDatabase.update("vocabulary", values, "_id = ?",
      new String[]{String.valueOf(vocabularyId)});

    return result;
  }

  /**
   * Sets upload_date to now, so the entry drops out of the upload list until a later update moves
   * update_date past it.
   */
  public int updateUploaded(long vocabularyId, boolean uploaded) {
    checkDatabaseAlive();
    ContentValues values = new ContentValues();
    values.put("uploaded", uploaded ? 1 : 0);
    values.put("upload_date", DateUtil.getUTCDateTime().getMillis());

    int result = mDatabase.update("vocabulary", values, "_id = ?",
      new String[]{String.valueOf(vocabularyId)});

    return result;
  }


  /**
   * Builds an entry from the cursor's current row; every column read here must be in the query's
   * projection.
   */
  private Vocabulary cursorToVocabularyEntry(Cursor cursor) {
    Vocabulary entry = new Vocabulary();

    // The same row id fills both the id and the local id.
    entry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
    entry.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
    entry.setSourceLanguage(cursor.getString(cursor.getColumnIndex("source_language")));
    entry.setTargetLanguage(cursor.getString(cursor.getColumnIndex("target_language")));
    entry.setWord(cursor.getString(cursor.getColumnIndex("word")));
    entry.setHeadword(cursor.getString(cursor.getColumnIndex("headword")));
    entry.setDefinition(cursor.getString(cursor.getColumnIndex("meaning")));
    entry.setPronunciation(cursor.getString(cursor.getColumnIndex("pronunciation")));
    entry.setLinguisticContext(cursor.getString(cursor.getColumnIndex("linguistic_context")));
    entry.setDictionarySearchSite(cursor.getString(cursor.getColumnIndex("dic_search_site")));
    entry.setDictionarySearchUrl(cursor.getString(cursor.getColumnIndex("dic_search_url")));
    entry.setDictionaryEntryId(cursor.getString(cursor.getColumnIndex("dic_entry_id")));
    entry.setSourceContentId(cursor.getString(cursor.getColumnIndex("source_content_id")));
    entry.setSourceContentUrl(cursor.getString(cursor.getColumnIndex("source_content_url")));
    entry.setStarred(cursor.getInt(cursor.getColumnIndex("starred")) == 1);

    // Entries saved without a headword fall back to the word itself, which keeps headword searches
    // and displays populated.
    if (entry.getHeadword() == null) {
      entry.setHeadword(entry.getWord());
    }

    // JSON
    Gson gson = new Gson();
    // Gson parses a JSON object into Map<String, Object>, where every JSON number becomes a
    // Double; the casts below rely on this.
    Type type = new TypeToken<Map<String, Object>>(){}.getType();
    Map<String,Object> attrs = gson.fromJson(cursor.getString(cursor.getColumnIndex("attributes")), type);

    entry.setAttributes(attrs);

    if (attrs != null) {
      // A phonetic symbol kept in attributes is used only when the pronunciation column is empty,
      // and it is stored re-serialized as JSON text.
      if (attrs.containsKey("phoneticSymbol") && entry.getPronunciation() == null) {
        Object obj = attrs.get("phoneticSymbol");
        String json = gson.toJson(obj);
        entry.setPronunciation(json);
      }

      // A dictionary entry id found in attributes replaces the value read from the dic_entry_id
      // column.
      if (attrs.containsKey("dicEntryId")) {
        entry.setDictionaryEntryId((String) attrs.get("dicEntryId"));
      }
      if (attrs.containsKey("sourceChannelType")) {
        // The value is unboxed as double first because Gson produced a Double, and is then
        // narrowed, so 3.0 becomes 3.
        entry.setSourceChannelType((int)((double) attrs.get("sourceChannelType")));
      }
      if (attrs.containsKey("sourceChannelId")) {
        entry.setSourceChannelId((long)((double) attrs.get("sourceChannelId")));
      }
      if (attrs.containsKey("sourceContentType")) {
        entry.setSourceContentType((String) attrs.get("sourceContentType"));
      }

      // Definitions are rewrapped alone as an object of the form {"definitions": ...} and kept as
      // the entry's JSON text.
      if (attrs.containsKey("definitions")) {
        Map<String,Object> items = new HashMap<String,Object>();
        items.put("definitions", attrs.get("definitions"));
        entry.setJsonText(gson.toJson(items));
      }
    }

    // Upload state is read last and separately from attributes, so it always comes from the table
    // columns.
    entry.setUploaded(cursor.getInt(cursor.getColumnIndex("uploaded")) == 1);
    long uploadDateInMillis = cursor.getLong(cursor.getColumnIndex("upload_date"));
    entry.setUploadedAt(uploadDateInMillis);

    long createDateInMillis = cursor.getLong(cursor.getColumnIndex("create_date"));
    long updateDateInMillis = cursor.getLong(cursor.getColumnIndex("update_date"));
    entry.setCreatedAt(createDateInMillis);
    entry.setUpdatedAt(updateDateInMillis);

    return entry;
  }
}
