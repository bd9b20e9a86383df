/*
 * Keeps the download records of one cache file in insertion order, bounded by a capacity, and
 * moves them to and from JSON. Setters create a missing item through item() and add(), so any
 * setter can push out the oldest record and delete its file. Getters never create items; they
 * return "" or CacheItem.empty() instead. readFrom parses into a separate map and then merges, so
 * items already held win over the file's. The status listener hears only real changes.
 */
package com.renriria.dancemusicss;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The cached items of one cache file, by key, oldest first. An item added past the capacity drops
 * the oldest item and deletes its file. The map is read from and written to the app's cache files
 * as JSON. Its methods are synchronized: the loader, saver and updater use it off the main thread.
 */
public class AudioCacheMap {

    /**
     * Called for each pushed-out item whose file existed, with the item's key, its path and
     * whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String fromuri, String topath, boolean status);
    }

    /**
     * A placeholder that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheProvider.StatusListener statusListener;

    private final int capacity;
    /**
     * Iteration follows insertion order, and a put of an existing key does not move it, so the
     * iterator's first entry is the oldest added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    /**
     * Creates the item when the key is absent, which can push out the oldest item.
     */
    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    /**
     * "" for a key that is not in the map.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in the cache's folder for the URI: its hash, then its last path segment.
     */
    public String createPath(String fromuri) {
        // The hash is printed as eight hex digits, with negative hashes in two's complement. For
        // example, a hashCode of 255 gives 000000ff and -1 gives ffffffff.
        String name = String.format(Locale.US, "%08x", fromuri.hashCode());
        String segment = Uri.parse(fromuri).getLastPathSegment();

        if (segment != null && segment.length() > 0) {
            // Anything but letters, digits, dot, underscore and hyphen becomes an underscore. For
            // example, the segment "my song.mp3" becomes "my_song.mp3".
            name = name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }

        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renriria.dancemusicss/cache/audio").getAbsolutePath();
    }

    /**
     * A change of status is reported to the status listener.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);

        // Only a real change is stored and reported. The listener runs while this map's lock is
        // held.
        if (item.status != status) {
            item.status = status;

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * CacheItem.empty() for a key that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * The key under which the item is held, "" when it is not in the map.
     */
    public synchronized String getKey(String key) {
        return getItem(key).key;
    }

    /**
     * Adds the other map's items that this map does not hold.
     */
    public void merge(AudioCacheMap other) {
        // snapshot copies the other map's items under that map's lock before this map's lock is
        // taken, so the two locks are never held together. The copies keep the two maps' items
        // separate.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                if (!items.containsKey(item.key)) {
                    CacheItem copy = new CacheItem(item.key);
                    copy.path = item.path;
                    copy.cached = item.cached;
                    copy.status = item.status;
                    copy.progress = item.progress;
                    // Copies are appended after this map's items, so they count as newer, and this
                    // map's oldest items go first when the capacity is passed.
                    add(copy);
                }
            }
        }
    }

    /**
     * Reads the items of a cache file written by writeTo into this map, as merge does.
     */
    void readFrom(File file) throws IOException {
        // Parsing into a separate map means a missing file, a read error or bad JSON throws before
        // anything reaches this map.
        AudioCacheMap read = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);

        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }

            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("key"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant. The catch turns that into an IOException, the same as a JSON error.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                read.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        }

        // Keys this map already holds keep their current values; only keys new to this map are
        // added.
        merge(read);
    }

    void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();

        try {
            // Built from a copy, so the lock is not held while the file is written, and the array
            // keeps the oldest-first order.
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }

            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject().put("items", array).toString(2)
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key);
            add(item);
        }

        return item;
    }

    /**
     * Past the capacity the oldest item is dropped, and its file deleted and reported.
     */
    private void add(CacheItem item) {
        // Example: with capacity 2 holding A then B, adding C makes the size 3, so A is removed.
        // If A's path names an existing file, that file is deleted and reported.
        items.put(item.key, item);

        Iterator<CacheItem> oldest = items.values().iterator();
        // With capacity 0, as in EMPTY, the item just added is removed too.
        while (items.size() > capacity && oldest.hasNext()) {
            CacheItem dropped = oldest.next();
            oldest.remove();

            if (dropped.path != null && dropped.path.length() > 0) {
                File file = new File(dropped.path);

                if (file.exists()) {
                    boolean deleted = file.delete();

                    if (deleteListener != null) {
                        deleteListener.onDeleted(dropped.key, dropped.path, deleted);
                    }
                }
            }
        }
    }
}
