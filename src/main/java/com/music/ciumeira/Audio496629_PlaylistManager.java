/*
 * A background service that loads, expands and saves a single playlist, and reports each outcome
 * to the rest of the app through local broadcasts. Requests arrive as intents and run one at a
 * time in onHandleIntent: LOAD reads a file, EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. The result is kept in a
 * static current playlist that every caller in the process shares. Every status change is written
 * to private shared preferences so other components can poll it through the static isLoading,
 * isSaving and isExpanding checks. CANCEL is handled on arrival in onStartCommand, so it can
 * interrupt work already running.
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

/**
 * IntentService runs onHandleIntent on one worker thread, one intent after another, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are how those
 * threads see each other's changes.
 */
public class Audio496629_PlaylistManager extends IntentService {
        /**
         * Static, so the loaded or expanded playlist outlives each service instance and is read
         * directly by the SAVE and EXPAND paths.
         */
        private static Playlist currentPlaylist = null;
        private LocalBroadcastManager broadcastManager = null;
        /**
         * Set to whichever loader or builder is currently working, so a cancel request or
         * onDestroy can reach it from the main thread.
         */
        private volatile Playlist.PlaylistLoader loader = null;
        private volatile Playlist.PlaylistBuilder expander = null;
        /**
         * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
         * broadcast send its name, so it must be set before they are called.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set only by a CANCEL intent and never cleared on this instance, so later LOAD or EXPAND
         * work on the same instance also reports as cancelled.
         */
        private volatile boolean cancelled = false;

