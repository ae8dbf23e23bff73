package com.fenroren.housemusikDJremixdangdut;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, when the PreferenceManager exists; otherwise it throws.
     */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = a_4.a(d_3, R.xml.podcast_preferences, b());
        PreferenceManager manager = a_4;
        // Install the inflated screen and ask the handler to bind it if it changed.
        boolean changed;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            b = true;
            // At most one message 1 is queued, so repeated installs bind only once.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        this.playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is off while paused, so the summary is refreshed here from the current
        // value.
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());

        // Registered only between onResume and onPause.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their summary updated; other keys are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}
