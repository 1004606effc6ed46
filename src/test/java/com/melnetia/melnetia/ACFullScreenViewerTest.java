/*
 * Robolectric tests of the full-screen picture viewer. The first test reaches the viewer by
 * tapping a route comment's picture, waits for the fetched bitmap, then likes, unlikes and shares
 * it. The second test opens the viewer with an empty hash and globaluri and expects the loading
 * dialog to close. The helpers are static so other tests can reuse them: ACSeeAscentsTest calls
 * dirty. likeUnlikeShare relies on climber c3 being signed in, which tapAttachment's route
 * comments arrange.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ACFullScreenViewerTest {

    @Test
    public void showsACommentPictureFetchedFromTheServerLikesUnlikesAndShares() throws Exception {
        Intent intent = tapAttachment(0);
        ACFullScreenViewer viewer = Robolectric.buildActivity(ACFullScreenViewer.class, intent).setup().get();
        // The drawable is set asynchronously, so the test polls until it is a BitmapDrawable
        // holding a bitmap; reading the width straight after setup would race the download.
        assertTrue(StubHost.runUntil(() -> viewer.imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap() != null));
        // 120 pixels is the width of the picture the stub serves for this attachment.
        assertEquals(120, ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap().getWidth());
        // The loading dialog must be dismissed once the picture has arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // pi1 is the hash of the tapped picture, and the PICTURE ordinal is the entity type the
        // rating rows carry.
        Uri shared = likeUnlikeShare(viewer, "pi1", EntityType.PICTURE.ordinal());
        // The shared stream must be a content URI under the app's provider authority, not a file
        // URI.
        assertEquals("content", shared.getScheme());
        assertEquals("com.melnetia.melnetia.provider", shared.getAuthority());
    }

    @Test
    public void theWaitEndsWhenTheServerHasNoPicture() throws Exception {
        StubHost.start();
        // Creates the tables MainActivity's start would add, since this test skips MainActivity.
        RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        // The extras ACChatView sends for a chat avatar with no file.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACFullScreenViewer.class).putExtra("hash", "").putExtra("globaluri", "")
                .putExtra("res1int", false).putExtra("res2int", 0).putExtra("norate", true).putExtra("noshare", true);
        // setup runs create, start and resume, so the viewer starts its load at once.
        Robolectric.buildActivity(ACFullScreenViewer.class, intent).setup();
        // Even with nothing to fetch, the dialog has to close; the test fails if runUntil gives up
        // while the dialog still shows.
        assertTrue(StubHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Opens route rt1's comments as c3 and taps attachment i (0 picture, 1 video) of the stub's comment; returns the intent it sends. */
    static Intent tapAttachment(int i) throws Exception {
        ACSeeComments comments = ACSeeCommentsTest.openRouteComments();
        ViewGroup[] media = new ViewGroup[1];
        // The row is looked up again on each poll because the list rebuilds as comments load. The
        // assignment inside the condition keeps the container from the passing poll, and two
        // children means both the picture and the video are shown.
        assertTrue(StubHost.runUntil(() -> ACSeeCommentsTest.row(comments, "Great line, a bit polished at the start.") != null && (media[0] =
                ACSeeCommentsTest.row(comments, "Great line, a bit polished at the start.").findViewById(R.id.comments_list_pictures_container)).getChildCount() == 2));
        // Index 0 is a ClimbImageView that is clicked directly. Any other child is a group whose
        // first child takes the click.
        View tapped = media[0].getChildAt(i);
        (tapped instanceof ClimbImageView ? tapped : ((ViewGroup) tapped).getChildAt(0)).performClick();
        // The click only queues the start of the viewer; the shadow hands back that queued intent
        // so the caller can build the activity from it.
        return shadowOf(comments).getNextStartedActivity();
    }

    /** Likes then unlikes item hash beside c2's stored like of it, then shares it; returns the shared stream. */
    static Uri likeUnlikeShare(Activity viewer, String hash, int entity) throws Exception {
        // c2's dirty like is stored first so the later unlike can be shown to remove only the
        // signed-in climber's row.
        ContentResolver cr = viewer.getContentResolver();
        ContentValues other = new ContentValues();
        other.put("res2text", hash);
        other.put("res1int", entity);
        other.put("climberid", "c2");
        other.put("rate", 1);
        other.put("dirty", 1);
        cr.insert(ACContentProvider.RATINGS_URI, other);
        View rate = viewer.findViewById(R.id.full_screen_viewer_rate);
        TextView count = viewer.findViewById(R.id.full_screen_viewer_ratings);
        // The first click likes the item as c3.
        rate.performClick();
        assertEquals("1", count.getText().toString());
        // Waits for two things: the server must hold a rating for the hash, and c3's local row
        // must read dirty 1.
        assertTrue(StubHost.runUntil(() -> StubHost.server.row("rating", "tohash", hash) != null && dirty(cr, hash, "c3") == 1));
        // The rating the server holds for the hash belongs to c3.
        assertEquals("c3", StubHost.server.row("rating", "tohash", hash).optString("climberid"));
        // The second click unlikes, which hides the count and must remove the server's rating.
        rate.performClick();
        assertEquals(View.GONE, count.getVisibility());
        assertTrue(StubHost.runUntil(() -> StubHost.server.row("rating", "tohash", hash) == null));
        // c2's row keeps dirty 1, so the unlike left the other climber's like untouched.
        assertEquals(1, dirty(cr, hash, "c2"));
        viewer.findViewById(R.id.full_screen_viewer_share).performClick();
        // Share starts a chooser; its EXTRA_INTENT carries the send intent, whose EXTRA_STREAM is
        // the shared picture.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The dirty mark of climber's rating row of hash, -1 if none. */
    static long dirty(ContentResolver cr, String hash, String climber) {
        // Filters on both hash and climber, so each climber's like of the same item is read
        // separately.
        try (Cursor c = cr.query(ACContentProvider.RATINGS_URI, null, "res2text = ? AND climberid = ?", new String[]{hash, climber}, null)) {
            // moveToFirst is false when no row matches, which gives -1.
            return c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("dirty")) : -1;
        }
    }
}
