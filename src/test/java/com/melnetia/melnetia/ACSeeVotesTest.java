/*
 * Opens route rt1's votes and checks three things: ben's vote comes first, the title is the route
 * name, and the grade label appears. Clicking that vote must start ACSeeComments for vote vo1 with
 * the VOTE entity type.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACSeeVotesTest {

    @Test
    public void listsTheStubsVotesOfTheRouteAndOpensAVotesComments() throws Exception {
        StubHost.start();
        // The tables MainActivity's start adds.
        RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        // The extras RouteInfoLayout.startEntityActivity sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACSeeVotes.class).putExtra("spothash", "sp1").putExtra("sectorhash", "se1")
                .putExtra("regionhash", "rg1").putExtra("routehash", "rt1").putExtra("routename", "Sunny Side").putExtra("routeintname", "")
                .putExtra("forentity", EntityType.ROUTE.ordinal());
        ACSeeVotes votes = Robolectric.buildActivity(ACSeeVotes.class, intent).setup().get();
        // Waits for the asynchronous load to put ben's vote at the top.
        assertTrue(StubHost.runUntil(() -> StubHost.texts(votes.commentsList).startsWith("ben|")));
        assertEquals("Sunny Side", votes.getTitle());
        // The list must show the label GradeLabels gives for 13 when built with 3.
        assertTrue(StubHost.texts(votes.commentsList).contains("|" + new GradeLabels(votes, 3).getLabel(13) + "|"));

        // The click passes position 0 as both position and id.
        votes.commentsList.performItemClick(votes.commentsList.getChildAt(0), 0, 0);
        Intent comments = shadowOf(votes).getNextStartedActivity();
        assertEquals(ACSeeComments.class.getName(), comments.getComponent().getClassName());
        assertEquals("vo1", comments.getStringExtra("forhash"));
        // forentity switches the comments screen from a route's comments to a vote's.
        assertEquals(EntityType.VOTE.ordinal(), comments.getIntExtra("forentity", -1));
    }
}
