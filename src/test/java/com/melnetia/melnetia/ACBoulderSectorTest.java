/*
 * Opens a boulder area the way a map marker does and checks four things: the area photo im6 is
 * downloaded and shown, the title and summary text are right, and there is one child sector.
 * Tapping that child must start InfoSector with the child's hash, name and region.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACBoulderSectorTest {

    @Test
    public void boulderAreaMarkerShowsTheAreaDownloadsItsPhotoAndOpensAChildSector() throws Exception {
        StubHost.loadGuide();
        Application app = RuntimeEnvironment.getApplication();
        // the extras MapController.buildSpotIntent sends for a sector marker with child hashes
        Intent marker = new Intent(app, ACBoulderSector.class).putExtra("hash", "se4").putExtra("name", "Pine Wood")
                .putExtra("intname", "").putExtra("regionhash", "rg1").putExtra("spotname", "Los Bloques")
                .putExtra("spothash", "sp2").putExtra("childhashes", "se3").putExtra("numboulders", 1).putExtra("numroutes", 2);
        InfoSpot.pendingImageCount = 2; // left over from an earlier failed download
        ACBoulderSector area = Robolectric.buildActivity(ACBoulderSector.class, marker).setup().get();
        // Passes only if the stale count of 2 set above ends at zero and im6 also has a local
        // file.
        assertTrue(StubHost.runUntil(() -> InfoSpot.pendingImageCount == 0 && InfoSpotTest.localUri("im6") != null));
        InfoSpotTest.assertShowsFile(area.findViewById(R.id.info_boulder_sector_photo), "im6");
        // The title joins the sector name and the spot name with ". ".
        assertEquals("Pine Wood. Los Bloques", area.getSupportActionBar().getTitle().toString());
        assertEquals("Boulder area with one field.", ((TextView) area.findViewById(R.id.info_boulder_sector_info)).getText().toString());

        ListView children = area.findViewById(R.id.info_boulder_sector_sectors_list);
        // childhashes named one sector, se3, so the list has exactly one row.
        assertEquals(1, children.getAdapter().getCount());
        // performItemClick needs a view, so a freshly built row for position 0 is passed, with id
        // 0.
        children.performItemClick(children.getAdapter().getView(0, null, children), 0, 0);
        Intent sector = InfoSpotTest.next(area, InfoSector.class);
        assertEquals("se3", sector.getStringExtra("hash"));
        assertEquals("Boulder Field", sector.getStringExtra("name"));
        assertEquals("rg1", sector.getStringExtra("regionhash"));
        // The child sector is expected to open with spotteased set to 1.
        assertEquals(1, sector.getIntExtra("spotteased", 0));
    }
}
