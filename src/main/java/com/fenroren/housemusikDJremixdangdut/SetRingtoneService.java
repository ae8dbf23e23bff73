/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent validates the
 * item, and copyTrack writes its bytes into the folder from getDirectoryForType. addToMediaStore
 * then turns that file into a URI, which becomes the system default for the requested type. Each
 * failure along this chain, whether an IOException or a RuntimeException, ends in the same ERROR
 * broadcast, and nothing is returned to the caller directly.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (a bundled asset or a web file) into the shared Ringtones, Notifications or
 * Alarms folder, adds it to the MediaStore and makes it the default sound of that type. The
 * result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions share this prefix so their names do not collide with other apps' intent
     * keys.
     */
    private static final String PREFIX = "com.fenroren.housemusikDJremixdangdut.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // Read outside the try so the error broadcast can report the type as well, and a missing
        // extra means a phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing or empty URI is raised as an IOException, so it reaches callers through
            // the same ERROR broadcast as a failed copy.
            if ((item == null) || (item.uri == null) || "".equals(item.uri))
                throw new IOException("No track to set");

            File file = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = addToMediaStore(file, item.title, type);
            // Runs only after the copy and the MediaStore step, so the default always points at a
            // file that has already been written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            // Intent matching needs every category of the intent in the filter, so a receiver must
            // list CATEGORY_DEFAULT to get this broadcast.
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_URI, uri.toString());
            sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers SecurityException (no write-settings or storage access)
            Intent result = new Intent(ACTION_ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            // String.valueOf turns a null message into the text "null", so the extra is never
            // absent.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            sendBroadcast(result);
        }
    }

    /**
     * Copies the asset (under the folder, if any) or the web file into the shared folder of
     * the type, named after the URI's last path segment.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // For example, "tracks/beat.mp3" gives "beat.mp3", and a file of that name already in the
        // folder is overwritten by the copy below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || "".equals(name))
            throw new IOException("No file name in " + item.uri);

        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        // mkdirs returns false when the folder already exists, so the isDirectory check comes
        // first to keep that case from failing.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);
        File file = new File(dir, name);

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isWebLink()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Timeouts are 15 s to connect and 30 s per read, so a stalled server ends in an
            // IOException instead of blocking the worker thread for good.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Disconnected here because the finally block that normally releases the
                // connection is not reached on this path.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            // Asset paths are relative to the assets root, so folder "tracks" and uri "a.mp3" open
            // "tracks/a.mp3", while a null or empty folder uses the uri as it is.
            String filename = (folder != null) && !"".equals(folder)
                    ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(filename);
        }

        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Only count bytes of each chunk are written, since a read can fill the buffer
                // partly, and -1 marks the end of the stream.
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            // The outer finally closes the input and drops the connection even when the output
            // file cannot be opened or written.
            in.close();
            if (connection != null)
                connection.disconnect();
        }
        return file;
    }

    /**
     * Replaces any older MediaStore row for the file and inserts a new one flagged for the type.
     * Without a media provider (insert gives null or throws) the file URI is used instead.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(path));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri = null;
        try {
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting any row with the same DATA path first stops repeated calls for one file
            // from piling up duplicate rows.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{path});
            uri = getContentResolver().insert(contentUri, values);
        } catch (RuntimeException e) {
            uri = null;
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any type value other than notification or alarm falls back to the Ringtones
                // folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String path) {
        // Locale.US keeps lowercasing independent of the device language, so "BEAT.MP3" still ends
        // in ".mp3" under every locale.
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".wav"))
            return "audio/x-wav";
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        // Any other extension gets the generic audio type.
        return "audio/*";
    }
}
