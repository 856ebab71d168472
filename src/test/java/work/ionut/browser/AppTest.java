package work.ionut.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.style.ForegroundColorSpan;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import work.ionut.browser.database.Record;
import work.ionut.browser.database.RecordAction;
import work.ionut.browser.database.RecordHelper;

/** The app's jobs, through the service as MainActivity, the notification and the system start it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    ServiceController<FloatingViewService> controller;
    FloatingViewService service;

    FloatingViewService start(Intent intent) {
        controller = Robolectric.buildService(FloatingViewService.class, intent).create();
        return service = controller.get();
    }

    @After
    public void stop() {
        if (FloatingViewService.class.isInstance(service) && !shadowOf(service).isStoppedBySelf()) controller.destroy();
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    ShadowWebView page() {
        return shadowOf(service.webView);
    }

    List<Record> history() {
        SQLiteDatabase database = new RecordHelper(service).getReadableDatabase();
        return RecordAction.listHistory(database);
    }

    @Test
    public void launchShowsTheFloatingWindowAndItsNotification() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent started = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());

        start(started);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(windows().contains(service.webView.getRootView()));
        assertEquals("float_browser_01", notification.getChannelId());
        assertEquals(4, notification.actions.length);
        System.out.println("Float Browser runs: floating window over other apps, notification buttons "
                + notification.actions[0].title + ", " + notification.actions[1].title + ", "
                + notification.actions[2].title + ", " + notification.actions[3].title);
    }

    @Test
    public void launchWithoutOverlayPermissionOpensItsScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals("package:work.ionut.browser", screen.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void finishedPageShowsInTheAddressLineAndIsKeptOnceForARepeat() {
        start(null);
        EditText address = service.webView.getRootView().findViewById(R.id.address);
        service.webView.loadUrl("https://example.com/");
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
        EditText address = service.webView.getRootView().findViewById(R.id.address);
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
        page().getDownloadListener().onDownloadStart("https://example.com/files/report.pdf", "agent",
                null, "application/pdf", 100);

        DownloadManager manager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        List<Record> downloads = RecordAction.listDownloads(new RecordHelper(service).getReadableDatabase());
        assertEquals("report.pdf", downloads.get(0).getTitle());
        assertEquals("https://example.com/files/report.pdf", downloads.get(0).getURL());
    }

    void press(int button) throws Exception {
        shadowOf(service).getLastForegroundNotification().actions[button].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationButtonsReachThePage() throws Exception {
        start(null);
        page().pushEntryToHistory("https://example.com/1");
        page().pushEntryToHistory("https://example.com/2");
        press(0);
        assertEquals("https://example.com/1", service.webView.getUrl());
        press(2);
        assertEquals("https://example.com/2", service.webView.getUrl());

        press(1);
        assertTrue(page().getLastEvaluatedJavascript().contains("media.play()"));
        assertEquals("Pause", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());
        press(1);
        assertTrue(page().getLastEvaluatedJavascript().contains("media.pause()"));
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());

        View window = service.webView.getRootView();
        press(3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows().contains(window));
    }

    void phone(String state) {
        service.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingCallPausesThePageOnce() {
        start(null);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(page().getLastEvaluatedJavascript().contains("media.pause()"));
        service.webView.evaluateJavascript("marker", null);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("marker", page().getLastEvaluatedJavascript());
    }
}
