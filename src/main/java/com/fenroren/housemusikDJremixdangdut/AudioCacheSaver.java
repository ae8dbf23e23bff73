/*
 * Each save request runs on the IntentService worker thread, one after another. The map arrives
 * parcelled in the intent and is written with AudioCacheMap.writeTo. A broadcast limited to this
 * package then reports the outcome with the file name, so a receiver can tell which save finished.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in AUDIO_CACHE to the app's private file FILENAME and broadcasts
 * SAVED, or ERROR when it cannot. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.fenroren.housemusikDJremixdangdut.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.fenroren.housemusikDJremixdangdut.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        boolean saved = false;
        // A null or empty file name, or no map, skips writing, so ERROR is broadcast.
        if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
            try {
                // MODE_PRIVATE replaces any earlier file instead of appending, so the file holds
                // only this map.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fileName, Context.MODE_PRIVATE)));
                try {
                    map.writeTo(out);
                } finally {
                    // Closing flushes the buffer; an IOException here still leaves saved false.
                    out.close();
                }
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }

        Intent result = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        // The file name is echoed back, even when null, as AudioCacheLoader does.
        result.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(result);
    }
}
