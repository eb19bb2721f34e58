/*
 * A mutable holder with public fields, which AudioCacheMap changes in place under its own lock. A
 * new item, which empty() also returns, has path "", size 0, state READY and flag false.
 */
package com.zalrabex.alaash;

/**
 * One entry of an AudioCacheMap: where the downloaded file lives, its size, its download state and
 * the flag that a finished download sets.
 */
public class CacheItem {

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public CacheItemState state = CacheItemState.READY;
    public boolean flag;

    /**
     * What an item that is not in the map reads as.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

}
