/*
 * Robolectric tests for several small app rules, each checked only through the public calls a
 * screen would make: address colouring, the phone-state receiver's ring counting, the shared
 * change listeners of Var and NotVar, the timed floating toast and the overflow-menu rows. Var and
 * NotVar hold their listeners beyond a single instance, and FloatToast's cancel timing is driven
 * by idling Robolectric's main looper, so those assertions depend on the order of calls inside
 * each test.
 */
package work.ionut.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import work.ionut.browser.menu.MobileArrayAdapter;
import work.ionut.browser.receivers.PhonecallReceiver;
import work.ionut.browser.unit.BrowserUnit;
import work.ionut.browser.variables.NotVar;
import work.ionut.browser.variables.Var;
import work.ionut.browser.view.FloatToast;

/** The rules under the jobs: address colours, call debounce, listeners, toast and menu rows. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The application context is reused as the receiver context, the toast context and the
     * inflater source for the menu adapter.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void urlWrapperColoursOnlyTheHttpSchemes() {
        // A null address yields an empty string rather than an exception.
        assertEquals("", BrowserUnit.urlWrapper(null));
        assertEquals("<font color='#4CAF50'>https://</font>a.test/", BrowserUnit.urlWrapper("https://a.test/"));
        assertEquals("<font color='#9E9E9E'>http://</font>a.test/", BrowserUnit.urlWrapper("http://a.test/"));
        // Any other scheme passes through unchanged, with no font tag.
        assertEquals("ftp://a.test/", BrowserUnit.urlWrapper("ftp://a.test/"));
    }

    /**
     * Counts calls to the overridden hook; JUnit makes a new test instance per method, so each
     * test starts at zero.
     */
    int rings;

    /**
     * Hands the broadcast straight to onReceive without registering the receiver; a null state
     * leaves the state extra out entirely.
     */
    void phone(PhonecallReceiver receiver, String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (state != null) intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        receiver.onReceive(context, intent);
    }

    @Test
    public void callReceiverFiresOncePerRing() {
        PhonecallReceiver receiver = new PhonecallReceiver() {
            @Override
            protected void onIncomingCallStarted(Context ctx, String number, Date start) {
                rings++;
            }
        };
        // Starting from idle makes the first ringing broadcast a real transition.
        phone(receiver, TelephonyManager.EXTRA_STATE_IDLE);
        phone(receiver, TelephonyManager.EXTRA_STATE_RINGING);
        // A repeated ringing with no idle or off-hook between must not fire again, so the count
        // stays at 1.
        phone(receiver, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(1, rings);
        // Off-hook counts as idle, so the next ring fires again; so does a broadcast with no state.
        phone(receiver, TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(receiver, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(2, rings);
        receiver.onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("other", 1));
        phone(receiver, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(3, rings);
    }

    @Test
    public void listenersAreSharedAndTheLastOneSetIsCalled() {
        // One slot per listener, so each can be checked on its own.
        int[] calls = new int[3];
        new Var().setListener(() -> calls[0]++);
        // A second Var instance replaces the listener set through the first, which is why
        // Var.update reaches only calls[1].
        new Var().setListener(() -> calls[1]++);
        new NotVar().setListener(() -> calls[2]++);
        Var.update();
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        // Var.update leaves the NotVar listener alone, so the two types keep separate listeners.
        assertEquals(0, calls[2]);
        NotVar.update();
        assertEquals(1, calls[2]);
        // Passing null clears the listener, and a later update with none set must not throw or
        // call the old one.
        new NotVar().setListener(null);
        NotVar.update();
        assertEquals(1, calls[2]);
    }

    @Test
    public void floatToastIsReusedAndCancelledTwoSecondsAfterTheLastCall() {
        FloatToast.show(context, "first");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        FloatToast.show(context, "second");
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        // The clock is now 3000 ms, only 1500 ms after the second show, so the toast is still up:
        // the two-second countdown restarted at that call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        // At 3500 ms, exactly 2000 ms after the last show, the toast has been cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void menuRowsFollowTheDesktopFlagAndTheColour() {
        String[] labels = context.getResources().getStringArray(R.array.menu);
        ListView parent = new ListView(context);
        View desktop = new MobileArrayAdapter(context, labels, false).getView(2, null, parent);
        assertFalse(((CheckedTextView) desktop.findViewById(R.id.check_box)).isChecked());
        // The row at index 8 of the menu array is built with no check box, and with the flag set
        // to true its label is black.
        View close = new MobileArrayAdapter(context, labels, true).getView(8, null, parent);
        assertNull(close.findViewById(R.id.check_box));
        assertEquals("Close", ((TextView) close.findViewById(R.id.label)).getText().toString());
        assertEquals(Color.BLACK, ((TextView) close.findViewById(R.id.label)).getCurrentTextColor());
    }
}
