/*
 * Holds the last playlist handed over by PlaylistManager on load or expansion. It is kept in a
 * volatile static, so a reader on any thread sees the latest one.
 */
package com.zalrabex.alaash;

/**
 * Stand-in for the app's audio player, which is not part of these sources. The playlist manager
 * calls only these two hooks; the stand-in keeps the playlist that it would play.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
