/*
 * Runs playlist loading, expansion and saving as queued background jobs, reports each outcome
 * through local broadcasts, and persists the current stage as a status name in private shared
 * preferences. Callers send intents whose action selects load, expand, save or cancel.
 * onHandleIntent handles the first three one at a time on the worker thread. onStartCommand
 * intercepts cancel on arrival, so it can set the volatile flags and stop the running loader or
 * builder before the queue reaches it. The loaded or expanded playlist sits in a static field that
 * the save action and the static getters read, and the static status helpers read the persisted
 * status back so other components can query progress.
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

public class Audio499092_PlaylistManager extends IntentService {    
    private static final String ACTION_PREFIX = "com.music.ciumeira.Audio499092.PlaylistManager.";
    private static final String PREFS_NAME = "com.music.ciumeira.Audio499092.PlaylistManager";

    private static final String ACTION_LOAD = "com.music.ciumeira.Audio499092.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.music.ciumeira.Audio499092.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.music.ciumeira.Audio499092.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.music.ciumeira.Audio499092.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.music.ciumeira.Audio499092.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.music.ciumeira.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.music.ciumeira.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.music.ciumeira.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by the static accessors. It is set after a successful load or
     * expansion and by setCurrentPlaylist, and it is the source for both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by updateStatus. broadcastError and the not-loaded
     * broadcast report its name, and onDestroy checks it so an in-progress save is not marked
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once true, the load and expand paths report their work as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the current loader or builder from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster; 
    
    public Audio499092_PlaylistManager() {
        super("Audio499092_PlaylistManager");
    }
    
    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit, so a saved playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio499092_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the load succeeded and the data is fresh enough. Otherwise it
     * returns null and records the reason as STALE, NOT_FOUND or ERROR_LOADING, or leaves the
     * status unchanged when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = time - loader.timestamp;
                    // Example: with a limit of 60000 and a timestamp 90000 ms before time, age is
                    // 90000, so the playlist is STALE. A negative age, meaning a timestamp later
                    // than now, is also stale. A limit of 0 or less skips the check.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {                    
                        updateStatus(PlaylistStatus.STALE);
                    } 
                    else {                    
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }                
            } 
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;    
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once. Otherwise the loader wraps the
     * playlist and writes it, followed by SAVED and a saved broadcast. Any failure ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = (playlist != null && filename != null && !"".equals(filename));
        if (success) {
            updateStatus(PlaylistStatus.SAVING);       
            // Stored in the shared loader field, so onDestroy sees this save loader but leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);   
                }
                catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                } 
            }            
        }
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);       
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so the static readers see the new status as soon as this
     * returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }    

    /**
     * Sends whatever status is current, so callers must call updateStatus first. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
          intent.putExtra(EXTRA_FILENAME, filename);    
      }
      if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
      }
      broadcaster.sendBroadcast(intent);             
    }    

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both isLoading and isSaving also return true while the status is EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    } 
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);     
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked cancelled, unless the status is SAVING. A
        // running builder is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
     }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the fallback limit applies only
                // to intents built without it.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation wins over any result. The flag, a cancelled loader, or a
                    // builder left cancelled by an earlier expand all yield CANCELLED_LOADING.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )  {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }     
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                        
                            // The loaded playlist becomes the shared current one that later expand
                            // and save actions use.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);                        
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);            
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {                        
                        // Reached when loadPlaylist returned null without a cancellation. The
                        // status extra carries what it recorded, for example STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);                     
                    }
                }    
                else {                    
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from a snapshot of the shared playlist. With none loaded, it
                // ends in ERROR_EXPANDING with neither id nor filename.
                Playlist picks = currentPlaylist;
                if (picks != null) {
                    final String playlistId = picks.id;                
                    // Each resource id falls back to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the follow-up save. A null filename still reads
                    // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that has already arrived ends the job before any resources are
                    // read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, picks.id);
                        return;
                    }
                    else if (picks != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] fileNames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // The id, name, description, category, author and version are copied
                            // from the source playlist, so only the track list comes from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(picks.id, picks.name);
                            if (expander != null) {
                                fileNames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = picks.description;
                                expander.category = picks.category;
                                expander.author = picks.author;
                                expander.version = picks.version;
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel arriving while the playlist is being built is caught here and
                    // reported with the source playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                        
                            // The expanded playlist replaces the shared one before the optional
                            // save, so a later save action writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);            
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Status then moves from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }    
                else {                    
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }    
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or a missing filename goes
                // straight to ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }    

    /**
     * Runs on the main thread as each intent arrives, before the worker reaches it, so a cancel
     * can interrupt the job already running. The cancel intent is still passed to super and
     * queued, and onHandleIntent then does nothing with it.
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
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of any loader or builder still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
