/*
 * Runs the per-screen playlist managers (Audio498911_, Audio498871_, Audio496629_) on one intent
 * at a time, building each IntentService with Robolectric and calling handleIntent, which runs
 * onHandleIntent on the calling thread. The main looper is idled after each job so its local
 * broadcasts arrive. Broadcasts of five kinds for all three screens are collected, and last()
 * matches by suffix so one helper serves every screen's prefix. The tests cover an EXPAND that
 * saves and is loaded back, a LOAD of a missing or too-old file, and a CANCEL that stops both a
 * queued LOAD and a later EXPAND.
 */
package com.music.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The PlaylistManagers' jobs, each started by an intent as a screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of the extra names, shared by all three managers.
	 */
	private static final String EXTRA = "com.music.ciumeira.PlaylistManager.extra.";
	private static final String FOLDER = "Audio498911/playlist_931898_798737_498911";

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String screen : new String[] {"Audio498911", "Audio498871", "Audio496629"}) {
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				// Each screen has its own broadcast prefix, so fifteen actions are registered in
				// all.
				filter.addAction("com.music.ciumeira." + screen + ".PlaylistManager.broadcast." + b);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Runs the intent's job on a fresh manager, as startService does, and delivers its broadcasts. */
	private void run(Class<? extends android.app.IntentService> manager, Intent intent) {
		// The manager is not destroyed afterwards; each call builds a fresh one.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent i : broadcasts) {
			// Matching on the suffix ignores which screen sent the broadcast.
			if (i.getAction().endsWith(".broadcast." + broadcast)) found = i;
		}
		return found;
	}

	@Test
	public void expandFetchesTheM3uSavesAndLoadsBack() {
		Station.ensureRunning();
		// Expandable means the track arrays hold an entry that must be fetched and replaced by its
		// tracks.
		assertTrue(Playlist.isExpandable(app, R.array.Audio498911_track_types, R.array.Audio498911_track_files));
		// As Audio498911.expandPlaylist: an empty playlist registered, then EXPAND with the arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = FOLDER;
		Playlist template = builder.build();
		// The manager expands whichever playlist is registered as current, here the empty one just
		// built.
		Audio498911_PlaylistManager.setCurrentPlaylist(template);
		Intent expand = new Intent("com.music.ciumeira.Audio498911.PlaylistManager.action.EXPAND", null, app,
				Audio498911_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio498911_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio498911_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio498911_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio498911_track_types);
		expand.putExtra(EXTRA + "FILENAME", "Audio498911_playlist.json");
		// Saving after expanding is what produces the PLAYLIST_SAVED broadcast and the SAVED
		// status checked below.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// A running player with no playlist takes the one the manager hands it.
		org.robolectric.android.controller.ServiceController<AudioService> player =
				Robolectric.buildService(AudioService.class).create();
		// The player created above, which holds no playlist, receives the expanded one during this
		// job.
		run(Audio498911_PlaylistManager.class, expand);
		assertEquals(7, player.get().getPlaylist().size());
		player.destroy();

		// The expanded playlist keeps the template's id.
		assertEquals(template.id, last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Audio498911_playlist.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio498911_PlaylistManager.readStatus(app));
		Playlist expanded = Audio498911_PlaylistManager.getCurrentPlaylist();
		// The five tracks, then the M3U's two files in place of the "playlist" entry.
		assertEquals(7, expanded.size());
		assertEquals(FOLDER, expanded.name);
		// Index 3 is a live entry; indexes 5 and 6 come from the M3U, and index 6 has an HTTP URL
		// and is cacheable.
		assertTrue(expanded.getItem(3).type.isLive());
		assertEquals("Paper Boats", expanded.getItem(5).title);
		assertEquals("http://127.0.0.1:18765/files/quiet_orchard.mp3", expanded.getItemUri(6));
		assertTrue(expanded.getItem(6).isCacheable());
		assertTrue(app.getFileStreamPath("Audio498911_playlist.json").exists());

		// Clearing the current playlist makes the LOAD below read the saved file.
		Audio498911_PlaylistManager.setCurrentPlaylist(null);
		run(Audio498911_PlaylistManager.class, Audio498911_PlaylistManager.loadIntent(app, "Audio498911_playlist.json"));
		assertEquals(template.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A load reports FRESH, where the save before had reported SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio498911_PlaylistManager.readStatus(app));
		Playlist loaded = Audio498911_PlaylistManager.getCurrentPlaylist();
		// Loaded back from the file, the playlist matches the template and keeps all seven items.
		assertTrue(loaded.isSameAs(template));
		assertEquals(7, loaded.size());
		assertEquals(expanded.getItemUri(5), loaded.getItemUri(5));
	}

	@Test
	public void missingAndStaleFilesAreNotLoaded() throws Exception {
		Intent load = new Intent(Audio498871_PlaylistManager.getActionPrefix() + "action.LOAD", null, app,
				Audio498871_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", "Audio498871_playlist.json");
		// 86400000 ms is one day; a file written before that is STALE.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		run(Audio498871_PlaylistManager.class, load);
		Intent notLoaded = last("PLAYLIST_NOT_LOADED");
		// No file has been saved yet, so the status is NOT_FOUND, and the file name comes back
		// with it.
		assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals("Audio498871_playlist.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));

		// A file written two days ago is older than the day asked for.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("id", "folder").build()).save(app, "Audio498871_playlist.json");
		File file = app.getFileStreamPath("Audio498871_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the file's "written" time back two days, 172800000 ms, which is past the one-day
		// limit.
		json.put("written", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		broadcasts.clear();
		run(Audio498871_PlaylistManager.class, load);
		assertEquals(PlaylistStatus.STALE.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// readStatus returns the status the job stored, which matches the broadcast.
		assertEquals(PlaylistStatus.STALE, Audio498871_PlaylistManager.readStatus(app));
		assertNull(last("PLAYLIST_LOADED"));
	}

	@Test
	public void cancelStopsTheLoadAndTheExpand() throws Exception {
		// A valid saved file, so the LOAD would succeed if it were not cancelled.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("id", "folder").build()).save(app, "Audio496629_playlist.json");
		Intent load = Audio496629_PlaylistManager.createLoadIntent(app, "Audio496629_playlist.json");
		Intent cancel = new Intent(Audio496629_PlaylistManager.getPrefix() + "action.CANCEL", null, app,
				Audio496629_PlaylistManager.class);
		// The CANCEL reaches the manager (onStartCommand) before its queued LOAD runs.
		org.robolectric.android.controller.IntentServiceController<Audio496629_PlaylistManager> controller =
				Robolectric.buildIntentService(Audio496629_PlaylistManager.class, load).create();
		// The CANCEL is handed to onStartCommand directly, while the LOAD given to the builder
		// only runs at handleIntent on the next line.
		controller.get().onStartCommand(cancel, 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio496629_PlaylistManager.getStatus(app));
		// The cancelled LOAD sends ERROR with CANCELLED_LOADING and never PLAYLIST_LOADED.
		assertNull(last("PLAYLIST_LOADED"));

		// An EXPAND the same manager runs after the CANCEL ends cancelled too, with one ERROR.
		broadcasts.clear();
		// EXPAND works on the registered current playlist, so one is set for the call and cleared
		// right after it.
		Audio496629_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "folder").build());
		controller.get().onHandleIntent(new Intent(Audio496629_PlaylistManager.getPrefix() + "action.EXPAND", null, app,
				Audio496629_PlaylistManager.class));
		Audio496629_PlaylistManager.setCurrentPlaylist(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast, the ERROR: the cancelled EXPAND sends no EXPANDED or SAVED.
		assertEquals(1, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio496629_PlaylistManager.getStatus(app));
	}
}
