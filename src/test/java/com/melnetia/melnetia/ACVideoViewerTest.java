/*
 * Robolectric tests that drive the video viewer against the stub server. The first checks that a
 * fetched comment video gets a local file recorded in the videos table, plays, and goes through
 * like, unlike and share. The second checks that a failed fetch leaves the row's localuri null.
 * Both read the row whose res1text is vi1 through localUri and poll StubHost.runUntil until the
 * progress dialog has closed before asserting.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ACVideoViewerTest {

    @Test
    public void playsACommentVideoFetchedFromTheServerLikesUnlikesAndShares() throws Exception {
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare the fetched file and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ACVideoViewer viewer = Robolectric.buildActivity(ACVideoViewer.class, ACFullScreenViewerTest.tapAttachment(1)).setup().get();
        // A one-element array lets the lambda store the path it reads, since a lambda may capture
        // only effectively final locals.
        String[] path = new String[1];
        assertTrue(StubHost.runUntil(() -> (path[0] = localUri()) != null && !ShadowDialog.getLatestDialog().isShowing()));
        // The 24-byte length shows that the recorded path holds the whole downloaded file.
        assertEquals(24, new File(path[0]).length());
        // Playing: a tap pauses and shows the seek bar.
        viewer.findViewById(R.id.video_surface).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.play_progress).getVisibility());
        Uri shared = ACFullScreenViewerTest.likeUnlikeShare(viewer, "vi1", EntityType.VIDEO.ordinal());
        assertEquals("content", shared.getScheme());
        assertEquals("com.melnetia.melnetia.provider", shared.getAuthority());
    }

    @Test
    public void aVideoWhoseFileCannotBeFetchedIsNotStoredAsFetched() throws Exception {
        Intent tap = ACFullScreenViewerTest.tapAttachment(1);
        // Pointing vi1's server row at a file name that is not served makes the fetch fail.
        StubHost.server.row("video", "hash", "vi1").put("file", "missing.mp4");
        // Not fetched yet (the app's tables outlive a test in this process).
        ContentValues notFetched = new ContentValues();
        notFetched.putNull("localuri");
        // Clears localuri first, because the tables outlive a test and a value left by the first
        // test would otherwise satisfy the assertNull below.
        RuntimeEnvironment.getApplication().getContentResolver().update(ACContentProvider.VIDEOS_URI, notFetched, "res1text = ?", new String[]{"vi1"});
        Robolectric.buildActivity(ACVideoViewer.class, tap).setup();
        assertTrue(StubHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNull(localUri());
    }

    /**
     * Returns vi1's localuri, or null when there is no such row; try-with-resources closes the
     * cursor.
     */
    static String localUri() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ACContentProvider.VIDEOS_URI, null, "res1text = ?", new String[]{"vi1"}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("localuri")) : null;
        }
    }
}
