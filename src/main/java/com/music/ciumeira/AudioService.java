package com.music.ciumeira;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player service the screens bind and send their actions to. The PlaylistManagers hand it
 * the playlists they load or expand through its two static hooks.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/** The instance that is running, if any. */
	private static volatile AudioService runningInstance;

	private Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		runningInstance = this;
	}

	@Override
	public void onDestroy() {
		if (runningInstance == this) {
			runningInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** A PlaylistManager loaded the playlist from its file (called on the manager's thread). */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist, false);
	}

	/** A PlaylistManager expanded the playlist (called on the manager's thread). */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist, true);
	}

	/** Hands the playlist to the running instance, if there is one, on the main thread. */
	private static void handOver(final Playlist playlist, final boolean expanded) {
		final AudioService service = runningInstance;
		if (service != null && playlist != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.playlistArrived(playlist, expanded);
				}
			});
		}
	}

	/** A playlist from a PlaylistManager: the service takes it when it holds none. */
	void playlistArrived(Playlist playlist, boolean expanded) {
		if (this.playlist == null) {
			setPlaylist(playlist);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}
}
