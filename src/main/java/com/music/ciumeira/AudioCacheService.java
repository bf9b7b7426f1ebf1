/*
 * Keeps the audio cache map for the current cache file in memory and drives separate helper
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents,
 * then reacts to their local broadcasts through four nested receivers. Commands arrive through
 * onStartCommand or through direct calls from clients bound via LocalBinder. Each receiver updates
 * the map, the pending-download set, the download counter and the in-flight file names, then
 * rebroadcasts an AudioCache event. A static registry of maps keyed by cache file name is filled
 * before the saver starts and read back when the loader reports. Downloads run in the foreground,
 * and the notification is removed and a save started when the active count drops to zero.
 */
package com.music.ciumeira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * Registry of maps keyed by cache file name, shared by every instance of the service. It is
     * null until the first putCacheMap and uses a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file that cacheMap belongs to. While it is empty, setCurrentFile merges
     * the map in use into the chosen file's map instead of saving it first.
     */
    private String currentFile = "";
    /**
     * Key of the save in flight. startSaver refuses a second save of the same key while it is set,
     * and the saver receiver accepts only replies for this key before clearing it to "".
     */
    private String savingFile;
    /**
     * Key of the regular (non-merge) load in flight. startLoader skips a repeat of the same key,
     * and loader replies for other keys leave it untouched.
     */
    private String loadingFile;
    /**
     * When non-empty, this file is loaded as soon as the saver reports SAVED, CANCELLED or ERROR.
     * startLoader and the LOADED handler clear it once that file is loaded.
     */
    private String queuedFile = "";
    /**
     * Turns each map deletion result into a DELETED broadcast, or into an ERROR broadcast carrying
     * the unable_to_delete_file message with the file name.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String file, boolean deleted) {
            if (!deleted) {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            } else {
                broadcastDeleted(key, file);
            }
        }
    };
    /**
     * Runs on every item status change. It stamps lastChangeTime, which makes hasUnsavedChanges
     * true until the next successful save, broadcasts STATUS_CHANGE with the enum name, and then
     * forwards the change to externalListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.music.ciumeira.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.ciumeira.extra.STATUS", status.name());
            intent.putExtra("com.music.ciumeira.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Extra listener that receives each status change after the broadcast, but only when it is
     * non-null.
     */
    private StatusListener externalListener;
    AudioCacheMap cacheMap;
    /**
     * Wall-clock milliseconds. hasUnsavedChanges compares this field with lastSaveTime, and both
     * start at 0.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys of downloads this instance started or saw start. The set is created lazily and reset to
     * null when it empties, so null means nothing is pending. Replies tagged with another cache
     * file are still counted when their key is listed here.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads holding the foreground notification. download increments it, and each
     * completion, cancel or error that is counted decrements it. It is clamped at 0, and reaching
     * 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * The map built here has no status listener yet; onCreate attaches statusCallback to it.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * A null or empty key is ignored. A null map removes the entry for the key. The registry is
     * created on first use.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, and for any key before the first putCacheMap.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get this instance back through LocalBinder and call its public methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps the shared EMPTY sentinel for a real map before a listener is attached, so status
        // callbacks are never set on the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered once per instance with a CATEGORY_DEFAULT filter, matching
        // the category every sender in this class adds. onDestroy unregisters each one and sets it
        // back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.ciumeira.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.ciumeira.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.ciumeira.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.ciumeira.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.ciumeira.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.ciumeira.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.ciumeira.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.ciumeira.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Sets the field to "" so the service starts with no save in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.ciumeira.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.ciumeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.ciumeira.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.ciumeira.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Sets the field to "" so the service starts with no load in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.ciumeira.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.ciumeira.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.ciumeira.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before saveIfChanged, so the SAVED reply to the save started
        // below never reaches this instance and savingFile stays "".
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, because startSaver needs the map and registers it
        // under currentFile.
        saveIfChanged();
        // The map may stay in the static registry after the service is gone. Clearing its
        // listeners stops it from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * FILENAME extra is given. START_NOT_STICKY means the system will not recreate the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.music.ciumeira.AudioCache.action.START")) {
        } else if (action.equals("com.music.ciumeira.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED true and lastChangeTime equal to or older than lastSaveTime, no
            // save is started. Without the extra, the save always runs, although startSaver still
            // drops empty names and repeats of a save in flight.
            if (!intent.getBooleanExtra("com.music.ciumeira.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.music.ciumeira.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.music.ciumeira.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.music.ciumeira.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD intent maps one-to-one onto download(). The boolean return value is
            // dropped here; results reach listeners only through broadcasts.
            download(intent.getStringExtra("com.music.ciumeira.extra.FROM_URI"),
                    intent.getBooleanExtra("com.music.ciumeira.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.music.ciumeira.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.music.ciumeira.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.music.ciumeira.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.music.ciumeira.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Writes the flag notfound_<filename> into the private preferences file "AudioCacheService".
     * loadAndMerge reads this flag and then never starts a merge load for that file again. A null
     * or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * cachefile must not be null, because its length is read first. The same name as currentFile
     * does nothing. With no current file yet, switchTo merges so that items added before any file
     * was chosen carry over. Otherwise the current map is registered and saved under its old name
     * before switching without merging. With no map at all, the method switches without saving.
     */
    public final void setCurrentFile(String cachefile) {
        if (cachefile.length() > 0) {
            if (cacheMap != null) {
                if (cachefile.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    switchTo(cachefile, true);
                    return;
                } else {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                }
            }
            switchTo(cachefile, false);
        }
    }

    /**
     * When the registry has no map for cachefile, a fresh map is registered and the loader is
     * started. When that load reports LOADED for this file, switchTo runs again with merge on.
     * When a map is found, it is reused with this service's listeners attached, and the map in use
     * is folded into it if merge is set.
     */
    private void switchTo(String cachefile, boolean merge) {
        AudioCacheMap oldMap = getCacheMap(cachefile);
        if (oldMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(cachefile, cacheMap);
            startLoader(cachefile);
        } else {
            oldMap.deleteListener = deleteListener;
            oldMap.statusListener = statusCallback;
            // The identity check keeps a map from being merged into itself, which happens when the
            // registry already holds the map in use.
            if (merge && cacheMap != null && oldMap != cacheMap) {
                oldMap.merge(cacheMap);
            }
            cacheMap = oldMap;
        }
        currentFile = cachefile;
    }

    /**
     * A strict comparison, so a change stamped in the same millisecond as the save does not count.
     * Example: change at 1000 and save at 1000 gives false, while change at 1001 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Always targets currentFile. When no file is chosen, startSaver drops the empty name
            // and nothing is written.
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * One builder is reused so that progress updates rewrite the same notification. Values set by
     * earlier calls, such as the progress bar, stay until they are overwritten. download only
     * resets the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // progress updates don't sound or alert again
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String key) {
        // Saves the map in use under the given name, which may differ from currentFile.
        // setCurrentFile relies on this before it switches.
        startSaver(key, cacheMap);
    }

    /**
     * Skips when the key is empty, the map is null, or the same key is already being saved. The
     * map is registered under the key first, and only the file name travels in the intent.
     * savingFile is set before the start so that a repeat call is blocked at once.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            intent.putExtra("com.music.ciumeira.extra.FILENAME", key);
            savingFile = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Uses a set, so adding the same key twice keeps a single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.music.ciumeira.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ciumeira.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.music.ciumeira.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ciumeira.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE. The saver and loader receivers use it, as
     * does the downloader receiver when no message came with the error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.ciumeira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ciumeira.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletion failures. The FILE extra holds the key given, which the merge path sets to
     * the deleted file's path.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.music.ciumeira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ciumeira.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.ciumeira.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.ciumeira.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ciumeira.extra.FROM_URI", key);
        intent.putExtra("com.music.ciumeira.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.ciumeira.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ciumeira.extra.FROM_URI", key);
        intent.putExtra("com.music.ciumeira.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.ciumeira.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ciumeira.extra.FROM_URI", key);
        intent.putExtra("com.music.ciumeira.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so its entries are folded
     * into the map in use and the file is then deleted. It is skipped for the current file and for
     * files marked not found. loadingFile is not set, so this load can run alongside a regular
     * one, and replies are told apart by the flag. cachefile must not be null.
     */
    public final void loadAndMerge(String cachefile) {
        if (cachefile.length() > 0) {
            boolean notFound = false;
            if (cachefile.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + cachefile, false);
                }
            }
            if (!notFound && !cachefile.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.music.ciumeira.extra.FILENAME", cachefile);
                intent.putExtra("com.music.ciumeira.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void startLoader(String cachefile) {
        // A repeat request for the file already loading is dropped. loadingFile is cleared again
        // by the LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply for that file.
        if (cachefile != null && cachefile.length() > 0 && !cachefile.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.music.ciumeira.extra.FILENAME", cachefile);
            loadingFile = cachefile;
            startService(intent);
            // A file that was waiting in queuedFile is cleared once its load has started, so the
            // saver receiver does not start it a second time.
            if (cachefile.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * After onDestroy, cacheMap is null, so these accessors answer false, CacheItem.empty() or ""
     * instead of failing.
     */
    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final boolean containsItem(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * Returns true when the key is already pending, is already cached on disk, or its download was
     * handed to FileDownloader; otherwise it returns false. Every call that gets past the pending
     * check increments activeDownloads and posts the foreground notification first. Every exit
     * that does not hand off undoes the increment. Example: a cached key whose file exists moves
     * the count from 1 to 0, then the map is saved if changed and the service leaves the
     * foreground.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before counting, so a second request for the same key does not raise
        // activeDownloads twice.
        if (isPendingDownload(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && key != null && key.length() > 0) {
            // A key marked cached whose file has gone missing falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.music.ciumeira.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.music.ciumeira.extra.FROM_URI", key)
                            .putExtra("com.music.ciumeira.extra.TO_PATH", path));
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When storage is unavailable, nothing is started, and the counter is undone below
            // with false returned.
            if (CacheSettings.isStorageAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                String path = cacheMap.getDirectory();
                // The return value of mkdirs is not checked. An existing directory is left as it
                // is, and the path is then built inside it.
                new File(path).mkdirs();
                path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.music.ciumeira.extra.FROM_URI", key);
                fileDownloaderIntent.putExtra("com.music.ciumeira.extra.TO_PATH", cacheMap.getPath(key));
                fileDownloaderIntent.putExtra("com.music.ciumeira.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.music.ciumeira.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that was current when the download started.
                // FileDownloaderReceiver compares the tag with currentFile to spot replies that
                // belong to a cache switched away from since.
                fileDownloaderIntent.putExtra("com.music.ciumeira.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileDownloaderIntent.putExtra("com.music.ciumeira.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloaderIntent.putExtra("com.music.ciumeira.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached-file shortcut above is
                // taken; the downloader is always told false.
                fileDownloaderIntent.putExtra("com.music.ciumeira.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.music.ciumeira.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(fileDownloaderIntent);
                // The key is recorded only after the service start has been requested. Its
                // DOWNLOADING broadcast adds the key again, which is harmless because
                // pendingDownloads is a set.
                addPendingDownload(key);
                return true;
            }
        }
        // On this failure path no save is started, unlike the paths where a counted download
        // finishes.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    public final boolean downloadDefault(String key) {
        return download(key, false, false, null);
    }

    /**
     * Acts only on keys that are QUEUED or DOWNLOADING. The pending set and the counter are not
     * touched here; that happens when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.music.ciumeira.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.music.ciumeira.extra.FROM_URI", key);
                intent.putExtra("com.music.ciumeira.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.music.ciumeira.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached and storage is available, even if the path is empty
     * or the later deletion fails; otherwise it returns false. Deletion runs asynchronously in a
     * FileDeleteTask, and the outcome is reported only by broadcast.
     */
    public final boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable()
                && cacheMap.isCached(key)) {
            String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is captured in this local, so the callback updates the map that
                    // owned the entry even if cacheMap is switched before the deletion finishes.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task =
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        map.setDownloaded(key, false);
                                        map.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    task.execute(path);
                } else {
                    // When the file is already gone, only the flags are reset and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Handles FileDownloader broadcasts. A reply counts as coming from another cache when its
     * AUDIO_CACHE_FILENAME is null or differs from currentFile. Such replies touch the map in use
     * only if it contains the key. Example: a download starts under cache "a", then the service
     * switches to "b"; a DOWNLOADED reply tagged "a" is treated as from another cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cachefile = intent.getStringExtra("com.music.ciumeira.extra.AUDIO_CACHE_FILENAME");
            boolean fromOtherCache = cachefile == null || !cachefile.equals(currentFile);
            if ("com.music.ciumeira.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The map in use gets the result when the reply is its own or when it also
                    // lists this key.
                    if (!fromOtherCache || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.music.ciumeira.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.music.ciumeira.extra.AUTOPLAY", false)) {
                            // The PendingIntent supplied with the download is fired only when
                            // AUTOPLAY is set. A cancelled PendingIntent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.ciumeira.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Must be computed before the key is removed below, because
                        // isPendingDownload reads the same set.
                        boolean counted = !fromOtherCache || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Only a counted reply decrements the counter. A reply from another cache
                        // whose key was never pending leaves the counter to
                        // AudioCacheUpdaterReceiver.
                        if (counted && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    /* request from another audio cache */
                    if (fromOtherCache) {
                        // For another cache's download, AudioCacheUpdater is started with all
                        // original extras plus the file name, key and path, so the other cache
                        // file gets the result. When the map in use also held the key, both
                        // branches run. The counter is then already settled above, because the key
                        // is no longer pending when the updater replies.
                        String path = intent.getStringExtra("com.music.ciumeira.extra.TO_PATH");
                        if (cachefile != null && !cachefile.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.music.ciumeira.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.music.ciumeira.extra.AUDIO_CACHE_FILENAME", cachefile);
                            updaterIntent.putExtra("com.music.ciumeira.extra.KEY", key);
                            updaterIntent.putExtra("com.music.ciumeira.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.music.ciumeira.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FROM_URI");
                // Recording the key here makes later replies count even after currentFile changes,
                // since pending keys pass the isPendingDownload checks.
                if (key != null && key.length() > 0 && (!fromOtherCache || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.music.ciumeira.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            } else if ("com.music.ciumeira.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FROM_URI");
                if (key != null && key.length() > 0 && (!fromOtherCache || cacheMap.contains(key))) {
                    // Both byte counts default to 0 and are cast to int for the notification's
                    // progress bar.
                    long progress = intent.getLongExtra("com.music.ciumeira.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.music.ciumeira.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.music.ciumeira.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        // Keeps the part after the last '/' and falls back to '\\'. Example:
                        // "/cache/a/song.mp3" shows "song.mp3", and a path with neither separator
                        // is shown whole.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            name = path.substring(separator+1);
                        } else {
                            name = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.music.ciumeira.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FROM_URI");
                if (key != null && key.length() > 0 && (!fromOtherCache || cacheMap.contains(key))) {
                    // The status is set whenever the map holds the key, but the counter is only
                    // touched for this cache's own downloads or for keys still pending.
                    cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (!fromOtherCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.ciumeira.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FROM_URI");
                if (key != null && key.length() > 0 && (!fromOtherCache || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.music.ciumeira.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the key. Otherwise the
                    // generic broadcastError is sent, which carries no message.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.music.ciumeira.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.music.ciumeira.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.music.ciumeira.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Uses the same bookkeeping as CANCELLED, so a failed download frees its slot
                    // in activeDownloads and may end the foreground state.
                    if (!fromOtherCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that finished under another cache file.
     * Only keys still pending adjust the counter, which keeps each download decremented once
     * across this receiver and FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ciumeira.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.music.ciumeira.extra.PATH");
                    // Autoplay is fired here from the updater's copy of the original extras,
                    // because FileDownloaderReceiver did not fire it for downloads the map in use
                    // did not hold.
                    if (intent.getBooleanExtra("com.music.ciumeira.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.ciumeira.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The key is not pending, so the counter was already settled when the
                        // DOWNLOADED reply arrived; only the broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.music.ciumeira.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.ciumeira.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for the key in savingFile are accepted, and stale ones are ignored. After any
     * accepted reply, savingFile is cleared and a load waiting in queuedFile is started. Only
     * SAVED stamps lastSaveTime, so after CANCELLED or ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ciumeira.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // Stamped when the reply arrives, so hasUnsavedChanges stays false until the
                    // next status change is stamped later than this.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.music.ciumeira.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.music.ciumeira.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.music.ciumeira.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.music.ciumeira.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Replies with the MERGE_AND_DELETE flag come from
     * loadAndMerge, and the rest come from startLoader. Regular replies are matched against
     * currentFile and loadingFile, while merge replies never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ciumeira.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.music.ciumeira.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge is skipped for the current file and when the registry holds no
                        // map for the key.
                        if (key != null && key.length() > 0 && !key.equals(currentFile)) {
                            AudioCacheMap loadedMap = getCacheMap(key);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusCallback;
                                    // The roles are reversed: the map in use is folded into the
                                    // loaded map, and the loaded map then becomes cacheMap and is
                                    // registered under currentFile. If currentFile is empty,
                                    // putCacheMap ignores the registration.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    putCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. A delete failure is reported with the path in
                                // both the FILE extra and the message.
                                File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                            if (!result) {
                                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }
                                merged = true;
                                // Marking the file keeps loadAndMerge from requesting it again,
                                // and dropping the registry entry leaves the merged map only under
                                // currentFile.
                                markNotFound(AudioCacheService.this, key);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                            }
                        }
                        if (merged) {
                            // Stamping a change makes hasUnsavedChanges true, so the merged map is
                            // saved under currentFile at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFile)) {
                        // A regular load of the current file goes through switchTo with merge on,
                        // so items added while the load ran are kept in the loaded map.
                        switchTo(key, true);
                        if (key.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFile = "";
                    } else if (key.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.music.ciumeira.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            } else if ("com.music.ciumeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
                // A missing merge source is marked, so loadAndMerge stops asking for it. A missing
                // regular load reports an error only if it is the load in flight.
                if (intent.getBooleanExtra("com.music.ciumeira.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.music.ciumeira.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
                // Merge load errors are ignored. Only an error for the regular load in flight is
                // reported and clears loadingFile.
                if (!intent.getBooleanExtra("com.music.ciumeira.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
