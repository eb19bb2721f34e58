/*
 * Each request broadcasts DOWNLOADING, then PROGRESS while bytes are copied, and ends with
 * DOWNLOADED, CANCELLED or ERROR; ERROR adds ERROR_MESSAGE. The stopped flag is written by
 * onDestroy on the main thread and read by the copy loop on the worker thread, and it is what
 * turns a running copy into a cancel. A partially written file is deleted on cancel and on error.
 */
package com.zalrabex.alaash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast carries the
 * request's extras back. Stopping the service while a download runs ends it in CANCELLED.
 */
public class FileDownloader extends IntentService {

    private volatile boolean stopped;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy. The request already running keeps going on the worker thread
        // and sees the flag at its next chunk.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
        // TO_PATH is required: a missing extra makes new File throw before any broadcast is sent.
        File file = new File(intent.getStringExtra("com.zalrabex.alaash.extra.TO_PATH"));
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.zalrabex.alaash.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Any status of 400 or more becomes an IOException
            // and is reported as ERROR with a message such as "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zalrabex.alaash.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, after lowercasing. Example:
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold lowercase
            // entries to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable MIME type " + type);

            // -1 when the server sends no length, and passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                // The stop check comes after a read, so the chunk just read is dropped rather than
                // written once a stop is seen.
                while ((count = in.read(buffer)) > 0) {
                    if (stopped) {
                        // Closed before delete so the file is no longer open when it is removed.
                        // The later try-with-resources close has no further effect.
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        // Returning here skips DOWNLOADED, while the finally block still
                        // disconnects.
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // lastProgressTime starts at 0, so the first chunk always reports. After that
                    // a report needs 250 ms since the last one, so the final byte count is
                    // reported only if its chunk happens to qualify.
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = System.currentTimeMillis();
                        Intent progressIntent = result("PROGRESS", intent);
                        progressIntent.putExtra("com.zalrabex.alaash.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.zalrabex.alaash.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            // Reached only when read signals the end of the stream with no stop seen.
            broadcast("DOWNLOADED", intent);
        } catch (IOException ex) {
            // Also runs for failures before the file was opened; delete then just returns false.
            file.delete();
            Intent errorIntent = result("ERROR", intent);
            // String.valueOf turns a null message into the text "null" instead of leaving the
            // extra null.
            errorIntent.putExtra("com.zalrabex.alaash.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Copies every request extra, so receivers can match the result to FROM_URI, TO_PATH and any
     * extras of their own.
     */
    private static Intent result(String name, Intent request) {
        Intent resultIntent = new Intent("com.zalrabex.alaash.FileDownloader.broadcast." + name);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(request);
        return resultIntent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }
}
