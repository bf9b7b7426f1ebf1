/*
 * Runs SetRingtoneService once per test through Robolectric with an asset-backed audio item, an
 * asset folder and a sound type, then checks which local broadcast came back and what default
 * sound URI the settings now hold. A receiver registered before each test records broadcast
 * actions in arrival order, so each test compares the whole list as one string. The success case
 * also checks the stored media row's folder, name and bytes against the asset, and checks that the
 * other sound type stayed unset.
 */
package com.music.ciumeira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started with an item, its playlist folder and a sound type, as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder of the tracks, passed as the service's folder extra and also opened directly
     * here to compare bytes.
     */
    private static final String FOLDER = "Audio498911/playlist_931898_798737_498911";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; JUnit builds a new instance per test method, so each test starts
     * with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The screens' SetRingtoneReceiver filter
        IntentFilter filter = new IntentFilter("com.music.ciumeira.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.music.ciumeira.SetRingtoneService.ERROR");
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        setSound("sunday_market.mp3", RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one broadcast, the success action, with no error alongside it.
        assertEquals("[com.music.ciumeira.SetRingtoneService.RINGTONE_SET]", broadcasts.toString());
        // The service must have written this URI as the notification default for the query below
        // to find a row.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor cursor = context.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            cursor.moveToFirst();
            // RELATIVE_PATH, a space, then DISPLAY_NAME, so the expected text means the path
            // column reads "Notifications".
            assertEquals("Notifications sunday_market.mp3", cursor.getString(0) + " " + cursor.getString(1));
        }
        // The stored sound must be a byte-for-byte copy of the asset file.
        assertArrayEquals(read(context.getAssets().open(FOLDER + "/sunday_market.mp3")),
                read(context.getContentResolver().openInputStream(sound)));
        // Only the requested type is set; the ringtone default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingTrackBroadcastsErrorAndSetsNothing() {
        // FOLDER has no asset by this name, so the service cannot open the track.
        setSound("no_such_track.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals("[com.music.ciumeira.SetRingtoneService.ERROR]", broadcasts.toString());
        // A failed run leaves the ringtone default untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    private void setSound(String entry, int type) {
        // ASSET makes the entry name an asset file inside FOLDER; the other text fields are left
        // empty.
        AudioItem item = new AudioItem(AudioItem.TrackType.ASSET, entry, "A track", "", "", "", "");
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.music.ciumeira.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.music.ciumeira.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it is finished when this
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper; idling it runs the receiver so
        // the list is filled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Takes ownership of the given stream and closes it even when reading throws.
        try (InputStream stream = in) {
            return TrackInfoTask.readBytes(stream, -1);
        }
    }
}
