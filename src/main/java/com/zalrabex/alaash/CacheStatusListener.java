/*
 * Mirrors the signatures of AudioCacheMap's four item setters, so an implementer takes the same
 * per-URL updates.
 */
package com.zalrabex.alaash;

public interface CacheStatusListener {
    void setItemSize(String url, int size);

    void setItemSizeAndState(String url, int size, CacheItem.CacheItemState state);

    void setItemState(String url, CacheItem.CacheItemState state);

    void setItemFlag(String url, boolean flag);
}
