package com.music.ciumeira;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: track address (key) -> {@link CacheItem}. Cached files live in {@link #getDirectory()};
 * an item holds its file's name there. Changes are told to {@link #statusListener}; a file replaced by
 * {@link #setPath(String, String)} is deleted and told to {@link #deleteListener}. Safe to use from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String file, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads the map from the app's private file of that name (FileNotFoundException when there is none). */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /** Writes the map to the app's private file of that name. */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }

    /** Puts the other map's items into this one, over this one's items with the same key. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemOf(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemOf(key);
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    /** The cache directory, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.music.ciumeira/cache/audio").getPath();
    }

    /** A new path in the cache directory for the key's file: a fresh name, so no earlier file is written over. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = Long.toHexString(System.currentTimeMillis()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "audio");
        return new File(getDirectory(), name).getPath();
    }

    /** The path of the key's file, or of the given file name, in the cache directory ("" for none). */
    public synchronized String getPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public void setPath(final String key, String path) {
        String name = new File(path).getName();
        final String old;
        synchronized (this) {
            CacheItem item = itemOf(key);
            old = item.fileName.length() > 0 && !item.fileName.equals(name) ? getPath(key) : null;
            item.fileName = name;
        }
        if (old != null && new File(old).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, old, result);
                    }
                }
            }).execute(old);
        }
    }

    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
