/*
 * Robolectric tests for RecordAction's static helpers, which store, look up, list and delete
 * bookmark, history and download records through an open SQLiteDatabase. Every test gets its
 * handle from RecordHelper when the test instance is built, and the assertions rely on all tables
 * starting empty. The record and urls helpers build inputs and flatten listing order into one
 * string. The last test rebuilds the file under an older schema to check that reopening through
 * RecordHelper keeps old rows and makes downloads usable.
 */
package work.ionut.browser.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordActionTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * Opened in the field initializer so it is ready before each test; the upgrade test closes it
     * and reassigns it.
     */
    SQLiteDatabase db = new RecordHelper(context).getWritableDatabase();

    /**
     * Sets only the three fields the helpers read: title, URL and time.
     */
    static Record record(String title, String url, long time) {
        Record record = new Record();
        record.setTitle(title);
        record.setURL(url);
        record.setTime(time);
        return record;
    }

    /**
     * Joins the URLs with single spaces so list order can be compared as one string; trim drops
     * the trailing space, and an empty list gives "".
     */
    static String urls(List<Record> records) {
        StringBuilder urls = new StringBuilder();
        for (Record record : records) urls.append(record.getURL()).append(' ');
        return urls.toString().trim();
    }

    @Test
    public void valuesAreStoredTrimmedAndBadRecordsRejected() {
        assertTrue(RecordAction.addBookmark(record("  Page ", " https://a.test/ ", 5), db));
        Record stored = RecordAction.listBookmarks(db).get(0);
        assertEquals("Page", stored.getTitle());
        assertEquals("https://a.test/", stored.getURL());
        assertEquals(5, stored.getTime());
        // The lookup URL is trimmed too, and a blank one finds nothing.
        assertTrue(RecordAction.checkBookmark(db, "https://a.test/  "));
        assertFalse(RecordAction.checkBookmark(db, " "));

        assertFalse(RecordAction.addBookmark(null, db));
        assertFalse(RecordAction.addBookmark(record(" ", "https://b.test/", 1), db));
        assertFalse(RecordAction.addHistory(record("B", null, 1), db));
        assertFalse(RecordAction.addDownload(record("B", "https://b.test/", -1), db));
        assertFalse(RecordAction.updateBookmark(record("B", " ", 5), db));
        assertEquals("Page", RecordAction.listBookmarks(db).get(0).getTitle());
        assertEquals(1, RecordAction.listBookmarks(db).size());
        assertFalse(RecordAction.countHistory(db));
        assertFalse(RecordAction.countDownloads(db));
    }

    @Test
    public void historySkipsOnlyAConsecutiveRepeatAndListsNewestFirst() {
        assertTrue(RecordAction.addHistory(record("A", "https://a.test/", 1), db));
        // Equal to the previous entry once trimmed, so it reports success but only one of the two
        // adjacent a.test entries is kept. The later A at time 4 is stored because B came between,
        // giving newest-first times 4, 3 and one of 2 or 1.
        assertTrue(RecordAction.addHistory(record("A", " https://a.test/ ", 2), db));
        RecordAction.addHistory(record("B", "https://b.test/", 3), db);
        RecordAction.addHistory(record("A", "https://a.test/", 4), db);
        assertEquals("https://a.test/ https://b.test/ https://a.test/", urls(RecordAction.listHistory(db)));
        assertEquals(4, RecordAction.listHistory(db).get(0).getTime());

        RecordAction.clearHistory(db);
        assertFalse(RecordAction.countHistory(db));
    }

    @Test
    public void historyAndDownloadsAreDeletedOnlyByATimeAboveZero() {
        // A time of 0 is accepted on insert, since only negative times are refused, but deleting
        // by time 0 returns false and removes nothing.
        RecordAction.addHistory(record("A", "https://a.test/", 0), db);
        RecordAction.addHistory(record("B", "https://b.test/", 7), db);
        assertFalse(RecordAction.deleteHistory(record(null, null, 0), db));
        assertTrue(RecordAction.deleteHistory(record(null, null, 7), db));
        assertEquals("https://a.test/", urls(RecordAction.listHistory(db)));

        RecordAction.addDownload(record("x.zip", "https://a.test/x.zip", 0), db);
        RecordAction.addDownload(record("z.zip", "https://a.test/z.zip", 9), db);
        RecordAction.addDownload(record("y.zip", "https://a.test/y.zip", 8), db);
        // Listed by time descending, 9, 8, 0, whatever the insert order.
        assertEquals("https://a.test/z.zip https://a.test/y.zip https://a.test/x.zip", urls(RecordAction.listDownloads(db)));
        assertFalse(RecordAction.deleteDownloads(record(null, null, 0), db));
        assertTrue(RecordAction.deleteDownloads(record(null, null, 9), db));
        assertEquals("https://a.test/y.zip https://a.test/x.zip", urls(RecordAction.listDownloads(db)));
    }

    @Test
    public void bookmarksAreUpdatedByTimeDeletedByUrlAndCleared() {
        // Bookmarks with the same URL are not merged; both One and Two are stored.
        RecordAction.addBookmark(record("One", "https://a.test/", 1), db);
        RecordAction.addBookmark(record("Two", "https://a.test/", 2), db);
        RecordAction.addBookmark(record("Three", "https://c.test/", 3), db);
        // The match is by time 3, so the Three row takes the trimmed new title and URL; newest
        // first this lists d, a, a.
        assertTrue(RecordAction.updateBookmark(record(" Renamed ", "https://d.test/", 3), db));
        assertEquals("Renamed", RecordAction.listBookmarks(db).get(0).getTitle());
        assertEquals("https://d.test/ https://a.test/ https://a.test/", urls(RecordAction.listBookmarks(db)));

        assertFalse(RecordAction.deleteBookmark(" ", db));
        // Deleting by a trimmed URL removes every bookmark with it, here both One and Two; a blank
        // URL returns false.
        assertTrue(RecordAction.deleteBookmark(" https://a.test/ ", db));
        assertEquals("https://d.test/", urls(RecordAction.listBookmarks(db)));

        RecordAction.clearBookmarks(db);
        assertFalse(RecordAction.countBookmarks(db));
    }

    @Test
    public void upgradeFromVersionOneAddsDownloadsAndKeepsTheRest() {
        // The open handle is closed and the file removed so the version 1 helper creates the
        // database from scratch under the same name.
        db.close();
        context.deleteDatabase("Float.db");
        // Version 1 schema has only the bookmark and history tables, with no downloads table.
        SQLiteOpenHelper version1 = new SQLiteOpenHelper(context, "Float.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE BOOKMARKS ( TITLE text, URL text, TIME integer)");
                db.execSQL("CREATE TABLE HISTORY ( TITLE text, URL text, TIME integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The row is written through RecordAction itself, so it uses the same column names the
        // newer code reads.
        RecordAction.addBookmark(record("Kept", "https://a.test/", 1), version1.getWritableDatabase());
        version1.close();

        db = new RecordHelper(context).getWritableDatabase();
        assertTrue(RecordAction.checkBookmark(db, "https://a.test/"));
        RecordAction.addDownload(record("x.zip", "https://a.test/x.zip", 2), db);
        assertTrue(RecordAction.countDownloads(db));
    }
}
