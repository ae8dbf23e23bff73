/*
 * On the background thread, the status page address is built from the stream URL's protocol, host
 * and port, fetched with 5-second timeouts, and a 200 answer is parsed with ShoutcastInfo.parse.
 * Any other code or any exception leaves ShoutcastInfo.none(), and the listener gets the result
 * once unless the task was cancelled.
 */
package com.fenroren.housemusikDJremixdangdut;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast-style status page, /7.html on the stream's own server.
 */
class MetadataTask extends InfoTask<String> {

    /** Called on the background thread; a failed fetch or a bad page gives ShoutcastInfo.none(). */
    interface Listener {
        void onMetadataLoaded(ShoutcastInfo info);
    }

    private static final int TIMEOUT_MS = 5000;

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        ShoutcastInfo info = ShoutcastInfo.none();
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // The path and query are replaced: a stream on port 8000 with path "/live" gives the
            // same host and port with path "/7.html". A port of -1 keeps the protocol default.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    // A cancel stops reading between blocks; the partial page is still parsed, but
                    // the final check keeps it from being reported.
                    while (!isCancelled() && ((count = in.read(buffer)) != -1))
                        body.write(buffer, 0, count);
                }
                info = ShoutcastInfo.parse(body.toString("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (!isCancelled() && (listener != null))
            listener.onMetadataLoaded(info);
        return null;
    }
}
