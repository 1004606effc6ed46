/*
 * Route comment tests. openRouteComments starts the server stub, creates the extra tables, signs
 * in c3 and opens rt1's comments. row finds a comment row by its exact text. The first test posts
 * a comment with a photo, then edits and deletes it, using a GET_COMMENTS broadcast counter to tie
 * each wait to its own reload. The second test checks that a results table with a blank line keeps
 * that line in its score column. tapAttachment in ACFullScreenViewerTest reuses openRouteComments
 * and row.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ACSeeCommentsTest {

    @Test
    public void postsACommentWithAPhotoOnARouteThenEditsAndDeletesIt() throws Exception {
        // The stub's existing comment must be listed before the post begins.
        ACSeeComments comments = openRouteComments();
        assertTrue(StubHost.runUntil(() -> StubHost.texts(comments.commentsList).contains("|Great line, a bit polished at the start.|")));
        // Each load of the list (post, edit, delete, pull) ends in one GET_COMMENTS; uploads and the load run side by side.
        int[] loaded = {0};
        // The counter lets each step wait for its own reload; matching on list contents alone
        // could pass on an earlier load.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0]++;
            }
        }, new IntentFilter("com.postas.android.melnetia.GET_COMMENTS"), Context.RECEIVER_EXPORTED);

        // The input gets focus before the add-image button is tapped.
        comments.commentInput.requestFocus();
        comments.findViewById(R.id.comments_add_image_button).performClick();
        ACChatViewTest.pickPicture(comments);
        comments.commentInput.setText("Dry today");
        comments.findViewById(R.id.comments_post_comment_button).performClick();
        JSONObject[] posted = new JSONObject[1];
        // posted[0] is filled inside the condition, and the picture row counts only once it points
        // by tohash to the posted report's hash.
        assertTrue(StubHost.runUntil(() -> (posted[0] = StubHost.server.row("report", "reporttext", "Dry today")) != null
                && StubHost.server.row("picture", "tohash", posted[0].optString("hash")) != null));
        assertEquals("rt1", posted[0].optString("routehash"));
        assertEquals("c3", posted[0].optString("climberid"));
        // 64 is the width of the picture ACChatViewTest.pickPicture supplies, as the server stores
        // it.
        assertEquals(64, StubHost.server.row("picture", "tohash", posted[0].optString("hash")).optInt("sizex"));
        // Posting ends in exactly one load.
        assertTrue(StubHost.runUntil(() -> loaded[0] == 1));
        comments.onRefresh();
        // The pull is the second load, after which the new row shows its single picture.
        assertTrue(StubHost.runUntil(() -> loaded[0] == 2 && row(comments, "Dry today") != null
                && ((LinearLayout) row(comments, "Dry today").findViewById(R.id.comments_list_pictures_container)).getChildCount() == 1));

        // Only one's own comment has the edit and delete menu.
        assertFalse(row(comments, "Great line, a bit polished at the start.").findViewById(R.id.comments_list_comment).performLongClick());
        // Long-clicking one's own comment opens a dialog whose positive action loads the text back
        // into the input for editing.
        row(comments, "Dry today").findViewById(R.id.comments_list_comment).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Dry today", comments.commentInput.getText().toString());
        comments.commentInput.setText("Wet today");
        comments.findViewById(R.id.comments_post_comment_button).performClick();
        // The edit ends in the third load and replaces the server report's text under the same
        // hash.
        assertTrue(StubHost.runUntil(() -> loaded[0] == 3 && "Wet today".equals(StubHost.server.row("report", "hash", posted[0].optString("hash")).optString("reporttext"))));
        assertTrue(StubHost.server.row("report", "hash", posted[0].optString("hash")).optBoolean("edited"));
        // The load may have answered before the edit reached the server: pull again, as a user would.
        comments.onRefresh();
        // The refresh is the fourth load and brings the edited text.
        assertTrue(StubHost.runUntil(() -> loaded[0] == 4 && row(comments, "Wet today") != null));

        // The neutral action asks to delete and the following positive action confirms it; both
        // dialogs come from the same long-click.
        row(comments, "Wet today").findViewById(R.id.comments_list_comment).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting ends in the fifth load and removes the report from the server.
        assertTrue(StubHost.runUntil(() -> loaded[0] == 5 && StubHost.server.row("report", "hash", posted[0].optString("hash")) == null));
        comments.onRefresh();
        // Only the deleted comment is gone after the sixth load; the stub's comment stays.
        assertTrue(StubHost.runUntil(() -> loaded[0] == 6 && row(comments, "Wet today") == null));
        assertNotNull(row(comments, "Great line, a bit polished at the start."));
    }

    @Test
    public void aResultsTableWithABlankLineShowsItsScores() throws Exception {
        StubHost.start();
        // Copies rp1 as a new report rp9 whose text is a title line followed by two score lines
        // with a blank line between them.
        StubHost.server.put("report", new JSONObject(StubHost.server.row("report", "hash", "rp1").toString()).put("hash", "rp9")
                .put("reporttext", "Итоговый протокол\nAlpha: 12\n\nBeta: 7").put("date", 1717255000000L));
        ACSeeComments comments = openRouteComments();
        assertTrue(StubHost.runUntil(() -> row(comments, "Итоговый протокол") != null));
        // The score column keeps the blank line as an empty line and ends each line with a
        // newline.
        assertEquals("12\n\n7\n", ((TextView) row(comments, "Итоговый протокол").findViewById(R.id.report_table_score)).getText().toString());
    }

    /** Route rt1's comments as c3 sees them, opened with the extras RouteInfoLayout.startEntityActivity sends. */
    static ACSeeComments openRouteComments() throws Exception {
        // Starts the server stub before anything reaches the provider or the network.
        StubHost.start();
        // The tables MainActivity's start adds.
        for (String tables : new String[]{"createaddtables", "createvideostable"})
            RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, tables, null, null);
        StubHost.signIn("c3");
        // The extras RouteInfoLayout.startEntityActivity sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACSeeComments.class).putExtra("spothash", "sp1").putExtra("sectorhash", "se1")
                .putExtra("regionhash", "rg1").putExtra("routehash", "rt1").putExtra("routename", "Sunny Side").putExtra("routeintname", "")
                .putExtra("forentity", EntityType.ROUTE.ordinal());
        // setup runs create, start and resume, so the comment load begins before the caller polls.
        return Robolectric.buildActivity(ACSeeComments.class, intent).setup().get();
    }

    /** The row of the list whose comment text is text, or null. */
    static View row(ACSeeComments comments, String text) {
        // Rows are built through the adapter, so rows off screen are also searched.
        for (int i = 0; i < comments.commentsList.getCount(); i++) {
            View row = comments.commentsList.getAdapter().getView(i, null, comments.commentsList);
            // texts ends each text with "|", so the comment must equal the given text exactly, not
            // just contain it.
            if (StubHost.texts(row.findViewById(R.id.comments_list_comment)).equals(text + "|")) return row;
        }
        return null;
    }
}
