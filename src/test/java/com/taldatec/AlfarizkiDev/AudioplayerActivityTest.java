/*
 * Runs Audioplayer_Activity with AppHost doing the system's part. The tests check the playlist's
 * expand and save on the first launch and its reload on the next one, and a download started from
 * a track's long-press menu. One test also checks the span count ColumnGridLayoutManager keeps on
 * a wide screen. start waits until the list holds exactly two items and lays the window out before
 * returning.
 */
package com.taldatec.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the app and waits until its list shows the playlist's tracks. */
    private Audioplayer_Activity start(ActivityController<Audioplayer_Activity> controller) throws Exception {
        final RecyclerView list = AppHost.list(controller.get());
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // Layout is needed before getChildAt can return the list's row views.
        AppHost.layout(controller.get());
        return controller.get();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        ActivityController<Audioplayer_Activity> first = AppHost.launch();
        Audioplayer_Activity activity = start(first);
        // A row shows the track title and its cache state on separate lines.
        assertEquals("Track one\nREADY", ((TextView) AppHost.list(activity).getChildAt(0)).getText().toString());
        // The playlist file is written after the list fills, so its existence is awaited
        // separately.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILENAME).exists();
            }
        });
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1599493926_588a94aae6_PlaylistManager.getStatus(app));
        first.destroy();

        // Clearing the static loaded playlist makes the second launch read the saved file, so
        // FRESH and the second title come from that file.
        Audioplayer_1599493926_588a94aae6_PlaylistManager.setLoadedPlaylist(null);
        start(AppHost.launch());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1599493926_588a94aae6_PlaylistManager.getStatus(app));
        assertEquals("Track two", Audioplayer_1599493926_588a94aae6_PlaylistManager.getLoadedPlaylist().tracks.get(1).title);
    }

    @Test
    public void downloadFromATracksMenuReachesTheAudioCache() throws Exception {
        Audioplayer_Activity activity = start(AppHost.launch());
        // Long-pressing the second row opens its menu; item 0 of that menu starts the download.
        AppHost.list(activity).getChildAt(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);

        // The cache key is the second entry of playlist_files, matching the row pressed.
        String key = app.getResources().getStringArray(R.array.playlist_files)[1];
        // Taken straight from the queue of started services without runUntil, so FileDownloader
        // has not run and the item is still QUEUED.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(key, download.getStringExtra("com.taldatec.SampleStudio.extra.FROM_URI"));
        assertEquals(CacheItem.CacheItemState.QUEUED,
                AppHost.service(AudioCacheService.class).get().getCacheItem(key).state);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void columnGridKeepsItsDefaultOverAttachesOnATablet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        // Attaching a second time must leave the same span count as the first attach.
        for (int attach = 0; attach < 2; attach++) {
            root.addView(list, new FrameLayout.LayoutParams(1600, 800));
            // Idling 100 ms lets layout work posted on attach run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(4, layoutManager.getSpanCount());
            root.removeView(list);
        }
    }
}
