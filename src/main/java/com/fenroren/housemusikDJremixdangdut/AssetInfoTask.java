package com.fenroren.housemusikDJremixdangdut;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, given its opened AssetFileDescriptor, which it closes.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    private final InfoTask.Listener listener;

    AssetInfoTask(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        String[] tags = {"", "", "", ""};
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            readTags(retriever, tags);
        } catch (RuntimeException e) {
            // What was read before the failure is still reported.
            e.printStackTrace();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        report(listener, tags);
        return null;
    }
}
