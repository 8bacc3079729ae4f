/*
 * The cache state of one audio URL, with defaults of an empty path, not cached, progress 0 and
 * READY.
 */
package com.talveno.msokoto18;

/**
 * The cache state of one audio URL: where its file is, whether it is downloaded, and how far a
 * download has come.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as "" because the cache file writes it with writeUTF, which does not take null.
     */
    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
