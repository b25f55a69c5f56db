package com.taldatec.AlfarizkiDev;

/**
 * What a TrackLookup found: the track's tags, no tags in a track that was read, or a track that
 * could not be read.
 */
final class LookupResult {
    /** Null when the track has none of the tags or could not be read. */
    final TrackInfo info;
    final boolean readable;

    private LookupResult(TrackInfo info, boolean readable) {
        this.info = info;
        this.readable = readable;
    }

    static LookupResult found(TrackInfo info) {
        return new LookupResult(info, true);
    }

    static LookupResult none() {
        return new LookupResult(null, true);
    }

    static LookupResult unreadable() {
        return new LookupResult(null, false);
    }
}
