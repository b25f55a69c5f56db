/*
 * Runs playlist jobs on the background thread of an IntentService: loading a playlist from a file,
 * expanding the current playlist with tracks taken from string-array resources, and saving the
 * current playlist to a file. onHandleIntent picks the job by intent action. It calls setStatus at
 * each step, which writes the status to a private shared-preferences file so that readStatus and
 * the isXxx helpers can report progress to other components. Outcomes go out as local broadcasts.
 * Cancel intents are caught in onStartCommand, which runs on the main thread, and they reach the
 * running job through the volatile storage, expander and cancelled fields. The static
 * currentPlaylist is the input to expand and save jobs and is replaced after each successful load
 * or expansion.
 */
package com.taldatec.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1599493924_982880a17f_PlaylistManager extends IntentService {

    /**
     * Preferences file that saveStatus writes to and readStatus reads from.
     */
    private static final String PREFS_NAME = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager"; // Name of the prefs file.
    /**
     * The value stored under this key is the PlaylistStatus constant's name(), so readStatus can
     * turn it back with valueOf.
     */
    private static final String PREFKEY_STATUS = "STATUS"; // Key into the shared preferences file.

    /**
     * Request actions for this service. Only load, expand and save do work in onHandleIntent;
     * cancel is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.action.LOAD"; // Action for an intent that's handled by the onHandleIntent() method.
    private static final String ACTION_EXPAND = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.action.EXPAND"; // Action for an intent that's handled by the onHandleIntent() method.
    private static final String ACTION_SAVE = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.action.SAVE"; // Action for an intent that's handled by the onHandleIntent() method.
    private static final String ACTION_CANCEL = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.action.CANCEL"; // Action for an intent that's handled by the onHandleIntent() method.
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. It is used only when a load
     * intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // Maximum allowable age for a playlist to qualify as fresh (1 day).

    private static final String EXTRA_FILENAME = "com.taldatec.ExampleStudio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.taldatec.ExampleStudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.taldatec.ExampleStudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.taldatec.ExampleStudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.taldatec.ExampleStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.taldatec.ExampleStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.taldatec.ExampleStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.taldatec.ExampleStudio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() in the not-loaded and error broadcasts, so receivers learn why a job
     * failed.
     */
    private static final String EXTRA_STATUS = "com.taldatec.ExampleStudio.PlaylistManager.extra.STATUS";

    /**
     * Result actions, all sent through the LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.broadcast.ERROR";

    /**
     * Replaced by each load and save. It is volatile because onStartCommand and onDestroy run on
     * the main thread and set its cancelMode while the worker thread uses it.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Created for each expand job. The main thread can call cancel() on it while addTracks() runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value passed to setStatus. onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here. Load and expand jobs check it before
     * reporting success.
     */
    private volatile boolean cancelled; // Was cancellation requested?

    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate. Every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService. This constructor is required. The String passed to super() is used to name the worker thread.
     */
    public Audioplayer_1599493924_982880a17f_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1599493924_982880a17f_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist stored in the given file, without any age limit.
     * See [#loadPlaylist()] for more.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent that targets this service class directly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599493924_982880a17f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the freshness check in loadPlaylist, which applies only
        // when the maximum is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the last status stored in shared preferences, or [PlaylistStatus.UNKNOWN] if none was stored.
     * The information in this method is derived from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The contains check leaves UNKNOWN in place when no job has ever stored a status.
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            String value = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * A convenience method for setting the [currentPlaylist] property.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Deserialises a playlist file written by [#savePlaylist()].
     * Returns null when no fresh playlist could be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // A new storage object is created and published to the volatile field before load(), so a
        // cancel arriving during the read can reach it.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                long started = System.currentTimeMillis();
                // Fills in storage.timestamp and the playlist data, or throws.
                // FileNotFoundException is a subclass of IOException, so the catch for it must
                // come before the IOException catch.
                storage.load(this, filename);
                // If load() leaves the storage cancelled or failed, the playlist stays null. A failure
                // is ERROR_LOADING, and a cancel leaves the status as the caller set it.
                if (storage.isCancelled()) {
                } else if (storage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, started = 10,000 and timestamp = 4,000 give an age of 6,000 ms.
                    // The age is negative when timestamp is later than the start.
                    long age = started - storage.timestamp;

                    // A positive maximum age rejects files saved too long ago or dated in the future.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A fresh playlist sets FRESH and is passed to AudioService first.
                        // currentPlaylist is replaced later, by broadcastPlaylistLoaded in
                        // onHandleIntent.
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so code holding only a context
     * can call them without an instance of the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A storage object that is saving is left alone so the save can finish. A storage object
        // that is loading is marked cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isStarted() || storage.isRunning()) {
                    storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so jobs
        // never overlap within one service instance.
        if (intent != null) {
            String action = intent.getAction();

            // Deserialise the playlist from file.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is read, so isLoadingOrExpanding returns
                // true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default applies. createLoadIntent always sends
                // 0, which means no limit.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // With a null filename, broadcastError leaves out the filename extra, and the
                // error broadcast carries only ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Even a successfully read playlist is discarded if cancellation was requested
                    // or the storage or expander was cancelled.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Reached when loadPlaylist returned null without a cancel, so the
                            // status sent is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the two combined checks return
                // true while the expansion runs.
                setStatus(PlaylistStatus.EXPANDING);

                // The currentPlaylist is where the new playlist's data comes from.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // A missing resource-id extra leaves 0. getStringArray is then called with 0,
                    // which is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A flag set to true with an empty filename means no save. A null filename
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the job without touching
                    // the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the base playlist's id and name. On failure, the
                            // base id is the one reported in broadcasts.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] audioUris = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy data from the base (unexpanded) playlist into the new one.
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.image = playlist.image;
                                expander.options = playlist.options;

                                // Expand the playlist.
                                expandedPlaylist = expander.addTracks(audioUris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expander was cancelled during addTracks(), the result is dropped,
                    // CANCELLED_EXPANDING is reported, and nothing is saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // AudioService is notified first. broadcastPlaylistExpanded then makes the
                    // result the currentPlaylist. Any save comes after that, so the status goes
                    // from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The playlist saved is whatever currentPlaylist holds now, for example the result
                // of an earlier load or expansion.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Serialise a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING lines below.
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The status is SAVING when this storage object is published, so onDestroy leaves it
            // running.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and error broadcast at the end of the
                // method.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached on invalid input or when save() throws IOException, which is printed but not
        // rethrown.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, so a cancel takes
        // effect at once instead of waiting behind the running job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which checks storage and expander again.
                this.stopSelf();
            }
        }
        // super still queues the intent, including a cancel intent, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the [status] field for this class. This function's body also writes the status to a preferences file.
     *
     * @see [PlaylistStatus]
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences, so broadcastError called straight after
        // setStatus reports the new value.
        status = newStatus;

        // Save the new status to local storage.
        saveStatus(PREFKEY_STATUS, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes before it returns, so readStatus sees the new status as soon as
                // setStatus finishes on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the loaded playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the input for later save or expand requests.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so each caller sets the status before calling this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
