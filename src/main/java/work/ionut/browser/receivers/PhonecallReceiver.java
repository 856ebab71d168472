/*
 * Turns phone state broadcasts into one callback per ringing call. onReceive reduces the state
 * extra to ringing or idle, onCallStateChanged drops repeats by comparing with the shared
 * lastState, and subclasses override onIncomingCallStarted.
 */
package work.ionut.browser.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Static, so the last state is kept across receiver instances.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getExtras() != null) {
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Every state other than ringing, including off-hook, counts as idle, so ringing,
            // answered, then ringing again fires twice.
            int callState = TelephonyManager.CALL_STATE_IDLE;
            if(state != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                callState = TelephonyManager.CALL_STATE_RINGING;
            onCallStateChanged(context, callState, number);
        }
    }

    public void onCallStateChanged(Context context, int state, String number) {
        if(lastState == state) {
            //No change, debounce extras
            return;
        }

        if(state == TelephonyManager.CALL_STATE_RINGING) {
            onIncomingCallStarted(context, number, new Date());
        }
        lastState = state;
    }

    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
    }

}
