package com.taldatec.AlfarizkiDev;

/**
 * The tags read from a track. A tag the track lacks is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
