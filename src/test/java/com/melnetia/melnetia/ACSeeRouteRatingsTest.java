/*
 * Opens route rt1's ratings with the extras RouteInfoLayout.startEntityActivity sends, and expects
 * a single entry, ana's.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACSeeRouteRatingsTest {

    @Test
    public void listsWhoRatedTheRoute() throws Exception {
        StubHost.start();
        // The tables MainActivity's start adds.
        RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        // The extras RouteInfoLayout.startEntityActivity sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACSeeRouteRatings.class).putExtra("spothash", "sp1")
                .putExtra("sectorhash", "se1").putExtra("regionhash", "rg1").putExtra("routehash", "rt1").putExtra("routename", "Sunny Side")
                .putExtra("routeintname", "").putExtra("forentity", EntityType.ROUTE.ordinal());
        ACSeeRouteRatings ratings = Robolectric.buildActivity(ACSeeRouteRatings.class, intent).setup().get();
        // The ratings load asynchronously, so the test waits for ana's row to appear first.
        assertTrue(StubHost.runUntil(() -> StubHost.texts(ratings.commentsList).startsWith("ana|")));
        // Exactly one rating is listed for the route.
        assertEquals(1, ratings.commentsList.getCount());
    }
}
