/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step also writes a PlaylistStatus name to shared
 * preferences, so other components can query progress through the static helpers without binding
 * to the service. A loaded or expanded playlist goes into a static field: expand builds from it,
 * and save writes it, so one must be loaded or set first. Cancel requests arrive through
 * onStartCommand on the main thread, which flags and cancels the live loader or builder while the
 * worker thread checks those flags after its work.
 */
package com.music.ciumeira;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio499088_PlaylistManager extends IntentService {
	// preference, action and broadcast prefix
	private static final String PREFIX = "com.music.ciumeira.Audio499088.PlaylistManager.";

	// extras prefix
	private static final String EXTRA_PREFIX = "com.music.ciumeira.PlaylistManager.";

	// action constants
	private static final String ACTION_LOAD = PREFIX + "action.LOAD",
			ACTION_SAVE = PREFIX + "action.SAVE",
			ACTION_EXPAND = PREFIX + "action.EXPAND",
			ACTION_CANCEL = PREFIX + "action.CANCEL";

	// extras constants
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = Audio499088_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// broadcast constants
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// state
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * the value also travels in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// the playlist loader and expander, accessible for cancelling
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	public Audio499088_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio499088_PlaylistManager");
	}

	// create an intent to load the specified playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio499088_PlaylistManager.ACTION_LOAD, null, context,
				Audio499088_PlaylistManager.class);
		intent.putExtra(Audio499088_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist; when this extra is absent,
		// onHandleIntent uses a one-day default instead.
		intent.putExtra(Audio499088_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// load a json file from the given file name
	// return loaded playlist or null if load fails
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can mark it cancelled while load
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without setting a status, so the status stays LOADING unless
				// onHandleIntent then sees a cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				if (maxAgeMillis > 0L) {
					// check age
					long age = start - loader.timestamp;
					if (age < 0L || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent stores it and sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// read loading status from shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is PREFIX without its trailing dot; readStatus and setStatus must
		// use the same name.
		SharedPreferences prefs = context.getSharedPreferences(Audio499088_PlaylistManager.PREFIX.substring(0,
				Audio499088_PlaylistManager.PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// return prefix
	public static String getPrefix() {
		return PREFIX;
	}

	// set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// save the given playlist to filename
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename sends an error broadcast carrying
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later onDestroy checks this saving loader rather than
		// any earlier one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio499088_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio499088_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// set the loading status
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(Audio499088_PlaylistManager.PREFIX.substring(0,
				Audio499088_PlaylistManager.PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcasts that follow are sent.
				editor.commit();
			}
		}
	}

	// broadcast an error about the playlist
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio499088_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names the cause, for example NOT_FOUND or CANCELLED_EXPANDING.
		broadcastIntent.putExtra(Audio499088_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio499088_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio499088_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// return the currently loaded or expanded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// return whether the service is expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, not the field, so they reflect the last status
		// written, which remains after the service stops.
		return (Audio499088_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	// return whether the service is loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio499088_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// return whether the service is saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio499088_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load from json file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio499088_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent
						.getLongExtra(Audio499088_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								86400000);
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
				// Any cancellation takes precedence over a result, even if a playlist was
				// returned.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					// notify playlist ready
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Audio499088_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(Audio499088_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastIntent
								.putExtra(Audio499088_PlaylistManager.EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// notify playlist not ready
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(Audio499088_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader failed or was cancelled.
					broadcastIntent.putExtra(Audio499088_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(Audio499088_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// retrieve resources, expand shuffle, notify client
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist; if none is set, only an
				// ERROR_EXPANDING error without an id is sent.
				Playlist playlist = currentPlaylist;
				String id = null;
				Playlist expanded = null;
				if (playlist != null) {
					id = playlist.id;
					// A missing resource id extra leaves 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String[] files = null, titles = null, descriptions = null, trackTypes = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because only the empty string is excluded;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						android.content.res.Resources res = getResources();
						if (res != null) {
							// The builder takes the id and name here; the other metadata is copied
							// field by field below, and the tracks come only from the resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								// The four arrays are passed as parallel lists, one entry per
								// track.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the expanded
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expanded);
						// notify playlist ready
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio499088_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent
									.putExtra(Audio499088_PlaylistManager.EXTRA_PLAYLIST_ID,
											expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving follows the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(Audio499088_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audio499088_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// stop a running loader unless the service is saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and builder while the worker is still busy; the cancel intent is still passed
		// to super and reaches onHandleIntent, where it does nothing.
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
}
