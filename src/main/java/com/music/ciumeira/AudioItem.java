package com.music.ciumeira;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address, its texts and its kind (the word of the screen's
 * track_types array).
 */
public class AudioItem implements Parcelable {

	/** The kind of a track, named by the words of the track_types arrays. */
	public enum TrackType {
		/** a file under the playlist folder in the assets */
		ASSET,
		/** a remote audio file */
		URL,
		/** a live stream */
		STREAM,
		/** a remote M3U file, replaced by its entries when the playlist is expanded */
		PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		/** The kind a track_types word names; "url" for a word it does not know. */
		static TrackType of(String word) {
			if ("asset".equals(word)) return ASSET;
			if ("stream".equals(word)) return STREAM;
			if ("playlist".equals(word)) return PLAYLIST;
			return URL;
		}

		String word() {
			return name().toLowerCase(java.util.Locale.US);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(TrackType.URL, null, "", "", "", "", "");

	public final TrackType type;
	/** The address: an asset entry (relative to the playlist folder) or a URL; also the cache key. */
	public final String uri;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;

	AudioItem(TrackType type, String uri, String title, String description, String album, String artist, String year) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
	}

	/** The item that stands for no track; no playlist item matches it. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file can be downloaded into the cache; a live stream has no fixed file. */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	/** Whether shared text carries the address: a stream's URL finds the station. */
	public boolean hasUri() {
		return type.isLive() && uri != null && uri.length() > 0;
	}

	/** The same track: same kind, address and title. */
	public boolean matches(AudioItem other) {
		return this == other || (other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title));
	}

	/** Like {@link #matches(AudioItem)}, either may be null; two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
