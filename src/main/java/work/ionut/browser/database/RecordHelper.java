/*
 * Creates and versions the "Float.db" database that RecordAction reads and writes. A fresh install
 * builds the BOOKMARKS, HISTORY and DOWNLOADS tables, each with TITLE, URL and TIME columns, and
 * an upgrade from version 1 adds only DOWNLOADS.
 */
package work.ionut.browser.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordHelper extends SQLiteOpenHelper {

    public RecordHelper(Context context) {
        // Version 2 is what makes SQLiteOpenHelper call onUpgrade for databases made at version 1.
        super(context, "Float.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase mSQLiteDatabase) {
        mSQLiteDatabase.execSQL("CREATE TABLE "
                + "BOOKMARKS" + " ( "
                + "TITLE" + " text, "
                + "URL" + " text, "
                + "TIME" + " integer)");
        mSQLiteDatabase.execSQL("CREATE TABLE "
                + "HISTORY" + " ( "
                + "TITLE" + " text, "
                + "URL" + " text, "
                + "TIME" + " integer)");
        mSQLiteDatabase.execSQL("CREATE TABLE "
                + "DOWNLOADS" + " ( "
                + "TITLE" + " text, "
                + "URL" + " text, "
                + "TIME" + " integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 is handled; the existing tables and their rows stay as they are.
        if(oldVersion == 1)
            db.execSQL("CREATE TABLE "
                    + "DOWNLOADS" + " ( "
                    + "TITLE" + " text, "
                    + "URL" + " text, "
                    + "TIME" + " integer)");
    }

}
