/*
 * Passes the start of an incoming call to FloatingViewService through its static CallReceiver
 * method.
 */
package work.ionut.browser.receivers;

import android.content.Context;

import java.util.Date;

import work.ionut.browser.FloatingViewService;

public class CallReceiver extends PhonecallReceiver {

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        FloatingViewService.CallReceiver();
    }

}
