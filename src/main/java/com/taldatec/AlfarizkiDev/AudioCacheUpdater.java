/*
 * Marks one item as downloaded in a named cache file, writes that file back, and reports the
 * result by local broadcast. The map is AudioCacheService's registered one for the name if there
 * is one. Otherwise it is read from the file, or it is a new map when the file does not exist.
 * onCreate enters the foreground with the cache writers' shared notification.
 */
package com.taldatec.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download into the cache file it was started for (AUDIO_CACHE_FILENAME) when that file
 * is no longer AudioCacheService's current one: the item KEY is downloaded at PATH. Broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions end here without any broadcast.
        if (!"com.taldatec.SampleStudio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.taldatec.SampleStudio.extra.KEY");
        String path = intent.getStringExtra("com.taldatec.SampleStudio.extra.PATH");
        // The action switches to SAVED only after writeTo returns, so an IOException from reading
        // or writing leaves ERROR, with KEY as its only extra.
        Intent broadcast = new Intent("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // The new map has no delete listener, and writeTo then creates the file
                    // holding only this item.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the last path component is stored. getPath later joins it to the map's own
            // directory, not to PATH's parent.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // This fires the map's status listener if one is set. A map read from the file has
            // none.
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            map.writeTo(this, filename);
            broadcast.setAction("com.taldatec.SampleStudio.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.taldatec.SampleStudio.extra.PATH", path);
            broadcast.putExtra("com.taldatec.SampleStudio.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.taldatec.SampleStudio.extra.AUTOPLAY", false));
            broadcast.putExtra("com.taldatec.SampleStudio.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.taldatec.SampleStudio.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.taldatec.SampleStudio.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