        /**
         * Returns the loaded playlist, or null on cancel, failure, a stale file or an I/O error.
         * On cancel or failure it returns without changing the status, so the caller's LOADING
         * stays until the caller decides what to report.
         */
        private Playlist loadPlaylist(String filename, long maxAge) {
                loader = new Playlist.PlaylistLoader();
                Playlist playlist = null;
                if(loader != null) {
                        try {
                                long beforeFileLoad = System.currentTimeMillis();
                                loader.load(this, filename);
                                // The loader reports cancellation and failure through its own
                                // state rather than by throwing, so this check must come before
                                // the age test and getPlaylist.
                                boolean cancelledOrFailed = loader.isCancelled() || loader.hasFailed();
                                if(cancelledOrFailed) {
                                        return playlist;
                                } else {
                                        // Age is measured from the time taken just before loading.
                                        // For example, a start time of 1,000,000 and a file
                                        // timestamp of 900,000 give an age of 100,000 ms, which
                                        // passes a limit of 86,400,000 ms. A timestamp later than
                                        // the start time gives a negative age and is treated as
                                        // stale.
                                        long fileAge = beforeFileLoad - loader.timestamp;
                                        if(maxAge > 0) {
                                                // A maxAge of zero or below turns the age check off;
                                                // createLoadIntent relies on this by passing 0.
                                                if(fileAge < 0 || fileAge > maxAge) {
                                                        setStatus(PlaylistStatus.STALE);
                                                        return null;
                                                }
                                        }
                                        // The audio service is told about the new playlist here,
                                        // before onHandleIntent stores it as current or broadcasts
                                        // it.
                                        playlist = loader.getPlaylist(this);
                                        setStatus(PlaylistStatus.FRESH);
                                        AudioService.onPlaylistLoaded(playlist);
                                }
                        } catch(FileNotFoundException fnfe) {
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch(IOException ioe) {
                                ioe.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return playlist;
        }

        /**
         * Saves the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
         * null or empty filename, or an IOException all end in ERROR_SAVING plus an error
         * broadcast that carries the filename, which may be null.
         */
        private void savePlaylist(final Playlist playlist, final String filename) {
                boolean errorSaving = true;

                // When this check fails, the save is never attempted and errorSaving stays true,
                // so the same error path below handles both bad input and failed writes.
                if(playlist != null && filename != null && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        loader = new Playlist.PlaylistLoader(playlist);
                        if(loader != null) {
                                try {
                                        loader.save(this, filename);
                                        setStatus(PlaylistStatus.SAVED);
                                        errorSaving = false;
                                        Intent broadcastIntent = new Intent();
                                        // Action names are built from getPrefix, but the extra
                                        // keys use a fixed string that does not include the
                                        // class-specific part of the prefix; receivers must use
                                        // exactly these keys.
                                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", filename);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                } catch(IOException ioe) {
                                        ioe.printStackTrace();
                                }
                        } else {
                                return;
                        }
                }
                // Reached whenever the write did not complete, including when the failure left the
                // status at SAVING.
                if(errorSaving) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }
        }

        /**
         * The status is written with commit, which blocks until it is stored, so a getStatus call
         * made right after this one returns already sees the new value.
         */
        private void setStatus(PlaylistStatus newStatus) {
                status = newStatus;
                SharedPreferences prefs = getSharedPreferences("com.music.ciumeira.Audio496629.PlaylistManager",
                        MODE_PRIVATE);
                if(prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if(editor != null) {
                                editor.putString("STATUS", newStatus.name());
                                editor.commit();
                        }
                }
        }

        /**
         * Sends broadcast.ERROR carrying the current status name, and the filename and playlist id
         * only when they are non-null. Receivers tell the kinds of failure apart by that status.
         */
        private void broadcastError(String filename, String playlistId) {
                Intent intent = new Intent();
                intent.setAction(getPrefix() + "broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.music.ciumeira.PlaylistManager.extra.STATUS", status.name());
                if(filename != null) {
                        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", filename);
                }
                if(playlistId != null) {
                        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                }
                broadcastManager.sendBroadcast(intent);
        }

        /**
         * Shared prefix for every action this service accepts and every broadcast it sends;
         * receivers must match these strings exactly.
         */
        public static String getPrefix() {
                return "com.music.ciumeira.Audio496629.PlaylistManager.";
        }

        /**
         * Builds an explicit LOAD intent for this service. It passes a maximum age of 0, which
         * turns off the staleness check; a LOAD intent without that extra would instead default to
         * 86,400,000 ms.
         */
        static Intent createLoadIntent(Context context, String filename) {
                Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio496629_PlaylistManager.class);
                intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", filename);
                intent.putExtra("com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
                return intent;
        }

        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }

        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        /**
         * Reads the status from the same preferences file that setStatus writes, so it works from
         * any component without binding to the service. It returns UNKNOWN when nothing has been
         * stored yet.
         */
        static PlaylistStatus getStatus(ContextWrapper context) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = context.getSharedPreferences("com.music.ciumeira.Audio496629.PlaylistManager",
                        MODE_PRIVATE);
                // Stored values are always enum names written by setStatus, so valueOf can map
                // them back; any other string under this key would make valueOf throw
                // IllegalArgumentException.
                if(prefs != null && prefs.contains("STATUS")) {
                        status =
                                PlaylistStatus.valueOf(prefs.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }

        static boolean isExpanding(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.EXPANDING;
        }

        static boolean isLoading(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING;
        }

        static boolean isSaving(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING;
        }

        /**
         * IntentService uses this name for its worker thread.
         */
        public Audio496629_PlaylistManager() {
                super("Audio496629_PlaylistManager");
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // The broadcast manager is created here rather than in a field initializer because
                // the service context is not ready until onCreate.
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // While the status is SAVING, an active loader is not marked cancelled, so a write
                // in progress is left to finish; a load in progress is cancelled when the service
                // is destroyed.
                if(status != PlaylistStatus.SAVING && loader != null
                        && (loader.isLoading() || loader.isSaving())) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // The builder is cancelled if it has started or is running; onHandleIntent then
                // sees isCancelled and reports CANCELLED_EXPANDING.
                if(expander != null && (expander.isStarted() || expander.isRunning())) {
                        expander.cancel();
                }
                super.onDestroy();
        }

        /**
         * Runs on the main thread as soon as an intent arrives, before it is queued for
         * onHandleIntent. That is why cancelling can stop the loader or builder in the middle of a
         * request that is still running on the worker thread.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if(intent != null) {
                        String action = intent.getAction();
                        // Marks the flag and the active loader and builder as cancelled, then
                        // stops the service, which leads to onDestroy.
                        if((getPrefix() + "action.CANCEL").equals(action)) {
                                cancelled = true;
                                if(loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                }
                                if(expander != null) {
                                        expander.cancel();
                                }
                                stopSelf();
                        }
                }
                // Every intent, including CANCEL, is still passed on and queued; onHandleIntent
                // ignores CANCEL when it reaches it.
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if(intent != null) {
                        final String action = intent.getAction();
                        if((getPrefix() + "action.LOAD").equals(action)) {
                                Playlist playlist = null;
                                setStatus(PlaylistStatus.LOADING);

                                // Working data
                                String filename = intent.getStringExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME");
                                // A LOAD intent without a maximum age defaults to 86,400,000 ms,
                                // whereas createLoadIntent passes 0 to turn the check off.
                                long maxAge = intent.getLongExtra("com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);

                                // A missing or empty filename skips loading and reports
                                // ERROR_LOADING.
                                if(filename == null || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                } else {
                                        playlist = loadPlaylist(filename, maxAge);
                                        // Cancellation is checked first, so a run that was
                                        // cancelled reports CANCELLED_LOADING even if some
                                        // playlist came back.
                                        if(cancelled || (loader != null && loader.isCancelled())
                                                || (expander != null && expander.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                        } else if(playlist != null) {
                                                if(playlist != null) {
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // The playlist becomes current before the broadcast
                                                        // is sent, so a receiver that calls
                                                        // getCurrentPlaylist gets the new one.
                                                        setCurrentPlaylist(playlist);
                                                        broadcastIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", filename);
                                                        broadcastIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }
                                        } else {
                                                // Covers a stale, missing, failed or unreadable
                                                // file; the status extra tells which one, or stays
                                                // LOADING when the loader failed without throwing.
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                broadcastIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.STATUS", status.name());
                                                broadcastIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", filename);
                                                broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                }
                        } else if((getPrefix() + "action.EXPAND").equals(action)) {
                                // EXPANDING also makes isLoading and isSaving return true while
                                // this branch runs.
                                setStatus(PlaylistStatus.EXPANDING);

                                // Expanding needs a current playlist, which must come from an
                                // earlier LOAD or EXPAND. Without one the request ends with
                                // ERROR_EXPANDING and a broadcast that has neither a filename nor
                                // an id.
                                Playlist oldPlaylist = getCurrentPlaylist();
                                if(oldPlaylist != null) {
                                        final String playlistId = oldPlaylist.id;

                                        // Working data
                                        int filesResId = intent.getIntExtra(
                                                "com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID", 0);
                                        int titlesResId = intent.getIntExtra(
                                                "com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID", 0);
                                        int descriptionsResId = intent.getIntExtra(
                                                "com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                        int trackTypesResId = intent.getIntExtra(
                                                "com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                        String filename = intent.getStringExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME");
                                        // Saving after expanding needs a filename that is not
                                        // empty and the flag set to true. A missing filename
                                        // passes this test and then fails inside savePlaylist with
                                        // ERROR_SAVING.
                                        boolean saveAfterExpanding = !"".equals(filename)
                                                && intent.getBooleanExtra(
                                                "com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                                        Playlist playlist = null;
                                        Resources resources = null;
                                        // A cancel that arrived before this point ends the request
                                        // before any resources are read.
                                        if(cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, oldPlaylist.id);
                                                return;
                                        } else if(oldPlaylist != null
                                                && (resources = getResources()) != null) {
                                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                                        oldPlaylist.name);
                                                if(expander != null) {
                                                        String[] files = resources
                                                                .getStringArray(filesResId);
                                                        String[] titles = resources
                                                                .getStringArray(titlesResId);
                                                        String[] descriptions = resources
                                                                .getStringArray(
                                                                        descriptionsResId);
                                                        String[] trackTypes = resources
                                                                .getStringArray(
                                                                        trackTypesResId);
                                                        // The builder is created with the old id and name,
                                                        // and these four fields are copied too, so the
                                                        // expanded playlist keeps the old metadata and gains
                                                        // the tracks from the four resource arrays.
                                                        expander.description = oldPlaylist.description;
                                                        expander.author = oldPlaylist.author;
                                                        expander.category = oldPlaylist.category;
                                                        expander.version = oldPlaylist.version;
                                                        // The four arrays are handed to the builder
                                                        // together, so the track at each index is described
                                                        // by the entries at that same index.
                                                        playlist = expander.addTracks(files, titles,
                                                                        descriptions, trackTypes)
                                                                .build();
                                                }
                                        }
                                        // Cancellation is checked before the result is used, so a
                                        // cancelled expansion is neither stored nor saved.
                                        if(expander != null && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlistId);
                                        } else if(playlist != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // As with loading, the audio service gets the new
                                                // playlist before it becomes current and is
                                                // broadcast.
                                                AudioService.onPlaylistExpanded(
                                                        playlist);
                                                if(playlist != null) {
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        setCurrentPlaylist(playlist);
                                                        broadcastIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }
                                                // Saving runs on the same worker thread straight
                                                // after the expand broadcast, so the status goes
                                                // from EXPANDED to SAVING, then to SAVED or
                                                // ERROR_SAVING.
                                                if(saveAfterExpanding) {
                                                        savePlaylist(playlist, filename);
                                                }
                                        } else {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                } else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                }
                        } else if((getPrefix() + "action.SAVE").equals(action)) {
                                // SAVE always writes the current playlist, not one sent with the
                                // intent; if nothing is loaded, savePlaylist reports ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);

                                // Working data
                                Playlist playlist = getCurrentPlaylist();
                                String filename = intent.getStringExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME");

                                savePlaylist(playlist, filename);
                        } else if((getPrefix() + "action.CANCEL").equals(action)) {
                                // cancelling is handled in onStartCommand
                        }
                }
        }

}
