/*
 * Callback that receives a url and its new cache item state.
 */
package com.zalrabex.alaash;

public interface StatusCallback {
    void onStatusChanged(String url, CacheItem.CacheItemState state);
}
