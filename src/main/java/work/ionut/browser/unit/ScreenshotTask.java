/*
 * Captures the whole content of a web view as a PNG in the public Pictures directory and announces
 * it with a notification. onPreExecute runs on the main thread: it shows a blocking progress
 * dialog and copies the window width, scaled content height and page title into fields.
 * doInBackground captures the bitmap and writes it via screenshot. onPostExecute dismisses the
 * dialog, then either posts a notification that opens the image or shows an error toast.
 * screenshot hands the file name and content URI back through static fields that onPostExecute
 * reads.
 */
package work.ionut.browser.unit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

import work.ionut.browser.R;
import work.ionut.browser.video.VideoEnabledWebView;
import work.ionut.browser.view.FloatToast;

public class ScreenshotTask extends AsyncTask<Void, Void, Boolean>
{
    private Context context;
    private ProgressDialog dialog;
    private VideoEnabledWebView webView;
    private float contentHeight;
    private int windowWidth;
    private String title;
    private String path;
    private static String notificationTitle;
    private static Uri uri;

    public ScreenshotTask(Context context, VideoEnabledWebView webView)
    {
        super();
        this.context = context;
        this.dialog = null;
        this.webView = webView;
        this.windowWidth = 0;
        this.contentHeight = 0;
        this.title = null;
        this.path = null;
    }

    @Override
    protected void onPreExecute()
    {
        dialog= new ProgressDialog(context);
        if(dialog.getWindow()!= null)
        {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // From Android O onward the overlay type replaces the system alert type set just
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.toast_wait_a_minute));
        dialog.show();
        // The view is read here, before the background step, so doInBackground works only from
        // these stored copies.
        windowWidth = ViewUnit.getWindowWidth(context);
        // The content height is multiplied by the density so the capture covers the full page,
        // e.g. 1000 × 2.0 gives 2000.
        contentHeight = (webView.getContentHeight() * ViewUnit.getDensity(context));
        title = webView.getTitle();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean result = false;
        try
        {
            Bitmap bitmap = ViewUnit.capture(webView, windowWidth, contentHeight, false, Bitmap.Config.ARGB_8888);
            path = screenshot(context, bitmap, title);
        }
        catch (Exception e)
        {
            // Any failure in capture or saving ends here with a null path, which the check below
            // turns into false.
            path = null;
        }
        // Success means only a non-empty path; screenshot returns null for a null bitmap or a
        // failed write.
        if (path != null && !path.isEmpty()) result = true;
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        dialog.hide();
        dialog.dismiss();

        if (result)
        {
            Log.w("app", "SS: " + path);
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            Bitmap largeIcon = Bitmap.createScaledBitmap(icon, 128, 128, false);

            // uri is the content URI stored by screenshot; the read-permission flag lets the
            // viewing app open it.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, sendIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "float_browser_01")
                                                                .setSmallIcon(R.drawable.ic_launcher)
                                                                .setContentText(context.getString(R.string.downloads))
                                                                .setContentTitle(notificationTitle)
                                                                .setContentIntent(viewPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher_white);
                builder.setColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
            // Below Jelly Bean the title is replaced by a fixed app name and the scaled large icon
            // is added.
            Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder.setContentTitle("Float Browser").setLargeIcon(largeIcon).build();
            // Auto cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id means each new screenshot notification replaces the previous one.
            if(mNotificationManager!= null) mNotificationManager.notify(85852, notification);
            FloatToast.show(context, context.getString(R.string.check_notifications));
        }
        else FloatToast.show(context, "ERROR");
    }

    private static String screenshot(Context context, Bitmap bitmap, String title)
    {
        if(bitmap== null) return null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A null or blank title falls back to the current time in milliseconds.
        if(title== null || title.trim().isEmpty()) title = String.valueOf(System.currentTimeMillis());
        // Slashes, backslashes and NUL become underscores so the title stays a single file name
        // inside the Pictures directory.
        title = title.trim().replace('/', '_').replace('\\', '_').replace('\0', '_');
        File destination= new File(dir, title + ".png");

        // Find a free file name by appending a counter starting at 1
        int i = 0;
        // For a title "Page" this tries Page.png, then Page.1.png, Page.2.png and so on until a
        // name is unused.
        while(destination.exists())
        {
            i++;
            destination = new File(dir, title + "." + i + ".png");
        }
        // Kept in a static field so onPostExecute can use the final file name as the notification
        // title.
        notificationTitle = destination.getName();
        try (FileOutputStream fos= new FileOutputStream(destination))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

            // The media scanner broadcast lets gallery apps find the new file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destination)));
            uri = FileProvider.getUriForFile(context, "work.ionut.browser.provider", destination);
            return destination.getAbsolutePath();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
