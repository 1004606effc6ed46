/*
 * Follows region rg1's screen from locked to cached. It first checks the locked state and that the
 * crag list opens InfoSpot. A local purchase row alone is then refused by the server, both for the
 * download and for the map tile URL. With the server's purchase record added, a tile download with
 * the tiles removed must leave the map version unrecorded and report failure. Finally, the
 * download caches the region and a tile. Helpers read rg1's cached and res1real columns and pick
 * out the cache broadcasts.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoRegionTest {

    @Test
    public void mapRegionShowsLockedOpensItsCragsThenCachesTheBoughtRegionAndItsMapTiles() throws Exception {
        StubHost.loadGuide();
        Application app = RuntimeEnvironment.getApplication();
        InfoRegion locked = open();
        // The title joins name and intname, with intname in parentheses.
        assertEquals("Valle Demo (Demo Valley)", locked.getTitle().toString());
        assertEquals("Sectors: 3  Routes: 5", text(locked, R.id.info_region_counts));
        assertEquals(app.getString(R.string.paid_content), text(locked, R.id.info_region_state));
        assertFalse(locked.findViewById(R.id.info_region_download).isEnabled());
        ListView spots = locked.findViewById(R.id.info_region_spots);
        assertEquals(2, spots.getAdapter().getCount());
        shadowOf(spots).performItemClick(0);
        Intent crag = ACChatViewTest.started(locked, InfoSpot.class);
        // Clicking the first of the two spots must start InfoSpot for sp2, Los Bloques, in rg1.
        assertEquals("sp2 Los Bloques rg1", crag.getStringExtra("hash") + " " + crag.getStringExtra("name") + " " + crag.getStringExtra("regionhash"));

        // Bought by test code: the app's purchase row alone, which the server refuses, then the server's record of it.
        ContentValues cv = new ContentValues();
        cv.put("sku", "guide_rg1");
        // This purchases row alone makes the screen read opened, but the server has no matching
        // record, so the download gets access_denied and cached stays 0.
        app.getContentResolver().insert(ACContentProvider.PURCHASES_URI, cv);
        InfoRegion region = open();
        assertEquals(app.getString(R.string.opened), text(region, R.id.info_region_state));
        region.findViewById(R.id.info_region_download).performClick();
        assertTrue(StubHost.runUntil(() -> app.getString(R.string.access_denied).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, regionCached(app));
        // The region's map tiles are refused alike.
        assertNull(new SyncRequests(app, RouteUtils.baseUrl, 0).fetchMapCacheUrl("rg1"));

        SharedPreferences prefs = app.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        // The server's purchase is keyed by the login stored as the account preference, with state
        // 1.
        StubHost.server.put("purchase", new JSONObject().put("login", prefs.getString("account", "")).put("sku", "guide_rg1").put("state", 1));
        // Map tiles that fail to download: the map cache's version stays unrecorded and its report says so.
        JSONObject stubRegion = StubHost.server.row("region", "hash", "rg1");
        // Removing tiles from the stub region makes the tile download fail; they are restored
        // before the final download.
        Object tiles = stubRegion.remove("tiles");
        ImageFiles.cacheMap(app, "rg1", "Valle Demo");
        assertTrue(StubHost.runUntil(() -> cacheReports(app).size() == 1));
        // 0 means the row exists with no map version recorded; −1 would mean no rg1 row.
        assertEquals(0, mapVersion(app), 0);
        // The default true makes this pass only when the report carries the extra as false.
        assertFalse(cacheReports(app).get(0).getBooleanExtra("com.postas.android.melnetia.DATA", true));
        stubRegion.put("tiles", tiles);

        open().findViewById(R.id.info_region_download).performClick();
        File tile = new File(prefs.getString("storagepath", "") + "/mapcache/rg1/12/2003/1543.jpg");
        // Waits for both a tile on disk and cached set to 1; the map version is awaited separately
        // after.
        assertTrue(StubHost.runUntil(() -> tile.isFile() && regionCached(app) == 1));
        assertTrue(StubHost.runUntil(() -> mapVersion(app) == 1));
    }

    /**
     * The shadow keeps every broadcast sent, so the list grows with each completed cache run.
     */
    private static List<Intent> cacheReports(Application app) {
        List<Intent> reports = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.postas.android.melnetia.BROADCAST_CACHE_COMPLETED".equals(i.getAction())) reports.add(i);
        return reports;
    }

    /**
     * Returns rg1's res1real, or −1 when the row is missing.
     */
    private static double mapVersion(Application app) {
        try (Cursor c = app.getContentResolver().query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{"rg1"}, null)) {
            return c.moveToFirst() ? c.getDouble(c.getColumnIndexOrThrow("res1real")) : -1;
        }
    }

    /**
     * Each call builds a new activity, so its views reflect the tables as they stand at that
     * moment.
     */
    private static InfoRegion open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoRegion.class)
                .putExtra("hash", "rg1").putExtra("name", "Valle Demo").putExtra("intname", "Demo Valley").putExtra("countryid", 0);
        return Robolectric.buildActivity(InfoRegion.class, intent).setup().get();
    }

    private static String text(InfoRegion activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns rg1's cached flag, or −1 when the row is missing.
     */
    private static int regionCached(Application app) {
        try (Cursor c = app.getContentResolver().query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{"rg1"}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("cached")) : -1;
        }
    }
}
