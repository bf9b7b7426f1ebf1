/*
 * Downloads files for the audio cache on the IntentService worker thread, one queued request at a
 * time, and announces each step through a local broadcast. onStartCommand runs on the main thread
 * before the intent is queued, so a cancel lands in the shared concurrent map at once.
 * onHandleIntent then checks that map before connecting, after each buffer read and after the
 * loop. A cancel is matched by cache file name plus address and stops only requests stamped no
 * later than itself.
 */
package com.music.ciumeira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads one file per start intent (FROM_URI over HTTP into TO_PATH, one at a
 * time) and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry
 * the request's extras. The CANCEL action is handled at once in onStartCommand: it stops the running and the
 * waiting downloads of FROM_URI for the same cache file that were asked for before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /** Cancel requests: cache file + address -> time of the cancel. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without a timestamp gets Long.MAX_VALUE, so it stops every request for that
        // file and address.
        if ("com.music.ciumeira.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.put(requestOf(intent), intent.getLongExtra("com.music.ciumeira.extra.TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel intent is queued too by super.onStartCommand; only plain requests carry no
        // action, so it ends here.
        if (intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra("com.music.ciumeira.extra.FROM_URI");
        String path = intent.getStringExtra("com.music.ciumeira.extra.TO_PATH");
        String accept = intent.getStringExtra("com.music.ciumeira.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.ciumeira.extra.UNACCEPTABLE_MIME_TYPES");
        // A request cancelled while waiting in the queue never opens a connection.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(path);
        if (file.exists() && !intent.getBooleanExtra("com.music.ciumeira.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + path);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, such as 206 or 404, is reported as an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            // This is -1 when the server sends no length, and is passed on as it is.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancels are seen once per read of up to 16384 bytes, before the chunk is
                    // written.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that at
                    // most one PROGRESS goes out per 500 ms.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.music.ciumeira.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.music.ciumeira.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A break and the end of the stream both leave the loop, so the map is checked again
            // to tell them apart.
            if (isCancelled(intent)) {
                broadcast("CANCELLED", intent);
            } else {
                done = true;
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException | RuntimeException e) {
            // A malformed address raises an IOException, and a non-HTTP one a ClassCastException
            // at the cast; both become ERROR.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // done is set only after DOWNLOADED, so HTTP errors, bad types, cancels and exceptions
            // all remove the target file.
            if (!done) {
                file.delete();
            }
        }
    }

    private static String requestOf(Intent intent) {
        return intent.getStringExtra("com.music.ciumeira.extra.AUDIO_CACHE_FILENAME") + "\n"
                + intent.getStringExtra("com.music.ciumeira.extra.FROM_URI");
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelled.get(requestOf(request));
        // An unstamped request counts as 0; a cancel stamped 1000 stops requests stamped 1000 or
        // earlier, not 1001.
        return cancelTime != null && request.getLongExtra("com.music.ciumeira.extra.TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", new Intent(request).putExtra("com.music.ciumeira.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(String what, Intent request) {
        Intent intent = new Intent("com.music.ciumeira.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers can tell which download the
        // broadcast is about.
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
