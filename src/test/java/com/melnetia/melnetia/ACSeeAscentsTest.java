/*
 * Opens route rt1's ascents as climber c3 and expects ana's ascent first, with its onsight label
 * and one like. It then opens that ascent's likers, where ben's like is listed, and likes and
 * unlikes the ascent. dirty reads the local rating row of ascent as1 through
 * ACFullScreenViewerTest.dirty.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACSeeAscentsTest {

    @Test
    public void listsTheRouteAscentsTheirLikersAndUnlikingDropsOnlyTheUsersLike() throws Exception {
        StubHost.start();
        // The tables MainActivity's start adds.
        RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        StubHost.signIn("c3");
        // The extras RouteInfoLayout.startEntityActivity sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACSeeAscents.class).putExtra("spothash", "sp1").putExtra("sectorhash", "se1")
                .putExtra("regionhash", "rg1").putExtra("routehash", "rt1").putExtra("routename", "Sunny Side").putExtra("routeintname", "")
                .putExtra("forentity", EntityType.ROUTE.ordinal());
        ACSeeAscents ascents = Robolectric.buildActivity(ACSeeAscents.class, intent).setup().get();
        // Waits for the load to put ana's row at the top of the list.
        assertTrue(StubHost.runUntil(() -> StubHost.texts(ascents.commentsList).startsWith("ana|")));
        // texts joins each view's text with "|", so this pattern means the onsight label is
        // followed directly by a like count of 1.
        assertTrue(StubHost.texts(ascents.commentsList).contains("|" + ascents.getString(R.string.ONSIGHT) + "|1|"));

        // The likes count opens who liked the ascent; that list stores ben's like.
        View row = ascents.commentsList.getChildAt(0);
        // Tapping the likes count starts ACSeeRouteRatings for ascent as1.
        row.findViewById(R.id.ascents_list_rates).performClick();
        Intent likers = shadowOf(ascents).getNextStartedActivity();
        assertEquals("as1", likers.getStringExtra("forhash"));
        ACSeeRouteRatings ratings = Robolectric.buildActivity(ACSeeRouteRatings.class, likers).setup().get();
        // The likers list opens with ben's like.
        assertTrue(StubHost.runUntil(() -> StubHost.texts(ratings.commentsList).startsWith("ben|")));

        // The like button stores c3's like locally with dirty 1.
        row.findViewById(R.id.ascents_list_rate_button).performClick();
        assertTrue(StubHost.runUntil(() -> dirty("c3") == 1));
        // After a refresh the count includes c3's like and reads 2.
        ascents.onRefresh();
        assertTrue(StubHost.runUntil(() -> StubHost.texts(ascents.commentsList).contains("|" + ascents.getString(R.string.ONSIGHT) + "|2|")));
        // The refresh rebuilt the rows, so the old row view is stale and is fetched again.
        row = ascents.commentsList.getChildAt(0);
        row.findViewById(R.id.ascents_list_rate_button).performClick();
        // After the unlike, c3's row reads dirty 2, while c2's row reads a value above 2.
        assertEquals(2, dirty("c3"));
        assertTrue(dirty("c2") > 2);
    }

    /** The dirty state of the climber's like of ascent as1, or -1 when there is none. */
    static long dirty(String climber) {
        return ACFullScreenViewerTest.dirty(RuntimeEnvironment.getApplication().getContentResolver(), "as1", climber);
    }
}
