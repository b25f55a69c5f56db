/*
 * Robolectric tests drive the track-info action from a track's long-press menu and check what the
 * activity shows and stores afterwards. Each test first seeds or breaks the metadata that the
 * shadow retriever returns for the first playlist file. It then calls lookUp, which opens the
 * menu, picks item 3, checks that a progress dialog appears, and waits for either a toast or
 * another dialog. Finally it reads the latest dialog, the latest toast and the activity's info
 * fields.
 */
package com.taldatec.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from a track's menu on the main screen, as the user asks for it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Path of the first playlist_files entry; seeded metadata and the expected Path line are both
     * keyed on it.
     */
    private final String path = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files)[0];

    /** Picks Track info on the first track; dialog 3 shows until the lookup has answered. */
    private Audioplayer_Activity lookUp() throws Exception {
        final Audioplayer_Activity activity = AppHost.launch().get();
        final RecyclerView list = AppHost.list(activity);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first child is only long-pressed once the adapter holds exactly two items.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        AppHost.layout(activity);
        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stops on either outcome: a toast when the lookup fails, or a dialog other than
                // the progress one when it succeeds.
                return ShadowToast.getTextOfLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        });
        return activity;
    }

    @Test
    public void tagsFillDialogTwo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Audioplayer_Activity activity = lookUp();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track one", shadowOf(info).getTitle());
        // No comment tag is seeded, so the Comment line is empty and goes straight on to the
        // newline.
        assertEquals("Artist: The Artist\nAlbum: The Album\nGenre: Jazz\nComment: \nPath: " + path,
                shadowOf(info).getMessage().toString());
        assertNull(activity.lookupMessage);
    }

    @Test
    public void aTrackWithoutTagsShowsTitleAndPathAlone() throws Exception {
        Audioplayer_Activity activity = lookUp();
        assertTrue(activity.infoReady);
        assertEquals("Track one", activity.infoTitle);
        // An empty concatenation shows all three fields are empty strings; a null field would add
        // "null" and fail.
        assertEquals("", activity.infoArtist + activity.infoAlbum + activity.infoGenre);
        assertEquals(path, activity.infoPath);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableTrackShowsTheToastAndNoDialogTwo() throws Exception {
        // The exception is registered for this path's data source, so the retriever throws for
        // this track.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        Audioplayer_Activity activity = lookUp();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.infoReady);
        // On failure no info dialog replaces the progress dialog, so it stays the latest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
