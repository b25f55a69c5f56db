/*
 * Keeps one current audio cache map in memory and coordinates the helper services that download
 * audio files, load and save cache files, and record finished downloads in cache files that are
 * not current. Requests arrive as onStartCommand actions or through the AudioCacheApi methods of a
 * bound client. Results come back as local broadcasts to the four receivers registered in
 * onCreate, which update item states in the current map and rebroadcast them under AudioCache
 * actions. The shared state is currentCache with currentFilename, the savingFilename and
 * loadingFilename guards, the downloadingFiles set with the activeDownloads count that holds the
 * foreground notification, and lastChangeTime against lastSavedTime, which decides when a save is
 * due. A static registry of maps by file name lets the saver and loader services reach a map by
 * name.
 */
package com.taldatec.AlfarizkiDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by every instance and by the saver and loader services, which look maps up by file
     * name. It stays null until the first registerCacheMap call creates it as a ConcurrentHashMap,
     * so every reader must check for null first.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;

    /**
     * Assigned in onCreate. Every broadcast method and the receiver registration go through it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The map that every AudioCacheApi call reads and writes. activateCache and the
     * merge-and-delete branch of the loader receiver replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache;

    /**
     * currentFilename names the storage file that currentCache belongs to. queuedFilename names a
     * load that is started once the running save reports its result. Both start as empty strings
     * rather than null, so equals checks against them are always defined.
     */
    private String currentFilename = "", queuedFilename = "";
    /**
     * Guards against starting the same save or load twice: a request for the name already held
     * here is dropped until a result broadcast resets the field to empty. Both stay null until
     * onCreate sets them to empty strings.
     */
    private String savingFilename, loadingFilename;
    /**
     * Wall-clock milliseconds. lastChangeTime is set on every item status change and after each
     * load or merge. lastSavedTime is set only when the saver confirms SAVED for savingFilename.
     */
    private long lastChangeTime, lastSavedTime;

    /**
     * Handed to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose message comes from a string
     * resource naming the file.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String file, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, file);
            } else {
                String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, file);
                broadcastErrorMessage(key, msg);
            }
        }
    };

    /**
     * The map made here exists before onCreate runs and carries only the delete listener; onCreate
     * attaches statusBroadcaster to it.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(DEFAULT_CAPACITY, fileDeleteListener);
    }

    /**
     * Attached to the current map as its status listener. Stamping lastChangeTime first is what
     * makes hasUnsavedChanges true after any state change. The STATUS_CHANGE broadcast carries the
     * state's enum name and the item key, and the external listener, when set, hears the change
     * after the broadcast.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.taldatec.SampleStudio.extra.STATUS", state.name());
            intent.putExtra("com.taldatec.SampleStudio.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Optional second receiver of status changes; statusBroadcaster calls it only when it is not
     * null.
     */
    private AudioCacheApi.StatusListener externalStatusListener;

    /**
     * Capacity passed to every map this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted into the foreground notification. Each finish path (downloaded,
     * cancelled, error, updater result) lowers it only for a key that is still pending. When it
     * reaches zero or below, it is clamped to 0, the cache is saved if changed, and the
     * notification is removed. Example: two downloads started gives 2; the first DOWNLOADED gives
     * 1 and the notification stays; the second gives 0 and triggers the save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Every started download posts under the same notification id, so concurrent downloads share
     * one foreground notification while the count grows.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for that name, and a null or empty name is ignored. The
     * registry is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMapsByName == null) {
                cacheMapsByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMapsByName != null) {
                if (map != null) {
                    cacheMapsByName.put(filename, map);
                } else {
                    cacheMapsByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map has ever been registered, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMapsByName != null) {
                return cacheMapsByName.get(filename);
            }
        }
        return null;
    }

    /**
     * Writes the flag "notfound_" plus the name into the service's private preferences.
     * mergeAndDeleteCache reads that flag and will not start a merge load for the name again.
     * apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save of the name already in savingFilename is dropped until the saver's result clears the
     * field. Starting a different name replaces savingFilename, so the saver receiver then acts
     * only on results for the newer name.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registering before the saver starts lets AudioCacheSaver find the map
                    // through getCacheMap by the name it receives in the intent.
                    registerCacheMap(filename, map);
                    intent.putExtra("com.taldatec.SampleStudio.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With no map registered under the name, a fresh map is registered and a load from
     * storage is started, and the LOADED result comes back through this method with useExisting
     * true. With a registered map, it is made current, and when useExisting is set the map in use
     * until now is passed to its merge first. A fresh map takes in the map in use the same way.
     */
    private void activateCache(String filename, boolean useExisting) {
        AudioCacheMap existing = AudioCacheService.getCacheMap(filename);
        if (existing == null) {
            AudioCacheMap previous = currentCache;
            // A fresh map gets the delete listener from its constructor but needs
            // statusBroadcaster set here, or its changes would neither be broadcast nor mark the
            // cache as changed.
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, fileDeleteListener);
            currentCache.statusListener = statusBroadcaster;
            if (useExisting && previous != null) {
                currentCache.merge(previous);
            }
            registerCacheMap(filename, currentCache);
            // The map is registered before loading starts, so the loader receiver can find it
            // under this name when LOADED arrives.
            startLoading(filename);
        } else {
            // An adopted map may still carry listeners from earlier use, so both listeners are
            // pointed back at this service.
            existing.deleteListener = fileDeleteListener;
            existing.statusListener = statusBroadcaster;
            if (useExisting && currentCache != null) {
                // Skips merging a map into itself when the registered map is already the current
                // one.
                if (existing != currentCache) {
                    existing.merge(currentCache);
                }
            }
            currentCache = existing;
        }
        // Set in both branches, so a later LOADED broadcast for this name is recognised as the
        // current file.
        currentFilename = filename;
    }

    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Saves the current map under currentFilename only when a status change is newer than the last
     * confirmed save. Download finish paths and onDestroy rely on this method.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Loads are deduplicated by name the same way saves are. The loader is started as an ordinary
     * service, while saves use startForegroundService.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.taldatec.SampleStudio.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing the queue entry here stops the saver receiver from starting the same load a
            // second time when the save result arrives.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Example: a change at 1000 ms with the last save at 900 ms gives true; after a SAVED arrives
     * at 1200 ms it gives false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Tells clients that the named cache file has been loaded into, or merged into, the current
     * map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldatec.SampleStudio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations. Only the file name goes with it, so listeners
     * cannot tell which of the two was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldatec.SampleStudio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message. Used when no message is available
     * for a download, save or load error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldatec.SampleStudio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item key as FILE and a readable message. Used for failed file deletes.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldatec.SampleStudio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.taldatec.SampleStudio.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already cached on disk. The key goes out as
     * FROM_URI and the path as TO_PATH, the same extras used by DOWNLOADED and DELETED.
     */
    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldatec.SampleStudio.extra.FROM_URI", key);
        intent.putExtra("com.taldatec.SampleStudio.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes. It comes from the downloader receiver for the current map and
     * from the updater receiver once a non-current cache file has been updated.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldatec.SampleStudio.extra.FROM_URI", key);
        intent.putExtra("com.taldatec.SampleStudio.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is removed from disk, both from deleteAudio's callback and from the
     * maps' delete listener.
     */
    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldatec.SampleStudio.extra.FROM_URI", key);
        intent.putExtra("com.taldatec.SampleStudio.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created lazily, and the receivers set it back to null once it empties, so every
     * reader checks it for null.
     */
    private void addPendingDownload(String key) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(key);
    }

    /**
     * A null key is never pending. downloadAudio uses this to treat a repeated request as already
     * started, and the receivers use it to decide whether a finished download lowers
     * activeDownloads.
     */
    final boolean isDownloadPending(String key) {
        return key != null && downloadingFiles != null && downloadingFiles.contains(key);
    }

    /**
     * Creates the notification channel, makes sure a usable current map exists, and registers the
     * four result receivers. No request can be handled before this runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later drop notifications that have no channel. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the map made by the constructor unless it is missing or is the shared EMPTY map,
        // which must never be written into.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, fileDeleteListener);
        }
        currentCache.statusListener = statusBroadcaster;
        // Each receiver is registered only if it is not registered yet; onDestroy unregisters it
        // and sets the field back to null.
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldatec.SampleStudio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldatec.SampleStudio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldatec.SampleStudio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.taldatec.SampleStudio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldatec.SampleStudio.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }
        if (cacheSaverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldatec.SampleStudio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldatec.SampleStudio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldatec.SampleStudio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheSaverReceiver = new AudioCacheSaverReceiver();
            if (cacheSaverReceiver != null) {
                localBroadcastManager.registerReceiver(cacheSaverReceiver, filter);
                // The save guard starts empty once the saver receiver is live, matching the reset
                // done whenever a save result arrives.
                savingFilename = "";
            }
        }
        if (cacheLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (cacheLoaderReceiver != null) {
                localBroadcastManager.registerReceiver(cacheLoaderReceiver, filter);
                // The load guard starts empty in the same way once the loader receiver is live.
                loadingFilename = "";
            }
        }
        if (cacheUpdaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (cacheUpdaterReceiver != null) {
                localBroadcastManager.registerReceiver(cacheUpdaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // In-process clients get this instance through the binder and call the AudioCacheApi
        // methods directly.
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    private FileDownloaderReceiver fileDownloadReceiver;

    /**
     * Handles the downloader's broadcasts. An event concerns the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or its key is already in the current map. Events
     * for other cache files are passed to AudioCacheUpdater when they report a finished download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.AUDIO_CACHE_FILENAME");
            // downloadAudio stamps each request with the cache file name current at that time, so
            // this check still works after switchCache has changed currentFilename.
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));
            if ("com.taldatec.SampleStudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.contains(key)) {
                        String file = intent.getStringExtra("com.taldatec.SampleStudio.extra.TO_PATH");
                        currentCache.setState(key, CacheItem.CacheItemState.DOWNLOADING);
                        // The key is also marked pending here, because a download reported by the
                        // downloader may not have gone through downloadAudio; activeDownloads is
                        // not raised on this path.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.taldatec.SampleStudio.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.taldatec.SampleStudio.extra.TO_PATH", file);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.taldatec.SampleStudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.contains(key)) {
                        String file = intent.getStringExtra("com.taldatec.SampleStudio.extra.TO_PATH");
                        // The downloaded flag is set before the state, so any status listener
                        // already sees the item as cached.
                        currentCache.setDownloaded(key, true);
                        currentCache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.taldatec.SampleStudio.extra.AUTOPLAY", false)) {
                            // The caller's PendingIntent travels through the downloader's extras.
                            // A cancelled PendingIntent is ignored, so the rest of the handling
                            // still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.taldatec.SampleStudio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the key is removed from the set below, because after removal
                        // isDownloadPending would always be false.
                        boolean wasPending = isCurrentFile || AudioCacheService.this.isDownloadPending(key);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, file);
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file, or reported under no current
                    // name, is written into that file by AudioCacheUpdater. This also happens when
                    // the key is in the current map. All of the downloader's extras, including the
                    // autoplay ones, are copied so the updater's SAVED result can fire autoplay
                    // again. It requires a non-empty cache file name, key and path.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.taldatec.SampleStudio.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent serviceIntent = new Intent("com.taldatec.SampleStudio.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra("com.taldatec.SampleStudio.extra.AUDIO_CACHE_FILENAME", filename);
                                    serviceIntent.putExtra("com.taldatec.SampleStudio.extra.KEY", key);
                                    serviceIntent.putExtra("com.taldatec.SampleStudio.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.taldatec.SampleStudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.contains(key)) {
                        long progress = intent.getLongExtra("com.taldatec.SampleStudio.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.taldatec.SampleStudio.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.taldatec.SampleStudio.extra.TO_PATH");
                        // The notification shows only the last path segment. Example:
                        // "/data/cache/a.mp3" gives "a.mp3", a path that uses only backslashes is
                        // cut at the last backslash, and "a.mp3" with no separator is kept whole.
                        String fileName = "";
                        if (filePath != null) {
                            int separatorIndex = filePath.lastIndexOf('/');
                            if (separatorIndex < 0)
                                separatorIndex = filePath.lastIndexOf('\\');
                            if (separatorIndex >= 0)
                                fileName = filePath.substring(separatorIndex + 1);
                            else
                                fileName = filePath; // Can only be a bare file name, so keep it
                        }
                        // The shared builder is updated in place. The long byte counts are cast to
                        // int for the progress bar, with totalBytes as its maximum.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.taldatec.SampleStudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.contains(key)) {
                        // The state is set for any matching event, but the pending count is
                        // lowered only for a tracked key or one that belongs to the current file.
                        currentCache.setState(key, CacheItem.CacheItemState.CANCELLED);
                        if (isCurrentFile || AudioCacheService.this.isDownloadPending(key)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(key);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.taldatec.SampleStudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.contains(key)) {
                        // The item is marked ERROR first. Clients get the downloader's message
                        // when one was sent, and otherwise the generic error.
                        currentCache.setState(key, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.taldatec.SampleStudio.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.taldatec.SampleStudio.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.taldatec.SampleStudio.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release rule as for cancellation: a tracked key leaves the set, and
                        // the last active download triggers a save and ends the foreground state.
                        if (isCurrentFile || AudioCacheService.this.isDownloadPending(key)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(key);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver cacheSaverReceiver;

    /**
     * Acts only on results whose FILENAME equals savingFilename, so results for a save this
     * service no longer tracks are ignored. Each of the three outcomes clears the save guard and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldatec.SampleStudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSavedTime, so a save that is cancelled or
                    // fails keeps hasUnsavedChanges true.
                    lastSavedTime = System.currentTimeMillis();
                    Intent result = new Intent();
                    result.setAction("com.taldatec.SampleStudio.AudioCache.broadcast.SAVED");
                    result.addCategory("android.intent.category.DEFAULT");
                    result.putExtra("com.taldatec.SampleStudio.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(result);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The queued load starts only after the save has ended. startLoading
                        // already clears queuedFilename when the names match; the extra reset
                        // covers a load that was skipped as a duplicate.
                        AudioCacheService.this.startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.taldatec.SampleStudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.taldatec.SampleStudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver cacheLoaderReceiver;

    /**
     * Handles loader results in two modes. Merge-and-delete loads, started by mergeAndDeleteCache,
     * fold another cache file into the current one and then remove that file. Ordinary loads,
     * started by startLoading, complete activateCache for the current name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // mergeAndDeleteCache starts the loader directly without setting
                    // loadingFilename, so this branch never clears the load guard.
                    if (intent.getBooleanExtra("com.taldatec.SampleStudio.extra.MERGE_AND_DELETE", false)) {
                        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
                            return;
                        }
                        // The loader is expected to have registered the loaded map under its name;
                        // without such a map there is nothing to merge and the result is dropped.
                        AudioCacheMap cache = getCacheMap(filename);
                        if (cache == null) {
                            return;
                        }
                        cache.deleteListener = AudioCacheService.this.fileDeleteListener;
                        cache.statusListener = AudioCacheService.this.statusBroadcaster;
                        // The loaded map takes in the items of the current map and then replaces
                        // it. The merged map is registered under currentFilename, so a later save
                        // or lookup of the current name uses it.
                        if (cache != AudioCacheService.this.currentCache) {
                            if (AudioCacheService.this.currentCache != null) {
                                cache.merge(AudioCacheService.this.currentCache);
                            }
                        }
                        AudioCacheService.this.currentCache = cache;
                        registerCacheMap(currentFilename, AudioCacheService.this.currentCache);
                        // getFileStreamPath resolves the bare name inside the app's private files
                        // directory, where the loader read it from. The delete runs as a
                        // background task whose result is ignored.
                        File file = AudioCacheService.this.getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file != null && file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                }
                            }).execute(new String[]{path});
                        }
                        // Marking the name as not found, and dropping its registry entry, stops
                        // mergeAndDeleteCache from merging the same file a second time.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
                            cacheMapsByName.remove(filename);
                        }
                        // Stamping the change time makes hasUnsavedChanges true, so the merged
                        // result is written out by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    } else if (filename.equals(currentFilename)) {
                        // With the loaded map already registered under this name, activateCache
                        // takes the existing branch: the map in use until now is merged into it,
                        // and it becomes current.
                        activateCache(filename, true);
                        if (filename != null && filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's map is only registered, but its load has ended too.
                        loadingFilename = "";
                    }
                }
            }
            if ("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // A missing file in merge mode is only recorded, so later merge requests for it are
            // skipped. A missing file for the pending ordinary load is reported as an error and
            // clears the load guard.
            if ("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
                if (intent.getBooleanExtra("com.taldatec.SampleStudio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
                // Errors from a merge load are dropped without any broadcast; only the pending
                // ordinary load reports an error and clears its guard.
                if (intent.getBooleanExtra("com.taldatec.SampleStudio.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver cacheUpdaterReceiver;

    /**
     * Handles the results of AudioCacheUpdater, which mark a finished download in a cache file
     * that is not current. These results are keyed by KEY and PATH rather than by the downloader's
     * extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String file = intent.getStringExtra("com.taldatec.SampleStudio.extra.PATH");
                    // The autoplay extras copied from the downloader's intent come back here, so
                    // playback can start after the other cache file has been updated.
                    if (intent.getBooleanExtra("com.taldatec.SampleStudio.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.taldatec.SampleStudio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the key is removed from the set, as in the downloader receiver.
                    boolean wasPending = AudioCacheService.this.isDownloadPending(key);
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    broadcastDownloaded(key, file);
                    if (wasPending) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.KEY");
                // Cancellations and errors change nothing unless the key is still pending, and
                // then they only release the download; no broadcast is sent.
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Keys of downloads in progress. It is null whenever no download is tracked, and it is shared
     * by downloadAudio and all the receivers.
     */
    private Set<String> downloadingFiles;

    /**
     * Dispatches started-service requests by action. START and SET_ITEM do nothing beyond keeping
     * the service running. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME
     * is given. START_NOT_STICKY means the system does not restart the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.taldatec.SampleStudio.AudioCache.action.START")) {
        } else if (action.equals("com.taldatec.SampleStudio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save; without it the save always runs.
            if (intent.getBooleanExtra("com.taldatec.SampleStudio.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.taldatec.SampleStudio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals("com.taldatec.SampleStudio.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.taldatec.SampleStudio.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra reads as false, and a missing AUTOPLAY_INTENT
            // as null.
            downloadAudio(
                    intent.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.taldatec.SampleStudio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.taldatec.SampleStudio.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.taldatec.SampleStudio.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.taldatec.SampleStudio.AudioCache.action.DELETE")) {
            deleteAudio(intent.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast reaches the service while it
        // tears down.
        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheSaverReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheSaverReceiver);
            cacheSaverReceiver = null;
            // Both guards are reset along with their receivers, because results for those
            // operations can no longer arrive.
            savingFilename = "";
        }
        if (cacheLoaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheLoaderReceiver);
            cacheLoaderReceiver = null;
            loadingFilename = "";
        }
        if (cacheUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheUpdaterReceiver);
            cacheUpdaterReceiver = null;
        }
        // The final save is started here, before currentCache is cleared, so it still has a map to
        // register and hand to the saver.
        saveIfChanged();
        if (currentCache != null) {
            // A map kept in the static registry would otherwise keep calling into this destroyed
            // service through its listeners.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Does nothing for the current name. When no name is current yet, the new name takes in the
     * items of the map in use. Otherwise the current map is registered and saved under its old
     * name and the new name is activated without merging. Example: switching from "a" to "b" saves
     * "a", then adopts "b" if it is registered, or creates an empty map for "b" and loads it.
     */
    @Override
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    activateCache(filename, true);
                    return;
                }
                registerCacheMap(currentFilename, this.currentCache);
                saveCache(currentFilename);
            }
            activateCache(filename, false);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }


    @Override
    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }


    @Override
    public final void setItemProgressAndState(String key, int progress, CacheItem.CacheItemState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, state);
        }
    }


    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }


    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, pinned);
        }
    }


    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }


    @Override
    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }


    @Override
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }


    @Override
    public final String getItemName(String key) {
        if (currentCache != null) {
            return currentCache.getName(key);
        }
        return "";
    }


    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }


    @Override
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean unavailable = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    unavailable = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!unavailable && !filename.equals(currentFilename)) {
                Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.taldatec.SampleStudio.extra.FILENAME", filename);
                cacheLoaderIntent.putExtra("com.taldatec.SampleStudio.extra.MERGE_AND_DELETE", true);
                startService(cacheLoaderIntent);
            }
        }
    }

    /**
     * Built once and reused for every download notification on the "audio_cache" channel created
     * in onCreate. PROGRESS events and downloadAudio change its content text, and the events also
     * change its progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    @Override
    public final boolean downloadAudio(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean downloadStarted = false;

        if (isDownloadPending(key)) {
            downloadStarted = true;
        } else {
            if (currentCache != null) {
                if (key != null && key.length() > 0) {
                    boolean fileExists = false;
                    // overwrite only decides whether an existing cached file ends the request
                    // early; the downloader itself always receives OVERWRITE as false.
                    if (!overwrite && currentCache.isCached(key)) {
                        String filePath = currentCache.getPath(key);
                        File file = new File(filePath);
                        if (file != null && file.exists()) {
                            fileExists = true;
                            currentCache.setState(key, CacheItem.CacheItemState.READY);
                            broadcastAlreadyInCache(key, filePath);
                            downloadStarted = true;
                        }
                    }
                    if (!fileExists) {
                        if (ConnectivityUtils.isAvailable()) {
                            currentCache.setState(key, CacheItem.CacheItemState.QUEUED);
                            File cacheDir = new File(currentCache.getDirectory());
                            if (cacheDir != null) {
                                cacheDir.mkdirs();
                            }
                            // The generated file name is stored on the item first, so the
                            // following getPath gives the target path for the downloader.
                            String filename = currentCache.createFilename(key);
                            currentCache.setFilename(key, filename);
                            Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                            fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.FROM_URI", key);
                            fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.TO_PATH", currentCache.getPath(key));
                            fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.ACCEPT_HEADER", "audio/*");
                            fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.AUTOPLAY", autoplay);
                            // Stamping the cache file name lets the downloader receiver route the
                            // result correctly even if switchCache runs before the download ends.
                            fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            fileDownloaderIntent.putExtra("com.taldatec.SampleStudio.extra.OVERWRITE", false);
                            // Responses typed as text/html are rejected, so a web page is not
                            // stored as audio.
                            ArrayList<String> invalidMimeTypes = new ArrayList<String>();
                            invalidMimeTypes.add("text/html");
                            fileDownloaderIntent.putStringArrayListExtra("com.taldatec.SampleStudio.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                            startService(fileDownloaderIntent);
                            // The foreground notification is raised and counted only for a
                            // download that is started.
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                            // Marking the key pending makes a repeated request for it return true
                            // at the first check instead of starting a second download.
                            AudioCacheService.this.addPendingDownload(key);
                            downloadStarted = true;
                        }
                    }
                }
            }
        }
        return downloadStarted;
    }


    @Override
    public final boolean deleteAudio(final String key) {
        boolean deleteStarted = false;

        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityUtils.isAvailable()) {
                    if (currentCache.isCached(key)) {
                        final String file = currentCache.getPath(key);
                        if (file != null && file.length() > 0) {
                            File downloadedFile = new File(file);
                            if (downloadedFile != null && downloadedFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            currentCache.setDownloaded(key, false);
                                            currentCache.setState(key, CacheItem.CacheItemState.READY);
                                            broadcastDeleted(key, file);
                                        } else {
                                            String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, file);
                                            broadcastErrorMessage(key, msg);
                                        }
                                    }
                                }).execute(new String[]{file});
                            } else {
                                currentCache.setDownloaded(key, false);
                                currentCache.setState(key, CacheItem.CacheItemState.READY);
                            }
                        }
                        deleteStarted = true;
                    }
                }
            }
        }

        return deleteStarted;
    }


    @Override
    public final boolean download(String key) {
        return downloadAudio(key, false, false, null);
    }


    @Override
    public final void cancelDownload(String key) {
        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheItemState state = currentCache.getState(key);
                if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                    Intent intent = new Intent("com.taldatec.SampleStudio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.taldatec.SampleStudio.extra.FROM_URI", key);
                    intent.putExtra("com.taldatec.SampleStudio.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.taldatec.SampleStudio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }
}
