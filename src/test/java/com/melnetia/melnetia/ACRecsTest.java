/*
 * Tests of the popular-routes screen for spot sp1. openRecs loads the guide, waits for PROJECTS
 * rows and starts ACRecs with spot, region and name extras. names reads the route name of every
 * adapter row. One test unticks sport in the filter dialog and opens the first remaining route;
 * the other unticks all four route types and expects no routes at all.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ACRecsTest {

    @Test
    public void listsTheSpotsPopularRoutesByTheFilterAndOpensOneInItsSector() throws Exception {
        ACRecs recs = openRecs();
        ListView list = recs.findViewById(R.id.recs_route_list);
        // This is the screen's order of the spot's routes before any filter is applied.
        assertEquals(List.of("Big Face Integral", "Sunny Side", "Old Crack"), names(list));

        shadowOf(recs).clickMenuItem(R.id.recs_sort);
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.filter_sport)).setChecked(false);
        // Confirming the dialog re-filters the list: with sport unticked, Sunny Side drops out and
        // the other two keep their order.
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(List.of("Big Face Integral", "Old Crack"), names(list));

        // The first row, Big Face Integral, must open InfoSector at sector se2 with route rt3 on
        // page 0.
        shadowOf(list).performItemClick(0);
        Intent sector = shadowOf(recs).getNextStartedActivity();
        assertEquals(new ComponentName(recs, InfoSector.class), sector.getComponent());
        assertEquals("se2", sector.getStringExtra("hash"));
        assertEquals("rt3", sector.getStringExtra("routehash"));
        assertEquals(0, sector.getIntExtra("page", -1));
    }

    @Test
    public void untickingEveryRouteTypeListsNoRoutes() throws Exception {
        ACRecs recs = openRecs();
        shadowOf(recs).clickMenuItem(R.id.recs_sort);
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Clears all four route-type boxes in the filter dialog.
        for (int box : new int[]{R.id.filter_sport, R.id.filter_boulder, R.id.filter_multipitch, R.id.filter_trad})
            ((CheckBox) filter.findViewById(box)).setChecked(false);
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        // With every type unticked the list is empty; it does not fall back to showing all routes.
        assertEquals(List.of(), names(recs.findViewById(R.id.recs_route_list)));
    }

    /** Spot sp1's popular routes, opened with the guide loaded. */
    static ACRecs openRecs() throws Exception {
        StubHost.loadGuide();
        // The guide loads asynchronously, so the test waits for PROJECTS rows before opening the
        // screen.
        assertTrue(StubHost.runUntil(() -> MainActivityTest.count(ACContentProvider.PROJECTS_URI) > 0));
        // sectorhash is empty, while spothash and regionhash name sp1 and rg1.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ACRecs.class).putExtra("sectorhash", "")
                .putExtra("spothash", "sp1").putExtra("regionhash", "rg1").putExtra("name", "Pena Roja");
        return Robolectric.buildActivity(ACRecs.class, i).setup().get();
    }

    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Rows are built through the adapter's getView rather than read as child views, so rows
        // outside the visible area count too and no layout pass is needed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(InfoSectorTest.text(list.getAdapter().getView(i, null, list), R.id.route_list_name));
        return out;
    }
}
