package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The tracks of one screen with their play order, repeat mode and current index. The activity and
 * the service share it; Audio268944_PlaylistManager saves, loads and expands it.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistKind { AUTOMATIC, MANUAL }

    /**
     * Why the playlist advances: a tap on Next, or the end of the track (which ONE_TRACK repeats).
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String title;
    public String ownerClass;
    /** Assets sub-folder of the bundled files ("" is the assets root). */
    public String folder = "";
    public String source = "";
    public PlaylistKind kind = PlaylistKind.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of 0..size-1: the order of play in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** The service's state when the playlist was handed over or saved; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public Builder.SourceKind sourceKind = Builder.SourceKind.RESOURCES;
    public String titlesLayout;
    public String filesLayout;
    public String descriptionsLayout;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that file loaded, with its current index and player state. The JSON file
     * needs no resources, so the context is not read.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = (file != null) ? file.playlist : null;
        if (loaded != null) {
            id = loaded.id;
            name = loaded.name;
            title = loaded.title;
            ownerClass = loaded.ownerClass;
            folder = loaded.folder;
            source = loaded.source;
            kind = loaded.kind;
            playMode = loaded.playMode;
            repeatMode = loaded.repeatMode;
            items = new ArrayList<>(loaded.items);
            shuffleOrder = new ArrayList<>(loaded.shuffleOrder);
            playerState = loaded.playerState;
            sourceKind = loaded.sourceKind;
            titlesLayout = loaded.titlesLayout;
            filesLayout = loaded.filesLayout;
            descriptionsLayout = loaded.descriptionsLayout;
            if (shuffleOrder.size() != items.size())
                shuffle();
            setCurrentIndex(loaded.currentIndex);
        }
    }

    /**
     * True when the activity's track types hold a list entry, which must be expanded (read) before
     * its tracks can be shown.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio268944_track_types);
        for (String type : types) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.LIST)
                return true;
        }
        return false;
    }

    /**
     * Called by Audio268944.mergePlaylist before it compares the service's playlist with a loaded
     * one. A playlist holds no shared state that the merge would have to prepare or lock (the merge
     * runs on the main thread and only reads fields, then sets the index and player state of the
     * loaded playlist), so there is nothing to do here.
     */
    public static void beginMerge() {
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Returns null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /**
     * Returns -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets a valid index, or -1 for none; any other value is ignored.
     */
    public void setCurrentIndex(int index) {
        if ((index == -1) || isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in index order (SEQUENTIAL) or in shuffleOrder (SHUFFLE). ALL_TRACKS
     * wraps at the end; ONE_TRACK stays on the track when it ended and moves on like ALL_TRACKS for
     * a manual Next; OFF returns -1 after the last track and leaves the current index as it is.
     * With no current track the first one is chosen.
     *
     * @return the new current index, or -1 when playback ends
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if (count == 0)
            return -1;
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return currentIndex;
        }
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.TRACK_ENDED))
            return currentIndex;

        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if ((repeatMode == null) || (repeatMode == RepeatMode.OFF))
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * The mirror of next for a manual Prev: wraps to the last track in ALL_TRACKS and ONE_TRACK,
     * stays on the first in OFF. With no current track the first one is chosen.
     *
     * @return the new current index, or -1 for an empty playlist
     */
    public int previous() {
        int count = size();
        if (count == 0)
            return -1;
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return currentIndex;
        }

        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if ((repeatMode == null) || (repeatMode == RepeatMode.OFF))
                position = 0;
            else
                position = count - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Makes a new random play order for SHUFFLE mode.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The same playlist by identity (id, name and owner), whatever its contents; false for null.
     */
    public boolean matches(Playlist other) {
        return (other != null)
                && Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(ownerClass, other.ownerClass);
    }

    /**
     * The place of an index in the play order, or -1 when the shuffle order lacks it.
     */
    private int positionOf(int index) {
        if (playMode == PlayMode.SHUFFLE)
            return (shuffleOrder != null) ? shuffleOrder.indexOf(index) : -1;
        return index;
    }

    private int indexAt(int position) {
        if ((playMode == PlayMode.SHUFFLE) && (shuffleOrder != null)
                && (position < shuffleOrder.size()))
            return shuffleOrder.get(position);
        return position;
    }

    /**
     * Builds a playlist from the resource arrays, one track an entry (a list entry stays one item).
     */
    public static class Builder {

        public enum SourceKind { RESOURCES, LIST, URL }

        /**
         * The application context, kept so that PlaylistBuilder, made without one, can read
         * bundled lists from the assets.
         */
        static Context appContext;

        public String name;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public SourceKind sourceKind = SourceKind.RESOURCES;

        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
            if (context != null) {
                Context application = context.getApplicationContext();
                appContext = (application != null) ? application : context;
            }
        }

        Builder() {
        }

        /**
         * Adds one track for each file; the other arrays are index-aligned with it.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (files == null)
                return;
            for (int i = 0; i < files.length; i++)
                tracks.add(newItem(files, titles, descriptions, types, i));
        }

        public Playlist build() {
            return newPlaylist(name, new ArrayList<>(tracks));
        }

        Playlist newPlaylist(String id, ArrayList<AudioItem> items) {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.ownerClass = ownerClass;
            playlist.folder = "";
            playlist.kind = kind;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceKind = sourceKind;
            playlist.items = items;
            playlist.shuffle();
            return playlist;
        }

        static AudioItem newItem(String[] files, String[] titles, String[] descriptions,
                                 String[] types, int i) {
            return new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.fromString(entry(types, i)));
        }

        private static String entry(String[] values, int i) {
            return ((values != null) && (i < values.length)) ? values[i] : "";
        }
    }

    /**
     * Builds a playlist from the resource arrays with each list entry expanded: the M3U it names
     * (bundled under assets/, or at an http(s) address) gives one track a line. Runs on the
     * manager's worker thread; cancel() may come from another thread.
     */
    public static class PlaylistBuilder extends Builder {

        /** Where the tracks come from; LIST once setStringArrays ran. */
        public SourceKind kind = SourceKind.RESOURCES;
        public String titlesLayout;
        public String filesLayout;
        public String descriptionsLayout;

        private final String id;
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setStringArrays(String[] files, String[] titles,
                                               String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            kind = SourceKind.LIST;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Returns null once cancelled. A list entry that cannot be read is left out.
         */
        @Override
        public Playlist build() {
            ArrayList<AudioItem> items = new ArrayList<>();
            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count; i++) {
                if (cancelled)
                    return null;
                AudioItem entry = newItem(files, titles, descriptions, types, i);
                if (entry.trackType == AudioItem.TrackType.LIST) {
                    try {
                        readList(entry, items);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(entry);
                }
            }
            if (cancelled)
                return null;

            Playlist playlist = newPlaylist(id, items);
            playlist.titlesLayout = titlesLayout;
            playlist.filesLayout = filesLayout;
            playlist.descriptionsLayout = descriptionsLayout;
            return playlist;
        }

        /**
         * Adds a FILE track for every line of the M3U that is not a comment. An "#EXTINF:-1,Title"
         * line gives the next track's title, else the file name is used. Relative lines of a list
         * on the web are taken relative to the list's address.
         */
        private void readList(AudioItem entry, List<AudioItem> items) throws IOException {
            InputStream in;
            HttpURLConnection connection = null;
            URL base = null;
            if (entry.isWebLink()) {
                base = new URL(entry.uri.trim());
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + entry.uri);
                }
                in = connection.getInputStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open(entry.uri.trim());
            } else {
                throw new IOException("No context to read " + entry.uri);
            }

            List<AudioItem> found = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                String nextTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() == 0)
                        continue;
                    if (line.startsWith("#")) {
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            nextTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                        }
                        continue;
                    }
                    String uri = (base != null) ? new URL(base, line).toString() : line;
                    String title = ((nextTitle != null) && (nextTitle.length() > 0))
                            ? nextTitle : fileName(line);
                    found.add(new AudioItem(uri, title, entry.description,
                            AudioItem.TrackType.FILE));
                    nextTitle = null;
                }
            } finally {
                in.close();
                if (connection != null)
                    connection.disconnect();
            }
            items.addAll(found);
        }

        /**
         * "tone_c.wav" of "http://host/music/tone_c.wav?x=1".
         */
        private static String fileName(String line) {
            String path = line;
            int end = path.indexOf('?');
            if (end >= 0)
                path = path.substring(0, end);
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            String name = path.substring(path.lastIndexOf('/') + 1);
            return (name.length() > 0) ? name : line;
        }
    }

    /**
     * A playlist saved as UTF-8 JSON in the app's private files. load() may run on a worker thread
     * while another thread sets state to SELF_CANCELLED to stop it.
     */
    public static class PlaylistFile {

        public enum State { OPEN, SAVING, COMPLETED, ERROR, SELF_CANCELLED }

        /** When the playlist was written, in milliseconds since the epoch. */
        public long savedAt;
        /** Null until a load or save starts. */
        public volatile State state;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.SELF_CANCELLED;
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void write(DataOutputStream stream) throws IOException {
            savedAt = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", savedAt);
                json.put("id", orNull(playlist.id));
                json.put("name", orNull(playlist.name));
                json.put("title", orNull(playlist.title));
                json.put("ownerClass", orNull(playlist.ownerClass));
                json.put("folder", orNull(playlist.folder));
                json.put("source", orNull(playlist.source));
                json.put("kind", orNull(playlist.kind));
                json.put("playMode", orNull(playlist.playMode));
                json.put("repeatMode", orNull(playlist.repeatMode));
                json.put("sourceKind", orNull(playlist.sourceKind));
                json.put("titlesLayout", orNull(playlist.titlesLayout));
                json.put("filesLayout", orNull(playlist.filesLayout));
                json.put("descriptionsLayout", orNull(playlist.descriptionsLayout));
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("playerState", playlist.playerState.name());
                JSONArray order = new JSONArray();
                if (playlist.shuffleOrder != null) {
                    for (Integer index : playlist.shuffleOrder)
                        order.put(index);
                }
                json.put("shuffleOrder", order);
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("album", item.album);
                    itemJson.put("artist", item.artist);
                    itemJson.put("year", item.year);
                    itemJson.put("trackType", item.trackType.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads a saved playlist: state is OPEN while reading, then COMPLETED, or ERROR when the
         * file holds no valid playlist. A missing file throws FileNotFoundException, a read
         * failure IOException. When another thread sets SELF_CANCELLED it returns with that state.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            InputStream in = context.openFileInput(filename);
            if (!isCancelled())
                state = State.OPEN;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, read);
                }

                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.title = string(json, "title");
                loaded.ownerClass = string(json, "ownerClass");
                loaded.folder = string(json, "folder");
                loaded.source = string(json, "source");
                if (!json.isNull("kind"))
                    loaded.kind = PlaylistKind.valueOf(json.getString("kind"));
                if (!json.isNull("playMode"))
                    loaded.playMode = PlayMode.valueOf(json.getString("playMode"));
                if (!json.isNull("repeatMode"))
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                if (!json.isNull("sourceKind"))
                    loaded.sourceKind = Builder.SourceKind.valueOf(json.getString("sourceKind"));
                loaded.titlesLayout = string(json, "titlesLayout");
                loaded.filesLayout = string(json, "filesLayout");
                loaded.descriptionsLayout = string(json, "descriptionsLayout");
                loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));

                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++)
                    loaded.shuffleOrder.add(order.getInt(i));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(itemJson.getString("uri"),
                            itemJson.optString("title"), itemJson.optString("description"),
                            AudioItem.TrackType.valueOf(itemJson.getString("trackType")));
                    item.album = itemJson.optString("album");
                    item.artist = itemJson.optString("artist");
                    item.year = itemJson.optString("year");
                    loaded.items.add(item);
                }
                loaded.currentIndex = json.getInt("currentIndex");

                if (isCancelled())
                    return;
                savedAt = json.getLong("savedAt");
                playlist = loaded;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.ERROR;
            } catch (IOException e) {
                if (!isCancelled())
                    state = State.ERROR;
                throw e;
            } finally {
                in.close();
            }
        }

        private static Object orNull(Object value) {
            if (value == null)
                return JSONObject.NULL;
            return (value instanceof Enum) ? ((Enum<?>) value).name() : value;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
