/*
 * Runs every test once for each screen listed in screens(), with the positions of the asset,
 * remote-file and live-stream rows and the expected row titles taken from that screen's parameter
 * row. Each test opens the screen through a fresh ScreenHost, acts on it as a user would, through
 * a view click, an options or context menu item, a dialog button or the seek bar, and then calls
 * host.run() so the main looper and any started services settle before it checks the AudioService
 * and the views. The helpers share the current controller and activity fields, which open() sets;
 * a rotation replaces them. Row titles come from the rows string, so a position and its expected
 * title always come from the same parameter row.
 */
package com.music.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The screens' jobs, each through the activity started as a launcher starts it, with the ScreenHost doing the
 * device's part (station on loopback, AudioService bound, started services run). Every screen is a case of the
 * same tests: a screen joins with one row in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScreenTest {

    /**
     * The name pattern "{0}" names each case after its screen's class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen's short class name, the titles joined by "|", the asset,
        // remote and stream positions, and whether the rows carry the sound and share items; for
        // Audio496629, for example, the stream sits at 2 and the remote file at 3.
        return Arrays.asList(new Object[][] {
                // screen, the row titles once its playlist is expanded, the rows of an asset, a remote file and a
                // live stream (its statistics page up, or down as Audio498908's), whether the rows offer the sound
                // and share items
                {"Audio498911", "Sunday Market|Hill Path|Harbour Lights|Local Station 1|Local Station 2|Paper Boats|Quiet Orchard", 0, 2, 3, true},
                {"Audio499092", "Lake Shore|Evening Bell|Paper Boats|Local Station 1|Long Road|Local Station 2", 0, 2, 3, true},
                {"Audio498899", "First Light|Paper Lantern|Harbour Lights|Local Station 1|Paper Boats|Quiet Orchard", 0, 2, 3, true},
                {"Audio498908", "City Rain|Old Bicycle|Harbour Lights|Local Station 2|Paper Boats|Quiet Orchard", 0, 2, 3, true},
                {"Audio496629", "Morning Walk|Garden Gate|Local Station 1|Paper Boats|Quiet Orchard", 0, 3, 2, false},
                {"Audio498871", "Slow River|Blue Kettle|Harbour Lights|Local Station 1|Local Station 2", 0, 2, 3, false},
                {"Audio499088", "Winter Bird|Warm Bread|Long Road|Local Station 1|Local Station 2", 0, 2, 3, false},
        });
    }

    private final String screen;
    private final String rows;
    private final int asset;
    private final int remote;
    private final int stream;
    private final boolean soundItems;
    /**
     * The prefix of the screen's PlaylistManager actions, for example
     * "com.music.ciumeira.Audio499092.PlaylistManager.action."; the tests append EXPAND or LOAD to
     * it.
     */
    private final String manager;

    private ScreenHost host;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private AppCompatActivity activity;

    public ScreenTest(String screen, String rows, int asset, int remote, int stream, boolean soundItems) {
        this.screen = screen;
        this.rows = rows;
        this.asset = asset;
        this.remote = remote;
        this.stream = stream;
        this.soundItems = soundItems;
        manager = "com.music.ciumeira." + screen + ".PlaylistManager.action.";
    }

    @Before
    public void setUp() {
        // Each test gets its own host, with its own AudioService and its own list of recorded
        // actions.
        host = new ScreenHost();
        service = host.audioService;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithTitleAndRowsThenLoadsThemFromTheSavedFile() throws Exception {
        open(new Intent());
        assertEquals(string(screen + "_activity_title"), activity.getSupportActionBar().getTitle().toString());
        assertEquals(rows, shownRows());
        assertTrue(host.actions.toString(), host.actions.contains(manager + "EXPAND"));
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());

        // The first instance is destroyed and the recorded actions cleared, so the second open is
        // a new activity and only its own actions are checked.
        controller.pause().stop().destroy();
        host.actions.clear();
        open(new Intent());
        assertEquals(rows, shownRows());
        assertTrue(host.actions.toString(), host.actions.contains(manager + "LOAD"));
        assertFalse(host.actions.toString(), host.actions.contains(manager + "EXPAND"));
    }

    @Test
    public void tapOnARowPlaysItsTrack() throws Exception {
        open(new Intent());
        tap(remote);
        assertPlaying(remote);
        // 2:30 is ScreenHost.DURATION, 150000 ms, which the host's MediaPlayer reports for every
        // source.
        assertEquals("2:30", text(R.id.time_total));
        // Only the row of the playing track is activated.
        assertTrue(row(remote).isActivated());
        assertFalse(row(asset).isActivated());
    }

    @Test
    public void playPauseAndStopGoThroughTheService() throws Exception {
        open(new Intent());
        click(R.id.play);
        // Play with no row chosen starts the track at position 0.
        assertPlaying(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Stop is reached through the options menu; it clears the title and resets the shown time
        // to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pausedTrackBlinksItsTimeOnlyWhileTheScreenShows() throws Exception {
        open(new Intent());
        click(R.id.play);
        click(R.id.pause);
        View time = view(R.id.time_current);
        assertTrue(blinks(time));
        // Once the screen is stopped, the blink pauses and leaves the time visible; after restart
        // and resume, host.run() lets the screen take up the blink again.
        controller.pause().stop();
        assertFalse(blinks(time));
        assertEquals(View.VISIBLE, time.getVisibility());
        controller.restart().resume();
        host.run();
        assertTrue(blinks(time));
    }

    @Test
    public void previousAndNextMoveThePlayerThroughTheList() throws Exception {
        open(new Intent());
        tap(asset);
        click(R.id.next);
        // Next from the asset row plays the row after it, and previous returns to it; every
        // parameter row has its asset at 0, so asset + 1 is a valid row.
        assertPlaying(asset + 1);
        click(R.id.prev);
        assertPlaying(asset);
    }

    @Test
    public void seekBarMovesThePlayer() throws Exception {
        open(new Intent());
        tap(asset);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // The bar's maximum equals the track's length in milliseconds.
        assertEquals(ScreenHost.DURATION, bar.getMax());
        // The listener is called directly with fromUser set to true, as a drag would call it;
        // 61000 ms is shown as 1:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        host.run();
        // The check uses at least, because the playing track may already have moved past the seek
        // point.
        assertTrue(service.getPosition() >= 61000);
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleFromItsButtonAndTheMenu() throws Exception {
        open(new Intent());
        tap(asset);
        // The button turns shuffle on; the menu turns it off; two more presses turn it on and then
        // off again, so the mode ends SEQUENTIAL and the latest toast reads off.
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_off"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatFromItsButtonAndTheMenu() throws Exception {
        open(new Intent());
        tap(asset);
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each press of the repeat button moves one step through ONE_TRACK, ALL_TRACKS and OFF, in
        // that order, showing the matching toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // The menu items set a repeat mode directly, whatever the current one is.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileTheSpinnerRuns() throws Exception {
        open(new Intent());
        // The item is looked up before the click, so the same MenuItem is checked while the
        // refresh runs and again after it.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        host.actions.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // While the expand is pending, the refresh item shows its expanded action view as a
        // spinner; after host.run() the first recorded action is EXPAND and the spinner is
        // collapsed.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals(manager + "EXPAND", host.actions.get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, shownRows());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open(new Intent());
        tap(stream);
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // a live stream's address follows its title
        assertEquals(activity.getString(R.string.listening_to, title(stream)) + " " + item(stream).uri,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open(new Intent());
        // No row has been tapped, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(string("no_current_track"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // The AutoPlayTrack extra carries a row position; here it is the remote file's.
        open(new Intent().putExtra("AutoPlayTrack", remote));
        assertPlaying(remote);
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        open(new Intent());
        // The asset and the remote file each show artist, album and year, all non-empty, and no
        // station statistics.
        for (int position : new int[] {asset, remote}) {
            Dialog info = trackInfo(position);
            assertEquals(title(position), text(info, R.id.title_text));
            for (int tag : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
                assertEquals(View.VISIBLE, info.findViewById(tag).getVisibility());
                assertFalse(text(info, tag).isEmpty());
            }
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // The dialog is closed with its positive button before the next row opens its own.
            press(AlertDialog.BUTTON_POSITIVE);
            // Robolectric's showDialog prepares a managed dialog only when it creates it (Android prepares it on
            // every show): removing it lets the next show create and prepare it again
            activity.removeDialog(2);
        }
        Dialog info = trackInfo(stream);
        if (statisticsUp(stream)) {
            assertTrue(text(info, R.id.title_text).startsWith(title(stream) + "\n\n"));
            assertTrue(text(info, R.id.shoutcast_text).startsWith(string("metadata_status_online")));
        } else {
            // a station whose statistics page is down (Audio498908's only stream): the title without statistics
            assertEquals(title(stream), text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
        // A live stream hides the artist line whether or not its statistics are up.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void stateSurvivesARotation() throws Exception {
        open(new Intent());
        tap(asset);
        // The artist is read before the rotation, so the dialog shown again after it can be
        // compared with it.
        String artist = text(trackInfo(asset), R.id.artist_text);
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange gives the screen a new activity, so the activity field must be
        // replaced before any helper uses it.
        activity = (AppCompatActivity) controller.configurationChange().visible().get();
        host.run();
        assertEquals(title(asset), text(R.id.track_title));
        assertEquals(rows, shownRows());
        // Android shows the managed dialog again from the saved state; Robolectric's shadow does not, so the test does
        activity.showDialog(2);
        assertEquals(artist, text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void setAsSoundsAfterThePermissionSteps() throws Exception {
        open(new Intent());
        // Screens without the sound items stop here, once offersSoundItems has checked that none
        // of the four is offered.
        if (!offersSoundItems()) {
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the settings permission denied, choosing the notification sound (group 2) first
        // shows a dialog, and its positive button opens the system settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(asset, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The mode is switched to allowed before the result comes back, so the screen goes on to
        // the storage permission request checked next.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is also recorded on the app, so later checks by the screen find the permission
        // held.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Running the host hands SetRingtoneService its intent, and that sets the notification
        // sound.
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // with both permissions held, the other two sounds are set at once
        select(remote, 1);
        select(asset, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrackFromItsRow() throws Exception {
        open(new Intent());
        if (!offersSoundItems()) {
            return;
        }
        // Group 4 shares the row's track; for the live stream, the address is part of the
        // listening_to argument.
        select(stream, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, title(stream) + " " + item(stream).uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The branches the jobs rest on.

    @Test
    public void previousAndNextOnlyMoveTheRowWhileTheServiceHoldsAnotherList() throws Exception {
        // The service is given another, one-track list, so next and previous only move the
        // screen's activated row: two presses of next reach row 2, one press of previous goes back
        // to row 1, and nothing plays.
        open(new Intent());
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("another list", "another list");
        service.setPlaylist(other.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""},
                new String[] {"asset"}).build());
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(2).isActivated());
        click(R.id.prev);
        assertTrue(row(1).isActivated());
        assertFalse(service.isPlaying());
    }

    @Test
    public void declinedOrMissingPermissionsSetNoSound() throws Exception {
        open(new Intent());
        if (!offersSoundItems()) {
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the settings permission declined: the settings screen is not opened
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(asset, 2);
        // The negative button declines the settings step, so no settings screen is started.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the storage permission denied
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With settings allowed, choosing the alarm (group 3) asks for storage; a denial sets no
        // alarm, and SetRingtoneService never starts (its short class name would appear in the
        // actions).
        select(asset, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertFalse(host.actions.toString(), host.actions.contains(".SetRingtoneService"));
    }

    @Test
    public void aLiveStreamIsNoSoundAndAPhonelessDeviceHasNoRingtoneItem() throws Exception {
        open(new Intent());
        if (!offersSoundItems()) {
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions are held, yet a live stream cannot become the notification sound: the
        // screen shows a toast and starts no service.
        select(stream, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, string("notification_sound")),
                ShadowToast.getTextOfLatestToast());
        assertFalse(host.actions.toString(), host.actions.contains(".SetRingtoneService"));

        assertNotNull(contextItem(asset, 1));
        // Once the device reports no phone, the ringtone item (group 1) is gone, while the
        // notification item (group 2) stays.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(asset, 1));
        assertNotNull(contextItem(asset, 2));
    }

    // Helpers: the screen as a user sees and touches it.

    private void open(Intent intent) throws Exception {
        // host.start sets the activity up through its lifecycle and runs the host until it
        // settles.
        controller = host.start(screen, intent);
        activity = (AppCompatActivity) controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String string(String name) {
        // Strings are looked up by resource name, so a key made from the screen's name, such as
        // screen + "_activity_title", can be resolved.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private void click(int id) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // a button that is not wired.
        assertTrue(view(id).performClick());
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** The row at the position, scrolled into view. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // RecyclerView creates a view holder only for a position that has been laid out, so the
        // row is scrolled to and the host run before it is looked up.
        list.scrollToPosition(position);
        host.run();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String shownRows() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Titles are joined with "|", in the same form as the rows parameter, so the two can be
        // compared as strings.
        return String.join("|", titles);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String title(int position) {
        // The title comes from the expected rows parameter, not from the screen; the bar is
        // escaped because split takes a regex.
        return rows.split("\\|")[position];
    }

    private void tap(int position) {
        row(position).performClick();
        host.run();
    }

    /** The item of the group in the row's context menu, built as a long press builds it; null if it has none. */
    private MenuItem contextItem(int position, int group) {
        // Filling a ContextMenuBuilder with createContextMenu runs the row's context menu setup,
        // as a long press does; the first item of the group is returned.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Whether the rows offer the ringtone, notification, alarm and share items, as the screen's row says. */
    private boolean offersSoundItems() {
        // Groups 1 to 4 (ringtone, notification, alarm, share) must all be present, or all be
        // absent, as the row's flag says.
        for (int group = 1; group <= 4; group++) {
            assertEquals("group " + group, soundItems, contextItem(asset, group) != null);
        }
        return soundItems;
    }

    private void select(int position, int group) {
        // The item goes straight to onContextItemSelected; passing null means the row lacks that
        // group.
        activity.onContextItemSelected(contextItem(position, group));
        host.run();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    /** The track info dialog of the row, once its task has reported. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Group 6 opens the track info; runUntil gives its background task up to 10 s to show an
        // AlertDialog.
        select(position, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the stream's station answers its statistics page, as the stand-in's station.properties says. */
    private boolean statisticsUp(int position) throws IOException {
        Properties settings = new Properties();
        // The path is stubs/station/<first path segment of the stream's
        // address>/station.properties under the working directory; any stats value other than
        // "down", including none, counts as up.
        try (Reader in = Files.newBufferedReader(Paths.get("stubs", "station",
                Uri.parse(item(position).uri).getPathSegments().get(0), "station.properties"))) {
            settings.load(in);
        }
        return !"down".equals(settings.getProperty("stats"));
    }

    /** Whether the view hides within a second, as the paused time's blink hides it every other 500 ms tick. */
    private static boolean blinks(View view) {
        boolean hidden = false;
        // Four idles of 250 ms cover one second, and |= keeps hidden true once any sample finds
        // the view not visible.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= view.getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    private void assertPlaying(int position) {
        // Playing means the service's state and title, the screen's title, and the pause button
        // shown in place of play.
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(title(position), service.getTrackTitle());
        assertEquals(title(position), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    private void writeSettings(int mode) {
        // This sets the app's WRITE_SETTINGS op for its own uid and package: MODE_ERRORED makes it
        // read as not granted, and MODE_ALLOWED as granted.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }
}
