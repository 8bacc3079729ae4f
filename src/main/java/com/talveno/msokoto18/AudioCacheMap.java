/*
 * Holds the cache state of audio URLs in a HashMap of CacheItems and stores it as a versioned
 * binary private file. Setters create an item on first use through obtain, so any URL touched gets
 * the READY, uncached defaults first. setStatus and mergeFrom release the lock before calling
 * itemCallback or starting a FileDeleteTask, so listeners can call back into the map. read and
 * write use the same field order: version, count, then per item the URL, path, cached flag,
 * progress and status name.
 */
package com.talveno.msokoto18;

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
 * The cached items of one cache file, by URL. The service changes it on the main thread while the
 * saver and updater write it on their worker threads, so every access to the items is
 * synchronized on the map. Callbacks are made outside the lock.
 */
public class AudioCacheMap {
    /**
     * One shared instance. Anything set on it is seen by every user of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * First int of every cache file; read rejects any other value.
     */
    static final int VERSION = 1;

    /**
     * Volatile because callbacks read both listeners outside the lock, possibly on other threads.
     */
    volatile MapDeleteListener deleteListener;
    volatile CacheItemListener.CacheItemCallback itemCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Told whether the file of an item replaced by mergeFrom was deleted.
     */
    public interface MapDeleteListener {
        void onDeleteResult(String cacheKey, String filePath, boolean success);
    }

    public AudioCacheMap(final MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock on this map, because it reads and writes items.
     */
    private CacheItem obtain(final String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    /**
     * itemCallback is told only when the status really changes.
     */
    void setStatus(final String url, final CacheItem.Status status) {
        // The old status is read under the same lock as the write, so the change check compares
        // against the value actually replaced.
        final CacheItem.Status old;
        synchronized (this) {
            final CacheItem item = this.obtain(url);
            old = item.status;
            item.status = status;
        }
        final CacheItemListener.CacheItemCallback callback = this.itemCallback;
        // A URL seen for the first time and set to READY gives no callback, because a new item
        // already starts as READY.
        if (old != status && callback != null) {
            callback.onStatusChanged(url, status);
        }
    }

    synchronized void setProgress(final String url, final int progress) {
        this.obtain(url).progress = progress;
    }

    synchronized void setCached(final String url, final boolean cached) {
        this.obtain(url).cached = cached;
    }

    synchronized void setPath(final String url, final String path) {
        this.obtain(url).path = path;
    }

    synchronized boolean isCached(final String url) {
        final CacheItem item = this.items.get(url);
        return item != null && item.cached;
    }

    synchronized String getPath(final String url) {
        final CacheItem item = this.items.get(url);
        // An unknown URL gives "", not null, matching CacheItem's default path.
        return item != null ? item.path : "";
    }

    synchronized boolean hasItem(final String url) {
        return this.items.containsKey(url);
    }

    synchronized CacheItem getItem(final String url) {
        final CacheItem item = this.items.get(url);
        // An unknown URL gets a fresh item that is not stored, so changes to it never reach the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own folder under the shared Music directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "msokoto18").getAbsolutePath();
    }

    /**
     * The same URL always gives the same file; the URL's hash keeps files of equal names apart.
     */
    String generatePath(final String url) {
        final String name = Uri.parse(url).getLastPathSegment();
        // A URL whose last segment is song.mp3 gives the hex of url.hashCode(), an underscore,
        // then song.mp3. A URL with no path segment gives only the hex.
        return new File(this.getDirectory(), Integer.toHexString(url.hashCode()) + (name != null ? "_" + name : "")).getAbsolutePath();
    }

    /**
     * Copies the other map's items over this map's. Where that replaces an item whose file is a
     * different one that still exists, that file is deleted and deleteListener told of it.
     */
    void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock, so the two maps' locks are never held at
            // the same time.
            copy = new HashMap<>(other.items);
        }
        for (final Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            final CacheItem replaced;
            synchronized (this) {
                // The CacheItem objects are shared, not copied, so both maps then refer to the
                // same items.
                replaced = this.items.put(entry.getKey(), entry.getValue());
            }
            // Items are replaced in any case; the old file is deleted only when its path is
            // non-empty, differs from the new item's path and exists on disk.
            if (replaced != null && replaced.path.length() > 0 && !replaced.path.equals(entry.getValue().path)
                    && new File(replaced.path).exists()) {
                final String url = entry.getKey();
                final String path = replaced.path;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(final boolean result) {
                        // The listener is read when the delete finishes, so one set after the
                        // merge started still hears the result.
                        final MapDeleteListener listener = AudioCacheMap.this.deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(url, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Adds the items of a private cache file. Throws FileNotFoundException when it does not
     * exist, and IOException for a file of another format version.
     */
    void read(final Context context, final String filename) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The file is closed by the finally block even when the version is rejected.
            if (in.readInt() != VERSION) {
                throw new IOException("Unknown cache file version");
            }
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final CacheItem item = new CacheItem();
                final String url = in.readUTF();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                // Status names are stored as enum constant names, so renaming a Status constant
                // makes older files unreadable; valueOf throws IllegalArgumentException for a name
                // it does not know.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // Items are added one at a time under the lock, so other threads may see a partly
                // read map.
                synchronized (this) {
                    this.items.put(url, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the private cache file with this map's items.
     */
    synchronized void write(final Context context, final String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(VERSION);
            // The whole write holds the lock, so the count always matches the entries that follow.
            out.writeInt(this.items.size());
            for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }
}
