/*
 * Runs as a foreground IntentService: onCreate shows the shared notification, then each queued
 * request is handled in turn on the worker thread. Every request is answered by a local broadcast
 * ending in SAVED or ERROR, with the filename echoed back. ERROR covers both a name with no
 * registered map and a failed write.
 */
package com.zalrabex.alaash;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification that the cache file services show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Shared with AudioCacheUpdater, so both services show the same notification under their
        // own ids.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A null map means nothing is registered under this name. No file is written and result
        // stays ERROR.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.zalrabex.alaash.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
