/*
 * Callbacks for changing a cached item's status, progress and flag, keyed by URL.
 */
package com.talveno.msokoto18;

/**
 * Sets the state of cached items by URL.
 */
public interface CacheItemListener {
    void setItemStatus(String cacheKey, CacheItem.Status status);

    void setItemProgress(String cacheKey, int progress);

    /**
     * The flag's meaning is left to the implementer.
     */
    void setItemFlag(String cacheKey, boolean set);

    /**
     * Told of each change of an item's status.
     */
    interface CacheItemCallback {
        void onStatusChanged(String cacheKey, CacheItem.Status newStatus);
    }
}
