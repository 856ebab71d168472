/*
 * Carries a title, a URL and a time in milliseconds between the database helpers and the service's
 * lists; plain getters and setters, with no checks on the values.
 */
package work.ionut.browser.database;

/**
 * One row of BOOKMARKS, HISTORY or DOWNLOADS.
 */
public class Record {

    private String title;
    private String URL;
    private long time;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
