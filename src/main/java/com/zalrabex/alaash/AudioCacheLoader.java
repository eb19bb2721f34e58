/*
 * Reports the load outcome by local broadcast, whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR. Every request is answered, even one whose load fails. The filename and the caller's
 * MERGE_AND_DELETE flag are echoed back, so the receiver knows which file the answer is about and
 * what to do next.
 */
package com.zalrabex.alaash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache map file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
        String result = "ERROR";
        // The map is built with no delete callback, so evictions during a load are not reported. A
        // file holding more entries than the default size still deletes the files of the evicted
        // entries.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(this, filename);
            // Reached only after a complete load, so a map that failed partway is never
            // registered.
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            // Parse failures arrive here as IOException too, and leave result as ERROR.
            ex.printStackTrace();
        }
        Intent resultIntent = new Intent("com.zalrabex.alaash.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILENAME", filename);
        // Defaults to false when the caller did not set it, and is passed through without being
        // used here.
        resultIntent.putExtra("com.zalrabex.alaash.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zalrabex.alaash.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
