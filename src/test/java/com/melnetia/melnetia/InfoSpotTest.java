/*
 * Opens InfoSpot with the extras a spot marker sends, after clearing image im4's localuri so that
 * the screen must download the photo again. It checks the title, the sector count and the shown
 * photo, then clicks each control and checks which screen it starts and with what extras; the
 * download button also finishes the spot screen. next pops one started intent per call, so the
 * checks must follow the clicks in the same order.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoSpotTest {

    @Test
    public void spotMarkerOpensTheCragDownloadsItsMissingPhotoAndOpensItsScreens() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        Application app = RuntimeEnvironment.getApplication();
        // im4 must have a file before its localuri is cleared, so the spot screen starts with a
        // photo row that has none.
        assertTrue(StubHost.runUntil(() -> localUri("im4") != null));
        ContentValues noFile = new ContentValues();
        noFile.putNull("localuri");
        app.getContentResolver().update(ACContentProvider.IMAGES_URI, noFile, "hash = ?", new String[]{"im4"});
        // the extras MapController.buildLocationIntent sends for a spot marker
        Intent marker = new Intent(app, InfoSpot.class).putExtra("hash", "sp1").putExtra("name", "Pena Roja")
                .putExtra("intname", "Red Crag").putExtra("regionhash", "rg1").putExtra("countryid", 0)
                .putExtra("gpslat", 40.4).putExtra("gpslng", -3.7);
        InfoSpot spot = Robolectric.buildActivity(InfoSpot.class, marker).setup().get();
        // The static pendingImageCount reaching 0 marks the end of the spot's image downloads.
        assertTrue(StubHost.runUntil(() -> InfoSpot.pendingImageCount == 0));
        assertShowsFile(spot.findViewById(R.id.info_spot_photo), "im4");
        assertEquals("Pena Roja", ((TextView) spot.findViewById(R.id.info_spot_title)).getText().toString());
        // The sectors label must end with a count of 2.
        assertTrue(((TextView) spot.findViewById(R.id.info_spot_sectors)).getText().toString().endsWith(" 2"));

        ListView sectors = spot.findViewById(R.id.info_spot_sectors_list);
        // List item 1 is expected to be sector se1.
        sectors.performItemClick(sectors.getAdapter().getView(1, null, sectors), 1, 0);
        Intent sector = next(spot, InfoSector.class);
        assertEquals("se1", sector.getStringExtra("hash"));
        assertEquals("sp1", sector.getStringExtra("spothash"));
        // −1 as the default tells a missing extra apart from the expected 0.
        assertEquals(0, sector.getIntExtra("teased", -1));

        spot.findViewById(R.id.start_spot_chat).performClick();
        // The spot chat hash is the region hash and the spot hash joined by an underscore.
        assertEquals("rg1_sp1", next(spot, ACChats.class).getStringExtra("spot_chat_hash"));
        spot.findViewById(R.id.start_spot_recs_button).performClick();
        assertEquals("sp1", next(spot, ACRecs.class).getStringExtra("spothash"));
        spot.findViewById(R.id.info_spot_directions).performClick();
        // saddr is the marker's latitude and longitude, but daddr differs from every extra sent,
        // so the screen takes the destination from elsewhere.
        assertEquals("http://maps.google.com/maps?saddr=40.4,-3.7&daddr=40.51,-3.91",
                shadowOf(spot).getNextStartedActivity().getDataString());
        spot.findViewById(R.id.info_spot_download_button).performClick();
        Intent region = next(spot, InfoRegion.class);
        assertEquals("rg1", region.getStringExtra("hash"));
        assertEquals("sp1", region.getStringExtra("spothash"));
        assertTrue(spot.isFinishing());
    }

    /** The image row's local file, null while it has none. */
    static String localUri(String hash) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ACContentProvider.IMAGES_URI,
                new String[]{"localuri"}, "hash = ?", new String[]{hash}, null)) {
            // Only localuri is requested, so it is column 0.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The view shows the image row's downloaded file (colours compared, the view's copy being scaled). */
    static void assertShowsFile(ImageView view, String hash) {
        Bitmap file = BitmapFactory.decodeFile(Uri.parse(localUri(hash)).getPath());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Masking with 0xF0F0F0 drops alpha and the low four bits of each channel, so small shifts
        // from scaling pass; for example, 0xFF8A3C17 becomes 0x803010.
        assertEquals(file.getPixel(1, 1) & 0xF0F0F0, shown.getPixel(1, 1) & 0xF0F0F0);
    }

    static Intent next(android.app.Activity from, Class<?> to) {
        // Each call consumes one intent from the started-activity queue, and the assert checks its
        // component.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(new ComponentName(from, to), i.getComponent());
        return i;
    }
}
