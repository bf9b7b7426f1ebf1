package com.music.ciumeira;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio screens Audio496629, Audio498871 and Audio499088, in the form of their siblings (Audio498911): the
 * track list through the screen's playlist manager (LOAD on open, EXPAND when not loaded or on refresh, SAVE on
 * stop), playback through AudioService, and the track info dialog (dialogs 2 and 3) through the screen's
 * StatsListener, TrackInfoCallback, TrackInfoFallback and TrackInfoFailure. They have no ringtone, row share or
 * download items. Each screen gives its ids, resources, playlist manager and track info callbacks.
 */
public abstract class AudioPlaylistActivity extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String MANAGER_EXTRA = "com.music.ciumeira.PlaylistManager.extra.";

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//
	// What each screen gives
	//

	// the playlist manager's actions and broadcasts start with this
	protected abstract String getManagerPrefix();

	protected abstract Class<?> getManagerClass();

	protected abstract boolean isManagerLoading();

	protected abstract boolean isManagerExpanding();

	protected abstract boolean isManagerSaving();

	protected abstract PlaylistStatus getManagerStatus();

	protected abstract Playlist getManagerPlaylist();

	protected abstract void setManagerPlaylist(Playlist playlist);

	// the file the playlist manager saves the playlist to
	protected abstract String getPlaylistFile();

	// the folder of the asset tracks
	protected abstract String getPlaylistFolder();

	protected abstract int getTitleResId();

	protected abstract int getTrackFilesResId();

	protected abstract int getTrackTitlesResId();

	protected abstract int getTrackDescriptionsResId();

	protected abstract int getTrackTypesResId();

	protected abstract int getRowLayoutResId();

	// the track info callbacks (the screen's StatsListener, TrackInfoCallback, TrackInfoFallback, TrackInfoFailure)
	protected abstract AsyncUrlLoader.Listener newStatsListener(AudioItem item);

	protected abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	protected abstract Runnable newTrackInfoFallback(AudioItem item);

	protected abstract Runnable newTrackInfoFailure();

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlayingThisPlaylist())
			{
				// another playlist is playing, so ignore its broadcasts
				return;
			}

			if("com.music.ciumeira.broadcast.STATE_CHANGED".equals(action))
			{
				switch(AudioService.PlayerState.valueOf(intent.getStringExtra("com.music.ciumeira.extra.STATE")))
				{
					case Preparing:
						setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						clearProgress();
						break;

					case Stopped:
						clearProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// clear title if player was stopped externally
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						titleBlinker.start();
						break;
				}
				refreshRows();
			}
			else if("com.music.ciumeira.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.music.ciumeira.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.music.ciumeira.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if("com.music.ciumeira.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.music.ciumeira.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				if(takeManagerPlaylist())
				{
					// save the playlist
					savePlaylist();

					refreshPlayerUi();
					if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						titleBlinker.start();
					}
				}
			}
			else if((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// start the expansion process
				expandPlaylist();
			}
			else if((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				takeManagerPlaylist();
				stopRefreshSpinner();
			}
			else if((getManagerPrefix() + "broadcast.ERROR").equals(action))
			{
				if(PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS")))
				{
					stopRefreshSpinner();
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	// fallback name for the share text when no track can be described
	private int appNameResId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// options menu item we need to manipulate
	private MenuItem refreshMenuItem;

	private boolean playlistExpandable;
	private int autoPlayTrackIndex = -1;

	private Playlist playlist;

	private boolean serviceBound;
	private boolean serviceBindRequested = false;
	private AudioService audioService;

	// track info
	private View trackInfoView;
	/*package*/ boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/*package*/ int trackInfoScrollY;

	/*package*/ AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/*package*/ volatile String lastBadHtml;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Toast toast = null;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private String statusText;

	private final Handler handler = new Handler();

	// connection to audio service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				titleBlinker.start();
			}

			// make sure we use the current playlist, if any
			if(playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				if(oldPlaylist != null && oldPlaylist.size() != 0)
				{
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

				if(autoPlayTrackIndex >= 0)
				{
					// play a particular track
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
				}
			}

			// make sure we have latest shuffle/repeat mode
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// blinks the current time while playback is paused
	private boolean titleBlinkVisible = false;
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
		@Override
		public final void run()
		{
			if(audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				seekBar.setProgress(position != -1 ? position : 0);
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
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
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set the activity title
		setToolbarTitle(getTitleResId());

		// create the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		stub.inflate();

		for(int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
		{
			findViewById(id).setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1) appNameResId = AppDefaults.getAppNameResId(this);

		boolean getTrackInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfo = showingTrackInfo || pendingTrackItem != null;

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

		// a track to play, asked for by the incoming intent
		autoPlayTrackIndex = getIntent().getIntExtra("AutoPlayTrack", -1);

		if(!isManagerLoading())
		{
			playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());

			if(playlistExpandable)
			{
				// load the playlist: a saved file up to a day old, of any age when the track info is shown again
				needRefreshAction = true;
				loadPlaylist(!getTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// build the list directly
				Playlist.PlaylistBuilder builder = newPlaylistBuilder().withResources(this, getTrackFilesResId(),
						getTrackTitlesResId(),
						getTrackDescriptionsResId(),
						getTrackTypesResId());
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());
			}
			if(isManagerExpanding())
			{
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the ad
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// use theme to set the foreground colors until we get the toolbar color
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2: // the track info
			{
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

			case 3: // getting the track info
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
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

		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));

				showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				if(showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
				{
					// restore the scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					scrollView.post(new Runnable()
					{
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else if(id == 3)
		{
			AudioItem item = pendingTrackItem;
			if(item == null)
			{
				handler.post(newTrackInfoFailure());
			}
			else if(item.type.isLive())
			{
				// a live stream shows the station's statistics, fetched only for a URL not seen failing before
				if(isNewBadHtml(item.uri))
				{
					AsyncUrlLoader task = new AsyncUrlLoader(newStatsListener(item));
					trackInfoTask = task;
					task.execute(new String[] {item.uri});
				}
				else
				{
					showListenerStats(item, ListenerStats.empty());
				}
			}
			else if(item.isAsset())
			{
				// an audio file stored in the assets folder
				AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
				trackInfoTask = task;
				try
				{
					task.execute(new AssetFileDescriptor[] {getAssets().openFd(playlist.name + "/" + item.uri)});
				}
				catch(IOException e)
				{
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					handler.post(newTrackInfoFallback(item));
				}
			}
			else
			{
				// a remote file
				AsyncLoader task = new AsyncLoader(newTrackInfoCallback(item));
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
			}
		}
	}

	/**
	 * Shows a heading, line and text of the track info dialog when the value is not empty, hides them otherwise.
	 *
	 * @return true if the value is shown
	 */
	private boolean showTrackInfoLine(int headingId, int lineId, int textId, String value)
	{
		boolean shown = value != null && value.length() > 0;
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView)trackInfoView.findViewById(textId);
		text.setText(shown ? value : "");
		text.setVisibility(visibility);
		return shown;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// share what is playing from the toolbar
		MenuItem shareItem = menu.findItem(R.id.share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);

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
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				return true;

			case R.id.share:
			{
				String message = "";
				if(audioService != null && audioService.hasTrack())
				{
					// use the track the player has
					String title = audioService.getTrackTitle();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.hasUri())
					{
						message += (message.length() > 0 ? " " : "") + current.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// use the track that is selected in the list
					message = describeTrack(playlist.getCurrentItem());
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
				return true;
			}

			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;

			// the shuffle entries leave the item to the base class too
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					applyRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
							: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
							: Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			default:
				break;
		}

		// let the base class handle the menu item otherwise
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check the current shuffle and repeat modes
		MenuItem shuffleItem = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		if(shuffleItem != null)
		{
			shuffleItem.setChecked(true);
		}
		Playlist.RepeatMode repeatMode = getRepeatMode();
		MenuItem repeatItem = menu.findItem(repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
				: repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off);
		if(repeatItem != null)
		{
			repeatItem.setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int position)
	{
		if(position >= 0)
		{
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if(position == -1 || item.getGroupId() != 6)
		{
			return super.onContextItemSelected(item);
		}

		// show track info for the selected song, got in a background task
		AudioItem selected = playlist != null ? playlist.getItem(position) : null;
		if(selected != null)
		{
			pendingTrackItem = selected;
			showDialog(3);
		}
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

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
			filter.addAction("com.music.ciumeira.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(getManagerPrefix() + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopTitleBlink();

		if(playlistExpandable && !isManagerSaving())
		{
			savePlaylist();
		}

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
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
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
		savePlaybackState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onRestart()
	{
		// called when activity restarts after being stopped
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = getManagerStatus();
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
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if(toolbarColor != -1)
		{
			// use the toolbar color as background of the music controls
			findViewById(R.id.music_controls).setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(getTitleResId());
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

	//
	// Playlist
	//

	/**
	 * A builder for this screen's playlist, with the saved modes.
	 */
	private Playlist.PlaylistBuilder newPlaylistBuilder()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = getPlaylistFolder();
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		return builder;
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass());
		intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFile());
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Has the playlist manager build the playlist from the track arrays (fetching the remote playlists) and save it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getManagerClass());

		setManagerPlaylist(newPlaylistBuilder().build());

		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", getTrackFilesResId());
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", getTrackTitlesResId());
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", getTrackTypesResId());
		intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFile());
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, getManagerClass());
		intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFile());

		setManagerPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Takes the playlist the manager loaded or expanded, with the saved modes, into the list and the player.
	 *
	 * @return false if the manager holds no playlist
	 */
	private boolean takeManagerPlaylist()
	{
		// if audio service is already playing list, make sure we hand it the new list later on
		boolean audioPlaying = audioService != null
				&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

		Playlist loadedPlaylist = getManagerPlaylist();
		if(loadedPlaylist == null)
		{
			return false;
		}
		playlist = loadedPlaylist;
		playlist.repeatMode = getRepeatMode();
		playlist.shuffleMode = getShuffleMode();

		syncServicePlaylist(playlist);

		// now that the data is in memory, load it into the list
		refreshTrackList();

		// make sure we have latest shuffle/repeat mode
		updateShuffleIcon(playlist.shuffleMode);
		updateRepeatIcon(playlist.repeatMode);

		if(audioPlaying)
		{
			// load the player with this new list, without starting it
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
		return true;
	}

	/**
	 * Brings the audio service's playlist state over to the given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService == null)
		{
			return;
		}
		Playlist oldPlaylist = audioService.getPlaylist();
		if(oldPlaylist != null)
		{
			Playlist.resetState();

			if(!oldPlaylist.matches(newPlaylist))
			{
				if(!oldPlaylist.isSameAs(newPlaylist))
				{
					return;
				}
				int currentIndex = oldPlaylist.getCurrentIndex();
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), currentItem))
				{
					// find the item the audio service is playing
					currentIndex = -1;
					if(currentItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentItem);
						if(currentIndex == -1)
						{
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
				}
				if(newPlaylist.isValidIndex(currentIndex))
				{
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void refreshTrackList()
	{
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutResId()));
		}
		else
		{
			adapter.setPlaylist(playlist);
		}

		// go back to where user left off the list
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));

		// start a requested track if the player is available
		if(playlist != null && audioService != null && autoPlayTrackIndex >= 0)
		{
			boolean audioPlaylistUnchanged = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isPreparing() || (audioService.isPaused() && !audioPlaylistUnchanged))
			{
				playTrackAt(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		}
	}

	private void refreshRows()
	{
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the position of the list and the playlist state.
	 */
	private void savePlaybackState()
	{
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
		edit.putInt("listIndex", firstVisible != -1 ? firstVisible : 0);
		if(playlist != null)
		{
			edit.putString("playerState", playlist.playerState.name());
			edit.putInt("currentTrack", playlist.getCurrentIndex());
		}
		edit.commit();
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	//
	// Player
	//

	private void playTrackAt(int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if(item != null && audioService != null)
		{
			// make sure the service knows what list to use
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnReady(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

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

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.play:
				if(audioService != null)
				{
					// make sure the service knows what list to use
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
				break;

			case R.id.pause:
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.prev:
			case R.id.next:
			{
				boolean next = view.getId() == R.id.next;
				if(isPlayingThisPlaylist())
				{
					// pass this command to the player service
					startService(new Intent(next ? audioService.getNextAction() : audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					// move the selection in the list
					if(next)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
					}
					else
					{
						playlist.previous();
					}
					refreshRows();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle:
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// OFF, then one track, then all tracks
				switch(getRepeatMode())
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;

			default:
				break;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.music.ciumeira.AudioActivity", Context.MODE_PRIVATE);
	}

	// the last repeat mode selected
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	// the last shuffle mode selected
	private Playlist.ShuffleMode getShuffleMode()
	{
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// keep the audio service's list in the same mode
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && !audioPlaylist.isSameInstance(playlist))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// save new mode for future lists
		getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();

		showToast(message);
	}

	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save new mode for future lists
		getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();

		showToast(message);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		imageView.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		imageView.setColorFilter(mode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		imageView.setImageResource(R.drawable.ic_shuffle_black_24dp);
		imageView.setColorFilter(mode == Playlist.ShuffleMode.SEQUENTIAL ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Brings the player controls in line with the audio service.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);

			if(audioService.hasTrack())
			{
				// set track maximum
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				// set progress
				int position = audioService.getPosition();
				seekBar.setProgress(position != -1 ? position : 0);
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if(audioService.isPlaying())
				{
					// keep the progress bar updated
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// seek when the user moves the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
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
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			refreshRows();
		}
	}

	private void clearProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playEnabled)
	{
		// show the play button if a different list is playing
		playEnabled = playEnabled && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		playButton.setVisibility(playEnabled ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playEnabled ? View.VISIBLE : View.GONE);
	}

	private void stopTitleBlink()
	{
		if(currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		trackTitleView.setText(text);
	}

	private void setTotalTimeText(String timeString)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		totalTimeView.setText(timeString);
	}

	private void setCurrentTimeText(String timeString)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		currentTimeView.setText(timeString);
	}

	/**
	 * The icons and texts of the music controls in the foreground color; -1 takes it from the toolbar theme.
	 */
	private void applyThemeColors(int textColor)
	{
		int toolbarThemeID = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if(textColor != -1)
		{
			primaryColor = textColor;
		}
		else if(toolbarThemeID != 0)
		{
			primaryColor = ThemeUtils.primaryOf(ThemeUtils.themeStyle(this, toolbarThemeID));
		}
		secondaryColor = toolbarThemeID != 0 ? ThemeUtils.secondaryOf(ThemeUtils.themeStyle(this, toolbarThemeID), primaryColor)
				: primaryColor;

		for(int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next})
		{
			((ImageView)findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		for(int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat})
		{
			((ImageView)findViewById(id)).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		for(int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
		{
			((TextView)findViewById(id)).setTextColor(primaryColor);
		}
	}

	//
	// Track info
	//

	/**
	 * @param uri the uri to check
	 * @return true if the uri differs from the last bad one
	 */
	private boolean isNewBadHtml(String uri)
	{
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
	 * The third step before the track info dialog; the stream path (showListenerStats) takes no such step,
	 * so there is nothing to do.
	 */
	void setupForTrackInfoOrListenerStats()
	{
	}

	void showListenerStats(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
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
			}
		});
	}

	private void setStreamTrackInfo(AudioItem item, ListenerStats stats)
	{
		trackInfoTitle = item.title;
		trackInfoShoutcast = "";
		if(stats != null && stats != ListenerStats.empty())
		{
			String newLine = System.getProperty("line.separator");

			if(stats.description().length() > 0)
			{
				trackInfoTitle = item.title + newLine + newLine + stats.description();
			}
			trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
					+ newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners)
					+ newLine + getString(R.string.metadata_max_listeners, stats.maxListeners)
					+ newLine + getString(R.string.metadata_bitrate, stats.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	//
	// Options menu helpers
	//

	private void startRefreshSpinner()
	{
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
		startProgressWhenReady = false;
	}

	/**
	 * Builds the share text for a track: its title, then its artist, album and year in brackets, then its address.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				StringBuilder details = new StringBuilder();
				for(String detail : new String[] {item.artist, item.album, item.year})
				{
					if(detail != null && detail.length() > 0)
					{
						details.append(details.length() > 0 ? ", " : "").append(detail);
					}
				}
				message = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
				if(item.hasUri())
				{
					message += " " + item.uri;
				}
			}
			else if(item.uri != null)
			{
				// no title
				message = item.uri;
			}
		}
		return getString(R.string.listening_to, message);
	}
}
