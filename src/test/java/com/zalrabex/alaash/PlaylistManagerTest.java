/*
 * Tests PlaylistManager's load, save, expand and cancel commands. Each command is started as an
 * intent, usually run through Host.runStartedServices, and then checked against the status stored
 * in shared preferences and against the local broadcasts recorded in order. Before each test a
 * fresh Host.Broadcasts registers for the five playlist broadcast actions, so broadcasts.actions()
 * lists everything that test triggered. Playlists are built in memory, written and read with
 * Playlist.PlaylistStore, and put in place with setPlaylist. The tests also check that a loaded or
 * expanded playlist is the very object AudioService.getPlaylist returns.
 */
package com.zalrabex.alaash;

import static com.zalrabex.alaash.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The application whose file directory and shared preferences the services use to keep
     * playlists and status.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() {
        String prefix = getPrefix() + "broadcast.";
        broadcasts = new Host.Broadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_SAVED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR");
    }

    /**
     * Sets author and category as well as two tracks, so the tests can tell whether these fields
     * survive save, load and expand.
     */
    private static Playlist twoTracks() {
        Playlist playlist = new Playlist("list-1", "Evening");
        playlist.author = "Somebody";
        playlist.category = "Calm";
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio"));
        playlist.tracks.add(new Playlist.Track("b.mp3", "B", "Second", "audio"));
        return playlist;
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, PlaylistManager.class);
    }

    /**
     * Queues the intent, runs it and any services it starts until they finish, then returns the
     * status the command left in shared preferences.
     */
    private LoadStatus run(Intent intent) throws Exception {
        app.startService(intent);
        Host.runStartedServices();
        return readStatus(app);
    }

    /**
     * Reads EXTRA_STATUS of the broadcast at this index; for example, status(1) is the status of
     * the second broadcast.
     */
    private String status(int index) {
        return broadcasts.received.get(index).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void loadReadsAFreshFileAndRejectsStaleMissingOrUnnamedOnes() throws Exception {
        // Writes the file directly, then clears the current playlist, so a FRESH result can come
        // only from loading that file.
        new Playlist.PlaylistStore(twoTracks()).save(app, "fresh.json");
        setPlaylist(null);

        assertEquals(LoadStatus.FRESH, run(createLoadIntent(app, "fresh.json")));
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals("list-1", broadcasts.received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Somebody", loaded.author);
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertEquals(2, loaded.tracks.size());
        // Compares identity, not equality: the load must hand AudioService the same object.
        assertTrue(loaded == AudioService.getPlaylist());

        // The 20 ms sleep makes the file older than the 10 ms EXTRA_MAX_AGE_MILLISECS below, so
        // the same file now loads as STALE instead of FRESH.
        Thread.sleep(20);
        Intent stale = createLoadIntent(app, "fresh.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals(LoadStatus.STALE, run(stale));
        assertEquals(LoadStatus.NOT_FOUND, run(createLoadIntent(app, "none.json")));
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // An unparsable file leaves the status at LOADING and broadcasts PLAYLIST_NOT_LOADED,
        // while an empty name gives ERROR_LOADING with an ERROR broadcast.
        assertEquals(LoadStatus.LOADING, run(createLoadIntent(app, "broken.json")));
        assertEquals(LoadStatus.ERROR_LOADING, run(createLoadIntent(app, "")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"),
                broadcasts.actions());
        assertEquals("STALE", status(1));
        assertEquals("NOT_FOUND", status(2));
        assertEquals("ERROR_LOADING", status(4));
        // None of the failed loads replaced the playlist that was loaded first.
        assertTrue(loaded == getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setPlaylist(twoTracks());
        // The same intent is reused for the failing run below, so the only difference is the
        // missing current playlist.
        Intent save = intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "saved.json");
        assertEquals(LoadStatus.SAVED, run(save));
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "saved.json");
        // Rebuilds the playlist from the store, so the checks cover what reached the file rather
        // than the object in memory.
        Playlist saved = new Playlist(store, app);
        assertEquals("list-1", saved.id);
        assertEquals("Calm", saved.category);
        assertEquals("A", saved.tracks.get(0).title);

        setPlaylist(null);
        // With no current playlist, the save ends in ERROR_SAVING and an ERROR broadcast.
        assertEquals(LoadStatus.ERROR_SAVING, run(save));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), broadcasts.actions());
    }

    @Test
    public void expandAddsTheAppsTracksToTheCurrentPlaylistAndSavesIt() throws Exception {
        setPlaylist(twoTracks());
        Intent expand = intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, "expanded.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        // With EXTRA_SAVE_AFTER_EXPANDING set, the final stored status is SAVED, and
        // PLAYLIST_EXPANDED is broadcast before PLAYLIST_SAVED.
        assertEquals(LoadStatus.SAVED, run(expand));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        Playlist expanded = getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals("list-1", expanded.id);
        assertEquals("Somebody", expanded.author);
        // The track count equals the length of the title array even though the playlist started
        // with two tracks, while the id and author stay those of the original.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertTrue(expanded == AudioService.getPlaylist());
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "expanded.json");
        // Re-reading the saved file shows that the expanded tracks were written, not only kept in
        // memory.
        assertEquals(titles.length, new Playlist(store, app).tracks.size());

        setPlaylist(null);
        // The same intent with no current playlist ends in ERROR_EXPANDING.
        assertEquals(LoadStatus.ERROR_EXPANDING, run(expand));
    }

    @Test
    public void cancelReachesARunningLoad() throws Exception {
        // A named pipe keeps the load running until the test writes the playlist into it.
        new Playlist.PlaylistStore(twoTracks()).save(app, "source.json");
        // Bytes of a valid saved playlist, written into the pipe only after the cancel has been
        // sent.
        byte[] content = Files.readAllBytes(app.getFileStreamPath("source.json").toPath());
        File pipe = app.getFileStreamPath("pipe.json");
        // Needs mkfifo on the host; a nonzero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Driven through its own controller instead of runStartedServices, because that would
        // block until the service stopped itself while the load waits on the pipe.
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        manager.withIntent(createLoadIntent(app, "pipe.json")).startCommand(0, 1);
        // Waits until the stored status shows loading, so the cancel arrives while the read is
        // blocked on the pipe.
        Host.await(() -> isLoadingOrExpanding(app));
        manager.withIntent(intent(ACTION_CANCEL)).startCommand(0, 2);
        // Opening the pipe for writing releases the blocked read; since the load was cancelled,
        // the test expects ERROR with CANCELLED_LOADING rather than PLAYLIST_LOADED.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(content);
        }

        // await keeps delivering main-looper messages until the first broadcast is recorded.
        Host.await(() -> !broadcasts.received.isEmpty());
        assertEquals(Collections.singletonList("ERROR"), broadcasts.actions());
        assertEquals("CANCELLED_LOADING", status(0));
        assertEquals(LoadStatus.CANCELLED_LOADING, readStatus(app));
        manager.destroy();
    }

    @Test
    public void statusHelpersReportTheStoredStatus() {
        // Nothing has been stored yet, so readStatus reports UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, readStatus(app));
        for (LoadStatus stored : new LoadStatus[]{LoadStatus.LOADING, LoadStatus.SAVING, LoadStatus.EXPANDING, LoadStatus.FRESH}) {
            // Stores the status by enum name under STATUS_PREF; commit writes it synchronously,
            // before readStatus reads it back.
            app.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(STATUS_PREF, stored.name()).commit();
            assertEquals(stored, readStatus(app));
            // LOADING and EXPANDING count as loading, SAVING and EXPANDING count as saving, and
            // only EXPANDING counts as expanding; FRESH counts as none of these.
            assertEquals(stored == LoadStatus.LOADING || stored == LoadStatus.EXPANDING,
                    isLoadingOrExpanding(app));
            assertEquals(stored == LoadStatus.EXPANDING, isExpanding(app));
            assertEquals(stored == LoadStatus.SAVING || stored == LoadStatus.EXPANDING,
                    isSavingOrExpanding(app));
        }
    }
}
