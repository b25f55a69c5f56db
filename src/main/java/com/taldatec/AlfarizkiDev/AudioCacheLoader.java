package com.taldatec.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved under FILENAME on its worker thread and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the MERGE_AND_DELETE extra it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.taldatec.SampleStudio.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.taldatec.SampleStudio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.taldatec.SampleStudio.extra.FILENAME", filename);
        broadcast.putExtra("com.taldatec.SampleStudio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.taldatec.SampleStudio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
