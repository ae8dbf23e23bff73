/*
 * Runs the audio player screen. It builds a playlist from resource arrays, or gets one from
 * Audio268944_PlaylistManager, shows it in a RecyclerView, and passes play, pause, stop, skip,
 * seek, shuffle and repeat choices to a bound AudioService through intents. onStart binds the
 * audio and cache services and registers three broadcast receivers. onStop saves the playlist file
 * when it can be expanded, then releases the bindings and the receivers, so the two methods must
 * stay paired. The playlist manager's broadcasts replace currentPlaylist and merge it into the
 * service's list, and the audio service's broadcasts keep the title, seek bar, buttons and
 * blinking elapsed time current. Context menu choices set a track as ringtone, notification or
 * alarm sound after permission checks, share it, show its metadata in a dialog, or start, cancel
 * or delete its cached download.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroren.housemusikDJremixdangdut.AudioService.PlaybackState;
import com.fenroren.housemusikDJremixdangdut.Playlist.AdvanceReason;
import com.fenroren.housemusikDJremixdangdut.Playlist.PlayMode;
import com.fenroren.housemusikDJremixdangdut.Playlist.PlaylistKind;
import com.fenroren.housemusikDJremixdangdut.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Main activity for playing audio streams and files.
 */
public class Audio268944 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemSelectListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the storage permission when a track is set as the ringtone. Codes 1, 2 and
     * 3 map to the ringtone, notification and alarm types in setRingtoneWithPermission and
     * onRequestPermissionsResult, so the three values must stay distinct.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;

    /**
     * Request code that onRequestPermissionsResult maps to RingtoneManager.TYPE_NOTIFICATION.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;

    /**
     * Request code that onRequestPermissionsResult maps to RingtoneManager.TYPE_ALARM.
     */
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the pending ringtone request when the permission has been granted.
     */
    private static final int REQUEST_SYSTEM_SETTING = 50;

    /**
     * Dialog ids are a separate namespace from the request codes, so sharing the values 2 and 3 does
     * not clash.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog shown while a track's metadata loads.
     * onPrepareDialog starts the background fetch whenever this dialog is prepared.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and player state.
     */
    private static final String PREFS_NAME = "com.fenroren.housemusikDJremixdangdut.AudioActivity";

    /**
     * Stores PlayMode.name(). getShuffleMode reads it back with valueOf, so renaming an enum
     * constant makes stored values unreadable.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Stores RepeatMode.name(). getRepeatMode reads it back with valueOf.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * First fully visible list row, written by savePosition and used by refreshList to restore the
     * scroll position.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";

    /**
     * Name of the playlist's player state. savePosition writes it only when currentPlaylist is
     * non-null.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";

    /**
     * Index of the playlist's current track, written together with the player state.
     */
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle key for statusText. onCreate applies the value to the title view when it is non-null.
     */
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Bundle key telling onCreate whether the track-info dialog was open when the state was saved.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key for lastBadHtml. The key text differs from the field name, but the save and
     * restore in this class both use this constant.
     */
    private static final String SAVED_LAST_HTML = "LastBad7Html";

    /**
     * Bundle key for the parcelable item whose metadata was being fetched. It is written only when
     * gettingTrackInfo is non-null, so a missing key restores as null.
     */
    private static final String SAVED_SHOWING_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for trackInfoTitle. The following keys hold the other dialog fields in the same
     * way.
     */
    private static final String SAVED_TRACK_TITLE = "TrackInfoTitle";

    /**
     * Bundle key for the album line of the track-info dialog.
     */
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";

    /**
     * Bundle key for the year line of the track-info dialog.
     */
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";

    /**
     * Bundle key for the multi-line stream status text built by setTrackInfo.
     */
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /**
     * Bundle key for the description section of the track-info dialog.
     */
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle key for the vertical scroll offset of the dialog's ScrollView. onSaveInstanceState
     * reads it from the live view.
     */
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for startProgressWhenReady, which keeps a deferred refresh spinner across
     * recreation.
     */
    private static final String SAVED_STARTED = "StartProgressWhenActionReady";

    /**
     * Bundle key for needRefresh, which decides whether the options menu keeps its refresh entry.
     */
    private static final String SAVED_REFRESH = "NeedRefreshAction";

    /**
     * Bundle key for playlistExpandable, so a recreated activity knows how its playlist was
     * sourced.
     */
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean firstRun = true;

    /**
     * Static, so every instance in the process shares one cached ad decision, computed on the
     * first isAdEnabled call.
     */
    private static AndromoActivity.CachedFlag adFlag = new AndromoActivity.CachedFlag();

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when no entry matches and is passed to ActivityNames.getTitle for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Ringtone request waiting for a permission dialog or the settings screen. The value -1 means
     * none, and it is always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;

    /**
     * Track chosen for the pending ringtone request. onRequestPermissionsResult reads it after the
     * user answers the permission prompt.
     */
    private int pendingTrackIndex = -1;

    /**
     * Default play mode, read from PodcastPreferences each time the activity starts.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Background color set on the music controls by applyColors when a color is supplied.
     */
    private int barColor;

    /**
     * Initial value only; applyTheme overwrites it during onCreate.
     */
    private int activeColor = 0xdfffffff;    // active icon and text color

    /**
     * applyTheme sets this to a dimmed form of activeColor when a toolbar theme is defined, and
     * otherwise to activeColor itself.
     */
    private int inactiveColor = 0xdfffffff;    // inactive icon color

    /**
     * True while the track-info dialog should show its content. The dialog's OK and cancel paths
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * View inflated for the track-info dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset that onPrepareDialog applies to the description. It is reset to 0 whenever
     * fresh metadata is shown.
     */
    int trackInfoScroll;

    /**
     * These texts feed the track-info dialog. setTrackInfo or the InfoTask listener sets them, and
     * they survive recreation through the saved instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    String infoGenre;

    String infoComment;

    /**
     * Item whose metadata is being fetched. It is non-null from the context-menu choice until a
     * result or cancel arrives, and it is saved so a recreated activity can resume the fetch.
     */
    AudioItem gettingTrackInfo;

    /**
     * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it;
     * the result callbacks clear it.
     */
    InfoTask infoLoadTask;

    /**
     * Uri compared by isChangedHtml. A live stream whose uri equals it skips the network metadata
     * fetch. Declared volatile so a write from one thread is visible to others.
     */
    volatile String lastBadHtml;

    /**
     * Set once onServiceConnected has run and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called and cleared in onStop. Together with serviceBound it
     * stops onStart and playTrack from binding twice.
     */
    private boolean serviceBinding = false;

    /**
     * True while the cache service is connected. onStart binds again only when this is false.
     */
    private boolean cacheBound;

    /**
     * Gates the context-menu entries for ringtones. These four flags are all true here, and the
     * handlers check them again.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareInContext = true;

    private boolean shareInMenu = true;

    /**
     * Last text set as the title. It is kept so that it survives recreation and so that state
     * broadcasts can compare it with the "no track" placeholder.
     */
    String statusText;

    /**
     * Views from the control bar are looked up lazily on first use. titleView and seekBar are
     * nulled in onStop so they are found again after a restart.
     */
    private TextView titleView;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Visibility that the next blink step applies to the elapsed-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     * Background task callbacks rely on this.
     */
    private final Handler handler = new Handler();

    /**
     * Wraps the blink step. startBlink posts it once after the runner's delay, stopBlink removes
     * it, and each run shows or hides the elapsed time by the current blink state.
     */
    private DelayedRunner delayedRunner = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Flipped after the visibility change so the next run does the opposite.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True when the playlist comes from the playlist manager, by load or expand, rather than being
     * built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Bound cache service, or null before the binding completes. Many context-menu actions fall
     * back to starting the service by intent when this is null.
     */
    private AudioCacheService cacheService;

    /**
     * Cancelled in onStop so it stops reading the activity's services once they are unbound.
     */
    private Audio268944.CacheSyncTask cacheSyncTask;

    /**
     * Playlist shown in the list. Manager broadcasts replace it, and on connection it may be
     * swapped for the service's own instance when the two match.
     */
    private Playlist currentPlaylist;

    /**
     * True only when the activity was created without saved state. The first autoplay check, in
     * refreshList or onServiceConnected, clears it.
     */
    private boolean freshStart;

    /**
     * Set when the activity hands over a non-configuration instance and cleared in every onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Refresh menu item, or null when the menu has not been created or has no refresh entry.
     * showRefreshIcon then defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Asks onCreateOptionsMenu to start the refresh spinner, because showRefreshIcon ran before
     * the menu existed.
     */
    private boolean startProgressWhenReady;

    /**
     * True when the playlist is loaded or expanded by the manager, so the options menu keeps its
     * refresh entry.
     */
    private boolean needRefresh;

    /**
     * Each receiver reference is non-null only while registered. onStart registers when it is
     * null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Assigned in onCreate. playTrack and the broadcast handlers assume it is non-null after that.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Service object taken from the binder. It is not cleared on disconnect, only in onDestroy.
     */
    private AudioService audioService;

    /**
     * Connection to AudioService. On connect it refreshes the seek bar and blink state, reconciles
     * playlists and may autoplay on a fresh start.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service object; it is dereferenced and cast, so
            // this works only with an in-process LocalBinder around an AudioService.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Shows position and duration right away instead of waiting for the next broadcast.
            updateSeekBar();
            skipSeekUpdate();
            // A paused service makes the elapsed time blink, as the receivers also do on a Paused
            // state.
            if (audioService.getState() == PlaybackState.Paused)
                startBlink();

            // In case the playlist has been updated
            if ((currentPlaylist != null) && (audioService != null)) {
                // The service may already hold a list from an earlier session or another screen,
                // so the lists are reconciled before anything plays.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list takes ours as is.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Hand our playlist to the service if it is empty
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    // refreshNothing() always returns false, so auto-resume is switched off for
                    // the handed-over list.
                    audioService.setAutoResume(refreshNothing());
                } else {
                    // Otherwise see if we need to update
                    if (currentPlaylist.matches(servicePlaylist)) {
                        // The service playlist has not changed, so use
                        // its playlist.
                        currentPlaylist = servicePlaylist;

                        // When the lists match, the service's instance replaces ours so both sides
                        // share one object. When they differ, the service keeps its list and
                        // currentPlaylist is left unchanged.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(refreshNothing());
                        refreshNothing();
                        // Update our list with the new playlist
                        PlaylistAdapter audioAdapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter gets the service's list so its rows reflect the shared index
                        // and state.
                        if (audioAdapter != null)
                            audioAdapter.setPlaylist(servicePlaylist);
                    }
                }
                refreshNothing();
                // Autoplay runs only on the first connection after a creation without saved state,
                // and, as in refreshList, only when the service is stopped or paused on a
                // different playlist. The flag is cleared so rebinding in a later onStart does not
                // restart track 0.
                if (freshStart) {
                    // Example: the service paused on another screen's list makes the lists not
                    // match, so track 0 of this list starts. A pause on this same list is left
                    // alone.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.matches(audioService.getPlaylist())))
                        playTrack(0);
                    freshStart = false;
                }
            }

            // Runs even when currentPlaylist is null, so the shuffle and repeat icons always match
            // the stored modes.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value; only the flag records the loss of the connection.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it makes sure this screen's cache file is the
     * one open in the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service, dereferenced and cast to
            // AudioCacheService.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            AudioCacheService audioCache = cacheService;
            // Cache file name under which this screen's download records are loaded and saved.
            String cacheName = "Audio268944_cache.dat";
            if (cacheName.length() > 0) {
                // If the cache service already has another file open, our name is parked in
                // pendingFile and the open file is saved first. An empty pending name
                // means no switch is needed. With no file open, ours is opened directly.
                if ((audioCache.loadedFile != null) && (audioCache.loadedFile.length() != 0)) {
                    // Switch to our cache file once the current one is saved
                    if (!cacheName.equals(audioCache.loadedFile)) {
                        // The cache service reads pendingFile after saving the open file and then
                        // switches to it. Setting it before saveCache keeps that order.
                        audioCache.pendingFile = cacheName;
                        audioCache.saveCache(audioCache.loadedFile);
                    } else {
                        audioCache.pendingFile = "";
                    }
                } else {
                    // No file is open, so the records are loaded directly.
                    audioCache.loadCache(cacheName);
                }
            }
            refreshNothing();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags and cacheManager are reset; cacheService keeps its last reference.
            cacheBound = false;
            cacheManager = null;
            refreshNothing();
        }
    };

    private CacheManager cacheManager;

    /**
     * Polls the service once per second while playback runs, moving the seek bar and the
     * elapsed-time label. updateSeekBar starts the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is known; that case shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedules only while playing, so a pause or stop ends the loop until
                    // updateSeekBar posts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    // No seek bar: the tick ends without rescheduling.
                    skipSeekUpdate();
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "A", year "1999"
     * gives "Song (A, 1999)", with the uri appended for web links, all wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            // A null item leaves the text empty, and it is still wrapped in the listening_to
            // template.
            nowPlaying = audioItem.title;
            // With no title, the uri alone is used and the detail suffix and web-link uri are
            // skipped; if the uri is empty too the text is empty.
            if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = audioItem.uri;
                else
                    nowPlaying = "";
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Details are joined with ", " in album, artist, year order and bracketed only
                // when at least one is present.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist)
                            nowPlaying += ", " + artist;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // For web links the uri follows the title, separated by one space when the title
                // text is not empty.
                if (audioItem.isWebLink()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
        }

        // The final text is always wrapped in the listening_to template.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * maxAgeMS is handed to the manager as MAX_AGE_MILLISECS. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS) or 0.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        // Explicit intent to the playlist manager with the LOAD action. The result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.action.LOAD",
                null, this, Audio268944_PlaylistManager.class);

        // Same file name as expandPlaylist and savePlaylistFile, so load, expand and save use one
        // file.
        intent.putExtra("com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.FILENAME",
                "Audio268944_playlist.json");
        intent.putExtra("com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS);
        startService(intent);
    }

    /**
     * Fills the track-info fields for an item and optional stream status. Artist, album and year
     * are always blanked, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Platform line separator, used between the stream status lines.
        String eol = System.getProperty("line.separator");
        // Compared by reference with the none() instance, so only a real stream result adds the
        // song title and status block. Example: title "Radio" and song "X" give "Radio", a blank
        // line, then "X".
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.none())) {
            if (shoutcastInfo.getSongTitle().length() > 0)
                trackInfoTitle
                        = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            String shoutcastText;
            String onlineText;
            // A non-zero status counts as online. The status block holds online state, current and
            // unique listeners, peak, maximum and bitrate, one per line.
            if (shoutcastInfo.status != 0)
                onlineText = getString(R.string.metadata_status_online);
            else
                onlineText = getString(R.string.metadata_status_offline);
            shoutcastText = onlineText + eol;

            String listenerText;
            listenerText = getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            shoutcastText += listenerText + eol;

            listenerText = getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners);
            shoutcastText += listenerText + eol;

            listenerText = getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners);
            shoutcastText += listenerText + eol;

            String bitrateText;
            bitrateText = getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
            shoutcastText += bitrateText;

            trackInfoShoutcast = shoutcastText;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // These sections are always hidden for stream info, since onPrepareDialog hides empty
        // fields.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows stream metadata for a live item. It may be called from a background listener, so the
     * dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The task and item are released first, so a later cancel of the progress dialog finds no
        // task to cancel.
        infoLoadTask = null;
        gettingTrackInfo = null;

        // handler is final and created with the activity, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than only hiding it, so the
                    // next request creates and prepares it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScroll = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle icon. Shuffle keeps the current drawable in the active color; any other
     * mode resets the drawable and uses the inactive color.
     */
    private void updateShuffleIcon(PlayMode mode) {
        ImageButton shuffleIcon
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Switch on the enum; a null mode throws NullPointerException here.
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // getDrawable(int) on Resources is the older theme-less call; the tint below
                    // gives the icon its color anyway.
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a play mode to both the activity's list and the service's list, reusing the shuffle
     * order so both play tracks in the same sequence. It then updates the icon, stores the mode
     * and shows the toast.
     */
    private void setShuffleMode(PlayMode mode, String toastText) {
        // Set the playlist mode in the current playlist
        if (currentPlaylist != null) {
            // Setting the mode alone does not reorder; only SHUFFLE generates a new order.
            currentPlaylist.playMode = mode;
            if (mode == PlayMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        // Get the playlist for the running service
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        // The service list may be the same object as currentPlaylist after onServiceConnected; its
        // order is then already set.
        if (playlist != null) {
            playlist.playMode = mode;
            // Example: our list has 10 items and a 10-entry shuffle order, and the service list
            // has 10 items, so the order is copied. With 12 service items a new order is made.
            if (mode == PlayMode.SHUFFLE) {
                boolean merged = false;

                // See if we can reuse the shuffle order of the current
                // playlist.
                if (currentPlaylist != null) {
                    Playlist fromPlaylist = currentPlaylist;
                    Playlist toPlaylist = playlist;

                    // An empty or missing service item list also accepts the copied order.
                    if ((fromPlaylist != null) && (fromPlaylist.shuffleOrder != null)) {
                        if ((toPlaylist.items == null)
                                || (toPlaylist.items.size() == 0)
                                || (fromPlaylist.shuffleOrder.size()
                                == toPlaylist.items.size())) {
                            // A copy, so reshuffling one list later does not change the other.
                            toPlaylist.shuffleOrder
                                    = new ArrayList<>(fromPlaylist.shuffleOrder);
                            merged = true;
                        }
                    }
                }

                // If we can't reuse the shuffle order, generate a new one
                if (!merged)
                    playlist.shuffle();
            }
        }

        // Update the UI mode
        updateShuffleIcon(mode);

        // Remember the mode
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Writes to the named prefs file that getShuffleMode reads.
        if (prefs != null) {
            // commit() writes synchronously, so the stored mode is in place before getShuffleMode
            // can be called again.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show message
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Picks the repeat drawable and tint. One-track and all-tracks use the active color, and off
     * uses the inactive color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // A null mode throws NullPointerException in this switch.
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, updates the icon, stores the
     * mode and shows the optional toast. Unlike shuffle, the service is updated through its
     * setter.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        // Set the repeat mode as required
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set the mode in the current playlist
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;

        // Update the UI mode
        updateRepeatIcon(mode);

        // Remember the mode
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Same prefs file as the shuffle mode; commit() writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show message
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Shows a confirmation with OK and Cancel. Both buttons call okListener, so every caller must
     * switch on the button id to tell them apart. Dismissal by back or outside touch goes to
     * cancelListener.
     */
    private void showConfirm(String message
            , DialogInterface.OnClickListener okListener
            , DialogInterface.OnCancelListener cancelListener) {
        // Builds the dialog from the support AlertDialog.Builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener);
        // Cancel button uses the same listener as the OK button
        builder.P.mNegativeButtonText = builder.P.mContext.getText(android.R.string.cancel);
        // The negative button is set through the builder's parameter fields rather than
        // setNegativeButton.
        builder.P.mNegativeButtonListener = okListener;
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause while this activity's playlist is playing and play otherwise, so a list playing
     * on another screen still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // isPlayingThisPlaylist also requires a bound service and a non-null list.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        // Play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Reports whether the cache service's local file for a uri exists on disk. It is false when
     * the cache is unbound or the uri is empty.
     */
    private boolean isCachedFile(String uriString) {
        boolean cached = false;

        if ((cacheService != null) && (uriString != null)
                && (uriString.length() > 0)) {
            // getFilePath maps the uri to a local path; only the file's existence is checked, not
            // its completeness.
            File file = new File(cacheService.getFilePath(uriString));
            cached = file.exists();
        }

        return cached;
    }

    private boolean isChangedHtml(String uriString) {
        return (uriString != null) && !uriString.equals(lastBadHtml);
    }

    /**
     * Formats a position through TimeFormatter; the "0:00" literals elsewhere match its form for
     * zero.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Sets a track as a ringtone type once WRITE_EXTERNAL_STORAGE is held. Without it the method
     * asks, with a rationale dialog when Android suggests one, and onRequestPermissionsResult
     * finishes the job. The request is parked in the pending fields meanwhile.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored before any dialog so the click handler and the permission callback can both find
        // the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Ensure permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial, so the explanation is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirm(message
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        // pendingRequestCode still holds the code stored above, so
                                        // the result is routed to the matching ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio268944.this, permissions
                                                , pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel arrives here as well, because showConfirm routes
                                        // both buttons to this listener.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code passed on lets onRequestPermissionsResult choose the ringtone
                // type.
                ActivityCompat.requestPermissions(this
                        , permissions, requestCode);
            }
        } else {
            // Permission already held: the code is mapped to its RingtoneManager type. Unknown
            // codes do nothing.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after finishing so a later settings-screen return does not repeat the
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's playing track selected
     * in it. A list that differs and does not match the service's list is left out, and the
     * service keeps its own.
     */
    private void mergePlaylist(Playlist contentPlaylist) {
        if ((audioService != null) && (contentPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before any early return below, so the merge is begun in every path that
                // reaches it.
                Playlist.beginMerge();

                // See if the playlists have the same contents
                boolean samePlaylist;
                // A local copy of the field; the comparison below uses it rather than the
                // argument.
                Playlist currentPlaylist = this.currentPlaylist;
                if (currentPlaylist == servicePlaylist)
                    samePlaylist = true;
                else if (currentPlaylist instanceof Playlist) {
                    Playlist otherPlaylist = currentPlaylist;
                    // Field-by-field equality, so an equal but separate instance counts as the
                    // same playlist and its index is not recomputed.
                    samePlaylist
                            = ((ObjectUtils.areEqual(servicePlaylist.id
                            , otherPlaylist.id))
                            && (ObjectUtils.areEqual(servicePlaylist.title
                            , otherPlaylist.title))
                            && (ObjectUtils.areEqual(servicePlaylist.ownerClass
                            , otherPlaylist.ownerClass))
                            && (ObjectUtils.areEqual(servicePlaylist.folder
                            , otherPlaylist.folder))
                            && (ObjectUtils.areEqual(servicePlaylist.playMode
                            , otherPlaylist.playMode))
                            && (ObjectUtils.areEqual(servicePlaylist.kind
                            , otherPlaylist.kind))
                            && (ObjectUtils.areEqual(servicePlaylist.repeatMode
                            , otherPlaylist.repeatMode))
                            && (ObjectUtils.areEqual(servicePlaylist.source
                            , otherPlaylist.source))
                            && (ObjectUtils.areEqual(servicePlaylist.items
                            , otherPlaylist.items))
                            && (ObjectUtils.areEqual(servicePlaylist.shuffleOrder
                            , otherPlaylist.shuffleOrder)));
                } else
                    samePlaylist = false;

                // Differing lists need the playing index mapped into the new list.
                if (!samePlaylist) {
                    // Only merge playlists that match
                    if (!servicePlaylist.matches(contentPlaylist))
                        return;

                    // Use the index of the currently playing item
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the playing item is searched for by equality, then by uri.
                    if ((playingIndex == -1)
                            || !AudioItem.isSame(servicePlaylist.getItem(playingIndex)
                            , audioService.getCurrentItem())) {
                        // A null playing item leaves the index at -1, so the new list keeps its
                        // own index.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Look for the playing item in the new playlist
                            int index = -1;
                            // First pass: exact AudioItem equality, so a track that only moved in
                            // the list keeps playing at its new index.
                            if ((contentPlaylist.items != null)
                                    && (playingItem != null)) {
                                int count = contentPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (playingItem.equals(
                                            contentPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // -1 here means the first pass found nothing.
                            playingIndex = index;

                            // If we still have not found the playing index,
                            // try to get it from the link
                            if (playingIndex == -1) {
                                // Second pass: uri compared without case. Example: "A.MP3" playing
                                // and "a.mp3" at index 4 selects 4.
                                String uri = playingItem.uri;
                                if ((contentPlaylist.items != null)
                                        && (uri != null)) {
                                    int count = contentPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        AudioItem audioItem
                                                = contentPlaylist.items.get(i);
                                        String matchUri = audioItem.uri;
                                        // equalsIgnoreCase returns false for a null item uri, so
                                        // such items are skipped.
                                        if (uri.equalsIgnoreCase(matchUri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                playingIndex = index;
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // -1 or an index past the end leaves contentPlaylist's own index unchanged.
                    if (contentPlaylist.isValidIndex(playingIndex))
                        contentPlaylist.setCurrentIndex(playingIndex);
                }

                // Remember the playing state
                // The service's playback state is stored in the playlist so savePosition can
                // persist it with the current index.
                contentPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, in which case contentPlaylist is given to
            // it as is.
            audioService.setPlaylist(contentPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows a short toast, ignoring null or empty text. The single Toast is created once and
     * reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // Created with empty text, and the real text is set just below, so one instance serves
            // every later message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors. selectedColor -1 derives the active color from the toolbar theme's
     * foreground, and any other value is used directly. The inactive color is the theme's dimmed
     * version of the active one.
     */
    private void applyTheme(int selectedColor) {
        // -1 is the "no color chosen" value that onCreate and applyColors pass.
        if (selectedColor == -1) {
            int toolbarTheme
                    = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor
                        = ThemeUtils.getForegroundColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
        } else {
            activeColor = selectedColor;
        }
        // Default when no toolbar theme exists: inactive equals active.
        inactiveColor = activeColor;

        int toolbarTheme
                = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // Dimmed relative to the final active color, so the dimming follows a caller-chosen color
        // too.
        if (toolbarTheme != 0)
            inactiveColor
                    = ThemeUtils.getDimmedColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme)
                    , activeColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon
                = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Asks the user to allow this app to modify system settings, which ringtone changes need from
     * Android 6 on. A Yes opens the settings screen, and onActivityResult continues from the
     * pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        // Show a confirmation dialog to request the system setting.
        showConfirm(message
                , new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS is the platform screen for granting
                                // WRITE_SETTINGS.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens this app's own entry instead of the full
                                // app list.
                                intent.setData(Uri.parse("package:com.fenroren.housemusikDJremixdangdut"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTING);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Plays one track: it selects the index, hands the list to the service and sends a play intent
     * with the index. If the service is not bound yet, it binds with that intent.
     */
    private void playTrack(int index) {
        // Set the current index in the playlist
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        // Play the track now
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter's list, which may be the service's instance after
        // onServiceConnected.
        AudioItem audioItem = null;
        // recyclerView must be non-null here; onCreate assigns it before any caller can run.
        if ((audioAdapter != null) && (audioAdapter.playlist != null))
            audioItem = audioAdapter.playlist.getItem(index);
        if ((audioItem != null) && (audioService != null)) {
            // The service always gets currentPlaylist, replacing whatever list it was playing.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The play action string is taken from the running service, with the track index
            // carried as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this
                    , audioService.getClass());
            intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar reload the now-playing text for
            // the new track.
            titleView = null;

            // If the service is not bound then bind to it
            if (!serviceBound) {
                // Marks the binding as in progress so onStart does not bind a second time.
                serviceBinding = true;
                bindService(intent
                        , serviceConnection
                        , Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. The checks
     * run in order: storage mounted, playlist present, valid index, not a live stream, and for the
     * ringtone type only, a phone radio.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only mount is rejected, since the tone is written to
        // storage.
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage
                    , getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (currentPlaylist == null)
                Toast.makeText(this, R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            else {
                AudioItem audioItem;
                // isValidIndex guards getItem, so a stale index shows the "could not get item"
                // toast.
                if (currentPlaylist.isValidIndex(trackIndex))
                    audioItem = currentPlaylist.getItem(trackIndex);
                else
                    audioItem = null;

                if (audioItem == null)
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                else if (audioItem.trackType.isLiveStream()) {
                    // Live streams cannot be saved as a tone, so the type's name is shown in the
                    // refusal.
                    String message = getString(
                            R.string.unable_to_set_live_stream
                            , getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the type go to the service, and its result
                    // broadcast reaches SetRingtoneReceiver.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.fenroren.housemusikDJremixdangdut.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.fenroren.housemusikDJremixdangdut.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.fenroren.housemusikDJremixdangdut.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Sets the elapsed-time label, looking the view up on first use.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three ringtone types are valid. Every caller in this class passes one
                // of them, so this exception marks a programming error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Records the text in statusText so it is saved with the instance state and compared by the
     * state receivers.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private static boolean enableFlag() {
        return true;
    }

    private static boolean skipSeekUpdate() {
        return false;
    }

    private static boolean enableNowPlaying() {
        return true;
    }

    /**
     * Always returns false. setAutoResume(refreshNothing()) therefore passes false.
     */
    private static boolean refreshNothing() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards, and shows the refresh spinner. Completion comes back as PLAYLIST_EXPANDED, and
     * ERROR_EXPANDING hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio268944_PlaylistManager.class);

        // Set the current playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same name as the list built directly in onCreate.
        builder.name = "Audio268944/playlist_748997_611519_268944";
        builder.kind = PlaylistKind.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The list description is published through the manager's static slot before the service
        // is started.
        Audio268944_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are parallel: entry i of files, titles, descriptions and types describe
        // the same track.
        intent.putExtra("com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio268944_track_files);
        intent.putExtra("com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio268944_track_titles);
        intent.putExtra(
                "com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio268944_track_descriptions);
        intent.putExtra(
                "com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio268944_track_types);
        intent.putExtra("com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.FILENAME"
                , "Audio268944_playlist.json");
        // The manager writes the expanded list to the file after expanding.
        intent.putExtra("com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true);
        startService(intent);

        // Shows the spinner now, or defers it until onCreateOptionsMenu if the menu does not exist
        // yet.
        showRefreshIcon();
    }

    /**
     * Binds currentPlaylist to the list, restores the saved scroll row and, on a fresh start with
     * the service bound, may start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its selection and
            // context-menu listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter audioAdapter
                        = new PlaylistAdapter(this
                        , this
                        , this
                        , currentPlaylist);
                recyclerView.setAdapter(audioAdapter);
            } else {
                // Update our list of items
                PlaylistAdapter audioAdapter
                        = (PlaylistAdapter) recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.setPlaylist(currentPlaylist);
            }

            // Update the scrolling position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when nothing was saved.
                int index = prefs.getInt(PREFS_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Start playback on startup if appropriate
            if (freshStart && (currentPlaylist != null) && (audioService != null)) {
                // Same rule as onServiceConnected. A stopped service, or one paused on another
                // list, starts track 0 of this list.
                boolean samePlaylist
                        = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

                // Cleared only when the check could run. Without a bound service the check is left
                // to onServiceConnected.
                freshStart = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        // Get the stored value
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Default OFF when the key is absent, for example on first launch.
            String value = prefs.getString(PREFS_REPEAT_MODE
                    , RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            mode = RepeatMode.valueOf(value);
        }

        // See if we can get the mode from the active playlist
        if (mode == null) {
            // These fallbacks apply only when the preferences object itself is null.
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stops the blink and leaves the elapsed time visible. Without a label view the runner is left
     * as it is.
     */
    private void stopBlink() {
        if ((delayedRunner != null) && (currentTimeView != null)) {
            DelayedRunner runner = delayedRunner;
            // Removes the pending run and clears the running flag, so a later startBlink can post
            // again.
            runner.handler.removeCallbacks(runner.runnable);
            runner.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the stored play mode, defaulting to SEQUENTIAL when none is stored.
     */
    private PlayMode getShuffleMode() {
        PlayMode mode = null;

        // Get the stored value
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(PREFS_PLAYLIST_MODE
                    , PlayMode.SEQUENTIAL.name());
            // valueOf throws for an unknown stored name, as in getRepeatMode.
            mode = PlayMode.valueOf(value);
        }

        // See if we can get the mode from the active playlist
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.playMode;
            else {
                if (audioService != null)
                    mode = audioService.getPlaylistMode();
                else
                    mode = PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the list's player state and current index, to the
     * activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Get the first completely visible item in the current view.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so row 0 is
            // stored.
            if (index == -1)
                index = 0;

            // Save the list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);

                    // playerState must be non-null here, because name() is called on it.
                    if (currentPlaylist != null) {
                        editor.putString(PREFS_PLAYER_STATE
                                , currentPlaylist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK
                                , currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at zero and the elapsed time at 0:00, looking the bar up if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only when the service is bound, this list exists and the service's list matches it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;

        if ((audioService != null) && (currentPlaylist != null))
            playingThisPlaylist
                    = currentPlaylist.matches(audioService.getPlaylist());

        return playingThisPlaylist;
    }

    /**
     * On Android 6 and later the WRITE_SETTINGS grant can be revoked at any time, so it is checked
     * on each use. Earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // After API 23, user permissions can be revoked, so we need to
        // check it every time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Starts the blink after the runner's delay. The running flag stops repeated calls from
     * stacking several posts.
     */
    private void startBlink() {
        if (delayedRunner != null) {
            DelayedRunner runner = delayedRunner;
            // Checked so that Paused broadcasts arriving while already blinking do not add posts.
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    /**
     * False only when a TelephonyManager reports PHONE_TYPE_NONE. A missing manager counts as a
     * phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example, a device without a cellular radio reports PHONE_TYPE_NONE and loses the
        // ringtone option.
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view, or records the
     * request until the menu exists.
     */
    private void showRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred request.
     */
    private void hideRefreshIcon() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar with the service. It is enabled only when the service plays this list; it
     * then gets the duration, position and labels, starts per-second polling while playing, and
     * gets a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        // Always looked up again, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Another screen's playback leaves the bar disabled, so dragging it cannot seek
            // someone else's track.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only after the player is prepared; before that
                // the bar sits at zero.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the cached view was cleared, for example by
                    // playTrack or onStop.
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(formatTime(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Installed on every sync; each call replaces the previous listener.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar
                                    , int progress
                                    , boolean fromUser) {
                                // setProgress from polling reports fromUser false, so only a drag
                                // seeks.
                                if (fromUser && (audioService != null)) {
                                    // The label still follows the drag when another list is
                                    // playing, but no seek is sent.
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(formatTime(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }
                        });
                // Buttons follow the service's play state whenever this list is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a bound service or on another list the bar is only disabled; its old
                // progress stays.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to write currentPlaylist to the shared file. The list goes through
     * the manager's static slot, set before the service starts.
     */
    private void savePlaylistFile() {
        // Save the playlist manager data
        Intent intent = new Intent("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.action.SAVE",
                null, this, Audio268944_PlaylistManager.class);
        intent.putExtra("com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.FILENAME"
                , "Audio268944_playlist.json");
        // Set before startService, so the manager can find it when it handles the SAVE intent.
        Audio268944_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Redraws both mode icons from the stored modes.
     */
    private void applyModes() {
        PlayMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);
        RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Plays the tapped row; negative positions, meaning no row, are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio268944_activity_title);
        }
    }

    /**
     * Base-class color hook. -1 for the background keeps the layout's color, and the foreground
     * value goes to applyTheme, where -1 also means "derive from the theme".
     */
    @Override
    protected final void applyColors(int selectedBg, int selectedFg) {
        // The background color is remembered in barColor and set on the control bar.
        if (selectedBg != -1) {
            barColor = selectedBg;
            LinearLayout musicControls
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(barColor);
        }
        applyTheme(selectedFg);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the track index, and onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(index))) {
            AudioItem selectedItem = currentPlaylist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 opens the track-info dialog and is offered only when the item exists.
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which setAsRingtone checks again.
            if (ringtoneAllowed && isPhone())
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            if (shareInContext)
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Class names are relative to the package; onCreate adds the package prefix when searching for
     * this class.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio268944_activity_title);
    }

    /**
     * Computes the ad flag once per process and caches it in the shared static flag.
     */
    @Override
    protected final boolean isAdEnabled() {
        AndromoActivity.CachedFlag flag = adFlag;
        if (!flag.computed) {
            // The first operand is always false, so the cached value is true exactly when
            // AdSettings.get returns non-null.
            flag.value = !"none".equals("none") || (AdSettings.get(this) != null);
            flag.computed = true;
        }
        return flag.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the write-settings screen. If the grant now holds and a request is
     * pending, it re-enters setRingtoneWithPermission, which then checks the storage permission.
     * Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTING) {
            if (canWriteSettings()) {
                // Both pending fields must be set; a request already cleared by a dialog cancel is
                // not revived.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons. Play, pause and stop go to the service. Prev and next go
     * to the service only when it plays this list, and otherwise just move the list's selection.
     * Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play always hands this list to the service first, replacing whatever it was
                // playing.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this
                                , audioService.getClass());

                        // Track 0 is used when no list exists; otherwise the list's current index
                        // is sent.
                        int trackIndex = 0;
                        if (currentPlaylist != null)
                            trackIndex = currentPlaylist.getCurrentIndex();
                        intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio268944_activity_title);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction()
                                , null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction()
                                , null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // isPlayingThisPlaylist guarantees a bound service before audioService is
                // dereferenced.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this
                                , audioService.getClass());
                        startService(intent);
                    } else if (currentPlaylist != null) {
                        // Without playback only the selection moves, and the redraw shows the new
                        // current row.
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this
                                , audioService.getClass());
                        startService(intent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == PlayMode.SEQUENTIAL) {
                        setShuffleMode(PlayMode.SHUFFLE
                                , getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlayMode.SEQUENTIAL
                                , getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycle: OFF, then one track, then all tracks, then back to OFF.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK
                                    , getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS
                                    , getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF
                                    , getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Acts on a context-menu choice. The item id is the track index and the group id selects the
     * action, matching the ids used when the menu was built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the row index as the item id.
        int trackIndex = item.getItemId();

        boolean handled;
        // An item id of -1 carries no track, so the base class handles it.
        if (trackIndex != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Group 1: ringtone. Write-settings access is needed first, then storage
                // permission through setRingtoneWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        // Without the settings grant the request waits in the pending fields until
                        // onActivityResult.
                        if (canWriteSettings())
                            setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE
                                    , trackIndex);
                        else
                            requestWriteSettings(REQUEST_PERMISSION_RINGTONE
                                    , trackIndex);
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                    REQUEST_PERMISSION_NOTIFICATION
                                    , trackIndex);
                        else
                            requestWriteSettings(
                                    REQUEST_PERMISSION_NOTIFICATION
                                    , trackIndex);
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                    REQUEST_PERMISSION_ALARM
                                    , trackIndex);
                        else
                            requestWriteSettings(
                                    REQUEST_PERMISSION_ALARM
                                    , trackIndex);
                    }
                    handled = true;
                    break;

                // Group 4: shares the item's formatted text as plain text through the system
                // chooser.
                case 4:
                    if (shareInContext) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = formatNowPlaying(audioItem);

                                // Fallback text names this activity through its title.
                                if (message.length() == 0) {
                                    message
                                            = getString(R.string.listening_to,
                                            ActivityNames.getTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this
                                    , R.string.error_no_playlist
                                    , Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                // Group 6: stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();

                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Group 11: download with autoplay. The bound cache service is called directly;
                // otherwise a DOWNLOAD intent carries the uri and an AUTOPLAY extra of true.
                case 11:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if ((audioItem != null)
                                && audioItem.isDownloadable()
                                && (!audioItem.trackType.isLiveStream())) {
                            // Only downloadable items that are not live streams are queued.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else {
                                Intent intent = new Intent(
                                        "com.fenroren.housemusikDJremixdangdut.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.fenroren.housemusikDJremixdangdut.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.fenroren.housemusikDJremixdangdut.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio268944_activity_title);
                        }
                    }
                    handled = true;
                    break;

                // Group 12: the same download path with autoplay false.
                case 12:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && (!audioItem.trackType.isLiveStream())) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else {
                                Intent intent = new Intent(
                                        "com.fenroren.housemusikDJremixdangdut.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.fenroren.housemusikDJremixdangdut.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.fenroren.housemusikDJremixdangdut.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 13: sends a CANCEL intent to the downloader, but only when the cache
                // reports the uri as DOWNLOADING.
                case 13:
                    if ((currentPlaylist != null) && (cacheService != null)) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            CacheItem.CacheState status;
                            String uri = audioItem.uri;
                            AudioCacheService cacheService = this.cacheService;
                            if ((cacheService.cache != null)
                                    && (uri != null) && (uri.length() > 0)) {
                                status = cacheService.cache.getStatus(uri);
                                // The QUEUED test adds nothing, since DOWNLOADING is already not
                                // QUEUED; only DOWNLOADING triggers the cancel.
                                if ((status != CacheItem.CacheState.QUEUED)
                                        && (status == CacheItem.CacheState.DOWNLOADING)) {
                                    Intent intent = new Intent(
                                            "com.fenroren.housemusikDJremixdangdut.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra(
                                            "com.fenroren.housemusikDJremixdangdut.extra.FROM_URI",
                                            uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio268944_activity_title);
                    handled = true;
                    break;

                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio268944_activity_title);
                    handled = true;
                    break;

                // Group 16: pauses only when the chosen row is the current track of the list the
                // service is playing.
                case 16:
                    if ((audioService != null) && (currentPlaylist != null)
                            && currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(trackIndex)) {
                        // A manual pause resets the retry count and turns off auto-resume, so the
                        // service will not restart on its own.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 17:
                    if ((audioService != null) && (currentPlaylist != null)
                            && currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // Group 18 needs the audio service. It rewinds only the current track, and clears the
                // stored progress whenever the cache service is also connected. The list is redrawn
                // only if something was reset.
                case 18:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean reset;

                        // Reset the playing position of the selection
                        if (currentPlaylist.matches(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                // Group 19: deletes the cached file, directly or through a DELETE intent when the
                // cache is not bound.
                case 19:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteFile(audioItem.uri);
                            else {
                                Intent intent = new Intent(
                                        "com.fenroren.housemusikDJremixdangdut.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.fenroren.housemusikDJremixdangdut.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    // Groups not listed return the base class's answer directly.
                    return super.onContextItemSelected(item);
            }
        } else {
            // Reached only for item id -1.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons and list and finds this
     * class's index. It restores the saved fields, then either starts a manager load or builds the
     * list from resources, and finally applies the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.Audio268944_activity_title);
        }

        // The control bar is a ViewStub, replaced here by the music_controls layout.
        ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout gives its root.
            controlView.setInflatedId(View.NO_ID);
            View view = controlView.inflate();
            if (view == null)
                controlView.setVisibility(View.GONE);
        }

        // Buttons are cached for updatePlayPauseButtons, and all six controls share this activity
        // as click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton
                = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton
                = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIcon
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);
        ImageButton repeatIcon
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // The layout must contain the recycler; later code dereferences it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of its own bounds when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the index in the class table
        if (activityIndex == -1) {
            // Get the class name from resources
            Resources resources = getResources();
            // Example: with package prefix "p." and names ["Audio268944"], the class name
            // "p.Audio268944" matches, giving index 0.
            String[] names
                    = resources.getStringArray(
                    R.array.activity_000_classes);

            String className = getClass().getName();
            String prefix = getPackageName() + ".";

            String name;
            int arraySize = names.length;
            int index = -1;
            // The first match wins; no match leaves the index at -1.
            for (int i = 0; i < arraySize; i++) {
                name = prefix + names[i];
                if (className.equals(name)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restore the saved state
        boolean restoringTrackInfo = false;
        // Restores dialog and menu state. Each missing key gives false, null or 0.
        if (savedInstanceState != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_HTML);
            gettingTrackInfo = savedInstanceState
                    .getParcelable(SAVED_SHOWING_GETTING_TRACK_INFO);
            // A saved fetch in progress or an open dialog both count as restoring, which changes
            // the load age below.
            restoringTrackInfo = (gettingTrackInfo != null)
                    || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast
                    = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScroll
                    = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown before any service broadcast arrives.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady
                    = savedInstanceState.getBoolean(SAVED_STARTED);
            needRefresh
                    = savedInstanceState.getBoolean(SAVED_REFRESH);
            playlistExpandable
                    = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }
        // Only a creation without saved state may autoplay; rotations and process restores do not.
        freshStart = (savedInstanceState == null);
        // If the manager is already loading or expanding, no new request is made; the pending
        // broadcast will deliver the list.
        if (!Audio268944_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Asks for a list no older than one day. While a track-info dialog is open or
                // restoring, a maximum age of 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built right away from the four parallel
                // resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio268944/playlist_748997_611519_268944";

                //  Create the playlist
                builder.sourceKind = Playlist.Builder.SourceKind.RESOURCES;
                // Example: three entries in each array give a three-track list, entry i of each
                // array describing track i.
                Resources resources = getResources();
                String[] files = resources.getStringArray(
                        R.array.Audio268944_track_files);
                String[] titles = resources.getStringArray(
                        R.array.Audio268944_track_titles);
                String[] descriptions = resources.getStringArray(
                        R.array.Audio268944_track_descriptions);
                String[] types = resources.getStringArray(
                        R.array.Audio268944_track_types);
                // The stored modes are applied at build time, so the list starts with the user's
                // last choices.
                builder.setTracks(files, titles, descriptions, types);
                builder.kind = PlaylistKind.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                currentPlaylist = builder.build();

                // The service is usually not bound yet, so autoplay normally happens later in
                // onServiceConnected.
                refreshList();
            }
        } else {
            // During a pending load, flags are recomputed only on a fresh creation; restored
            // values are kept otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }

            // An expand in progress gets its spinner back after recreation.
            if (Audio268944_PlaylistManager
                    .isExpanding(this))
                showRefreshIcon();
        }

        // Set the volume keys so that the music stream will be adjusted by
        // default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the content ad
        LinearLayout adLayout
                = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout may be missing from the layout; AdManager receives whatever lookup
        // returned.
        AdManager.addContentAd(this, adLayout);

        // Remember the display rotation
        WindowManager wm
                = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The WindowManager is used without a null check.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 derives the colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Creates the managed dialogs. Track info gets an empty view that onPrepareDialog fills, and
     * the progress dialog cancels the metadata task when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Ids other than these two go to the base class.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Create the view
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // A fresh view is inflated each time the dialog is created, and trackInfoView
                // follows the newest one.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The title is set through the builder's parameter field.
                builder.P.mTitle = builder.P.mContext.getText(R.string.track_info_dialog_title);
                DialogInterface.OnClickListener okListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // With a task running, cancel interrupts it and removes the dialog
                                // so it is not restored. Without a task only the dialog's own
                                // dismissal happens.
                                if (infoLoadTask != null) {
                                    infoLoadTask.cancel(true);
                                    infoLoadTask = null;

                                    gettingTrackInfo = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is pinned to the action bar when allowed, and refresh is kept
     * only when the playlist comes from the manager.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the button to the action bar
        if (shareInMenu) {
            // SHOW_AS_ACTION_ALWAYS keeps share visible instead of in the overflow.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add refresh button
        if (needRefresh) {
            // Kept so showRefreshIcon can expand it. A spinner requested before the menu existed
            // starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshIcon();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its common entries and decides the return value.
        return super.createCommonOptionsMenu(inflater, menu);
    }

    /**
     * Stops any metadata fetch and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        gettingTrackInfo = null;
        // Cleared after the base onDestroy.
        audioService = null;
    }

    /**
     * Handles the options menu. handled stays false for the shuffle items, so they are also passed
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll row first, then rebuilds the list through expandPlaylist.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio268944_activity_title);
                handled = true;
                break;

            // These shuffle choices change the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlayMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat choices act only when a playlist exists, and otherwise fall through to super.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Only shows the "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track
                        , Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction()
                            , null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Builds the share text. It prefers the service's now-playing text unless that is the
            // no_track placeholder, then the selected list item, then the activity title.
            case R.id.share:
                String message = "";
                AudioItem audioItem;
                // The service is used only after it is prepared, so its now-playing text belongs
                // to a loaded track.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder is not shared; the text then stays empty unless a web-link
                    // uri follows.
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to
                                , title);
                    }

                    audioItem = audioService.getCurrentItem();
                    // Web links add their uri after a space, as formatNowPlaying does.
                    if ((audioItem != null) && audioItem.isWebLink()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                } else if ((currentPlaylist != null)
                        && (currentPlaylist.getCurrentIndex() != -1)) {
                    // Without prepared playback the list's selected item is formatted instead, if
                    // one is selected.
                    audioItem = currentPlaylist.getCurrentItem();
                    message = formatNowPlaying(audioItem);
                }
                // The fallback applies only when every source gave empty text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so the next refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();

        // Cleared each pause; only onRetainCustomNonConfigurationInstance sets it.
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. Track info shows only its non-empty sections.
     * The progress dialog starts the fetch that suits the item: stream metadata for live streams,
     * otherwise tags read from an asset or a file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Both branches run after the base class has prepared the dialog.
        if (id == DIALOG_TRACK_INFO) {
            // If the flag was cleared or no view exists, the dialog appears with whatever the view
            // already holds.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0))
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider and a text view, shown or hidden
                // together so no empty headings remain.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The description's scroll position is restored only when a description
                        // exists.
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog lays out its content; before
                        // layout the content has no height to scroll into.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // trackInfoScroll is 0 for new metadata and the saved offset
                                    // after recreation.
                                    scrollView.scrollTo(0, trackInfoScroll);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item means no fetch was pending, for example after a restore without one; the
            // dialog is then removed.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                boolean isLiveStream = audioItem.trackType.isLiveStream();
                // Live streams read stream status; other tracks read tags from the media itself.
                if (isLiveStream) {
                    String uriString = audioItem.uri;
                    // A uri equal to lastBadHtml skips the fetch and shows the basic info at once.
                    if (isChangedHtml(uriString)) {
                        gettingTrackInfo = audioItem;

                        // Read the stream metadata in the background
                        MetadataTask.Listener listener
                                = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(audioItem, shoutcastInfo);
                            }
                        };

                        // The task is kept in infoLoadTask so cancelling the progress dialog can
                        // cancel it.
                        MetadataTask task = new MetadataTask(listener);
                        infoLoadTask = task;
                        task.execute(new String[]{uriString});
                    } else {
                        // ShoutcastInfo.none() makes setTrackInfo leave out the stream section.
                        showTrackInfo(audioItem, ShoutcastInfo.none());
                    }
                } else {
                    // Re-stored so the item is still saved if the activity is recreated during the
                    // fetch.
                    gettingTrackInfo = audioItem;

                    // Shared by the asset and file tasks. It copies the tag values and shows the
                    // dialog.
                    InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public void onInfoLoaded(final String title, final String artist,
                                                 final String album, final String year,
                                                 final String description) {
                            // Cleared at callback time, which may be off the main thread; the UI
                            // work is posted below.
                            infoLoadTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                // Posted to the main thread, since dialogs must be shown there.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoDescription = description;
                                        trackInfoScroll = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened through an AssetFileDescriptor; other tracks pass
                    // their uri as a path.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoLoadTask = task;
                        try {
                            String uriString = audioItem.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder uses the uri alone.
                            String filename = (folder != null) && !"".equals(folder)
                                    ? folder + "/" + uriString : uriString;
                            // openFd fails for missing assets, and also for compressed ones, with
                            // an IOException.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // On failure the dialog still opens, showing only the item's own title
                            // and description.
                            e.printStackTrace();
                            infoLoadTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // setTrackInfo with none() shows the item's title and
                                        // description with every tag section empty.
                                        setTrackInfo(audioItem, ShoutcastInfo.none());
                                        trackInfoScroll = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // File tracks pass the uri itself to the task.
                        FileInfoTask task = new FileInfoTask(listener);
                        infoLoadTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // Posted so the dialog is not removed while it is still being prepared.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode
        int id = R.id.shuffle_mode;
        MenuItem item = menu.findItem(id);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                PlayMode mode = getShuffleMode();
                if (mode == PlayMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Update the repeat mode
        id = R.id.repeat_mode;
        item = menu.findItem(id);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                // An unknown mode falls back to checking "off".
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. On grant, the ringtone type matching the request code
     * is applied to pendingTrackIndex; on denial nothing is done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // An empty result array, which Android sends when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex
                            , RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex
                            , RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex
                            , RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions
                        , grantResults);
                break;
        }
        // Cleared for every code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped activity whose list comes from the manager refreshes ads and reloads.
     * An EXPANDED status expands again, SAVED loads with a one-day limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Lists built from resources need no reload, so this is skipped for them.
        if (playlistExpandable) {
            AdManager.refresh();

            // See if we have a saved/expanded file
            PlaylistStatus status = Audio268944_PlaylistManager.getStatus(this);
            // The manager's status decides which request is sent.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // See if we are in the middle of a rotate
        retainingInstance = true;
        // retainingInstance is set before the base class returns its object.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog data, title text and menu flags. onCreate reads them back with
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info state.
        if (gettingTrackInfo != null)
            outState.putParcelable(SAVED_SHOWING_GETTING_TRACK_INFO
                    , gettingTrackInfo);
        // Saved even when null, and restored as null.
        outState.putString(SAVED_LAST_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // Scroll offset is read from the live view, since scrolling does not update trackInfoScroll.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScroll = view.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScroll);
            }
        }

        outState.putString(SAVED_TRACK_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION
                , trackInfoDescription);
        outState.putBoolean(SAVED_STARTED, startProgressWhenReady);
        outState.putBoolean(SAVED_REFRESH, needRefresh);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Starts every visible session by binding the audio and cache services and registering the
     * three receivers, then syncing the seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start, so a changed preference takes effect.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind to the service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // The START action and a PLAYER_TYPE of 0 go with the binding intent.
            Intent intent = new Intent("com.fenroren.housemusikDJremixdangdut.audio.action.START", null, this
                    , AudioService.class);
            intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);

        // Registered only when not already registered, so repeated starts add no duplicate
        // receivers.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenroren.housemusikDJremixdangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenroren.housemusikDJremixdangdut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Before the connection arrives, audioService may be null or left from an earlier binding;
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Ends the visible session. It saves the playlist when the manager is idle, cancels the cache
     * sync, unbinds both services, unregisters the receivers, drops cached views and hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is not started while the manager is saving or expanding, so two writes to the
        // file cannot overlap.
        if (playlistExpandable && !Audio268944_PlaylistManager
                .isSavingOrExpanding(this))
            savePlaylistFile();
        // Cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still pending is released too. Unbinding resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds the cache, so its binding is released even while still pending.
        unbindService(cacheConnection);
        // The flag is reset so the next onStart binds the cache again.
        cacheBound = false;

        // Unregistered and nulled so onStart registers a fresh receiver.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Free the ringtone receivers
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so updateSeekBar and setTitleText look the views up again after a restart.
        titleView = null;
        seekBar = null;

        // A spinner still running is collapsed, and any deferred request is dropped.
        hideRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action changes any
     * state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenroren.housemusikDJremixdangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenroren.housemusikDJremixdangdut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces currentPlaylist,
     * keeps the stored modes, is merged into the service and redrawn. A failed load triggers an
     * expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before currentPlaylist is replaced, so the test compares with the old
                // list. A service with no list counts as playing this one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(currentPlaylist)) {
                        playingThisPlaylist = true;
                    }
                }

                // Stored modes are read before the swap, so the user's choices override whatever
                // the loaded file held.
                RepeatMode repeatMode = getRepeatMode();
                PlayMode shuffleMode = getShuffleMode();

                Playlist contentPlaylist
                        = Audio268944_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen unchanged.
                if (contentPlaylist != null) {
                    // Replace the current playlist with the loaded one
                    currentPlaylist = contentPlaylist;
                    // Modes are set before mergePlaylist, so the service receives them with the
                    // list.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playMode = shuffleMode;

                    // mergePlaylist keeps the service's playing track selected in the new list,
                    // and then refreshList may autoplay.
                    mergePlaylist(currentPlaylist);
                    refreshList();
                    applyModes();

                    // Only the load path writes the list back; the expand request already asked
                    // the manager to save.
                    savePlaylistFile();

                    // A service playing the old version of this list is switched to the new
                    // instance.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    enableFlag();
                    updateSeekBar();
                    skipSeekUpdate();

                    // Restores the blink when this list is paused after the swap.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == PlaybackState.Paused))
                        startBlink();
                    refreshNothing();
                }
            } else if ("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list: it is rebuilt from resources, with the spinner shown.
                expandPlaylist();
            } else if ("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sequence as the load path, except there is no save and the spinner is
                // hidden at the end.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(currentPlaylist)) {
                        playingThisPlaylist = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                PlayMode shuffleMode = getShuffleMode();

                Playlist contentPlaylist
                        = Audio268944_PlaylistManager.getCurrentPlaylist();
                if (contentPlaylist != null) {
                    currentPlaylist = contentPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playMode = shuffleMode;

                    mergePlaylist(currentPlaylist);
                    refreshList();
                    applyModes();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    refreshNothing();
                }
                // Hidden even when the manager returned no list, so the spinner cannot stay on.
                hideRefreshIcon();
            } else if ("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.fenroren.housemusikDJremixdangdut.Audio268944.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String value = intent.getStringExtra(
                        "com.fenroren.housemusikDJremixdangdut.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                if (value != null) {
                    PlaylistStatus status
                            = PlaylistStatus.valueOf(value);
                    // Only an expand error affects this screen; other errors are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNothing();
        }
    }

    /**
     * Follows the audio service's broadcasts, but only while the service plays this activity's
     * playlist, so playback on another screen does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();

            // Every action below is ignored when another list is playing.
            if (isPlayingThisPlaylist()) {
                if ("com.fenroren.housemusikDJremixdangdut.broadcast.STATE_CHANGED".equals(action)) {
                    String stateAsString = intent.getStringExtra(
                            "com.fenroren.housemusikDJremixdangdut.extra.STATE");
                    intent.getIntExtra(
                            "com.fenroren.housemusikDJremixdangdut.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState name; a null or unknown value makes
                    // valueOf throw.
                    PlaybackState state = PlaybackState.valueOf(stateAsString);
                    switch (state) {
                        // Preparing shows the now-playing text, switches to the pause button,
                        // stops any blink and zeroes the time.
                        case Preparing:
                            if (audioService != null) {
                                String status = audioService.getNowPlayingText();
                                setTitleText(status);
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the seek bar and buttons and ends the blink.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // A title other than the no_track placeholder is cleared, so a stopped
                            // player shows no stale track.
                            if ((statusText != null)
                                    && !statusText
                                    .equals(getString(
                                            R.string.no_track)))
                                setTitleText("");
                            break;

                        // Playing re-syncs the bar, which also restarts the per-second polling.
                        case Playing:
                            enableFlag();
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;

                        // Paused keeps the position and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so the list's playing marker
                    // follows the service.
                    RecyclerView.Adapter audioAdapter
                            = recyclerView.getAdapter();
                    if (audioAdapter != null)
                        audioAdapter.notifyDataSetChanged();
                } else if ("com.fenroren.housemusikDJremixdangdut.broadcast.POSITION_CHANGED".equals(action)) {
                    // With no seek bar, position updates are dropped.
                    if (seekBar != null) {
                        int position
                                = intent.getIntExtra("com.fenroren.housemusikDJremixdangdut.extra.SEEK_POSITION"
                                , 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else
                        skipSeekUpdate();
                } else if ("com.fenroren.housemusikDJremixdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    enableNowPlaying();

                    String nowPlaying = intent.getStringExtra(
                            "com.fenroren.housemusikDJremixdangdut.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        // While stopped, new text is blanked unless the title already shows the
                        // placeholder, as in the Stopped case.
                        if ((audioService != null)
                                && (audioService.getState() == PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText
                                .equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    setTitleText(nowPlaying);
                } else if ("com.fenroren.housemusikDJremixdangdut.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes
                } else if ("com.fenroren.housemusikDJremixdangdut.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.fenroren.housemusikDJremixdangdut.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the disk and with playback.
     * Records of downloaded files that are now missing are reset, queued downloads restart when a
     * network is available, and playing marks move to the track that is really playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio268944 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any record changes, so onPostExecute redraws the list only when
            // needed.
            boolean changed = false;

            if ((activity.currentPlaylist != null)
                    && (activity.cacheService != null)) {
                String status = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since cached files only need to be
                // read.
                boolean externalAvailable
                        = (Environment.MEDIA_MOUNTED.equals(status)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status));

                // Network state decides whether queued downloads are restarted.
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();

                if (activity.audioService != null) {
                    // Playback status is reconciled only against the service's current item on
                    // this list.
                    boolean playingThisPlaylist
                            = activity.currentPlaylist.matches(
                            activity.audioService.getPlaylist());

                    AudioItem trackItem;
                    // An empty item stands in when another list plays, so no row matches the
                    // playing track.
                    if (playingThisPlaylist)
                        trackItem = activity.audioService.getCurrentItem();
                    else
                        trackItem = AudioItem.emptyItem();

                    AudioItem audioItem;
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            boolean sameTrackLink;
                            String audioLink = audioItem.uri;
                            if ((trackItem == null)
                                    || (audioItem.uri == null)
                                    || (trackItem.uri == null))
                                sameTrackLink = false;
                            else {
                                String itemLink
                                        = AudioItem.normalizeUri(audioItem.uri);
                                String trackLink
                                        = AudioItem.normalizeUri(trackItem.uri);
                                sameTrackLink
                                        = itemLink.equalsIgnoreCase(trackLink);
                            }
                            // Items without a cache record are skipped for the download checks.
                            if (activity.cacheService.contains(audioLink)) {
                                CacheItem cacheItem
                                        = activity.cacheService.getItem(audioLink);

                                // See if the file needs to be reset
                                boolean fileAvailable;
                                if (externalAvailable
                                        && activity.isCachedFile(audioLink))
                                    fileAvailable = true;
                                else
                                    fileAvailable = false;
                                // A record marked downloaded loses the flag when its file is
                                // missing or storage is unmounted.
                                if (cacheItem.downloaded && !fileAvailable) {
                                    activity.cacheService
                                            .setDownloaded(audioLink, false);
                                    changed = true;
                                }

                                // See if the status needs to be reset
                                CacheItem.CacheState cacheStatus = cacheItem.status;
                                // A queued item restarts its download, without autoplay, once a
                                // network is available.
                                if (networkAvailable
                                        && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                        activity.cacheService.download(audioItem.uri
                                                , false, false);
                                } else if (((cacheStatus == CacheItem.CacheState.PLAYING)
                                        || (cacheStatus == CacheItem.CacheState.STREAMING))) {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // actually playing becomes STOPPED.
                                    if (!playingThisPlaylist
                                            || !sameTrackLink) {
                                        activity.cacheService.setStatus(audioLink
                                                , CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // See if we need to reset the cache status
                            if (playingThisPlaylist && sameTrackLink) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioLink
                                                , CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(audioLink
                                                , CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioLink
                                            , CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the downloaded flags are checked.
                    AudioItem audioItem;
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioLink = audioItem.uri;
                            if (activity.cacheService.contains(audioLink)) {
                                CacheItem cacheItem;
                                cacheItem = activity.cacheService.getItem(audioLink);

                                // See if the file needs to be reset
                                boolean fileAvailable;
                                if (externalAvailable
                                        && activity.isCachedFile(audioLink))
                                    fileAvailable = true;
                                else
                                    fileAvailable = false;
                                // The same file check as the first branch.
                                if (cacheItem.downloaded && !fileAvailable) {
                                    activity.cacheService
                                            .setDownloaded(audioLink, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the UI thread when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast and unboxing are safe for its
            // result.
            Boolean modified = (Boolean) result;
            // A cancelled task does not touch the list, even if records changed before the cancel.
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter audioAdapter
                        = activity.recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.notifyDataSetChanged();
            }
        }
    }
}
