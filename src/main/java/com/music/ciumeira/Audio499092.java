/*
 * Shows one fixed playlist in a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService for playback. The playlist is either built
 * directly from resource arrays or obtained through Audio499092_PlaylistManager, which loads,
 * expands and saves it as a JSON file and answers with local broadcasts that
 * PlaylistManagerReceiver turns into list and service updates. onStart binds the player and
 * registers the receivers and onStop undoes both, so broadcast handling happens only between them.
 * Per-track context menu items set sounds after permission checks, share a label, drive the cache
 * service, or fetch track info through progress dialog 3 followed by details dialog 2. Shuffle and
 * repeat modes persist in shared preferences and are copied into both the local and the service
 * playlist.
 */
package com.music.ciumeira;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio499092 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Returned as-is as the analytics activity type, and lowercased by getEventName, which builds
	 * "audio" + '_' + "event" = "audio_event".
	 */
	private static final String EVENT_PREFIX = "Audio";

	/**
	 * Merged into the cache service's records by cacheConnection right after it switches the
	 * service to "audio_cache.dat".
	 */
	private static final String CACHE_FILENAME = "Audio499092_cache.dat";
	/**
	 * Sent to the playlist manager on load, expand and save, and to createLoadIntent for the
	 * download-and-play path, so every request works on the same saved file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio499092_playlist.json";
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 means not looked up yet; onCreate fills it once, and share labels fall back to the app
	 * name it points at.
	 */
	int appNameResId = -1;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while dialog 2 holds track details; cleared by the dialog's OK button or cancel, saved
	 * in instance state and read back in onCreate.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Derived from the track type and file arrays in onCreate; when true the playlist comes from
	 * the manager service and is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable; // Whether the playlist can be expanded
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
	 * expandable playlists and carried across recreation.
	 */
	private boolean needRefresh;

	/**
	 * Last text passed to setTitleText; several handlers compare it with the no_track string to
	 * decide whether to overwrite or clear the title.
	 */
	private String statusText;

	/**
	 * Sound type 1, 2 or 3 waiting for a permission answer; -1 together with pendingPermissionArg
	 * means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index that goes with pendingPermissionRequest; both are cleared after every permission
	 * dialog, result or refusal.
	 */
	private int pendingPermissionArg = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; onServiceConnected
	 * or refreshTrackList plays it once and then resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played once both playlist and service exist; onCreate clears it, and
	 * each consumer clears it after acting.
	 */
	private boolean pendingAutoPlayFirst;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Set while the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible one instead
	 * of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Set from onToolbarSwatchReady when a primary color arrives and used as the music controls'
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Highlight color for the playback controls and active mode icons until applyToolbarColors
	 * replaces it.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Color for the shuffle and repeat icons in their inactive state; recomputed from accentColor
	 * in applyToolbarColors.
	 */
	private int tintColor = 0xDFFFFFFF;

	// Player
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; onStop unbinds
	 * only when it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart and playTrack do not bind a second time
	 * while a connection is still on its way; onStop clears it with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	// Cache
	private AudioCacheService audioCacheService;
	/**
	 * Set in cacheConnection and cleared when the cache service disconnects.
	 */
	private boolean cacheBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheCallbacks cacheCallbacks;

	/**
	 * These flags decide which per-track context menu entries are added and acted on;
	 * shareMenuEnabled separately keeps or removes the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// IntentReceivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description inside dialog 2; saved in instance state and restored
	 * after the view is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the rows of dialog 2; a null or empty value hides that row's heading, divider and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; stored as a parcelable in instance state so a restored
	 * activity knows a request was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running loader behind progress dialog 3; cancelled when that dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml against a live item's uri; when they are equal the live stats fetch is
	 * skipped. volatile makes a value written on another thread visible here.
	 */
	volatile String lastBadHtml;

	// Layout items
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Options menu
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a requested refresh animation until onCreateOptionsMenu has the refresh item; also
	 * saved in instance state.
	 */
	private boolean showRefreshProgress;

	/**
	 * Flipped on every blink tick so the current time alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean textBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity; showTrackInfo and the track info fallbacks
	 * post their UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run toggles the current time view; blinkHelper.start is called when our playlist is
	 * paused and stopTimeBlink ends it and forces the text visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}});

	/**
	 * Lowercases EVENT_PREFIX on every call, giving "audio".
	 */
	private static String getEventPrefix() {
		return EVENT_PREFIX.toLowerCase();
	}

	/**
	 * Builds "audio_event" from the lowercased prefix.
	 */
	private static String getEventName() {
		return getEventPrefix() + '_' + "event";
	}

	/**
	 * Builds share text for one item. A title gets optional album, artist and year in parentheses,
	 * then a space and the uri when there is one; an item without title uses its uri alone, and a
	 * null item leaves the label empty. Every result is wrapped in the listening_to format string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String labelText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one detail exists; title "Song" with album
				// "A", no artist and year "1999" gives "Song (A, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					}
					else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					}
					else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.hasUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				labelText = trackTitle;
			}
			else {
				// Untitled items fall back to the uri; with neither a title nor a uri the label
				// stays empty.
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					labelText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, labelText);
	}

	/**
	 * Sets a track as ringtone (type 1), notification (2) or alarm (3) once WRITE_EXTERNAL_STORAGE
	 * is granted. The pending fields are stored first so the permission callbacks can finish the
	 * job later. Without the grant it either shows a rationale dialog or requests directly, using
	 * the type as request code so onRequestPermissionsResult can map the answer back to a sound
	 * type.
	 */
	private void applyTrackAsSound(final int type, final int trackIndex) {
		pendingPermissionRequest = type;
		pendingPermissionArg = trackIndex;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// User previously denied permission.
				// Show a dialog explaining it and let them try again.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener serves both buttons of showConfirmDialog, so which is
						// the only way to tell OK from Cancel.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingPermissionRequest rather than type; it still holds
								// the type because the dialog clears it only on refusal.
								ActivityCompat.requestPermissions(Audio499092.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
						}
					}};
				// Dismissing the dialog with back or outside touch leaves nothing pending.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// We have not asked for it yet.
				ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					type);
			}
		}
		else {
			// Maps the sound type to the RingtoneManager constant the ringtone service expects.
			switch (type) {
				case 1: // Ringtone
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// Should never happen
					break;
			}
			// Cleared after acting, so a later settings or permission result cannot repeat the
			// request.
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent msgIntent = new Intent("com.music.ciumeira.Audio499092.PlaylistManager.action.LOAD",
				null, this, Audio499092_PlaylistManager.class);
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The caller's age limit in milliseconds travels as an extra; onCreate passes 24 hours or
		// 0, and onRestart 24 hours.
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(msgIntent);
	}


	// The track info request is answered: forget the task and the item it was for
	void resetTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	// The dialog shows a new track's info from its top
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// Nothing else to set up before the track info dialog shows
	void setupForTrackInfoOrListenerStats() {
	}

	/**
	 * Called by track info callbacks with the item and its listener stats. It clears the request
	 * state at once, then on the handler thread drops progress dialog 3, fills the dialog 2 fields
	 * and shows dialog 2. Artist, album and year are set empty here, so those rows hide and only
	 * title, statistics and description remain.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Compared by reference, so only the very instance returned by
					// ListenerStats.empty() counts as having no statistics.
					final boolean hasStats = stats != null && stats != ListenerStats.empty();
					// Format UI text
					String lineSeparator = System.getProperty("line.separator");
					trackInfoTitle = item.title;
					String trackInfoStatistics = "";
					if (hasStats) {
						// A non-empty stats description goes below the title after two line
						// separators.
						if (stats.description().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + stats.description();
						}
						StringBuilder sb = new StringBuilder();
						// Lines, in order: online or offline status, current and unique listeners,
						// peak listeners, maximum listeners, bitrate; nonzero online selects the
						// online text.
						sb.append(getString(stats.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
						trackInfoStatistics = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The statistics block is shown in the shoutcast row of dialog 2; it is empty
					// when there are no stats, which hides that row.
					trackInfoShoutcast = trackInfoStatistics;
					trackInfoDescription = item.description;
					// A new track's details start scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}}
			);
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable and use tintColor; SHUFFLE keeps
	 * the current drawable and uses accentColor to show it is active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, stores the mode and optionally shows a toast. Menu selections pass null so no toast
	 * appears; the shuffle button passes the on or off text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Reshuffle only if new list is different that existing service list
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When both names refer to the same playlist object it was already shuffled just
				// above, so the service copy is reshuffled only when it is a different instance.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf in getShuffleMode; commit
				// writes synchronously before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat drawable in tintColor, ONE_TRACK the repeat-one drawable in
	 * accentColor, ALL_TRACKS the plain drawable in accentColor; other values fall back to the OFF
	 * look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(
						ThemeUtils.resolveColor(
							Audio499092.this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the icon, stores it
	 * under REPEAT_MODE and shows the toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons report to okListener, which must check the which argument; leaving the dialog
	 * by back or outside touch calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause. Playing counts only when our playlist is the service's,
	 * so a service playing another playlist leaves the play button visible; the buttons are looked
	 * up lazily because onStop clears other cached views.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise checks that the file
	 * at the service's cache path for that name exists on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * A null url is never new; a url equal to lastBadHtml is not new either, which makes
	 * onPrepareDialog skip fetching stats for it.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Explains the need for the system write-settings permission, and on OK opens the system
	 * screen for this package with request code 50. onActivityResult checks canWriteSettings again
	 * and, if granted, continues with applyTrackAsSound using the stored pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = arg;
		// Show a dialog explaining the permission request and how to respond.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.music.ciumeira"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
				}
			}};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * plays something that matches neither the activity's playlist nor newPlaylist, it returns
	 * without touching the service; otherwise it copies the player state and then replaces the
	 * service playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the item
					// actually playing; otherwise the item is searched in newPlaylist, first as an
					// item, then by uri. Example: service index 3 holds another track, the playing
					// track sits at 5 in the new list, so index 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one past the end of the new list, leaves newPlaylist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every place that hands the service a playlist also resets startIndex to 0.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty messages; the Toast is created on first use and then only gets new
	 * text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Computes and applies the control colors. An argument of -1 asks for the primary color of the
	 * toolbar theme; with no toolbar theme the existing accentColor stays. tintColor starts as the
	 * accent and is replaced by the theme's secondary value when a toolbar theme exists, then
	 * play, pause, previous, next, title and times get the accent and the shuffle and repeat icons
	 * get the tint.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.primaryOf(ThemeUtils.themeStyle(this, themeResId));
				// The parameter shadows the field, so the field is assigned explicitly in both
				// branches.
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}
		this.tintColor = this.accentColor;
		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.tintColor = ThemeUtils.secondaryOf(ThemeUtils.themeStyle(this, resId), this.accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	/**
	 * Starts SetRingtoneService for one track after a series of checks, each ending in a long
	 * toast on failure: external storage mounted, a playlist present, a valid index, an item
	 * found, not a live stream, and telephony available when the type is a ringtone. The playlist
	 * name is sent as the audio folder.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						int messageRes = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(messageRes, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds work on any device; only the ringtone type
						// needs a phone radio.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent msgIntent = new Intent(this, SetRingtoneService.class);
							msgIntent.putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_ITEM", item);
							msgIntent.putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_FOLDER", playlist.name);
							msgIntent.putExtra("com.music.ciumeira.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(msgIntent);
						}
						// Can't set because device has no telephony service
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(Audio499092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio499092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			int messageRes = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(messageRes, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the total time view once and then reuses it.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Plays one track of this activity's playlist. It moves the local cursor, takes the item from
	 * the adapter, gives the service our playlist and sends the play action with the index. If the
	 * service is not yet bound it binds with the same intent, and onServiceConnected then
	 * refreshes the UI; otherwise the UI is refreshed right away.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// The play request is carried by the intent, so the service is told not to start again
			// by itself when it becomes ready.
			audioService.setPlayOnReady(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Force title to refresh
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Looks up the current time view once and then reuses it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. Every caller in this class passes one of the three constants
	 * handled here.
	 */
	private String getSoundTypeName(int type) {
		int nameResId;
		switch (type) {
			default: throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE: nameResId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: nameResId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: nameResId = R.string.alarm_sound; break;
		}
		return getString(nameResId);
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so later checks and
	 * instance state still see the latest text.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio499092_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_PREFIX;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared static checker with the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Asks the manager to build the playlist from the resource arrays. A named but empty playlist
	 * carrying the current modes and this class name is handed over first, then EXPAND is sent
	 * with the four array ids and a request to save after expanding. The refresh animation runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void loadExpandedPlaylist() {
		// Set up playlist manager service to expand the playlist.
		Intent msgIntent = new Intent("com.music.ciumeira.Audio499092.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio499092_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio499092/playlist_931898_798737_499092";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio499092_PlaylistManager.setCurrentPlaylist(builder.build());
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499092_track_files);
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499092_track_titles);
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499092_track_descriptions);
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499092_track_types);
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshAnimation();
	}

	/**
	 * Points the list at the current playlist, restores the saved scroll position and handles
	 * pending auto-play.
	 */
	private void refreshTrackList() {
		// May destroy and pause before refresh returns.
		if (trackList == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist so the adapter and the
		// playlist field stay in step, which playTrack relies on when it reads items from the
		// adapter.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio499092));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll index lives in the activity's own preferences, written by savePlaybackState,
		// not in the shared file returned by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt(PREF_LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is preparing, or is paused on a different
				// playlist; a paused service on our own playlist is left alone. autoPlayTrack is
				// consumed either way.
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			// Cleared whenever both playlist and service exist, whether or not track 0 was
			// started.
			pendingAutoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE for this screen.
		return getSharedPreferences("com.music.ciumeira.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none is stored; valueOf throws for a
	 * name that is not a RepeatMode constant. The playlist or service fallback is used only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null
			? Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
		if (mode == null) {
			mode = playlist != null
				? playlist.repeatMode
				: audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null
			? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
		if (mode == null) {
			mode = playlist != null
				? playlist.shuffleMode
				: audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static final String PREF_LIST_INDEX_KEY = "listIndex";
	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playlist's player state and current index. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX_KEY, index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service reference is held and its playlist is the same as this activity's;
	 * gates UI updates, broadcasts and the previous and next buttons.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) the write-settings permission is not checked at runtime, so the
	 * result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE,
	 * as on Wi-Fi-only devices, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void startRefreshAnimation() {
		// Start now if the refresh item exists, otherwise when the menu is ready
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
		else {
			showRefreshProgress = true;
		}
	}

	/**
	 * Collapses the refresh item if it exists and always clears the deferred flag, so a later menu
	 * creation does not start the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. When our playlist is the
	 * service's it shows the live position and duration, schedules progressUpdater while playing
	 * and installs a seek listener; otherwise it shows a disabled, zeroed bar with the no_track
	 * title. The seek bar is looked up again on each call because onStop clears it.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				}
				else {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces only a missing or placeholder title, so
					// now-playing text set by a broadcast survives a refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getTrackTitle());
					}
					int progress = audioService.getPosition();
					String currentTimeText;
					// A position of -1 means the service has none to report, so the bar and text
					// show zero.
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTimeText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int totalTime = audioService.getDuration();
					String totalTimeText = totalTime != -1
						? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(totalTimeText);

					// Started only while playing; progressUpdater then reschedules itself each
					// second until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				// Listen for seek changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while our playlist is playing; the time
						// text follows the thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentText = TimeFormatter.format(progress);
							setCurrentTimeText(currentText);
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				// Show play or pause button when needed
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String noTimeString = "0:00";
				setCurrentTimeText(noTimeString);
				setTotalTimeText(noTimeString);
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();

				// The list is refreshed so row indicators drop any playing state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with the
	 * player's state, returning whether the list needs redrawing. owner must be set before
	 * execute, and every loop stops early once the task is cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio499092 owner;

		@Override protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = owner.playlist;
			boolean needRefresh = false;
			if (currentPlaylist != null && owner.audioCacheService != null) {
				// When keepOffline is off, cacheExists is false for every item, so downloaded
				// flags are cleared and DOWNLOADED states are reset to NONE.
				boolean cacheCheckEnabled = CacheSettings.keepOffline();
				boolean autoDownloadActive = CacheSettings.autoDownload();
				// Make adjustments for current playlist, if playing
				if (owner.audioService != null) {
					boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When another playlist is playing, isPlaying is false, so currentTrack does
					// not affect the checks below that combine it with isPlaying.
					AudioItem currentItem = isPlaying
						? owner.audioService.getCurrentItem()
						: AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int index = 0; index < itemCount; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.matches(currentItem);
							if (owner.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is gone loses its
								// downloaded flag.
								if (cacheItem.downloaded) {
									boolean cacheExists = cacheCheckEnabled && owner.cacheFileExists(cacheItem.fileName);
									if (!cacheExists) {
										owner.audioCacheService.setItemDownloaded(uri, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = cacheCheckEnabled && owner.cacheFileExists(cacheItem.fileName);
									if (cacheExists) {
										owner.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only while auto-download is on, and
								// only if cacheable and not live.
								if (autoDownloadActive && state == CacheItem.CacheState.QUEUED) {
									// Only download tracks that can be downloaded and are not live streams
									if (item.isCacheable() && !item.type.isLive()) {
										owner.audioCacheService.downloadDefault(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !currentTrack)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; other player states leave it
							// unchanged.
							if (isPlaying && currentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				// No player service
				else {
					int itemCount = owner.playlist.size();
					for (int index = 0; index < itemCount; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean cacheExists = cacheCheckEnabled && owner.cacheFileExists(cacheItem.fileName);
									if (cacheExists) {
										// The file is present, so this record is already correct
										// and the next item is checked.
										continue;
									}
									owner.audioCacheService.setItemDownloaded(uri, false);
									needRefresh = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = cacheCheckEnabled && owner.cacheFileExists(cacheItem.fileName);
									if (cacheExists) {
										owner.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(needRefresh);
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * The adapter is redrawn only if the task was not cancelled, something changed and the
		 * list still exists.
		 */
		@Override protected final void onPostExecute(Object result) {
			// Update UI
			Boolean needRefresh = (Boolean) result;
			if (!isCancelled() && needRefresh && owner.trackList != null) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager and asks it to write PLAYLIST_FILENAME; the
	 * manager answers with PLAYLIST_SAVED or an ERROR status.
	 */
	private void savePlaylist() {
		Intent msgIntent = new Intent("com.music.ciumeira.Audio499092.PlaylistManager.action.SAVE",
				null, this, Audio499092_PlaylistManager.class);
		msgIntent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio499092_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(msgIntent);
	}

	private PlaylistCacheTask playlistCacheTask;

	/**
	 * Updates the bar and current time from the service once a second and reposts itself only
	 * while the service reports playing, so it ends on its own when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 shows as "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						String currentTimeText = TimeFormatter.format(progress);
						setCurrentTimeText(currentTimeText);
					}
					else {
						seekBar.setProgress(progress);
						String currentTimeText = "0:00";
						setCurrentTimeText(currentTimeText);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connection it takes the service, refreshes the UI and starts blinking if our playlist is
	 * paused. A non-empty service playlist that is the same as ours replaces the local object so
	 * both share one instance; an empty or missing one receives ours; a different non-empty one is
	 * left alone. Pending auto-play runs afterwards, then the mode icons update.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// From here on the activity and service share the service's playlist
						// object, and the adapter is pointed at it too.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlayFirst = false;
				}
				else if (pendingAutoPlayFirst) {
					playTrack(0);
					pendingAutoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once connected the cache service is switched to "audio_cache.dat" and then merges the
		// records stored under CACHE_FILENAME.
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_FILENAME);
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheCallbacks = null;
		}
	};

	/**
	 * Stops blinking and forces the time visible, since the last tick may have left it hidden;
	 * nothing happens before the time view is known.
	 */
	private void stopTimeBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Icons follow the persisted modes, not the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reacts to player broadcasts only while our playlist is the service's. STATE_CHANGED updates
	 * buttons, seek bar, time and blinking for each state and then redraws the list rows;
	 * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.music.ciumeira.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.music.ciumeira.extra.STATE");
				intent.getIntExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// After a stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTrackTitle());
						}
						// Pause is shown while preparing so the user can stop the pending start.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Playing does a full refresh, which also restarts progressUpdater.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.music.ciumeira.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.music.ciumeira.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTimeText = TimeFormatter.format(position);
					setCurrentTimeText(currentTimeText);
				}
			}
			else if ("com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String finalText = intent.getStringExtra("com.music.ciumeira.extra.NOW_PLAYING_TEXT");
				if (finalText != null && finalText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						// While stopped, clear the text instead of showing it
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							finalText = "";
						}
					}
				}
				else {
					// Empty text falls back to the no_track placeholder.
					finalText = getString(R.string.no_track);
				}
				setTitleText(finalText);
			}
			else if ("com.music.ciumeira.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.music.ciumeira.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.ciumeira.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.music.ciumeira.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, reapply
	 * the stored modes, sync the service, refresh the list and icons; LOADED also saves and
	 * refreshes the player UI, EXPANDED stops the refresh animation. NOT_LOADED starts an
	 * expansion from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isLoaded = "com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (isLoaded) {
				// updateService stays true only when a service exists and its playlist is null or
				// the same as ours, so the setPlaylist call below always has a service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Modes are read before the playlist is replaced, so stored preferences win over
				// modes saved in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio499092_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					// Saving right away writes the reapplied modes back to the playlist file.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
				return;
			}
			if ("com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the playlist is built from the resources
				// instead, with the refresh animation running.
				loadExpandedPlaylist();
				return;
			}
			if ("com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio499092_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// For ERROR broadcasts the STATUS extra is read; only ERROR_EXPANDING has an effect
			// here, stopping the refresh animation.
			if (!"com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.music.ciumeira.Audio499092.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.music.ciumeira.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return
					new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the fetch, forgets the item and removes the
						// dialog so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams get listener stats from their url unless that url matches
					// lastBadHtml, in which case the details show at once with empty stats.
					if (item.type.isLive()) {
						// Get metadata for streaming track from link
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							Audio499092StatsListener statsCallback = new Audio499092StatsListener(this, item);
							AsyncUrlLoader urlLoader = new AsyncUrlLoader(statsCallback);
							trackInfoTask = urlLoader;
							urlLoader.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, ListenerStats.empty());
						return;
					}
					pendingTrackItem = item;
					Audio499092TrackInfoCallback infoCallback = new Audio499092TrackInfoCallback(this, item);
					// Asset tracks are read from the assets folder named after the playlist: name
					// "Audio499092/playlist_931898_798737_499092" and uri "song.mp3" give
					// "Audio499092/playlist_931898_798737_499092/song.mp3"; without a folder name
					// the uri is used alone.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						trackInfoTask = assetTask;
						try {
							String assetFilename = item.uri;
							String assetFolder = playlist.name;
							String assetPath = assetFolder != null && !"".equals(assetFolder)
									? assetFolder + "/" + assetFilename : assetFilename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio499092TrackInfoFallback(this, item));
							}
							return;
						}
					}
					// Other tracks are read from their uri by the generic loader.
					AsyncLoader loader = new AsyncLoader(infoCallback);
					trackInfoTask = loader;
					loader.execute(new String[]{item.uri});
					return;
				}
				// No pending item: the failure callback is posted.
				if (handler != null) {
					handler.post(new Audio499092TrackInfoFailure(this));
				}
				break;
			case 2:
				// Nothing is filled unless details are meant to be showing and the view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackTitle = trackInfoTitle;
					if (trackTitle == null || trackTitle.length() == 0) {
						// An empty title shows the track_has_no_title text.
						trackTitle = getString(R.string.track_has_no_title);
					}
					titleText.setText(trackTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional row (artist, album, year, statistics, description) shows its
				// heading, divider and text together when the value is non-empty and hides all
				// three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling earlier would be limited by the old content height.
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share menu item in action bar.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Hide share menu
			menu.removeItem(R.id.share);
		}
		// Set up refresh item, if needed
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and menu with a false flag and supplies the return
		// value.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId;
				switch (getRepeatMode()) {
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default:
						itemId = R.id.repeat_mode_off; break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt from the resources.
				savePlaybackState();
				loadExpandedPlaylist();
				String eventName = Audio499092.getEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			case R.id.share:
				Intent intent = null;
				String label = "";
				// The share label comes from the playing track when the service has one: its title
				// in the listening_to text unless empty or the no_track placeholder, followed by
				// its uri; otherwise from the playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					label = audioService.getTrackTitle();
					if (label != null && label.length() > 0
							&& !label.equals(getString(R.string.no_track))) {
						label = getString(R.string.listening_to, label);
					} else {
						label = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (label.length() > 0) {
							label += " ";
						}
						label += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					label = formatTrackLabel(playlist.getCurrentItem());
				}
				// With nothing else available the app name fills the listening_to text.
				if (label.length() == 0) {
					// Use the app name if nothing else is available
					label = getString(R.string.listening_to,
							AppDefaults.getAppName(this, appNameResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, label);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle choices report not handled, so the base class also receives them after
				// the mode is applied.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are applied only when a playlist exists; otherwise the base class
				// receives them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// This choice only shows the no_current_track message.
				Toast
					.makeText(Audio499092.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the activity leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio499092_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while details are shown; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 is the write-settings screen opened by
			// requestWriteSettingsPermission; if the permission now exists and a request is
			// pending, the sound change continues, otherwise the pending request is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
						applyTrackAsSound(pendingPermissionRequest, pendingPermissionArg);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every result, including denials and codes handled by
		// the base class.
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		else {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = Audio499092.getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Without our playlist playing, previous only moves the highlighted track; nothing
				// starts.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio499092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio499092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		String eventName = Audio499092.getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to Audio Service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The bind intent names the START action and player type 0.
			Intent intent = new Intent("com.music.ciumeira.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.music.ciumeira.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.music.ciumeira.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.music.ciumeira.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.music.ciumeira.broadcast.ERROR");
			// Registered only on the local broadcast manager, so only broadcasts sent inside this
			// process reach these receivers.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioServiceReceiver,
					intentFilter);
			}
		}

		// Ringtone set intent filter
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.ciumeira.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.music.ciumeira.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver,
					intentFilter);
			}
		}

		// Playlist manager intent filter
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.music.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.music.ciumeira.Audio499092.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver,
					intentFilter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTimeBlink();

		if (playlistExpandable && !Audio499092_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Sets up the controls, list and restored state, then gets the playlist. When the manager is
	 * not busy, an expandable playlist is loaded from its file and a plain one is built directly
	 * from the resource arrays; while the manager is still loading, only the flags and refresh
	 * animation are restored and its broadcast supplies the playlist.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio499092_activity_title);

		// Player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; a failed inflate hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle indicator
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Repeat indicator
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when rows change.
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppDefaults.getAppNameResId(this);
		}

		boolean needRefreshItemsOnCreate = false;
		// A local copy is used for the load decision below, and the field is set from the same
		// saved value.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needRefreshItemsOnCreate = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the launch intent has no auto-play index.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlayFirst = false;

		boolean managerActive = Audio499092_PlaylistManager.isLoading(this);

		if (!managerActive) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio499092_track_types, R.array.Audio499092_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 0;
				// A fresh start allows a saved playlist up to 24 hours old; when restoring a
				// details dialog or a pending info request, 0 is passed instead.
				if (!showingTrackInfo && !needRefreshItemsOnCreate) {
					maxAge = 86400000; // 24 hours in ms
				}
				else {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built on the spot from the four resource arrays
				// with the stored modes, so no manager broadcast is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio499092/playlist_931898_798737_499092";
				builder = builder.withResources(this,
					R.array.Audio499092_track_files,
					R.array.Audio499092_track_titles,
					R.array.Audio499092_track_descriptions,
					R.array.Audio499092_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else {
			// On a fresh start while the manager is busy, the expandable and refresh flags are
			// worked out here; after recreation they came from saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio499092_track_types, R.array.Audio499092_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio499092_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume control will affect media audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation of the default display when created.
			lastRotation = display.getRotation();
		}

		// -1 makes the accent come from the toolbar theme.
		applyToolbarColors(-1);
	}

	private int lastRotation = -1;
	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean isValidPosition = playlist != null && playlist.isValidIndex(position);
		if (isValidPosition) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// Ringtones need telephony
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
		if (groupId == 6) { // Track Info
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					trackItem.type.isLive();
					pendingTrackItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
			// Sound groups 1 to 3 double as the type for applyTrackAsSound; without write-settings
			// permission the request waits for the system settings screen.
			case 1: // Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applyTrackAsSound(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				}
				break;
			case 2: // Notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyTrackAsSound(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
				}
				break;
			case 3: // Alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyTrackAsSound(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String trackLabel = formatTrackLabel(trackItem);
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to,
										AppDefaults.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						}
						else {
							Toast.makeText(Audio499092.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio499092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Downloads the track and plays it when done. The play intent carries the index,
			// player type 0, playlist id, manager prefix, optional title and a pending intent that
			// reloads the playlist file. Each PendingIntent gets a new request code from
			// IdGenerator, so intents created here are not reused by Android for one another.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						int id = IdGenerator.nextId();
						String notificationText = trackItem.title;

						Intent msgIntent = new Intent("com.music.ciumeira.audio.action.PLAY",
							null, this, AudioService.class);
						msgIntent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", trackIndex);
						msgIntent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							msgIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_ID", playlist.id);
						}
						msgIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_MANAGER_PREFIX",
								Audio499092_PlaylistManager.getActionPrefix());
						if (notificationText != null && !notificationText.isEmpty()) {
							msgIntent.putExtra("com.music.ciumeira.extra.TITLE", notificationText);
						}
						Intent playlistLoadIntent =
							Audio499092_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						msgIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, id, msgIntent, 0);
						if (playIntent != null) {
							// With a connected cache service the download is started directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY and the play intent goes
							// to the cache service.
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true, playIntent);
							} else {
								intent = new Intent("com.music.ciumeira.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.music.ciumeira.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.music.ciumeira.extra.AUTOPLAY", true);
								intent.putExtra("com.music.ciumeira.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							String eventName = Audio499092.getEventName();
							String activityTitle = getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			// Plain download, with no autoplay, through the connected cache service or by a
			// DOWNLOAD intent.
			case 12: // Download
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadDefault(trackItem.uri);
							return true;
						}
						intent = new Intent("com.music.ciumeira.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.music.ciumeira.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.music.ciumeira.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case 14: // Play
			case 15: {
				playTrack(trackIndex);
				String eventName = Audio499092.getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				return true;
			}
			case 16: // Pause
				// Pause and stop act only when the chosen track is the current one of our playlist
				// in the service.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// For the current track the player seeks to 0 and the stored progress is cleared; for
			// any other track only the stored progress is cleared, which needs the cache service.
			// The rows are redrawn afterwards.
			case 18: { // Reset playback
				if (audioService != null && playlist != null) {
					boolean itemIsCurrentTrack =
						playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					boolean needListRefresh = false;
					if (itemIsCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getItemUri(trackIndex), 0);
						}
						needListRefresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getItemUri(trackIndex), 0);
						needListRefresh = true;
					}
					if (needListRefresh) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Removes the cached copy through the cache service, or by a DELETE intent when it is
			// not connected.
			case 19: // Delete from cache
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(trackItem.uri);
							return true;
						}
						intent = new Intent("com.music.ciumeira.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.music.ciumeira.extra.FROM_URI", trackItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				if (groupId > 4) {
					return super.onContextItemSelected(item);
				}
				break;
		}
		return true;
	}

}
