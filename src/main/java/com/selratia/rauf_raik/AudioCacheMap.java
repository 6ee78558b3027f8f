package com.selratia.rauf_raik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one download cache by key, at most capacity of them: adding one more drops the
 * oldest record and deletes its file, which deleteListener is told. Every setter creates the record
 * it needs. Written to and read from a JSON file in the app's private files by name. Synchronized,
 * because the helper services read and write maps on their own threads.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where every cache keeps its files; AudioCacheService sets it. */
    static String directory = "";

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                final String path = eldest.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    final boolean result = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, result);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    /** The other map's records join this one; where both hold a key, the other's record wins. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    String getDirectory() {
        return directory;
    }

    synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /** Where a download of key is written until it is complete. */
    synchronized String getPartialPath(String key) {
        final String path = getPath(key);
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The path a download of key goes to: its name in the URI, made unique by the key's hash. */
    String getTempPath(String key) {
        return new File(directory, String.format("%08x", key.hashCode()) + "_"
                + AudioCacheService.getFileName(key)).getPath();
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).pinned = flag;
    }

    void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        // Outside the lock: the listener may call back into this map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Writes the records to the private file filename. */
    synchronized void write(Context context, String filename) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("fileName", item.fileName).put("path", item.path)
                    .put("size", item.size).put("pinned", item.pinned).put("state", item.state.name()));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Reads a map written by write; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.getJSONObject(i);
            final CacheItem item = map.item(json.getString("fileName"));
            item.path = json.getString("path");
            item.size = json.getInt("size");
            item.pinned = json.getBoolean("pinned");
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
        }
        return map;
    }
}
