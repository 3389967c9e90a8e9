/*
 * Drives AudioCacheService against a local HttpServer on a free port with three routes: a normal
 * audio file, an HTML page, and a slow file that pauses half way until the test releases it. Each
 * test calls the service, takes the intent it started from the Robolectric shadow, runs the
 * onHandleIntent of FileDownloader, AudioCacheSaver or AudioCacheLoader on the test thread, and
 * idles the main looper. The assertions read the recorded broadcasts, filtered down to the cache's
 * own actions, together with the service's status, path and cached flags.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key the cache uses; full keys are built by appending, e.g. EXTRA +
     * "FILE".
     */
    private static final String EXTRA = "com.torletor.bestgymmusic.extra.";
    /**
     * Prefix of the cache's broadcast actions; cacheActions strips it, leaving names such as
     * "DOWNLOADED".
     */
    private static final String BROADCAST = "com.torletor.bestgymmusic.AudioCache.broadcast.";
    /**
     * A 20000-byte body that setUp fills with (byte) i, so the pattern wraps every 256 bytes and a
     * truncated or shifted copy fails the array comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds the slow route at half its body. The cancel test counts it down, and tearDown counts
     * it down again so no server thread stays blocked; a second countDown has no effect.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    /**
     * Kept as a controller so the cancel test can deliver a second start command to the same
     * FileDownloader instance.
     */
    private ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and backlog 0 takes the default; url reads
        // the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", AUDIO, false);
        });
        server.createContext("/page.mp3",
                exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, true));
        server.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // FileDownloader is created but never started, because the tests call its onHandleIntent
        // themselves.
        downloader = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Releasing the latch before stopping frees any handler still waiting inside the slow
        // route.
        release.countDown();
        server.stop(0);
    }

    /** Sends half the body, then (if slow) the rest only once the test releases it. */
    private void respond(HttpExchange exchange, String type, byte[] body, boolean slow)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of 0 makes HttpServer use chunked encoding, so the client cannot know the body
        // size in advance; otherwise the exact length is sent.
        exchange.sendResponseHeaders(200, slow ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 10000 bytes are flushed right away, so the client receives data and the
            // service can reach DOWNLOADING before the slow route waits.
            out.write(body, 0, body.length / 2);
            out.flush();
            if (slow) {
                // Waits at most 10 s; after a timeout the rest of the body is still written.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            // Wrapping keeps the handler within its IOException-only signature.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the intent the service started last in its IntentService, then delivers broadcasts. */
    private void runStarted(Class<? extends IntentService> type, Consumer<Intent> worker) {
        // Takes the next queued started intent, so each call must match the service the code under
        // test started next.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The worker runs synchronously on the test thread; idle then runs whatever it posted to
        // the main looper.
        worker.accept(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 10 s and idles the looper each time, so work posted from
        // other threads runs. On timeout it returns quietly and leaves the caller's assertion to
        // fail.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The service's own broadcasts, status changes left out. */
    private List<Intent> cacheBroadcasts() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // STATUS_CHANGE broadcasts are left out, so the lists compared in the tests hold only
            // the cache's other actions.
            if (action != null && action.startsWith(BROADCAST) && !action.endsWith("STATUS_CHANGE")) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private List<String> cacheActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : cacheBroadcasts()) {
            // For example, BROADCAST + "DOWNLOADED" becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    /**
     * Starts the download, runs the FileDownloader intent it queued on this thread, and returns
     * the path the service assigned, which the tests use even when no file was written.
     */
    private String download(String url) {
        assertTrue(service.download(url, false, true));
        runStarted(FileDownloader.class, downloader.get()::onHandleIntent);
        return service.getFilePath(url);
    }

    @Test
    public void downloadsIntoCacheFolderThenAnswersAlreadyInCache() throws IOException {
        String url = url("/song.mp3");
        File file = new File(download(url));

        // The Accept header comes from the request the server saw.
        assertEquals("audio/*", acceptHeader);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), cacheActions());
        assertTrue(cacheBroadcasts().get(1).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // A second request for a cached URL starts no download: it broadcasts ALREADY_IN_CACHE and
        // moves the status from DOWNLOADED to READY.
        assertTrue(service.download(url, false, false));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), cacheActions());
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
    }

    @Test
    public void refusesAnHtmlAnswer() {
        String url = url("/page.mp3");
        // This route answers with text/html. The service must refuse it, put the content type in
        // ERROR_MESSAGE and the URL in FILE, and leave no file at the path.
        String path = download(url);

        assertEquals(Arrays.asList("ERROR"), cacheActions());
        assertTrue(cacheBroadcasts().get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, cacheBroadcasts().get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        // Unlike download(), this test runs the intent on its own thread, because the slow route
        // blocks half way until release.
        assertTrue(service.download(url, false, false));
        Intent intent = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(intent));
        worker.start();
        // Waits until the worker has received the first half and the service reports DOWNLOADING.
        idleUntil(() -> service.getStatus(url) == CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(url));

        // The intent that cancelDownload started is delivered to the same FileDownloader through
        // startCommand, with startId 2, while the worker thread is still inside onHandleIntent.
        service.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The rest of the body is released only after the cancel, so the worker finishes reading a
        // download that is already cancelled.
        release.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        // Only DOWNLOADING appears, because a cancelled download broadcasts neither DOWNLOADED nor
        // ERROR.
        assertEquals(Arrays.asList("DOWNLOADING"), cacheActions());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/song.mp3");
        File file = new File(download(url));
        assertTrue(file.exists());

        // A local delete needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(service.deleteFile(url));
        // The delete completes asynchronously, so the test polls for the DELETED broadcast.
        idleUntil(() -> cacheActions().contains("DELETED"));

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED"), cacheActions());
        // DELETED names the removed file in TO_PATH.
        assertEquals(file.getPath(), cacheBroadcasts().get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackIntoAnotherService() {
        // The host cannot resolve, so this entry is built purely with setters and no download
        // runs.
        String url = "http://example.invalid/a.mp3";
        service.setFilePath(url, "/data/a.mp3");
        service.setDownloaded(url, true);
        service.setStatus(url, CacheItem.Status.READY);
        // SAVE_CACHE with a FILENAME extra makes the service start AudioCacheSaver, which
        // runStarted then executes.
        service.onStartCommand(new Intent("com.torletor.bestgymmusic.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 1);
        runStarted(AudioCacheSaver.class, Robolectric.buildService(AudioCacheSaver.class).get()::onHandleIntent);
        assertEquals(Arrays.asList("SAVED"), cacheActions());

        // A separate service instance shows that the entry comes from the saved file rather than
        // from the first instance.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        // Loading a file that does not exist still broadcasts LOADED and adds nothing.
        other.onStartCommand(new Intent("com.torletor.bestgymmusic.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "missing.dat"), 0, 1);
        runStarted(AudioCacheLoader.class, Robolectric.buildService(AudioCacheLoader.class).get()::onHandleIntent);
        assertEquals(Arrays.asList("SAVED", "LOADED"), cacheActions());
        assertFalse(other.contains(url));

        other.onStartCommand(new Intent("com.torletor.bestgymmusic.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 2);
        runStarted(AudioCacheLoader.class, Robolectric.buildService(AudioCacheLoader.class).get()::onHandleIntent);
        assertEquals(Arrays.asList("SAVED", "LOADED", "LOADED"), cacheActions());
        // The third broadcast, which is the second LOADED, names the file it read.
        assertEquals("test_cache.dat", cacheBroadcasts().get(2).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(other.isCached(url));
        // Path, cached flag and READY status all survive the save and load.
        assertEquals("/data/a.mp3", other.getFilePath(url));
        assertEquals(CacheItem.Status.READY, other.getStatus(url));
    }
}
