/*
 * Follows a route pick from InfoSector's list menu. SectorList shows the sector's routes with
 * name, grade and length, returns the picked route's hash and page, and InfoSector, given that
 * result, opens the route's info sheet on that page.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SectorListTest {

    @Test
    public void theRoutePickedFromTheListOpensInTheSector() throws Exception {
        StubHost.loadGuide();
        InfoSector sector = InfoSectorTest.open("se1", "North Wall");
        shadowOf(sector).clickMenuItem(R.id.info_sector_list);
        ShadowActivity.IntentForResult request = shadowOf(sector).getNextStartedActivityForResult();
        assertEquals(768, request.requestCode);

        SectorList list = Robolectric.buildActivity(SectorList.class, request.intent).setup().get();
        ListView routes = list.findViewById(R.id.sector_route_list);
        // A ListView has no child rows until populated, so getChildAt would return null without
        // this.
        shadowOf(routes).populateItems();
        // The row at position 1 is the sector's second route.
        View row = routes.getChildAt(1);
        assertEquals("Old Crack", InfoSectorTest.text(row, R.id.route_list_name));
        assertEquals("5b", InfoSectorTest.text(row, R.id.route_list_grade));
        assertEquals("22m", InfoSectorTest.text(row, R.id.route_list_length));
        shadowOf(routes).performItemClick(1);
        assertTrue(list.isFinishing());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals("rt2", picked.getStringExtra("routehash"));
        // The page extra defaults to -1, so an intent that lacks it fails here.
        assertEquals(0, picked.getIntExtra("page", -1));

        shadowOf(sector).receiveResult(request.intent, Activity.RESULT_OK, picked);
        StubHost.runUntil(() -> true);
        // The route sheet on page 0 must be shown and name the picked route.
        View sheet = InfoSectorTest.page(sector, 0).getView().findViewById(R.id.route_info_window);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals("Old Crack", InfoSectorTest.text(sheet, R.id.route_info_name_view));
    }
}
