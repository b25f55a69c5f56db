/*
 * Tests three playlist manager services, each with its own action prefix and extra prefix. Each is
 * started with intents, and AppHost.runUntil waits for its local broadcasts. roundTrip saves a
 * manager's static playlist, loads it back and checks every field. expandThenCancel expands from
 * the app's resource arrays, then queues a cancel ahead of a second expand and a save. The last
 * two tests cover stale, missing, unreadable and blocked loads for
 * Audioplayer_1599493926_588a94aae6_PlaylistManager.
 */
package com.taldatec.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers, started with their actions as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Its actions and broadcasts are this prefix plus action.X or broadcast.X.
     */
    private static final String APP = "com.taldatec.AlfarizkiDev.Audioplayer_1599493926_588a94aae6.PlaylistManager.";
    /**
     * This manager's extras use a prefix different from its actions.
     */
    private static final String APP_EXTRA = "com.taldatec.AlfarizkiDev.PlaylistManager.extra.";
    /**
     * Action and broadcast prefix of Audioplayer_Service_PlaylistManager, with its extra prefix
     * below.
     */
    private static final String SERVICE = "com.taldatec.SampleStudio.Audioplayer_1599493919_61e6cd7131.PlaylistManager.";
    private static final String SERVICE_EXTRA = "com.taldatec.SampleStudio.PlaylistManager.extra.";
    /**
     * Action and broadcast prefix of Audioplayer_1599493924_982880a17f_PlaylistManager, with its
     * extra prefix below.
     */
    private static final String RENAMED = "com.taldatec.ExampleStudio.Audioplayer_1599493924_982880a17f.PlaylistManager.";
    private static final String RENAMED_EXTRA = "com.taldatec.ExampleStudio.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A two-track playlist with id mine and genre Jazz; addTracks takes parallel arrays of paths,
     * titles, descriptions and types. roundTrip checks these values after a reload, e.g. "My
     * playlist Jazz 2".
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mine", "My playlist");
        expander.genre = "Jazz";
        return expander.addTracks(new String[]{"http://host/a.mp3", "http://host/b.ogg"}, new String[]{"A", "B"},
                new String[]{"First", "Second"}, new String[]{"audio/mpeg", "audio/ogg"}).build();
    }

    /** Starts the manager with the request and gives its first answer. */
    private Intent answer(String prefix, Intent request) throws Exception {
        // Registered before the start, so the first answer can't be missed; only that one is
        // returned, so callers send one request at a time.
        final List<Intent> received = AppHost.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        app.startService(request);
        AppHost.runUntil(() -> !received.isEmpty());
        return received.get(0);
    }

    /** Saves the manager's current playlist, forgets it, loads it back and gives what was loaded. */
    private Playlist roundTrip(String prefix, String extra, Class<? extends Service> manager, Intent load, Callable<Playlist> loaded) throws Exception {
        // Saves whatever playlist the test placed in the manager's static field, under list.json.
        Intent save = new Intent(prefix + "action.SAVE", null, app, manager).putExtra(extra + "FILENAME", "list.json");
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answer(prefix, save).getAction());
        // The load answer must name the file and the id of the saved playlist.
        Intent answer = answer(prefix, load);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertEquals("list.json", answer.getStringExtra(extra + "FILENAME"));
        assertEquals("mine", answer.getStringExtra(extra + "PLAYLIST_ID"));
        // The loaded playlist is read through the manager's own getter, passed in as loaded.
        Playlist playlist = loaded.call();
        assertEquals("My playlist Jazz 2", playlist.name + " " + playlist.genre + " " + playlist.tracks.size());
        AudioItem track = playlist.tracks.get(1);
        assertEquals("B http://host/b.ogg Second audio/ogg", track.title + " " + track.path + " " + track.description + " " + track.type);
        return playlist;
    }

    @Test
    public void appManagerSavesThenLoadsTheSamePlaylistFresh() throws Exception {
        Playlist saved = playlist();
        Audioplayer_1599493926_588a94aae6_PlaylistManager.setLoadedPlaylist(saved);
        Intent load = Audioplayer_1599493926_588a94aae6_PlaylistManager.createLoadIntent(app, "list.json");
        Playlist loaded = roundTrip(APP, APP_EXTRA, Audioplayer_1599493926_588a94aae6_PlaylistManager.class, load,
                () -> Audioplayer_1599493926_588a94aae6_PlaylistManager.getLoadedPlaylist());
        // The getter must return the playlist read back from the file, not the object set before
        // saving.
        assertNotSame(saved, loaded);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1599493926_588a94aae6_PlaylistManager.getStatus(app));
    }

    @Test
    public void serviceManagerSavesThenLoads() throws Exception {
        Audioplayer_Service_PlaylistManager.setPlaylist(playlist());
        roundTrip(SERVICE, SERVICE_EXTRA, Audioplayer_Service_PlaylistManager.class,
                Audioplayer_Service_PlaylistManager.createLoadIntent(app, "list.json"), () -> Audioplayer_Service_PlaylistManager.getPlaylist());
    }

    @Test
    public void renamedManagerSavesThenLoads() throws Exception {
        Audioplayer_1599493924_982880a17f_PlaylistManager.setCurrentPlaylist(playlist());
        roundTrip(RENAMED, RENAMED_EXTRA, Audioplayer_1599493924_982880a17f_PlaylistManager.class,
                Audioplayer_1599493924_982880a17f_PlaylistManager.createLoadIntent(app, "list.json"),
                () -> Audioplayer_1599493924_982880a17f_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Expands the manager's playlist from the app's arrays, which AudioService is told of. Then a
     * cancel arrives before a second expand: that expand has one answer, the cancel's, and a save
     * queued after it still runs.
     */
    private void expandThenCancel(String prefix, String extra, Class<? extends Service> manager, Callable<Playlist> current) throws Exception {
        // Keeps the expand, error and save answers in arrival order; the second one must carry the
        // status CANCELLED_EXPANDING.
        final List<Intent> answers = AppHost.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_SAVED");
        // The four extras name the resource arrays of files, titles, descriptions and track types.
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles).putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        app.startService(expand);
        AppHost.runUntil(() -> !answers.isEmpty());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
        // AudioService's private static playlist is read by reflection; it must be the very object
        // the manager now holds.
        Field told = AudioService.class.getDeclaredField("playlist");
        told.setAccessible(true);
        assertSame(current.call(), told.get(null));

        // Cancel, expand and save are queued together and reach the manager in one runUntil pass.
        // Three answers in all means the second expand gave none beyond the cancel's, and the save
        // still answered.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
        app.startService(expand);
        app.startService(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(extra + "FILENAME", "list.json"));
        // answers already holds the first expand's answer, so get(size - 1) is valid; the wait
        // ends once the newest answer is the save.
        AppHost.runUntil(() -> (prefix + "broadcast.PLAYLIST_SAVED").equals(answers.get(answers.size() - 1).getAction()));
        assertEquals(3, answers.size());
        assertEquals("CANCELLED_EXPANDING", answers.get(1).getStringExtra(extra + "STATUS"));
    }

    @Test
    public void appManagerExpandsForTheAudioServiceAndAnswersACancelOnce() throws Exception {
        Audioplayer_1599493926_588a94aae6_PlaylistManager.setLoadedPlaylist(playlist());
        expandThenCancel(APP, APP_EXTRA, Audioplayer_1599493926_588a94aae6_PlaylistManager.class,
                () -> Audioplayer_1599493926_588a94aae6_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void serviceManagerExpandsForTheAudioServiceAndAnswersACancelOnce() throws Exception {
        Audioplayer_Service_PlaylistManager.setPlaylist(playlist());
        expandThenCancel(SERVICE, SERVICE_EXTRA, Audioplayer_Service_PlaylistManager.class, () -> Audioplayer_Service_PlaylistManager.getPlaylist());
    }

    @Test
    public void renamedManagerExpandsForTheAudioServiceAndAnswersACancelOnce() throws Exception {
        Audioplayer_1599493924_982880a17f_PlaylistManager.setCurrentPlaylist(playlist());
        expandThenCancel(RENAMED, RENAMED_EXTRA, Audioplayer_1599493924_982880a17f_PlaylistManager.class,
                () -> Audioplayer_1599493924_982880a17f_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Returns the answer's action without the prefix, plus its STATUS extra, e.g.
     * "broadcast.PLAYLIST_NOT_LOADED STALE".
     */
    private String loadStatus(String filename, long maxAgeMillisecs) throws Exception {
        Intent load = Audioplayer_1599493926_588a94aae6_PlaylistManager.createLoadIntent(app, filename);
        Intent answer = answer(APP, load.putExtra(APP_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs));
        return answer.getAction().substring(APP.length()) + " " + answer.getStringExtra(APP_EXTRA + "STATUS");
    }

    @Test
    public void aPlaylistThatIsStaleMissingOrUnreadableIsNotLoaded() throws Exception {
        Audioplayer_1599493926_588a94aae6_PlaylistManager.setLoadedPlaylist(playlist());
        answer(APP, new Intent(APP + "action.SAVE", null, app, Audioplayer_1599493926_588a94aae6_PlaylistManager.class)
                .putExtra(APP_EXTRA + "FILENAME", "old.json"));
        // Sleeping 20 ms makes old.json older than the 10 ms maximum age used next.
        Thread.sleep(20);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", loadStatus("old.json", 10));
        // none.json was never written.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", loadStatus("none.json", 0));
        // bad.json holds text that isn't JSON.
        OutputStream out = app.openFileOutput("bad.json", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", loadStatus("bad.json", 0));
        // Unlike the three files above, an empty file name is answered with the ERROR broadcast.
        assertEquals("broadcast.ERROR ERROR_LOADING", loadStatus("", 0));
    }

    @Test
    public void aCancelStopsALoadUnderWay() throws Exception {
        // A named pipe holds the load open until the test writes to it.
        File pipe = app.getFileStreamPath("slow.json");
        // mkfifo is run as a host command, so the files directory must exist first.
        pipe.getParentFile().mkdirs();
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        List<Intent> errors = AppHost.record(APP + "broadcast.ERROR", APP + "broadcast.PLAYLIST_LOADED");
        // Opening the pipe for reading blocks until a writer opens it, so the load stays under
        // way.
        app.startService(Audioplayer_1599493926_588a94aae6_PlaylistManager.createLoadIntent(app, "slow.json"));
        // The cancel is sent only once the manager reports loading or expanding.
        AppHost.runUntil(() -> Audioplayer_1599493926_588a94aae6_PlaylistManager.isLoadingOrExpanding(app));
        app.startService(new Intent(APP + "action.CANCEL", null, app, Audioplayer_1599493926_588a94aae6_PlaylistManager.class));
        // One pass delivers the cancel while the load is still blocked.
        AppHost.runUntil(() -> true);
        // Opening the pipe for writing unblocks the load, and the body written is a playlist with
        // no tracks, so the ERROR answer expected is the cancel's.
        OutputStream out = new FileOutputStream(pipe);
        out.write("{\"timestamp\":1,\"tracks\":[]}".getBytes("UTF-8"));
        out.close();
        AppHost.runUntil(() -> !errors.isEmpty());
        assertEquals(APP + "broadcast.ERROR", errors.get(0).getAction());
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(APP_EXTRA + "STATUS"));
    }
}
