/*
 * Each test starts a RadioServer on port 0 so the system picks a free port, launches the activity
 * through Host so AudioCacheService is created and bound, and keeps that bound instance. Requests
 * go through startService and Host.settle, which runs each start and waits for started downloader
 * workers to stop themselves, so after send the download state and broadcasts can be checked at
 * once. Deletes and the cancelled download finish later, so they are polled with waitFor. Results
 * are read from the service's getters and from the broadcasts the shadow application recorded.
 */
package com.fenroren.housemusikDJremixdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import radio.RadioServer;

/**
 * The audio cache as the app joins it: the activity started through Host binds AudioCacheService
 * and opens its cache file; downloads, cancels and deletes come as the DOWNLOAD / DELETE / CANCEL
 * intents that its context-menu groups 11, 12, 19 and 13 send, answered by the stand-in radio
 * server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name used here.
     */
    private static final String P = "com.fenroren.housemusikDJremixdangdut.";

    private RadioServer radio;
    private String server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void startApp() throws Exception {
        radio = new RadioServer(0);
        radio.start();
        // getPort after start returns the port the system chose.
        server = "http://127.0.0.1:" + radio.getPort();
        host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio268944.class.getName());
        Robolectric.buildActivity(Audio268944.class, launch).setup();
        host.settle();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        radio.stop();
    }

    @Test
    public void downloadIntentCachesWebFileAnswersAlreadyInCacheAndDeleteRemovesIt() {
        String web = server + "/music/house_mix.wav";
        send("DOWNLOAD", web);
        File file = new File(cache.getFilePath(web));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(web));
        assertTrue(cache.isDownloaded(web));
        // The whole body is written to the cache file: 44 + 8000 × 2 × 2 = 32044 bytes.
        assertEquals(44 + 8000 * 2 * 2, file.length());
        assertEquals(web, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        // A second download of a cached URI fetches nothing and answers ALREADY_IN_CACHE with the
        // existing path.
        send("DOWNLOAD", web);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        send("DELETE", web);
        // The delete finishes off the main thread, so its broadcast is polled for.
        waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(web));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedStillReportsDeleted() {
        String web = server + "/music/house_mix.wav";
        send("DOWNLOAD", web);
        File file = new File(cache.getFilePath(web));
        // Calling onStartCommand and then onDestroy without settling leaves the delete running
        // when the service is destroyed; the DELETED broadcast must still arrive.
        cache.onStartCommand(intent("DELETE", web), 0, 1);
        cache.onDestroy();
        waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerIsRefusedAndCancelStopsRunningDownload() {
        String page = server + "/page.html";
        send("DOWNLOAD", page);
        // An HTML answer ends in ERROR, names its text/html type in the error text and leaves no
        // file behind.
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // Host runs each start on a new worker only after the running ones end, so the system's
        // part of handing the cancel to the running downloader is done here.
        String stream = server + "/stream";
        cache.onStartCommand(intent("DOWNLOAD", stream), 0, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // The /stream download is still running when polled, which leaves time to cancel it.
        waitFor(() -> cache.getStatus(stream) == CacheItem.CacheState.DOWNLOADING);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra(P + "extra.FROM_URI", stream);
        // The cancel goes through the same controller with start id 2, so it reaches the running
        // downloader instead of a new one.
        downloader.withIntent(cancel).startCommand(0, 2);
        waitFor(() -> cache.getStatus(stream) == CacheItem.CacheState.CANCELLED);
        // The downloader stops itself after the cancel and is destroyed only then.
        waitFor(() -> shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        assertFalse(cache.isDownloaded(stream));
        assertFalse(new File(cache.getFilePath(stream)).exists());
    }

    @Test
    public void cacheFileOpenedOnStartSavedAndLoadedBackAndSavedOnDestroy() {
        // The service opened this cache file when it started.
        String name = "Audio268944_cache.dat";
        assertEquals(name, cache.loadedFile);
        String web = server + "/music/house_mix.wav";
        send("DOWNLOAD", web);
        String path = cache.getFilePath(web);

        // The old manager is kept so the LOAD can be shown to replace it with a new object holding
        // the same entries.
        CacheManager before = cache.cache;
        host.app.startService(intent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", name));
        host.settle();
        assertNotNull(last("SAVED"));
        host.app.startService(intent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", name));
        host.settle();
        assertNotNull(last("LOADED"));
        assertNotSame(before, cache.cache);
        assertTrue(cache.isDownloaded(web));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(web));
        assertEquals(path, cache.getFilePath(web));

        File saved = new File(host.app.getFilesDir(), name);
        // Deleting the saved file first shows that onDestroy writes it again.
        assertTrue(saved.delete());
        cache.onDestroy();
        host.settle();
        assertTrue(saved.isFile());
    }

    /** Starts the cache service with the action for the URI, as the activity does, and settles. */
    private void send(String action, String uri) {
        host.app.startService(intent(action, uri));
        host.settle();
    }

    /**
     * Targets AudioCacheService with the action name; FROM_URI is null for SAVE_CACHE and
     * LOAD_CACHE.
     */
    private Intent intent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent last(String name) {
        // Searching from the end returns the latest broadcast of that name, ignoring those left by
        // earlier requests.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ((P + "AudioCache.broadcast." + name).equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so results posted to it
     * are delivered, and fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
