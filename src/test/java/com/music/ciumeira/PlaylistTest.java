/*
 * Exercises the Playlist model under Robolectric: moving through the list at its ends under each
 * repeat mode, the shuffled play order, index lookups, the different sameness tests, the JSON save
 * and load and Parcel round trips, and cancelling a build that blocks on the network. Each test
 * builds its own playlists, mostly through playlist(), and reads only its own objects, so no state
 * passes from one test to the next apart from the saved file that jsonAndParcelRoundTrip writes
 * and then reads back.
 */
package com.music.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/** The playlist model's own rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist of size asset tracks whose files and titles follow their index, so size 3
	 * gives t0.mp3, t1.mp3, t2.mp3 titled T0, T1, T2; the id is the only thing callers vary, which
	 * lets the sameness tests tell two lists with equal tracks apart.
	 */
	private static Playlist playlist(String id, int size) {
		// The four arrays run in parallel: addTracks takes the i-th entry of each for track i, so
		// they must share one length.
		String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".mp3";
			titles[i] = "T" + i;
			descriptions[i] = "";
			types[i] = "asset";
		}
		return new Playlist.PlaylistBuilder(id, "folder").addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		// With three tracks and the last one current, OFF and ONE_TRACK both keep a manual advance
		// on index 2; ALL_TRACKS wraps it to 0, and previous from 0 wraps back to 2.
		Playlist p = playlist("p", 3);
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());	// OFF stays on the last
		// ONE_TRACK does not wrap a manual advance either: the index stays at the end.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		// An index of -1 stands for no current track.
		p.setCurrentIndex(-1);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());	// no current track starts at the first
	}

	@Test
	public void shuffleVisitsEveryTrackOnceFromTheCurrent() {
		// Shuffling with index 5 of 8 current and then advancing seven times visits all 8 indices,
		// so the shuffled order holds each track once and begins with the track that was current.
		Playlist p = playlist("p", 8);
		p.setCurrentIndex(5);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		Set<Integer> seen = new HashSet<>();
		seen.add(p.getCurrentIndex());
		for (int i = 0; i < 7; i++) {
			p.advance(Playlist.AdvanceReason.MANUAL);
			seen.add(p.getCurrentIndex());
		}
		assertEquals(8, seen.size());
		// With OFF, the last entry of the shuffled order is an end: a further advance stays on it.
		int last = p.getCurrentIndex();
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, p.getCurrentIndex());	// OFF: the end of the shuffled order
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps to the first entry of the order, which is track 5, the one current when
		// shuffle() ran; previous from there wraps back to the last entry.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(5, p.getCurrentIndex());	// starts the order again
		p.previous();
		assertEquals(last, p.getCurrentIndex());
		// Shuffling reorders only the play order, so index 1 still holds t1.mp3.
		assertEquals("t1.mp3", p.getItemUri(1));	// the list keeps its order
	}

	@Test
	public void indexChecks() {
		Playlist p = playlist("p", 2);
		assertNull(p.getItem(-1));
		assertNull(p.getItem(2));
		assertNull(p.getItemUri(2));
		assertFalse(p.isValidIndex(2));
		assertFalse(p.isCurrentIndex(1));
		p.setCurrentIndex(1);
		assertTrue(p.isCurrentIndex(1));
		// indexOf finds an item taken from a different playlist with equal tracks, so it matches
		// items by content and not by instance.
		assertEquals(1, p.indexOf(playlist("q", 2).getItem(1)));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertEquals(-1, p.indexOfUri("x.mp3"));
		p.setCurrentIndex(-1);
		assertNull(p.getCurrentItem());
		// A playlist built with no tracks starts with current index -1.
		assertEquals(-1, new Playlist.PlaylistBuilder("e", "folder").build().getCurrentIndex());
	}

	@Test
	public void samePlaylistTests() {
		Playlist a = playlist("a", 2);
		Playlist copy = playlist("a", 2);
		assertTrue(a.isSameAs(copy));
		assertFalse(a.isSameAs(playlist("b", 2)));
		assertFalse(a.isSameAs(null));
		// The two lists share the id "a" and equal tracks: isSameAs holds for them, yet matches
		// and isSameInstance hold only when a list is compared with itself.
		assertFalse(a.matches(copy));
		assertFalse(a.isSameInstance(copy));
		assertTrue(a.matches(a) && a.isSameInstance(a));
		assertTrue(AudioItem.areSame(a.getItem(0), copy.getItem(0)));
		assertFalse(AudioItem.areSame(a.getItem(0), null));
		assertFalse(a.getItem(0).matches(AudioItem.empty()));
	}

	@Test
	public void jsonAndParcelRoundTrip() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id1", "Audio1/folder");
		b.className = "com.music.ciumeira.Audio1";
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		b.description = "d";
		// Three types cover one track each: a packaged asset, a remote file and a live stream.
		Playlist p = b.addTracks(new String[] {"a.mp3", "http://h/f.mp3", "http://h/live"}, new String[] {"A", "F", "L"},
				new String[] {"da", "df", "dl"}, new String[] {"asset", "url", "stream"}).build();
		// A loader built around a playlist saves it, and one built with no argument loads it; the
		// timestamp written on save comes back unchanged on load.
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(app, "round.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "round.json");
		Playlist q = loader.getPlaylist(app);
		assertEquals(saver.timestamp, loader.timestamp);
		assertEquals("id1", q.id);
		assertEquals("Audio1/folder", q.name);
		assertEquals("com.music.ciumeira.Audio1", q.className);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		// The builder never sets a source, and the loaded list reports AUTOMATIC.
		assertEquals(Playlist.PlaylistSource.AUTOMATIC, q.source);
		assertEquals("d", q.description);
		// author is never set, and after the round trip it is null.
		assertNull(q.author);
		assertEquals(3, q.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(AudioItem.areSame(p.getItem(i), q.getItem(i)));
			assertEquals(p.getItem(i).description, q.getItem(i).description);
		}
		// The "stream" track counts as live, keeps its address and is not cacheable, while the
		// "asset" track counts as an asset.
		assertTrue(q.getItem(0).isAsset() && q.getItem(2).type.isLive() && q.getItem(2).hasUri() && !q.getItem(2).isCacheable());

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(q.getItem(2), 0);
		// The read must start at the beginning of the parcel, so the position is rewound after the
		// write.
		parcel.setDataPosition(0);
		AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(item.matches(q.getItem(2)));

		// Mode 0 (private) replaces the saved file with JSON cut off partway; loading it must
		// throw IOException and leave the loader marked as failed.
		try (FileOutputStream out = app.openFileOutput("round.json", 0)) {
			out.write("{\"items\": [".getBytes());
		}
		try {
			loader.load(app, "round.json");
			fail("a broken file loads");
		} catch (IOException expected) {
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void builderCancelsFromAnotherThread() throws Exception {
		// A server on loopback that accepts and never answers: the M3U fetch hangs until cancelled.
		ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		// The single track has the "playlist" type and points to an M3U on the silent server, so
		// build() fetches it and blocks.
		final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "folder").addTracks(
				new String[] {"http://127.0.0.1:" + server.getLocalPort() + "/list.m3u"}, new String[] {"M"},
				new String[] {""}, new String[] {"playlist"});
		// The array starts with a non-null sentinel, so the later assertNull proves that build()
		// returned null and did not simply fail to assign.
		final Playlist[] built = {playlist("not built", 1)};
		// build() runs on its own thread because it blocks until the cancel.
		Thread t = new Thread(() -> built[0] = b.build());
		t.start();
		// The builder's connection is accepted before waiting, and the listening socket is then
		// closed so it takes no other connection; the accepted socket stays open, which keeps the
		// fetch hanging.
		try (Socket accepted = server.accept()) {
			server.close();
			while (!b.isRunning()) Thread.sleep(10);
			assertTrue(b.isStarted());
			b.cancel();
			// The join is bounded at 5 s, so a build that ignores the cancel fails the test
			// instead of hanging it.
			t.join(5000);
		}
		assertFalse(t.isAlive());
		assertTrue(b.isCancelled());
		// A cancelled build returns null instead of a playlist.
		assertNull(built[0]);
	}
}
