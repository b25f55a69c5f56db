package com.taldatec.AlfarizkiDev;

import android.media.MediaMetadataRetriever;

/**
 * Reads one track's artist, album and genre on its own thread and answers through the listener:
 * onMessage first where there is something to tell (-1: the track can't be opened, -3: it has
 * none of the tags), then onResult.
 */
final class TrackLookup extends Thread {
    interface Listener {
        void onResult(LookupResult result);

        void onMessage(String message, int code);
    }

    private final AudioItem item;
    private final Listener listener;

    TrackLookup(AudioItem item, Listener listener) {
        super("TrackLookup");
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info;
        try {
            retriever.setDataSource(item.path);
            info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            listener.onMessage(String.valueOf(e.getMessage()), -1);
            listener.onResult(LookupResult.unreadable());
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (info.artist.length() == 0 && info.album.length() == 0 && info.genre.length() == 0) {
            listener.onMessage(item.path, -3);
            listener.onResult(LookupResult.none());
        } else {
            listener.onResult(LookupResult.found(info));
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
