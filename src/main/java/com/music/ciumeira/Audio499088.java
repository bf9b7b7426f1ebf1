/*
 * Connects the shared playlist screen to Audio499088's own playlist manager, files and resources.
 * Every hook is a one-line forward to a static call of Audio499088_PlaylistManager, a fixed name
 * or id, or a new callback bound to this screen, so all behaviour lives in AudioPlaylistActivity.
 */
package com.music.ciumeira;

/**
 * An audio screen in the form of its siblings (Audio498911), through AudioPlaylistActivity: its track list through
 * Audio499088_PlaylistManager and the track info dialog (dialogs 2 and 3) through its four track info callbacks.
 */
public class Audio499088 extends AudioPlaylistActivity
{
	@Override
	protected String getManagerPrefix()
	{
		return Audio499088_PlaylistManager.getPrefix();
	}

	@Override
	protected Class<?> getManagerClass()
	{
		return Audio499088_PlaylistManager.class;
	}

	/**
	 * Counts an expansion as loading, so onCreate starts no LOAD while an EXPAND is still running.
	 */
	@Override
	protected boolean isManagerLoading()
	{
		return Audio499088_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding()
	{
		return Audio499088_PlaylistManager.isExpanding(this);
	}

	/**
	 * Counts an expansion as saving, so onStop sends no SAVE while an EXPAND is still running.
	 */
	@Override
	protected boolean isManagerSaving()
	{
		return Audio499088_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected PlaylistStatus getManagerStatus()
	{
		return Audio499088_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Audio499088_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Audio499088_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getPlaylistFile()
	{
		// The one file that LOAD, SAVE and EXPAND (saving afterwards) all read or write.
		return "Audio499088_playlist.json";
	}

	@Override
	protected String getPlaylistFolder()
	{
		// Becomes the playlist's name, and asset tracks are opened from the assets at this folder
		// plus "/" plus the track's uri.
		return "Audio499088/playlist_931898_798737_499088";
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.Audio499088_activity_title;
	}

	@Override
	protected int getTrackFilesResId()
	{
		return R.array.Audio499088_track_files;
	}

	@Override
	protected int getTrackTitlesResId()
	{
		return R.array.Audio499088_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId()
	{
		return R.array.Audio499088_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId()
	{
		return R.array.Audio499088_track_types;
	}

	@Override
	protected int getRowLayoutResId()
	{
		return R.layout.audio_list_row_audio499088;
	}

	/**
	 * Used only for live streams, when their URL is not the last one that failed.
	 */
	@Override
	protected AsyncUrlLoader.Listener newStatsListener(AudioItem item)
	{
		return new Audio499088StatsListener(this, item);
	}

	@Override
	protected TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio499088TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item)
	{
		return new Audio499088TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFailure()
	{
		return new Audio499088TrackInfoFailure(this);
	}
}
