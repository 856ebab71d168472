/*
 * Drives the floating browser under Robolectric and follows the paths a user would take: the
 * launch from MainActivity, the address line, the page client's callbacks, the notification
 * buttons, phone broadcasts and each menu row. Each test starts one service through start, which
 * also keeps the window's root view, so the test can check that the view is added and later
 * removed. The After hook destroys the service unless the test already did so. Helpers open the
 * menu, tap a row and fetch the newest dialog, and they idle the main looper after each intent so
 * queued broadcasts and their effects land before the assertions.
 */
package work.ionut.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.style.ForegroundColorSpan;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import work.ionut.browser.database.Record;
import work.ionut.browser.database.RecordAction;
import work.ionut.browser.database.RecordHelper;
import work.ionut.browser.video.VideoEnabledWebView;

/** The app's jobs, through the service as MainActivity, the notification and the system start it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Set by start for every test and read by the After hook.
     */
    ServiceController<FloatingViewService> controller;
    FloatingViewService service;
    View window;

    void start(Intent intent) {
        controller = Robolectric.buildService(FloatingViewService.class, intent).create();
        service = controller.get();
        // The root of the inflated floating window, the view handed to the window manager.
        window = service.webView.getRootView();
    }

    @After
    public void stop() {
        // A service that stopped itself has already been destroyed by its test to check the window
        // is gone, so it is not destroyed twice.
        if (service != null && !shadowOf(service).isStoppedBySelf()) controller.destroy();
    }

    List<View> windows() {
        // The views the shadow window manager holds; while the service lives, the floating
        // window's root is among them.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    ShadowWebView page() {
        return shadowOf(service.webView);
    }

    List<Record> history() {
        // A new helper opens the same database file the service writes, so the test reads what the
        // service stored.
        SQLiteDatabase database = new RecordHelper(service).getReadableDatabase();
        return RecordAction.listHistory(database);
    }

    @Test
    public void launchShowsTheFloatingWindowAndItsNotification() {
        // With drawing over apps allowed, MainActivity starts the service and not the settings
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        Intent started = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());

        // The service is built from the very intent MainActivity sent.
        start(started);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(windows().contains(window));
        assertEquals("float_browser_01", notification.getChannelId());
        // Previous, play, next and close.
        assertEquals(4, notification.actions.length);
        System.out.println("Float Browser runs: floating window over other apps, notification buttons "
                + notification.actions[0].title + ", " + notification.actions[1].title + ", "
                + notification.actions[2].title + ", " + notification.actions[3].title);
    }

    @Test
    public void launchWithoutOverlayPermissionOpensItsScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The permission request is recorded as a started activity too, and it is read before the
        // settings screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals("package:work.ionut.browser", screen.getDataString());
        // No service starts while drawing over other apps is refused.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void finishedPageShowsInTheAddressLineAndIsKeptOnceForARepeat() {
        start(null);
        EditText address = window.findViewById(R.id.address);
        service.webView.loadUrl("https://example.com/");
        // The same URL finishing twice stands for a reload; one history row is expected.
        page().getWebViewClient().onPageFinished(service.webView, "https://example.com/");
        page().getWebViewClient().onPageFinished(service.webView, "https://example.com/");

        assertEquals("https://example.com/", address.getText().toString());
        ForegroundColorSpan scheme = ((Spanned) address.getText()).getSpans(0, 8, ForegroundColorSpan.class)[0];
        assertEquals(0xFF4CAF50, scheme.getForegroundColor());
        assertEquals(1, history().size());
        assertEquals("https://example.com/", history().get(0).getURL());
    }

    @Test
    public void typedAddressLoads() {
        start(null);
        EditText address = window.findViewById(R.id.address);
        address.setText(" example.com ");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/", page().getLastLoadedUrl());
        address.setText("https://example.org/page");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org/page", page().getLastLoadedUrl());
    }

    @Test
    public void downloadIsEnqueuedAndKept() {
        start(null);
        // With a null content disposition, the file name comes from the URL path.
        page().getDownloadListener().onDownloadStart("https://example.com/files/report.pdf", "agent",
                null, "application/pdf", 100);

        DownloadManager manager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        List<Record> downloads = RecordAction.listDownloads(new RecordHelper(service).getReadableDatabase());
        assertEquals("report.pdf", downloads.get(0).getTitle());
        assertEquals("https://example.com/files/report.pdf", downloads.get(0).getURL());
    }

    void press(int button) throws Exception {
        // Sends the chosen action's PendingIntent as a tap would, then idles the looper so the
        // receiver and the service have reacted; the notification is read anew each time because
        // play and pause swap the second button.
        shadowOf(service).getLastForegroundNotification().actions[button].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationButtonsReachThePage() throws Exception {
        start(null);
        // Two history entries, so going back from the second lands on the first and forward
        // returns.
        page().pushEntryToHistory("https://example.com/1");
        page().pushEntryToHistory("https://example.com/2");
        press(0);
        assertEquals("https://example.com/1", service.webView.getUrl());
        press(2);
        assertEquals("https://example.com/2", service.webView.getUrl());

        // Pressing the second button twice plays and then pauses, and its label follows each time.
        press(1);
        assertTrue(page().getLastEvaluatedJavascript().contains("media.play()"));
        assertEquals("Pause", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());
        press(1);
        assertTrue(page().getLastEvaluatedJavascript().contains("media.pause()"));
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());

        // Close stops the service; destroying it must then remove the window.
        press(3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows().contains(window));
    }

    void phone(String state) {
        // Sends the system's phone state broadcast and idles the looper so the registered receiver
        // has run.
        service.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingCallPausesThePageOnce() {
        start(null);
        // Idle then ringing should pause the page; a marker script evaluated afterwards shows that
        // a second ringing in a row runs no script.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(page().getLastEvaluatedJavascript().contains("media.pause()"));
        service.webView.evaluateJavascript("marker", null);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("marker", page().getLastEvaluatedJavascript());
    }

    ListView menu() {
        return window.findViewById(R.id.menu);
    }

    View row(int position) {
        // Builds the row anew from the adapter, so it shows the menu's current state.
        return menu().getAdapter().getView(position, null, menu());
    }

    void click(int position) {
        // The menu button shows the menu and the row tap hides it again.
        window.findViewById(R.id.menu_button).performClick();
        assertEquals(View.VISIBLE, menu().getVisibility());
        menu().performItemClick(row(position), position, position);
        assertEquals(View.GONE, menu().getVisibility());
    }

    @Test
    public void desktopRowSwitchesTheUserAgentAndTheCheck() {
        start(null);
        String mobile = service.webView.getSettings().getUserAgentString();
        click(2);
        assertTrue(service.webView.getSettings().getUserAgentString().contains("X11"));
        assertTrue(((CheckedTextView) row(2).findViewById(R.id.check_box)).isChecked());
        assertEquals(1, page().getReloadInvocations());
        click(2);
        assertEquals(mobile, service.webView.getSettings().getUserAgentString());
        assertFalse(((CheckedTextView) row(2).findViewById(R.id.check_box)).isChecked());
    }

    @Test
    public void findRowMarksTheTypedText() {
        start(null);
        List<String> found = new ArrayList<>();
        // Swapped in after start so the search is recorded; this works because the OK button reads
        // the service's webView field only when pressed.
        service.webView = new VideoEnabledWebView(service, null) {
            @Override
            public void findAllAsync(String find) {
                found.add(find);
            }
        };
        click(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog has to be an overlay window, and the expected type means the test runs at O
        // or later.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        ((EditText) shadowOf(dialog).getView()).setText("needle");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("needle"), found);
    }

    @Test
    public void screenshotRowWritesAPngAndNotifiesThroughTheProvider() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots in a static cache; clearing it makes the provider read the
        // storage paths this test has just set.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // AsyncTasks run inline, so the screenshot is written within the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(null);
        // The engine lays the page out; this stands in for its content height.
        service.webView = new VideoEnabledWebView(service, null) {
            @Override
            public int getContentHeight() {
                return 40;
            }
        };
        service.webView.loadUrl("https://example.com/page");
        click(4);
        shadowOf(Looper.getMainLooper()).idle();

        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "https:__example.com_page.png");
        assertTrue(png.length() > 0);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent view = shadowOf(shadowOf(manager).getNotification(85852).contentIntent).getSavedIntent();
        // The screenshot's notification opens the file through the app's own FileProvider
        // authority.
        assertEquals("work.ionut.browser.provider", view.getData().getAuthority());
    }

    @Test
    public void shareRowSendsThePageUrl() {
        start(null);
        service.webView.loadUrl("https://example.com/");
        click(6);
        Intent chooser = shadowOf(service).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsRowStoresTheColourAndRecoloursTheMenu() {
        start(null);
        click(7);
        // Item 1 stores "#3F51B5"; then the menu background, the row labels and the address text
        // all change at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("#3F51B5", PreferenceManager.getDefaultSharedPreferences(service).getString("sp_color", null));
        assertEquals(0xFF3F51B5, ((ColorDrawable) menu().getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) row(0).findViewById(R.id.label)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((EditText) window.findViewById(R.id.address)).getCurrentTextColor());
    }

    @Test
    public void closeRowStopsTheServiceAndRemovesTheWindow() {
        start(null);
        click(8);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows().contains(window));
    }

    AlertDialog list(int row) {
        // Opens a row's dialog and returns it as the newest dialog the shadow has seen.
        click(row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog longPress(AlertDialog dialog, int item) {
        ListView items = dialog.getListView();
        // Calls the long-press listener directly; the service dismisses and reopens the list, so
        // the newest dialog is the refreshed one.
        items.getOnItemLongClickListener().onItemLongClick(items, null, item, item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void visit(String url) {
        // Moves the test clock on a second so each visit's record gets a later time than the one
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.webView.loadUrl(url);
        page().getWebViewClient().onPageFinished(service.webView, url);
    }

    @Test
    public void bookmarksAreAddedListedOpenedDeletedAndCleared() {
        start(null);
        service.webView.loadUrl("https://example.com/a");
        AlertDialog dialog = list(0);
        assertEquals("Nothing here yet", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        dialog = list(0);
        // The add button is hidden once the current page is bookmarked.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("https://example.com/a", shadowOf(dialog).getItems()[0].toString());
        service.webView.loadUrl("https://example.com/b");
        // Tapping the entry loads the bookmarked page even though another page was loaded after
        // it.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("https://example.com/a", page().getLastLoadedUrl());
        // Long-pressing the only bookmark deletes it, and the reopened list is empty.
        assertEquals("Nothing here yet", shadowOf(longPress(list(0), 0)).getMessage().toString());

        // Bookmarked again, then cleared with the neutral button.
        press(list(0), AlertDialog.BUTTON_POSITIVE);
        press(list(0), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Nothing here yet", shadowOf(list(0)).getMessage().toString());
    }

    @Test
    public void historyIsListedNewestFirstOpenedDeletedAndCleared() {
        start(null);
        visit("https://example.com/a");
        visit("https://example.com/b");
        AlertDialog dialog = list(5);
        // Newest first: b at the top, so item 1 is a.
        assertEquals("https://example.com/b", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("https://example.com/a", page().getLastLoadedUrl());

        // Long-pressing b removes it and leaves only a; clear then empties history.
        dialog = longPress(list(5), 0);
        assertEquals(1, shadowOf(dialog).getItems().length);
        assertEquals("https://example.com/a", shadowOf(dialog).getItems()[0].toString());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(history().isEmpty());
    }

    @Test
    public void downloadsAreListedAndDeleted() {
        start(null);
        // Advances the clock before the download so its record is timed after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page().getDownloadListener().onDownloadStart("https://example.com/report.pdf", "agent", null, "application/pdf", 1);
        AlertDialog dialog = list(1);
        assertEquals("report.pdf", shadowOf(dialog).getItems()[0].toString());
        // The downloads dialog has no clear button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // A long press deletes the download, and the refreshed list is empty.
        assertEquals("Nothing here yet", shadowOf(longPress(dialog, 0)).getMessage().toString());
    }
}
