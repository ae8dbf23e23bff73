package com.fenroren.housemusikDJremixdangdut;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web file, given its URI.
 */
class FileInfoTask extends InfoTask<String> {
    private final InfoTask.Listener listener;

    FileInfoTask(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        String[] tags = {"", "", "", ""};
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            readTags(retriever, tags);
        } catch (RuntimeException e) {
            // What was read before the failure is still reported.
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        report(listener, tags);
        return null;
    }
}
