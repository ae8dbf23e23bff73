// Stand-in for android.support.v7.preference.PreferenceScreen (support library), with the
// members the app calls: the preferences of one screen, in order.
package android.support.v7.preference;

import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<Preference>();
    /** The rows showing this screen, null while it is not shown. */
    BaseAdapter rows;

    PreferenceScreen() {
    }

    void add(Preference preference) {
        preference.screen = this;
        preferences.add(preference);
    }

    /**
     * The preference with this key, null when there is none.
     */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (TextUtils.equals(preference.key, key)) {
                return preference;
            }
        }
        return null;
    }

    /**
     * The screen is no longer the shown one, so its rows are let go.
     */
    public void onDetached() {
        rows = null;
    }

    /** Redraws the shown rows after a preference changed. */
    void changed() {
        if (rows != null) {
            rows.notifyDataSetChanged();
        }
    }
}
