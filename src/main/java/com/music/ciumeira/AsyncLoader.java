/*
 * Fetches only the ID3v2 tag at the head of a remote audio file, without downloading the rest. It
 * reads the 10-byte header, checks the "ID3" marker and works out the tag length from the header's
 * size bytes and flags. It then reads just that many more bytes and joins header and body into one
 * buffer for readId3v2. There is no ID3v1 fallback, so a file without a leading ID3v2 tag gives
 * null. An IO failure also gives null, and onPostExecute hands the result to the constructor's
 * receiver through deliver.
 */
package com.music.ciumeira;

import com.mpatric.mp3agic.BufferTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the ID3v2 tags of a remote audio file from the start of the file over HTTP. */
public class AsyncLoader extends TrackInfoTask<String, TrackInfo> {
    /**
     * Serves both as the ID3v2 header length and as the footer length added when the footer flag
     * is set.
     */
    private static final int HEADER_LENGTH = 10;

    private final TrackInfoCallback callback;
    private final TrackInfoTask.Listener listener;

    public AsyncLoader(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public AsyncLoader(TrackInfoTask.Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Connecting and each read may take up to 15 seconds before an IOException ends the
            // task with null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                byte[] header = readBytes(in, HEADER_LENGTH);
                // A stream shorter than the header, or one not starting with "ID3", returns null
                // without reading any further.
                if (header.length < HEADER_LENGTH || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                    return null;
                }
                // Tag size: a 28-bit synchsafe integer after the header, plus a footer when flag 0x10 is set
                int size = BufferTools.unpackSynchsafeInteger(header[6], header[7], header[8], header[9]);
                // Example: size bytes 00 00 02 01 give 2*128+1 = 257 body bytes; with flag 0x10
                // set, 267 are read.
                if ((header[5] & 0x10) != 0) {
                    size += HEADER_LENGTH;
                }
                // The tag is sized from rest.length rather than size, so a body cut short by the
                // end of the stream still copies without overrun.
                byte[] rest = readBytes(in, size);
                // The header is put back in front so readId3v2 gets the tag in the same layout as
                // the start of the file.
                byte[] tag = new byte[HEADER_LENGTH + rest.length];
                System.arraycopy(header, 0, tag, 0, HEADER_LENGTH);
                System.arraycopy(rest, 0, tag, HEADER_LENGTH, rest.length);
                return readId3v2(tag);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path: the success path, the early null return and the exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info, callback, listener);
    }
}
