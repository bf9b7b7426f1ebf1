package com.music.ciumeira;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists from files, expands playlists from resources and saves playlists into files. Can be cancelled.
 * 
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistBuilder
 */
public class Audio498871_PlaylistManager extends IntentService {

    // operations
    private static final String ACTION_LOAD = "com.music.ciumeira.Audio498871.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.music.ciumeira.Audio498871.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.music.ciumeira.Audio498871.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.music.ciumeira.Audio498871.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.music.ciumeira.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS";
 
    /** Sent when loading gave no playlist. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.music.ciumeira.Audio498871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Sent when loading the playlist from a file is completed. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.music.ciumeira.Audio498871.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Sent when the playlist has been expanded from resources. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.music.ciumeira.Audio498871.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Sent when the playlist has been saved to a file. */
    public static final String BROADCAST_PLAYLIST_SAVED= "com.music.ciumeira.Audio498871.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Sent when a playlist operation fails or is cancelled. */
    public static final String BROADCAST_ERROR = "com.music.ciumeira.Audio498871.PlaylistManager.broadcast.ERROR";

    public static final String PLAYLIST_ID = "com.music.ciumeira.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS = "com.music.ciumeira.PlaylistManager.extra.STATUS";

   /** Keeps within the app private shared preferences the current status of the playlist manager. */
    private static final String PLAYLIST_MANAGER_SP = "com.music.ciumeira.Audio498871.PlaylistManager";
    private static final String STATUS_SP = "STATUS";

    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

   /**
     * Creates an Intent to start this service with its loading operation for loading
     * a playlist from a file.
     *
     * @param context    The context. Cannot be null.
     * @param filename   Name of the file to load.
     *
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio498871_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts a playlist file of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * <p>
     * The result of the operation is kept in the status:
     * <ul>
     * <li> FRESH if the playlist was loaded and built.</li>
     * <li> STALE if the file is older than the max age.</li>
     * <li> NOT_FOUND if there is no file for that list.</li>
     * <li> ERROR_LOADING if reading the file failed.</li>
     * </ul>
     * 
     * @param filename  Name of the file with the playlist
     * @param maxAge    Max accepted age of the file in milliseconds; 0 or less accepts any age
     *
     * @return the playlist loaded from the file or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long milliSecsLastModified;
                long fileAge;
                milliSecsLastModified = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                // Rejects files that are too old (>max age).
                fileAge = milliSecsLastModified - loader.timestamp;
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

   /**
     * Reads the current status in the private shared preferences.
     *
     * @return the status which is a constant in the enumeration PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_SP, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_SP)) {
            String statusName = sp.getString(STATUS_SP, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

   public static String getActionPrefix() {
        return "com.music.ciumeira.Audio498871.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING;
    }

    /**
     * The running loader and expander, kept so that their work can be cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;  

	public Audio498871_PlaylistManager() {
		super("Audio498871_PlaylistManager");
	}

    /**
     * Creates the local broadcast manager to send messages about the
     * completion of operations.
     */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) if (expander.isStarted() || expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

	/** 
	 * Runs the operation requested by the Intent on the worker thread.
     * 
	 * The operation to be executed can be one of:
	 * <ul>
	 * <li>ACTION_LOAD: load from a file.</li>
	 * <li>ACTION_EXPAND: expand the current playlist from resources, optionally saving it afterwards.</li>
	 * <li>ACTION_SAVE: save the current playlist into a file. The filename must be a non-empty string.</li>
	 * <li>ACTION_CANCEL: handled in onStartCommand.</li>
	 * </ul>
	 * 
     * When an operation is finished it broadcasts an Intent:
     * <ul>
     * <li>BROADCAST_PLAYLIST_LOADED if the playlist has been loaded from a file.</li>
     * <li>BROADCAST_PLAYLIST_NOT_LOADED if loading gave no playlist.</li>
     * <li>BROADCAST_PLAYLIST_EXPANDED if the playlist has been expanded from resources.</li>
     * <li>BROADCAST_PLAYLIST_SAVED if the playlist has been saved into a file.</li>
     * <li>BROADCAST_ERROR if an error happened, including the operation cancellation</li>
     * </ul>
	 * 
	 * The status of the current operation is also kept in the preferences of the app.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max accepted age for a playlist file: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);                       
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    if (! cancelled && (loader == null || ! loader.isCancelled())
                                    && (expander == null || ! expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {

                    final String sourcePlaylistId = loadedPlaylist.id;

                    // resource ids of the string arrays that describe the tracks
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    Playlist newPlaylist = null;

                    Resources resources = null;

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveChanges = (! "".equals(filename) && 
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = loadedPlaylist.description;
                            builder.author = loadedPlaylist.author;
                            builder.version = loadedPlaylist.version;
                            builder.category = loadedPlaylist.category;
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);                       
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
    
                            if (saveChanges) {
                                savePlaylist(newPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is done in onStartCommand

            }

        }

	}

    /**
     * Handles cancel requests as soon as they arrive, without waiting for the
     * operation in progress on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist into a file and broadcasts when it's done.
     *
     * @param playlist  Playlist to save.
     * @param filename  Name of the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);                       
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // sends the broadcast message
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Saves a new status in the private shared preferences of the app.
     *
     * @param newStatus The new status, which is a constant in the enumeration PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SP, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_SP, newStatus.name());
                editor.commit();
            }
        }
    }

   /*
     * Sends an error broadcast message through the local broadcast manager with the current
     * status and the name of the file or the id of the playlist, if available.
     * 
     * @see {@link android.support.v4.content.LocalBroadcastManager}
     *
     * @param filename The name of the file to include; can be null
     * @param playlistId   The id of the playlist to include; can be null
     */
     private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
