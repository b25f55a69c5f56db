/*
 * Each test drives AudioCacheService through the AudioCacheApi taken from its binder.
 * AppHost.runUntil then hands the started intents to the services and idles the main looper until
 * the awaited local broadcasts arrive. setUp starts an HTTP server on a free local port, and its
 * handler serves a fixed random body in two writes. Paths starting with /missing get a 404, and
 * paths starting with /slow are held on the release latch after the first 1000 bytes. The received
 * list keeps every cache broadcast, and count and await match them by action and by a URL or file
 * name extra.
 */
package com.taldatec.AlfarizkiDev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService as the app starts and binds it, with its loader, saver, updater and
 * FileDownloader run as the system runs them, downloading from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's broadcast actions; count appends the action name to it.
     */
    private static final String CACHE = "com.taldatec.SampleStudio.AudioCache.broadcast.";
    /**
     * Prefix of the extra names that count and the tests read from the broadcasts.
     */
    private static final String EXTRA = "com.taldatec.SampleStudio.extra.";
    /**
     * The key saveCacheWithKey writes into a cache file; its file is created locally, not
     * downloaded.
     */
    private static final String KEY = "http://host/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Body the server sends for every served path; a seeded Random fills it, so downloads can be
     * compared byte for byte with it.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Holds each /slow response after its first 1000 bytes until a test or tearDown counts it
     * down; the handler waits at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheApi api;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean missing = path.startsWith("/missing");
            // Names ending in .html are labelled text/html and all others audio/mpeg, so one
            // refused answer comes from the type and another from the status.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of -1 sends a 404 with no body; otherwise the full 100000-byte length is
            // declared and then sent in two writes.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : audio.length);
            if (!missing) {
                OutputStream body = exchange.getResponseBody();
                // The first 1000 bytes are flushed before any wait, so the client is already
                // reading the body while a /slow response holds back the rest.
                body.write(audio, 0, 1000);
                body.flush();
                // An interrupted wait or a failed write to a connection the client closed, as
                // after a cancel, is swallowed so the exchange is still closed.
                try {
                    if (path.startsWith("/slow")) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                    body.write(audio, 1000, audio.length - 1000);
                } catch (Exception ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        // The same controller AppHost.runUntil hands started intents to, so the bound api and the
        // started service are one instance.
        service = AppHost.service(AudioCacheService.class).get();
        // Tests call the cache directly through the binder's AudioCacheApi; only SAVE_CACHE and
        // LOAD_CACHE go through intents.
        api = (AudioCacheApi) ((LocalServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // Registered once the service exists, so each cache broadcast during the test is kept here
        // in arrival order.
        received = AppHost.record(CACHE + "LOADED", CACHE + "SAVED", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR",
                CACHE + "CANCELLED", CACHE + "ALREADY_IN_CACHE");
    }

    @After
    public void tearDown() {
        // Lets any handler still waiting on /slow go on before the server is stopped without
        // delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The broadcasts of the action that name the key, a file name, or anything when key is null. */
    private int count(String action, String key) {
        int count = 0;
        for (Intent intent : received) {
            // A broadcast counts when its action is CACHE plus action and, unless key is null, key
            // equals its FROM_URI, FILE or FILENAME extra. So both a cache file name and a
            // download URL can serve as the key.
            if ((CACHE + action).equals(intent.getAction()) && (key == null || key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || key.equals(intent.getStringExtra(EXTRA + "FILE")) || key.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                count++;
            }
        }
        return count;
    }

    private void await(final String action, final String key, final int times) throws Exception {
        // Counts are cumulative over the test, so a second event is awaited with times 2; runUntil
        // fails after 10 seconds.
        AppHost.runUntil(() -> count(action, key) >= times);
    }

    /** A cache file as the saver writes it, with KEY downloaded to a file that exists. */
    private File saveCacheWithKey(String filename) throws Exception {
        // Written through openFileOutput with JSON listing KEY as downloaded to a.mp3; the tests
        // then switch to or merge this file by name.
        OutputStream out = app.openFileOutput(filename, 0);
        out.write(("[{\"key\":\"" + KEY + "\",\"filename\":\"a.mp3\",\"downloaded\":true}]").getBytes("UTF-8"));
        out.close();
        // An empty file at the recorded name in the service's cache directory, parents created
        // first, so the loaded item points at a file that exists.
        File file = new File(api.getCacheDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void switchingLoadsASavedCacheAndSavingWritesItBack() throws Exception {
        File file = saveCacheWithKey("first.json");
        api.switchCache("first.json");
        await("LOADED", "first.json", 1);
        assertTrue(api.isDownloaded(KEY));
        assertEquals(file.getPath(), api.getFilePath(KEY));
        assertFalse(api.hasItem("http://host/b.mp3"));
        // Pins a key the cache lacks; after the save and the reload below it must read as
        // downloaded.
        api.setItemPinned("http://host/b.mp3", true);
        // The save request goes through startService, so runUntil delivers it to the service's
        // onStartCommand.
        app.startService(new Intent("com.taldatec.SampleStudio.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await("SAVED", "first.json", 1);

        // Switching away is awaited to save first.json a second time before second.json replaces
        // the items.
        api.switchCache("second.json");
        await("SAVED", "first.json", 2);
        assertFalse(api.hasItem(KEY));
        // Registers null for first.json before switching back; a second LOADED of that file is
        // then awaited, and both keys must be downloaded in it.
        AudioCacheService.registerCacheMap("first.json", null);
        api.switchCache("first.json");
        await("LOADED", "first.json", 2);
        assertTrue(api.isDownloaded(KEY));
        assertTrue(api.isDownloaded("http://host/b.mp3"));
    }

    @Test
    public void itemsSetBeforeTheFirstSwitchCarryOverIntoTheLoadedCache() throws Exception {
        // Set before any switch: it must still be there right after switchCache and again once the
        // load has ended.
        api.setItemState("http://host/b.mp3", CacheItem.CacheItemState.READY);
        saveCacheWithKey("early.json");
        api.switchCache("early.json");
        assertTrue(api.hasItem("http://host/b.mp3"));
        await("LOADED", "early.json", 1);
        assertTrue(api.isDownloaded(KEY));
        assertTrue(api.hasItem("http://host/b.mp3"));
    }

    @Test
    public void aLoadOfAFileThatIsNotCurrentCanBeAskedForAgain() throws Exception {
        // Records the loader's own LOADED action, so each of the two LOAD_CACHE requests for a
        // file that is not current must produce one.
        final List<Intent> loads = AppHost.record("com.taldatec.SampleStudio.AudioCacheLoader.broadcast.LOADED");
        saveCacheWithKey("another.json");
        for (int i = 1; i <= 2; i++) {
            final int times = i;
            app.startService(new Intent("com.taldatec.SampleStudio.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "another.json"));
            // times copies i because the lambda needs an effectively final value; the second round
            // waits for the second broadcast.
            AppHost.runUntil(() -> loads.size() >= times);
        }
    }

    @Test
    public void deletingRemovesTheCachedFile() throws Exception {
        File file = saveCacheWithKey("delete.json");
        api.switchCache("delete.json");
        await("LOADED", "delete.json", 1);
        // The file's removal is checked only after the DELETED broadcast for KEY arrives.
        assertTrue(api.deleteAudio(KEY));
        await("DELETED", KEY, 1);
        assertFalse(file.exists());
        assertFalse(api.isDownloaded(KEY));
    }

    @Test
    public void mergingAnotherCacheKeepsBothItemsAndDeletesTheFile() throws Exception {
        api.switchCache("current.json");
        // current.json has not been written, so the switch is awaited to end in an ERROR broadcast
        // before items are added.
        await("ERROR", "", 1);
        api.setItemState("http://host/b.mp3", CacheItem.CacheItemState.READY);
        saveCacheWithKey("other.json");
        // The merge is awaited to load other.json, after which both its KEY and the earlier b.mp3
        // must be present and the file itself must disappear.
        api.mergeAndDeleteCache("other.json");
        await("LOADED", "other.json", 1);
        assertTrue(api.isDownloaded(KEY));
        assertTrue(api.hasItem("http://host/b.mp3"));
        AppHost.runUntil(() -> !app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        File file = saveCacheWithKey("full.json");
        api.switchCache("full.json");
        await("LOADED", "full.json", 1);
        // Adding getDefaultCapacity() new READY items on top of KEY puts the cache one past
        // capacity, e.g. 11 items for a capacity of 10. KEY, used least recently, must lose its
        // file while the first new item stays.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            api.setItemState("http://host/" + i + ".mp3", CacheItem.CacheItemState.READY);
        }
        await("DELETED", KEY, 1);
        assertFalse(file.exists());
        assertFalse(api.hasItem(KEY));
        assertTrue(api.hasItem("http://host/0.mp3"));
    }

    @Test
    public void aDownloadEndsInTheCacheAndAnAlreadyCachedOneLeavesNoForegroundBehind() throws Exception {
        api.switchCache("downloads.json");
        String first = url("first.mp3");
        // download must accept the request; url points it at the local server.
        assertTrue(api.download(first));
        await("DOWNLOADED", first, 1);
        assertTrue(api.isDownloaded(first));
        // The whole 100000-byte body from both writes must be in the cached file.
        assertArrayEquals(audio, Files.readAllBytes(new File(api.getFilePath(first)).toPath()));
        // A finished download is expected to be followed by a save of downloads.json.
        await("SAVED", "downloads.json", 1);

        // A second request for a URL already cached is answered with ALREADY_IN_CACHE instead of a
        // download.
        assertTrue(api.download(first));
        await("ALREADY_IN_CACHE", first, 1);
        String second = url("second.mp3");
        assertTrue(api.download(second));
        await("DOWNLOADED", second, 1);
        await("SAVED", "downloads.json", 2);
        // After the already-cached request and a further download, the service must have left the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersEndInAnErrorWithItsMessage() throws Exception {
        api.switchCache("errors.json");
        // page.html is answered 200 with text/html and missing.mp3 with a 404; both must end in
        // ERROR with no file left.
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            String key = url(name);
            assertTrue(api.download(key));
            await("ERROR", key, 1);
            assertEquals(CacheItem.CacheItemState.ERROR, api.getCacheItem(key).state);
            assertFalse(new File(api.getFilePath(key)).exists());
            // Each broadcast whose FILE extra is the URL must carry an ERROR_MESSAGE containing
            // the file's name.
            for (Intent intent : received) {
                if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    assertTrue(intent.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(name));
                }
            }
        }
    }

    @Test
    public void aCancelStopsADownloadWhileItsBodyArrives() throws Exception {
        api.switchCache("cancel.json");
        final String key = url("slow.mp3");
        assertTrue(api.download(key));
        // The server flushes 1000 bytes before holding, so the download can reach DOWNLOADING
        // while the rest is held.
        AppHost.runUntil(() -> api.getCacheItem(key).state == CacheItem.CacheItemState.DOWNLOADING);
        api.cancelDownload(key);
        // One pass delivers the cancel intent and idles the looper before the server releases the
        // rest of the body.
        AppHost.runUntil(() -> true);
        // Once released, the download must still end CANCELLED with neither the file nor its .part
        // file left.
        release.countDown();
        AppHost.runUntil(() -> api.getCacheItem(key).state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(new File(api.getFilePath(key)).exists());
        assertFalse(new File(api.getFilePath(key) + ".part").exists());
        assertFalse(api.isDownloaded(key));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        api.switchCache("before.json");
        String key = url("late.mp3");
        assertTrue(api.download(key));
        // The switch comes while the download is still running, so it finishes with after.json
        // current.
        api.switchCache("after.json");
        await("DOWNLOADED", key, 1);
        // The finished item must not show up in after.json's cache.
        assertFalse(api.hasItem(key));
        // Registers null for before.json before switching back; the loaded cache must then record
        // the download and its full bytes.
        AudioCacheService.registerCacheMap("before.json", null);
        api.switchCache("before.json");
        await("LOADED", "before.json", 1);
        assertTrue(api.isDownloaded(key));
        assertArrayEquals(audio, Files.readAllBytes(new File(api.getFilePath(key)).toPath()));
    }
}
