/*
 * Static change notifier: update() calls the most recently set listener, and does nothing when
 * none is set.
 */
package work.ionut.browser.variables;

public class NotVar
{
    private static ChangeListener listener;

    public interface ChangeListener {
        void onChange();
    }

    public static void update() {
        if(listener != null){
            listener.onChange();
        }
    }

    public void setListener(ChangeListener listener){
        this.listener = listener;
    }
}
