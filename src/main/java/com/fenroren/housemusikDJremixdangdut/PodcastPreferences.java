/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar-based action bar whose up
 * button closes the activity. The static getDefaultPlayMode lets other code read the saved play
 * mode without opening this screen. Each stop is reported to AdManager.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE string and falls back to STREAM when it is absent. A stored
     * value that is not a StreamMode constant name makes valueOf throw.
     */
    public static StreamMode getDefaultPlayMode(Context context) {
        StreamMode defaultPlayMode = StreamMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            defaultPlayMode = StreamMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
                defaultPlayMode.name()));
        }
        return defaultPlayMode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // The fragment is replaced on every onCreate, including recreation, so one instance fills
        // the content container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
            new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The layout's toolbar is optional; without it the action bar setup below only runs if the
        // theme supplies one.
        if (null != toolbar) {
            this.setSupportActionBar(toolbar);
        }

        ActionBar ab = this.getSupportActionBar();
        if (null != ab) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the activity instead of navigating to a parent, and the item is still passed
        // to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
    }
}
