/*
 * Fills in AudioPlaylistActivity's hooks for one screen. Its playlist-manager queries go to static
 * methods of Audio496629_PlaylistManager, with this activity passed as context where one is taken.
 * The paths and resource ids all name this screen's own file, folder, arrays, title and row
 * layout. The four factory methods each make a fresh helper bound to this activity and one item.
 * Those helpers write results back into this activity's fields and dialogs.
 */
package com.music.ciumeira;

/**
 * An audio screen in the form of its siblings (Audio498911), through AudioPlaylistActivity: its track list through
 * Audio496629_PlaylistManager and the track info dialog (dialogs 2 and 3) through its four track info callbacks.
 */
public class Audio496629 extends AudioPlaylistActivity
{
	@Override
	protected String getManagerPrefix()
	{
		// The prefix comes from the manager's getPrefix; Audio498871 uses getActionPrefix for the
		// same hook.
		return Audio496629_PlaylistManager.getPrefix();
	}

	@Override
	protected Class<?> getManagerClass()
	{
		return Audio496629_PlaylistManager.class;
	}

	@Override
	protected boolean isManagerLoading()
	{
		// Loading, expanding, saving and status are asked of the manager with this activity as
		// context.
		return Audio496629_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isManagerExpanding()
	{
		return Audio496629_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isManagerSaving()
	{
		return Audio496629_PlaylistManager.isSaving(this);
	}

	@Override
	protected PlaylistStatus getManagerStatus()
	{
		return Audio496629_PlaylistManager.getStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		// The current playlist is read and replaced through static manager calls that take no
		// activity, so no playlist is held by this instance.
		return Audio496629_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Audio496629_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getPlaylistFile()
	{
		// Both the playlist file name and the folder carry this screen's number, keeping them
		// apart from the sibling screens' paths.
		return "Audio496629_playlist.json";
	}

	@Override
	protected String getPlaylistFolder()
	{
		return "Audio496629/playlist_931898_798737_496629";
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.Audio496629_activity_title;
	}

	@Override
	protected int getTrackFilesResId()
	{
		// The track files, titles, descriptions and types arrays all come from this screen's own
		// resources.
		return R.array.Audio496629_track_files;
	}

	@Override
	protected int getTrackTitlesResId()
	{
		return R.array.Audio496629_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId()
	{
		return R.array.Audio496629_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId()
	{
		return R.array.Audio496629_track_types;
	}

	@Override
	protected int getRowLayoutResId()
	{
		return R.layout.audio_list_row_audio496629;
	}

	@Override
	protected AsyncUrlLoader.Listener newStatsListener(AudioItem item)
	{
		// The listener sends loaded statistics to showListenerStats and, on codes -1 or -3,
		// records the stream URL in lastBadHtml.
		return new Audio496629StatsListener(this, item);
	}

	@Override
	protected TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		// On a result, the callback closes dialog 3 and opens dialog 2 with the tag data, or with
		// blanks if the result is null.
		return new Audio496629TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item)
	{
		// The fallback opens dialog 2 with only the item's title and description.
		return new Audio496629TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFailure()
	{
		// The failure runnable takes no item: it only removes dialog 3 and shows a toast.
		return new Audio496629TrackInfoFailure(this);
	}
}
