/*
 * Seeds six ascents for climber c1 straight into the onsights table, with dates around year edges,
 * one missing grade and three dirty states. The test then checks the profile's overall count, the
 * graph filtered to 2023, and the sublist each graph row opens. ascent writes one row, and sublist
 * clicks a graph row and builds the activity it starts. For 2023, only a (first millisecond), b
 * (last millisecond) and e (July) qualify.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Which of a climber's stored ascents the stats, the graph for a year and the sublist of a grade count. */
@RunWith(RobolectricTestRunner.class)
public class AscentCountingTest {

    @Test
    public void aYearRunsFromJanuaryFirstGradesBelowOneCountAtZeroAndDeletedAscentsNowhere() throws Exception {
        // Starting and stopping the stub host at once leaves the profile with no server to reach;
        // createaddtables is then called so the provider's tables exist before inserting.
        StubHost.start().stop();
        RuntimeEnvironment.getApplication().getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        StubHost.signIn("c1");
        // Calendar months are zero-based, so (2023, 0, 1) is midnight on 1 January in the default
        // zone and (2023, 6, 1) is 1 July.
        long y2023 = new GregorianCalendar(2023, 0, 1).getTimeInMillis(), y2024 = new GregorianCalendar(2024, 0, 1).getTimeInMillis();
        long july = new GregorianCalendar(2023, 6, 1).getTimeInMillis();
        // dirty: 0 logged here and not yet uploaded, 1 from the server, 2 deleted here.
        ascent("a", y2023, 12, AscentType.ONSIGHT, 1);
        ascent("b", y2024 - 1, 12, AscentType.REDPOINT, 0);
        ascent("c", y2024, 12, AscentType.FLASH, 0);
        // 12 * 3600000 ms is twelve hours, which puts d on 31 December 2022, outside the 2023
        // graph yet still in the overall count.
        ascent("d", y2023 - 12 * 3600000L, 12, AscentType.ONSIGHT, 1);
        ascent("e", july, -1, AscentType.FLASH, 1);
        ascent("f", july, 12, AscentType.ONSIGHT, 2);

        // The profile (its server out of reach) counts every ascent but the deleted one.
        Intent profileIntent = new Intent(RuntimeEnvironment.getApplication(), ACUserProfile.class).putExtra("userid", "c1");
        ACUserProfile profile = Robolectric.buildActivity(ACUserProfile.class, profileIntent).setup().get();
        // a, b, c, d and e make 5; f, with dirty 2, is left out.
        assertEquals("5 " + profile.getString(R.string.ascents), ((TextView) profile.findViewById(R.id.user_ascents_overall)).getText().toString());

        // The graph for 2023: a, b and e; e's missing grade counts at grade 0.
        Intent graphIntent = new Intent(RuntimeEnvironment.getApplication(), UserStatsGraph.class).putExtra("userid", "c1").putExtra("title", "ana");
        UserStatsGraph graph = Robolectric.buildActivity(UserStatsGraph.class, graphIntent).setup().get();
        ViewGroup rows = graph.findViewById(R.id.ascent_graph);
        StubHost.runUntil(() -> rows.getChildCount() > 0);
        shadowOf(graph).clickMenuItem(R.id.graph_filter);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.ascent_year_selector)).setSelection(Calendar.getInstance().get(Calendar.YEAR) - 2023 + 1);
        // Idling one second lets the spinner's selection callback run before the positive button
        // reads the choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GradeLabels labels = new GradeLabels(graph, 3);
        // The expected text shows 3 ascents in all, a grade 12 row holding 2 (a and b), and a
        // grade 0 row holding 1 (e, whose grade −1 counts at 0).
        assertEquals("3|1|1|1||" + labels.getLabel(12) + "|2|" + labels.getLabel(0) + "|1|", StubHost.texts(rows));

        // Each grade's row lists exactly the ascents it counts.
        assertEquals("b a", sublist(graph, rows.getChildAt(2)));
        assertEquals("e", sublist(graph, rows.getChildAt(3)));
    }

    /**
     * Inserts one onsights row for c1 in sector se1, named "Route " plus the hash; grade, type
     * ordinal, date and dirty vary per call, and res4int and res2int stay fixed.
     */
    static void ascent(String hash, long date, int grade, AscentType type, int dirty) {
        ContentValues cv = new ContentValues();
        cv.put("climberid", "c1");
        cv.put("res1text", hash);
        cv.put("res3text", "Route " + hash);
        cv.put("sectorhash", "se1");
        cv.put("res3int", grade);
        cv.put("res4int", -1);
        cv.put("res2int", 3);
        cv.put("res1int", type.ordinal());
        cv.put("date", date);
        cv.put("dirty", dirty);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ACContentProvider.ONSIGHTS_URI, cv);
    }

    /** The hashes the sublist a graph row opens lists. */
    static String sublist(UserStatsGraph graph, android.view.View row) {
        row.performClick();
        // Clicking the row only queues the started intent; the sublist activity is built here from
        // that intent.
        Intent intent = shadowOf(graph).getNextStartedActivity();
        return ACAscentsSublistTest.hashes(Robolectric.buildActivity(ACAscentsSublist.class, intent).setup().get().findViewById(R.id.ascents_list));
    }
}
