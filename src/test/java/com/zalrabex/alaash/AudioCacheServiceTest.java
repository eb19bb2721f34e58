/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls, against a
 * local HTTP server that serves AUDIO, and check item states, cached files and the service's
 * broadcasts. setUp mounts storage, starts the server, registers a listener for eight broadcast
 * actions, creates the service and delivers START; tearDown destroys the service and stops the
 * server. The shared broadcasts listener collects every action in order, so tests clear it partway
 * through when later assertions must see only later actions. Downloads, saves and loads show their
 * effects only after Host.runStartedServices, Host.idle or Host.await.
 */
package com.zalrabex.alaash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by appending a suffix such as DOWNLOAD to these
     * prefixes.
     */
    private static final String ACTION = "com.zalrabex.alaash.AudioCache.action.";
    private static final String BROADCAST = "com.zalrabex.alaash.AudioCache.broadcast.";
    private static final String EXTRA = "com.zalrabex.alaash.extra.";
    /**
     * The cached file is compared byte for byte with this payload.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    /**
     * Incremented on every command, so each start request gets a new id as it would from Android.
     */
    private int startId;
    private HttpServer server;
    private Host.Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Storage must be mounted before anything is enqueued; with MEDIA_REMOVED enqueueDownload
        // returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = Host.serve(AUDIO);
        // The tests compare broadcasts.actions() with the bare suffixes, such as DOWNLOADING, in
        // the order received.
        broadcasts = new Host.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "CANCELLED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // START runs before every test; the first test expects the audio_cache notification
        // channel to exist afterwards.
        command(new Intent(ACTION + "START"));
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** Delivers a start intent to the running service, as Android does. */
    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Asserts that the url was accepted and runs what the service started, so the file is cached
     * by the time the url is returned.
     */
    private String download(String path) throws Exception {
        String url = Host.url(server, path);
        assertTrue(service.enqueueDownload(url));
        Host.runStartedServices();
        return url;
    }

    @Test
    public void startCreatesTheChannelAndBindingHandsOutTheServiceWithItsReceivers() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));

        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertTrue(bound == service);
        // Imitates the FileDownloader DOWNLOADING broadcast sent through LocalBroadcastManager;
        // the service's receivers turn it into its own DOWNLOADING broadcast and item state.
        Intent downloading = new Intent("com.zalrabex.alaash.FileDownloader.broadcast.DOWNLOADING")
                .putExtra(EXTRA + "FROM_URI", "http://host/a.mp3").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        // Lets the local broadcast be delivered before the state is checked.
        Host.idle();
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, bound.getCacheItem("http://host/a.mp3").state);
        assertEquals(Collections.singletonList("DOWNLOADING"), broadcasts.actions());
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCache() throws Exception {
        String url = Host.url(server, "/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The foreground notification and QUEUED state exist right after the command, before any
        // downloader has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getCacheItem(url).state);

        Host.runStartedServices();

        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(url).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(service.getItemPath(url).startsWith(service.getCachePath()));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
        // Once the last download finishes, the foreground notification is stopped and the autoplay
        // PendingIntent has fired as the most recent broadcast.
        assertTrue(shadowOf(service).isForegroundStopped());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("test.AUTOPLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void downloadErrorsRepeatsAndUnavailableStorage() throws Exception {
        // The assertions below expect missing.mp3 to fail with a 404 and page.html to fail for
        // having a text/html type.
        String missing = Host.url(server, "/missing.mp3");
        String page = Host.url(server, "/page.html");
        assertTrue(service.enqueueDownload(missing));
        assertTrue(service.enqueueDownload(page));
        // The second request for the same pending url starts nothing: three enqueues, but only two
        // services run.
        assertTrue(service.enqueueDownload(page));
        assertEquals(2, Host.runStartedServices().size());
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(missing).state);
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(page).state);
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getItemPath(page)).exists());
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
        // Index 1 is the first ERROR, which carries the message and the failed url.
        assertTrue(broadcasts.received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(missing, broadcasts.received.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(broadcasts.received.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        String song = download("/song.mp3");
        broadcasts.received.clear();
        // A url already in the cache is still accepted, but nothing starts; only ALREADY_IN_CACHE
        // is broadcast.
        assertTrue(service.enqueueDownload(song));
        assertTrue(Host.runStartedServices().isEmpty());
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), broadcasts.actions());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.enqueueDownload(Host.url(server, "/other.mp3")));
        // Neither request counts as a download, so the next one still ends the notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download("/other.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
        // firstPartSent tells the test that half of the body has been written; stopped holds the
        // handler until the downloader has been destroyed.
        CountDownLatch firstPartSent = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            // The declared length is twice what is written at first, so the client is still
            // waiting for more bytes when it is stopped.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            out.flush();
            firstPartSent.countDown();
            try {
                stopped.await();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            out.write(AUDIO);
            out.close();
        });
        String url = Host.url(server, "/slow.mp3");
        assertTrue(service.enqueueDownload(url));
        // The downloader is built from the started intent by hand, rather than through
        // runStartedServices, so it can be destroyed in the middle of the transfer.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        firstPartSent.await();
        downloader.destroy();
        // Releases the handler so the server thread can finish writing and close.
        stopped.countDown();

        // CANCELLED is reached only after the downloader's stop takes effect, so the test waits
        // for it instead of asserting at once.
        Host.await(() -> service.getCacheItem(url).state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String url = download("/song.mp3");
        File file = new File(service.getItemPath(url));
        broadcasts.received.clear();
        // Deletion is reported by broadcast, so the test waits for one before checking the file.
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        Host.await(() -> !broadcasts.received.isEmpty());
        assertEquals(Collections.singletonList("DELETED"), broadcasts.actions());
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Once its file is deleted, the entry is back in READY, the same state an unknown url
        // reports.
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(url).state);

        // A directory that is not empty cannot be deleted.
        String other = download("/other.mp3");
        File blocked = new File(service.getItemPath(other));
        // Replaces the cached file with a directory that holds a child, so deleting it fails;
        // chaining with && makes each step's success part of the assertion.
        assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "child").createNewFile());
        broadcasts.received.clear();
        assertTrue(service.deleteItem(other));
        Host.await(() -> !broadcasts.received.isEmpty());
        // The error text is the unable_to_delete_file string filled in with the blocked path.
        assertEquals(app.getString(R.string.unable_to_delete_file, blocked.getPath()),
                broadcasts.received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item counted as cached.
        assertTrue(service.isCached(other));
    }

    @Test
    public void saveCacheWritesTheMapToTheAppsFiles() throws Exception {
        service.setItemSizeAndState("http://host/a.mp3", 10, CacheItem.CacheItemState.READY);
        // Setting the flag makes the url count as cached, as the map read back shows.
        service.setItemFlag("http://host/b.mp3", true);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.map"));
        Host.runStartedServices();
        assertEquals(Collections.singletonList("SAVED"), broadcasts.actions());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "saved.map");
        assertEquals(10, saved.getCacheItem("http://host/a.mp3").size);
        assertTrue(saved.isCached("http://host/b.mp3"));

        // Nothing has changed since the last save, so with ONLY_IF_CHANGED no service is started.
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.map").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(Host.runStartedServices().isEmpty());
    }

    @Test
    public void activeFilenameLoadsTheSavedMapAndMergesInMemoryItems() throws Exception {
        // The saved map holds a cached a.mp3 with a path and a READY b.mp3.
        AudioCacheMap file = new AudioCacheMap(10, null);
        file.setItemPath("http://host/a.mp3", "/cache/a.mp3");
        file.setItemFlag("http://host/a.mp3", true);
        file.setItemState("http://host/b.mp3", CacheItem.CacheItemState.READY);
        file.save(app, "loaded.map");

        service.setActiveFilename("loaded.map", false);
        // These in-memory states are set after the file is named but before the loader runs, so
        // they test how the merge resolves conflicts.
        service.setItemState("http://host/b.mp3", CacheItem.CacheItemState.ERROR);
        service.setItemState("http://host/c.mp3", CacheItem.CacheItemState.QUEUED);
        Host.runStartedServices();

        // After the load, a comes from the file, b keeps its in-memory ERROR over the file's
        // READY, and c, present only in memory, is kept.
        assertEquals(Collections.singletonList("LOADED"), broadcasts.actions());
        assertTrue(service.isCached("http://host/a.mp3"));
        // The name is the last segment of the stored path /cache/a.mp3.
        assertEquals("a.mp3", service.getItemName("http://host/a.mp3"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem("http://host/b.mp3").state);
        assertTrue(service.containsItem("http://host/c.mp3"));

        // Naming a file that does not exist yields an ERROR broadcast after LOADED.
        service.setActiveFilename("missing.map", false);
        Host.runStartedServices();
        assertEquals(Arrays.asList("LOADED", "ERROR"), broadcasts.actions());
    }

    @Test
    public void loaderMergesAnOldFileIntoTheActiveMapAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemFlag("http://host/old.mp3", true);
        old.save(app, "old.map");
        service.setItemState("http://host/new.mp3", CacheItem.CacheItemState.READY);

        // Starts the loader directly, with MERGE_AND_DELETE, instead of through setActiveFilename.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.map")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();

        assertEquals(Collections.singletonList("LOADED"), broadcasts.actions());
        assertTrue(service.isCached("http://host/old.mp3"));
        assertTrue(service.containsItem("http://host/new.mp3"));
        // The old file is removed some time after LOADED, so the test waits for it to disappear.
        Host.await(() -> !app.getFileStreamPath("old.map").exists());
        // The loader records a true preference keyed notfound_ followed by the file name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.map", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        service.setActiveFilename("first.map", false);
        String url = Host.url(server, "/song.mp3");
        assertTrue(service.enqueueDownload(url));
        // The active file changes between enqueueing and the download finishing.
        service.setActiveFilename("second.map", false);
        Host.runStartedServices();

        AudioCacheMap recorded = new AudioCacheMap(10, null);
        recorded.load(app, "first.map");
        // The finished download is written to first.map, the map that was active when it was
        // requested, and left out of the now-active map.
        assertTrue(recorded.isCached(url));
        assertTrue(new File(recorded.getItemPath(url)).exists());
        assertFalse(service.containsItem(url));
        Intent downloaded = broadcasts.received.get(broadcasts.actions().indexOf("DOWNLOADED"));
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void statusChangesReachTheBroadcastAndTheExternalListener() {
        List<String> heard = new ArrayList<>();
        // The external listener receives the url and state of every status change, as does the
        // STATUS_CHANGE broadcast.
        service.setExternalStatusListener((url, state) -> heard.add(url + " " + state));
        Host.Broadcasts status = new Host.Broadcasts(BROADCAST + "STATUS_CHANGE");
        service.setItemSizeAndState("http://host/a.mp3", 42, CacheItem.CacheItemState.QUEUED);
        Host.idle();

        assertEquals(Collections.singletonList("http://host/a.mp3 QUEUED"), heard);
        assertEquals("QUEUED", status.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", status.received.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(42, service.getCacheItem("http://host/a.mp3").size);
        assertFalse(service.isCached("http://host/a.mp3"));
        assertFalse(service.containsItem("http://host/unknown.mp3"));
        assertEquals("", service.getItemPath("http://host/unknown.mp3"));
        assertEquals("", service.getItemName("http://host/unknown.mp3"));
        // Lookups on an unknown url give default values instead of failing: not contained, READY
        // state.
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem("http://host/unknown.mp3").state);
    }

    @Test
    public void theEldestItemBeyondCapacityIsDroppedWithItsFile() throws Exception {
        String url = download("/song.mp3");
        File file = new File(service.getItemPath(url));
        broadcasts.received.clear();
        // With the song already cached, adding getDefaultCacheSize entries leaves capacity plus
        // one, so exactly one entry, the eldest, is dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemState("http://host/" + i, CacheItem.CacheItemState.READY);
        Host.idle();

        assertFalse(service.containsItem(url));
        assertFalse(file.exists());
        // Dropping the entry deletes its file and sends one DELETED broadcast with its url in
        // FROM_URI.
        assertEquals(Collections.singletonList("DELETED"), broadcasts.actions());
        assertEquals(url, broadcasts.received.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
