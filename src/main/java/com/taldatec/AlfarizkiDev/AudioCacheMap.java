/*
 * Keeps the audio URL to cache-file records in an access-ordered map behind the instance's lock,
 * evicting the least recently used record and deleting its file once the count passes the
 * capacity. readFrom and writeTo move the records through a JSON array in the app's private files,
 * and the writers restore order by re-inserting the records in file order. The setters create the
 * key's record on demand, so any write can evict. Two volatile listeners hear of state changes and
 * deletions. merge copies in the records that this map lacks.
 */
package com.taldatec.AlfarizkiDev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which audio URL (the key) is cached in which file of the cache directory, least recently used
 * first. Past its capacity the least recently used item goes, and its file is deleted. It is
 * written to and read from the app's private files as JSON.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, item() removes each new entry as soon as it is added, so the setters change
     * a detached item and the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDelete(String key, String file, boolean deleted);
    }

    /**
     * Both listener fields are copied to a local before the null check, because they are read
     * outside any lock and may change at any moment.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * With the third argument true, get and put move an entry to the end, so iteration runs from
     * least to most recently used. containsKey leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Reads the map saved under the filename: FileNotFoundException when there is none. */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        // The map gets the default capacity and no delete listener, so if the file holds more
        // entries than the capacity, the earliest ones are evicted and their files deleted with no
        // one told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // openFileInput throws FileNotFoundException before the try, so there is no stream to
        // close in that case.
        InputStream in = context.openFileInput(filename);
        try {
            JSONArray array = new JSONArray(readText(in));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                item.filename = entry.getString("filename");
                item.downloaded = entry.getBoolean("downloaded");
                // Progress and any in-between state are not stored, so each read item is either
                // DOWNLOADED or READY.
                item.state = item.downloaded ? CacheItem.CacheItemState.DOWNLOADED : CacheItem.CacheItemState.READY;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the map under the filename, least recently used item first. */
    synchronized void writeTo(Context context, String filename) throws IOException {
        // The whole array is built before openFileOutput truncates the file, so a JSONException
        // leaves the old file intact.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // All bytes are gathered before decoding once, so a UTF-8 character split across two
        // 8192-byte reads is not garbled.
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    /** The key's item, made if there is none; an item past the capacity is evicted. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The iterator starts at the eldest entry. For example, with capacity 3 holding A, B
            // and C, adding D makes 4 entries, so A is removed and evicted.
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > capacity && eldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                // Removing through the iterator avoids a ConcurrentModificationException.
                eldest.remove();
                evict(entry.getKey(), entry.getValue());
            }
        }
        return item;
    }

    /**
     * This runs inside item()'s lock, so the delete listener is called while the map is locked.
     */
    private void evict(String key, CacheItem item) {
        if (item.filename.length() > 0) {
            File file = new File(getDirectory(), item.filename);
            // deleted is false only when an existing file fails to delete.
            boolean deleted = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(key, file.getPath(), deleted);
            }
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Unlike contains, this uses get and so marks the key as recently used.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() and is not added.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress and state are set under two separate lock holds, so another thread may act between
     * them.
     */
    void setProgressAndState(String key, int progress, CacheItem.CacheItemState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /** A name for the key's file that no other item uses, with the extension of the URL's file. */
    synchronized String createFilename(String key) {
        // For a last segment "song.mp3", dot is 4 and extension is ".mp3". A name such as
        // ".hidden" has dot 0 and gets no extension.
        String last = Uri.parse(key).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;
        String extension = dot > 0 ? last.substring(dot) : "";
        String base = Integer.toHexString(key.hashCode());
        String filename = base + extension;
        // If "ff.mp3" belongs to another key, the loop tries "ff_1.mp3", then "ff_2.mp3". The
        // key's own current name counts as free.
        for (int i = 1; isUsedByOther(filename, key); i++) {
            filename = base + "_" + i + extension;
        }
        return filename;
    }

    /**
     * This is called only from createFilename, whose lock covers the scan.
     */
    private boolean isUsedByOther(String filename, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filename.equals(filename) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The file's path in the cache directory, or "" when the item has no file name. */
    String getPath(String key) {
        String filename = getName(key);
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    String getName(String key) {
        return getItem(key).filename;
    }

    /** The map is made without a Context, so its directory is a fixed one in external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AlfarizkiDev/AudioCache").getPath();
    }

    /** Adds the other map's items for the keys that this one lacks. */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, which is released before this map's
        // lock is taken, so the two locks are never held at once.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    // item() appends each record at the most recent end and may evict this map's
                    // oldest records, deleting their files.
                    CacheItem item = item(entry.getKey());
                    CacheItem from = entry.getValue();
                    item.filename = from.filename;
                    item.downloaded = from.downloaded;
                    item.progress = from.progress;
                    item.state = from.state;
                }
            }
        }
    }
}
