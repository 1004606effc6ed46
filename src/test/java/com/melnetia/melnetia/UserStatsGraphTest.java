/*
 * Gives climber c1 three ascents on the stub, opens c1's profile and swipes to reach
 * UserStatsGraph. It then checks the graph's per-grade counts for all years, and again after
 * filtering to 2024. Tapping a grade row must start ACAscentsSublist with the user, grade and
 * year. ascent copies the seed's as1 row under a new hash with its own date, grade and type.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserStatsGraphTest {

    @Test
    public void swipeFromTheProfileShowsCountsPerGradeForTheChosenYearAndTapOpensThatGrade() throws Exception {
        // Only the stub and host are started here, with no guide download; the two provider calls
        // run before any screen is built.
        StubHost.start();
        for (String table : new String[]{"createaddtables", "createvideostable"})
            RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, table, null, null);
        // Setting the account and nick makes c1 the signed-in user whose profile opens below.
        StubHost.signIn("c1");
        // c1 holds the seed's onsight of rt1 (grade 12, June 2024); add a 2023 redpoint at 12 and a 2024 flash at 5.
        ascent("as7", 2023, 12, AscentType.REDPOINT);
        ascent("as8", 2024, 5, AscentType.FLASH);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACUserProfile.class).putExtra("userid", "c1");
        ACUserProfile profile = Robolectric.buildActivity(ACUserProfile.class, intent).setup().get();
        ListView list = profile.findViewById(R.id.ascents_list);
        // The profile's list fills only after its requests to the stub are run, so this waits for
        // 4 entries.
        assertTrue(StubHost.runUntil(() -> list.getCount() == 4));

        long t = System.currentTimeMillis();
        // The two events form a quick leftward swipe: x drops from 300 to 50 (250 px) in 50 ms
        // while y moves only 20 px.
        profile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        profile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 320, 0));
        Intent graphIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals(new ComponentName(profile, UserStatsGraph.class), graphIntent.getComponent());
        UserStatsGraph graph = Robolectric.buildActivity(UserStatsGraph.class, graphIntent).setup().get();
        View rows = graph.findViewById(R.id.ascent_graph);
        // Grade labels come from the app's own GradeLabels, so the expected row texts follow
        // whatever scale it uses.
        GradeLabels labels = new GradeLabels(graph, 3);
        String g12 = labels.getLabel(12), g5 = labels.getLabel(5);
        // Total, then sends, flashes and onsights; a gap row; each grade with its count, highest first.
        assertTrue(StubHost.runUntil(() -> StubHost.texts(rows).equals("3|1|1|1||" + g12 + "|2|" + g5 + "|1|")));

        shadowOf(graph).clickMenuItem(R.id.graph_filter);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        Spinner years = (Spinner) dialog.findViewById(R.id.ascent_year_selector);
        // The position counts back from the current year at 1, so in 2026 it is 3 for 2024.
        years.setSelection(Calendar.getInstance().get(Calendar.YEAR) - 2024 + 1);
        // Main-looper work posted with up to a second's delay runs here, so the selection is
        // handled before OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With 2024 alone, as7 drops out: total 2, no sends, one flash, one onsight, and grade 12
        // and grade 5 with 1 each.
        assertEquals("2|0|1|1||" + g12 + "|1|" + g5 + "|1|", StubHost.texts(rows));
        assertTrue(graph.getSupportActionBar().getTitle().toString().endsWith(". 2024"));

        ((android.view.ViewGroup) rows).getChildAt(2).performClick();
        Intent sublist = shadowOf(graph).getNextStartedActivity();
        assertEquals(new ComponentName(graph, ACAscentsSublist.class), sublist.getComponent());
        assertEquals("c1", sublist.getStringExtra("userid"));
        // The clicked child is the grade 12 row, the highest grade listed, and the extra's default
        // of 0 would fail the check.
        assertEquals(12, sublist.getIntExtra("grade", 0));
        assertEquals(2024, sublist.getIntExtra("selected_year", 0));
    }

    /** An ascent of c1 on the stub, a copy of the seed's on 1 June of year. */
    static void ascent(String hash, int year, int grade, AscentType type) throws Exception {
        // Calendar months start at 0, so month 5 is 1 June, stored in milliseconds. The type goes
        // in as the AscentType ordinal. as1 is copied through its JSON text, so the seed row is
        // not changed.
        StubHost.server.put("ascent", new JSONObject(StubHost.server.row("ascent", "hash", "as1").toString()).put("hash", hash)
                .put("date", new GregorianCalendar(year, 5, 1).getTimeInMillis()).put("routegrade", grade).put("ascent", type.ordinal()));
    }
}
