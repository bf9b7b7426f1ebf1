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

/**
 * Acts as the click listener for the player buttons and as both adapter callbacks;
 * refreshPlaylistView passes this activity to the PlaylistAdapter for all three roles, so track
 * taps and long-press menus arrive here.
 */
public class Audio498899 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Private constants
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Codes 1 to 3 serve as runtime permission request codes and as pendingRequestCode values, so
     * setAudioWithPermission and onRequestPermissionsResult map each one to the same
     * RingtoneManager type.
     */
    final static private int PERMISSION_REQUEST_RINGTONE       = 1;
    final static private int PERMISSION_REQUEST_NOTIFICATION   = 2;
    final static private int PERMISSION_REQUEST_ALARM          = 3;
    /**
     * Activity result code for the system write-settings screen; onActivityResult matches it to
     * resume a pending ringtone request.
     */
    final static private int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Private static variables
    private static boolean debug = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Private variables
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * replaced or cleared.
     */
    private String   statusText;
    /**
     * ARGB colors whose alpha of 0xdf (223 of 255) gives a slightly translucent white until
     * applyToolbarColors replaces them with theme or toolbar colors.
     */
    private int      iconColor = 0xdfffffff;
    private int      accentColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; playTrack reads it to choose between binding again and refreshing.
     */
    private boolean  serviceBound = false;
    /**
     * Feature switches for the context menu entries; nothing in this class changes them from true.
     */
    private boolean  ringtoneEnabled = true;
    private boolean  notificationEnabled = true;
    private boolean  alarmEnabled = true;
    private boolean  shareEnabled = true;
    private boolean  showShareAction = true;
    /**
     * Toggled by the blink runnable so each run flips the current-time label between shown and
     * hidden.
     */
    private boolean  blinkVisible = false;

    /**
     * Created while the activity is built, so posted runnables run on the UI thread, whichever
     * thread the track info callbacks arrive on.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private AudioServiceReceiver serviceReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
     * by onServiceConnected or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private CacheCallbacks cacheSession;
    /**
     * Read again in every onStart from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Reconciles the activity's playlist with the bound service's playlist and performs any
     * autoplay that was waiting for the connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder is a LocalBinder carrying a reference to the service; later code still
            // checks service for null before using it.
            service = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and title reflect what the service
            // already holds, before the playlist is reconciled below.
            refreshPlayerState();
            // A service already paused on this playlist starts the current-time blink, matching
            // what the Paused broadcast does.
            if (service != null && isPlayingCurrentPlaylist()) // service is playing
            {
                if (service.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }
            if (playlist != null && service != null)
            {
                // Already playing?
                Playlist servicePlaylist = service.getPlaylist();
                // Three cases: an empty service receives this playlist; a service already holding
                // the same playlist gives the activity its own instance; a service on a different
                // playlist is left alone so its playback goes on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) // no playlist in service yet
                {
                    // Send the AudioActivity's playlist to the service but don't start playing it yet
                    // (just prepare for it)
                    service.setPlaylist(playlist);
                    // Preparing without starting: the service takes the playlist but does not play
                    // until a play intent arrives.
                    service.startIndex = 0;
                    service.setPlayOnReady(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) // the service already holds this playlist
                {
                    // Get a reference to the service's playlist
                    playlist = servicePlaylist;

                    service.startIndex = 0;
                    service.setPlayOnReady(false);

                    // The adapter must be pointed at the adopted instance too, or the list would
                    // show the old object's current row.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit AutoPlayTrack wins over the generic pending flag. Both are cleared
                // after use so a later reconnection does not start playback again; for example,
                // AutoPlayTrack=3 plays row 3 once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0); // play first track
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored preferences, not from the service, since
            // getShuffleMode and getRepeatMode read the prefs first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared; the service field keeps its last reference, so callers
            // that check service for null still see it.
            serviceBound = false;
        }
    };

    /**
     * Turns the service's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so nothing is received while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from different playlists
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.music.ciumeira.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.music.ciumeira.extra.STATE");
                int player = intent.getIntExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; Enum.valueOf throws for any
                // other name and for a missing extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                // A new track is being prepared: the title is taken from the service, the pause
                // button shown, the blink stopped and the position reset to 0:00.
                case Preparing:
                    if (service != null)
                        setTrackTitle(service.getTrackTitle());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    break;

                // refreshPlayerState reads duration, position and title from the service and
                // restarts the one-second progress loop.
                case Playing:
                    refreshPlayerState();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Paused shows the play button and blinks the current time until playback resumes
                // or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null)
                        blinkHelper.start();
                    break;

                case Stopped:
                    // onStop sets seekBar to null, so a Stopped broadcast after a restart looks
                    // the view up again before resetting it.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The title is blanked after a stop, unless it already reads "No track", which
                    // is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Rows show each track's play state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.music.ciumeira.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same unit as service.getPosition and
                    // service.getDuration, which set the seek bar's progress and maximum in
                    // refreshPlayerState.
                    int position = intent.getIntExtra("com.music.ciumeira.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.music.ciumeira.extra.NOW_PLAYING_TEXT");
                // Rules: empty or missing text shows "No track"; text arriving while the service
                // is stopped blanks the title unless it already shows "No track"; any other text
                // is shown as sent.
                if (text == null || text.length() == 0)
                {
                    // Nothing is playing, display "No track".
                    text = getString(R.string.no_track);
                }
                else if (service != null)
                {
                    // The service is stopped: clear the title unless it already shows "No track".
                    if (service.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.music.ciumeira.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.music.ciumeira.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the title unchanged; a present one replaces it
                // until the next state or text broadcast.
                String error = intent.getStringExtra("com.music.ciumeira.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.ciumeira.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.music.ciumeira.SetRingtoneService.ERROR".equals(action))
            {
                ;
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

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist, a missing saved playlist triggers expansion, and an expansion error
     * ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, since afterwards playlist refers to the
                // new object; it is true when the service has no playlist or holds the same
                // playlist as the activity.
                boolean isServicePlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                // The loaded playlist carries its own modes, so the user's current choices (read
                // from the prefs) are captured first and written over it.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio498899_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Hands the new playlist to the service while keeping the service's current
                    // track, then redraws the list and icons.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist, with the modes just copied in, back to the JSON file
                    // through the manager.
                    savePlaylist();

                    if (isServicePlaylist)
                    {
                        // Replace the service's playlist with the updated playlist.
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    // The seek bar and title are refreshed because the service may now hold a
                    // different Playlist object.
                    refreshPlayerState();
                    if (service != null && isPlayingCurrentPlaylist()) // playing
                    {
                        if (service.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as the loaded case, but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean isServicePlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio498899_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist)
                    {
                        // Replace the service's playlist with the updated playlist.
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                // The refresh animation is stopped even when no playlist came back, so the spinner
                // cannot keep turning.
                stopRefreshAnimation();
            }
            else if ("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.music.ciumeira.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only expansion starts the refresh animation, so only ERROR_EXPANDING has to
                    // stop it.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * On connection the cache service is given its working file and then merges this activity's
     * own cache file into it; disconnecting drops the reference flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before the merge so the merged entries go into that file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio498899_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the current-time label; starting from blinkVisible false, the first run hides
     * it and the next shows it again. stopBlink always leaves it visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Views cached on first lookup. onStop clears trackTitleView and seekBar so they are found
     * again after a restart, and playTrack clears trackTitleView too.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * While the service plays, this runnable reposts itself on the seek bar every 1000 ms; it
     * stops on its own once isPlaying is false. A position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (service == null)
                return;

            if (seekBar != null)
            {
                int position = service.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (service.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then album, artist and year in parentheses
     * with empty parts left out, then the URL for streams, all wrapped in the listening_to string.
     * For example, title Song, no album, artist Band and year 1999 give "Song (Band, 1999)".
     * Without a title, the URL alone is used, or an empty name when the URL is empty too.
     */
    private String describeTrack(AudioItem track)
    {
        String name = "";
        if (track != null)
        {
            name = track.title;
            if (name != null && name.length() > 0)
            {
                final String album  = track.album;
                final String artist = track.artist;
                final String year   = track.year;

                final boolean hasAlbum  = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear   = year != null && year.length() > 0;

                // The separators depend on which part comes first, so a lone year gives "(1999)"
                // and album plus year gives "(Album, 1999)".
                if (hasAlbum || hasArtist || hasYear )
                {
                    name += " (";
                    if (hasAlbum)
                    {
                        name += album;
                        if (hasArtist)
                            name += ", " + artist;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        name += artist;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasYear)
                        name += year;
                    name += ")";
                }
                // Streams also append their URL after a space, so the shared text can be used to
                // find the station.
                if (track.hasUri())
                {
                    if (name.length() > 0)
                        name += " ";
                    name += track.uri;
                }
            }
            else
            {
                // Will use URL
                name = track.uri != null && track.uri.length() > 0 ? track.uri : "";
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Remember which ringtone type and which playlist position wait for permission dialogs and
     * results that arrive later; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Checks the external storage write permission: when granted, the sound is set at once;
     * otherwise a rationale dialog or a direct request follows, and the result arrives in
     * onRequestPermissionsResult, which reads pendingRequestArg for the position.
     */
    private void setAudioWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, request the permission again.
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the pending field, not the parameter, so the request code is
                            // the one stored when the dialog opened.
                            ActivityCompat.requestPermissions(Audio498899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Any choice other than the positive button, and cancelling the
                            // dialog, drops the pending request so a later result cannot act on
                            // it.
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // A code other than 1 to 3 sets nothing, but still clears the pending request below.
            switch (requestCode)
            {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Brings the playlist's cache entries in line with the files on disk and, when a service is
     * bound, with its playback state. It returns whether any entry changed so onPostExecute can
     * redraw the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio498899 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // With keepOffline off, existsInCache is false for every item, so pinned items are
                // marked as not downloaded and DOWNLOADED items are reset to NONE.
                final boolean keepOffline = CacheSettings.keepOffline();
                final boolean autoDownload = CacheSettings.autoDownload();

                // Bring the cache states of the playlist's items in line with the cached files
                // and, if connected, with the playback state of the audio service.
                if (activity.service != null)
                {
                    Playlist servicePlaylist = activity.service.getPlaylist();
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(servicePlaylist);
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row matches it and every PLAYING or STREAMING row
                    // is set to STOPPED below.
                    AudioItem currentItem = isCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Cancel if task is stopped?
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item)
                            continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.cacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned item is only changed when its file is missing; an existing
                            // file leaves it as it is.
                            if (cacheItem.downloaded)
                            {
                                boolean existsInCache = keepOffline
                                                        && activity.cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!existsInCache)
                                {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean existsInCache = keepOffline
                                                        && activity.cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (existsInCache)
                                    activity.cacheService.setItemDownloaded(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded with default settings only when they are
                            // playable and not live streams, since a live stream has no fixed file
                            // to cache.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLive())
                                    activity.cacheService.downloadDefault(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Currently playing item no longer matches this item?
                                if (!isCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; any other service state leaves the
                        // entry unchanged.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            // Mark the current track with the service's playback state
                            if (activity.service.isPlaying())
                            {
                                if (activity.service.isStreaming())
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if (activity.service.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }

                    }
                }
                else // no service connected
                {
                    // Without a service only the file checks run; the continue statements skip the
                    // modified flag for entries that did not change, for example a pinned item
                    // whose file still exists.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Cancel if task is stopped?
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item)
                            continue;

                        String url = item.uri;
                        if (activity.cacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                boolean existsInCache = keepOffline
                                                        && activity.cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!existsInCache)
                                    activity.cacheService.setItemDownloaded(url, false);
                                else
                                    continue;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean existsInCache = keepOffline
                                                        && activity.cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (existsInCache)
                                    activity.cacheService.setItemDownloaded(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            else
                                continue; // have to be "pinned" or else "DOWNLOADED"
                            modified = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean modified = (Boolean) result;
            // A cancelled task never redraws, so a pass that was stopped in onStop cannot touch
            // views afterwards.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Looked up once in onCreate; it supplies the fallback name for share text when no track can
     * be described.
     */
    private int defaultNameResId = -1;

    /**
     * Both callers pass a click listener that acts only on the positive button and clears the
     * pending request for any other, plus a cancel listener that clears it as well.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(question).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
              result = Settings.System.canWrite(this);
        return result;
    }

    // Returns true if the device has a telephony radio (i.e., is not WiFi only).
    // Note: If TelephonyManager.getPhoneType() returns PHONE_TYPE_NONE, then either the device has no telephony
    // radio or access to telephony information is disabled.
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option is still
        // offered.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private int toolbarColor;
    /**
     * The list's playlist. After onServiceConnected or mergeServicePlaylist it may be the same
     * object the service holds, so changes to it can affect playback.
     */
    private Playlist playlist;

    /**
     * SEQUENTIAL sets the shuffle drawable with the accent tint; SHUFFLE only changes the tint to
     * the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the icon and the
     * stored preference, then shows the optional message; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (service != null)
            servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is only shuffled when its tracks differ from the
                // activity's, so an instance shared with the activity is not shuffled a second
                // time.
                boolean different = true;
                if (playlist != null)
                    different = !servicePlaylist.isSameInstance(playlist);
                if (different)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads ahead of any playlist
                // value; commit writes at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat drawable with the accent tint, ONE_TRACK the repeat-one drawable,
     * and ALL_TRACKS the plain drawable; both active modes are tinted with the icon color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
        {
            switch (mode)
            {
            case OFF:
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatBtn.setColorFilter(color);
                repeatBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is given the mode through its setter, while the activity's playlist field is set
     * directly; the mode is then stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (service != null)
            service.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast is reused, so quick taps on the shuffle or repeat buttons replace the shown text
     * instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    // Private methods
    private void applyToolbarColors(int color)
    {
        if (color == -1) // -1: take the color from the toolbar theme
        {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context context = ThemeUtils.themeStyle(this, toolbarTheme);
                iconColor = ThemeUtils.primaryOf(context);
                color = iconColor;
            }
        }
        else
            iconColor = color;

        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context context = ThemeUtils.themeStyle(this, toolbarTheme);
            accentColor = ThemeUtils.secondaryOf(context, iconColor);
        }

        // Icon color goes on the transport buttons and time and title texts; accent goes on
        // shuffle and repeat, and updateShuffleIcon and updateRepeatIcon later choose between the
        // two by mode.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null)
        {
            playBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null)
        {
            pauseBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(iconColor);
        }

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null)
        {
            prevBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null)
        {
            nextBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(iconColor);
        }

    }

    // Sets the track at the specified position in the playlist as ringtone, notification or alarm sound.
    private void setRingtone(int position, int ringtoneType)
    {
        // Rules in order: external storage must be mounted, a playlist must exist, the position
        // must be valid, live streams are refused, and a ringtone needs telephony. Only then is
        // SetRingtoneService started with the item, the playlist folder and the ringtone type.
        String state = Environment.getExternalStorageState();

        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mediaMounted)
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An invalid position, such as 99 in a ten-track list, leaves item null and shows
                // the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        String description = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, description), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_FOLDER", playlist.name);
                        intent.putExtra("com.music.ciumeira.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
        }
        else
        {
            String description = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, description), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. setRingtone is only called with those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String description;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            description = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            description = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            description = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return description;
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist. It then
     * scrolls to the row stored under listIndex by savePlaylistState and performs any autoplay
     * that was waiting for the playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498899);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        // getPreferences is this activity's own preference file, separate from the file behind
        // getPrefs that holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && service != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                // Autoplay starts only while the service is preparing, or paused on a different
                // playlist, so it does not interrupt a playlist that is already playing.
                if (service.isPreparing() || (!isCurrentPlaylist && service.isPaused()))
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not it played, so one launch never causes
                // two autoplays.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                final boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isPreparing() || (!isCurrentPlaylist && service.isPaused()))
                {
                    playTrack(0);
                }
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Marks index as current, takes the track from the adapter, then hands the playlist to the
     * service and sends a play intent carrying TRACK_INDEX. It does nothing when there is no track
     * at that index or no service yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (track != null)
        {
            if (service != null)
            {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setPlayOnReady(false);
                // The action comes from the service and the intent targets its concrete class, so
                // startService delivers it to the same instance that is bound.
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle find the view again.
                trackTitleView = null;
                // When not bound, the same intent is used to bind again and onServiceConnected
                // refreshes the UI; when bound, the UI is refreshed directly.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlayerState();
            }
        }
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a new empty playlist with the manager as its current one, carrying folder, source
     * and the current modes, then starts EXPAND with the resource array ids and the JSON file
     * name. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.music.ciumeira.Audio498899.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio498899_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio498899/playlist_931898_798737_498899";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The manager's current playlist is static shared state, so it must be set before the
        // intent is sent.
        Audio498899_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498899_track_files);
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498899_track_titles);
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498899_track_descriptions);
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498899_track_types);
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio498899_playlist.json");
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // save after expanding

        startService(intent);
        startRefreshAnimation();
    }

    private SharedPreferences getPrefs()
    {
        // Named preference file that holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.music.ciumeira.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager writes whatever playlist is registered as current, so the activity's playlist is
     * registered before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.music.ciumeira.Audio498899.PlaylistManager.action.SAVE", null,
                this, Audio498899_PlaylistManager.class);
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio498899_playlist.json");
        Audio498899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored preference wins: getString defaults to OFF when the key is absent, so the
     * playlist and service fallbacks only apply when getPrefs returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw. Stored ONE_TRACK gives ONE_TRACK whatever
     * playlist.repeatMode says.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (service != null)
            {
                mode = service.getRepeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, comes
     * before the playlist and service values.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (service != null)
            {
                mode = service.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's state name and current index; called from onPause and before a manual refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0; // default to first item
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * maxAge is in milliseconds and tells the manager how old the saved JSON may be; 86400000 is
     * 24 hours. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        final Intent intent = new Intent("com.music.ciumeira.Audio498899.PlaylistManager.action.LOAD", null,
                this, Audio498899_PlaylistManager.class);
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.FILENAME", "Audio498899_playlist.json");
        intent.putExtra("com.music.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    // Hands the loaded playlist to the service, keeping the track the service is on as current track.
    private void mergeServicePlaylist(Playlist loadedPlaylist)
    {
        // With no service playlist, the loaded playlist is simply handed over. When the service
        // holds a different object of a different playlist, the method returns and the service
        // keeps its own.
        if (service != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetState();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;
                    // The service's index is trusted only when the item at that index is still the
                    // service's current item; otherwise the current item is looked up in the
                    // loaded playlist, first as an item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem current = service.getCurrentItem();
                        if (current != null)
                        {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // For example, a service at index 4 whose track now sits at 7 in the reloaded
                    // list makes 7 the loaded playlist's current index; a track that cannot be
                    // found leaves the index unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // The loaded playlist takes over the service's player state, so rows show the
                // right playing or paused marks.
                loadedPlaylist.playerState = service.getState();
            }
            service.setPlaylist(loadedPlaylist);
            service.startIndex = 0;
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * When the refresh menu item does not exist yet, the request is kept in startProgressWhenReady
     * and onCreateOptionsMenu calls this again once it has found the item.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // The deferred flag is cleared too, so a later menu creation does not restart an animation
        // that was already stopped.
        startProgressWhenReady = false;
    }

    /**
     * Contents of the track info dialog; onSaveInstanceState and onCreate carry them across
     * recreation so a dialog shown before a rotation is filled again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched; it is saved as a Parcelable so onCreate can tell
     * that a fetch was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastTrackInfoUrl;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog; saved only while the dialog shows and reset to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * True only for a non-null URL that differs from lastTrackInfoUrl; a null URL always gives
     * false.
     */
    private boolean isNewTrackUrl(String url)
    {
        return url != null && !url.equals(lastTrackInfoUrl);
    }


    // Clears the pending track info request.
    void resetTrackInfoRequest()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // Resets the info dialog's scroll for a new track.
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // The third step of the track info callbacks; nothing is left for it to do.
    void setupForTrackInfoOrListenerStats()
    {
    }

    /**
     * Fills the dialog fields from a stream's listener statistics and shows the info dialog. The
     * work is posted to handler so it runs on the UI thread whichever thread delivers the stats.
     */
    void showTrackInfo(AudioItem track, ListenerStats stats)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final AudioItem item = track;
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // Without statistics only the title is shown; with them, a non-empty
                    // description is appended to the title after a blank line.
                    if (stats == null || stats == ListenerStats.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        String about = stats.description();
                        if (about.length() == 0)
                            trackInfoTitle =  item.title;
                        else
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.description();

                        // One line each for online or offline status, current listeners out of the
                        // limit, peak listeners, maximum listeners and bitrate, joined by the
                        // platform line separator.
                        String shoutcast =
                                getString(stats.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate)
                                ;
                        trackInfoShoutcast = shoutcast;
                    }
                    // Streams have no album, artist or year here, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; each branch does nothing when the service it needs is null, except
     * previous and next, which fall back to moving the activity's own selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        final int id = v.getId();

        if (id == R.id.play)
        {
            if (service != null)
            {
                // Play hands the activity's playlist to the service and plays its current index,
                // or 0 when there is no playlist.
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // if service playlist is the playlist that the list view is using
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
                startService(intent);
            }
            else
            {
                // Playlist service is using is different from playlist list view is using
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // if service playlist is the playlist that the list view is using
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
            }
            else
            {
                // Playlist service is using is different from playlist list view is using
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        String label = getActivityTitleForAnalytics();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio498899_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout instead of
            // being given a new one.
            musicStub.setInflatedId(View.NO_ID);
            View view = musicStub.inflate();
            // Without an inflated view the stub is hidden, and the later lookups find no buttons
            // and skip their listeners.
            if (view == null)
                musicStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setOnClickListener(this);
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setOnClickListener(this);

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setOnClickListener(this);

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check here and in
        // several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the name of the default track or station
        if (defaultNameResId == -1)
            defaultNameResId = AppDefaults.getAppNameResId(this);

        // True if track info was shown or being fetched before recreation
        boolean restoringTrackInfo = false;

        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was running
        // before recreation; it changes the playlist load age below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack from the launching intent is read here and used once the service connects
        // or the playlist view is refreshed.
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If not loading or expanding the playlist, check if the playlist can be retrieved from a saved file or
        // resources
        if (!Audio498899_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if the playlist can be expanded using the resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio498899_track_types, R.array.Audio498899_track_files);
            if (playlistExpandable)
            {
                // A normal start accepts a saved playlist up to 24 hours old; when track info is
                // being restored, maxAge 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                needRefreshAction = true;
                startPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio498899/playlist_931898_798737_498899";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio498899_track_files,
                        R.array.Audio498899_track_titles,
                        R.array.Audio498899_track_descriptions,
                        R.array.Audio498899_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On first creation, check if the playlist can be expanded using the resources
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio498899_track_types, R.array.Audio498899_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio498899_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may apply other colors
        // later.
        applyToolbarColors(-1); // -1: take the colors from the toolbar theme

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause keeps the list position and current track even when the activity is
        // never resumed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastTrackInfoUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog shows, since trackInfoView may belong
        // to a dialog that is gone.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a stop, the manager's stored status decides what to do: EXPANDED expands again,
        // SAVED reloads a file up to 24 hours old, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio498899_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Create and bind to the service.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.music.ciumeira.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so there is never more than one registration each.
        if (serviceReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.music.ciumeira.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.music.ciumeira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.music.ciumeira.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.music.ciumeira.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.music.ciumeira.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, stateFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.music.ciumeira.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.music.ciumeira.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.music.ciumeira.Audio498899.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Binding is asynchronous, so service may still be null here and the UI shows the no-track
        // state until onServiceConnected refreshes it.
        refreshPlayerState();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * True from the bind request until onStop unbinds; together with serviceBound it keeps onStart
     * and playTrack from binding twice.
     */
    private boolean serviceStarted;

    @Override
    protected void onStop()
    {
        super.onStop();
        stopBlink();
        // The playlist is saved on stop only when it can be expanded and the manager is neither
        // saving nor expanding it.
        if (playlistExpandable && !Audio498899_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, so its onPostExecute skips the redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always shown as an action button when enabled, and removed from the menu
        // otherwise.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh is possible; a deferred
        // startRefreshAnimation runs now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // always reflects the preferences.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null)
            {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
        case R.id.refresh:
            // The scroll position is saved first, because the playlist that expansion delivers
            // replaces the list contents.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            String label = getActivityTitleForAnalytics();
            consumed = true;
            break;

        // Shuffle entries leave consumed false, so super.onOptionsItemSelected still receives them
        // after the mode is set.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat entries change the mode only when a playlist exists; without one they fall
        // through to super.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.share:
            String message = "";
            // With a track in the service, the text is "listening to" its title (unless it is
            // empty or "No track"), and for streams the URL is appended after a space. Otherwise
            // the list's selected track is described.
            if (service != null && service.hasTrack())
            {
                String title = service.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);
                AudioItem currentItem = service.getCurrentItem();
                if (currentItem != null && currentItem.hasUri())
                {
                    if (message.length() > 0)
                        message += " "; // if playing station and title of track, separate the two
                    message += currentItem.uri;
                }
            }
            else
            {
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem track = playlist.getCurrentItem(); // the track that is currently selected but not
                                                                     // playing
                        message = describeTrack(track);
                    }
                }
            }
            // An empty message falls back to the app's default name, so the share sheet never
            // receives empty text.
            if (message.length() == 0)
            {
                String name = AppDefaults.getAppName(this, defaultNameResId);
                message = getString(R.string.listening_to, name);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            consumed = true;
            break;

        case R.id.goto_current_track:
            // This entry always shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.stop:
            if (service != null)
            {
                Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(stopIntent);
            }
            consumed = true;
            break;
        }

        if (!consumed)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_REQUEST_RINGTONE:
            // One permission is requested, so only the first grant result is checked; the stored
            // position decides which track is set.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every code, including those passed to super, so stale
        // values never carry over.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();

        // Item ids carry the playlist position, as onCreateItemContextMenu adds them; -1 is left to
        // super.
        if (position == -1)
            return super.onContextItemSelected(item);
        // Group ids choose the action; 1 to 4 and 6 match the groups that onCreateItemContextMenu adds.
        switch (item.getGroupId())
        {
            case 1: // Set as ringtone
            {
                if (ringtoneEnabled)
                {
                    // Ringtone types need the write-settings grant first (Android M and later) and
                    // then the storage permission, so either step can defer the request to a
                    // dialog.
                    if (canWriteSettings())
                        setAudioWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                }
            }
            break;
            case 2: // Set as notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                }
            }
            break;
            case 3: // Set as alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setAudioWithPermission(PERMISSION_REQUEST_ALARM, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                }
            }
            break;
            case 4: // Share
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        // An invalid position returns no track and shows the could-not-get-item
                        // toast instead of a share sheet.
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String message = describeTrack(track);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 6: // Track info
            {
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // Fetching starts in onPrepareDialog for the progress dialog, which reads
                        // trackInfoItem.
                        boolean isStream = track.type.isLive(); // ignored for now
                        trackInfoItem = track;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
            }
            break;
            case 11: // Play and cache
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    // Only playable, non-live tracks can be cached, since a live stream has no
                    // fixed file.
                    if (track != null && track.isCacheable() && !track.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code because PendingIntents
                        // whose intents differ only in extras would otherwise be the same one, and
                        // their track index and title would be overwritten.
                        final int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.music.ciumeira.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.music.ciumeira.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.music.ciumeira.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_MANAGER_PREFIX", Audio498899_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.music.ciumeira.extra.TITLE", title);
                        // The play intent carries a second PendingIntent that loads the saved
                        // playlist file, so the play request can reload the playlist before it
                        // plays.
                        Intent loadIntent = Audio498899_PlaylistManager.newLoadIntent(this,
                                "Audio498899_playlist.json");
                        playIntent.putExtra("com.music.ciumeira.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service downloads directly with the play intent;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true hands the same
                            // PendingIntent to a newly started cache service.
                            if (cacheService != null)
                                cacheService.download(track.uri, false, true, pendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.music.ciumeira.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.music.ciumeira.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.music.ciumeira.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.music.ciumeira.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            String label = getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case 12: // Cache
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLive())
                    {
                        // Plain caching uses the bound service's default download, or a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService != null)
                            cacheService.downloadDefault(track.uri);
                        else
                        {
                            Intent intent = new Intent("com.music.ciumeira.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.music.ciumeira.extra.FROM_URI", track.uri);
                            intent.putExtra("com.music.ciumeira.extra.AUTOPLAY", false); // no autoplay
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case 13: // Cancel download
            {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
            }
            break;
            case 14:
            case 15:
            {
                // Same action as a primary click on a track.
                playTrack(position);

                getEventName();
                String label = getActivityTitleForAnalytics();
            }
            break;

            case 16: // Pause
            {
                // Pause and stop act only when the service holds this playlist and the position is
                // available in it, so they cannot stop another playlist's playback.
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    service.startIndex = 0;
                    service.setPlayOnReady(false);
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: // Stop
            {
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    service.startIndex = 0;
                    service.setPlayOnReady(false);
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            break;
            case 18: // Restart
            {
                if (service != null && playlist != null)
                {
                    // if playing same playlist service is using for playback as the activity
                    boolean refresh = false;
                    boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                    // Restart seeks the service to 0 only for this playlist's available track;
                    // otherwise only the cached progress is reset, and only when the cache service
                    // is bound.
                    boolean isCurrentStream = isCurrentPlaylist && playlist.isCurrentIndex(position);

                    if (isCurrentStream)
                    {
                        service.startIndex = 0;
                        service.setPlayOnReady(false);
                        service.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        refresh = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                    }
                    // The rows are redrawn only when something was reset.
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: // Delete from cache
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the track URL starts the service.
                        if (cacheService != null)
                            cacheService.deleteCached(track.uri);
                        else
                        {
                            Intent intent = new Intent("com.music.ciumeira.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.music.ciumeira.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio498899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Stores the pending request, then asks the user before opening the system write-settings
     * screen for this package; the answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data URI names the app's package so the settings screen opens on this
                    // app's entry.
                    intent.setData(Uri.parse("package:com.music.ciumeira"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not consulted; the grant is checked again with canWriteSettings, and
        // a granted request moves on to the storage permission step.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    setAudioWithPermission(pendingRequestCode, pendingRequestArg);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case TRACK_INFO_DIALOG_ID:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Closing or cancelling the info dialog clears showingTrackInfo, so it is not
                    // shown again after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
        case PROGRESS_DIALOG_ID:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running fetch and clears its item, so a
            // late result does not open the info dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                }
            });
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing, so the fields set by the fetch callbacks are applied each
        // time the dialog appears.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case TRACK_INFO_DIALOG_ID:
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title is replaced by the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the value
                    // is non-empty and hidden together otherwise; the same rule holds for album,
                    // year, statistics and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                }
                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                }
                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                }
                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                }
                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the description
                                // text has its height and the saved offset can be reached.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
            break;
        case PROGRESS_DIALOG_ID:
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                boolean isLiveStream = item.type.isLive();
                // Live streams fetch listener statistics unless the URL's statistics page was the
                // last one that failed; that URL shows the info with empty statistics at once.
                if (isLiveStream)
                {
                    boolean newTrack = isNewTrackUrl(item.uri);
                    if (newTrack)
                    {
                        trackInfoItem = item;

                        // Load the station statistics in the background
                        final AsyncUrlLoader task = new AsyncUrlLoader(new Audio498899StatsListener(this, item));

                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // Show track info without statistics.
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else // on-demand
                {
                    // On-demand tracks fetch title, album, artist and year; the listener then
                    // closes the progress dialog, uses the item's title when none is found, and
                    // opens the info dialog.
                    this.trackInfoItem = item;

                    // Receives the track's metadata
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        public void onTrackInfoLoaded(String title, String album, String artist, String year)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    // If this is an audio file stored in the assets folder:
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        try
                        {
                            // ...then open an AssetFileDescriptor for that file
                            String entry = item.uri;
                            String folder = playlist.name;
                            // The asset path is the playlist folder plus the entry, for example
                            // folder Audio498899/x with entry a.mp3 gives Audio498899/x/a.mp3; an
                            // empty or null folder uses the entry alone.
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + entry : entry;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio498899.this,
                                                item.isAsset() ? R.string.unable_to_get_track_info : R.string.unable_to_get_station_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else
                    {
                        AsyncLoader task = new AsyncLoader(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Showing the progress dialog without an item closes it again and reports that no
                // info could be found.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG_ID);
                            Toast.makeText(Audio498899.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
            break;

        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastingColor)
    {
        // Set the background of the music controls to the toolbar color
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(contrastingColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private AudioService service;

    /**
     * statusText is updated even when the view is missing, so the text is saved and shown again
     * after recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeCurrent(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTimeTotal(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The seek bar is looked up fresh each time. When the service holds this playlist, it takes
     * max, position and times from the service and restarts the progress loop while playing;
     * otherwise the player bar is reset to "No track" and disabled.
     */
    private void refreshPlayerState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (service != null && isPlayingCurrentPlaylist()) // service holds this playlist
            {
                seekBar.setEnabled(true);
                if (service.hasTrack())
                {
                    int max = service.getDuration();
                    seekBar.setMax(max);

                    // Update title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(service.getTrackTitle());

                    int position = service.getPosition();
                    String time = "0:00";
                    // A position or duration of -1 means unknown and shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                        seekBar.setProgress(0);
                    setTimeCurrent(time);

                    // Update total time display
                    int duration = service.getDuration();
                    time = "0:00";
                    if (duration != -1)
                        time = TimeFormatter.format(duration);
                    setTimeTotal(time);

                    if (service.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service holds this playlist;
                        // progress changes set by code are ignored here.
                        if (fromUser && service != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                service.seekTo(progress);
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this playlist; otherwise play shows. Exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist(); // otherwise show play

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void stopBlink()
    {
        // Does nothing until the current-time view has been found, and always leaves the label
        // visible so it cannot stay hidden after blinking.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each item's id is the position and its group id the action read by
        // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
        // ringtone entry appears only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                String title = track.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
