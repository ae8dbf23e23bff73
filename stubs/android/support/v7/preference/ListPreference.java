// Stand-in for android.support.v7.preference.ListPreference (support library), with the
// members the app calls: a choice of one value, kept as a string in the default
// SharedPreferences under its key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListPreference extends Preference {

    /** Shown names and the values stored for them, index-aligned. */
    final CharSequence[] entries;
    final CharSequence[] entryValues;
    final String defaultValue;
    final CharSequence dialogTitle;

    ListPreference(Context context, String key, CharSequence title, CharSequence summary,
            CharSequence[] entries, CharSequence[] entryValues, String defaultValue,
            CharSequence dialogTitle) {
        super(context, key, title, summary);
        this.entries = entries;
        this.entryValues = entryValues;
        this.defaultValue = defaultValue;
        this.dialogTitle = dialogTitle;
    }

    private String getValue() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    private int findIndex(String value) {
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.equals(entryValues[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The entry of the stored value, or of the default value when none is stored; null
     * when the value is not among the entry values.
     */
    public CharSequence getEntry() {
        int index = findIndex(getValue());
        return (index >= 0 && entries != null) ? entries[index] : null;
    }

    /**
     * Opens a single-choice dialog; the chosen value is stored through the default
     * SharedPreferences editor, so its change listeners hear of it.
     */
    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle((dialogTitle != null) ? dialogTitle : title)
                .setSingleChoiceItems(entries, findIndex(getValue()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .putString(key, entryValues[which].toString()).apply();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
