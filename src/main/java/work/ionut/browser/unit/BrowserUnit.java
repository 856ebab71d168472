package work.ionut.browser.unit;

public class BrowserUnit
{
    /**
     * Wrap the URL with HTML
     * @param url the URL to be formatted
     * @return formatted URL
     */

    public static String urlWrapper(String url)
    {
        // A null URL gives an empty string; only the http or https prefix is colored, and other
        // schemes pass through unchanged.
        if (url == null) return "";
        if (url.startsWith("https://")) url= "<font color='#4CAF50'>{content}</font>".replace("{content}", "https://") + url.substring(8);
        else if (url.startsWith("http://")) url="<font color='#9E9E9E'>{content}</font>".replace("{content}", "http://") + url.substring(7);
        return url;
    }
}
