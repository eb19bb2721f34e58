/*
 * Persists the index as a JSON array in an app-private file, and load adds that file's entries to
 * whatever the map already holds. Every access to the backing map happens under the map's own
 * lock. The state setters then notify statusCallback after releasing that lock. Evictions report
 * to deleteCallback while the lock is still held, because they happen inside the insertion that
 * caused them. save and load round-trip the same five fields per item.
 */
package com.zalrabex.alaash;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items keyed by URL, holding at most its capacity: past that the eldest item is
 * dropped and its file deleted. The setters create an item the map does not hold yet.
 */
public class AudioCacheMap {

    /**
     * deleted is true when the path was empty, the file was already gone or delete succeeded. The
     * entry is removed from the map in every case.
     */
    public interface DeleteCallback {
        void onDeleteResult(String url, String filePath, boolean deleted);
    }

    /**
     * With capacity 0, any item a setter adds is evicted right after insertion, so this map always
     * stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    StatusCallback statusCallback;
    DeleteCallback deleteCallback;
    private final int capacity;
    /**
     * Insertion-ordered, with no access order, so the eldest entry is the URL added first.
     * Changing fields of an existing item never moves it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap asks once after every insertion. Example: with capacity 3 holding a, b
            // and c, adding d gives size 4 > 3, so a is removed and its file deleted.
            if (size() <= capacity)
                return false;
            String path = eldest.getValue().path;
            File file = new File(path);
            // The short-circuit counts an empty path or a missing file as deleted without touching
            // the filesystem.
            boolean deleted = path.isEmpty() || !file.exists() || file.delete();
            // Runs inside the synchronized method that made the insertion, so the callback holds
            // the map's lock.
            if (deleteCallback != null)
                deleteCallback.onDeleteResult(eldest.getKey(), path, deleted);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers must hold the map's lock. Adding a URL here can evict the eldest entry and delete
     * its file.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * The field is read once, so the null check and the call use the same callback. Callers invoke
     * this after leaving their synchronized block, so the callback runs without the map's lock.
     */
    private void changed(String url, CacheItem.CacheItemState state) {
        StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(url, state);
    }

    public synchronized void setItemSize(String url, int size) {
        item(url).size = size;
    }

    /**
     * Size and state change under one lock, so synchronized readers see both together. The
     * notification follows outside the lock.
     */
    public void setItemSizeAndState(String url, int size, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = item(url);
            item.size = size;
            item.state = state;
        }
        changed(url, state);
    }

    public void setItemState(String url, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(url).state = state;
        }
        changed(url, state);
    }

    public synchronized void setItemFlag(String url, boolean flag) {
        item(url).flag = flag;
    }

    public synchronized void setItemPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    /**
     * True once a finished download has set the item's flag; deleting the item clears it.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.flag;
    }

    public synchronized String getItemPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public synchronized String getItemName(String url) {
        CacheItem item = items.get(url);
        return item != null && !item.path.isEmpty() ? new File(item.path).getName() : "";
    }

    /**
     * Returns the live item, not a copy, so its fields can change afterwards. An absent URL gives
     * a fresh default item that is not added to the map.
     */
    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache folder on external storage; StorageChecker tells whether it can be used.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URL, keeping the URL's file extension.
     */
    public String generateItemPath(String url) {
        // nameUUIDFromBytes gives the same name for the same URL every time. Example:
        // .../track.mp3 gives <uuid>.mp3. A last segment containing '?', such as play?id=2.mp3,
        // gets no extension, and neither does a URL ending in '/'.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        String last = url.substring(url.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot >= 0 && last.indexOf('?') < 0)
            name += last.substring(dot);
        return new File(getCachePath(), name).getAbsolutePath();
    }

    /**
     * Copies other's entries into this map; they replace entries under the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock and merged under this one. The two locks are never
        // held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // New URLs go to the end and may each evict this map's eldest entry, deleting its
            // file. URLs already present keep their position but take other's item objects, which
            // both maps then share.
            items.putAll(copy);
        }
    }

    /**
     * Writes the items, eldest first, as JSON to the app's file of that name.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        // Each element is an object with url, path, size, state (by enum name) and flag, exactly
        // the keys load reads.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path)
                        .put("size", item.size).put("state", item.state.name()).put("flag", item.flag));
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        // The JSON is fully built before the file is opened, so a JSONException leaves the
        // existing file untouched. MODE_PRIVATE replaces its contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items that save wrote to the app's file of that name. Throws FileNotFoundException
     * when there is no such file, and IOException when it does not hold such a list.
     */
    public synchronized void load(Context context, String filename) throws IOException {
        // openFileInput's FileNotFoundException passes through unwrapped, so callers can tell a
        // missing file from an unreadable one.
        try (InputStream in = context.openFileInput(filename)) {
            JSONArray array = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A URL already present has its item overwritten in place. Loading more entries
                // than capacity evicts the earliest ones and deletes their files.
                CacheItem item = item(object.getString("url"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                // valueOf throws IllegalArgumentException for an unknown state name; it is caught
                // below together with JSONException.
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
                item.flag = object.getBoolean("flag");
            }
        } catch (JSONException | IllegalArgumentException ex) {
            // Entries read before the failure stay in the map.
            throw new IOException(ex);
        }
    }

    /**
     * Reads until read returns a count of 0 or less, then returns everything read. The stream is
     * left open for the caller to close.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        return bytes.toByteArray();
    }
}
