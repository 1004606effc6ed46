/*
 * Checks the labels GradeLabels gives grade 12 under each of the seven gradesys values, for the
 * kinds 3 and 4, and the two labels it gives grade 0.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GradeAndUnitsTest {
    final Context context = RuntimeEnvironment.getApplication();

    void set(String key, int value) {
        // commit writes before it returns, so a GradeLabels built right after reads the new value.
        context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).edit().putInt(key, value).commit();
    }

    @Test
    public void gradeTwelveIsLabelledInEachGradeSystemForRoutesAndBoulders() {
        String[] sport = {"6a", "5.10b", "VI", "18", "6a", "V3", "5a"};
        String[] boulder = {"6A", "V3", "6A", "6A", "6A", "V3", "5A"};
        for (int system = 0; system < 7; system++) {
            set("gradesys", system);
            // Each expected array is indexed by the system value set just above.
            assertEquals(sport[system], new GradeLabels(context, 3).getLabel(12));
            assertEquals(boulder[system], new GradeLabels(context, 4).getLabel(12));
        }
        assertEquals("Project", new GradeLabels(context, 3).getLabel(0));
        // The plain label for grade 0 is "Project", while getLabelOrDefault with true gives "?".
        assertEquals("?", new GradeLabels(context, 3).getLabelOrDefault(0, true));
    }
}
