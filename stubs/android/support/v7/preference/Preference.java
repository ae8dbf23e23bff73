// Stand-in for android.support.v7.preference.Preference (support library), with the
// members the app calls: one row of a preference screen with a title and a summary.
package android.support.v7.preference;

import android.content.Context;

public class Preference {

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    /** The screen holding it, null before it is added to one. */
    PreferenceScreen screen;

    Preference(Context context, String key, CharSequence title, CharSequence summary) {
        this.context = context;
        this.key = key;
        this.title = title;
        this.summary = summary;
    }

    /**
     * A shown row is redrawn.
     */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.changed();
        }
    }

    /**
     * Its row was tapped; a plain preference does nothing.
     */
    void onClick() {
    }
}
