/*
 * Tests Audio268944_PlaylistManager through the broadcasts it sends and its static getStatus,
 * getCurrentPlaylist and setCurrentPlaylist. The full-app tests launch the activity through the
 * Host field built for each test instance and compare events(), the manager's broadcasts in order.
 * The error tests send ACTION_LOAD and ACTION_SAVE with run, and the cancel test drives a manager
 * of its own through onStartCommand so it can queue requests while a load is blocked.
 */
package com.fenroren.housemusikDJremixdangdut;

import static com.fenroren.housemusikDJremixdangdut.Audio268944_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The expandable playlist kept by Audio268944_PlaylistManager: refresh, keeping across runs, its actions. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The playlist file, kept in the app's files directory.
     */
    private static final String FILE = "Audio268944_playlist.json";
    /**
     * JSON for an empty stopped playlist up to savedAt; callers append a time in milliseconds and
     * the closing brace.
     */
    private static final String SAVED_AT = "{\"playerState\":\"Stopped\",\"shuffleOrder\":[],"
            + "\"items\":[],\"currentIndex\":-1,\"savedAt\":";
    private final Host host = new Host();

    private ActivityController<Audio268944> start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio268944.class.getName());
        ActivityController<Audio268944> controller =
                Robolectric.buildActivity(Audio268944.class, launch).setup();
        host.settle();
        return controller;
    }

    /** The manager's broadcasts, as "ACTION:STATUS". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Only playlist broadcasts are kept, as the last part of the action and the status
            // extra, e.g. "PLAYLIST_SAVED:null" when no status is attached.
            if (action.contains(".PlaylistManager.broadcast."))
                events.add(action.substring(action.lastIndexOf('.') + 1) + ":"
                        + intent.getStringExtra(EXTRA_STATUS));
        }
        return events;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String row(Audio268944 activity, int index) {
        ListView list = activity.findViewById(R.id.recycler);
        return text(list.getAdapter().getView(index, null, list), R.id.item_title);
    }

    /** The platform action bar's Toolbar, which holds the options menu. */
    private static Toolbar toolbar(View view) {
        // Children are searched depth-first before the view itself, returning the first Toolbar
        // found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return (view instanceof Toolbar) ? (Toolbar) view : null;
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, Audio268944_PlaylistManager.class);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    private void write(String text) throws Exception {
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Unlike AudioCacheServiceTest's waitFor it does not idle the main looper; it waits for state
     * set by the manager's worker, for up to 10 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void freshStartExpandsTheListAndSavesIt() {
        Audio268944 activity = start().get();

        // With no saved file the load reports NOT_FOUND, and the manager expands the list and
        // saves it.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null",
                "PLAYLIST_SAVED:null"), events());
        assertEquals(6, ((ListView) activity.findViewById(R.id.recycler)).getCount());
        assertEquals("Third Tone", row(activity, 4));
        assertEquals("House Mix Again", row(activity, 5));
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
    }

    @Test
    public void restartLoadsTheSavedPlaylistWithIndexAndState() {
        ActivityController<Audio268944> first = start();
        // Moving to index 1 and pausing before the screen is destroyed gives the saved file a
        // non-default index and state.
        first.get().findViewById(R.id.next).performClick();
        host.settle();
        first.get().findViewById(R.id.pause).performClick();
        first.pause().stop().destroy();
        host.settle();
        // Clearing the broadcasts leaves only the second start's events.
        shadowOf(host.app).clearBroadcastIntents();

        Audio268944 second = start().get();

        // The second start loads the saved file instead of expanding again, then saves.
        assertEquals(asList("PLAYLIST_LOADED:null", "PLAYLIST_SAVED:null"), events());
        Playlist loaded = getCurrentPlaylist();
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals("\u25B6 Second Tone", row(second, 1));
        assertEquals("Second Tone", text(second.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void refreshRebuildsTheListWithTheSpinnerShown() {
        Audio268944 activity = start().get();
        shadowOf(host.app).clearBroadcastIntents();
        MenuItem refresh =
                toolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the refresh is pending, and settling
        // collapses it.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), events());
        assertEquals(6, getCurrentPlaylist().size());
    }

    @Test
    public void loadAndSaveErrorsEndInTheirStatus() throws Exception {
        // An empty file name ends in ERROR_LOADING.
        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(host.app));

        write("{");
        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE));
        // A bad file ends in ERROR_LOADING, so a later start loads again.
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(host.app));

        // savedAt is 90,000,000 ms, 25 hours, in the past, and such a file loads as STALE.
        write(SAVED_AT + (System.currentTimeMillis() - 90000000L) + "}");
        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.STALE, getStatus(host.app));

        // With no current playlist, a save ends in ERROR_SAVING.
        setCurrentPlaylist(null);
        run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(host.app));

        // The bad name and the bad file each send ERROR, then NOT_LOADED with their status, the
        // stale file sends NOT_LOADED:STALE, and the failed save sends ERROR.
        assertEquals(asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING",
                "PLAYLIST_NOT_LOADED:STALE", "ERROR:ERROR_SAVING"), events());
    }

    @Test
    public void cancelEndsTheLoadUnderWayAndTheQueuedExpand() throws Exception {
        // A FIFO holds the load in open() until the test writes to it.
        File fifo = new File(host.app.getFilesDir(), FILE);
        // Needs mkfifo on the machine; opening the FIFO for reading blocks until a writer opens
        // it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ServiceController<Audio268944_PlaylistManager> controller =
                Robolectric.buildService(Audio268944_PlaylistManager.class).create();
        Audio268944_PlaylistManager manager = controller.get();
        setCurrentPlaylist(new Playlist.Builder(host.app).build());

        manager.onStartCommand(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE), 0, 1);
        await(() -> getStatus(host.app) == PlaylistStatus.LOADING);
        // EXPAND and CANCEL are queued while the load is still blocked in open.
        manager.onStartCommand(intent(ACTION_EXPAND), 0, 2);
        manager.onStartCommand(intent(ACTION_CANCEL), 0, 3);
        // Writing a fresh savedAt opens the FIFO for writing and unblocks the load.
        write(SAVED_AT + System.currentTimeMillis() + "}");
        // Stopping with id 3 shows the manager has handled the last request, the cancel.
        await(() -> shadowOf(manager).getStopSelfId() == 3);
        controller.destroy();

        // The manager then also reports ERROR_EXPANDING, which is not checked here.
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"),
                events().subList(0, 2));
    }
}
