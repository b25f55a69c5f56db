package com.taldatec.AlfarizkiDev;

/**
 * The hooks the playlist managers call when a playlist is loaded or expanded. This project has no
 * playback code, so they only keep the playlist they were told of.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
