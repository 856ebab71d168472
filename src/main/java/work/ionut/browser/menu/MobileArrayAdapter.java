/*
 * Builds the rows of the menu list, one per string in values, each with a fixed icon chosen by
 * position. Row 2 uses a separate layout with a check box that shows the desktop flag given to the
 * constructor. Icons and text are tinted black or white from the stored color preference, read
 * again on every getView call.
 */
package work.ionut.browser.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import work.ionut.browser.R;

public class MobileArrayAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    private final Boolean desktop;

    public MobileArrayAdapter(Context context, String[] values, Boolean desktop) {
        super(context, R.layout.menu_item, values);
        this.context = context;
        this.values = values;
        this.desktop = desktop;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences(context);
        // Any saved value other than "default" switches icons and text to white, for example a
        // dark theme color.
        String color = prefs.getString(context.getString(R.string.sp_color),"default");
        int iconAndTextColor = Color.BLACK;
        if (!color.equals("default"))
            iconAndTextColor = Color.WHITE;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is kept only when no inflater is available; otherwise a new view is inflated
        // on every call.
        View newView = convertView;
        if(inflater != null)
            if(position != 2) {
                newView = inflater.inflate(R.layout.menu_item, parent, false);
            } else {
                newView = inflater.inflate(R.layout.menu_desktop, parent, false);
                CheckedTextView checkBox = newView.findViewById(R.id.check_box);
                // desktop is unboxed here, so it must not be null when the adapter is built.
                if(desktop)
                    checkBox.setChecked(true);
            }
        // Both layouts must contain the label and logo ids, since these lookups run for every row.
        TextView label = newView.findViewById(R.id.label);
        ImageView logo = newView.findViewById(R.id.logo);
        label.setText(values[position]);
        switch (position) {
            case 0:
                logo.setImageResource(R.drawable.ic_bookmarks);
                break;
            case 1:
                logo.setImageResource(R.drawable.ic_eyeglasses);
                break;
            case 2:
                logo.setImageResource(R.drawable.ic_desktop_windows);
                break;
            case 3:
                logo.setImageResource(R.drawable.ic_find_in_page);
                break;
            case 4:
                logo.setImageResource(R.drawable.ic_camera);
                break;
            case 5:
                logo.setImageResource(R.drawable.ic_history);
                break;
            case 6:
                logo.setImageResource(R.drawable.ic_share_black);
                break;
            case 7:
                logo.setImageResource(R.drawable.ic_settings);
                break;
            // Positions beyond 7 all get the close icon, so any extra string in values becomes a
            // close-style row.
            default:
                logo.setImageResource(R.drawable.ic_close);
                break;
        }

        logo.setColorFilter(iconAndTextColor);
        label.setTextColor(iconAndTextColor);

        return newView;
    }

}
