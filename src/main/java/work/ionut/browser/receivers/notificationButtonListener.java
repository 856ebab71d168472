/*
 * Handles taps on notification buttons by reading the "code" extra and calling the matching static
 * method on FloatingViewService. Play and pause share one method, told apart by passing 1 or 2.
 * Close also broadcasts ACTION_CLOSE_SYSTEM_DIALOGS to collapse the system dialogs, and an unknown
 * code is treated the same way. A null intent or a missing code does nothing.
 */
package work.ionut.browser.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import work.ionut.browser.FloatingViewService;

public class notificationButtonListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            String receiveCode = intent.getStringExtra("code");
            if(receiveCode != null)
                switch (receiveCode) {
                    case "next":
                        FloatingViewService.NextReceiver();
                        break;
                    case "previous":
                        FloatingViewService.PreviousReceiver();
                        break;
                    case "play":
                        FloatingViewService.PlayPauseReceiver(1);
                        break;
                    case "pause":
                        FloatingViewService.PlayPauseReceiver(2);
                        break;
                    case "close":
                        FloatingViewService.CloseReceiver();
                        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;
                    // Any unrecognised code behaves exactly like "close".
                    default:
                        FloatingViewService.CloseReceiver();
                        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;
                }
        }
    }

}
