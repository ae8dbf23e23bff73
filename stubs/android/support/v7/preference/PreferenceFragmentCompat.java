// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (support library), with the
// members the app calls: a platform Fragment showing its preference screen as a
// list of title and summary rows.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {

    protected static final int MSG_BIND_PREFERENCES = 1;

    /** Made in onCreate. */
    protected PreferenceManager mPreferenceManager;
    /** A screen was installed. */
    protected boolean mHavePrefs;
    /** The view exists, so a screen can be bound to it. */
    protected boolean mInitDone;
    /** The context the preferences are made in (the activity; no preference theme is applied). */
    protected Context mStyledContext;
    /** Message 1 binds the current screen to the list. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
                return true;
            }
            return false;
        }
    });

    private ListView list;

    /**
     * Makes the preferences, called from onCreate; rootKey is always null here.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    /**
     * Null when there is no screen or no such key.
     */
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return (screen != null) ? screen.findPreference(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(mStyledContext);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                PreferenceScreen screen = getPreferenceScreen();
                if (screen != null && position < screen.preferences.size()) {
                    screen.preferences.get(position).onClick();
                }
            }
        });
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            screen.rows = null;
        }
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && list != null) {
            Rows rows = new Rows(screen);
            screen.rows = rows;
            list.setAdapter(rows);
        }
    }

    /** One two-line row (title, summary) per preference of the screen. */
    private class Rows extends BaseAdapter {
        private final PreferenceScreen screen;

        Rows(PreferenceScreen screen) {
            this.screen = screen;
        }

        @Override
        public int getCount() {
            return screen.preferences.size();
        }

        @Override
        public Object getItem(int position) {
            return screen.preferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(mStyledContext).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Preference preference = screen.preferences.get(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
            return row;
        }
    }
}
