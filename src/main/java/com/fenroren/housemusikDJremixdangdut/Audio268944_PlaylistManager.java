/*
 * Loads, expands and saves a playlist on IntentService's single worker thread, picking the work
 * from the intent's action string and reporting each outcome as a broadcast with extras. The last
 * loaded or expanded playlist sits in the static currentPlaylist, and EXPAND and SAVE read it, so
 * one must be set before those actions can succeed. Progress is kept in the volatile status field
 * and mirrored into SharedPreferences, so other components can query it through the static helpers
 * without a service instance. CANCEL is acted on in onStartCommand on the main thread, because
 * queued intents wait behind the running one. It marks the in-flight file or builder as cancelled,
 * and the worker checks that after each step.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268944_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds only the FIELD_STATUS entry.
     */
    private static final String SHARED_PREFS_FILENAME = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager";

    /**
     * Static, so it is shared by every instance and every caller in the process; it is written on
     * the worker thread with no locking.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio268944_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes it and main-thread callbacks such as onDestroy
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets this, and no code here clears it, so it stays true for the rest of this
     * instance; a new instance starts false.
     */
    private volatile boolean cancelled;
    /**
     * The file object for the load or save in progress; each load or save replaces it, so CANCEL
     * and onDestroy act on the latest one.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only during EXPAND and kept afterwards, so later cancellation checks in this instance
     * also see it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio268944_PlaylistManager() {
        super("Audio268944_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled before super queues the intent, so the cancel takes effect while the worker
            // is still busy with earlier work.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.SELF_CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // super enqueues every intent, including CANCEL, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent result;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written first, so isLoadingOrExpanding reports true even for the
                // invalid-filename path below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after the load because CANCEL can arrive while it runs; a flag on
                    // the service, the file or the builder each counts as cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            result = new Intent();
                            result.setAction(BROADCAST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        } else {
                            // EXTRA_STATUS carries what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            result = new Intent();
                            result.setAction(BROADCAST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist current = getCurrentPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    final String playlistId = current.id;
                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist runs,
                    // rejects the null name and broadcasts an ERROR_SAVING error.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources r;

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if ((current) == null) {
                        playlist = null;
                    } else if ((r = getResources()) == null) {
                        playlist = null;
                    } else {
                        // Stored in the field before the arrays are read so CANCEL or onDestroy
                        // can call cancel() on it mid-build.
                        playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (playlistExpander == null) {
                            playlist = null;
                        } else {

                            final String[] trackFiles = r.getStringArray(filesResId);
                            final String[] trackTitles = r.getStringArray(titlesResId);
                            final String[] trackDescriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);

                            // Copies the source kind and layouts from the current playlist so the
                            // expanded playlist keeps them.
                            playlistExpander.sourceKind = current.sourceKind;
                            playlistExpander.titlesLayout = current.titlesLayout;
                            playlistExpander.filesLayout = current.filesLayout;
                            playlistExpander.descriptionsLayout = current.descriptionsLayout;
                            playlist = playlistExpander.setStringArrays(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }

                    // Builder cancellation is checked first, so a cancelled build reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // When a save follows, the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            result = new Intent();
                            result.setAction(BROADCAST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(result);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * commit() writes synchronously, unlike apply(), so the stored value is updated when this
     * method returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(FIELD_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value rather than the field, so it works without a service instance and
     * returns UNKNOWN if nothing was ever stored. Enum.valueOf throws IllegalArgumentException for
     * a string that is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    	final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(FIELD_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Based on the last stored status, which stays in preferences if the process ends
     * mid-operation.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries the current status so receivers can tell which kind of error occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(result);
    }

    /**
     * Returns a playlist only for a fresh file; every other outcome returns null with the reason
     * left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist loaded = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) try {
            // The time is read before loading, so time spent reading the file does not count
            // toward its age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled()
                    || playlistFile.state == Playlist.PlaylistFile.State.ERROR) {
                loaded = null;
                setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
            } else {
                final long age = now - playlistFile.savedAt;
                // With the default one-day limit, a file saved 2 hours ago is FRESH and one saved
                // 30 hours ago is STALE. A savedAt in the future gives a negative age, which is
                // STALE unless the limit is 0 or below.
                if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                    loaded = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * Success returns early; bad arguments and write failures fall through to ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field so onDestroy and CANCEL see the file being saved.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    final Playlist.PlaylistFile file = playlistFile;
                    file.state = Playlist.PlaylistFile.State.SAVING;
                    DataOutputStream stream = null;
                    try {
                        // openFileOutput with MODE_PRIVATE writes into the app's private files
                        // directory and replaces any existing file of that name.
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        file.write(stream);
                        file.state = Playlist.PlaylistFile.State.COMPLETED;
                    } catch (final IOException ioe) {
                        file.state = Playlist.PlaylistFile.State.ERROR;
                        // Rethrown so the outer catch skips SAVED and falls through to
                        // ERROR_SAVING; the finally block still flushes and closes first.
                        throw ioe;
                    } finally {
                        if (stream != null) {
                            try {
                                // The nested try makes close run even when flush throws.
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

	                Intent result = new Intent();
	                result.setAction(BROADCAST_SAVED);
	                result.addCategory(Intent.CATEGORY_DEFAULT);
	                result.putExtra(EXTRA_FILENAME, filename);
	                sendBroadcast(result);
                }
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    @Override
    public void onDestroy() {
        // During a save the file is left alone; otherwise an OPEN or SAVING file is marked
        // SELF_CANCELLED, and a LIST or URL builder is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.State.OPEN
                    || playlistFile.state == Playlist.PlaylistFile.State.SAVING) {
                playlistFile.state = Playlist.PlaylistFile.State.SELF_CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.kind == Playlist.PlaylistBuilder.SourceKind.LIST
                    || playlistExpander.kind == Playlist.PlaylistBuilder.SourceKind.URL) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Action strings matched against the incoming intent's action in onStartCommand and
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra";
    /**
     * Extra keys must match exactly between senders, this service and broadcast receivers.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    public static final String BROADCAST_LOADED = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.ERROR";

    /**
     * Preference key under which setStatus stores the status constant's name.
     */
    private static final String FIELD_STATUS = "STATUS";

}
