package com.zalrabex.alaash;

public interface CacheStatusListener {
    void setItemSize(String filename, int size);

    void setItemSizeAndState(String filename, int size, CacheItem.CacheItemState state);

    void setItemState(String filename, CacheItem.CacheItemState state);

    void setItemFlag(String filename, boolean flag);
}
