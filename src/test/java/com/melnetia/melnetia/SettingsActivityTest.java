/*
 * Drives SettingsActivity on the stub. Picking grade, unit and auto-check choices from its list
 * dialogs must change the label shown, the stored preference and what reads it. Restore purchases,
 * check now and promo code go to the stub and report back in dialogs or views. A check on this day
 * last year must not read as today. choose(int) taps a dialog list item and is shared with
 * MapControllerTest.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void choicesChangeTheirPreferencesAndWhatReadsThem() throws Exception {
        StubHost.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        // Set to 1 first, so that the reset to 0 after the grade change can be seen.
        prefs.edit().putInt("routesearchupdated______", 1).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before any choice, grade 12 reads "6a" and 30 is shown unchanged.
        assertEquals("6a", new GradeLabels(app, 1).getLabel(12));
        assertEquals(30, UnitConverter.toDisplayUnits(app, 30));

        choose(screen, R.id.settings_grade_button, 1);
        assertEquals("YDS / Hueco", text(screen, R.id.settings_grade_selected));
        // The same grade 12 now reads "5.10b" under the scale chosen at item 1.
        assertEquals("5.10b", new GradeLabels(app, 1).getLabel(12));
        assertEquals(0, prefs.getInt("routesearchupdated______", 1));

        choose(screen, R.id.settings_units_button, 1);
        assertEquals("Feet", text(screen, R.id.settings_units_selected));
        // In feet, 30 becomes 98 (30 × 3.28084 ≈ 98.4), followed by the feet label.
        assertEquals(98 + app.getString(R.string.feets), UnitConverter.toDisplayUnits(app, 30) + new UnitLabelProvider(app).getUnitLabel());

        choose(screen, R.id.settings_auto_check_button, 2);
        assertEquals("Every day", text(screen, R.id.settings_autoupdate_selected));
        // The item's index, 2 here, is what is stored for updatescheckperiod.
        assertEquals(2, prefs.getInt("updatescheckperiod", 0));
    }

    @Test
    public void restoreCheckNowAndPromoCodeGoToTheStub() throws Exception {
        StubHost.loadGuide();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        // A purchase stored earlier; the stub knows of none, so the restore removes it.
        ContentValues cv = new ContentValues();
        // A stored purchase row that the stub does not know of; the restore must delete it.
        cv.put("reporttext", "guide_rg1");
        app.getContentResolver().insert(ACContentProvider.CRAGREPORTS_URI, cv);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.findViewById(R.id.settings_restore_purchases_button).performClick();
        assertTrue(StubHost.runUntil(() -> dialogSays(app.getString(R.string.purchases_restored))));
        assertEquals(0, MainActivityTest.count(ACContentProvider.CRAGREPORTS_URI));

        long lastUpdate = prefs.getLong("lastupdatetime", 0);
        // Waiting 5 ms means a finished check stores a time strictly later than the old one, even
        // when the work is quick.
        Thread.sleep(5);
        screen.findViewById(R.id.settings_check_now_button).performClick();
        View progress = screen.findViewById(R.id.settings_progress), checkNow = screen.findViewById(R.id.settings_check_now_button);
        // The progress view shows at once, before the check completes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(StubHost.runUntil(() -> progress.getVisibility() == View.INVISIBLE && checkNow.getVisibility() == View.VISIBLE));
        assertTrue(prefs.getLong("lastupdatetime", 0) > lastUpdate);
        // A check made today is shown as the last-check label followed by "today".
        assertEquals(app.getString(R.string.last_check) + " " + app.getString(R.string.today), text(screen, R.id.settings_last_check_text));

        screen.findViewById(R.id.settings_promo_button).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The stub treats this code as invalid, so the invalid-code dialog must follow.
        input.getInputEditText().setText("FREECLIMB");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(StubHost.runUntil(() -> dialogSays(app.getString(R.string.invalid_code))));
    }

    @Test
    public void aCheckOnThisDayLastYearIsNotShownAsToday() throws Exception {
        StubHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Keeps the current day of the year but moves back one year, so only the year differs from
        // today.
        Calendar yearAgo = Calendar.getInstance();
        int day = yearAgo.get(Calendar.DAY_OF_YEAR);
        yearAgo.add(Calendar.YEAR, -1);
        yearAgo.set(Calendar.DAY_OF_YEAR, day);
        app.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).edit().putLong("lastupdatetime", yearAgo.getTimeInMillis()).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A check compared only by day of the year would wrongly read as today.
        assertNotEquals(app.getString(R.string.last_check) + " " + app.getString(R.string.today), text(screen, R.id.settings_last_check_text));
    }

    private static void choose(SettingsActivity screen, int row, int item) {
        screen.findViewById(row).performClick();
        choose(item);
    }

    /** Taps an item of the latest dialog's list. */
    static void choose(int item) {
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The list is measured and laid out at 800×1600, so RecyclerView binds view holders; with
        // no layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        list.findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    private static boolean dialogSays(String content) {
        // The instanceof check comes first, because the latest dialog may be missing or of another
        // kind; instanceof is false on null.
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && content.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    private static String text(SettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
