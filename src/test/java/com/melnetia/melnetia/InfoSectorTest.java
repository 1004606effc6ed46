/*
 * Opens uncached sector se1 with gradesys 1 and units 1, and checks that image im1 gets downloaded
 * and the sector marked cached. A tap on route rt1 must show its sheet in those grades and units,
 * and the two avatars must open climber profiles. The static helpers open, page, overlay, tap,
 * text and value are also used by InfoPitchTest: open waits until the first page has its route
 * info, and tap finds a route in that page's overlay and touches its first point.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoSectorTest {

    @Test
    public void downloadsAnUncachedSectorAndShowsTheTappedRouteInTheUsersGradesAndUnits() throws Exception {
        StubHost.loadGuide();
        // Under system 1, grade 12 reads 5.10b, and under units 1 the length appears in feet.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).edit()
                .putInt("gradesys", 1).putInt("units", 1).commit();
        // localuri is null before opening, which shows that the sector screen itself fetches the
        // photo.
        assertNull(value(ACContentProvider.IMAGES_URI, "localuri", "im1"));
        InfoSector sector = open("se1", "North Wall");
        assertNotNull(value(ACContentProvider.IMAGES_URI, "localuri", "im1"));
        // value returns strings, so the cached flag is compared as "1".
        assertEquals("1", value(ACContentProvider.SECTORS_URI, "cached", "se1"));
        tap(sector, 0, "rt1");
        View sheet = page(sector, 0).getView().findViewById(R.id.route_info_window);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals("Sunny Side", text(sheet, R.id.route_info_name_view));
        assertEquals("5.10b", text(sheet, R.id.route_info_grade_view));
        assertEquals("Length: 66ft", text(sheet, R.id.route_info_length));
        // The last ascent's and last comment's avatars open their climbers' profiles (seed: as1 by c1, rp1 by c2).
        for (int id : new int[]{R.id.route_info_ascent_avatar, R.id.route_info_report_avatar}) {
            sheet.findViewById(id).performClick();
            Intent profile = shadowOf(sector).getNextStartedActivity();
            assertEquals(ACUserProfile.class.getName() + (id == R.id.route_info_ascent_avatar ? " c1" : " c2"),
                    profile.getComponent().getClassName() + " " + profile.getStringExtra("userid"));
        }
    }

    /** Opens a sector of spot sp1 as InfoSpot does and waits until its first page shows its routes. */
    static InfoSector open(String sectorHash, String name) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InfoSector.class).putExtra("hash", sectorHash)
                .putExtra("name", name).putExtra("intname", "").putExtra("regionname", "Valle Demo").putExtra("regionhash", "rg1")
                .putExtra("spotname", "Pena Roja").putExtra("spothash", "sp1").putExtra("countryid", 0).putExtra("page", 0)
                .putExtra("teased", 0).putExtra("spotteased", 0).putExtra("nophoto", 0);
        InfoSector sector = Robolectric.buildActivity(InfoSector.class, i).setup().get();
        // The && order keeps page from reading a null adapter; routeInfo being set marks the page
        // as ready for taps.
        assertTrue(StubHost.runUntil(() -> sector.adapter != null && page(sector, 0) != null && page(sector, 0).routeInfo != null));
        return sector;
    }

    static SectorInfoFragment page(InfoSector sector, int page) {
        // Reads the adapter's fragment array directly; the slot is null until that page is
        // created.
        return sector.adapter.pageFragments[page];
    }

    /**
     * Returns the first RouteDrawView among the photo's children, or null when there is none.
     */
    static RouteDrawView overlay(SectorInfoFragment page) {
        ViewGroup photo = page.getView().findViewById(R.id.info_sector_view);
        for (int i = 0; i < photo.getChildCount(); i++)
            if (photo.getChildAt(i) instanceof RouteDrawView) return (RouteDrawView) photo.getChildAt(i);
        return null;
    }

    /** Taps the photo of the page on the first point of the route. */
    static void tap(InfoSector sector, int page, String routeHash) throws Exception {
        // Only the first route with a matching hash is tapped; if none matches, the loop ends and
        // fail reports the hash.
        for (Route r : overlay(page(sector, page)).routes) {
            if (!r.hash.equals(routeHash)) continue;
            GridPoint p = r.getScaledPoint(0);
            View photo = page(sector, page).getView().findViewById(R.id.info_sector_parent_view);
            long t = SystemClock.uptimeMillis();
            // The touch goes to the parent view at the route's scaled point, with col as x and row
            // as y, down and up 50 ms apart.
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.col, p.row, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.col, p.row, 0));
            StubHost.runUntil(() -> true);
            return;
        }
        fail("no route " + routeHash);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns any column of the row with this hash as a string, or null when there is no such row.
     */
    static String value(Uri uri, String column, String hash) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, "hash = ?", new String[]{hash}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }
}
