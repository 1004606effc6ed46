package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.util.GregorianCalendar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoteUploadTest {

    @Test
    public void voteRatingAndAscentReachTheStubComeBackSyncedAndARatingIsDeletedOnBothSides() throws Exception {
        StubHost.loadGuide();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoSector.class).putExtra("hash", "se1")
                .putExtra("name", "North Wall").putExtra("intname", "").putExtra("regionname", "Valle Demo").putExtra("regionhash", "rg1")
                .putExtra("spotname", "Pena Roja").putExtra("spothash", "sp1").putExtra("routehash", "rt1").putExtra("page", 0);
        InfoSector sector = Robolectric.buildActivity(InfoSector.class, intent).setup().get();
        RouteSocialBar[] found = new RouteSocialBar[1];
        assertTrue(StubHost.runUntil(() -> (found[0] = sector.findViewById(R.id.route_social_bar)) != null && found[0].host != null));
        RouteSocialBar bar = found[0];
        RouteInfoLayout sheet = bar.host.routeInfo;

        // Without a nick the login prompt shows and nothing is written.
        bar.findViewById(R.id.route_rate_button).performClick();
        assertEquals(sector.getString(R.string.login_required), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText());
        assertNull(row(ACContentProvider.RATINGS_URI, "c3"));

        // The route's sheet counts the rating and the ascent at once, with the seed's; its row keeps the ascent date in seconds.
        StubHost.signIn("c3");
        bar.findViewById(R.id.route_rate_button).performClick();
        assertEquals("2 " + sector.getString(R.string.ratings), ((TextView) sheet.findViewById(R.id.route_info_rates)).getText().toString());
        assertTrue(StubHost.runUntil(() -> synced(ACContentProvider.RATINGS_URI)));

        bar.findViewById(R.id.route_ascent_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.getCustomView().findViewById(R.id.onsight_choice)).setChecked(true);
        ((DatePicker) dialog.getCustomView().findViewById(R.id.ascent_date_picker)).updateDate(2024, 5, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // A second upload before the first reply posts the ascent again: the stub keeps one row (the route re-check below counts 2).
        new SyncRequests(sector, RouteUtils.baseUrl, 0).syncRouteVotes();
        assertTrue(((TextView) sheet.findViewById(R.id.route_info_ascents)).getText().toString().startsWith("2 "));
        assertEquals(new GregorianCalendar(2024, 5, 1).getTimeInMillis() / 1000.0, row(ACContentProvider.ROUTES_URI, null).getAsDouble("res3real"), 0.001);
        assertTrue(StubHost.runUntil(() -> synced(ACContentProvider.ONSIGHTS_URI)));

        // The grade vote: the sheet's vote dialog, one grade above the route's.
        sheet.findViewById(R.id.peoples_grade_button).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.getCustomView().findViewById(R.id.new_vote_route_grade_one)).setSelection(5);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(StubHost.runUntil(() -> synced(ACContentProvider.VOTING_URI)));

        // Each synced row carries the hash of the row the stub stored for c3 on rt1.
        JSONObject rating = served("rating", ACContentProvider.RATINGS_URI), ascent = served("ascent", ACContentProvider.ONSIGHTS_URI);
        assertEquals(AscentType.ONSIGHT.ordinal(), ascent.getInt("ascent"));
        assertEquals(new GregorianCalendar(2024, 5, 1).getTimeInMillis(), ascent.getLong("date"));
        assertEquals(13, served("vote", ACContentProvider.VOTING_URI).getInt("gradevote1"));

        bar.findViewById(R.id.route_rate_button).performClick();
        assertEquals("1 " + sector.getString(R.string.ratings), ((TextView) sheet.findViewById(R.id.route_info_rates)).getText().toString());
        assertTrue(StubHost.runUntil(() -> row(ACContentProvider.RATINGS_URI, "c3") == null && StubHost.server.row("rating", "hash", rating.optString("hash")) == null));

        // Each upload re-stamps rt1, so a route re-check brings the stub's counts: the sector's sheet shows c3's vote with the seed's.
        assertTrue(StubHost.runUntil(() -> row(ACContentProvider.ROUTES_URI, null).getAsInteger("res1int") == 2
                && row(ACContentProvider.ROUTES_URI, null).getAsInteger("res6int") == 2));
        InfoSector again = Robolectric.buildActivity(InfoSector.class, intent).setup().get();
        assertTrue(StubHost.runUntil(() -> again.findViewById(R.id.route_info_peoples_grade_votes) instanceof TextView t
                && t.getText().toString().equals("2 " + sector.getString(R.string.votes))));
    }

    /** The user's row for route rt1 in uri (the route row itself when climber is null), or null. */
    static ContentValues row(Uri uri, String climber) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                climber == null ? "hash = ?" : "routehash = ? AND climberid = ?", climber == null ? new String[]{"rt1"} : new String[]{"rt1", climber}, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    static JSONObject served(String table, Uri uri) throws Exception {
        JSONObject r = StubHost.server.row(table, "hash", row(uri, "c3").getAsString("res1text"));
        assertEquals("c3 rt1", r.getString("climberid") + " " + r.getString("routehash"));
        return r;
    }

    static boolean synced(Uri uri) {
        ContentValues v = row(uri, "c3");
        return v != null && v.getAsInteger("dirty") == 1;
    }
}
