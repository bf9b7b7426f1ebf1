package com.music.ciumeira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service the screens bind and send their actions to. The PlaylistManagers hand it
 * the playlists they load or expand through its two static hooks.
 * <p>
 * It plays the tracks of the playlist it is given with a MediaPlayer (an asset entry from the
 * playlist's folder in the assets, a url or stream entry from its address), keeps the current
 * track's index in that playlist and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing: it holds a playlist and waits for a play action, or prepares a track to play.
	 * Stopped: a stop, an error or the end of the list stopped it.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	public static final String ACTION_PLAY = "com.music.ciumeira.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.music.ciumeira.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.music.ciumeira.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.music.ciumeira.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.music.ciumeira.audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = "com.music.ciumeira.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.music.ciumeira.extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = "com.music.ciumeira.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.music.ciumeira.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.music.ciumeira.extra.STATE";
	public static final String EXTRA_SEEK_POSITION = "com.music.ciumeira.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.music.ciumeira.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.music.ciumeira.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.music.ciumeira.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.music.ciumeira.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.music.ciumeira.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.music.ciumeira.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/** How often the position is broadcast while playing, as the screens update their seek bars. */
	private static final long POSITION_INTERVAL_MILLISECS = 1000;

	/** The instance that is running, if any. */
	private static volatile AudioService runningInstance;

	private Playlist playlist;

	/** The track PLAY starts when its intent names none, and the one a loaded playlist starts at. */
	public int startIndex;
	/** Whether the playlist a PlaylistManager hands over starts playing at startIndex. */
	private boolean playOnReady;
	/** The id of the playlist a play request had loaded, until a manager hands it over. */
	private String awaitedPlaylistId;

	private PlayerState state = PlayerState.Preparing;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlayerState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		runningInstance = this;
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		if (runningInstance == this) {
			runningInstance = null;
		}
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(false);
		} else if (ACTION_NEXT.equals(action)) {
			skip(true);
		}
		return START_NOT_STICKY;
	}

	/** A PlaylistManager loaded the playlist from its file (called on the manager's thread). */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A PlaylistManager expanded the playlist (called on the manager's thread). */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/** Hands the playlist to the running instance, if there is one, on the main thread. */
	private static void handOver(final Playlist playlist) {
		final AudioService service = runningInstance;
		if (service != null && playlist != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.playlistArrived(playlist);
				}
			});
		}
	}

	/**
	 * A playlist from a PlaylistManager: the one a play request waits for is taken and played from
	 * startIndex; any other is taken only when the service holds none.
	 */
	void playlistArrived(Playlist playlist) {
		if (awaitedPlaylistId != null && awaitedPlaylistId.equals(playlist.id)) {
			awaitedPlaylistId = null;
			setPlaylist(playlist);
			if (playOnReady) {
				playOnReady = false;
				playTrack(startIndex);
			}
		} else if (this.playlist == null) {
			setPlaylist(playlist);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; a stopped service is then preparing to play it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (state == PlayerState.Stopped) {
			state = PlayerState.Preparing;
		}
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** false: the playlist handed over next is only held, not started. */
	public void setPlayOnReady(boolean playOnReady) {
		this.playOnReady = playOnReady;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * PLAY: plays TRACK_INDEX (startIndex without it), resuming it when it is the paused track.
	 * A request that brings the load intent of a playlist the service does not hold (a download's
	 * autoplay) has that playlist loaded first and plays the track once it is handed over.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitedPlaylistId = playlistId;
			startIndex = index;
			playOnReady = true;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				awaitedPlaylistId = null;
				playOnReady = false;
			}
			return;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (player != null && currentItem != null && currentItem.matches(playlist.getItem(index))) {
			// the track is loaded already: go on with it
			if (state == PlayerState.Paused) {
				player.start();
				startForeground(NOTIFICATION_ID, buildNotification());
				setState(PlayerState.Playing);
			}
			return;
		}
		startCurrentTrack();
	}

	/** Loads the playlist's current track into a new player and prepares it; it starts when prepared. */
	private void startCurrentTrack() {
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		currentItem = item;
		nowPlayingText = item.title != null ? item.title : "";
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.name;
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			fail();
			return;
		}
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		startForeground(NOTIFICATION_ID, buildNotification());
		setState(PlayerState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player && state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/** At the end of a track: the same one again in ONE_TRACK mode, else the next by the playlist's modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist == null) {
			stop();
			return;
		}
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			startCurrentTrack();
			return;
		}
		int index = playlist.getCurrentIndex();
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		if (playlist.getCurrentIndex() != index || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
			startCurrentTrack();
		} else {
			stop();	// the end of the list
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail();
		}
		return true;
	}

	/** The current track cannot be played: stops and says so. */
	private void fail() {
		String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_ERROR)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			stopForeground(false);
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		stopForeground(true);
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/** Moves to the next or previous track by the playlist's modes and plays it. */
	private void skip(boolean forward) {
		if (playlist == null) {
			return;
		}
		int index = playlist.getCurrentIndex();
		if (forward) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		} else {
			playlist.previous();
		}
		if (playlist.getCurrentIndex() != index) {
			startCurrentTrack();
		}
	}

	public void seekTo(int position) {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlayerState getState() {
		return state;
	}

	/** The track loaded in the player, or the last one played; null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The now-playing text: the title of the loaded track. */
	public String getTrackTitle() {
		return nowPlayingText;
	}

	/** The position in the track in ms; -1 when unknown. */
	public int getPosition() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
	}

	/** The length of the track in ms; -1 when unknown (a live stream has none). */
	public int getDuration() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/** Whether the loaded track plays from its address rather than from the assets. */
	public boolean isStreaming() {
		return hasTrack() && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return player != null && currentItem != null;
	}

	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		handler.removeCallbacks(positionUpdater);
		if (state == PlayerState.Playing) {
			handler.post(positionUpdater);
		}
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal()));
	}

	private void broadcastPosition(int position) {
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	private static Intent newBroadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private Notification buildNotification() {
		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
