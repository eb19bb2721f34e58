/*
 * Playlist is the plain data. PlaylistStore reads and writes it as a JSON object that wraps the
 * playlist together with a save timestamp. PlaylistExpander builds a new playlist from parallel
 * string arrays. Both helpers carry a volatile state that the main thread may set to cancelled
 * while the worker thread runs, and they check it between steps. PlaylistManager reads the store's
 * timestamp to judge staleness and builds its result with the store constructor.
 */
package com.zalrabex.alaash;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its metadata and its tracks. Stored in the app's files as JSON.
 */
public class Playlist {

    /**
     * All fields are final, so one Track object can sit in two playlists' lists, as the store
     * constructor does.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public String description = "";
    public String artwork = "";
    public String author = "";
    public String category = "";
    /**
     * The reference is final but the list is mutable. Loading and expanding add to it in place.
     */
    public final List<Track> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The track list is copied, so adding to one playlist's list leaves the other's unchanged.
        // store.playlist must be non-null, which holds after a LOADED load or for a store built
        // around a playlist.
        this(store.playlist.id, store.playlist.name);
        description = store.playlist.description;
        artwork = store.playlist.artwork;
        author = store.playlist.author;
        category = store.playlist.category;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Key names must match fromJson. put leaves out a key whose value is null, and fromJson then
     * fails on it, so such a playlist saves but later loads as FAILED.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("trackType", track.trackType));
        }
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("artwork", artwork).put("author", author).put("category", category)
                .put("tracks", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // getString and getJSONArray throw JSONException for any missing key, so every field is
        // required. load turns that failure into FAILED.
        Playlist playlist = new Playlist(json.getString("id"), json.getString("name"));
        playlist.description = json.getString("description");
        playlist.artwork = json.getString("artwork");
        playlist.author = json.getString("author");
        playlist.category = json.getString("category");
        JSONArray array = json.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            playlist.tracks.add(new Track(track.getString("file"), track.getString("title"),
                    track.getString("description"), track.getString("trackType")));
        }
        return playlist;
    }

    /**
     * Loads a playlist from, or saves one to, the app's file of a given name. The file holds the
     * playlist and the time it was saved. A cancel (state set to CANCELLED) during a load leaves
     * the store CANCELLED with no playlist.
     */
    public static class PlaylistStore {

        /**
         * load sets RUNNING and the outcomes LOADED or FAILED. CANCELLED is set only from outside,
         * through state, and save never changes it.
         */
        public enum LoadState {
            PENDING, RUNNING, LOADED, CANCELLED, FAILED
        }

        /**
         * volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * the worker thread.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch, written by save and read back by load.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a saved
         * playlist ends in FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a store cancelled before the call stays CANCELLED;
            // the file is still read.
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = new String(AudioCacheMap.readAll(in), StandardCharsets.UTF_8);
            }
            // Checked once, between reading and parsing. A cancel seen here leaves timestamp and
            // playlist as they were.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(text);
                // The text must be an object with a long timestamp and a playlist object. Anything
                // else, including an AudioCacheMap file, which holds a JSON array, ends FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoadState.LOADED;
            } catch (JSONException ex) {
                state = LoadState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // The file is opened, and so emptied, before the JSON is built. timestamp is updated
            // even if the write then fails.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }
    }

    /**
     * Builds a playlist from string arrays of track fields. cancel() may be called from another
     * thread while it runs.
     */
    public static class PlaylistExpander {

        /**
         * EXPANDED is set only by build, and only when the state is not CANCELLED. CANCELLED is
         * set only by cancel.
         */
        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        /**
         * volatile so the loop in addTracks sees a cancel made from the main thread.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private final Playlist playlist;
        String description = "";
        String artwork = "";
        String author = "";
        String category = "";

        /**
         * Starts an empty playlist with the given id and name. The four metadata fields are copied
         * in later by build.
         */
        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per file; the other arrays give its fields by index ("" past their end).
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            // The cancel check runs before each track, so a cancel stops adding within one
            // iteration. Tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /**
         * files decides the track count, and shorter arrays give "". Example: titles of length 2
         * at index 2 yield "".
         */
        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * Returns the playlist even after a cancel, holding whatever tracks were added. Callers
         * check isCancelled to tell a partial result from a finished one.
         */
        Playlist build() {
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            // A cancelled state is kept, so build cannot turn a cancelled expansion into EXPANDED.
            if (!isCancelled())
                state = ExpandState.EXPANDED;
            return playlist;
        }
    }
}
