/*
 * Exercises AudioService under Robolectric, where ShadowMediaPlayer reports every data source as
 * 10000 ms long, except FAILING_URL, which raises an IO error 1 ms after it starts. bindWith
 * builds and binds the service as the screens do and hands it a playlist made from "type:file"
 * entries; send() then drives it with PLAY, PAUSE, NEXT, PREV and STOP intents. Every player
 * broadcast is collected, and states() and last() read them back. Time moves only through idle(),
 * which advances the main looper's clock by a set span, so positions, track ends and errors are
 * checked at exact virtual times.
 */
package com.music.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService through its intents, its binder and its broadcasts; the host plays every source for 10 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Used both as each source's reported length and as the idle span that plays a track to its
	 * end.
	 */
	private static final int DURATION = 10000;
	private static final String FOLDER = "Audio498911/playlist_931898_798737_498911";
	private static final String FAILING_URL = "http://127.0.0.1:18765/files/none.mp3";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// The second argument is the preparation delay, 0, so a source is prepared as soon as the
		// looper runs.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
		// The error fires at offset 1 ms, which is why the URL case below idles 100 ms before
		// checking.
		failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Sources are matched by DataSource equality, so only the exact FAILING_URL string gets
		// the failing info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(FAILING_URL))
				? failing : new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.music.ciumeira.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		controller.destroy();	// the sandbox keeps AudioService's running instance for the next test
	}

	/** A service bound as the screens bind it, holding the playlist they hand it. */
	private Playlist bindWith(String... entries) {
		// An explicit intent to AudioService with the START action, which is also the intent
		// passed to onBind.
		Intent intent = new Intent("com.music.ciumeira.audio.action.START", null, context, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, intent).create();
		@SuppressWarnings("unchecked")
		LocalBinder<AudioService> binder = (LocalBinder<AudioService>) controller.get().onBind(intent);
		// The binder's serviceRef yields the live instance the tests call directly.
		service = binder.serviceRef.get();
		Playlist playlist = playlist("Audio498911", entries);
		service.setPlaylist(playlist);
		// startIndex and the play-on-ready flag are set so that playback waits for each test's
		// first PLAY intent.
		service.startIndex = 0;
		service.setPlayOnReady(false);
		return playlist;
	}

	/** A playlist of "type:file" entries, titled by their files. */
	private static Playlist playlist(String id, String... entries) {
		int n = entries.length;
		String[] types = new String[n], files = new String[n];
		for (int i = 0; i < n; i++) {
			types[i] = entries[i].substring(0, entries[i].indexOf(':'));
			files[i] = entries[i].substring(types[i].length() + 1);
		}
		// The file names also serve as titles, which is why the now-playing text and the error
		// messages show file names or URLs; descriptions are an array of nulls.
		return new Playlist.PlaylistBuilder(id, FOLDER).addTracks(files, files, new String[n], types).build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index leaves out TRACK_INDEX, for actions that need no track.
		if (trackIndex >= 0) {
			intent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", trackIndex);
		}
		controller.withIntent(intent).startCommand(0, 1);
		// Runs only the work due now, which delivers the broadcasts and finishes preparation
		// without moving the clock.
		idle(0);
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock, running every task that falls due within the
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Suffix match, so every STATE_CHANGED broadcast counts, in the order it arrived.
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra("com.music.ciumeira.extra.STATE"));
			}
		}
		return states;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("com.music.ciumeira.broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playsAnAssetTrackPausesResumesAndStops() {
		Playlist playlist = bindWith("asset:sunday_market.mp3", "asset:hill_path.mp3");
		assertTrue(service.isPreparing());

		send(service.getPlayAction(), 1);
		// Binding alone sends no state; the PLAY intent gives Preparing then Playing.
		assertEquals("[Preparing, Playing]", states().toString());
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals("hill_path.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.music.ciumeira.extra.NOW_PLAYING_TEXT"));
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals(DURATION, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("hill_path.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		idle(3000);
		int position = last("POSITION_CHANGED").getIntExtra("com.music.ciumeira.extra.SEEK_POSITION", -1);
		// Position broadcasts are periodic, so the last one after 3000 ms lags the player and lies
		// between 2000 and 3000, while getPosition reads exactly 3000.
		assertTrue(position >= 2000 && position <= 3000);
		assertEquals(3000, service.getPosition());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		idle(3000);
		// While paused the clock moves but the position stays at 3000.
		assertEquals(3000, service.getPosition());
		send(service.getPlayAction(), playlist.getCurrentIndex());	// the play button resumes
		assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
		idle(1000);
		assertEquals(4000, service.getPosition());
		service.seekTo(8000);
		idle(1000);
		// Seeking to 8000 and playing 1000 ms more gives 9000.
		assertEquals(9000, service.getPosition());

		send(service.getStopAction(), -1);
		assertTrue(service.getState() == AudioService.PlayerState.Stopped && !service.hasTrack());
		// With no track loaded the position reads -1.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousFollowTheModesAtTheListEnds() {
		Playlist playlist = bindWith("asset:sunday_market.mp3", "url:http://127.0.0.1:18765/files/harbour_lights.mp3",
				"stream:http://127.0.0.1:18765/radio1/live");
		// Index 2 is the stream entry, so isStreaming holds.
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying() && service.isStreaming());

		send(service.getNextAction(), -1);	// OFF: stays on the last
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps forward from the last index, 2, to 0; PREV below wraps back from 0 to
		// 2.
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("sunday_market.mp3", service.getTrackTitle());
		assertTrue(service.isPlaying());
		send(service.getPrevAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With shuffle on, three NEXTs over the three tracks are expected to visit each of them,
		// and the service's current item must always match the playlist's.
		playlist.shuffle();
		List<AudioItem> played = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			send(service.getNextAction(), -1);
			assertTrue(service.isPlaying());
			assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
			played.add(service.getCurrentItem());
		}
		assertTrue(played.contains(playlist.getItem(0)) && played.contains(playlist.getItem(1)) && played.contains(playlist.getItem(2)));
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() {
		Playlist playlist = bindWith("asset:sunday_market.mp3", "asset:hill_path.mp3");
		send(service.getPlayAction(), 0);
		// One full duration plays track 0 to its end; with repeat OFF the next track starts.
		idle(DURATION);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 1 instead of moving on.
		idle(DURATION);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last index, 1, back to 0.
		idle(DURATION);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1);
		// With OFF, finishing the last track stops playback and leaves the index on it.
		idle(DURATION);	// the end of the list
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
	}

	@Test
	public void aSourceThatFailsStopsWithAnError() {
		bindWith("asset:missing.mp3", "url:" + FAILING_URL);
		// The missing asset fails during PLAY itself, with no time passing, and the message names
		// the file.
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("Unable to play missing.mp3", last("ERROR").getStringExtra("com.music.ciumeira.extra.ERROR_MESSAGE"));

		broadcasts.clear();
		// Unlike the asset, the URL is prepared first and fails 1 ms into playback, so time must
		// pass before the error shows.
		send(service.getPlayAction(), 1);
		idle(100);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("Unable to play " + FAILING_URL, last("ERROR").getStringExtra("com.music.ciumeira.extra.ERROR_MESSAGE"));
		// The last state broadcast after the failure is Stopped.
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void aPlayRequestWithALoadIntentLoadsThePlaylistOnAFreshService() throws Exception {
		Playlist saved = playlist("Audio498911", "asset:sunday_market.mp3", "asset:hill_path.mp3");
		// The playlist is saved to the file the load intent below names.
		new Playlist.PlaylistLoader(saved).save(context, "Audio498911_playlist.json");
		Intent load = Audio498911_PlaylistManager.loadIntent(context, "Audio498911_playlist.json");
		Intent play = new Intent("com.music.ciumeira.audio.action.PLAY", null, context, AudioService.class)
				.putExtra("com.music.ciumeira.extra.TRACK_INDEX", 1)
				.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0)
				.putExtra("com.music.ciumeira.extra.PLAYLIST_ID", saved.id)
				.putExtra("com.music.ciumeira.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));

		// A fresh service that was never bound gets PLAY with a playlist id it does not hold and a
		// PendingIntent that can load that playlist.
		controller = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
		service = controller.get();
		// The service fired the PendingIntent, which starts the playlist manager with its LOAD
		// action; no track is loaded yet.
		Intent sent = shadowOf(context).getNextStartedService();
		assertEquals(Audio498911_PlaylistManager.ACTION_LOAD, sent.getAction());
		assertFalse(service.hasTrack());

		// Runs the manager's LOAD, which hands the loaded playlist to the running player.
		Robolectric.buildIntentService(Audio498911_PlaylistManager.class, sent).create().handleIntent().destroy();
		// Delivers what the manager posted to the main looper, after which the player holds the
		// playlist and plays index 1.
		idle(0);
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("hill_path.mp3", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}
}
