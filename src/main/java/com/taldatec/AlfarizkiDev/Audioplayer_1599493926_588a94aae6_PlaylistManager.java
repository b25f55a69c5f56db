/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND adds tracks from string-array resources to the
 * current playlist, and SAVE writes a playlist to a file. Each step records a status in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * getters, and reports its outcome as a local broadcast. The static loadedPlaylist links the
 * steps: a successful load or expansion sets it, and EXPAND and SAVE read it, so one of those must
 * come first. CANCEL is handled in onStartCommand on the main thread by flagging the running
 * storage and expander objects.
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

public class Audioplayer_1599493926_588a94aae6_PlaylistManager extends IntentService {
    /**
     * Each request and broadcast action starts with the string returned by getActionPrefix; the
     * extra keys below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and write this state on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save, so it refers to the most recent storage job, which
     * CANCEL and onDestroy flag.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by CANCEL it stays true for the life of this service instance; a new instance
     * starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance between intents; shared with other classes
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1599493926_588a94aae6_PlaylistManager() {
        super("Audioplayer_1599493926_588a94aae6_PlaylistManager");
    }

    static Intent createLoadIntent(
            final Context context,
            final String filename
    ) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599493926_588a94aae6_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a load started from
        // this intent accepts a file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a storage job that is not saving, such as a
        // load, is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isStarted() || playlistStorage.isRunning()) {
                playlistStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Exactly one branch runs per intent; each sets a status before working so pollers see
        // LOADING, EXPANDING or SAVING while it runs.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            // A null or empty filename skips loading and reports ERROR_LOADING at once.
            if (filename != null && !"".equals(filename)) {

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was returned.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    sendLoadedBroadcast(playlist, filename);
                } else {
                    // The broadcast carries the status loadPlaylist left behind, for example
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    sendNotLoadedBroadcast(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read the static once so a concurrent setLoadedPlaylist cannot swap the playlist
            // partway through the expansion.
            final Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            // Taken before expanding so the error broadcasts below can name the playlist whatever
            // expandPlaylist returns.
            String playlistId = playlistToExpand.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename still sets the flag when the extra is
            // true; savePlaylist then reports ERROR_SAVING for it.
            final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expandedPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistToExpand.id);
                return;
            } else {
                expandedPlaylist = expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            // After expansion only the expander's own cancel flag is checked; the service-wide
            // flag was checked just before starting.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast goes out, and sendExpandedBroadcast
                // stores the result as loadedPlaylist before receivers run.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                sendExpandedBroadcast(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds now; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlistToSave = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // this is all handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so it can reach work already
            // running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service without waiting for the queue; the CANCEL intent itself
                // reaches onHandleIntent and does nothing there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before loading so a CANCEL arriving during load can set its cancel
        // mode.
        playlistStorage = new Playlist.PlaylistStorage();
        if (playlistStorage != null) {
            try {
                // The time is read before loading, so the age measures from when the load began.
                final long nowInMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
                    // Age is now minus the timestamp read from the stored file.
                    final long ageInMilliSecs = nowInMillis - playlistStorage.timestamp;
                    // && binds before ||: any age passes when the limit is 0 or less, otherwise
                    // the age must lie in 0..limit. With the one-day limit, an age of 90,000,000
                    // ms gives STALE, and a timestamp later than now gives a negative age, which
                    // is also STALE.
                    if (maxAgeMillisecs <= 0 || ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMillisecs) {
                        playlist = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasError()) {
                    // A load that was only cancelled sets no status here and returns null;
                    // onHandleIntent then reports the cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(
            final Playlist basicPlaylist,
            final int filesResId,
            final int titlesResId,
            final int descriptionsResId,
            final int trackTypesResId
    ) {

        Playlist expandedPlaylist = null;
        final Resources resources = getResources();
        if (basicPlaylist != null && resources != null) {
            // Kept in the field so CANCEL and onDestroy can stop it while addTracks runs.
            playlistExpander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);

            if (playlistExpander != null) {
                // The four arrays are read by the resource ids from the intent and passed to
                // addTracks in the order files, titles, descriptions, track types.
                final String files[] = resources.getStringArray(filesResId);
                final String titles[] = resources.getStringArray(titlesResId);
                final String descriptions[] = resources.getStringArray(descriptionsResId);
                final String trackTypesStr[] = resources.getStringArray(trackTypesResId);
                // Copies the basic playlist's metadata so the expanded playlist keeps it alongside
                // the added tracks.
                playlistExpander.description = basicPlaylist.description;
                playlistExpander.genre = basicPlaylist.genre;
                playlistExpander.image = basicPlaylist.image;
                playlistExpander.options = basicPlaylist.options;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypesStr).build();
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        try {

            if (playlistToSave != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the load storage with one built from the playlist, so onDestroy sees
                // status SAVING and leaves this job running.
                playlistStorage = new Playlist.PlaylistStorage(playlistToSave);
                if (playlistStorage != null) {
                    playlistStorage.save(this, filename);
                    // Reached only if save throws nothing; an IOException skips both the status
                    // change and the saved broadcast.
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts' status extra; the stored copy serves the static getters,
        // which run without a service instance.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so receivers that call getLoadedPlaylist already see the new
            // playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name as a string; receivers can map it back with
        // PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the static is updated before broadcasting so receivers read the
            // expanded playlist.
            loadedPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are optional extras and are added only when non-null, so
        // receivers must check for them.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Lets receivers match every request and broadcast action by this shared start.
     */
    public static String getActionPrefix() {
        return "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Defaults to UNKNOWN when no status was ever stored; valueOf needs the stored string to be a
     * constant name, which setStatus always writes via name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String strStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retValue = PlaylistStatus.valueOf(strStatus);
        }
        return retValue;
    }

    /**
     * Reads the persisted status, so it reflects the last step any instance recorded, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
