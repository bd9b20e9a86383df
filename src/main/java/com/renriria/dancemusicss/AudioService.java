/*
 * Holds the last playlist PlaylistManager handed over from a load or an expansion. Both calls
 * overwrite one volatile field, so every thread reads the newest.
 */
package com.renriria.dancemusicss;

/**
 * Stand-in for the app's audio player, which is not part of this project. It holds only what the
 * PlaylistManager hands it: the playlist that playback is to use.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
