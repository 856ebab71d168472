/*
 * Runs a half-height browser in an overlay window for as long as the service lives, with an
 * address line, a drop-down menu of rows and a foreground notification of media buttons. onCreate
 * builds every view and opens one writable database, and only then publishes the instance in the
 * static field, so the static entry points meet a window that is already up. onDestroy clears that
 * field before taking the window down. Finished pages and downloads are written to the database,
 * and the menu's list dialogs read, open and delete those rows. The playing flag is shared between
 * the static play and pause entry point, which sets it, and each rebuild of the notification,
 * which reads it to pick its second button.
 */
package work.ionut.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import work.ionut.browser.database.Record;
import work.ionut.browser.database.RecordAction;
import work.ionut.browser.database.RecordHelper;
import work.ionut.browser.menu.MobileArrayAdapter;
import work.ionut.browser.receivers.notificationButtonListener;
import work.ionut.browser.unit.BrowserUnit;
import work.ionut.browser.unit.ScreenshotTask;
import work.ionut.browser.video.VideoEnabledWebView;

/**
 * Draws the browser window over other apps and keeps its notification. The notification's buttons
 * and the call receiver reach the running service through the static methods, which do nothing
 * when none runs.
 */
public class FloatingViewService extends Service {

    /**
     * Window type for the floating window and for every dialog: TYPE_APPLICATION_OVERLAY from
     * Android O on, TYPE_PHONE below it.
     */
    private static final int OVERLAY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    /**
     * Replaces the WebView's own agent while desktop mode is on; the tests tell desktop mode apart
     * by its X11 part.
     */
    private static final String DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Set at the end of onCreate and cleared at the start of onDestroy, null otherwise; each
     * static receiver checks it before use.
     */
    private static FloatingViewService running;

    private WindowManager windowManager;
    private View floatingView;
    private EditText address;
    private ListView menu;
    private String[] labels;
    /**
     * Flipped by menu row 2 and handed to the menu adapter, so that row can draw its check.
     */
    private boolean desktop;
    /**
     * Package-private so the tests can read it or swap in a stubbed page; the listeners, menu
     * actions and static receivers read the field when they run, so a swapped page gets their
     * later calls.
     */
    VideoEnabledWebView webView;
    /**
     * Opened in onCreate and closed in onDestroy; every bookmark, history and download call in the
     * service goes through this one connection.
     */
    private SQLiteDatabase database;
    /**
     * True after a play command and false after a pause or a call; it only chooses the
     * notification's second button and is never read back from the page.
     */
    private boolean playing;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: returning null refuses any bind request.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ScreenshotTask draws the whole page, not only its visible part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            WebView.enableSlowWholeDocumentDraw();
        // On O and later the channel has to exist before showNotification posts to it; low
        // importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "float_browser_01", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        database = new RecordHelper(this).getWritableDatabase();

