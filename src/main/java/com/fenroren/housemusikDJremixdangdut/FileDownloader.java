/*
 * Requests run one at a time on the IntentService worker thread, in arrival order, while
 * onStartCommand runs on the main thread as each intent arrives; the cancelled set is the only
 * state the two share. A download request is checked for its extras, a pending cancel and an
 * existing file, then fetched over HTTP, checked for status and content type, and copied in 8 KB
 * blocks to the part file. DOWNLOADING is sent only once the body is about to be read, and each
 * path then returns after sending DOWNLOADED, CANCELLED or ERROR through result.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR for AudioCacheService. The body is written to a ".part" file that
 * is renamed once complete, so TO_PATH never holds a partial download.
 */
public class FileDownloader extends IntentService {
    /**
     * The one action both onStartCommand and onHandleIntent look for; any other action, or none,
     * is handled as a download request.
     */
    private static final String ACTION_CANCEL = "com.fenroren.housemusikDJremixdangdut.FileDownloader.action.CANCEL";
    /**
     * result appends DOWNLOADING, DOWNLOADED, CANCELLED or ERROR to this prefix to form the
     * broadcast action.
     */
    private static final String BROADCAST = "com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.";
    private static final String EXTRA = "com.fenroren.housemusikDJremixdangdut.extra.";
    /**
     * Both in milliseconds; the read timeout bounds each blocking read, not the whole download.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * URIs whose download is to stop. CANCEL adds its URI as it arrives (the worker thread may be
     * busy with that download) and removes it when the worker reaches the CANCEL in the queue.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * IntentService names its worker thread with this string.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the CANCEL arrives, so a download already
        // running sees the flag at its next block instead of waiting for the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
                cancelled.add(fromUri);
        }
        // The super call queues the intent, so the worker later reaches the CANCEL itself and
        // clears the flag.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run, so the flag is spent.
            cancelled.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // The broadcast carries whatever values were given, so fromUri may be null in it.
        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            broadcastError(fromUri, toPath, "Nothing to download: no address or no file path");
            return;
        }
        // A download queued behind a pending cancel is dropped before any connection is made.
        if (cancelled.contains(fromUri)) {
            broadcastCancelled(fromUri);
            return;
        }

        File file = new File(toPath);
        // An existing file counts as done without touching the network unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }

        // For a TO_PATH of "/cache/a.mp3" the body goes to "/cache/a.mp3.part".
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if ((accept != null) && (accept.length() > 0))
                connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request; only 2xx answers go on.
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                broadcastError(fromUri, toPath, "Unable to download " + fromUri + ": the server answered "
                        + code + " " + connection.getResponseMessage());
                return;
            }

            // Parameters are dropped and the comparison ignores case, so "Text/HTML;
            // charset=utf-8" becomes "Text/HTML" and matches a listed "text/html".
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(fromUri, toPath, "Unable to download " + fromUri
                                + ": the server sent " + mimeType + " instead of an audio file");
                        return;
                    }
                }
            }

            broadcastDownloading(fromUri, toPath);

            File folder = partFile.getParentFile();
            // The result of mkdirs is not checked; a folder that still cannot be written makes
            // FileOutputStream throw, which the catch turns into ERROR.
            if ((folder != null) && !folder.exists())
                folder.mkdirs();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after each block is read, so a cancel stops the copy
                    // within one read and the block just read is not written.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            if (stopped) {
                partFile.delete();
                broadcastCancelled(fromUri);
                return;
            }

            // With OVERWRITE the previous file goes before the rename; if the rename fails the
            // part file is deleted as well and ERROR is sent.
            file.delete();
            if (!partFile.renameTo(file)) {
                partFile.delete();
                broadcastError(fromUri, toPath, "Unable to save the download of " + fromUri + " to " + toPath);
                return;
            }

            broadcastDownloaded(fromUri, toPath, autoPlay);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            broadcastError(fromUri, toPath, "Unable to download " + fromUri + ": " + e.getMessage());
        } finally {
            // Runs on every path, early returns included.
            if (connection != null)
                connection.disconnect();
        }
    }

    /** The content type without its parameters ("audio/wav; rate=8000" gives "audio/wav"). */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null)
            return "";
        int end = contentType.indexOf(';');
        if (end >= 0)
            contentType = contentType.substring(0, end);
        return contentType.trim();
    }

    /** A broadcast to this app's receivers (they are not exported). */
    private Intent result(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = result("DOWNLOADING", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = result("DOWNLOADED", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        sendBroadcast(result("CANCELLED", fromUri));
    }

    private void broadcastError(String fromUri, String toPath, String message) {
        Intent intent = result("ERROR", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
