package com.music.ciumeira;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's listener statistics from the station's 7.html page: the stream URL with its last
 * path segment replaced by 7.html, whose body holds seven comma-separated values (current listeners, stream
 * status, peak, max, unique listeners, bitrate, song title).
 */
public class AsyncUrlLoader extends TrackInfoTask<String, ListenerStats> {
    /** The statistics page could not be read. */
    private static final int ERROR_IO = -1;
    /** The reply was not a statistics page. */
    private static final int ERROR_BAD_HTML = -3;

    /** Receives the statistics on the UI thread: ListenerStats.empty() when there are none. */
    public interface Listener {
        void onStatsLoaded(ListenerStats stats);

        /** Called before onStatsLoaded when the statistics of the stream at url could not be had. */
        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    private int error;

    public AsyncUrlLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        String html;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.substring(0, url.lastIndexOf('/') + 1) + "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                html = new String(readBytes(in, -1), "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_IO;
            return ListenerStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (values.length == 7) {
                return new ListenerStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
            }
        } catch (NumberFormatException e) {
            // not a statistics page
        }
        error = ERROR_BAD_HTML;
        return ListenerStats.empty();
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onStatsLoaded(stats);
    }
}
