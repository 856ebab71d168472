/*
 * Shows messages through one shared Toast, reusing it for later texts and cancelling it two
 * seconds after the latest call.
 */
package work.ionut.browser.view;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class FloatToast
{
    private static Handler handler = new Handler();
    private static Runnable runnable = new Runnable()
    {
        public void run()
        {
            toast.cancel();
        }
    };
    private static Toast toast;

    public static void show(Context context, String msg)
    {
        // Dropping the pending cancel restarts the 2000 ms timer, so quick repeated calls keep the
        // toast visible.
        handler.removeCallbacks(runnable);
        if(toast!= null) toast.setText(msg);
        else toast= Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);

        handler.postDelayed(runnable, 2000);
        toast.show();
    }
}
