/*
 * Reports whether external storage is mounted for reading and writing, using the platform's
 * storage state.
 */
package com.zalrabex.alaash;

import android.os.Environment;

public final class StorageChecker {

    /**
     * True while external storage, where the audio cache lives, is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
