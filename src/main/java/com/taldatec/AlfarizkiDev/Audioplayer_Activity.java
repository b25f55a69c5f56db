/*
 * Lists the playlist's tracks in a grid of text rows, each showing a track's title and its audio
 * cache state, and lets a long press download, cancel, delete or inspect a track. onCreate
 * registers one local broadcast receiver for playlist and cache actions, starts and binds
 * AudioCacheService, and asks Audioplayer_1599493926_588a94aae6_PlaylistManager to load
 * playlist.json. If that load reports PLAYLIST_NOT_LOADED, expandPlaylist builds the playlist from
 * resource arrays and has it saved under the same name. The track-info lookup runs on its own
 * thread and returns through the static helpers, which fill the info fields and show dialog 2.
 * audioCache is null until the bind completes and after a disconnect, and every use checks for
 * that.
 */
package com.taldatec.AlfarizkiDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the playlist's tracks, each with its title and its audio cache state. A long
 * press on a track offers the audio cache's calls and the track's info.
 */
public class Audioplayer_Activity extends Activity {
    /**
     * The same name is loaded in onCreate and passed as the save target in expandPlaylist, so an
     * expanded playlist is found by the next start.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String AUDIO_CACHE_FILENAME = "audio_cache.json";
    /**
     * The receiver and the filter append the same suffixes to this prefix, so each full action
     * string must match the manager's broadcasts exactly.
     */
    private static final String PLAYLIST_BROADCAST = Audioplayer_1599493926_588a94aae6_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String PLAYLIST_EXTRA = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.";
    private static final String AUDIO_CACHE_BROADCAST = "com.taldatec.SampleStudio.AudioCache.broadcast.";
    private static final String EXTRA_ERROR_MESSAGE = "com.taldatec.SampleStudio.extra.ERROR_MESSAGE";

