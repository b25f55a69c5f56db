/*
 * Holds a playlist's descriptive fields and its track list, plus two builders. PlaylistStorage
 * parses a playlist from a JSON file in private app storage and writes one back with a fresh
 * timestamp. PlaylistExpander assembles a playlist from parallel string arrays. Each builder keeps
 * its Step and a cancel flag in volatile fields, so another thread can poll isStarted or isRunning
 * and request a stop while the work runs. A cancelled load returns normally and leaves the stored
 * playlist unchanged.
 */
package com.taldatec.AlfarizkiDev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistStorage reads and writes it as JSON in the app's private files,
 * and PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    String id;
    String name;
    String description;
    String genre;
    String image;
    String options;
    /**
     * Final, so a load builds a new Playlist rather than refilling this list.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /** Where a storage or expander is: begun, at work, or ended. */
    private enum Step { IDLE, STARTED, RUNNING, DONE }

    public static class PlaylistStorage {
        enum CancelMode { NONE, CANCELLED }

        /** Set from the main thread; a load stops at its next step. */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** The time the file was saved, in wall-clock milliseconds. */
        long timestamp;
        /**
         * Volatile, so a poll from another thread sees the current step.
         */
        private volatile Step step = Step.IDLE;
        private volatile boolean error;
        private Playlist playlist;

        PlaylistStorage() {
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or holds no playlist (hasError then tells the latter).
         */
        void load(Context context, String filename) throws IOException {
            // The step stays STARTED until the file is open, and the finally sets DONE even after
            // an exception or a cancel.
            step = Step.STARTED;
            try {
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    step = Step.RUNNING;
                    text = AudioCacheMap.readText(in);
                } finally {
                    in.close();
                }
                // A cancel returns without an exception and leaves playlist and timestamp as they
                // were, so callers must check isCancelled.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.description = json.optString("description", null);
                read.genre = json.optString("genre", null);
                read.image = json.optString("image", null);
                read.options = json.optString("options", null);
                // "tracks" and "timestamp" are required: a missing one throws JSONException, which
                // sets error and surfaces as an IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // playlist is assigned last, so a load that fails or is cancelled keeps the
                // previous playlist.
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException e) {
                error = true;
                throw new IOException(e);
            } finally {
                step = Step.DONE;
            }
        }

        /**
         * Returns null when neither the constructor nor a finished load supplied a playlist.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time now as its timestamp. */
        void save(Context context, String filename) throws IOException {
            step = Step.STARTED;
            try {
                JSONArray tracks = new JSONArray();
                // Requires a playlist, from the constructor or a completed load.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // The timestamp is updated before writing and stays updated even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                // put with a null value leaves that key out, and load reads a missing key back as
                // null.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("genre", playlist.genre).put("image", playlist.image)
                        .put("options", playlist.options).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    step = Step.RUNNING;
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(e);
            } finally {
                step = Step.DONE;
            }
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        boolean hasError() {
            return error;
        }

        boolean isStarted() {
            return step == Step.STARTED;
        }

        boolean isRunning() {
            return step == Step.RUNNING;
        }
    }

    public static class PlaylistExpander {
        String description;
        String genre;
        String image;
        String options;
        private final Playlist playlist = new Playlist();
        private volatile Step step = Step.IDLE;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /** Adds one track per file; a cancel stops it before the next track. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            step = Step.STARTED;
            // files sets the count, so titles, descriptions and trackTypes must each be at least
            // as long, or indexing throws. A cancel ends the loop before the next track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                step = Step.RUNNING;
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // DONE is set even after a cancel part way through, and only isCancelled tells the two
            // apart.
            step = Step.DONE;
            return this;
        }

        /**
         * Copies the four optional fields as they are at call time and returns the same Playlist
         * each time. It can be called without addTracks, which gives a playlist with no tracks.
         */
        Playlist build() {
            playlist.description = description;
            playlist.genre = genre;
            playlist.image = image;
            playlist.options = options;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return step == Step.STARTED;
        }

        boolean isRunning() {
            return step == Step.RUNNING;
        }
    }
}
