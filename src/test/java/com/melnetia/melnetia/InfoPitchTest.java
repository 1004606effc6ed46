/*
 * Opens multipitch sector se2, taps route rt3 and follows the details button to InfoPitch. It then
 * checks the first pitch page: image im5 is downloaded, the first pitch's grade argument is set,
 * two routes are drawn, a tap on a drawn route opens the info sheet, and a tap at the corner
 * closes it. Most navigation reuses InfoSectorTest's helpers, and tap sends a down and up pair at
 * one point.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.melnykov.fab.FloatingActionButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoPitchTest {

    @Test
    public void theMultipitchDetailsShowItsPitchesAndATapShowsThePitch() throws Exception {
        StubHost.loadGuide();
        InfoSector sector = InfoSectorTest.open("se2", "Big Face");
        InfoSectorTest.tap(sector, 0, "rt3");
        FloatingActionButton details = InfoSectorTest.page(sector, 0).getView().findViewById(R.id.multi_details_fab);
        assertTrue(details.isVisible());
        details.performClick();
        Intent intent = shadowOf(sector).getNextStartedActivity();
        assertEquals(new ComponentName(sector, InfoPitch.class), intent.getComponent());

        // Clearing the static makes InfoPitch load without any sector hash left by the sector page
        // above.
        SectorInfoFragment.sectorHash = null; // as in a restarted process, where no sector page ran
        InfoPitch pitches = Robolectric.buildActivity(InfoPitch.class, intent).setup().get();
        PitchInfoFragment[] page = new PitchInfoFragment[1];
        // && stops before the get(0) when no fragment exists yet; page[0] keeps the fragment for
        // the asserts below.
        assertTrue(StubHost.runUntil(() -> !pitches.getSupportFragmentManager().getFragments().isEmpty()
                && (page[0] = (PitchInfoFragment) pitches.getSupportFragmentManager().getFragments().get(0)).routeInfoLayout != null));
        assertNotNull(InfoSectorTest.value(ACContentProvider.IMAGES_URI, "localuri", "im5"));
        assertEquals(14, page[0].getArguments().getInt("pitchgrade_1"));
        RouteDrawView drawn = null;
        ViewGroup photo = page[0].getView().findViewById(R.id.info_pitch_view);
        // If no child is a RouteDrawView, drawn stays null and the size check below throws.
        for (int i = 0; i < photo.getChildCount(); i++)
            if (photo.getChildAt(i) instanceof RouteDrawView) drawn = (RouteDrawView) photo.getChildAt(i);
        assertEquals(2, drawn.routes.size());

        View sheet = page[0].routeInfoLayout;
        // Taps scaled point 1 of the second drawn route, whose sheet must show grade 6b.
        tap(page[0], drawn.routes.get(1).getScaledPoint(1));
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals("6b", InfoSectorTest.text(sheet, R.id.route_info_grade_view));
        // A tap at (0, 0), away from the routes, hides the sheet again.
        tap(page[0], new GridPoint(0, 0));
        assertEquals(View.GONE, sheet.getVisibility());
    }

    /**
     * The down and up events share down time t, with the up 50 ms later so that they form a tap;
     * GridPoint col is used as x and row as y.
     */
    static void tap(PitchInfoFragment page, GridPoint p) throws Exception {
        View photo = page.getView().findViewById(R.id.info_pitch_parent_view);
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.col, p.row, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.col, p.row, 0));
        StubHost.runUntil(() -> true);
    }
}
