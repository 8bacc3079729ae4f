/*
 * Holds the most recently loaded or expanded playlist in a static field.
 */
package com.talveno.msokoto18;

/**
 * Keeps the playlist that the playlist manager last loaded or expanded, for playback. Playback
 * itself is not part of this project.
 */
public class AudioService {
    /**
     * Volatile so a playlist set on one thread is seen by readers on another.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return AudioService.playlist;
    }
}
