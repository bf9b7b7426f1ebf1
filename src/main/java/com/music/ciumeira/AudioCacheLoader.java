package com.music.ciumeira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads the cache map from the app's private file FILENAME, registers it in
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR through a local broadcast
 * (FILENAME and MERGE_AND_DELETE echoed).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.ciumeira.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.music.ciumeira.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.ciumeira.extra.FILENAME", filename);
        broadcast.putExtra("com.music.ciumeira.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.music.ciumeira.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
