/*
 * Checks the main screen as a user reaches it. Before each test a new Host is built, Audio268944
 * is launched from the launcher intent and settled, and the AudioService that Host keeps bound is
 * read back. Helpers that tap a view or pick a menu item settle afterwards, so the service starts,
 * broadcasts and looper messages they cause are delivered before anything is asserted. finishTrack
 * moves the main looper clock past Host.TRACK_MILLIS so the playing track reaches its end.
 * Assertions check both the service's state and what the views show.
 */
package com.fenroren.housemusikDJremixdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.fenroren.housemusikDJremixdangdut.AudioService.PlaybackState;
import com.fenroren.housemusikDJremixdangdut.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main screen's jobs and the preferences screen from the launcher start, and AudioService's error path. */
@RunWith(RobolectricTestRunner.class)
public class Audio268944Test {
    private Host host;
    private ActivityController<Audio268944> controller;
    private Audio268944 activity;
    /**
     * The same instance Host bound, so the state read here is that of the service the activity
     * controls.
     */
    private AudioService service;

    @Before
    public void start() {
        host = new Host();
        launch();
        service = host.service(AudioService.class);
    }

    /**
     * Used before each test and again by tests that recreate the screen; each call replaces
     * controller and activity, so an earlier controller must not be used afterwards.
     */
    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio268944.class.getName());
        controller = Robolectric.buildActivity(Audio268944.class, intent).setup();
        activity = controller.get();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getView with a null convertView inflates a fresh row for any index, so a click on it comes
     * from the row's own listener rather than the ListView's item click.
     */
    private View row(int index) {
        ListView list = activity.findViewById(R.id.recycler);
        return list.getAdapter().getView(index, null, list);
    }

    private void tap(View view) {
        view.performClick();
        host.settle();
    }

    /**
     * RoboMenuItem carries only the id, so this runs onOptionsItemSelected without a real menu and
     * without any checked state.
     */
    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    /**
     * Both callbacks are run so that checked states set while preparing the menu are visible, as
     * modesAreKeptAcrossARestart needs.
     */
    private Menu menu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Idling 100 ms past the track length, 5000 + 100 = 5100 ms, makes the end of the track fall
     * inside the idled window.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        host.settle();
    }

    /**
     * The play and pause buttons swap: while playing, play is GONE and pause VISIBLE, and the
     * reverse otherwise.
     */
    private void assertPlaying(boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void startListsTheTracksAndPlaysTheFirst() {
        assertEquals(6, ((ListView) activity.findViewById(R.id.recycler)).getCount());
        assertEquals("\u25B6 Warm Up Tone", ((TextView) row(0).findViewById(R.id.item_title)).getText());
        assertEquals("Third Tone", ((TextView) row(4).findViewById(R.id.item_title)).getText());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(0, current());
        assertEquals("Warm Up Tone", text(R.id.track_title));
        assertPlaying(true);
    }

    @Test
    public void tapOnARowPlaysIt() {
        tap(row(1));
        assertEquals(1, current());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // 5000 ms gives 5 seconds and 0 minutes, formatted as "0:05".
        assertEquals("0:05", text(R.id.time_total));
        assertPlaying(true);
    }

    @Test
    public void pauseBlinksPlayPrevNextAndStop() {
        tap(activity.findViewById(R.id.pause));
        assertEquals(PlaybackState.Paused, service.getState());
        assertPlaying(false);
        View time = activity.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Four half-second steps cover two seconds, enough to see the paused time label both shown
        // and hidden; the set ignores how often each value occurs.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);

        tap(activity.findViewById(R.id.play));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(activity.findViewById(R.id.next));
        assertEquals("Second Tone", text(R.id.track_title));
        tap(activity.findViewById(R.id.prev));
        assertEquals(0, current());
        assertPlaying(true);

        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        // Stopping clears the title to an empty string.
        assertEquals("", text(R.id.track_title));
        assertPlaying(false);
    }

    @Test
    public void seekBarDragSeeks() {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 3000 ms then shows
        // as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void aFreshScreenLeavesTheServicePlayingItsPlaylist() {
        tap(row(1));
        controller.pause().stop().destroy();
        host.settle();
        // The system is late with the new screen's connection: it arrives after the playlist.
        ComponentName name = new ComponentName(host.app, AudioService.class);
        // Marking the component unbindable keeps the shadow from connecting the new screen itself,
        // so the connection is handed over by hand below, after launch has settled.
        shadowOf(host.app).declareComponentUnbindable(name);
        launch();
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        // The binder arrives only now, after the new screen has started, reproducing the late
        // connection.
        connection.onServiceConnected(name, service.onBind(new Intent(host.app, AudioService.class)));
        host.settle();
        // Index 1 from the tap before the old screen was destroyed is still current and playing.
        assertEquals(1, current());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void shuffleButtonAndSubmenu() {
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored in this preferences file under PLAYLIST_MODE as "SHUFFLE" or
        // "SEQUENTIAL".
        SharedPreferences prefs = host.app.getSharedPreferences(
                "com.fenroren.housemusikDJremixdangdut.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // shuffleOrder holds track indices in play order; starting at its first entry, each press
        // of next must reach the following entry.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(row(order.get(0)));
        for (int i = 1; i < order.size(); i++) {
            tap(activity.findViewById(R.id.next));
            assertEquals((int) order.get(i), current());
        }

        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void repeatCyclesAndAFinishedTrackAdvancesByIt() {
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Each tap advances the repeat mode: one track, then all tracks, then off.
        tap(repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With one-track repeat, the end of track 0 starts track 0 again.
        finishTrack();
        assertEquals(0, current());
        assertEquals(PlaybackState.Playing, service.getState());

        tap(repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(row(5));
        // With repeat all, the end of the last row, index 5, wraps to index 0.
        finishTrack();
        assertEquals(0, current());
        assertEquals(PlaybackState.Playing, service.getState());

        tap(repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, the end of track 0 moves on to 1, and the end of row 5 stops playback.
        finishTrack();
        assertEquals(1, current());
        tap(row(5));
        finishTrack();
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        option(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Listening to " followed by the current title.
        assertEquals("Listening to Warm Up Tone", send.getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesAreKeptAcrossARestart() {
        tap(activity.findViewById(R.id.indicator_shuffle));
        // Repeat is chosen through the menu here, not the indicator button, so both paths are
        // covered across the restart.
        option(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        host.settle();
        launch();
        // The restored modes are read from the new menu's checked items as well as from the
        // service.
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void preferencesStoreTheChoice() {
        Menu menu = menu();
        // Preferences is expected as the last item of the menu.
        MenuItem item = menu.getItem(menu.size() - 1);
        assertEquals("Preferences", item.getTitle());
        activity.onOptionsItemSelected(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent)
                .setup().get();
        // Idling lets the fragment create its list before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) screen.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content).getView();
        assertEquals("Stream", summary(list));
        // Clicking the first preference opens a choice dialog; item 1 is stored as
        // StreamMode.DOWNLOAD and its summary becomes "Download first".
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download first", summary(list));
        // Home finishes the preferences screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    private static String summary(ListView list) {
        // The first preference's summary is the text2 view of its row.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void aTrackThatFailsIsRetriedThenReported() {
        // Every attempt to play this URL throws, and the create listener counts the MediaPlayers
        // made from here on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "http://127.0.0.1:8765/music/house_mix.wav"), new IOException("unreachable"));
        int[] players = new int[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        tap(row(2));
        // The listener is set after the first track already started, so all four players belong to
        // the tapped track; after them the service stops and shows the failure in the title.
        assertEquals(4, players[0]);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play House Mix", text(R.id.track_title));
    }
}
