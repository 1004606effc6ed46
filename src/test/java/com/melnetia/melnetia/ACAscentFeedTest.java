/*
 * Checks the ascents feed against the stub server. The feed first lists the three seeded ascents.
 * After an older ascent is added on the server, an overscroll at the list's end appends it.
 * names() reads the shown route names back through the adapter.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACAscentFeedTest {

    @Test
    public void listsTheStubsAscentsAndLoadsOlderOnesOnOverscroll() throws Exception {
        StubHost.start();
        // The tables MainActivity's start adds.
        RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        StubHost.signIn("c3");
        // ACNewsFeed's ascents button starts it without extras.
        ACAscentFeed feed = Robolectric.buildActivity(ACAscentFeed.class, new Intent(RuntimeEnvironment.getApplication(), ACAscentFeed.class)).setup().get();
        // runUntil polls until the three seeded ascents show in exactly this order.
        assertTrue(StubHost.runUntil(() -> names(feed).equals("Big Face Integral|The Cube|Sunny Side|")));

        // An ascent older than every loaded one comes when the list is pulled past its end.
        StubHost.server.put("ascent", new JSONObject().put("hash", "as0").put("climberid", "c2").put("regionhash", "rg1").put("spothash", "sp1")
                .put("sectorhash", "se1").put("routehash", "rt2").put("ascent", 0).put("date", 1717240000000L).put("pubdate", 1717240000000L)
                .put("routegrade", 10).put("routesecgrade", -1).put("routetype", 3).put("routename", "Old Crack").put("locationname", "North Wall"));
        // Simulates the list hitting its bottom edge: scrollY 0 with clampedY true.
        feed.ascentList.onOverScrolled(0, 0, false, true);
        // The old ascent must be appended after the three rows, not replace them.
        assertTrue(StubHost.runUntil(() -> names(feed).equals("Big Face Integral|The Cube|Sunny Side|Old Crack|")));
    }

    /** The route names of the list's rows, each followed by "|". */
    static String names(ACAscentFeed feed) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < feed.ascentList.getCount(); i++)
            s.append(StubHost.texts(feed.ascentList.getAdapter().getView(i, null, feed.ascentList).findViewById(R.id.user_details_name)));
        return s.toString();
    }
}
