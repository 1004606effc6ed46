/*
 * Tests of climber c1's own profile. The first test lists c1's ascents, adds and uploads an ascent
 * on a route the guide lacks, pulls a new server ascent, and shares an ascent as news to a
 * followed group. The second test checks that the add dialog's confirm button is enabled however
 * the fields are filled. openProfile starts the stub, creates the extra tables, signs in c1 and
 * opens the profile for userid c1.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import java.time.Duration;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ACUserProfileTest {

    @Test
    public void listsTheClimbersAscentsRefreshesNewOnesAndSharesOneAsNews() throws Exception {
        ACUserProfile profile = openProfile();
        ListView list = profile.findViewById(R.id.ascents_list);
        TextView overall = profile.findViewById(R.id.user_ascents_overall);
        // The list fills asynchronously and holds two ascents, with Sunny Side second.
        assertTrue(StubHost.runUntil(() -> list.getCount() == 2));
        assertEquals("Sunny Side", ((AscentRecord) list.getItemAtPosition(1)).res3Text);
        // The overall line reads 1 ascent even though the list holds two rows.
        assertEquals("1 " + profile.getString(R.string.ascents), overall.getText().toString());

        // An ascent of a route the guide doesn't hold (dated before the others, so listed last), added on the profile and uploaded.
        profile.findViewById(R.id.add_ascent).performClick();
        // The add-ascent dialog takes a route name search, crag, region and a route-type spinner.
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SearchView) add.findViewById(R.id.add_ascent_route_name_search)).setQuery("Moonlight", false);
        ((EditText) add.findViewById(R.id.add_ascent_crag_name)).setText("Old Quarry");
        ((EditText) add.findViewById(R.id.add_ascent_region_name)).setText("Far Hills");
        ((Spinner) add.findViewById(R.id.add_ascent_route_type)).setSelection(1);
        // Idling the main looper lets the spinner selection and text listeners run before
        // confirming.
        shadowOf(Looper.getMainLooper()).idle();
        add.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming opens a second dialog, where the date is picked before the final confirm.
        MaterialDialog ascent = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) ascent.getCustomView().findViewById(R.id.ascent_date_picker)).updateDate(2020, 0, 1);
        ascent.getActionButton(DialogAction.POSITIVE).performClick();
        // The ascent's route is not in the guide, so its local row stores the name Moonlight as
        // routehash; dirty 1 marks it for upload.
        assertTrue(StubHost.runUntil(() -> {
            try (Cursor c = profile.getContentResolver().query(ACContentProvider.ONSIGHTS_URI, null, "routehash = ? AND dirty = ?", new String[]{"Moonlight", "1"}, null)) {
                return c.getCount() == 1;
            }
        }));

        // An ascent the climber logged elsewhere reaches the list on a pull, which also brings the stub's row of the added one.
        StubHost.server.put("ascent", new JSONObject(StubHost.server.row("ascent", "hash", "as2").toString())
                .put("hash", "as9").put("climberid", "c1").put("date", 1717300000000L).put("routename", "The Cube"));
        profile.onRefresh();
        // The pull brings both as9 and the server's copy of the added ascent, giving four rows.
        assertTrue(StubHost.runUntil(() -> list.getCount() == 4));
        // The Cube is listed second.
        assertEquals("The Cube", ((AscentRecord) list.getItemAtPosition(1)).res3Text);
        // The added ascent is last because its date is before the others.
        AscentRecord added = (AscentRecord) list.getItemAtPosition(3);
        assertEquals("Moonlight, Old Quarry. Far Hills", added.res3Text + ", " + added.res4Text);
        // The overall line now reads 3 ascents.
        assertEquals("3 " + profile.getString(R.string.ascents), overall.getText().toString());

        // Sharing posts a news report on the ascent to the groups the climber follows (as ACNewsFeed's follow stores them).
        ContentValues follow = new ContentValues();
        // Stores a follow in the form ACNewsFeed uses: climberid holds the group hash and isactive
        // holds the NEWS ordinal.
        follow.put("climberid", "gr1");
        follow.put("isactive", EntityType.NEWS.ordinal());
        profile.getContentResolver().insert(ACContentProvider.RELATIONS_URI, follow);
        // setSelection scrolls row 2 into view, and idleFor lets the list lay out before its
        // children are read.
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getChildAt counts from the first visible row, so the position is offset by
        // getFirstVisiblePosition.
        list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.user_details_share).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The ascent at position 2 is as1, so the shared report names it as its action item.
        assertTrue(StubHost.runUntil(() -> StubHost.server.row("report", "actionitemhash", "as1") != null));
        JSONObject report = StubHost.server.row("report", "actionitemhash", "as1");
        assertEquals("c1", report.getString("climberid"));
        // The report goes to the followed group gr1.
        assertEquals("gr1", report.getJSONArray("tohashes").getString(0));
        // The report type is the ASCENT ordinal plus one.
        assertEquals(EntityType.ASCENT.ordinal() + 1, report.getInt("type"));
    }

    @Test
    public void theAddAscentButtonFollowsTheFieldsInAnyOrder() throws Exception {
        // Each test opens a fresh profile, so the first test's added ascent does not carry over.
        ACUserProfile profile = openProfile();
        profile.findViewById(R.id.add_ascent).performClick();
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText crag = (EditText) add.findViewById(R.id.add_ascent_crag_name);
        crag.setText("Old Quarry");
        ((EditText) add.findViewById(R.id.add_ascent_region_name)).setText("Far Hills");
        ((Spinner) add.findViewById(R.id.add_ascent_route_type)).setSelection(1);
        // Idling here, before the route name is set, checks that the button does not depend on the
        // name being entered first.
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) add.findViewById(R.id.add_ascent_route_name_search)).setQuery("Moonlight", false);
        // With all four fields set, the confirm button is enabled.
        assertTrue(add.getActionButton(DialogAction.POSITIVE).isEnabled());

        // Removing the crag's last character still leaves the button enabled, because the crag
        // field is not empty.
        crag.getText().delete(crag.length() - 1, crag.length());
        assertTrue(add.getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    /** Climber c1's profile as c1 sees it. */
    static ACUserProfile openProfile() throws Exception {
        StubHost.start();
        // The tables MainActivity's start adds.
        for (String table : new String[]{"createaddtables", "createvideostable"})
            RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, table, null, null);
        // Signing in as c1, the same climber as the profile's userid, makes this the user's own
        // profile.
        StubHost.signIn("c1");
        // The extra every caller (InfoSector, BaseCommentsActivity, ACChats, ACChatView, ACNewsFeed, ACAscentFeed) sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACUserProfile.class).putExtra("userid", "c1");
        return Robolectric.buildActivity(ACUserProfile.class, intent).setup().get();
    }
}
