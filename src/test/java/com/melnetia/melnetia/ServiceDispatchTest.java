/*
 * Checks that a chat request made through SyncRequests leaves the chat's messages in the local
 * store. After the provider's tables are made, requestChatMessages for ch1 is expected to produce
 * exactly two rows whose messagepicid is ch1.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceDispatchTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void messageServiceHandsAChatRequestToItsHandler() throws Exception {
        StubHost.start();
        app.getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null); // as MainActivity's start does
        // Message rows are matched to the chat by messagepicid.
        new SyncRequests(app, RouteUtils.baseUrl, 0).requestChatMessages(app, "ch1", null);
        assertTrue(StubHost.runUntil(() -> {
            try (Cursor c = app.getContentResolver().query(ACContentProvider.MESSAGES_URI, null, "messagepicid = ?", new String[]{"ch1"}, null)) {
                return c.getCount() == 2;
            }
        }));
    }
}
