/*
 * An IntentService that loads a playlist from a file, expands the loaded playlist with tracks from
 * four string-array resources, and saves a playlist back to a file, reporting each outcome through
 * local broadcasts. Requests arrive as intents carrying LOAD, EXPAND, SAVE or CANCEL actions.
 * onHandleIntent runs them one at a time on the worker thread, while onStartCommand catches CANCEL
 * on the main thread so it can flag work already running. The last loaded or expanded playlist
 * sits in a static field, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there.
 * Every status change is written to shared preferences, letting the static query methods read
 * progress from any context.
 */
package com.music.ciumeira;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498908_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile; no code here resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each loadPlaylist and savePlaylist call, so CANCEL and onDestroy always act on
     * the most recent load or save; onStartCommand and onDestroy write its state from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created anew for each EXPAND and cancelled from the main thread by CANCEL or onDestroy; a
     * cancelled builder left over from an expand also turns a later load into CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by the
     * static query methods.
     */
    private static final String PREFS_NAME = "com.music.ciumeira.Audio498908.PlaylistManager";
    static final String ACTION_PREFIX = "com.music.ciumeira.Audio498908.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with that manager in this process get them.
     */
    static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.music.ciumeira.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.music.ciumeira.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.music.ciumeira.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static so that it outlives each service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; only a successful LOAD or EXPAND, or setLoadedPlaylist, assigns it.
     */
    private static Playlist loadedPlaylist;

    public Audio498908_PlaylistManager() {
        // The name is given to IntentService, which uses it for its worker thread.
        super("Audio498908_PlaylistManager");
    }

    // A max age of 0 disables the staleness check when loading.
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio498908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf parses the stored name, which
     * setStatus always writes from an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the stored status the same way getStatus does and is true only for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    // Expanding also counts as loading.
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    // Expanding also counts as saving.
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so it must exist before any intent is
        // handled; the framework runs onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags the loader as cancelled only while it is loading or saving and the status is not
     * SAVING, so a save that is under way is not flagged here; a builder that has started or is
     * running is cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so a CANCEL is reached here only after the
     * earlier queued work has finished.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the request as
                // started even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 h) applies only when the extra is missing;
                // intents from newLoadIntent always carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the load as ERROR_LOADING; the error broadcast
                // then carries no filename if it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Checked in order: the service flag, the loader's own cancelled state, then a
                // cancelled builder. If any is set, the result is discarded even when a playlist
                // came back. For example, a CANCEL that arrives mid-load sets both flags and
                // yields CANCELLED_LOADING instead of PLAYLIST_LOADED.
                if (!cancelled) {
                    if (!(playlistStore != null && playlistStore.isCancelled())) {
                        if (!(expander != null && expander.isCancelled())) {
                            if (loaded != null) {
                                if (loaded != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Only this success path replaces the shared playlist, so a
                                    // failed load leaves the previous one in place.
                                    loadedPlaylist = loaded;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    return;
                                }
                                return;
                            }
                            // A null result without cancellation reports the status loadPlaylist
                            // left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                            // loader reported failure without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that reassignment of the static field during this run does
                // not change the source.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // A missing extra leaves 0, which Android treats as no resource, so
                    // getStringArray below throws Resources.NotFoundException and leaves
                    // onHandleIntent with the status still EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder copies id, name, description, category, author and
                            // version from the source; addTracks takes the four arrays read from
                            // resources.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.version = sourcePlaylist.version;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after the build, so a CANCEL that arrives during
                    // addTracks discards a playlist that was already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a separate
                        // saved or error broadcast follows.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                }
                // Reached only when nothing has been loaded, so the error carries neither a
                // filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared field holds; if it is still null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from any context sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once rather
     * than waiting behind queued work. The intent is still passed on and queued, where
     * onHandleIntent ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is stored in the field before loading, so a CANCEL during load can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time the load takes does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return null;
                }
                long fileAge = now - playlistStore.timestamp;
                // With maxAge 86400000 and a timestamp 90000000 ms old, fileAge exceeds maxAge and
                // the result is STALE. A timestamp in the future gives a negative age and is also
                // STALE, and a maxAge of 0 skips the check.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise a new loader wraps the playlist and replaces playlistStore, so CANCEL
     * and onDestroy then target this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (!(filename == null || "".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(PLAYLIST_SAVED_ACTION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status always goes in; filename and playlist id are added only when non-null, so
     * receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setLoadedPlaylist assigns a value.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
