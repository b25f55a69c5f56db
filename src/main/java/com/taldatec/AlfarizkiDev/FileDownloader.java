/*
 * Runs one file download per queued intent on the worker thread, and takes cancels on the main
 * thread so they reach a download already under way. onStartCommand records each cancel in
 * cancelTimes, which is shared between the two threads. onHandleIntent consults it before
 * connecting and again after each buffer it writes. A request whose target already exists is
 * answered DOWNLOADED with no network use unless OVERWRITE is set. Progress broadcasts are
 * throttled by wall-clock time.
 */
package com.taldatec.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP or HTTPS on its worker thread, one download at a time.
 * The bytes go to a temporary file beside TO_PATH that is renamed once whole. It broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME as the request gave them.
 */
public class FileDownloader extends IntentService {
    /**
     * Download requests carry no action at all, so onHandleIntent treats any action as something
     * other than a download.
     */
    private static final String ACTION_CANCEL = "com.taldatec.SampleStudio.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.taldatec.SampleStudio.extra.";
    /**
     * The first buffer always reports progress, since lastProgress starts at 0. After that,
     * reports come at most every 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /** For each cancelled URI, the time of its latest cancel: requests made until then stop. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as the intent arrives, so a cancel reaches the download already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP uses the time now. For example, a cancel at 1500
                // stops a request stamped 1000, but not one stamped 2000.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued for the worker thread, where onHandleIntent returns at
        // once because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Equal times count as cancelled.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return; // a cancel was acted on in onStartCommand
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP gets the time it is handled, which comes no earlier than any
        // cancel already recorded.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request cancelled while queued never opens a connection.
        if (isCancelled(uri, timestamp)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(downloaded(intent));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        // The target file appears only by renaming a complete part file, and a failed or cancelled
        // run deletes the part file.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // This is a prefix test on the lowercased type, so "text/html; charset=utf-8"
                    // matches an entry of "text/html". Entries must themselves be lowercase to
                    // match.
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type + " for " + uri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES is sent as -1
            // in that case.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                // A cancel is seen only after the current buffer is written, so up to 16384 more
                // bytes may reach the part file.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                    cancelled = isCancelled(uri, timestamp);
                }
            } finally {
                // Both streams are closed before the part file is renamed or deleted.
                in.close();
                out.close();
            }
            if (cancelled) {
                part.delete();
                send(result(intent, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(downloaded(intent));
            } else {
                // Thrown inside the try, so the catch deletes the part file and broadcasts ERROR.
                throw new IOException("Unable to rename " + part + " to " + target);
            }
        } catch (IOException e) {
            part.delete();
            Intent error = result(intent, "ERROR");
            // The message may be null, for example from an IOException raised without one.
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Echoing the request's three extras lets a receiver match the broadcast to its own request
     * and cache file.
     */
    private static Intent result(Intent request, String what) {
        Intent intent = new Intent("com.taldatec.SampleStudio.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private static Intent downloaded(Intent request) {
        Intent intent = result(request, "DOWNLOADED");
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The AUTOPLAY extras are passed on only with DOWNLOADED, including the case where the
        // file already existed.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
