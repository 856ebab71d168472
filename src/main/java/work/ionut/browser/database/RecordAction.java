/*
 * Stores and reads bookmarks, history and downloads in three SQLite tables of the same shape
 * (TITLE, URL, TIME) through static methods that work on a database the caller opens and keeps
 * open. The add methods accept a Record only when its title and URL are non-blank and its time is
 * not negative, and they store trimmed strings. The list methods turn rows into Records through
 * getRecord, largest TIME first. TIME is the key for updating bookmarks and for deleting history
 * and download rows, while bookmarks are deleted and looked up by URL.
 */
package work.ionut.browser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class RecordAction {

    //Adds a bookmark to the database.
    public static boolean addBookmark(Record record, SQLiteDatabase mSQLiteDatabase) {
        if(record != null && record.getTitle() != null && !record.getTitle().trim().isEmpty()) {
            if (record.getURL() != null && !record.getURL().trim().isEmpty()) {
                if (record.getTime() >= 0) {
                    ContentValues values = new ContentValues();
                    values.put("TITLE", record.getTitle().trim());
                    values.put("URL", record.getURL().trim());
                    values.put("TIME", record.getTime());
                    mSQLiteDatabase.insert("BOOKMARKS", null, values);
                    return true;
                }
            }
        }
        return false;
    }

    //Adds a history record to the table.
    public static boolean addHistory(Record record, SQLiteDatabase mSQLiteDatabase) {
        if(record != null && record.getTitle() != null && !record.getTitle().trim().isEmpty()) {
            if (record.getURL() != null && !record.getURL().trim().isEmpty()) {
                if (record.getTime() >= 0) {
                    ContentValues values = new ContentValues();
                    // If the newest-read history row already has this URL, no row is written, yet
                    // the method still returns true, so reloading one page adds a single entry.
                    if(!checkLastHistory(record.getURL().trim(), mSQLiteDatabase)) {
                        values.put("TITLE", record.getTitle().trim());
                        values.put("URL", record.getURL().trim());
                        values.put("TIME", record.getTime());
                        mSQLiteDatabase.insert("HISTORY", null, values);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    //Return 'true' if the last history entry is the same as our URL.
    private static boolean checkLastHistory(String URL, SQLiteDatabase mSQLiteDatabase) {
        boolean check = false;
        // The query has no ordering, so the cursor's last row is whatever SQLite returns last; an
        // empty table makes moveToLast false and the check stays false.
        Cursor cursor = mSQLiteDatabase.query("HISTORY",
                new String[]{"URL"},
                null,
                null,
                null,
                null,
                null);
        cursor.moveToLast();
        if(cursor.moveToLast()) {
            String lastURL = cursor.getString(0);
            // Compared against the trimmed URL the caller passes, so a stored URL with the same
            // text matches exactly.
            if(URL != null && URL.equals(lastURL))
                check = true;
        }
        cursor.close();
        return check;
    }

    //Updates a bookmark, searched by its time field.
    public static boolean updateBookmark(Record record, SQLiteDatabase mSQLiteDatabase) {
        if(record != null && record.getTitle() != null && !record.getTitle().trim().isEmpty()) {
            if (record.getURL() != null && !record.getURL().trim().isEmpty()) {
                if (record.getTime() >= 0) {
                    ContentValues values = new ContentValues();
                    values.put("TITLE", record.getTitle().trim());
                    values.put("URL", record.getURL().trim());
                    values.put("TIME", record.getTime());
                    // The row is found by TIME, and the same TIME is written back, so the key
                    // never changes; if no row has that TIME nothing is updated but true is still
                    // returned.
                    mSQLiteDatabase.update("BOOKMARKS",
                            values,
                            "TIME" + "=?", new String[]{String.valueOf(record.getTime())});
                    return true;
                }
            }
        }
        return false;
    }

    //Checks if a certain URL is bookmarked.
    public static boolean checkBookmark(SQLiteDatabase mSQLiteDatabase, String URL) {
        if(URL != null && !URL.trim().isEmpty()) {
            // Exact match on the trimmed URL, so "a.com/" and "a.com" count as different
            // bookmarks.
            Cursor cursor = mSQLiteDatabase.query("BOOKMARKS",
                    new String[]{"URL"},
                    "URL" + "=?",
                    new String[]{URL.trim()},
                    null,
                    null,
                    null);
            if(cursor != null) {
                boolean check = cursor.moveToFirst();
                cursor.close();
                return check;
            }
        }
        return false;
    }

    //Deletes a bookmark, searched by its URL.
    public static boolean deleteBookmark(String URL, SQLiteDatabase mSQLiteDatabase) {
        if(URL != null && !URL.trim().isEmpty()) {
            // Every row with this URL is removed, so duplicate bookmarks of one URL all go at
            // once.
            mSQLiteDatabase.execSQL("DELETE" + " " +
                    "FROM" + " " + "BOOKMARKS" + " " +
                    "WHERE" + " " + "URL" +
                    " = ?", new Object[]{URL.trim()});
            return true;
        }
        return false;
    }

    //Deletes a history record, searched by its time field.
    public static boolean deleteHistory(Record record, SQLiteDatabase mSQLiteDatabase) {
        // Time must be strictly positive here, unlike the add methods, so a record with time 0 is
        // not deleted and false is returned.
        if(record != null && record.getTime() > 0) {
            mSQLiteDatabase.execSQL("DELETE" + " " +
                    "FROM" + " " + "HISTORY" + " " +
                    "WHERE" + " " + "TIME" +
                    " = " + record.getTime());
            return true;
        }
        return false;
    }

    //Deletes all bookmarks.
    public static void clearBookmarks(SQLiteDatabase mSQLiteDatabase) {
        mSQLiteDatabase.execSQL("DELETE" + " " +
                "FROM" + " " + "BOOKMARKS");
    }

    //Deletes all history records.
    public static void clearHistory(SQLiteDatabase mSQLiteDatabase) {
        mSQLiteDatabase.execSQL("DELETE" + " " +
                "FROM" + " " + "HISTORY");
    }

    //Returns a ready to use record.
    private static Record getRecord(Cursor cursor) {
        // Reads columns by index, so the cursor must project TITLE, URL, TIME in that order, as
        // the list queries do.
        Record record = new Record();
        record.setTitle(cursor.getString(0));
        record.setURL(cursor.getString(1));
        record.setTime(cursor.getLong(2));
        return record;
    }

    //Checks whether any bookmark entries exist.
    public static Boolean countBookmarks(SQLiteDatabase mSQLiteDatabase) {
        // The limit of "1" is enough because only whether any row exists matters.
        Cursor cursor = mSQLiteDatabase.query("BOOKMARKS",
                new String[]{"URL"},
                null,
                null,
                null,
                null,
                "1");
        if(cursor != null) {
            boolean check = cursor.moveToFirst();
            cursor.close();
            return check;
        }
        return false;
    }

    //Checks whether any history entries exist.
    public static Boolean countHistory(SQLiteDatabase mSQLiteDatabase) {
        Cursor cursor = mSQLiteDatabase.query("HISTORY",
                new String[]{"URL"},
                null,
                null,
                null,
                null,
                "1");
        if(cursor != null) {
            boolean check = cursor.moveToFirst();
            cursor.close();
            return check;
        }
        return false;
    }

    //Returns a list of bookmark records.
    public static List<Record> listBookmarks(SQLiteDatabase mSQLiteDatabase) {
        List<Record> returnList = new ArrayList<>();
        Cursor cursor = mSQLiteDatabase.query("BOOKMARKS",
                new String[]{"TITLE", "URL", "TIME"},
                null,
                null,
                null,
                null,
                "TIME" + " desc");
        // When the cursor is missing an empty list is returned rather than null.
        if(cursor == null)
            return returnList;
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Record record = getRecord(cursor);
            returnList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return returnList;
    }

    //Returns a list of history records.
    public static List<Record> listHistory(SQLiteDatabase mSQLiteDatabase) {
        List<Record> returnList = new ArrayList<>();
        Cursor cursor = mSQLiteDatabase.query("HISTORY",
                new String[]{"TITLE", "URL", "TIME"},
                null,
                null,
                null,
                null,
                "TIME" + " desc");
        if(cursor == null)
            return returnList;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Record record = getRecord(cursor);
            returnList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return returnList;
    }

    //Adds a download entry to the database.
    public static boolean addDownload(Record record, SQLiteDatabase mSQLiteDatabase) {
        // Downloads are inserted without the duplicate check that history uses, so every call
        // writes a row.
        if(record != null && record.getTitle() != null && !record.getTitle().trim().isEmpty()) {
            if (record.getURL() != null && !record.getURL().trim().isEmpty()) {
                if (record.getTime() >= 0) {
                    ContentValues values = new ContentValues();
                    values.put("TITLE", record.getTitle().trim());
                    values.put("URL", record.getURL().trim());
                    values.put("TIME", record.getTime());
                    mSQLiteDatabase.insert("DOWNLOADS", null, values);
                    return true;
                }
            }
        }
        return false;
    }

    //Checks whether any download entries exist.
    public static Boolean countDownloads(SQLiteDatabase mSQLiteDatabase) {
        Cursor cursor = mSQLiteDatabase.query("DOWNLOADS",
                new String[]{"URL"},
                null,
                null,
                null,
                null,
                "1");
        if(cursor != null) {
            boolean check = cursor.moveToFirst();
            cursor.close();
            return check;
        }
        return false;
    }

    //Returns a list of download records.
    public static List<Record> listDownloads(SQLiteDatabase mSQLiteDatabase) {
        List<Record> returnList = new ArrayList<>();
        Cursor cursor = mSQLiteDatabase.query("DOWNLOADS",
                new String[]{"TITLE", "URL", "TIME"},
                null,
                null,
                null,
                null,
                "TIME" + " desc");
        if(cursor == null)
            return returnList;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Record record = getRecord(cursor);
            returnList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return returnList;
    }

    //Deletes a download entry, searched by its time field.
    public static boolean deleteDownloads(Record record, SQLiteDatabase mSQLiteDatabase) {
        // As with history, only a time above zero is accepted; every download row with that TIME
        // is removed.
        if(record != null && record.getTime() > 0) {
            mSQLiteDatabase.execSQL("DELETE" + " " +
                    "FROM" + " " + "DOWNLOADS" + " " +
                    "WHERE" + " " + "TIME" +
                    " = " + record.getTime());
            return true;
        }
        return false;
    }

}
