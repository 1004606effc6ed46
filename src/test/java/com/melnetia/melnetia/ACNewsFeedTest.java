package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ACNewsFeedTest {

    @Test
    public void followingAGroupShowsItsPostsAndFollowAndUnfollowReachTheServer() throws Exception {
        StubHost.start();
        for (String tables : new String[]{"createaddtables", "createvideostable"})
            RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, tables, null, null);
        StubHost.signIn("c3");
        StubHost.server.put("report", new JSONObject().put("hash", "np1").put("climberid", "c1").put("tohash", "gr1")
                .put("toentity", EntityType.NEWS.ordinal()).put("type", 0).put("reporttext", "Rope day on Sunday").put("date", 1717300000000L));
        ACNewsFeed feed = Robolectric.buildActivity(ACNewsFeed.class, new Intent(RuntimeEnvironment.getApplication(), ACNewsFeed.class)).setup().get();
        assertTrue(StubHost.runUntil(() -> group(feed, "Valle Demo climbers") >= 0));
        // The comment-editing hint belongs to comment threads, not to the feed.
        assertNull(ShadowDialog.getLatestDialog());
        // With nothing followed a post has no group to go to: it is not made.
        feed.commentInput.requestFocus();
        feed.commentInput.setText("Anyone?");
        feed.findViewById(R.id.comments_post_comment_button).performClick();
        assertEquals("Anyone?", feed.commentInput.getText().toString());

        // Following the group from the group list.
        feed.findViewById(R.id.news_group_button).performClick();
        int row = group(feed, "Valle Demo climbers");
        groupView(feed, row).findViewById(R.id.news_list_follow_group).performClick();
        assertEquals(EntityType.NEWS.ordinal(), relation("gr1"));
        feed.groupsListView.performItemClick(groupView(feed, row), row, row);
        assertTrue(StubHost.runUntil(() -> StubHost.texts(feed.commentsList).contains("|Rope day on Sunday|")));
        assertEquals("[\"gr1\"]", following());

        // Now the post goes to the group; the stub counts the group's follows and news rows, which the group list brings to the header.
        feed.findViewById(R.id.comments_post_comment_button).performClick();
        assertTrue(StubHost.runUntil(() -> StubHost.server.row("report", "reporttext", "Anyone?") != null));
        feed.findViewById(R.id.news_group_button).performClick();
        assertTrue(StubHost.runUntil(() -> group(feed, "Valle Demo climbers") == row && ((ClimberClimb) feed.groupsListView.getItemAtPosition(row)).attempts == 2));
        feed.groupsListView.performItemClick(groupView(feed, row), row, row);
        assertEquals("1 " + feed.getString(R.string.members) + ", 2 " + feed.getString(R.string.posts), feed.membersView.getText() + ", " + feed.postsView.getText());

        feed.findViewById(R.id.news_group_button).performClick();
        groupView(feed, group(feed, "Valle Demo climbers")).findViewById(R.id.news_list_follow_group).performClick();
        assertEquals(-1, relation("gr1"));
        feed.onRefresh();
        assertTrue(StubHost.runUntil(() -> following().equals("[]")));
    }

    /** The position of the group named name in the group list, or -1. */
    static int group(ACNewsFeed feed, String name) {
        for (int i = 0; i < feed.groupsListView.getCount(); i++)
            if (StubHost.texts(groupView(feed, i).findViewById(R.id.news_list_group_name)).equals(name + "|")) return i;
        return -1;
    }

    static View groupView(ACNewsFeed feed, int position) {
        return feed.groupsListView.getAdapter().getView(position, null, feed.groupsListView);
    }

    /** The isactive of the RELATIONS row of id, or -1 when there is none. */
    static int relation(String id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ACContentProvider.RELATIONS_URI, null, "climberid = ?", new String[]{id}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("isactive")) : -1;
        }
    }

    /** The hashes the server holds as followed by the signed-in climber. */
    static String following() {
        JSONObject rel = StubHost.server.row("relation", "climberid", "c3");
        JSONArray hashes = rel == null ? null : rel.optJSONArray("hashes");
        return hashes == null ? "" : hashes.toString();
    }
}
