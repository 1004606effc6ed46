package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import java.util.GregorianCalendar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACAscentsSublistTest {

    @Test
    public void listsTheClimbersAscentsOfOneGradeAndYearSortedAndOpensTheSectorOrTheRoutesAscents() throws Exception {
        StubHost.loadGuide();
        // ben (c2) holds the seed's redpoint of The Cube (grade 5, 1 June 2024); add an onsight at 5 in April 2024 of a
        // route not in the guide (as the add-ascent dialog logs it), and ascents at 5 in 2023 and at 6 in 2024 left out.
        StubHost.server.put("ascent", ascent("as4", 2024, 4, 5, AscentType.ONSIGHT).put("routehash", "Secret Arete")
                .put("sectorhash", "stray").put("routename", "Secret Arete"));
        StubHost.server.put("ascent", ascent("as5", 2023, 5, 5, AscentType.ONSIGHT));
        StubHost.server.put("ascent", ascent("as6", 2024, 5, 6, AscentType.ONSIGHT));
        // The profile's fetch of ben's ascents.
        new SyncRequests(RuntimeEnvironment.getApplication(), RouteUtils.baseUrl, 0).requestClientAscents("c2");
        assertTrue(StubHost.runUntil(() -> {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ACContentProvider.ONSIGHTS_URI, null, "climberid = ?", new String[]{"c2"}, null)) {
                return c.getCount() == 4;
            }
        }));

        // The extras UserStatsGraph sends for the grade-5 row with 2024 chosen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACAscentsSublist.class).putExtra("userid", "c2")
                .putExtra("title", "ben. 2024").putExtra("grade", 5).putExtra("selected_year", 2024);
        ACAscentsSublist sublist = Robolectric.buildActivity(ACAscentsSublist.class, intent).setup().get();
        ListView list = sublist.findViewById(R.id.ascents_list);
        assertEquals("as2 as4", hashes(list));
        shadowOf(sublist).clickMenuItem(R.id.sublist_sort_type);
        assertEquals("as4 as2", hashes(list));

        // The route not in the guide lists its ascents; The Cube opens its sector at the route.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(sublist).getNextStartedActivity();
        assertEquals(new ComponentName(sublist, ACSeeAscents.class), next.getComponent());
        assertEquals("Secret Arete", next.getStringExtra("routehash"));
        shadowOf(list).performItemClick(1);
        Intent sector = ACChatViewTest.started(sublist, InfoSector.class);
        assertEquals("se3", sector.getStringExtra("hash"));
        assertEquals("rt4", sector.getStringExtra("routehash"));
    }

    /** An ascent of The Cube by ben, as the stub stores it, on day 1 of month (1-based) of year, graded grade. */
    static JSONObject ascent(String hash, int year, int month, int grade, AscentType type) throws Exception {
        return new JSONObject(StubHost.server.row("ascent", "hash", "as2").toString()).put("hash", hash)
                .put("date", new GregorianCalendar(year, month - 1, 1).getTimeInMillis()).put("routegrade", grade).put("ascent", type.ordinal());
    }

    static String hashes(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) s.append(i > 0 ? " " : "").append(((AscentRecord) list.getItemAtPosition(i)).res1Text);
        return s.toString();
    }
}
