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
 * An audio screen in the form of its siblings (Audio498911): its track list through Audio499088_PlaylistManager
 * (LOAD on open, EXPAND when not loaded or on refresh, SAVE on stop), playback through AudioService, and the
 * track info dialog through Audio499088Closure16..19. It has no ringtone, share-row or download items.
 */
public class Audio499088 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	//
	// Variables & Classes
	//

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
				String playerState = intent.getStringExtra("com.music.ciumeira.extra.STATE");

				intent.getIntExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlayerState.valueOf(playerState))
				{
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
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// update controls
						refreshPlayerUi();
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
							titleBlinker.start();
						}
						break;
					}

					default:
						break;
				}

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

			if("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// if audio service is already playing list, make sure we
				// hand it the new list later on
				boolean audioPlaying = audioService == null ? false :
						audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

				// make sure playlist has the saved modes
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio499088_PlaylistManager.getCurrentPlaylist();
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

					// save the playlist
					savePlaylist();

					if(audioPlaying)
					{
						// load the player with this new list, without starting it
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if(titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// start the expansion process
				expandPlaylist();
			}
			else if("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// if audio service is already playing list, make sure we
				// hand it the new list later on
				boolean audioPlaying = audioService == null ? false :
						audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

				// make sure playlist has the saved modes
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio499088_PlaylistManager.getCurrentPlaylist();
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
			else if("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.music.ciumeira.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioReceiver;

	// fallback name for the share text when no track can be described
	private int appNameResId = -1;

	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// options menu items we need to manipulate
	private MenuItem refreshMenuItem;

	private boolean playlistExpandable;

	private int autoPlayTrackIndex = -1;

	private Playlist playlist;

	private boolean serviceBound;
	private boolean serviceBindRequested = false;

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

	private AudioService audioService;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Toast toast = null;
	private int primaryColor = 0xdfffffff;

	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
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
					seekBar.postDelayed(Audio499088.this.progressRunnable, 1000L);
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
		setToolbarTitle(R.string.Audio499088_activity_title);

		// create the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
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
			getTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				getTrackInfo = true;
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
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
		}

		if(!Audio499088_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio499088_track_types, R.array.Audio499088_track_files);

			if(playlistExpandable)
			{
				// load the playlist
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !getTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// build the list directly
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio499088/playlist_931898_798737_499088";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio499088_track_files,
						R.array.Audio499088_track_titles,
						R.array.Audio499088_track_descriptions,
						R.array.Audio499088_track_types);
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
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio499088_track_types, R.array.Audio499088_track_files);
			}
			if(Audio499088_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);

		// use theme to set the foreground colors until we get the toolbar color
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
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
				if(titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				if(showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
				{
					// restore the scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
					{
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
		}
		else if(id == 3)
		{
			AudioItem item = pendingTrackItem;
			if(item != null)
			{
				if(item.type.isLive())
				{
					if(isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						Audio499088Closure16 callback = new Audio499088Closure16(this, item);
						AsyncUrlLoader task = new AsyncUrlLoader(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showListenerStats(item, ListenerStats.empty());
					return;
				}

				pendingTrackItem = item;
				Audio499088Closure17 callback = new Audio499088Closure17(this, item);
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist.name;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null)
						{
							handler.post(new Audio499088Closure18(this, item));
						}
						return;
					}
				}
				AsyncLoader task = new AsyncLoader(callback);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			if(handler != null)
			{
				handler.post(new Audio499088Closure19(this));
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
		View heading = trackInfoView.findViewById(headingId);
		if(heading != null)
		{
			heading.setVisibility(visibility);
		}
		View line = trackInfoView.findViewById(lineId);
		if(line != null)
		{
			line.setVisibility(visibility);
		}
		TextView text = (TextView)trackInfoView.findViewById(textId);
		if(text != null)
		{
			if(shown)
			{
				text.setText(value);
			}
			text.setVisibility(visibility);
		}
		return shown;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// share what is playing from the toolbar
		MenuItem item = menu.findItem(R.id.share);
		if(item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}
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
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.refresh:
			{
				processed = true;

				// save the playback state
				savePlaybackState();

				expandPlaylist();

				break;
			}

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
					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.hasUri())
					{
						if(message.length() > 0)
						{
							message += " ";
						}
						message += item2.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// use the track that is selected in the list
					AudioItem item2 = playlist.getCurrentItem();
					message = describeTrack(item2);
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
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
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
		if(position < 0)
		{
			return;
		}
		playTrackAt(position);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		int selectedMode = item.getGroupId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch(selectedMode)
		{
			case 6: // show track info for selected song
			{
				if(playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null)
					{
						// get track info in a background task
						pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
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
			filter.addAction("com.music.ciumeira.broadcast.TRACK_CHANGED");
			filter.addAction("com.music.ciumeira.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.music.ciumeira.Audio499088.PlaylistManager.broadcast.ERROR");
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
		Intent intent = new Intent("com.music.ciumeira.Audio499088.PlaylistManager.action.SAVE", null,
				this, Audio499088_PlaylistManager.class);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio499088_playlist.json");

		Audio499088_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Audio499088_PlaylistManager.isSavingOrExpanding(this))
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
	protected void onRestart()
	{
		// called when activity restarts after being stopped
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio499088_PlaylistManager.readStatus(this);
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
	protected void onToolbarSwatchReady(int defaultColor, int accentColor)
	{
		if(defaultColor != -1)
		{
			// use the toolbar color as background of the music controls
			toolbarColor = defaultColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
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
		return getString(R.string.Audio499088_activity_title);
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
		return sharedHelper.isReachable(this, "material");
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
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio499088));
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
			int firstVisible = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}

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

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.music.ciumeira.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// get last repeat mode selected
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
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
		edit.commit();
	}

	private boolean isPlayingThisPlaylist()
	{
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

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			int color;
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

	private void stopTitleBlink()
	{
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

	/**
	 * @param html the uri to check
	 * @return true if the uri differs from the last bad one
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Only called from the separately compiled track info callbacks.
	 */
	static void access$3300(Audio499088 activity, AudioItem item, ListenerStats stats)
	{
		activity.showListenerStats(item, stats);
	}

	/**
	 * The track info request is done: forget its task and item, as showListenerStats does.
	 */
	static void access$5300(Audio499088 activity)
	{
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * New track info starts at the top of the dialog, as in showListenerStats.
	 */
	static void access$5100(Audio499088 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The third step before the track info dialog; the stream path (showListenerStats) takes no such step,
	 * so there is nothing to do.
	 */
	static void access$5500(Audio499088 activity)
	{
	}

	private void showListenerStats(final AudioItem item, final ListenerStats stats)
	{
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
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcastInfo;
		if(stats != null && stats != ListenerStats.empty())
		{
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = stats.description().length() > 0 ? item.title + newLine + newLine + stats.description() : item.title;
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
				Playlist.resetState();

				if(!oldPlaylist.matches(playlist))
				{
					if(!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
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
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.music.ciumeira.Audio499088.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio499088_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio499088/playlist_931898_798737_499088";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio499088_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499088_track_files);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499088_track_titles);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499088_track_descriptions);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499088_track_types);

		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio499088_playlist.json");
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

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

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.music.ciumeira.Audio499088.PlaylistManager.action.LOAD", null,
				this, Audio499088_PlaylistManager.class);
		intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio499088_playlist.json");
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
				if(item.uri != null && item.uri.length() > 0)
				{
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	private void applyThemeColors(int defaultColor)
	{
		// without a toolbar color, take it from the theme
		if(defaultColor == -1)
		{
			int toolbarThemeID = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if(toolbarThemeID != 0)
			{
				defaultColor = ThemeUtils.primaryOf(ThemeUtils.themeStyle(this, toolbarThemeID));
				primaryColor = defaultColor;
			}
		}
		else
		{
			primaryColor = defaultColor;
		}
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
