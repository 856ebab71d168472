package work.ionut.browser.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewUnit
{
    public static int getWindowWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Draws the view into a new bitmap of the given size; with scroll, from the view's scroll
     * offset rather than its top left corner.
     */
    public static Bitmap capture(View view, float width, float height, boolean scroll, Bitmap.Config config)
    {
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, config);
        Canvas canvas = new Canvas(bitmap);
        if (scroll) canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }
}
