/*
 * Tests NewGroupActivity. One test goes from the news feed's add button, through the form, to a
 * group row on the stub server and back into the feed's list. The other test fills a contest group
 * offline, checks the row stored locally, reopens the form to edit it, then replays the upload and
 * the relations pull to see the creator follow the group. select, group and reopen are shared
 * helpers. They choose a spinner item by its text, read a stored group row by name from
 * REDPOINTS_URI, and reopen the form with the group's climberid as ACNewsFeed's edit does.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NewGroupActivityTest {

    @Test
    public void aNewGroupReachesTheServerAndTheFeedsGroupList() throws Exception {
        StubHost.start();
        // The provider's createaddtables call runs before the feed opens, as MainActivity's start
        // does.
        RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        StubHost.signIn("c3");
        ACNewsFeed feed = Robolectric.buildActivity(ACNewsFeed.class, new Intent(RuntimeEnvironment.getApplication(), ACNewsFeed.class)).setup().get();
        // Waits until the feed lists the stub's seeded group, so the add flow starts on a loaded
        // list.
        assertTrue(StubHost.runUntil(() -> ACNewsFeedTest.group(feed, "Valle Demo climbers") >= 0));
        feed.findViewById(R.id.news_group_button).performClick();
        feed.findViewById(R.id.add_group).performClick();
        // The form is built from the requested intent, so its result can be delivered back against
        // that same request.
        ShadowActivity.IntentForResult request = shadowOf(feed).getNextStartedActivityForResult();

        NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class, request.intent).setup().get();
        ((EditText) form.findViewById(R.id.edit_group_name)).setText("Boulder crew");
        ((EditText) form.findViewById(R.id.edit_group_description)).setText("Weekend sessions");
        form.findViewById(R.id.fab_group_save).performClick();
        // Save finishes the form at once; the upload completes later, so the server row is polled
        // for below.
        assertTrue(form.isFinishing());
        JSONObject[] group = new JSONObject[1];
        assertTrue(StubHost.runUntil(() -> (group[0] = StubHost.server.row("group", "name", "Boulder crew")) != null));
        // The creator is the climber signed in above, not something typed into the form.
        assertEquals("c3", group[0].optString("creator"));
        assertEquals("Weekend sessions", group[0].optString("description"));

        // Only when the feed gets the form's result does it show the new group in its list.
        shadowOf(feed).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(StubHost.runUntil(() -> ACNewsFeedTest.group(feed, "Boulder crew") >= 0));
    }

    @Test
    public void aContestGroupKeepsOnlyASpotOfItsRegionAndReopensWithItsRegionSpotAndDates() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c3");
        // Offline the form's rows stay as saved.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewGroupActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.edit_group_name)).setText("Spring contest");
        // Ticking the contest box adds the region, spot and date fields.
        form.findViewById(R.id.group_contest_checkbox).performClick();
        select(form, R.id.group_region, "Valle Demo");
        select(form, R.id.group_area, "Pena Roja");
        // A spot is chosen, then the region is reset to its placeholder and chosen again, so the
        // spot from the earlier choice must be dropped; spothash stays null below.
        select(form, R.id.group_region, form.getString(R.string.select_region));
        select(form, R.id.group_region, "Valle Demo");
        ((DatePicker) form.findViewById(R.id.group_start_date)).updateDate(2026, 4, 2);
        ((DatePicker) form.findViewById(R.id.group_end_date)).updateDate(2026, 4, 3);
        form.findViewById(R.id.fab_group_save).performClick();
        // clear() zeroes the time fields, so start is midnight of the start day in the default
        // zone; Calendar months count from zero, here and in updateDate alike.
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2026, 4, 2);
        try (Cursor c = group("Spring contest")) {
            // regionhash holds the hash of the region chosen by name, and res1real holds the start
            // day's millis.
            assertEquals("rg1", c.getString(c.getColumnIndexOrThrow("regionhash")));
            assertNull(c.getString(c.getColumnIndexOrThrow("spothash")));
            assertEquals(start.getTimeInMillis(), c.getLong(c.getColumnIndexOrThrow("res1real")));
        }

        // Reopening restores the contest box, the region and the end date from the stored row.
        form = reopen("Spring contest");
        assertTrue(((CheckBox) form.findViewById(R.id.group_contest_checkbox)).isChecked());
        assertEquals("Valle Demo", ((Spinner) form.findViewById(R.id.group_region)).getSelectedItem());
        assertEquals(3, ((DatePicker) form.findViewById(R.id.group_end_date)).getDayOfMonth());
        // With the region restored, a spot of that region can now be saved; after a second reopen
        // both it and the start date come back.
        select(form, R.id.group_area, "Los Bloques");
        form.findViewById(R.id.fab_group_save).performClick();
        form = reopen("Spring contest");
        assertEquals("Los Bloques", ((Spinner) form.findViewById(R.id.group_area)).getSelectedItem());
        assertEquals(2, ((DatePicker) form.findViewById(R.id.group_start_date)).getDayOfMonth());

        // Its creator follows it once uploaded: SyncRequests.uploadNewsGroup's upload, then the relations pull it makes right after
        // (run in turn here; the app runs them side by side, so its pull may reach the server first).
        try (Cursor c = group("Spring contest")) {
            // The payload's hash is the locally stored climberid, so the server's group row and
            // the local row share one id.
            JSONObject data = new JSONObject().put("name", "Spring contest").put("hash", c.getString(c.getColumnIndexOrThrow("climberid")));
            new ApiService(form).handleClimberSync(RouteUtils.baseUrl + "/uploadnewsgroup/", SyncRequests.buildPayload(data, c, form, 21).toString(),
                    ACContentProvider.REDPOINTS_URI.toString(), "");
        }
        new ApiService(form).syncRelations(RouteUtils.baseUrl + "/getrelations/", SyncRequests.buildPayload(null, null, form, 20).toString(),
                ACContentProvider.RELATIONS_URI.toString());
        // After the upload and then the pull, the relation for the server group's hash must be of
        // type NEWS, meaning its creator follows it.
        assertEquals(EntityType.NEWS.ordinal(), ACNewsFeedTest.relation(StubHost.server.row("group", "name", "Spring contest").getString("hash")));
    }

    static void select(Activity form, int spinner, String item) {
        Spinner s = form.findViewById(spinner);
        // Selects each position whose text matches; with duplicates the last one wins, and with no
        // match the selection is unchanged.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(item)) s.setSelection(i);
        // Idling the main looper lets the spinner's selection listeners run before the next step
        // reads the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Cursor group(String name) {
        // Groups live in REDPOINTS_URI, with the name in climbernick and the id in climberid. The
        // cursor is left open on its first row for the caller to close, and the test fails if no
        // row matches.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ACContentProvider.REDPOINTS_URI, null, "climbernick = ?", new String[]{name}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /** The form as ACNewsFeed's edit opens it for the group. */
    static NewGroupActivity reopen(String name) {
        String id;
        try (Cursor c = group(name)) {
            id = c.getString(c.getColumnIndexOrThrow("climberid"));
        }
        NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewGroupActivity.class).putExtra("climberid", id)).setup().get();
        // Idles so that work queued while loading the stored group lands before the caller reads
        // the fields.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }
}
