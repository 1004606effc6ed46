/*
 * After the guide download, checks that crag sp2, which the user's purchase keys do not unlock,
 * shows the teaser block on InfoSpot. Its button opens TeaserDescriptionActivity, whose texts name
 * the crag and its guides. Tapping the teaser's map image starts MapViewActivity with the crag
 * hash, region hash and teaser flag. Last, the teaser is built straight from an intent for sp1 to
 * show that crag still opens.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeaserDescriptionActivityTest {

    @Test
    public void lockedCragOffersItsTeaserWhichOpensTheMap() throws Exception {
        StubHost.loadGuide();
        Application app = RuntimeEnvironment.getApplication();
        // runUntil keeps running the started download services until InfoSpotTest.localUri finds
        // both im7 and im8, failing after 120 s.
        assertTrue(StubHost.runUntil(() -> InfoSpotTest.localUri("im7") != null && InfoSpotTest.localUri("im8") != null));
        try (Cursor spot = app.getContentResolver().query(ACContentProvider.SPOTS_URI, null, "hash = ?", new String[]{"sp2"}, null)) {
            // moveToFirst puts the cursor on sp2's row before canAccessSpot reads it against the
            // keys.
            spot.moveToFirst();
            assertFalse(InfoRegion.canAccessSpot(app, spot, RouteUtils.getPurchaseKeys(app)));
        }
        // The extras InfoSpot reads when built: the crag's hash and two names, its region hash and
        // country id 0.
        Intent marker = new Intent(app, InfoSpot.class).putExtra("hash", "sp2").putExtra("name", "Los Bloques")
                .putExtra("intname", "The Blocks").putExtra("regionhash", "rg1").putExtra("countryid", 0);
        InfoSpot crag = Robolectric.buildActivity(InfoSpot.class, marker).setup().get();
        assertEquals(View.VISIBLE, crag.findViewById(R.id.info_spot_teaser_block).getVisibility());
        crag.findViewById(R.id.info_spot_teaser_button).performClick();
        // The teaser screen below is built from exactly the intent InfoSpot started.
        Intent open = InfoSpotTest.next(crag, TeaserDescriptionActivity.class);

        TeaserDescriptionActivity teaser = Robolectric.buildActivity(TeaserDescriptionActivity.class, open).setup().get();
        String text = ((TextView) teaser.findViewById(R.id.teaser_text)).getText().toString();
        // The expected join is built from R.string.and, so it matches whatever that resource
        // holds.
        assertTrue(text, text.contains("Los Bloques") && text.contains("Demo Topo " + app.getString(R.string.and) + " Valley Book"));
        assertTrue(((TextView) teaser.findViewById(R.id.teaser_text2)).getText().toString().contains("Blocks Guide"));
        teaser.findViewById(R.id.teaser_map_image).performClick();
        Intent map = InfoSpotTest.next(teaser, MapViewActivity.class);
        assertEquals("sp2", map.getStringExtra("hash"));
        assertEquals("rg1", map.getStringExtra("regionHash"));
        // The teaser extra defaults to false, so only an intent that sets it passes.
        assertTrue(map.getBooleanExtra("teaser", false));
        // a crag without a plan image (sp1 has no corner-1 row) still opens, as InfoSector sends it
        teaser = Robolectric.buildActivity(TeaserDescriptionActivity.class, new Intent(app, TeaserDescriptionActivity.class)
                .putExtra("hash", "sp1").putExtra("regionHash", "rg1").putExtra("name", "Pena Roja")).setup().get();
        assertTrue(((TextView) teaser.findViewById(R.id.teaser_text)).getText().toString().contains("Pena Roja"));
    }
}
