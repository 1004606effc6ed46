/*
 * Checks that scheduling the "ACSyncWorker" unique work twice keeps a single job and that a forced
 * schedule replaces it with one of a new id. Running that job then fetches a route the stub gained
 * after the guide download. rows counts local route rows with a given hash through the app's
 * content provider.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {

    @Test
    public void scheduledSyncKeepsOneJobAndFetchesANewRoute() throws Exception {
        StubHost.loadGuide();
        Context app = RuntimeEnvironment.getApplication();
        // Two unforced calls in a row: the second leaves the first job in place, so exactly one
        // entry is listed.
        SyncRequests.scheduleSync(app, false);
        SyncRequests.scheduleSync(app, false);
        List<WorkInfo> kept = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ACSyncWorker").get();
        assertEquals(1, kept.size());
        // A period change (SettingsActivity) forces a new schedule in place of the old one.
        SyncRequests.scheduleSync(app, true);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ACSyncWorker").get();
        assertEquals(1, work.size());
        // A different id shows the forced call replaced the job rather than keeping it.
        assertNotEquals(kept.get(0).getId(), work.get(0).getId());
        assertEquals(0, rows("rt9"));
        // The seed's rt1 row is copied through its JSON text and re-keyed as rt9, so the stub's
        // rt1 row itself is left as it is.
        StubHost.server.put("route", new JSONObject(StubHost.server.row("route", "hash", "rt1").toString()).put("hash", "rt9"));
        // What the system's job service does when the job is due.
        WorkManagerImpl.getInstance(app).startWork(work.get(0).getId().toString());
        // runUntil keeps running the request services the job starts until rt9 appears, or fails
        // after 120 s.
        assertTrue(StubHost.runUntil(() -> rows("rt9") == 1));
    }

    static int rows(String hash) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ACContentProvider.ROUTES_URI, null, "hash = ?", new String[]{hash}, null)) {
            // A null cursor counts as no rows.
            return c == null ? 0 : c.getCount();
        }
    }
}
