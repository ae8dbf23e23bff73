/*
 * Opens the "Track info" dialog for bundled, web and live-stream rows and checks what each shows.
 * A local RadioServer on port 8765 serves the list's web file and stream. start binds it, retrying
 * while the port is busy, then launches Audio268944 through a controller so the activity can be
 * recreated. chooseTrackInfo fires group 6 on the row with a given title and returns the progress
 * dialog, and trackInfoDialog polls the main looper until the info dialog replaces it. Some tests
 * hold background tasks in a PausedExecutorService so they can cancel or rotate while loading.
 */
package com.fenroren.housemusikDJremixdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;

import radio.RadioServer;

/** "Track info" from a row's context menu, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STATION = "Live House Radio";

    private final RadioServer radio = new RadioServer(8765);
    private ActivityController<Audio268944> controller;
    private Host host;

    @Before
    public void start() throws Exception {
        // Other runs on this machine may hold the track list's port for a while.
        long deadline = System.currentTimeMillis() + 180000;
        // Retries every 100 ms for up to three minutes, then rethrows the last BindException.
        while (true) {
            try {
                radio.start();
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(100);
            }
        }
        host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio268944.class.getName());
        controller = Robolectric.buildActivity(Audio268944.class, launch).setup();
        host.settle();
    }

    @After
    public void stop() {
        // Stopping the server frees the port for the next test's start.
        radio.stop();
    }

    @Test
    public void bundledFileShowsProgressThenItsTags() throws Exception {
        Dialog progress = chooseTrackInfo("Second Tone");
        // The progress dialog shows first, while the tags are read in the background.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = trackInfoDialog();
        // Removed (Robolectric's removeDialog forgets a dialog without dismissing it).
        assertNull(shadowOf(controller.get()).getDialogById(3));
        // The generated tone carries no tags: the dialog says so instead of a title.
        assertEquals(controller.get().getString(R.string.track_has_no_title),
                text(info, R.id.title_text));
        // A section with no value is hidden, so text returns null for it.
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void webFileShowsItsTags() throws Exception {
        String url = "http://127.0.0.1:8765/music/house_mix.wav";
        // The tags are registered under the exact link the item plays, which is the key the
        // retriever is asked for.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE,
                "Sunset Groove");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "DJ Fen");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "Remix Night");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR,
                "2019");
        chooseTrackInfo("House Mix");
        Dialog info = trackInfoDialog();
        assertEquals("Sunset Groove", text(info, R.id.title_text));
        assertEquals("DJ Fen", text(info, R.id.artist_text));
        assertEquals("Remix Night", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
    }

    @Test
    public void liveStreamShowsStationStatusAndSong() throws Exception {
        radio.setSongTitle("Night Drive, Part 2");
        Dialog info;
        // Opening the stream and reading one byte makes the server count one listener, and the try
        // keeps the connection open until the dialog has been built.
        try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
            listener.read();
            chooseTrackInfo(STATION);
            info = trackInfoDialog();
        }
        // The live title is the station name, then a blank line, then the current song.
        assertEquals(STATION + "\n\nNight Drive, Part 2", text(info, R.id.title_text));
        // The status section has one line per field of the server's status page.
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("House music around the clock, live", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // Background tasks wait in the paused executor until runAll, so the progress dialog can be
        // cancelled before the fetch finishes.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Dialog progress = chooseTrackInfo(STATION);
        progress.cancel();
        idle();
        background.runAll();
        idle();
        // The latest dialog is still the cancelled progress dialog, so no info dialog was shown
        // after the task ran.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        background.shutdown();
    }

    @Test
    public void unreachableServerShowsTheItemsOwnText() throws Exception {
        // With the server gone the fetch fails, and the dialog falls back to the item's own title
        // and description with the status section hidden.
        radio.stop();
        chooseTrackInfo(STATION);
        Dialog info = trackInfoDialog();
        assertEquals(STATION, text(info, R.id.title_text));
        assertEquals("House music around the clock, live", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void dialogsComeBackAfterRotation() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        chooseTrackInfo(STATION);
        // Managed dialog 3 is the progress dialog; after recreation it shows again while the task
        // is still held.
        Dialog progress = rotate(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        background.runAll();
        Dialog info = trackInfoDialog();
        String title = text(info, R.id.title_text);
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Online"));

        // Dialog 2 is the track info; recreation builds a new instance, which must carry the same
        // title and status text.
        Dialog again = rotate(2);
        assertNotSame(info, again);
        assertEquals(title, text(again, R.id.title_text));
        assertEquals(station, text(again, R.id.shoutcast_text));
        background.shutdown();
    }

    @Test
    public void statusPageRules() {
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<html><body>3,1,7,100,2,64,Artist - Song, Remix, Live</body></html>");
        assertEquals("Artist - Song, Remix, Live", info.getSongTitle());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        // Fewer than seven fields, or a field that is not a number, yields the shared none()
        // instance.
        assertSame(ShoutcastInfo.none(), ShoutcastInfo.parse("3,1,7,100,2,64"));
        assertSame(ShoutcastInfo.none(), ShoutcastInfo.parse("3,1,seven,100,2,64,Song"));
    }

    /** "Track info" (group 6, item id = row index) on the row titled title; the dialog shown. */
    private Dialog chooseTrackInfo(String title) {
        Audio268944 activity = controller.get();
        ListView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter rather than read from the list's children, so
            // rows that are not laid out are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) {
                RoboMenuItem item = new RoboMenuItem(i);
                item.setGroupId(6);
                // onContextItemSelected must report the item as handled.
                assertTrue(activity.onContextItemSelected(item));
                return ShadowDialog.getLatestDialog();
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no row " + title);
        return null;
    }

    /**
     * A rotation: the activity is recreated from its saved state and the platform shows again the
     * managed dialog that was open, before the services answer (Robolectric's showDialog saves no
     * dialog, so that part is replayed).
     */
    private Dialog rotate(int openDialog) {
        controller.recreate();
        // Invoked through Activity.class to reach the framework's showDialog(int) for the dialog
        // id that was open.
        ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "showDialog",
                ReflectionHelpers.ClassParameter.from(int.class, openDialog));
        // Taken before settle, so it is the replayed dialog and not one shown by later work.
        Dialog dialog = ShadowDialog.getLatestDialog();
        host.settle();
        return dialog;
    }

    /** Runs the main looper until the track info dialog shows. */
    private static Dialog trackInfoDialog() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Progress dialogs are skipped; one still showing means the task has not answered yet.
            if ((dialog != null) && !(dialog instanceof ProgressDialog) && dialog.isShowing())
                return dialog;
            // Gives up after 10 seconds of polling in 10 ms steps.
            assertTrue("no track info dialog", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** A shown section's text, null when hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
