/*
 * Drives AudioCacheService under Robolectric through its start intents and its binder, and runs
 * each helper service it asks for (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) by hand from the recorded startService intent, since Robolectric only records
 * those calls. A loopback HttpServer serves a 40000-byte song, which can pause after its first
 * 16384 bytes, and a small HTML page. Every AudioCache broadcast is collected in broadcasts;
 * sent() reads back the newest of a kind, and await() keeps idling the main looper until a
 * condition holds, because downloads run off the main thread and post their results back.
 * Controllers go into services so tearDown destroys them, and setUp empties the static cache-map
 * registry for every file name the tests use.
 */
package com.music.ciumeira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven through its intents and binder; its helper services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.music.ciumeira.";
    /**
     * Filled in setUp with a repeating pattern, so a reordered or truncated copy fails the byte
     * comparison; 40000 is larger than the 16384-byte first part, so the slow reply always has a
     * second part to hold back.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The "?slow" handler blocks on this until the cancel test counts it down; tearDown also
     * counts it down so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port, read back into base below; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared before any body is sent, so the downloader knows the
            // total from the start; the progress test expects exactly this value, 40000, as the
            // notification's maximum.
            x.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(SONG, 0, 16384);
                out.flush();
                // Any query string at all triggers the wait, not only "slow".
                if (x.getRequestURI().getQuery() != null) release.await();   // "?slow": waits for the test
                out.write(SONG, 16384, SONG.length - 16384);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.createContext("/page", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 13 is the byte length of "<html></html>"; with this text/html type the service is
            // expected to end in ERROR and keep no file.
            x.sendResponseHeaders(200, 13);
            x.getResponseBody().write("<html></html>".getBytes());
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String name : new String[] {"audio_cache.dat", "Audio498908_cache.dat", "other_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);   // the registry is static: a new process starts empty
        }
        IntentFilter filter = new IntentFilter();
        // The six AudioCache broadcast kinds the tests look for; any other action is not
        // collected.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent that carries categories only matches a filter holding all of them, so this
        // lets broadcasts tagged with CATEGORY_DEFAULT through, as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released before stopping the server so a handler still waiting on the latch can finish;
        // stop(0) does not wait for exchanges in progress.
        release.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> c : services) c.destroy();
    }

    /**
     * Creates the service and gives it one start command (flags 0, startId 1), as the system does
     * for the first startService of a service.
     */
    private <S extends Service> ServiceController<S> start(Class<S> cls, Intent intent) {
        ServiceController<S> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        services.add(c);
        return c;
    }

    /**
     * Created without a start intent; each test sends commands later through withIntent, raising
     * the startId each time.
     */
    private ServiceController<AudioCacheService> cacheService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        return c;
    }

    /** The caller's view: the service its binder hands out. */
    private static AudioCacheService bind(ServiceController<AudioCacheService> c) {
        // onBind returns a LocalBinder, whose serviceRef yields the instance that callers then use
        // directly; the cast is unchecked.
        return ((LocalBinder<AudioCacheService>) c.get().onBind(new Intent())).serviceRef.get();
    }

    private Intent nextStarted(Class<?> cls) {
        // getNextStartedService removes the oldest recorded start, so each call consumes one
        // intent and the next call sees the one after it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no " + cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The last AudioCache broadcast of that kind, or null. */
    private Intent sent(String what) {
        Intent found = null;
        // The whole list is scanned and the last match kept, so a repeated broadcast of the same
        // kind yields the newest one.
        for (Intent i : broadcasts) if (i.getAction().equals(P + "AudioCache.broadcast." + what)) found = i;
        return found;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline, measured in nanoseconds from the first check.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Runs callbacks that background threads posted to the main looper, including local
            // broadcast delivery, before checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails once the deadline passes; otherwise it sleeps 10 ms so the download and server
            // threads can progress.
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    private static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    /** DOWNLOAD through FileDownloader; returns the cached file. */
    private File downloadSong(ServiceController<AudioCacheService> c, Intent request) throws Exception {
        c.withIntent(request).startCommand(0, 1);
        // The service only records its request for FileDownloader; starting it here performs the
        // download.
        start(FileDownloader.class, nextStarted(FileDownloader.class));
        await(() -> sent("DOWNLOADED") != null);
        // The cached file's location comes from the service itself, keyed by the same URL.
        return new File(bind(c).getCachePath(request.getStringExtra(P + "extra.FROM_URI")));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndFiresTheAutoplayIntent() throws Exception {
        ServiceController<AudioCacheService> c = cacheService();
        String url = base + "/song.mp3";
        // FLAG_IMMUTABLE yields a PendingIntent that sends the "test.AUTOPLAY" broadcast; it shows
        // up in the application's recorded broadcasts, not among the local ones.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        File file = downloadSong(c, download(url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        AudioCacheService service = bind(c);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // After the download the service has left the foreground, so its download notification is
        // gone.
        assertTrue(shadowOf(c.get()).isForegroundStopped());

        // Asked again: answered from the cache, nothing fetched, no download notification left.
        c.withIntent(download(url)).startCommand(0, 2);
        // Runs the main looper once so the local ALREADY_IN_CACHE broadcast, delivered
        // asynchronously, reaches the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("ALREADY_IN_CACHE") != null);
        // Null means the cached answer started no FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }

    @Test
    public void htmlReplyEndsInErrorAndLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> c = cacheService();
        String url = base + "/page";
        c.withIntent(download(url)).startCommand(0, 1);
        // TO_PATH in the downloader's intent is where the file is written; below it must not exist
        // after the error.
        Intent request = nextStarted(FileDownloader.class);
        start(FileDownloader.class, request);
        await(() -> sent("ERROR") != null);

        assertEquals(CacheItem.CacheState.ERROR, bind(c).getItem(url).state);
        assertFalse(bind(c).isCached(url));
        assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
    }

    @Test
    public void runningDownloadShowsItsProgressAndCancelStopsIt() throws Exception {
        ServiceController<AudioCacheService> c = cacheService();
        AudioCacheService service = bind(c);
        // The query makes the server hold back all but the first 16384 bytes, so the download is
        // still running when cancelled.
        String url = base + "/song.mp3?slow";
        c.withIntent(download(url)).startCommand(0, 1);
        Intent request = nextStarted(FileDownloader.class);
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, request);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification reports progress above zero, that is, some bytes
        // have arrived.
        await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(url).state);
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getString(Notification.EXTRA_TEXT).endsWith("song.mp3"));

        // Cancelling starts FileDownloader again; that second intent is handed to the running
        // downloader as startId 2, as the system delivers a new start to a live service.
        service.cancelDownload(url);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // Lets the server send the rest, so the downloader's blocked read returns and it can act
        // on the cancel.
        release.countDown();
        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
        assertFalse(sent("DOWNLOADED") != null);
    }

    @Test
    public void deleteRemovesTheCachedFileOrSaysItCannot() throws Exception {
        ServiceController<AudioCacheService> c = cacheService();
        String url = base + "/song.mp3";
        File file = downloadSong(c, download(url));
        Intent delete = new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url);

        // A file that cannot be deleted (a directory that is not empty) stays cached, with the message.
        assertTrue(file.delete() && new File(file, "x").mkdirs());
        // A directory that is not empty cannot be removed, so this first DELETE fails and reports
        // the path in ERROR_MESSAGE.
        c.withIntent(delete).startCommand(0, 2);
        await(() -> sent("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                sent("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(bind(c).isCached(url));

        assertTrue(new File(file, "x").delete());
        c.withIntent(delete).startCommand(0, 3);
        await(() -> sent("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(bind(c).isCached(url));
        // After a delete the URL is still in the map, now in the READY state, but no longer
        // cached.
        assertEquals(CacheItem.CacheState.READY, bind(c).getItem(url).state);
    }

    @Test
    public void cacheMapIsSavedToItsFileAndLoadedFromIt() throws Exception {
        ServiceController<AudioCacheService> c = cacheService();
        AudioCacheService service = bind(c);
        // Choosing a cache file starts an AudioCacheLoader for it, run on the next line.
        service.setCurrentFile("audio_cache.dat");
        start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));   // no file yet
        // With no saved file yet the loader answers with ERROR.
        await(() -> sent("ERROR") != null);
        String url = base + "/song.mp3";
        // The item is marked downloaded through the binder, with no real download, so the save has
        // one cached entry to write.
        service.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.setItemDownloaded(url, true);
        c.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        // SAVE_CACHE only asks for AudioCacheSaver; running it writes audio_cache.dat into the
        // app's private files directory.
        start(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        await(() -> sent("SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: no map in memory.
        c.destroy();
        // Clearing the static registry means the next service instance cannot reuse the map still
        // held in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService loaded = bind(cacheService());
        loaded.setCurrentFile("audio_cache.dat");
        // Before its loader runs, the fresh service knows nothing of the URL.
        assertFalse(loaded.containsItem(url));
        start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        await(() -> sent("LOADED") != null);
        assertTrue(loaded.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItem(url).state);
    }

    @Test
    public void downloadAskedForByAnotherCacheFileIsMarkedInThatFile() throws Exception {
        ServiceController<AudioCacheService> c = cacheService();
        AudioCacheService service = bind(c);
        service.setCurrentFile("audio_cache.dat");
        // Drops the loader started by setCurrentFile so it never runs.
        shadowOf(app).clearStartedServices();   // its loader is not run: no file
        String url = base + "/song.mp3";
        c.withIntent(download(url)).startCommand(0, 1);
        Intent request = nextStarted(FileDownloader.class);
        // The download was asked for under audio_cache.dat; switching files before the downloader
        // runs checks where the result is recorded.
        service.setCurrentFile("other_cache.dat");   // switched while the download runs
        shadowOf(app).clearStartedServices();
        start(FileDownloader.class, request);
        // peekNextStartedService does not consume, so this waits until the finished download has
        // started something, the AudioCacheUpdater taken on the next line.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        start(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class));
        await(() -> sent("DOWNLOADED") != null);

        assertFalse(service.containsItem(url));
        // The result goes to the file that asked for it, read straight from disk, not to the map
        // in use now.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));
    }

    @Test
    public void screenCacheFileIsMergedOnceAndDeleted() throws Exception {
        String oldUrl = base + "/old.mp3";
        String newUrl = base + "/new.mp3";
        // A map built directly and saved under a screen's file name, holding one downloaded URL.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setStatus(oldUrl, CacheItem.CacheState.DOWNLOADED);
        screenMap.save(app, "Audio498908_cache.dat");
        File screenFile = app.getFileStreamPath("Audio498908_cache.dat");

        AudioCacheService service = bind(cacheService());
        service.setCurrentFile("audio_cache.dat");
        shadowOf(app).clearStartedServices();   // its loader is not run: no file
        // Already in the current map before the merge, so it shows whether the merge keeps
        // existing entries.
        service.setItemStatus(newUrl, CacheItem.CacheState.QUEUED);
        // loadAndMerge starts an AudioCacheLoader for the screen file.
        service.loadAndMerge("Audio498908_cache.dat");
        start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        // Waits both for LOADED and for the screen file to be gone, since the file's deletion is
        // part of the merge.
        await(() -> sent("LOADED") != null && !screenFile.exists());

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(oldUrl).state);
        // The entry present before the merge keeps its QUEUED state.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(newUrl).state);
        service.loadAndMerge("Audio498908_cache.dat");
        // With the screen file gone a second call starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
