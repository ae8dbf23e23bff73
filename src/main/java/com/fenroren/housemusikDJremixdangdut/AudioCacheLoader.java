package com.fenroren.housemusikDJremixdangdut;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's private file FILENAME and
 * broadcasts LOADED with it in AUDIO_CACHE, or ERROR when the file cannot be read. A file that
 * does not exist yet loads as an empty map, so that the cache is written to it later.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.fenroren.housemusikDJremixdangdut.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.fenroren.housemusikDJremixdangdut.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                map = new AudioCacheMap();
            } else {
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                    try {
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    map = null;
                }
            }
        }

        Intent result = new Intent(BROADCAST + ((map != null) ? "LOADED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA + "FILENAME", fileName);
        if (map != null)
            result.putExtra(EXTRA + "AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
