/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast named by the action strings below. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static isX
 * helpers can check progress from other components without a service instance. Loading reads a
 * file through PlaylistLoader and rejects it when it is older than a maximum age. Expanding
 * rebuilds the static current playlist with tracks from four string-array resources through
 * PlaylistBuilder, and can then save it. Cancel requests skip the queue: onStartCommand flags the
 * running loader and builder, and onHandleIntent checks those flags after each long step.
 */
package com.music.ciumeira;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.music.ciumeira.Playlist.PlaylistBuilder;
import com.music.ciumeira.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498899_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share this prefix; with its trailing dot removed it is also the
     * name of the SharedPreferences file that setStatus writes and readStatus reads.
     */
    private static final String ACTION_PREFIX =
        "com.music.ciumeira.Audio498899.PlaylistManager.";
    private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX +
        "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.music.ciumeira.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.music.ciumeira.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.music.ciumeira.PlaylistManager.extra.STATUS";

    /**
     * Preferences key under which the status enum's name() is stored.
     */
    private static final String STATUS = "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread, so the fields both sides touch are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; load and expand replace it, expand and save
     * read it, and callers can set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /* Creates an intent that loads the given playlist file. */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio498899_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the max age is above zero; the default in onHandleIntent is used only when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* Loads a playlist and updates the status accordingly. */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        long timestamp;
        long age;
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so age measures from this moment back to the timestamp
                // the loader read from the file.
                timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or failure this returns null without touching status, so status stays
                // LOADING as set by onHandleIntent, and the caller decides what to broadcast.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return(playlist);
                }
                age = timestamp - playlistLoader.timestamp;
                // Example: with a max age of 1000 and a loader timestamp 1500 ms before the load
                // started, age is 1500 > 1000, so the result is STALE and null. A timestamp later
                // than now gives a negative age and is also treated as stale.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return(null);
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }
    
    /**
     * Reads the persisted status so it works without a running instance. If the key is missing the
     * result is UNKNOWN, and Enum.valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return(status);
    }

    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /* Saves a playlist and sends a broadcast message accordingly. */
    private void savePlaylist(Playlist playlist, String filename) {
	// A null playlist or a null or empty filename is never written; the error broadcast carries
	// the filename as given, possibly null.
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	} else {
	    setStatus(PlaylistStatus.SAVING);
	    playlistLoader = new PlaylistLoader(playlist);
	    if (playlistLoader != null) {
		try {
		    playlistLoader.save(this, filename);
		    // Status becomes SAVED and PLAYLIST_SAVED is broadcast only after save returns without
		    // an IOException.
		    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(ACTION_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	    }
	}
    }

    /* Updates the PlaylistManager's status and persist it in the shared preferences. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is also written to preferences so the static helpers and other components can
        // read it; commit finishes the write before returning.
        SharedPreferences prefs = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /* Broadcasts an error message including current status. */
    private void broadcastError(String filename, String playlistId) {
	Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which phase failed from the status name, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
    
    static Playlist getCurrentPlaylist() {
	return(currentPlaylist);
    }
    
    /**
     * These helpers compare against the persisted status, since static code has no instance field
     * to read.
     */
    static boolean isExpanding(ContextWrapper context) {
	return(readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public Audio498899_PlaylistManager() {
        super("Audio498899_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
        // LocalBroadcastManager delivers only inside this process. It is set here because onCreate
        // runs before any intent reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left to finish. Otherwise an active load or save
        // loader is marked cancelled, and a started or running builder is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; 
        }
        if (playlistExpander != null && (playlistExpander.isStarted() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see loading work
                // for every LOAD request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.
                    getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) { 
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins over the result: the cancelled flag from onStartCommand or
                    // either helper's own flag sends an error broadcast instead of LOADED or
                    // NOT_LOADED.
                    if (cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) ||
                            (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed load, and
                    // EXTRA_STATUS tells receivers which of these happened.
                    if (playlist == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    } else {
		        Intent loaded = new Intent();
    		        loaded.setAction(ACTION_PLAYLIST_LOADED);
    		        loaded.addCategory(Intent.CATEGORY_DEFAULT);
    		        // Stored before the broadcast, so receivers that call getCurrentPlaylist get
    		        // the playlist just loaded.
    		        currentPlaylist = playlist;
		        loaded.putExtra(EXTRA_FILENAME, filename);
		        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        broadcastManager.sendBroadcast(loaded);
	            }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The source for expansion is the static current playlist, usually set by an
                // earlier load. Without one, the outer else records ERROR_EXPANDING and broadcasts
                // with neither filename nor id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
	            sourcePlaylistId = sourcePlaylist.id;
	            // Each of these ids defaults to 0 when its extra is absent, and each is passed to
	            // getStringArray below.
	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = 
	            	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId =
	            	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME); 
                    // An empty filename turns saving off. A null filename still passes this check,
                    // and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.
	                getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        String[] files, titles, descriptions, trackTypes;
                        if (resources != null) {
                            // The builder keeps the source's id and name and copies its
                            // description, category, author and version, so the result keeps the
                            // same id but takes its tracks from the four string arrays.
                            playlistExpander = new PlaylistBuilder(
	    		        sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
	                        files = resources.getStringArray(filesResId);
	                        titles = resources.getStringArray(titlesResId);
                            descriptions = resources.
                                getStringArray(descriptionsResId);
	                        trackTypes = resources.
                                getStringArray(trackTypesResId);
	                        playlistExpander.description = sourcePlaylist.description;
	                        playlistExpander.category = sourcePlaylist.category;
	                        playlistExpander.author = sourcePlaylist.author;
	                        playlistExpander.version = sourcePlaylist.version;
	                        playlist = playlistExpander.
	                            addTracks(files, titles, descriptions, trackTypes).
	                            build();
	                    }
                        }
                    }
                    // The builder may have been cancelled from onStartCommand while build was
                    // running; in that case the built playlist is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                          Intent expanded = new Intent();
                          expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                          expanded.addCategory(Intent.CATEGORY_DEFAULT);
                          // The expanded playlist replaces the current one before the broadcast,
                          // and an optional save afterwards writes this same object.
                          currentPlaylist = playlist;
                          expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                          broadcastManager.sendBroadcast(expanded);
                        }
		        if (saveAfterExpanding) {
		            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
    	        }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in the static current playlist; savePlaylist sets SAVING again
                // and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so cancelling
            // takes effect while the worker is in the middle of a task. super then queues the
            // CANCEL intent, which onHandleIntent ignores. stopSelf leads to onDestroy, which
            // cancels again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; 
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