        // Inflated with no parent because the window manager becomes its parent in addView below.
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        address = floatingView.findViewById(R.id.address);
        webView = floatingView.findViewById(R.id.web_view);
        address.setOnEditorActionListener((view, actionId, event) -> {
            String text = view.getText().toString().trim();
            webView.loadUrl(Uri.parse(text).getScheme() != null ? text : URLUtil.guessUrl(text));
            return true;
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                address.setText(Html.fromHtml(BrowserUnit.urlWrapper(url)));
                RecordAction.addHistory(record(view.getTitle(), url), database);
            }
        });
        // guessFileName picks the saved name from the URL, disposition and MIME type, e.g.
        // "report.pdf" for ".../files/report.pdf" with no disposition; the system DownloadManager
        // fetches the file into the public Downloads folder and the name and URL are kept as a
        // download row.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(
                    new DownloadManager.Request(Uri.parse(url))
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
            RecordAction.addDownload(record(name, url), database);
        });
        menu = floatingView.findViewById(R.id.menu);
        labels = getResources().getStringArray(R.array.menu);
        floatingView.findViewById(R.id.menu_button).setOnClickListener(view ->
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        // Every choice closes the menu first, including the ones that open a dialog.
        menu.setOnItemClickListener((parent, view, position, id) -> {
            menu.setVisibility(View.GONE);
            onMenuItem(position);
        });
        // Called before the window is added, so the bar, menu and address text start in the stored
        // colour.
        buildMenu();

        // Full width, half the screen's height in pixels, pinned to the top. FLAG_NOT_TOUCH_MODAL
        // lets touches outside the window reach the apps below, and since FLAG_NOT_FOCUSABLE is
        // not set, the window can take keyboard focus for the address line.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2,
                OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);
        // Set only once the window is added, and before the first notification, whose buttons
        // reach the service through this field.
        running = this;
        showNotification();
    }

    /**
     * Stamps the row with the current time in milliseconds; bookmarks, history and downloads all
     * use it.
     */
    private static Record record(String title, String url) {
        Record record = new Record();
        record.setTitle(title);
        record.setURL(url);
        record.setTime(System.currentTimeMillis());
        return record;
    }

    // The bar and the menu take the chosen colour, and white for "default", to go with the rows'
    // black or white icons and text; the address line follows the rows.
    private void buildMenu() {
        // The stored value is either "default" or a colour string that Color.parseColor accepts,
        // e.g. "#3F51B5", which gives a background of 0xFF3F51B5 and white address text.
        String color = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.sp_color), "default");
        boolean plain = color.equals("default");
        int background = plain ? Color.WHITE : Color.parseColor(color);
        floatingView.findViewById(R.id.bar).setBackgroundColor(background);
        address.setTextColor(plain ? Color.BLACK : Color.WHITE);
        menu.setBackgroundColor(background);
        // A new adapter each time so the rows redraw in the current colour and with the current
        // desktop check.
        menu.setAdapter(new MobileArrayAdapter(this, labels, desktop));
    }

    // Rows by position, as MobileArrayAdapter draws them.
    private void onMenuItem(int position) {
        // 0 bookmarks, 1 downloads, 2 desktop mode, 3 find, 4 screenshot, 5 history, 6 share, 7
        // colour, 8 close; any other position does nothing.
        switch (position) {
            case 0:
            case 1:
            case 5:
                showList(position);
                break;
            case 2:
                desktop = !desktop;
                WebSettings settings = webView.getSettings();
                // A null agent restores the WebView's default, which the test checks against the
                // agent read at start; wide viewport and overview mode lay the page out at desktop
                // width and zoom it out to fit.
                settings.setUserAgentString(desktop ? DESKTOP_USER_AGENT : null);
                settings.setUseWideViewPort(desktop);
                settings.setLoadWithOverviewMode(desktop);
                // The reload fetches the page again with the new agent, and buildMenu redraws row
                // 2's check.
                webView.reload();
                buildMenu();
                break;
            case 3:
                // The typed text is read only when OK is pressed; findAllAsync then highlights
                // every match in the page.
                EditText text = new EditText(this);
                show(new AlertDialog.Builder(this).setTitle(labels[3]).setView(text).setPositiveButton(
                        android.R.string.ok, (dialog, which) -> webView.findAllAsync(text.getText().toString())));
                break;
            case 4:
                new ScreenshotTask(this, webView).execute();
                break;
            case 6:
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 7:
                // color_names and color_values are read in step, so the tapped name's index picks
                // its value; the test taps item 1 and finds "#3F51B5" stored, and buildMenu
                // recolours at once.
                String[] values = getResources().getStringArray(R.array.color_values);
                show(new AlertDialog.Builder(this).setTitle(labels[7]).setItems(R.array.color_names, (dialog, which) -> {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString(getString(R.string.sp_color), values[which]).apply();
                    buildMenu();
                }));
                break;
            case 8:
                // onDestroy then removes the window, the notification and the database connection.
                stopSelf();
                break;
        }
    }

    // One dialog lists bookmarks (row 0), downloads (row 1) or history (row 5), newest first: a tap
    // opens an entry and a long press deletes it.
    private void showList(int row) {
        // Any row other than 0 or 1 falls to history, which in onMenuItem is only row 5; the count
        // decides between the item list and the empty message.
        boolean any = row == 0 ? RecordAction.countBookmarks(database)
                : row == 1 ? RecordAction.countDownloads(database) : RecordAction.countHistory(database);
        List<Record> records = row == 0 ? RecordAction.listBookmarks(database)
                : row == 1 ? RecordAction.listDownloads(database) : RecordAction.listHistory(database);
        String[] titles = new String[records.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = records.get(i).getTitle();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(labels[row]);
        if (any)
            builder.setItems(titles, (dialog, which) -> webView.loadUrl(records.get(which).getURL()));
        else
            builder.setMessage(R.string.empty);
        // The add button shows only in the bookmarks dialog, and only while the current URL is not
        // yet bookmarked.
        if (row == 0 && !RecordAction.checkBookmark(database, webView.getUrl()))
            builder.setPositiveButton(R.string.add_bookmark, (dialog, which) ->
                    RecordAction.addBookmark(record(webView.getTitle(), webView.getUrl()), database));
        // Downloads have no clear button; for bookmarks it clears bookmarks and for history it
        // clears history.
        if (row != 1)
            builder.setNeutralButton(R.string.clear, (dialog, which) -> {
                if (row == 0) RecordAction.clearBookmarks(database);
                else RecordAction.clearHistory(database);
            });
        // The long-press listener goes on after show, because it needs the list view of the
        // created dialog.
        AlertDialog dialog = show(builder);
        if (any)
            dialog.getListView().setOnItemLongClickListener((parent, view, which, id) -> {
                Record record = records.get(which);
                if (row == 0) RecordAction.deleteBookmark(record.getURL(), database);
                else if (row == 1) RecordAction.deleteDownloads(record, database);
                else RecordAction.deleteHistory(record, database);
                dialog.dismiss();
                showList(row);
                return true;
            });
    }

    // A service's dialogs are overlay windows, as the floating window is.
    private AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // Set before show, since a dialog started from a service has no activity window to attach
        // to.
        dialog.getWindow().setType(OVERLAY);
        dialog.show();
        return dialog;
    }

    // Previous, play or pause (whichever applies now), next and close.
    private void showNotification() {
        // Built anew on every play or pause so the second button swaps icon, label and code;
        // startForeground with the same id 1 replaces the notification already shown.
        Notification notification = new NotificationCompat.Builder(this, "float_browser_01")
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setContentTitle(getString(R.string.app_name))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), button("previous"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play), button(playing ? "pause" : "play"))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), button("next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), button("close"))
                .build();
        startForeground(1, notification);
    }

    private PendingIntent button(String code) {
        // The receiver reads the code extra: "previous", "play", "pause", "next" or "close".
        Intent intent = new Intent(this, notificationButtonListener.class).putExtra("code", code);
        // A request code per button keeps apart intents that differ only in their extra.
        return PendingIntent.getBroadcast(this, code.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void PreviousReceiver() {
        if (running != null) running.webView.goBack();
    }

    public static void NextReceiver() {
        if (running != null) running.webView.goForward();
    }

    // 1 plays and 2 pauses every audio and video element of the page.
    public static void PlayPauseReceiver(int code) {
        // Any code other than 1 counts as pause. With code 1: playing becomes true, the script
        // calls play() on each media element, and the rebuilt notification offers Pause.
        if (running == null) return;
        running.playing = code == 1;
        running.webView.evaluateJavascript("document.querySelectorAll('audio, video').forEach(function (media) { media."
                + (running.playing ? "play" : "pause") + "(); });", null);
        running.showNotification();
    }

    public static void CloseReceiver() {
        if (running != null) running.stopSelf();
    }

    /**
     * Pauses just as the notification's pause button does; when it fires is up to the caller.
     */
    public static void CallReceiver() {
        PlayPauseReceiver(2);
    }

    @Override
    public void onDestroy() {
        // Cleared first so no static receiver acts on a window that is being removed; the window
        // is removed here, or it would stay on screen after the service ends.
        running = null;
        windowManager.removeView(floatingView);
        stopForeground(true);
        database.close();
        super.onDestroy();
    }

}
