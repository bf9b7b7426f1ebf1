/*
 * Reads track tags from an audio file bundled in the app's assets, off the UI thread.
 * doInBackground loads every byte of the first descriptor into memory and hands them to the base
 * class's ID3 parsers. onPostExecute then passes the result to whichever receiver the constructor
 * set, through deliver.
 */
package com.music.ciumeira;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3 tags (ID3v2, else ID3v1) of an audio file in the app's assets from its own bytes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;
    private final TrackInfoTask.Listener listener;

    /**
     * Each constructor sets exactly one receiver and leaves the other null; deliver gets both.
     */
    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read. Try-with-resources closes both the stream and the descriptor,
        // whether the read succeeds or throws.
        try (AssetFileDescriptor afd = files[0]; InputStream in = afd.createInputStream()) {
            byte[] bytes = readBytes(in, -1);
            TrackInfo info = readId3v2(bytes);
            // ID3v1 is tried only when readId3v2 returns null.
            return info != null ? info : readId3v1(bytes);
        } catch (IOException e) {
            // A read failure yields null, which deliver receives in the same way as a file with no
            // tags.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info, callback, listener);
    }
}
