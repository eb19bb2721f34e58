/*
 * Each SET_DOWNLOADED request finds or builds the map and marks the key with its path, the flag
 * and DOWNLOADED state. It then writes the whole map back to the file and broadcasts SAVED or
 * ERROR with every extra of the request copied. Other actions are ignored without a broadcast.
 */
package com.zalrabex.alaash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY downloaded at PATH) in the cache map of AUDIO_CACHE_FILENAME,
 * the registered one or else the one in its file, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.zalrabex.alaash.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.zalrabex.alaash.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalrabex.alaash.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With nothing registered, a fresh map is filled from the file when one exists, so the
            // write below keeps entries saved earlier. That fresh map is never registered.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists())
                    map.load(this, filename);
            }
            map.setItemPath(key, intent.getStringExtra("com.zalrabex.alaash.extra.PATH"));
            // The flag is set before the state, so a status callback fired by setItemState already
            // sees the item as cached.
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The file is rewritten on every update, so the change is stored even when the map is
            // not registered.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent resultIntent = new Intent("com.zalrabex.alaash.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the filename back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