    String lookupMessage;
    /**
     * The info fields are read only by onCreateDialog(2), so they must be set before that dialog
     * is first built.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoReady;

    /**
     * At most one lookup runs at a time: a new one starts only when this is null or its thread has
     * ended.
     */
    private TrackLookup trackLookup;
    private AudioCacheApi audioCache;
    /**
     * Set in onCreateContextMenu and read by onContextItemSelected, which the framework always
     * calls after it for the same menu.
     */
    private AudioItem menuTrack;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only while AudioCacheService runs in this process and returns a
            // LocalServiceBinder. The rows are refreshed so that they show real cache states in
            // place of CacheItem.empty.
            audioCache = (AudioCacheApi) ((LocalServiceBinder<?>) service).getService();
            audioCache.switchCache(AUDIO_CACHE_FILENAME);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field null again, rows fall back to empty states and the three cache menu
            // items return false.
            audioCache = null;
        }
    };

    /**
     * Every branch falls through to notifyDataSetChanged, so cache actions with no branch of their
     * own, such as STATUS_CHANGE or DOWNLOADED, still redraw the rows.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((PLAYLIST_BROADCAST + "PLAYLIST_LOADED").equals(action) || (PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // The list's contents are replaced, not the list itself, because the adapter keeps
                // reading this same final list.
                tracks.clear();
                tracks.addAll(Audioplayer_1599493926_588a94aae6_PlaylistManager.getLoadedPlaylist().tracks);
            } else if ((AUDIO_CACHE_BROADCAST + "ERROR").equals(action) && intent.hasExtra(EXTRA_ERROR_MESSAGE)) {
                // An ERROR broadcast without a message shows no toast and only refreshes the rows.
                Toast.makeText(Audioplayer_Activity.this, intent.getStringExtra(EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.default_span_count)));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PLAYLIST_BROADCAST + action);
        }
        for (String action : new String[]{"LOADED", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(AUDIO_CACHE_BROADCAST + action);
        }
        // A broadcast carrying categories matches only if the filter has each of them, so this
        // lets through intents sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The receiver is registered before any service starts, so no load or cache broadcast can
        // arrive unheard. Starting before binding keeps the cache service alive beyond the
        // binding.
        startService(new Intent("com.taldatec.SampleStudio.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1599493926_588a94aae6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate's registration and bind.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the base playlist is made here and expanded from the playlist arrays, then
     * saved under the file name that the next start loads.
     */
    private void expandPlaylist() {
        // The base playlist, with its id and name but no tracks, becomes the loaded playlist
        // before the EXPAND request is sent.
        Audioplayer_1599493926_588a94aae6_PlaylistManager.setLoadedPlaylist(
                new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
        Intent intent = new Intent(Audioplayer_1599493926_588a94aae6_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1599493926_588a94aae6_PlaylistManager.class);
        // Only the resource ids of the four arrays travel in the intent. The arrays are used in
        // parallel, one entry from each per track.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The tag was set to the row's AudioItem in onBindViewHolder.
        menuTrack = (AudioItem) view.getTag();
        menu.setHeaderTitle(menuTrack.title);
        // Each string resource id doubles as its item's id, which onContextItemSelected compares
        // against.
        menu.add(Menu.NONE, R.string.menu_download, Menu.NONE, R.string.menu_download);
        menu.add(Menu.NONE, R.string.menu_cancel_download, Menu.NONE, R.string.menu_cancel_download);
        menu.add(Menu.NONE, R.string.menu_delete_download, Menu.NONE, R.string.menu_delete_download);
        menu.add(Menu.NONE, R.string.menu_track_info, Menu.NONE, R.string.menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_track_info) {
            // A repeated request while a lookup is still alive does nothing.
            if (trackLookup == null || !trackLookup.isAlive()) {
                showDialog(3);
                trackLookup = new TrackLookup(menuTrack, new TrackLookupListener(this, menuTrack));
                trackLookup.start();
            }
        } else if (audioCache == null) {
            return false;
        } else if (item.getItemId() == R.string.menu_download) {
            audioCache.download(menuTrack.path);
        } else if (item.getItemId() == R.string.menu_cancel_download) {
            audioCache.cancelDownload(menuTrack.path);
        } else if (item.getItemId() == R.string.menu_delete_download) {
            audioCache.deleteAudio(menuTrack.path);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity builds a managed dialog once per id and reuses it, which is why
        // removeInfoDialog exists. A field still null prints as "null".
        if (id == 2) {
            String info = getString(R.string.label_artist) + ": " + infoArtist
                    + "\n" + getString(R.string.label_album) + ": " + infoAlbum
                    + "\n" + getString(R.string.label_genre) + ": " + infoGenre
                    + "\n" + getString(R.string.label_comment) + ": " + infoComment
                    + "\n" + getString(R.string.label_path) + ": " + infoPath;
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(info)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Takes a lookup's result to the main thread. */
    static void postLookupResult(final Audioplayer_Activity activity, final AudioItem item, final LookupResult result) {
        // The three LookupResult cases map to three handlers: tags found, a readable track without
        // tags, and an unreadable track. runOnUiThread runs at once when already on the main
        // thread, otherwise it posts.
        if (result.info != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(activity, item).onTrackInfo(result.info);
                }
            });
        } else if (result.readable) {
            activity.runOnUiThread(new TrackInfoRunnable(activity, item));
        } else {
            activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
        }
    }

    /** Forgets the finished lookup. */
    static void clearTrackLookup(Audioplayer_Activity activity) {
        // Lets the next track-info request start a fresh lookup.
        activity.trackLookup = null;
    }

    /** Drops dialog 2, so that it is built anew from the new fields. */
    static void removeInfoDialog(Audioplayer_Activity activity) {
        activity.removeDialog(2);
    }

    static void clearLookupMessage(Audioplayer_Activity activity) {
        activity.lookupMessage = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // 16dp in pixels: at a density of 2.0 this is 32 px on each side.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            // Makes a long press on this row call onCreateContextMenu with the row as the view.
            registerForContextMenu(view);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem track = tracks.get(position);
            // Before the cache binds, every row shows the READY state of CacheItem.empty.
            CacheItem item = audioCache != null ? audioCache.getCacheItem(track.path) : CacheItem.empty();
            ((TextView) holder.itemView).setText(track.title + "\n" + item.state.name());
            // onCreateContextMenu reads this tag to learn which track was pressed.
            holder.itemView.setTag(track);
        }
    }
}
