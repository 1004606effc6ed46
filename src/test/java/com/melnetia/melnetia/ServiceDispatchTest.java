package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceDispatchTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachRequestServiceHandsItsIntentToTheHandlerOfItsCode() throws Exception {
        StubHost.start();
        for (String tables : new String[]{"createaddtables", "createroutesearchtable"}) // as MainActivity's start does
            app.getContentResolver().call(ACContentProvider.BASE_URI, tables, null, null);
        SharedPreferences prefs = app.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        prefs.edit().putBoolean("weekpromostartdateupdate", true).commit();
        StubHost.runService(request(ACIntentService.class, 3, "/uploadactivenews/", null, null).putExtra("URI", "/uploadactivenews/"));
        assertTrue(StubHost.runUntil(() -> !prefs.getBoolean("weekpromostartdateupdate", true)));

        StubHost.runService(request(ACMessageService.class, 34, "/getchatlastmessages/", ACContentProvider.NEWS_URI, new JSONObject().put("chathash", "ch1")));
        assertTrue(StubHost.runUntil(() -> count(ACContentProvider.MESSAGES_URI, "messagepicid = 'ch1'") == 2));

        StubHost.runService(request(ACOnlineService.class, 40, "/getrecommendations/", ACContentProvider.PROJECTS_URI, null));
        assertTrue(StubHost.runUntil(() -> count(ACContentProvider.PROJECTS_URI, null) > 0));

        StubHost.runService(request(ACNewsService.class, 19, "/updatenewsgroups/", ACContentProvider.REDPOINTS_URI,
                new JSONObject().put("data", new JSONObject().put("gr1", 0))));
        assertTrue(StubHost.runUntil(() -> count(ACContentProvider.REDPOINTS_URI, "climberid = 'gr1'") == 1));

        Intent search = request(ACJobIntentService.class, 27, "/getroutesearch/", ACContentProvider.SEARCH_ROUTE_SUGGESTIONS_URI, null);
        Robolectric.buildService(ACJobIntentService.class, search).create().get().onHandleWork(search);
        Uri typed = Uri.parse("content://com.melnetia.melnetia/search_route_suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/sunny");
        assertTrue(StubHost.runUntil(() -> count(typed, null) == 1));
    }

    /** A request intent as SyncRequests builds it. */
    Intent request(Class<?> service, int code, String path, Uri uri, JSONObject extra) {
        Intent intent = new Intent(app, service).putExtra("SERVICE", code).putExtra("URL", RouteUtils.baseUrl + path)
                .putExtra("DATA", SyncRequests.buildPayload(extra, null, app, code).toString());
        return uri == null ? intent : intent.putExtra("URI", uri.toString());
    }

    int count(Uri uri, String selection) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
