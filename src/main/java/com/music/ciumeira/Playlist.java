package com.music.ciumeira;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A screen's list of tracks with its current track, its repeat and shuffle modes and the folder
 * its asset tracks live in.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL }

	public enum PlaylistSource { AUTOMATIC }

	private static final Random random = new Random();

	/** Tells playlists apart: the same id is the same playlist, whatever its object. */
	public final String id;
	/** The folder of the asset tracks, e.g. "Audio498911/playlist_931898_798737_498911". */
	public final String name;
	public String description;
	public String author;
	public String category;
	public String version;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	/** The class of the screen that owns the playlist. */
	public String className;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** The play order in SHUFFLE mode: item indexes, made by {@link #shuffle()}. */
	private int[] order;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Whether the screen's arrays hold a "playlist" entry, whose M3U is fetched when the playlist
	 * is expanded.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesArrayId);
		String[] files = r.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they merge a loaded playlist into the service's. Playlists
	 * share no state, so there is nothing to reset.
	 */
	public static void resetState() {
	}

	public int size() {
		return items.size();
	}

	/** The item at the position, or null for a position outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The position of the item ({@link AudioItem#matches(AudioItem)}), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The position of the first item with that address, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a new random play order for SHUFFLE mode, starting with the current track. The list
	 * itself keeps its order, so positions stay valid.
	 */
	public void shuffle() {
		int n = items.size();
		int[] newOrder = new int[n];
		for (int i = 0; i < n; i++) {
			newOrder[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = t;
		}
		for (int i = 0; i < n; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		order = newOrder;
	}

	/**
	 * Moves to the next track in play order (the shuffled one in SHUFFLE mode). After the last
	 * track ALL_TRACKS starts again at the first; OFF and ONE_TRACK stay on the last (repeating
	 * one track when it ends is the player's part).
	 */
	public void advance(AdvanceReason reason) {
		move(1);
	}

	/** Moves to the previous track in play order; before the first, as {@link #advance}. */
	public void previous() {
		move(-1);
	}

	private void move(int step) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		if (shuffled && (order == null || order.length != n)) {
			shuffle();
		}
		int position = -1;
		for (int i = 0; i < n; i++) {
			if ((shuffled ? order[i] : i) == currentIndex) {
				position = i;
			}
		}
		if (position == -1) {
			position = 0;	// no current track: start at the first
		} else {
			position += step;
			if (position < 0 || position >= n) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return;
				}
				position = (position + n) % n;
			}
		}
		currentIndex = shuffled ? order[position] : position;
	}

	/** The same playlist: the same id, whether or not it is the same object. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same object, whose tracks need no second shuffle. */
	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** The same object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen. A "playlist" entry is fetched over
	 * HTTP and replaced by its M3U entries. {@link #cancel()} may be called from another thread.
	 */
	public static class PlaylistBuilder {

		private static final int TIMEOUT_MILLISECS = 15000;

		private final String id;
		/** The folder of the asset tracks; with no id given it is the playlist's id too. */
		public String name;
		public String description;
		public String author;
		public String category;
		public String version;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;

		private final List<String[]> entries = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean cancelled;
		private volatile Future<List<AudioItem>> fetch;

		/** A builder owned by the context's class. */
		public PlaylistBuilder(Context context) {
			this(null, null);
			className = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources r = context.getResources();
			return addTracks(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions),
					r.getStringArray(types));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[] {trackTypes[i], files[i], titles[i], descriptions[i]});
			}
			return this;
		}

		/** The playlist, or null when cancelled. */
		public Playlist build() {
			started = true;
			try {
				List<AudioItem> items = new ArrayList<>();
				for (String[] entry : entries) {
					if (cancelled) {
						return null;
					}
					AudioItem.TrackType type = AudioItem.TrackType.of(entry[0]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						addM3uEntries(items, entry[1], entry[3]);
					} else {
						items.add(new AudioItem(type, entry[1], entry[2], entry[3], "", "", ""));
					}
				}
				if (cancelled) {
					return null;
				}
				Playlist playlist = new Playlist(id != null ? id : name, name, items);
				playlist.description = description;
				playlist.author = author;
				playlist.category = category;
				playlist.version = version;
				playlist.source = source;
				playlist.className = className;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				return playlist;
			} finally {
				started = false;
			}
		}

		/**
		 * Adds the entries of the M3U at the address. The fetch runs on its own thread, so that a
		 * cancel ends the wait at once even where a blocked read cannot be broken off.
		 */
		private void addM3uEntries(List<AudioItem> items, final String address, final String description) {
			FutureTask<List<AudioItem>> task = new FutureTask<>(new Callable<List<AudioItem>>() {
				@Override
				public List<AudioItem> call() throws IOException {
					return readM3u(address, description);
				}
			});
			fetch = task;
			if (cancelled) {
				return;
			}
			new Thread(task, "M3U " + address).start();
			try {
				items.addAll(task.get());
			} catch (ExecutionException e) {
				// An M3U that cannot be fetched adds no entries; the other entries stay.
				e.getCause().printStackTrace();
			} catch (CancellationException | InterruptedException e) {
				cancelled = true;
			} finally {
				fetch = null;
			}
		}

		/** The entries of an M3U: "#EXTINF:-1" marks a live stream, any other entry a file. */
		private static List<AudioItem> readM3u(String address, String description) throws IOException {
			List<AudioItem> found = new ArrayList<>();
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String title = null;
					boolean live = false;
					String line;
					while ((line = in.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
							title = comma < 0 ? null : line.substring(comma + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							found.add(new AudioItem(live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL,
									new URL(url, line).toString(), title != null ? title : line, description, "", "", ""));
							title = null;
							live = false;
						}
					}
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			return found;
		}

		/** Stops the build; a fetch under way is given up. */
		public void cancel() {
			cancelled = true;
			Future<?> task = fetch;
			if (task != null) {
				task.cancel(true);
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Whether {@link #build()} is under way. */
		public boolean isStarted() {
			return started;
		}

		/** Whether an M3U is being fetched. */
		public boolean isRunning() {
			return fetch != null;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's files dir: its items (kind,
	 * address, texts), id, folder, owner class, source, modes and the time it was written.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded file was written (ms since the epoch). */
		public long timestamp;

		private Playlist playlist;

		/** A loader to read a file with. */
		public PlaylistLoader() {
		}

		/** A loader to write the playlist with. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, an unreadable one
		 * IOException. Returns early when cancelled.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.LOADING;
			try {
				String text;
				FileInputStream in = context.openFileInput(fileName);
				try {
					text = new String(TrackInfoTask.readBytes(in, -1), "UTF-8");
				} finally {
					in.close();
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(text);
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					items.add(new AudioItem(AudioItem.TrackType.of(entry.getString("kind")), entry.getString("address"),
							entry.optString("title"), entry.optString("description"), entry.optString("album"),
							entry.optString("artist"), entry.optString("year")));
				}
				Playlist p = new Playlist(json.optString("id", null), json.optString("folder", null), items);
				p.className = json.optString("owner", null);
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.category = json.optString("category", null);
				p.version = json.optString("version", null);
				timestamp = json.getLong("written");
				playlist = p;
				setState(LoaderState.LOADED);
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the loaded file, or the one given to the constructor. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist given to the constructor, with the time now. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("folder", playlist.name);
				json.put("owner", playlist.className);
				json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				json.put("version", playlist.version);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("kind", item.type.word());
					entry.put("address", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					array.put(entry);
				}
				json.put("items", array);
				timestamp = System.currentTimeMillis();
				json.put("written", timestamp);
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString(1).getBytes("UTF-8"));
				} finally {
					out.close();
				}
				setState(LoaderState.SAVED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** Moves to the new state unless the loader was cancelled meanwhile. */
		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
