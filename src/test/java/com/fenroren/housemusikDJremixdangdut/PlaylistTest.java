/*
 * Checks Playlist and AudioItem rules with small fixtures. three() builds a three-track playlist
 * with a fixed shuffle order. walk() drives next or previous from a start index and records each
 * returned index, then where the current index ends up. The tests cover each play and repeat mode,
 * check that matches compares identity only and that AudioItem equality holds across differently
 * written links, and write a playlist through PlaylistFile and load it back into a new Playlist to
 * compare what was restored.
 */
package com.fenroren.housemusikDJremixdangdut;

import static com.fenroren.housemusikDJremixdangdut.Playlist.AdvanceReason.*;
import static com.fenroren.housemusikDJremixdangdut.Playlist.PlayMode.*;
import static com.fenroren.housemusikDJremixdangdut.Playlist.RepeatMode.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

/** The rules the playlist jobs rest on: play order, identity, links, the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist three(Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "list";
        builder.playMode = playMode;
        builder.repeatMode = repeatMode;
        // Only the paths are given; the three null arguments leave the other per-track data unset,
        // so the items differ only by file name.
        builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, null, null, null);
        Playlist playlist = builder.build();
        // Set after build so shuffled walks have a known order: track 2 comes first and track 1
        // last, which is why a shuffled next from 1 ends the list.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        return playlist;
    }

    /** What next(reason), or previous() for no reason, returns step by step; then the index. */
    private static String walk(Playlist playlist, int from, Playlist.AdvanceReason reason,
                               int steps) {
        playlist.setCurrentIndex(from);
        String indexes = "";
        for (int i = 0; i < steps; i++)
            indexes += (reason == null ? playlist.previous() : playlist.next(reason)) + " ";
        // The trailing "@n" shows that a -1 answer leaves the current index where it was: "1 2 -1
        // @2" stops on track 2.
        return indexes + "@" + playlist.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowPlayAndRepeatMode() {
        assertEquals("1 2 -1 @2", walk(three(SEQUENTIAL, OFF), 0, MANUAL, 3));
        // With repeat OFF, previous on the first track returns 0 again instead of wrapping.
        assertEquals("0 0 @0", walk(three(SEQUENTIAL, OFF), 1, null, 2));
        // ONE_TRACK repeats only when the track ended by itself; a MANUAL next, as in the next
        // case, moves on and wraps from 2 to 0.
        assertEquals("1 1 @1", walk(three(SEQUENTIAL, ONE_TRACK), 1, TRACK_ENDED, 2));
        assertEquals("2 0 @0", walk(three(SEQUENTIAL, ONE_TRACK), 1, MANUAL, 2));
        assertEquals("2 0 @0", walk(three(SEQUENTIAL, ALL_TRACKS), 1, TRACK_ENDED, 2));
        // ALL_TRACKS wraps backward too: previous from 0 goes to 2, then to 1.
        assertEquals("2 1 @1", walk(three(SEQUENTIAL, ALL_TRACKS), 0, null, 2));
        // shuffle order 2, 0, 1
        assertEquals("0 1 -1 @1", walk(three(SHUFFLE, OFF), 2, MANUAL, 3));
        // Track 2 is first in the shuffle order, so previous stays on it.
        assertEquals("2 @2", walk(three(SHUFFLE, OFF), 2, null, 1));
        assertEquals("0 @0", walk(three(SHUFFLE, ONE_TRACK), 0, TRACK_ENDED, 1));
        assertEquals("1 2 @2", walk(three(SHUFFLE, ONE_TRACK), 0, MANUAL, 2));
        assertEquals("1 0 @0", walk(three(SHUFFLE, ALL_TRACKS), 2, null, 2));
    }

    @Test
    public void matchesByIdentityNotContents() {
        Playlist playlist = three(SEQUENTIAL, OFF);
        Playlist other = three(SHUFFLE, ALL_TRACKS);
        // Items and both modes now differ, yet matches still holds until the id changes.
        other.items.remove(0);
        assertTrue(playlist.matches(other));
        other.id = "another";
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void differentlyWrittenLinksToOneTrackAreEqual() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/music/x.wav", "X", "", null);
        // A leading space, an upper-case scheme and a trailing slash are ignored, and the
        // differing third argument does not count, so equality rests on the normalized link; the
        // case of the path still counts, as the next assertion shows.
        assertEquals(item, new AudioItem(" HTTP://127.0.0.1:8765/music/x.wav/", "X", "d", null));
        assertNotEquals(item, new AudioItem("http://127.0.0.1:8765/music/X.wav", "X", "", null));
        assertEquals("https://radio.example/live",
                AudioItem.normalizeUri("https://Radio.Example:443/live"));
        assertEquals("http://h.example/a", AudioItem.normalizeUri("http://H.example:80/a"));
        assertFalse(AudioItem.isSame(item, null));
    }

    @Test
    public void playlistFileWritesAndLoadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = three(SHUFFLE, ALL_TRACKS);
        saved.setCurrentIndex(1);
        saved.playerState = AudioService.PlaybackState.Paused;
        // Mode 0 opens a private file in the app's files directory and replaces any earlier
        // content, and load finds it there by the same name.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        // The Playlist is rebuilt from the loaded file, so the assertions cover both the file
        // format and this constructor.
        Playlist loaded = new Playlist(file, context);

        assertEquals(Playlist.PlaylistFile.State.COMPLETED, file.state);
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        // A name that was never written makes load throw FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> new Playlist.PlaylistFile().load(context, "none.json"));
    }
}
