/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with cache state kept by AudioCacheService. The playlist is either built straight
 * from resource arrays in onCreate or loaded and expanded by the Audio498911_PlaylistManager
 * service, whose local broadcasts land in PlaylistManagerReceiver and hand the list to the
 * activity and then to the audio service. The activity sends player commands as startService
 * intents; the service's state, position and title come back as broadcasts that
 * AudioServiceReceiver applies to the seek bar, title and play/pause buttons. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so
 * the UI follows the player only between those two calls. Context menu actions set a track as
 * ringtone, notification or alarm sound through a two-step WRITE_SETTINGS and storage permission
 * flow, and show track info through dialogs 2 and 3.
 */
package com.music.ciumeira;

import android.Manifest;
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

/**
 * The adapter calls back onItemClick for taps and onCreateItemContextMenu for long presses, and
 * the music control buttons share onClick, so all user input funnels through this activity into
 * playTrackAt, applyShuffleMode, applyRepeatMode or intents for the audio service.
 */
public class Audio498911 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//
	// Constants
	//

	private static final int REQUEST_WRITE_EXTERNAL_FOR_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as ActivityCompat request codes for the storage permission and as
	 * the selector that onRequestPermissionsResult and setAsSound turn into a RingtoneManager
	 * type; they must stay distinct from REQUEST_WRITE_SETTINGS and from each other.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_FOR_ALARM = 3;

	/**
	 * Used with startActivityForResult for the system write-settings screen; onActivityResult only
	 * retries the pending sound action when it sees this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean cacheEnabled = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//
	// Variables & Classes
	//

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Only broadcasts about this activity's own playlist change the controls; the filter for
		 * these actions is built in onStart, and the receiver lives only between onStart and
		 * onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isPlayingThisPlaylist is also false while the service is unbound or no playlist has
			// been loaded yet, so broadcasts that arrive before either is ready are dropped, not
			// queued.
			if(!isPlayingThisPlaylist())
			{
				// another playlist is playing, so ignore its broadcasts
				return;
			}

			if("com.music.ciumeira.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.music.ciumeira.extra.STATE");

				intent.getIntExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState constant and NullPointerException when the state extra is missing,
				// so the sender must always include a valid state name.
				switch(AudioService.PlayerState.valueOf(playerState))
				{
					// While preparing, the pause button is shown already
					// (updatePlayPauseButtons(true) hides play), and the seek bar and time are
					// reset so the previous track's position does not linger.
					case Preparing:
					{
						// get title
						if(audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						// stop blinking
						stopTitleBlink();
						if(seekBar != null)
						{
							// clear seekbar
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// seekBar is cleared in onStop, so a Stopped broadcast after a restart has
						// to look the view up again before resetting it.
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// stop blinking
						stopTitleBlink();
						// clear title if player was stopped externally
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// Only a real title is blanked; if the no_track placeholder is already
							// showing it is left alone, so a stop never leaves an empty title
							// after "no track".
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// update controls
						refreshPlayerUi();
						// refreshPlayerUi resets the seek bar maximum and position and restarts
						// progressRunnable, so playback picks up the one-second progress updates
						// again.
						updatePlayPauseButtons(true);
						// stop blinking
						stopTitleBlink();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						// start blinking
						if(titleBlinker != null)
						{
							// A paused player makes the current time view blink through
							// titleBlinker until a later Preparing, Stopped or Playing state calls
							// stopTitleBlink.
							titleBlinker.start();
						}
						break;
					}

					default:
						break;
				}

				// Every state change redraws the whole list so row indicators follow the player;
				// recyclerView is assumed non-null because onCreate always assigns it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.music.ciumeira.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position is in the same units as the seek bar maximum set from
					// getDuration in refreshPlayerUi, so it is used both as progress and,
					// formatted by TimeFormatter, as the current time text.
					int position = intent.getIntExtra("com.music.ciumeira.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.music.ciumeira.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track placeholder; a real text is
				// blanked when the service reports Stopped and the title is not already the
				// placeholder, matching the Stopped case above.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// stopped?
					if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if("com.music.ciumeira.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.music.ciumeira.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.music.ciumeira.extra.ERROR_MESSAGE");
				if(message != null)
				{
					// An error message from the service replaces the track title in place; the
					// title stays until the next title update.
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Answers the load, expand, save and error requests sent by loadPlaylist, expandPlaylist
		 * and savePlaylist; each reply reads the list from the manager's static current playlist,
		 * not from the intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// if audio service is already playing list, make sure we
				// hand it the new list later on
				boolean audioPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// make sure playlist has the saved modes
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// audioPlaying above is computed before the playlist field is replaced, so it
				// compares against the old list: it is true when the service has no list or plays
				// the list this activity had before the reload.
				Playlist loadedPlaylist = Audio498911_PlaylistManager.getCurrentPlaylist();
				// A null current playlist means the manager has nothing to offer, so the UI and
				// the service are left untouched.
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// The repeat and shuffle modes from preferences override whatever the loaded
					// file stored, so the user's last choice wins over saved data.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// syncServicePlaylist runs after the field points at the new list, so it
					// compares the service's list with the new one and carries the service's
					// current index and player state into it before it is shown.
					syncServicePlaylist(playlist);

					// now that the data is in memory, load it into the list
					refreshTrackList();

					// make sure we have latest shuffle/repeat mode
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// save the playlist
					savePlaylist();

					if(audioPlaying)
					{
						// load the player with this new list, without starting it
						audioService.setPlaylist(playlist);
						// startIndex is reset to 0 every time this activity hands a list to the
						// service, here and in playTrackAt and onServiceConnected.
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					// After a reload the paused state broadcast may already be gone, so the blink
					// is restarted here when the service is paused on this list.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if(titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// start the expansion process
				expandPlaylist();
			}
			else if("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// if audio service is already playing list, make sure we
				// hand it the new list later on
				boolean audioPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// make sure playlist has the saved modes
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Same steps as PLAYLIST_LOADED but without an explicit save, since expandPlaylist
				// already asked the manager to save after expanding; the spinner stops even when
				// no playlist came back.
				Playlist loadedPlaylist = Audio498911_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					// now that the data is in memory, load it into the list
					refreshTrackList();

					// make sure we have latest shuffle/repeat mode
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(audioPlaying)
					{
						// load the player with this new list, without starting it
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop the refresh spinner
				stopRefreshSpinner();
			}
			else if("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
				// stopping the refresh spinner that expandPlaylist started, and valueOf throws for
				// a name that is not a constant.
				String statusName = intent.getStringExtra("com.music.ciumeira.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
							{
								stopRefreshSpinner();
								break;
							}
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.music.ciumeira.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.music.ciumeira.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and the player off the UI thread;
	 * the Boolean result tells onPostExecute whether the list must be redrawn. The activity field
	 * must be set before execute, since doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio498911 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is always a Boolean from doInBackground; a cancelled task skips the
			// redraw even when records changed.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				// trigger a refresh of the list UI
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// With no playlist or no connected cache service the task does nothing and reports
			// false.
			if(activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per run, so a change during the loop only takes
				// effect on the next run.
				boolean keepOffline = CacheSettings.keepOffline();
				boolean autoDownload = CacheSettings.autoDownload();

				if(activity.audioService != null)
				{
					// playingThisList decides whether player states (PLAYING, STREAMING, PAUSED)
					// may be written to cache records at all.
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem;
					if(playingThisList)
					{
						// the player is currently playing this playlist
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// A placeholder current item; isCurrentItem is only acted on together with
						// playingThisList, so this value never marks a row as playing.
						currentItem = AudioItem.empty();
					}

					int numItems = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop's cancel ends it early
					// and the partial result is then dropped by onPostExecute.
					for(int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if(activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A record flagged downloaded stays so only when keepOffline is on
								// and its file exists; for example with keepOffline off, every
								// downloaded record is unflagged and changed becomes true.
								if(cacheItem.downloaded)
								{
									// mark for deletion if the file is gone
									if(!(keepOffline && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.cacheService.setItemDownloaded(uri, false /*downloaded*/);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in state DOWNLOADED whose flag is not set is either
									// flagged downloaded, when keepOffline is on and the file
									// exists, or reset to NONE; both paths count as a change.
									if(keepOffline && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemDownloaded(uri, true /*downloaded*/);
									}
									else
									{
										// file is missing so set status back to NONE
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued record only starts downloading when auto download is on
								// and the item is cacheable and not a live stream; otherwise it
								// stays queued.
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// make sure download kicks off
									if(item.isCacheable() && !item.type.isLive())
									{
										activity.cacheService.downloadDefault(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrentItem))
								{
									// not the item being played, so switch its state to stopped
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									// A record still showing PLAYING or STREAMING that is not the
									// service's current item of this list, for example after the
									// player moved on, is set to STOPPED.
									changed = true;
								}
							}
							// This runs even for items without a cache record, so the current item
							// gets a record state from the player whether or not it was cached
							// before.
							if(playingThisList && isCurrentItem)
							{
								// found the item that is being played, so store its current state
								CacheItem.CacheState newState;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// Stopped and preparing players are skipped with continue,
									// which also skips changed = true, leaving the state the audio
									// service last saved.
									if(!activity.audioService.isPaused())
									{
										// other player states are left as the audio service saved them
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else // audio service is not connected
				{
					// Without the audio service only the downloaded-file checks run; no player
					// states are written, since there is no player to read them from.
					int numItems = activity.playlist.size();
					for(int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;

							if(activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if(cacheItem.downloaded)
								{
									// continue skips the changed = true below, so only records
									// that were actually modified trigger a list refresh.
									if(keepOffline && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									// file doesn't exist, so mark it for deletion
									activity.cacheService.setItemDownloaded(uri, false /*downloaded*/);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(keepOffline && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemDownloaded(uri, true /*downloaded*/);
									}
									else
									{
										// file is missing so set status back to NONE
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so it fits the raw AsyncTask Object result that onPostExecute casts back.
			return Boolean.valueOf(changed);
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioReceiver;

	// resource id of the app name used in share messages
	/*package*/ int appNameResId = -1;

	// permission request that is waiting for the user
	private int permissionRequestCode = -1;

	// track the pending permission request applies to
	private int pendingTrackIndex = -1;

	/**
	 * Local broadcasts stay in this process; every receiver in onStart is registered with this
	 * manager and must be unregistered with it in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// options menu items we need to manipulate
	private MenuItem refreshMenuItem;

	/**
	 * True when the playlist comes from the manager service; it decides whether onStop saves the
	 * list, whether onRestart reloads it and whether a refresh action is offered.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayPending;
	/**
	 * Track to start once both the playlist and the service are ready, -1 for none;
	 * onServiceConnected or refreshTrackList consumes it, whichever runs with both present.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	private Playlist playlist;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheCallbacks queuedTask;
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before
	 * onServiceConnected has set serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheBound;

	// track info
	private View trackInfoView;
	/*package*/ boolean showingTrackInfo;
	/**
	 * The trackInfo strings hold what dialog 2 shows; they survive rotation through
	 * onSaveInstanceState and are filled by setStreamTrackInfo or the track info callback.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/*package*/ int trackInfoScrollY;

	/*package*/ AudioItem pendingTrackItem;
	/**
	 * The running loader for dialog 3; cancelled when that dialog is cancelled or the activity is
	 * destroyed, and cleared by resetTrackInfoRequest and showListenerStats.
	 */
	TrackInfoTask trackInfoTask;
	/*package*/ volatile String lastBadHtml;

	/**
	 * Taken from the LocalBinder in onServiceConnected; null until then and again after onDestroy,
	 * so every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * These views are found lazily by their setters; onStop clears trackTitleView and seekBar so
	 * they are looked up again after the layout is back in use.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Toast toast = null;
	/**
	 * Placeholder until applyThemeColors in onCreate replaces both colors from the toolbar theme
	 * or the toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;

	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once it finds the item, and it is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists get it.
	 */
	private boolean needRefreshAction;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Mirrors the text last given to setTrackTitle even when the view is missing, so the title can
	 * be restored after rotation and compared against the no_track placeholder.
	 */
	private String statusText;

	/**
	 * Created on the main thread with the activity, so Runnables posted by the track info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// connection to audio service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The UI is refreshed first so it reflects whatever the service is playing now; then the
		// playlists are reconciled and any pending auto-play runs, since both need the service.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is the app's LocalBinder holding a reference to the service; the null
			// checks below guard against get() returning null.
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if(titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			// make sure we use the current playlist, if any
			if(playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				if(oldPlaylist != null && oldPlaylist.size() != 0)
				{
					// When the service already holds a non-empty copy of this list, the activity
					// adopts the service's instance so both share one current index and one
					// shuffle order, and the adapter is pointed at it.
					if(playlist.isSameAs(oldPlaylist))
					{
						// the lists are same, so use the service's copy
						playlist = oldPlaylist;

						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
						// force list to refresh
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else
				{
					// service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
				}

				// A specific track from the start intent wins over plain auto-play; both flags are
				// cleared so the request runs only once.
				if(autoPlayTrackIndex >= 0)
				{
					// play a particular track
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					// start the list from the first track
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// make sure we have latest shuffle/repeat mode
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; the audioService reference stays as it was.
			serviceBound = false;
		}
	};

	// connection to audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The current cache file is set before loadAndMerge merges the per-activity file into
			// it, so the merged records land in the shared file.
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound = true;

			// load the saved cache data
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio498911_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A queued cache task cannot run without the service, so it is dropped.
			queuedTask = null;
		}
	};

	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips the current time view between visible and invisible; stopTitleBlink stops it
	 * and forces the view visible so it never stays hidden.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// updates the seek bar while a track plays
	private Runnable progressRunnable = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service is playing, so the loop ends by
		// itself on pause or stop and refreshPlayerUi restarts it; a position of -1 shows as 0:00.
		@Override
		public final void run()
		{
			if(audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(Audio498911.this.progressRunnable, 1000L);
				}
			}
		}
	};

	//
	// Lifecycle
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the control bar from its ViewStub, wires buttons, restores dialog and title
		// state, then chooses how to get the playlist: wait for a load already running, ask the
		// manager to load or expand, or build the list directly from resource arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set the activity title
		setToolbarTitle(R.string.Audio498911_activity_title);

		// create the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// setInflatedId(View.NO_ID) lets the inflated root keep its own id from the
			// music_controls layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			// All control buttons share onClick, which switches on the view id.
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// recyclerView must exist in audio_main; many later methods use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks it as not yet looked up.
		if(appNameResId == -1) appNameResId = AppDefaults.getAppNameResId(this);

		boolean restoringTrackInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;

			// Each key read here must match the one written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				// A restored pending item means dialog 3 was in progress, which counts as
				// restoring track info and changes the load age below.
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get the incoming intent
		Intent startIntent = getIntent();
		if(startIntent != null)
		{
			// -1 means no specific track was requested.
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading, no second request is sent; its broadcasts will
		// deliver the list once onStart has registered the receiver.
		if(!Audio498911_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio498911_track_types, R.array.Audio498911_track_files);

			if(playlistExpandable)
			{
				// load the playlist
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); the age limit drops to 0 when
				// track info is showing or being restored.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// build the list directly
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The playlist name doubles as the asset folder for track files in onPrepareDialog
				// and setAsSound.
				builder.name = "Audio498911/playlist_931898_798737_498911";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio498911_track_files,
						R.array.Audio498911_track_titles,
						R.array.Audio498911_track_descriptions,
						R.array.Audio498911_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// On a fresh start while a load is running, the flags come from the resource
				// arrays; after rotation they were restored from the bundle above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio498911_track_types, R.array.Audio498911_track_files);
			}
			if(Audio498911_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// use theme to set the foreground colors until we get the toolbar color
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the progress dialog while it loads; both are
		// managed dialogs, so onPrepareDialog fills them each time they are shown.
		switch(id)
		{
			case 2:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the loader and forgets the item;
						// removeDialog(3) drops the managed instance so the next request builds a
						// fresh one.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, stream stats, description) shows its
		// heading, divider and text together when the value is non-empty and hides all three
		// otherwise.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					// An empty or null title falls back to the track_has_no_title string instead
					// of leaving the field blank.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its text;
							// scrolling earlier would hit a view with no height yet.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if(id == 3)
		{
			// Dialog 3 starts the right loader for the pending item: live streams load listener
			// stats from their uri unless that uri matches lastBadHtml, in which case empty stats
			// are shown at once; asset tracks read the file itself; other tracks load from their
			// uri.
			AudioItem item = pendingTrackItem;
			if(item != null)
			{
				if(item.type.isLive())
				{
					if(isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						Audio498911StatsListener callback = new Audio498911StatsListener(this, item);
						AsyncUrlLoader task = new AsyncUrlLoader(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showListenerStats(item, ListenerStats.empty());
					return;
				}

				pendingTrackItem = item;
				Audio498911TrackInfoCallback callback = new Audio498911TrackInfoCallback(this, item);
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist.name;
						// The asset path joins the playlist name and the item uri, for example
						// folder "list" and uri "track.mp3" give "list/track.mp3"; an empty or
						// null name uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the request is cleared and a fallback
						// runnable is posted so the UI still gets an answer.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null)
						{
							handler.post(new Audio498911TrackInfoFallback(this, item));
						}
						return;
					}
				}
				AsyncLoader task = new AsyncLoader(callback);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			// No pending item means nothing to load, so a failure runnable is posted instead.
			if(handler != null)
			{
				handler.post(new Audio498911TrackInfoFailure(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is visible the share item is forced into the action bar with its icon;
		// otherwise it is removed from the inflated menu.
		if(shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// earlier through startProgressWhenReady starts now that the item exists.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false /*addExitMenu*/);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				// This item only shows a toast; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.refresh:
			{
				processed = true;

				// save the playback state
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.share:
			{
				String message = "";
				// The share text prefers the service's track: its title in the listening_to string
				// plus its uri, for example title "Song" and uri "U" give listening_to("Song") + "
				// U"; otherwise the selected list item, and finally the app name.
				if(audioService != null && audioService.hasTrack())
				{
					// use the track the player has
					String title = audioService.getTrackTitle();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasUri())
					{
						if(message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// use the track that is selected in the list
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeTrack(currentItem);
				}

				// invent a message if we can't get one from the track
				if(message.length() == 0)
				{
					message = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
				}

				// launch share activity
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				processed = true;
				break;
			}

			case R.id.stop:
			{
				processed = true;

				if(audioService != null)
				{
					// The stop action is sent as an intent to the service's own class, not called
					// directly on the bound instance.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			case R.id.shuffle_mode_off:
				// The shuffle cases leave processed false, so super.onOptionsItemSelected is also
				// given the item afterwards.
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes are applied only when a playlist exists.
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			default:
				break;
		}

		// let the base class handle the menu item otherwise
		if(!processed)
		{
			if(super.onOptionsItemSelected(item))
			{
				processed = true;
			}
		}
		return processed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check the current shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			Menu submenu = item.getSubMenu();
			if(submenu != null)
			{
				// The checked submenu entries come from the saved preferences, not from the
				// playlist, so the menu shows the mode that new lists will get.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem subMenuItem = submenu.findItem(id);
				if(subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		// check the current repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			Menu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = submenu.findItem(id);
				if(subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if(position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id encodes the list position;
		// onContextItemSelected reads both back, so the two switches must use the same group
		// numbers.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// a ringtone needs phone hardware
			if(ringtoneMenuEnabled && hasPhoneHardware())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateItemContextMenu; -1 marks an item not
		// added there, which goes to the base class.
		int position = item.getItemId();
		int groupId = item.getGroupId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch(groupId)
		{
			case 1: // assign ringtone to selected song
			{
				if(ringtoneMenuEnabled)
				{
					// Setting a sound first needs the system write-settings permission; if that is
					// missing the request code and position are stored and the user is sent to the
					// settings screen, and the storage permission is checked afterwards.
					if(canWriteSettings())
					{
						setAudioWithPermission(REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, position);
					}
					return true;
				}
				break;
			}

			case 2: // assign notification sound to selected song
			{
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						setAudioWithPermission(REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION, position);
					}
					return true;
				}
				break;
			}

			case 3: // assign alarm sound to selected song
			{
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						setAudioWithPermission(REQUEST_WRITE_EXTERNAL_FOR_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_FOR_ALARM, position);
					}
					return true;
				}
				break;
			}

			case 4: // share selected song via another app
			{
				if(shareMenuEnabled)
				{
					Intent shareIntent = null;
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if(track != null)
						{
							// The context share uses the long-pressed track, not the one the
							// player has, falling back to the app name when describeTrack returns
							// an empty text.
							String message = describeTrack(track);

							// invent a message if we can't get one from the track
							if(message.length() == 0)
							{
								message = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}

			case 6: // show track info for selected song
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null)
					{
						track.type.isLive();
						// get track info in a background task
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			}

			case 11: // download this item and play it when ready
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null && track.isCacheable() && !track.type.isLive())
					{
						// Separate IdGenerator request codes keep each PendingIntent distinct,
						// since the system treats PendingIntents whose intents differ only in
						// extras as the same and would reuse one.
						int requestCode = IdGenerator.nextId();
						String title = track.title;
						Intent autoPlayIntent = new Intent("com.music.ciumeira.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
						if(playlist != null)
						{
							autoPlayIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_ID", playlist.id);
						}
						autoPlayIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_MANAGER_PREFIX", Audio498911_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
						{
							autoPlayIntent.putExtra("com.music.ciumeira.extra.TITLE", title);
						}

						// intent that loads the playlist
						Intent loadPlaylistIntent = Audio498911_PlaylistManager.loadIntent(this, "Audio498911_playlist.json");
						// The nested PendingIntent lets the play request reload the saved playlist
						// file if the playlist is not in memory when the download finishes.
						autoPlayIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if(playPendingIntent != null)
						{
							if(cacheService != null)
							{
								// A bound cache service downloads directly and fires the play
								// intent when ready; otherwise the same request goes out as a
								// DOWNLOAD intent that starts the service.
								cacheService.download(track.uri, false, true, playPendingIntent);
							}
							else
							{
								// ask service to cache the item, and play it when ready
								Intent serviceIntent = new Intent("com.music.ciumeira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.music.ciumeira.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.music.ciumeira.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.music.ciumeira.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Shown when getService returns no PendingIntent; the item still counts as
						// handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}

			case 12: // download the selected item
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null && track.isCacheable() && !track.type.isLive())
					{
						if(cacheService != null)
						{
							cacheService.downloadDefault(track.uri);
							return true;
						}
						else
						{
							// ask service to download the item for caching
							Intent serviceIntent = new Intent("com.music.ciumeira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.music.ciumeira.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.music.ciumeira.extra.AUTOPLAY", false);
							startService(serviceIntent);
							return true;
						}
					}
				}
				break;
			}

			case 13: // cancel downloading the selected item
			{
				if(playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null)
					{
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15: // play the selected item
			{
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: // pause the selected item
			{
				// Pause and stop only apply when this list is the one the service plays and the
				// long-pressed row is its current track; any other row falls through to the final
				// return true.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}

			case 17: // stop the selected item
			{
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			}

			case 18: // rewind the selected item to the start
			{
				if(audioService != null && playlist != null)
				{
					boolean changed = false;
					// On the current track of this list the player seeks to the start as well; for
					// other rows only the cache service's stored progress is zeroed.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);

						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if(changed)
					{
						// trigger display update
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19: // delete selected item from the cache
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null)
					{
						// Deleting works with or without a bound cache service; without one a
						// DELETE intent starts the service with the uri.
						if(cacheService != null)
						{
							cacheService.deleteCached(track.uri);
							return true;
						}
						else
						{
							// schedule a delete operation for the cache service
							Intent serviceIntent = new Intent("com.music.ciumeira.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.music.ciumeira.extra.FROM_URI", track.uri);
							startService(serviceIntent);
							return true;
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Every break in the switch ends here, so any handled group counts as consumed even when
		// its action did nothing.
		return true;
	}

	/**
	 * Before Android M the permission is granted at install, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code picks the sound type; on cancellation the grant array is empty and
		// nothing is set. Both pending fields are cleared afterwards whatever the outcome.
		switch(requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_FOR_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_FOR_ALARM:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// reset permission indicators
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen the permission is checked again; if granted, the
		// stored action is retried through setAsSound's storage check, otherwise the pending
		// action is dropped.
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					// retry now that the permission is held
					setAudioWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on every start so changes made elsewhere take
		// effect.
		streamMode = PodcastPreferences.getPlayerType(this);

		// the audio service may already be bound
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.music.ciumeira.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.ciumeira.broadcast.STATE_CHANGED");
			filter.addAction("com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.music.ciumeira.broadcast.POSITION_CHANGED");
			filter.addAction("com.music.ciumeira.broadcast.TRACK_CHANGED");
			filter.addAction("com.music.ciumeira.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.ciumeira.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.music.ciumeira.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.music.ciumeira.Audio498911.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	private void savePlaylist()
	{
		// The playlist goes to the manager through the static setCurrentPlaylist before the
		// service starts, since the SAVE intent carries only the file name.
		Intent intent = new Intent("com.music.ciumeira.Audio498911.PlaylistManager.action.SAVE", null,
				this, Audio498911_PlaylistManager.class);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio498911_playlist.json");

		Audio498911_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopTitleBlink();

		// An expandable list is saved on each stop unless the manager is already saving.
		if(playlistExpandable && !Audio498911_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true /*mayInterruptIfRunning*/);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again; receivers are unregistered
		// so no broadcast reaches the stopped UI.
		if(serviceBound)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// A still-running track info task is cancelled so its callback does not act on a destroyed
		// activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playlist state are saved on every pause, which also covers the
		// paths that end in onStop.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate; the dialog scroll position is only
		// captured while the info dialog is showing.
		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		// called when activity restarts after being stopped
		super.onRestart();

		// Only lists managed by the manager service are re-synced: a list left EXPANDED is
		// expanded again, and a SAVED one is reloaded if the file is under 24 hours old.
		if(playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio498911_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// reload the playlist from the saved file
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar color; the text color is still applied either way.
		if(toolbarColor != -1)
		{
			// use the toolbar color as background of the music controls
			this.toolbarColor = toolbarColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio498911_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// class names that this activity can use as parent
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent screen can be reached is decided by the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void refreshTrackList()
	{
		if(recyclerView == null)
		{
			return;
		}
		// The adapter is created once and reused later with the new list, so scroll state and view
		// holders survive reloads.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498911));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// go back to where user left off the list
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// The saved first visible row from savePlaybackState is restored, defaulting to the
			// top.
			int firstVisible = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		// start a requested track if the player is available
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean audioPlaylistUnchanged = playlist.isSameAs(audioService.getPlaylist());

				// A requested track only starts when the service is preparing or paused on another
				// list; for example if the service is playing, the request is dropped and the
				// index is still cleared below.
				if(audioService.isPreparing() || (audioService.isPaused() && !audioPlaylistUnchanged))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if(!autoPlayPending)
				{
					return;
				}

				boolean audioPlaylistUnchanged = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isPreparing() || (audioService.isPaused() && !audioPlaylistUnchanged))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// One shared preferences file for the repeat and shuffle modes, separate from
		// getPreferences, which holds this activity's own list position.
		return getSharedPreferences("com.music.ciumeira.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// get last repeat mode selected
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// getString's default keeps the value non-null, so the fallbacks below are reached
			// only when prefs is null; valueOf throws if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// if no repeat mode saved, get it from the current playlist
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				return playlist.repeatMode;
			}
			else if(audioService != null)
			{
				return audioService.getRepeatMode();
			}
			else
			{
				return Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		// get last shuffle mode selected
		if(prefs != null)
		{
			// Same pattern as getRepeatMode: the saved name defaults to SEQUENTIAL and valueOf
			// throws on a name that is not a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// if no shuffle mode saved, get it from the current playlist
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
			{
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the position of the list and the playlist state.
	 */
	private void savePlaybackState()
	{
		if(layoutManager == null)
		{
			return;
		}

		// -1 means no row is fully visible, which is stored as 0 so restoring scrolls to the top.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstVisible == -1)
		{
			firstVisible = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs == null)
		{
			return;
		}
		SharedPreferences.Editor edit = prefs.edit();
		if(edit == null)
		{
			return;
		}
		edit.putInt("listIndex", firstVisible);
		if(playlist != null)
		{
			edit.putString("playerState", playlist.playerState.name());
			edit.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the state is on disk before the activity goes further.
		edit.commit();
	}

	private boolean isPlayingThisPlaylist()
	{
		// False while the service is unbound or the playlist has not loaded, so callers treat
		// those cases like another list playing.
		if(audioService == null || playlist == null)
		{
			return false;
		}
		if(!playlist.isSameAs(audioService.getPlaylist()))
		{
			return false;
		}
		return true;
	}

	private boolean hasPhoneHardware()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// no phone hardware means a wifi-only device
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			int color;
			// OFF uses the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in
			// primaryColor, and ALL_TRACKS the plain icon ending with a primaryColor filter from
			// the shared call below.
			switch(mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			int color;
			// SHUFFLE keeps whatever icon is set and only recolors it to primaryColor; SEQUENTIAL
			// resets the icon and uses secondaryColor.
			switch(mode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The request code and position are stored before the dialog so onActivityResult can retry;
	 * declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position)
	{
		// save state so we can retry when user grants the permission
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;

		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the system write-settings page for this app
							// only.
							intent.setData(Uri.parse("package:com.music.ciumeira"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}

						// declined, so clear the pending action
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void playTrackAt(int trackIndex)
	{
		// The index is set on the playlist even when playback cannot start, so the selection moves
		// anyway.
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		// The item is looked up through the adapter; without an item or a bound service nothing is
		// sent.
		if(item != null && audioService != null)
		{
			// make sure the service knows what list to use
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnReady(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// Clearing the cached title view makes refreshPlayerUi treat the title as unset and
			// take the service's title.
			trackTitleView = null;

			// bind to the service if not bound yet
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void stopTitleBlink()
	{
		// The time view is forced visible, so a blink stopped mid-cycle never leaves it hidden.
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Shuffling reorders the activity's list; the service's list is shuffled separately
			// only when it is a different instance, so a shared list is not shuffled twice.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// keep the audio service's list in the same mode
		Playlist audioPlaylist;
		if(audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		else
		{
			audioPlaylist = null;
		}
		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.isSameInstance(playlist) : true))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// save new mode for future lists
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				// The mode name is stored so getShuffleMode and future lists start in it.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		// show message
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			// Repeat goes to the service through setRepeatMode and to the activity's list
			// directly, then into preferences for future lists.
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save new mode for future lists
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		// show message
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Brings the player controls in line with the audio service.
	 */
	private void refreshPlayerUi()
	{
		// The seek bar is looked up on each call, and if the layout lacks it nothing else is
		// refreshed.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null)
		{
			return;
		}

		if(audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);

			if(audioService.hasTrack())
			{
				// set track maximum
				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when no title view is cached, no status
				// is stored, or the placeholder shows, so a message set by a broadcast is not
				// overwritten.
				if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				// set progress
				String timeText;
				int position = audioService.getPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int duration = audioService.getDuration();
				// A duration of -1 shows as 0:00.
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if(audioService.isPlaying())
				{
					// keep the progress bar updated
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				// clear seekbar
				seekBar.setProgress(0);
			}

			// seek when the user moves the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only when this list is the one playing; the time
					// text follows the thumb either way.
					if(fromUser && audioService != null)
					{
						if(isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else // the player is not playing this list
		{
			// With another list or no list playing, the controls are disabled and cleared and the
			// list redraws so no row looks active.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playEnabled)
	{
		// show the play button if a different list is playing
		playEnabled = playEnabled && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playEnabled)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playEnabled)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// One Toast is reused so a new message replaces the shown one instead of queuing
			// behind it.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is set before the view lookup, so the text is kept for state saving even if
		// the view is missing.
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			switch(view.getId())
			{
				case R.id.play:
				{
					// The current list is handed to the service before play, so the service plays
					// this list from the playlist's current index, or 0 without a playlist.
					if(audioService != null)
					{
						// make sure the service knows what list to use
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						serviceIntent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if(audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}

				case R.id.stop:
				{
					if(audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}

				case R.id.prev:
				{
					// pass this command to the player service
					if(isPlayingThisPlaylist())
					{
						Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else
					{
						if(playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next:
				{
					// pass this command to the player service
					if(isPlayingThisPlaylist())
					{
						Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else
					{
						if(playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// Each tap toggles shuffle based on the saved mode, not on the playlist's
					// field.
					if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Each tap cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
					// a toast for the new mode.
					switch(repeatMode)
					{
						case OFF:
						{
							applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}

						default:
							break;
					}
					break;
				}

				default:
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private String getSoundTypeName(int type)
	{
		int resID = 0;
		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resID);
	}

	/**
	 * @param uri the uri to check
	 * @return true if the uri differs from the last bad one
	 */
	private boolean isNewBadHtml(String uri)
	{
		// A null uri is never new; while lastBadHtml is null any non-null uri counts as new.
		return uri != null && !uri.equals(lastBadHtml);
	}


	/**
	 * The track info request is done: forget its task and item, as showListenerStats does.
	 */
	void resetTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info starts at the top of the dialog, as in showListenerStats.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info callback just before it shows the dialog; the stream path (showListenerStats)
	 * needs no such preparation, so there is nothing to do.
	 */
	void setupForTrackInfoOrListenerStats()
	{
	}

	void showListenerStats(final AudioItem item, final ListenerStats stats)
	{
		// The request is cleared at once, and the dialog switch is posted to the handler so it
		// runs on the UI thread even when called from a loader callback.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// get rid of the progress dialog
					removeDialog(3);

					setStreamTrackInfo(item, stats);
					trackInfoScrollY = 0;

					// remember that we're showing the track info
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcastInfo;
		// Stats are used unless null or identical to the ListenerStats.empty() result; a
		// description adds two line breaks after the title, for example title "T" and description
		// "D" give "T", blank line, "D".
		if(stats != null && stats != ListenerStats.empty())
		{
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = stats.description().length() > 0 ? item.title + newLine + newLine + stats.description() : item.title;
			// Builds one line each for online status, current and unique listeners, peak, maximum
			// and bitrate, separated by the platform line separator.
			shoutcastInfo = new StringBuilder()
					.append(getString(stats.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Streams have no artist, album or year, so those fields are emptied and dialog 2 hides
		// their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Brings the audio service's playlist state over to the given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null)
			{
				// Only the service's list state is carried over; if that list matches neither the
				// field nor the new list, the service keeps its own list and nothing is handed
				// over.
				Playlist.resetState();

				if(!oldPlaylist.matches(playlist))
				{
					if(!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					// When the service's list has no current index or its current item differs
					// from what the service plays, the index is found in the new list by item and
					// then by uri; for example a stale index 3 with the service on item X gives
					// the new list's index of X.
					if(currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// find the item the audio service is playing
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if(currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An invalid index such as -1 leaves the new list's own current index
					// unchanged.
					if(newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever the service had a list, so the new list
				// shows whether the service is playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFilePresent(String filePath)
	{
		// A record counts as present only with a bound cache service and a non-empty name whose
		// resolved cache path exists on disk.
		return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getCachePath(filePath)).exists();
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.music.ciumeira.Audio498911.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio498911_PlaylistManager.class);

		// An empty list with the saved modes is placed in the manager first; the manager fills it
		// from the four resource arrays named below and saves the result to the JSON file.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio498911/playlist_931898_798737_498911";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio498911_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498911_track_files);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498911_track_titles);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498911_track_descriptions);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498911_track_types);

		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio498911_playlist.json");
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	private void startRefreshSpinner()
	{
		// Without the menu item the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// start it once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The pending request is cleared as well, so a later menu rebuild does not restart a
		// finished spinner.
		startProgressWhenReady = false;
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.music.ciumeira.Audio498911.PlaylistManager.action.LOAD", null,
				this, Audio498911_PlaylistManager.class);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio498911_playlist.json");
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share text for a track.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistFound = artist != null && artist.length() > 0;
				boolean albumFound = album != null && album.length() > 0;
				boolean yearFound = year != null && year.length() > 0;
				// With metadata the title gets a parenthesised list in artist, album, year order,
				// for example title "T", artist "A", year "Y" give "T (A, Y)"; the uri is appended
				// after a space, and the whole text goes into the listening_to string.
				if(artistFound || albumFound || yearFound)
				{
					message = title + " (";
					if(artistFound)
					{
						message += artist;
						if(albumFound)
						{
							message += ", " + album;
						}
						if(yearFound)
						{
							message += ", " + year;
						}
					}
					else // no artist
					{
						if(albumFound)
						{
							message += album;
							if(yearFound)
							{
								message += ", " + year;
							}
						}
						else if(yearFound) // no artist or album
						{
							message += year;
						}
					}
					message += ")";
				}
				else // no artist, album, or year
				{
					message = title;
				}
				if(item.hasUri())
				{
					if(message.length() > 0)
					{
						message += " ";
					}
					message += item.uri;
				}
			}
			else // no title
			{
				// Without a title only the uri is used; with neither, listening_to gets an empty
				// argument.
				if(item.uri != null && item.uri.length() > 0)
				{
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	private void setAudioWithPermission(int requestCode, int position)
	{
		// save state so we can retry when user grants the permission
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The stored request code is read when the button is clicked,
									// so it must not change while the dialog is open.
									ActivityCompat.requestPermissions(Audio498911.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								}

								// declined, so clear the pending action
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// Without a rationale the system dialog opens directly; either way the method
				// returns and the result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			// wait for the permission result
			return;
		}
		else
		{
			// already have permission
			switch(requestCode)
			{
				// With the permission already held, the sound is set at once and the pending
				// fields are cleared below.
				case REQUEST_WRITE_EXTERNAL_FOR_RINGTONE:
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
					}

				case REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION:
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
					}

				case REQUEST_WRITE_EXTERNAL_FOR_ALARM:
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
						break;
					}

				default:
					break;
			}
		}

		// reset permission indicators
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void setAsSound(int index, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and phone hardware for ringtones; each failure shows a toast and sends nothing.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// make sure there's a playlist
		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if(item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// a live stream can't be used as sound
		if(item.type.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// a ringtone needs phone hardware
		if(!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The playlist name goes along as the asset folder, matching the path built in
		// onPrepareDialog.
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_FOLDER", playlist.name);
		serviceIntent.putExtra("com.music.ciumeira.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}

	private void applyThemeColors(int textColor)
	{
		// without a text color, take it from the toolbar theme
		if(textColor == -1)
		{
			int toolbarThemeID = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if(toolbarThemeID != 0)
			{
				textColor = ThemeUtils.primaryOf(ThemeUtils.themeStyle(this, toolbarThemeID));
				primaryColor = textColor;
			}
		}
		else
		{
			primaryColor = textColor;
		}
		// secondaryColor defaults to primaryColor and is derived from the toolbar theme when one
		// resolves; the shuffle and repeat indicators use it, everything else uses primaryColor.
		secondaryColor = primaryColor;
		int toolbarThemeID = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if(toolbarThemeID != 0)
		{
			secondaryColor = ThemeUtils.secondaryOf(ThemeUtils.themeStyle(this, toolbarThemeID), primaryColor);
		}

		// play button
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// pause button
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// title text
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		// current time text
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		// previous button
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// next button
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// shuffle indicator
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// repeat indicator
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// total time text
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}
}
