/*
 * Tests the background loaders behind the track info dialog: one reads tags from an asset file
 * descriptor, one from an mp3 fetched over HTTP, and one fetches a live stream's statistics. A
 * loopback HttpServer on a free port, rebuilt for each test, serves a copy of an asset mp3 and two
 * 7.html pages. Each task is run to completion, then the main looper is idled so its callbacks
 * fire before the assertions. Callbacks store their results in arrays and lists owned by the test
 * instance.
 */
package com.music.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track info dialog's tasks: ID3 tags of assets and remote files, and a live stream's statistics. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Ends with a slash, so file names are appended directly.
     */
    private static final String FOLDER = "Audio498911/playlist_931898_798737_498911/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> errors = new ArrayList<>();
    private final List<ListenerStats> stats = new ArrayList<>();
    /**
     * Shared by both statistics tests; every callback appends, so the lists keep their order
     * across several runs in one test.
     */
    private final AsyncUrlLoader.Listener statsListener = new AsyncUrlLoader.Listener() {
        @Override
        public void onStatsLoaded(ListenerStats loaded) {
            stats.add(loaded);
        }

        @Override
        public void onError(String url, int code) {
            // Code first, then URL, e.g. "-3 " followed by the radio2 stream URL.
            errors.add(code + " " + url);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/files/sunday_market.mp3", readAsset(FOLDER + "sunday_market.mp3"));
        // Fields: current, status, peak, max, unique, bitrate, title; the expected description
        // "Tide Song, Live" shows that everything after the sixth comma is kept as the title.
        serve("/radio1/7.html", "<html><body>3,1,7,100,5,128,Tide Song, Live</body></html>".getBytes(StandardCharsets.UTF_8));
        // A page without the number list, used for the failure case.
        serve("/radio2/7.html", "<html><body>Stream is down</body></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
        // Root URL for the tests, built from the port the system chose.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void assetTagsComeFromId3v2ElseId3v1() throws Exception {
        // Array holders let the callbacks write results the test reads afterwards.
        final String[] loaded = new String[4];
        run(new AssetInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                loaded[0] = title;
                loaded[1] = album;
                loaded[2] = artist;
                loaded[3] = year;
            }
        }), context.getAssets().openFd(FOLDER + "sunday_market.mp3"));
        // This listener gets title, album, artist and year in that order.
        assertEquals("Sunday Market|Quiet Rooms|The Sample Players|2017", String.join("|", loaded));

        final TrackInfo[] info = new TrackInfo[1];
        // The second asset goes through the TrackInfo callback; the expected string joins title,
        // artist, album, year.
        run(new AssetInfoTask(result -> info[0] = result), context.getAssets().openFd(FOLDER + "hill_path.mp3"));
        assertEquals("Hill Path|Old Tag Band|Version One|2015",
                info[0].title + "|" + info[0].artist + "|" + info[0].album + "|" + info[0].year);
    }

    @Test
    public void remoteTagsComeFromTheStartOfTheFile() throws Exception {
        final TrackInfo[] info = new TrackInfo[1];
        // The loader is given the file's full URL; the server sends the whole file with its
        // Content-Length.
        run(new AsyncLoader(result -> info[0] = result), base + "/files/sunday_market.mp3");
        assertEquals("Sunday Market|The Sample Players|Quiet Rooms|2017",
                info[0].title + "|" + info[0].artist + "|" + info[0].album + "|" + info[0].year);
    }

    @Test
    public void streamStatisticsComeFromItsSevenHtml() throws Exception {
        // Only /radio1/7.html is served, so a result here shows the task goes from the /live
        // stream URL to the statistics page.
        run(new AsyncUrlLoader(statsListener), base + "/radio1/live");
        ListenerStats loaded = stats.get(0);
        assertEquals("3 1 7 100 5 128 Tide Song, Live", loaded.currentListeners + " " + loaded.online + " "
                + loaded.peakListeners + " " + loaded.maxListeners + " " + loaded.uniqueListeners + " "
                + loaded.bitrate + " " + loaded.description());
        // A successful load reports no error.
        assertEquals(0, errors.size());
    }

    @Test
    public void failedStatisticsReportTheStreamUrlThenEmptyStatistics() throws Exception {
        // radio2's page lacks the number list; it is expected to give code -3.
        run(new AsyncUrlLoader(statsListener), base + "/radio2/live");
        // Keep the port so the second run targets a port nobody listens on any more, which is
        // expected to give code -1.
        int closedPort = server.getAddress().getPort();
        server.stop(0);
        run(new AsyncUrlLoader(statsListener), "http://127.0.0.1:" + closedPort + "/radio1/live");
        // Both errors name the stream URL that was passed in, not the 7.html URL.
        assertEquals("[-3 " + base + "/radio2/live, -1 http://127.0.0.1:" + closedPort + "/radio1/live]", errors.toString());
        assertEquals(2, stats.size());
        // After each error a statistics callback still fires with the shared empty instance;
        // assertSame checks identity, not equality.
        assertSame(ListenerStats.empty(), stats.get(0));
        assertSame(ListenerStats.empty(), stats.get(1));
    }

    /** Runs the task on AsyncTask's executor and lets its result reach the UI thread. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // Waits at most 10 seconds for the background work; get throws TimeoutException after
        // that, and the result callback is run by the idle below.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] readAsset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            // Reads the whole asset into memory to serve it as a response body.
            return TrackInfoTask.readBytes(in, -1);
        }
    }

    private void serve(String path, byte[] body) {
        // A context answers every path under its prefix and every method with 200 and this body.
        server.createContext(path, exchange -> {
            // Declaring the exact body length sends a Content-Length header rather than a chunked
            // body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
