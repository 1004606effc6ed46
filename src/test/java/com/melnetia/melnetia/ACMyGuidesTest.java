/*
 * Checks that the guide list shows the region loaded by StubHost.loadGuide as a single row, with
 * its name, bracketed international name and hidden cached mark. It also checks that tapping the
 * row starts InfoRegion with the region hash rg1 and its international name.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACMyGuidesTest {

    @Test
    public void listsTheGuideRegionAndOpensItsScreen() throws Exception {
        StubHost.loadGuide();
        ACMyGuides guides = Robolectric.buildActivity(ACMyGuides.class).setup().get();
        ListView list = guides.findViewById(R.id.download_region_list);
        // Without a layout pass the ListView has no child rows; populateItems builds them so
        // getChildAt can reach the row.
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Valle Demo", ((TextView) row.findViewById(R.id.region_list_name)).getText().toString());
        assertEquals("(Demo Valley)", ((TextView) row.findViewById(R.id.region_list_intname)).getText().toString());
        // The cached indicator is GONE for this region.
        assertEquals(View.GONE, row.findViewById(R.id.region_list_cached).getVisibility());

        shadowOf(list).performItemClick(0);
        // The item click only queues the InfoRegion start, and the shadow returns that intent.
        Intent intent = shadowOf(guides).getNextStartedActivity();
        assertEquals(new ComponentName(guides, InfoRegion.class), intent.getComponent());
        assertEquals("rg1", intent.getStringExtra("hash"));
        assertEquals("Demo Valley", intent.getStringExtra("intname"));
    }
}
