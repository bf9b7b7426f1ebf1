/*
 * Fills in AudioPlaylistActivity's hooks for one screen. Its playlist-manager queries go to static
 * methods of Audio498871_PlaylistManager, with this activity as context where one is taken. The
 * paths and resource ids name this screen's own file, folder, arrays, title and row layout. The
 * four factory methods each make a fresh helper bound to this activity and one item. Those helpers
 * write results back into this activity's fields and dialogs.
 */
package com.music.ciumeira;

/**
 * An audio screen in the form of its siblings (Audio498911), through AudioPlaylistActivity: its track list through
 * Audio498871_PlaylistManager and the track info dialog (dialogs 2 and 3) through its four track info callbacks.
 */
public class Audio498871 extends AudioPlaylistActivity
{
	@Override
	protected String getManagerPrefix()
	{
		// The prefix comes from the manager's getActionPrefix, where Audio496629 calls getPrefix
		// for the same hook.
		return Audio498871_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Class<?> getManagerClass()
	{
		return Audio498871_PlaylistManager.class;
	}

	@Override
	protected boolean isManagerLoading()
	{
		// Loading, expanding and saving are asked of the manager with this activity as context.
		return Audio498871_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isManagerExpanding()
	{
		return Audio498871_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isManagerSaving()
	{
		return Audio498871_PlaylistManager.isSaving(this);
	}

	@Override
	protected PlaylistStatus getManagerStatus()
	{
		// Status is read through the manager's readStatus.
		return Audio498871_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		// The current playlist is read and replaced through static manager calls that take no
		// activity.
		return Audio498871_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Audio498871_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getPlaylistFile()
	{
		// Both the file name and the folder carry this screen's number, keeping them apart from
		// the sibling screens' paths.
		return "Audio498871_playlist.json";
	}

	@Override
	protected String getPlaylistFolder()
	{
		return "Audio498871/playlist_931898_798737_498871";
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.Audio498871_activity_title;
	}

	@Override
	protected int getTrackFilesResId()
	{
		// The track files, titles, descriptions and types arrays all come from this screen's own
		// resources.
		return R.array.Audio498871_track_files;
	}

	@Override
	protected int getTrackTitlesResId()
	{
		return R.array.Audio498871_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId()
	{
		return R.array.Audio498871_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId()
	{
		return R.array.Audio498871_track_types;
	}

	@Override
	protected int getRowLayoutResId()
	{
		return R.layout.audio_list_row_audio498871;
	}

	@Override
	protected AsyncUrlLoader.Listener newStatsListener(AudioItem item)
	{
		// The listener forwards statistics to showListenerStats and records the URL in lastBadHtml
		// on codes -1 or -3.
		return new Audio498871StatsListener(this, item);
	}

	@Override
	protected TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		// The callback replaces dialog 3 with dialog 2, filled with the tags or with blanks when
		// the result is null.
		return new Audio498871TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item)
	{
		// The fallback shows dialog 2 with only the item's title and description.
		return new Audio498871TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFailure()
	{
		// The failure runnable removes dialog 3 and shows a toast; it needs no item.
		return new Audio498871TrackInfoFailure(this);
	}
}
