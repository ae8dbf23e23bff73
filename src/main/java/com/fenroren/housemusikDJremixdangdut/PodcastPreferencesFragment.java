/*
 * Preference fragment that inflates the podcast preference screen, installs it on the preference
 * manager, and queues one bind message if the screen changed. While resumed, it listens for shared
 * preference changes and sets each ListPreference's summary to its selected entry. Registration in
 * onResume and removal in onPause keep the listener active only while the screen is visible.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference manager is created in super.onCreate; without it nothing can be inflated.
        if (mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflation merges into the current screen if there is one, so the result may be the same
        // object, which the check below detects.
        PreferenceScreen screen = mPreferenceManager.inflateFromResource(mStyledContext, R.xml.podcast_preferences,
                getPreferenceScreen());
        PreferenceManager manager = mPreferenceManager;
        // Install the inflated screen and ask the handler to bind it if it changed.
        boolean changed;
        // The old screen is detached before it is replaced; an identical screen leaves the manager
        // untouched and queues no bind.
        if (screen != manager.mPreferenceScreen) {
            if (manager.mPreferenceScreen != null) {
                manager.mPreferenceScreen.onDetached();
            }
            manager.mPreferenceScreen = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            mHavePrefs = true;
            // At most one bind message is queued, so repeated installs bind only once.
            if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
                mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
            }
        }
        // The DEFAULT_PLAY_MODE entry in the XML must be a ListPreference, or this cast throws.
        this.playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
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

        // Shows the current choice before any change arrives. getEntry must be non-null, so the
        // preference needs a value or a default.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Non-list keys are ignored; a list preference's summary is set to the entry label for its
        // new value.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
