package com.fenroren.housemusikDJremixdangdut;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the background tasks that read a track's info for the track info dialog; the
 * activity keeps the running one in infoLoadTask so that cancel(true) can stop it.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Called on the background thread; the activity posts the dialog work to its own handler.
     * Missing values are empty strings.
     */
    interface Listener {
        void onInfoLoaded(String title, String artist, String album, String year,
                          String description);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, into tags
     * (same order); a missing tag, or one past a failure, stays as it was.
     */
    static void readTags(MediaMetadataRetriever retriever, String[] tags) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            if (value != null)
                tags[i] = value;
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags to the listener, with an empty description, unless the task was cancelled.
     */
    void report(Listener listener, String[] tags) {
        if (!isCancelled() && (listener != null))
            listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3], "");
    }
}
