/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus and reports outcomes through local broadcasts. LOAD reads
 * a stored playlist through PlaylistStorage and, unless it is stale or fails, makes it the static
 * current playlist. EXPAND builds a new playlist from the current one plus four string-array
 * resources through PlaylistExpander, and can then save it. SAVE writes the current playlist.
 * CANCEL is caught in onStartCommand on the main thread, where it sets a flag and cancels the
 * active storage or expander. The status is also kept in shared preferences, so the static helpers
 * can report progress from any ContextWrapper.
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

public class Audioplayer_Service_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances and by callers of getPlaylist and setPlaylist. LOAD and EXPAND replace
   * it only on success, and SAVE writes whatever it holds at that moment.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These are volatile because onHandleIntent writes them on the worker thread while
   * onStartCommand and onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistStorage storage;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Copy of the persisted status, used for the STATUS extra of error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only in onStartCommand and never cleared, so any LOAD or EXPAND this instance handles
   * afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_Service_PlaylistManager()
  {
    super("Audioplayer_1599493919_61e6cd7131_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist from this
   * intent is accepted whatever its timestamp. An intent without this extra gets the one-day
   * default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
    intent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null for a stale file, a missing file or an I/O error, each with its own status. It
   * also returns null when storage reports cancelled or failed after the load; a failure is
   * ERROR_LOADING, and a cancel leaves the status unchanged here.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.storage = new Playlist.PlaylistStorage();
    Playlist playlist = null;
    if (this.storage != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is read before the load, so time spent loading does not count towards the age.
        long now = System.currentTimeMillis();
        this.storage.load(this, fileName);
        if ((!this.storage.isCancelled()) && (!this.storage.hasError()))
        {
          // Example: timestamp one hour before now gives age 3600000. That passes a 86400000 limit
          // but fails a 1800000 limit.
          long age = now - this.storage.timestamp;
          // A positive maximum age rejects saved playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.storage.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.storage.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException exception)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the same preferences file and key that putStatus writes, and gives UNKNOWN when nothing
   * has been recorded yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Every action and broadcast name used by this service starts with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.";
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
   * broadcast. An IOException ends there too, after its stack trace is printed. On success a
   * PLAYLIST_SAVED broadcast carries the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistStorage(playlist);
      if (this.storage == null) {
        return;
      }
      try
      {
        this.storage.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }
  
  /**
   * Keeps the field and the stored copy in step. It must run before sendErrorBroadcast, because
   * that broadcast reads this.status.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously, so a getStatus call made after setStatus returns already sees the
   * new value.
   */
  private void putStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is whatever status was set last. The file name and playlist id are added only
   * when they are non-null.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True while EXPANDING as well as while SAVING.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled, and every broadcast sent by this service goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Storage is not marked cancelled while a save is in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isStarted()) || (this.storage.isRunning()))) {
      this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME");
        // An intent without this extra gets 86400000 ms, one day.
        long maxAge = intent.getLongExtra("com.taldatec.SampleStudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty file name gives ERROR_LOADING without touching storage.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // A cancel request, a cancelled storage, or a cancelled expander all lead to
          // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            // The static current playlist is replaced before the broadcast, so a receiver that
            // calls getPlaylist gets the new one.
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // Sent when nothing was cancelled but no playlist came back. It carries the status
            // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      if ("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once, so the whole expansion works from one playlist even if
        // setPlaylist replaces it meanwhile.
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          // The four resource ids default to 0 when an extra is absent.
          int filesResId = intent.getIntExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.taldatec.SampleStudio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.taldatec.SampleStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.taldatec.SampleStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a file name that is not empty. A null name passes this test,
          // and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.taldatec.SampleStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist playlist;
          // A cancel that arrived before any work started ends here with CANCELLED_EXPANDING and
          // the current playlist's id.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the current id and name, copies description, genre, image and
              // options, then adds the four parallel arrays before build.
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = current.description;
                this.expander.genre = current.genre;
                this.expander.image = current.image;
                this.expander.options = current.options;
                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // This check comes after build, so a cancel during expansion wins over a built playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, not the one it was expanded from.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.taldatec.SampleStudio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saves the expanded playlist under the intent's file name. The statuses SAVING, then
            // SAVED or ERROR_SAVING, replace EXPANDED.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          return;
        }
        // With no current playlist there is nothing to expand, so the error broadcast has no
        // playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      if ("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing file name makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.taldatec.SampleStudio.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null) {
        this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats the cancel checks for storage and
      // expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
