package com.fenroren.housemusikDJremixdangdut;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.fenroren.housemusikDJremixdangdut.Playlist.AdvanceReason;
import com.fenroren.housemusikDJremixdangdut.Playlist.PlayMode;
import com.fenroren.housemusikDJremixdangdut.Playlist.RepeatMode;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer: a bundled file from the assets (under
 * the playlist's folder), or a web file or live stream by its URL. It takes the START, PLAY, PAUSE,
 * STOP, PREV and NEXT actions as intents, is used directly through its LocalBinder, and broadcasts
 * every change of state, now-playing text, position and track, and errors.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.fenroren.housemusikDJremixdangdut.audio.action.START";

    private static final String ACTION_PLAY = "com.fenroren.housemusikDJremixdangdut.audio.action.PLAY";

    private static final String ACTION_PAUSE = "com.fenroren.housemusikDJremixdangdut.audio.action.PAUSE";

    private static final String ACTION_STOP = "com.fenroren.housemusikDJremixdangdut.audio.action.STOP";

    private static final String ACTION_PREV = "com.fenroren.housemusikDJremixdangdut.audio.action.PREV";

    private static final String ACTION_NEXT = "com.fenroren.housemusikDJremixdangdut.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.fenroren.housemusikDJremixdangdut.broadcast.STATE_CHANGED";

    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenroren.housemusikDJremixdangdut.broadcast.NOW_PLAYING_TEXT_CHANGED";

    private static final String BROADCAST_POSITION_CHANGED = "com.fenroren.housemusikDJremixdangdut.broadcast.POSITION_CHANGED";

    private static final String BROADCAST_TRACK_CHANGED = "com.fenroren.housemusikDJremixdangdut.broadcast.TRACK_CHANGED";

    private static final String BROADCAST_ERROR = "com.fenroren.housemusikDJremixdangdut.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.fenroren.housemusikDJremixdangdut.extra.TRACK_INDEX";

    private static final String EXTRA_STATE = "com.fenroren.housemusikDJremixdangdut.extra.STATE";

    private static final String EXTRA_PLAYER_TYPE = "com.fenroren.housemusikDJremixdangdut.extra.PLAYER_TYPE";

    private static final String EXTRA_CURRENT_ITEM = "com.fenroren.housemusikDJremixdangdut.extra.CURRENT_ITEM";

    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fenroren.housemusikDJremixdangdut.extra.NOW_PLAYING_TEXT";

    private static final String EXTRA_SEEK_POSITION = "com.fenroren.housemusikDJremixdangdut.extra.SEEK_POSITION";

    private static final String EXTRA_ERROR_MESSAGE = "com.fenroren.housemusikDJremixdangdut.extra.ERROR_MESSAGE";

    /**
     * A failed track is tried again this many times before ERROR is broadcast and playback stops.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Retries of the failing track so far; the activity resets it before each request.
     */
    public int retryCount;

    private MediaPlayer player;

    private PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;

    /**
     * The item handed to the player, kept while it is preparing, playing or paused.
     */
    private AudioItem playingItem;

    private boolean streaming;

    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (!playlist.isValidIndex(index))
                    index = 0;
                // Paused on that same track: carry on from where it was paused.
                if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index)
                        && AudioItem.isSame(playingItem, playlist.getItem(index))) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1)
                    play(index);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(AdvanceReason.MANUAL);
                if (index != -1)
                    play(index);
                else
                    stopPlayback();
            }
        }
        // ACTION_START only starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist picks the next track by its play and repeat modes; -1 ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((mp == player) && (playlist != null)) {
            int index = playlist.next(AdvanceReason.TRACK_ENDED);
            if (index != -1)
                play(index);
            else
                stopPlayback();
        }
    }

    /**
     * The same track is tried again while retryCount is below MAX_RETRIES. After that playback
     * stops, and ERROR is sent after the Stopped state so the activity keeps showing the message.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            releasePlayer();
            if ((retryCount < MAX_RETRIES) && (playlist != null)) {
                retryCount++;
                startTrack(playlist.getCurrentIndex());
            } else {
                String title = (playingItem != null) ? playingItem.title : "";
                stopPlayback();
                Intent intent = newBroadcast(BROADCAST_ERROR);
                intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
                sendBroadcast(intent);
            }
        }
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist and sets its playerState to the service's. With auto-resume on, a stopped
     * service given a playlist whose playerState is Playing plays its current track instead.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            if (autoResume && isStopped() && (playlist.playerState == PlaybackState.Playing))
                play(playlist.getCurrentIndex());
            else
                playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /**
     * True when the current track comes from the network (a web file or a live stream).
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Milliseconds into the track, or -1 when no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The item being played; when stopped, the playlist's current item.
     */
    public AudioItem getCurrentItem() {
        if (state != PlaybackState.Stopped)
            return playingItem;
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /**
     * "title (album, artist, year)" with the empty parts left out, the URI when there is no title,
     * or the no_track text when there is no current item.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null)
            return getString(R.string.no_track);
        if (item.title.length() == 0)
            return item.uri;

        StringBuilder details = new StringBuilder();
        for (String part : new String[] { item.album, item.artist, item.year }) {
            if (part.length() > 0) {
                if (details.length() > 0)
                    details.append(", ");
                details.append(part);
            }
        }
        return (details.length() > 0) ? item.title + " (" + details + ")" : item.title;
    }

    public PlayMode getPlaylistMode() {
        return (playlist != null) ? playlist.playMode : PlayMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Seeks a prepared track and broadcasts the new position.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index from its start, as a new request (no retries counted yet).
     */
    private void play(int index) {
        retryCount = 0;
        startTrack(index);
    }

    /**
     * Makes the track at index current and prepares it; onPrepared starts it. A source that can't
     * be opened goes through onError like a failure of the player.
     */
    private void startTrack(int index) {
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        boolean trackChanged = !AudioItem.isSame(item, playingItem);
        playingItem = item;
        streaming = !item.isAsset();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = ((folder == null) || folder.isEmpty())
                        ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            if (trackChanged)
                sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            sendBroadcast(intent);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist's playerState follows the service's; every change is broadcast.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
