package work.ionut.browser.video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The floating page: JavaScript on, and media may play without a user gesture so that the
 * notification's play button can start it.
 */
public class VideoEnabledWebView extends WebView
{
    public VideoEnabledWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
