/*
 * A background service that takes load, expand and save requests as intents, runs them one at a
 * time on its worker thread, and reports each outcome through local broadcasts. Loading reads a
 * stored playlist and keeps it only if it is fresh enough; expanding rebuilds the current playlist
 * with tracks taken from string-array resources and can then save it; saving writes the current
 * playlist to a file. The static currentPlaylist carries a playlist from one request to the next,
 * so expand and save act on whatever the last load, expansion or setCurrentPlaylist left there.
 * Each step's status is kept both in a volatile field and in shared preferences, so other
 * components can poll it through readStatus. A cancel intent is handled in onStartCommand, before
 * it reaches the queue, and flags the loader and builder that are in use.
 */
package com.music.ciumeira;

import android.app.AlarmManager;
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio498911_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String TAG = "PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_PREFIX = "com.music.ciumeira.";
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader storage;
	public static final String ACTION_LOAD = ACTION_PREFIX + "Audio498911." + TAG + ".action.LOAD";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "Audio498911." + TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "Audio498911." + TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_SAVE = ACTION_PREFIX + "Audio498911." + TAG + ".action.SAVE";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "Audio498911." + TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "Audio498911." + TAG + ".action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "Audio498911." + TAG + ".action.EXPAND";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "Audio498911." + TAG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "Audio498911." + TAG + ".broadcast.ERROR";
	/**
	 * Extra keys use the prefix and tag without the "Audio498911." segment that the action names
	 * and getActionPrefix include.
	 */
	public static final String EXTRA_FILENAME = ACTION_PREFIX + TAG + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX + TAG + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX + TAG + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = ACTION_PREFIX + TAG + ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = ACTION_PREFIX + TAG + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX + TAG + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX + TAG + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX + TAG + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX + TAG + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Set only by onStartCommand on a cancel intent and not cleared anywhere here, so it stays set
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio498911_PlaylistManager() {
		super("Audio498911_PlaylistManager");
	}

	/**
	 * Ends with a dot, so every ACTION_ constant above starts with this string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "Audio498911." + TAG + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any context; EXPANDING counts as
	 * both loading and saving.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A busy loader is marked cancelled unless the status is SAVING, which leaves a save in
		// progress to finish.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell failures apart, e.g. CANCELLED_LOADING from
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates an intent that makes this service load the playlist stored in
	 * the given file, whatever its age.
	 */
	static Intent loadIntent(Context context, String filename) {
		// The explicit component makes the intent reach this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio498911_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Audio498911_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 means 'any age'
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			Playlist playlist = null;
			long maxAgeMillisecs = 0;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day; 0 or a negative value turns off the age
				// check in loadPlaylist.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY); // 24 hours
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and wins even if a playlist
					// came back; the expander check also sees a builder cancelled during an
					// earlier expand.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist loaded notification.
							intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						return;
					} else {
						// Covers stale, missing and unreadable files and a failed loader;
						// EXTRA_STATUS is then STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING
						// when the loader reported failure.
						intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already in currentPlaylist; without one it reports
				// ERROR_EXPANDING with no id.
				playlist = currentPlaylist;
				if (playlist != null) {
					String title = playlist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					// Each of the four ids must name a string-array resource; an absent extra
					// gives 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still reads the flag, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Resources resources = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							resources = getResources();
							if (resources != null) {
								// Kept in a field so onStartCommand and onDestroy can cancel it
								// while addTracks runs; the new playlist keeps the old id, name
								// and metadata.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] trackTypesStrings = null;
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypesStrings = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.version = playlist.version;
									playlist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
								}
							}
						}
					}
					// A cancelled builder takes precedence over any playlist it produced; title
					// still holds the id read before the rebuild.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, title);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the broadcast goes
						// out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast playlist expanded notification.
							intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Saving afterwards moves the status on from EXPANDED to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, title);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * success becomes true only when save returns without an IOException, so a rejected argument
	 * or a failed write both end in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel intent can mark it cancelled while it writes.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) { // what to do with exception?
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when loading is cancelled or fails, when the file is stale or missing, or on an
	 * I/O error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Age is measured from just before the read. Example: with a limit of 86,400,000
				// ms and a stored timestamp 90,000,000 ms before t0 the age exceeds the limit, so
				// the status becomes STALE and null is returned; a timestamp later than t0 gives a
				// negative age and is also stale.
				long t0 = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasFailed()) {
					// loading was cancelled or failed
					return playlist;	// null
				}
				// use the stored playlist only if it is not stale
				long ageMillisecs = t0 - storage.timestamp;
				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
					// AudioService gets the playlist here, before onHandleIntent broadcasts it.
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass and Java rejects an unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns; the file name and the "STATUS" key must match readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX + "Audio498911." + TAG, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX + "Audio498911." + TAG, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Lets other classes supply the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
