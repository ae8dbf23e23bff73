/*
 * Stand-in for the internet radio and file server that the track list names (R.array
 * Audio268944_track_files). Plain JDK HTTP server on 127.0.0.1 only: /7.html (Shoutcast-style
 * status from its own state), /stream (a generated tone as WAV, a few seconds per request),
 * /music/house_mix.wav (a 2-second tone) and /page.html (an HTML page); anything else is 404.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int STREAM_SECONDS = 4;

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private String songTitle = "House Mix Live";
    private int listeners;
    private int peakListeners;
    /** The address of each connected listener (one entry per connection). */
    private final List<String> clients = new ArrayList<String>();

    public RadioServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port once started (useful with port 0), else the one asked for. */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public synchronized void setSongTitle(String title) {
        songTitle = title;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    // The stream status, listener limit and bitrate fields are fixed at 1, 100 and
                    // 128 in this stub, while a Shoutcast server fills them from its live state
                    // and configuration.
                    body = "<html><body>" + listeners + ",1," + peakListeners + ",100,"
                            + new HashSet<String>(clients).size() + ",128," + songTitle
                            + "</body></html>";
                }
                send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html", "<html><body><p>Not an audio file.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/music/house_mix.wav")) {
                send(exchange, "audio/wav", wav(550, SAMPLE_RATE * 2));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends the tone in quarter-second pieces at playing speed, as one connected listener. */
    private void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(client);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            byte[] all = wav(440, SAMPLE_RATE * STREAM_SECONDS);
            OutputStream out = exchange.getResponseBody();
            int piece = SAMPLE_RATE / 2;
            for (int offset = 0; offset < all.length; offset += piece) {
                out.write(all, offset, Math.min(piece, all.length - offset));
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            // stop() ends the stream.
        } finally {
            synchronized (this) {
                listeners--;
                clients.remove(client);
            }
        }
    }

    /** A mono 16-bit PCM WAV file of a sine tone. */
    private static byte[] wav(int frequency, int samples) {
        int dataLength = samples * 2;
        byte[] b = new byte[44 + dataLength];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        putInt(b, 4, 36 + dataLength);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, b, 8, 8);
        putInt(b, 16, 16);
        putInt(b, 20, 1 | (1 << 16));          // PCM, one channel
        putInt(b, 24, SAMPLE_RATE);
        putInt(b, 28, SAMPLE_RATE * 2);        // byte rate
        putInt(b, 32, 2 | (16 << 16));         // block align, bits per sample
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, b, 36, 4);
        putInt(b, 40, dataLength);
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000);
            b[44 + 2 * i] = (byte) v;
            b[45 + 2 * i] = (byte) (v >> 8);
        }
        return b;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (value >> (8 * i));
    }
}
