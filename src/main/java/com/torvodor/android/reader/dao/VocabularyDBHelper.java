/*
 * Manages the SQLite database that stores saved vocabulary words, holding a single table called
 * vocabulary. It defines public name constants for that table's 23 columns, the CREATE statement
 * used for new installs, and an in-place migration from schema version 1. Android calls onCreate
 * when the database file does not exist yet, and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. COLUMNS lists every column in the same order as the CREATE statement, so it
 * can be passed as a full query projection.
 */
package com.torvodor.android.reader.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VocabularyDBHelper extends SQLiteOpenHelper {

    public static final String TABLE_VOCABULARY = "vocabulary";

    /**
     * Android's CursorAdapter requires a column named "_id", and this is that key. It
     * auto-increments, so ids of deleted rows are not handed out again.
     */
    public static final String   COLUMN_ID = "_id";
    public static final String   COLUMN_SOURCE_LANGUAGE = "source_language";
    public static final String   COLUMN_TARGET_LANGUAGE = "target_language";
    public static final String   COLUMN_WORD = "word";
    public static final String   COLUMN_HEADWORD = "headword";
    public static final String   COLUMN_MEANING = "meaning";
    public static final String   COLUMN_PRONUNCIATION = "pronunciation";
    public static final String   COLUMN_LINGUISTIC_CONTEXT = "linguistic_context";
    public static final String   COLUMN_DIC_SEARCH_SITE = "dic_search_site";
    public static final String   COLUMN_DIC_SEARCH_URL = "dic_search_url";
    public static final String   COLUMN_DIC_ENTRY_ID = "dic_entry_id";
    public static final String   COLUMN_SRC_CONTENT_ID = "source_content_id";
    public static final String   COLUMN_SRC_CONTENT_URL = "source_content_url";

    /**
     * These flags are stored as integers, since SQLite has no boolean type. They default to 0,
     * except save_count, which starts at 1 for a newly inserted word.
     */
    public static final String   COLUMN_STARRED = "starred";
    public static final String   COLUMN_SAVE_COUNT = "save_count";
    public static final String   COLUMN_ATTRIBUTES = "attributes";
    public static final String   COLUMN_DELETED = "deleted";
    public static final String   COLUMN_UPLOADED = "uploaded";
    public static final String   COLUMN_LOG_YN = "log_yn";
    /**
     * All date columns are integers with no default, so they stay null unless an insert or update
     * sets them.
     */
    public static final String   COLUMN_UPLOAD_DATE = "upload_date";
    public static final String   COLUMN_CREATE_DATE = "create_date";
    public static final String   COLUMN_UPDATE_DATE = "update_date";
    public static final String   COLUMN_DELETE_DATE = "delete_date";

    private static final String DATABASE_NAME = "vocabulary.db";
    /**
     * Raising this value makes Android call onUpgrade on existing installs. A matching case must
     * be added there, otherwise those tables keep their old columns.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String DATABASE_CREATE =
        "CREATE TABLE " + TABLE_VOCABULARY + "(" +
        COLUMN_ID + " integer primary key autoincrement, " +
        COLUMN_SOURCE_LANGUAGE + " text not null, " +
        COLUMN_TARGET_LANGUAGE + " text not null, " +
        COLUMN_WORD + " text not null, " +
        COLUMN_HEADWORD + " text not null, " +
        COLUMN_MEANING + " text, " +
        COLUMN_PRONUNCIATION + " text, " +
        COLUMN_LINGUISTIC_CONTEXT + " text, " +
        COLUMN_DIC_SEARCH_SITE + " text, " +
        COLUMN_DIC_SEARCH_URL + " text, " +
        COLUMN_DIC_ENTRY_ID + " text, " +
        COLUMN_SRC_CONTENT_ID + " text, " +
        COLUMN_SRC_CONTENT_URL + " text, " +
        COLUMN_STARRED + " integer default 0, " +
        COLUMN_SAVE_COUNT + " integer default 1, " +
        COLUMN_ATTRIBUTES + " text, " +
        COLUMN_DELETED + " integer default 0, " +
        COLUMN_UPLOADED + " integer default 0, " +
        COLUMN_LOG_YN + " integer default 0, " +
        COLUMN_UPLOAD_DATE + " integer, " +
        COLUMN_CREATE_DATE + " integer, " +
        COLUMN_UPDATE_DATE + " integer, " +
        COLUMN_DELETE_DATE + " integer" +
        ");";

    /**
     * The order matches the CREATE statement, so a cursor from a query with this projection has
     * each column at the index of its position here.
     */
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_SOURCE_LANGUAGE,
            COLUMN_TARGET_LANGUAGE,
            COLUMN_WORD,
            COLUMN_HEADWORD,
            COLUMN_MEANING,
            COLUMN_PRONUNCIATION,
            COLUMN_LINGUISTIC_CONTEXT,
            COLUMN_DIC_SEARCH_SITE,
            COLUMN_DIC_SEARCH_URL,
            COLUMN_DIC_ENTRY_ID,
            COLUMN_SRC_CONTENT_ID,
            COLUMN_SRC_CONTENT_URL,
            COLUMN_STARRED,
            COLUMN_SAVE_COUNT,
            COLUMN_ATTRIBUTES,
            COLUMN_DELETED,
            COLUMN_UPLOADED,
            COLUMN_LOG_YN,
            COLUMN_UPLOAD_DATE,
            COLUMN_CREATE_DATE,
            COLUMN_UPDATE_DATE,
            COLUMN_DELETE_DATE
    };

    public VocabularyDBHelper(Context context) {
        // A null cursor factory means the default cursors are used. The file is opened or created
        // only when a readable or writable database is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once for a new database file, which is then stamped with DATABASE_VERSION, so
        // onUpgrade is not called for it.
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(VocabularyDBHelper.class.getName(),
            "Upgrading database from version " + oldVersion + " to "
                + newVersion);

        // Only version 1 needs changes. Any other old version falls to the default branch and is
        // left as it is.
        switch (oldVersion) {
            case 1:
                try {
                    // All eleven ALTER statements run in one transaction, so either every column
                    // is added or none are.
                    db.beginTransaction();

                    // Columns added here are nullable, including headword, which new installs
                    // declare as not null. Code that reads headword has to allow for null in rows
                    // that came from version 1.
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_HEADWORD + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_PRONUNCIATION + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_LINGUISTIC_CONTEXT + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_DIC_SEARCH_SITE + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_DIC_SEARCH_URL + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_DIC_ENTRY_ID + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_SRC_CONTENT_ID + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_SRC_CONTENT_URL + " text");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_UPLOADED + " integer default 0");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_LOG_YN + " integer default 0");
                    db.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_UPLOAD_DATE + " integer");

                    // Without this mark, endTransaction rolls back every ALTER above.
                    db.setTransactionSuccessful();
                } catch (IllegalStateException e) {
                    Log.e(VocabularyDBHelper.class.getName(), e.getMessage(), e);
                } finally {
                    db.endTransaction();
                }
                break;

            default:
                break;
        }
    }

}
