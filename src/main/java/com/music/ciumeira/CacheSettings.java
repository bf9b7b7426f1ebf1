package com.music.ciumeira;

import android.os.Environment;

/**
 * The audio cache's settings. The app has no settings screen, so they are fixed.
 */
public class CacheSettings {

    /** The cache directory is on external storage, which must be mounted to read and write it. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept: an item stays downloaded as long as its file exists. */
    public static boolean keepOffline() {
        return true;
    }

    /** Items left queued are not downloaded again without being asked. */
    public static boolean autoDownload() {
        return false;
    }
}
