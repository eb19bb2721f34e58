/*
 * Drives the app's audio cache and playlist services from start to finish under Robolectric and
 * prints what they report, so the output shows each step next to the broadcasts it caused. One
 * receiver is registered before anything starts. It prints every local broadcast of the cache and
 * playlist actions, shortening each extra's key to the text after its last dot. The cache part
 * starts and binds a single AudioCacheService and sends it further commands through that same
 * controller. The playlist part only queues intents with startService and leaves
 * Host.runStartedServices to create, run and destroy each PlaylistManager in order.
 */
package com.zalrabex.alaash;

import static com.zalrabex.alaash.PlaylistManager.*;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The app's part run in its host: `mvn -B test -Dtest=Example`. It plays Android (starts, binds
 * and runs the services, serves one audio file on loopback) and prints each broadcast that the
 * app's services send back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Action prefix of AudioCacheService: commands append "action." and a name to it, and
     * broadcasts append "broadcast." and a name.
     */
    private static final String CACHE = "com.zalrabex.alaash.AudioCache.";
    /**
     * Taken from PlaylistManager.getPrefix rather than written out, so the filter below always
     * matches whatever that method returns.
     */
    private static final String PLAYLISTS = getPrefix();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the shadowed external storage state to mounted before any service starts, so the
        // services see it mounted from their first command.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so broadcasts that carry the
        // default category would not match without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(CACHE + "broadcast." + action);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"})
            filter.addAction(PLAYLISTS + "broadcast." + action);
        // Registered before any service starts, so even the first broadcast of the run is printed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
                Bundle extras = intent.getExtras();
                // A key such as "a.b.STATUS" prints as "STATUS"; a key without a dot prints whole,
                // because lastIndexOf gives -1 and substring then starts at 0.
                for (String key : extras.keySet())
                    line.append("\n    ").append(key.substring(key.lastIndexOf('.') + 1)).append(" = ").append(extras.get(key));
                System.out.println(line);
            }
        }, filter);

        // Starts a loopback server that answers this path with these bytes; url reads back the
        // port the system chose.
        HttpServer server = Host.serve("example audio bytes".getBytes());
        String url = Host.url(server, "/example.mp3");

        System.out.println("== start and bind AudioCacheService, make example.map the active cache file");
        // create runs onCreate, and startCommand delivers the START intent with start id 1; later
        // commands reuse this controller with start ids 2 and 3.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START")).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        cache.setActiveFilename("example.map", false);
        System.out.println("(no example.map yet: its loader answers FILE_NOT_FOUND, which the service reports as ERROR)");
        // Runs any services the commands queued and delivers the pending broadcasts, so each
        // printed broadcast appears under the heading of the step that caused it.
        Host.runStartedServices();

        System.out.println("== download " + url);
        // The URL travels in the FROM_URI extra, and the served bytes become the file checked
        // below.
        controller.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra("com.zalrabex.alaash.extra.FROM_URI", url)).startCommand(0, 2);
        Host.runStartedServices();
        // getItemPath gives the place where the cache keeps this URL's item; a finished download
        // there should be 19 bytes long, the length of the served text.
        File file = new File(cache.getItemPath(url));
        System.out.println("cached: " + cache.isCached(url) + ", file " + file + " exists: " + file.exists() + " (" + file.length() + " bytes)");

        System.out.println("== save the cache map");
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 3);
        Host.runStartedServices();
        System.out.println("example.map holds " + app.getFileStreamPath("example.map").length() + " bytes");
        // Destroys the cache service and stops the server with no grace period, because the
        // playlist part needs neither.
        controller.destroy();
        server.stop(0);

        System.out.println("== save, load and expand a playlist");
        Playlist playlist = new Playlist("example", "Example playlist");
        playlist.tracks.add(new Playlist.Track("intro.mp3", "Intro", "The first track", "audio"));
        // setPlaylist makes this the current playlist that ACTION_SAVE writes. The startService
        // calls below only queue intents, which run in order: save, then load of the file the save
        // wrote, then expand.
        setPlaylist(playlist);
        Intent save = new Intent(ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, "example.json");
        app.startService(save);
        app.startService(createLoadIntent(app, "example.json"));
        // Expanding takes four string-array resource ids, for files, titles, descriptions and
        // track types.
        app.startService(new Intent(ACTION_EXPAND, null, app, PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
        Host.runStartedServices();
        // Prints the current playlist as it stands after the expand has run.
        for (Playlist.Track track : getCurrentPlaylist().tracks)
            System.out.println("track " + track.file + ": " + track.title + " (" + track.description + ")");
    }
}
