package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartRegistersDownloadsTheGuideAndOpensTheMap() throws Exception {
        StubHost.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent[] map = new Intent[1];
        assertTrue(StubHost.runUntil(() -> (map[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(new ComponentName(activity, MapViewActivity.class), map[0].getComponent());
        for (Uri uri : new Uri[]{ACContentProvider.REGIONS_URI, ACContentProvider.SPOTS_URI, ACContentProvider.SECTORS_URI,
                ACContentProvider.ROUTES_URI, ACContentProvider.IMAGES_URI, ACContentProvider.PITCHES_URI}) {
            assertTrue(uri.toString(), count(uri) > 0);
        }
        String account = activity.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).getString("account", "");
        assertFalse(account.isEmpty());
    }

    static int count(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
