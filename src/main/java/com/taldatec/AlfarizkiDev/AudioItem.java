package com.taldatec.AlfarizkiDev;

/**
 * One track of a playlist. The path is the track's file path or URL, and also its key in the
 * audio cache.
 */
public class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
