/*
 * Tests AudioCacheService under Robolectric through an AppHost, against a local HTTP server that
 * serves a song and an HTML page. Each test sends requests as intents to startService, settles the
 * host and then reads the outcome from the recorded local broadcasts, the cache files, the
 * notification and the bound service's own getters. The server is created once for the whole
 * class, while the host and service are made afresh before each test and destroyed after it. A
 * static latch, when set, lets a test hold a download after its first 70000 bytes so that it can
 * observe the progress partway through.
 */
package com.renriria.dancemusicss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = AudioCacheService.BROADCAST_PREFIX;
    /**
     * 100000 bytes, all set to 7 in serve, sent as the body of every song request.
     */
    private static final byte[] SONG = new byte[100000];
    private static HttpServer server;
    private static String base;
    /**
     * Written on the test thread and read on the server's handler thread; null lets the server
     * send the whole song at once.
     */
    private static volatile CountDownLatch gate;

    private AppHost host;
    private AudioCacheService service;

    @BeforeClass
    public static void serve() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /song*.mp3 sends 70000 bytes, waits for the gate when a test has set one, then the rest.
        server.createContext("/song", exchange -> {
            // Declaring the full length up front gives the client a known total, and the progress
            // test checks that total as the notification's maximum.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 70000);
                // The flush pushes the first 70000 bytes out before the wait, so the client sees
                // partial progress.
                out.flush();
                if (gate != null) {
                    // The 10-second limit ends the wait even when a test never opens the gate, and
                    // the rest of the song is then sent anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 70000, SONG.length - 70000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A 4-byte HTML reply that the failure test expects the service to end in ERROR.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.start();
        // Built with the literal loopback address and the chosen port, so every song URI points at
        // this server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @Before
    public void startService() {
        // Cleared so that a latch left by an earlier test cannot hold this test's downloads.
        gate = null;
        host = new AppHost();
        host.app.startService(request(AudioCacheService.ACTION_START));
        // Settling first lets the start command run before the test binds.
        host.settle();
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void stopService() {
        host.close();
    }

    private Intent request(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(action);
    }

    /**
     * Returns the path the service records for the URI even when the download failed, so tests can
     * check that no file is left there.
     */
    private String download(String uri) {
        host.app.startService(request(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.settle();
        return service.getItemPath(uri);
    }

    /**
     * The service's own broadcasts so far, in order; the rest are forgotten too.
     */
    private List<String> serviceActions() {
        // takeActions has already cleared every recorded broadcast, including the ones this filter
        // then drops.
        List<String> actions = host.takeActions();
        actions.removeIf(action -> !action.startsWith(BROADCAST));
        return actions;
    }

    /**
     * Reads without clearing and formats each entry as the URI and status separated by a space,
     * e.g. "uri:f DOWNLOADING".
     */
    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " "
                        + intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    private Intent save(String filename) {
        return request(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    }

    private static File writeCacheFile(Context context, String filename, String... keys) throws IOException {
        // Each key is marked cached with a path under /music; the paths need not exist for the
        // loading tests.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : keys) {
            map.setPath(key, "/music/" + key);
            map.setCached(key, true);
        }
        File file = context.getFileStreamPath(filename);
        map.writeTo(file);
        return file;
    }

    @Test
    public void downloadFetchesTheUriIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String uri = base + "/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Set before the request, so the server stops after 70000 of the 100000 bytes.
        gate = new CountDownLatch(1);
        host.app.startService(request(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        // Starts the service without settling, because settling waits for work to finish while the
        // server holds the rest of the song until the gate opens below.
        host.startServices();

        // Halfway, the progress shows in the download notification.
        Intent progress = null;
        // Polls every 10 ms for up to 10 seconds, idling the main looper each time so that the
        // progress broadcast posted there gets delivered.
        for (long end = System.currentTimeMillis() + 10000; progress == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            progress = host.last(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
        }
        assertNotNull(progress);
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's progress must equal the byte count in the latest progress broadcast,
        // and its maximum must be the full 100000.
        assertEquals(progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0),
                notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Opening the gate releases the remaining 30000 bytes, and settle then waits for the
        // download to complete.
        gate.countDown();
        host.settle();

        String path = service.getItemPath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // Exactly three status changes, in this order, for a fresh download.
        assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED"), statusChanges());
        assertEquals(path, host.last(BROADCAST + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        List<String> actions = serviceActions();
        assertTrue(actions.indexOf(BROADCAST + "DOWNLOADING") < actions.indexOf(BROADCAST + "DOWNLOADED"));
        // The autoplay PendingIntent is sent as a normal broadcast, so it is the first one
        // Robolectric records for the app.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aFailingUriEndsInErrorAndLeavesNoFile() {
        // Three failures: an HTML page, a path the server has no handler for, and port 1 on the
        // loopback address.
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3", "http://127.0.0.1:1/a.mp3"}) {
            String path = download(uri);
            assertEquals(uri, CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(uri, service.isItemCached(uri));
            assertFalse(uri, new File(path).exists());
            // serviceActions clears the list, so each URI's check sees only its own broadcasts.
            assertTrue(uri, serviceActions().contains(BROADCAST + "ERROR"));
        }
    }

    @Test
    public void aCachedUriWhoseFileExistsIsAlreadyInCache() {
        String uri = base + "/song2.mp3";
        String path = download(uri);
        // Drops the first download's broadcasts so that the list below holds only the repeat
        // request's.
        host.takeActions();

        assertEquals(path, download(uri));
        assertEquals(path, host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Just a status change and ALREADY_IN_CACHE, with no DOWNLOADING, since the file is
        // already there.
        assertEquals(Arrays.asList(BROADCAST + "STATUS_CHANGE", BROADCAST + "ALREADY_IN_CACHE"), serviceActions());
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        // Nothing was downloaded, so the service has left the foreground again.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/song3.mp3";
        String path = download(uri);
        assertTrue(new File(path).exists());

        host.app.startService(request(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.settle();

        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(path, host.last(BROADCAST + "DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void saveWritesTheCacheFile() throws IOException {
        // Setting keep on a key never downloaded is enough for the saved map to report it cached.
        service.setItemKeep("uri:a", true);
        host.app.startService(save("saved_cache"));
        host.settle();

        assertEquals("saved_cache", host.last(BROADCAST + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(host.app.getFileStreamPath("saved_cache"));
        assertTrue(read.isCached("uri:a"));
    }

    @Test
    public void saveOnlyIfChangedWritesOnlyAfterAChange() throws InterruptedException {
        service.setItemStatus("uri:b", CacheItem.Status.QUEUED);
        host.app.startService(save("changed_cache"));
        host.settle();
        // The first save wrote the file; deleting it lets the next step show whether another write
        // happens.
        File file = host.app.getFileStreamPath("changed_cache");
        assertTrue(file.delete());
        host.takeActions();

        host.app.startService(save("changed_cache").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.settle();
        // With no change since the last save, there is neither a file nor any broadcast.
        assertFalse(file.exists());
        assertEquals(Arrays.asList(), serviceActions());

        Thread.sleep(5); // the change must fall in a later millisecond than the save
        service.setItemStatus("uri:b", CacheItem.Status.READY);
        host.app.startService(save("changed_cache").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.settle();
        assertTrue(file.exists());
    }

    @Test
    public void switchToFileLoadsTheCacheFile() throws IOException {
        // Written with getFileStreamPath, the same place the service looks up cache files by name.
        writeCacheFile(host.app, "loaded_cache", "uri:c");

        service.switchToFile("loaded_cache", false);
        host.settle();

        // The path is taken from the file as written and is never checked against storage.
        assertEquals("loaded_cache", host.last(BROADCAST + "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached("uri:c"));
        assertEquals("/music/uri:c", service.getItemPath("uri:c"));
    }

    @Test
    public void loadingAMissingOrBrokenCacheFileGivesError() throws IOException {
        // A missing file yields a single ERROR and no LOADED.
        service.switchToFile("missing_cache", false);
        host.settle();
        assertEquals(Arrays.asList(BROADCAST + "ERROR"), serviceActions());

        // A lone brace cannot be read as a cache file, and loading it through ACTION_LOAD_CACHE
        // must end the same way.
        Files.write(host.app.getFileStreamPath("broken_cache").toPath(), "{".getBytes());
        host.app.startService(request(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "broken_cache"));
        host.settle();
        assertEquals(Arrays.asList(BROADCAST + "ERROR"), serviceActions());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws IOException {
        service.setItemKeep("uri:d", true);
        File other = writeCacheFile(host.app, "other_cache", "uri:e");

        // Addressed straight to AudioCacheLoader; the host starts it like any other service, and
        // the LOADED broadcast still carries AudioCacheService's prefix.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other_cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        host.settle();

        assertEquals("other_cache", host.last(BROADCAST + "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached("uri:d"));
        assertTrue(service.isItemCached("uri:e"));
        // A merge keeps the entries from both files and then removes the other file.
        assertFalse(other.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException {
        String uri = base + "/song4.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // first_cache is active when the download starts, so its result must go back into that
        // file.
        service.switchToFile("first_cache", false);
        host.settle();

        host.app.startService(request(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        // Starting without settling leaves the download's result still pending when the switch
        // happens.
        host.startServices();
        // The user switches to another cache file before the download's news arrives.
        service.switchToFile("second_cache", false);
        host.settle();

        AudioCacheMap first = new AudioCacheMap(10, null);
        first.readFrom(host.app.getFileStreamPath("first_cache"));
        // The item appears in the saved first_cache, not in the active map, yet the DOWNLOADED
        // broadcast and autoplay still happen.
        assertTrue(first.isCached(uri));
        assertTrue(new File(first.getPath(uri)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertEquals(first.getPath(uri), host.last(BROADCAST + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The item never appears in the now-active second cache.
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileIsReleased() throws IOException {
        String uri = base + "/missing.mp3";
        // Written empty so that switching to it succeeds and sends LOADED.
        writeCacheFile(host.app, "second_cache");
        service.switchToFile("first_cache", false);
        host.settle();

        host.app.startService(request(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.startServices();
        // The download fails before the switch; its news waits on the main thread until after it.
        shadowOf(AppHost.looper(host.service(FileDownloader.class))).idle();
        service.switchToFile("second_cache", false);
        // Clears earlier broadcasts so the list checked below starts with this download's news.
        host.takeActions();
        host.settle();

        // Released, the last download saves the changed cache.
        assertEquals(Arrays.asList(BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED"), serviceActions());
        // Once the failed download is released, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void boundClientsQueryAndUpdateItems() {
        CacheItem absent = service.getItem("uri:f");
        // An absent key yields an item with an empty key rather than null, and hasItem stays
        // false.
        assertEquals("", absent.key);
        assertFalse(service.hasItem("uri:f"));

        // Progress moves from 40 to 50 without a new state, so only one status change is
        // broadcast.
        service.setItemProgressState("uri:f", 40, CacheItem.Status.DOWNLOADING);
        service.setItemProgress("uri:f", 50);
        service.setItemKeep("uri:f", true);
        host.settle();
        assertEquals("uri:f", service.getItemKey("uri:f"));
        assertEquals(50, service.getItem("uri:f").progress);
        assertTrue(service.isItemCached("uri:f"));
        assertEquals(Arrays.asList("uri:f DOWNLOADING"), statusChanges());

        String uri = base + "/song5.mp3";
        // Called directly on the bound service, the same download runs as for an intent request.
        assertTrue(service.downloadItem(uri));
        host.settle();
        String path = service.getItemPath(uri);
        assertTrue(new File(path).exists());

        assertTrue(service.deleteItem(uri));
        host.settle();
        assertFalse(new File(path).exists());
        // After a delete, the item stays in the map with status READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void anItemPastTheCapacityDropsTheOldestAndDeletesItsFile() throws IOException {
        // A real file, so that dropping its item must delete it.
        File oldest = new File(host.app.getFilesDir(), "oldest.mp3");
        Files.write(oldest.toPath(), SONG);
        // A directory that still has content inside, so deleting it fails.
        File undeletable = new File(host.app.getFilesDir(), "folder.mp3");
        assertTrue(new File(undeletable, "inside").mkdirs());
        // Set straight on the active map, before the loop below, so these two are the oldest
        // items.
        service.activeMap.setPath("uri:oldest", oldest.getPath());
        service.activeMap.setPath("uri:undeletable", undeletable.getPath());

        // Adding a capacity's worth of new items on top of the two above pushes the map past its
        // capacity, and both of the oldest are dropped.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            service.setItemStatus("uri:" + i, CacheItem.Status.QUEUED);
        }
        host.settle();

        assertFalse(oldest.exists());
        assertFalse(service.hasItem("uri:oldest"));
        assertFalse(service.hasItem("uri:undeletable"));
        // The dropped file's deletion is reported with its path.
        assertEquals(oldest.getPath(), host.last(BROADCAST + "DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The failed deletion is reported through the string resource, formatted with the
        // directory's path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                host.last(BROADCAST + "ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }
}
