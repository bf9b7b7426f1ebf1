/*
 * Each request runs on the IntentService's worker thread, one after another, so the network read
 * and the copy stay off the main thread. A MediaStore row comes first, and its Uri is both where
 * the bytes are written and what becomes the default sound. The copy either completes or the row
 * is deleted again, and the broadcast sent reflects which one happened.
 */
package com.music.ciumeira;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track (an asset of the playlist folder, or a remote file) as the default ringtone, notification or
 * alarm sound: copies it into the shared Ringtones, Notifications or Alarms folder through MediaStore, makes
 * it the default sound of that type and broadcasts RINGTONE_SET, or ERROR when it could not.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.music.ciumeira.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.music.ciumeira.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.music.ciumeira.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.music.ciumeira.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.music.ciumeira.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; any value other than notification or alarm is also filed
        // under Ringtones.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // For example "songs/tone.mp3" gives "tone.mp3", which becomes the display name and, by
        // its extension, the MIME guess.
        String fileName = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        }

        ContentResolver resolver = getContentResolver();
        // insert returns null when no row could be made; then nothing is copied and ERROR is
        // broadcast.
        Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        boolean copied = false;
        if (sound != null) {
            // The asset path is the playlist folder plus the entry, as the screens open it
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = resolver.openOutputStream(sound)) {
                // Copies in 8 KB chunks until read returns -1, writing only the n bytes each read
                // filled.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
                // Removes the row inserted above, so a failed copy leaves no empty or partial
                // entry in the shared folder.
                resolver.delete(sound, null, null);
            }
        }
        if (copied) {
            // Only after a complete copy does the default of that type point at the new entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }

        Intent broadcast = new Intent(copied ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // LocalBroadcastManager only matches filters that list every category of the intent, so
        // receivers must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
